/*
 * Holds the state of an isometric tactics map and turns key codes into cursor moves, command
 * choices and undo. Map setup works from tileLayers: computeFaceVisibility fills edgeMasks,
 * updateHeightMap adds tile image heights into heightMap, computeScreenCoords turns those heights
 * into per-cell screen positions, renderMapImage draws every tile once into mapImage and fills the
 * static blockedMask, and buildCellBuckets records which tiles overlap cells behind them and then
 * trims tileImages. renderMapImage reads edgeMasks, and buildCellBuckets reads heightMap and
 * edgeMasks, so those arrays must be built first. handleInput performs undo itself on key 7 and
 * otherwise dispatches on actionState. The chosen handlers push undo records onto actionStack,
 * attackQueue and cellSnapshots.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {

	public Image backgroundImage;
	/**
	 * Reset to 0 when command 1 is chosen, so that command's list starts at its first entry.
	 */
	public int cursorIndex = 0;
	public int menuScroll = 0;
	public int itemCount = 0;
	public int chosenType = -1;
	public Vector pendingActions2 = new Vector();
	public Image attackIcon;
	public Image cursorImage;
	public Image enemy2Image;
	public static Hashtable behaviorCache = new Hashtable();
	/**
	 * Set to 1 when the active unit is chosen and 2 when an empty cell is chosen; undo restores it
	 * from actionStack records.
	 */
	public int phase = -1;
	/**
	 * Chooses the handler in handleInput: -1 is command choice, and 1, 2, 3, 5 and 8 have their
	 * own handlers, while 4 and every other value ignore keys; -2 is the starting value that the
	 * {0, -2} undo record restores.
	 */
	public int actionState = -2;
	public int subState = -1;
	public int deltaTimer = 0;
	public int frameCount2 = 0;
	public int anchorX;
	public int cursorRow = -1;
	public int cursorCol = -1;
	/**
	 * cursorCol2 and cursorCol3 are the cursor's map tile, starting at 8, 8; cellIds is indexed
	 * [cursorCol2][cursorCol3], and recentring copies activeUnit.tileX and tileY into them.
	 */
	public int cursorCol2 = 8;
	public int cursorCol3 = 8;
	public int facing = 0;
	public int animFrame = 0;
	public int dragFlag = 0;
	public Image overlayImage = null;
	public Walker activeUnit = null;
	/**
	 * Copies of activeUnit taken before every command except 3; undo copies the newest one back
	 * into the unit.
	 */
	public Vector cellSnapshots = new Vector();
	/**
	 * handleNavigation only lands on indices 0 to 3 whose activeUnit.slots entry is true.
	 */
	public int commandIndex = -1;
	public int menuIndex = -1;
	public boolean navigationEnabled = true;
	/**
	 * Undo records of the form {cursorCol2, cursorCol3, facing, commandIndex}, pushed when a
	 * command is carried out.
	 */
	public Vector attackQueue = new Vector();
	public boolean[][] moveRange = (boolean[][]) null;
	public boolean[][] attackRange = (boolean[][]) null;
	public boolean[][] highlightCells = (boolean[][]) null;
	public boolean dirty = false;
	/**
	 * Undo records of the form {phase, actionState}; key 7 pops the newest record and restores
	 * both values.
	 */
	public Vector actionStack = new Vector();
	public int actionDelay = -1;
	public int moveDelay;
	public int rowCount;
	public int colCount;
	public int tileWidth;
	public int tileHeight;
	public int elevation;
	public int layerCount;
	/**
	 * Indexed [layer][row][col]; 0 is an empty cell and any other value indexes tileImages, so it
	 * must stay below 68 once buildCellBuckets has run.
	 */
	public int[][][] tileLayers;
	/**
	 * Static, so it is shared by every Scene; renderMapImage sets an entry to true unless some
	 * layer of that cell holds a passable tile.
	 */
	public static boolean[][] blockedMask = (boolean[][]) null;
	/**
	 * Holds -1 for every cell, and 0 where any layer holds a slope tile.
	 */
	public int[][] visibilityMap;
	/**
	 * Indexed [layer][row][col]; entries stay 0 for tiles that computeFaceVisibility skips,
	 * because new int arrays start zeroed.
	 */
	public int[][][] edgeMasks;
	public int[][] heightMap;
	public int[][] screenX;
	public int[][] screenY;
	/**
	 * For each cell, the Hitbox list of tiles from cells further along the map that rise over it;
	 * null where no tile does.
	 */
	public Vector[][] cellBuckets;
	public Image[] tileImages;
	public Image mapImage;
	/**
	 * Keyed by the tile index written as a decimal string.
	 */
	public Hashtable imageCache;
	public int cameraX;
	public int cameraY;
	public Hashtable unitsById;
	/**
	 * Unit id per cell, looked up in unitsById as a string key.
	 */
	public int[][] cellIds;

	/**
	 * Works in two passes. The first pass picks candidate cells. The second pass walks back
	 * diagonally from each candidate tile and adds a Hitbox to each neighbouring cell that the
	 * tile's height rises over. Finally it keeps only the images of tiles that were added.
	 */
	public final void buildCellBuckets() {
		this.cellBuckets = new Vector[this.rowCount][this.colCount];
		Vector rowList = new Vector();
		Vector colList = new Vector();

		int j;
		int i;
		for(i = 0; i < this.rowCount; ++i) {
			for(j = 0; j < this.colCount; ++j) {
				// Cell (0,0) has no cell behind it. On the first row and column a cell is taken
				// only if it is higher than its single back neighbour.
				if(i != 0 || j != 0) {
					if(i == 0) {
						if(this.heightMap[i][j] > this.heightMap[i][j - 1]) {
							rowList.addElement(String.valueOf(i));
							colList.addElement(String.valueOf(j));
						}
					} else if(j == 0) {
						if(this.heightMap[i][j] > this.heightMap[i - 1][j]) {
							rowList.addElement(String.valueOf(i));
							colList.addElement(String.valueOf(j));
						}
					} else {
						// Interior cells are always candidates; the height tests below decide
						// whether anything is added.
						rowList.addElement(String.valueOf(i));
						colList.addElement(String.valueOf(j));
					}
				}
			}
		}

		// Tile values index this array, so any value of 68 or more throws
		// ArrayIndexOutOfBoundsException.
		Image[] usedImages = new Image[68];

		for(i = 0; i < rowList.size(); ++i) {
			for(j = 0; j < this.layerCount; ++j) {
				int row = Integer.parseInt((String)rowList.elementAt(i));
				int col = Integer.parseInt((String)colList.elementAt(i));
				if(this.tileLayers[j][row][col] != 0) {
					Image tileImage = this.tileImages[this.tileLayers[j][row][col]];
					// The image height above one flat tile plus the layer's lift. Water tiles are
					// lowered by one elevation.
					int topOffset = tileImage.getHeight() - this.tileHeight + j * this.elevation;
					if(isWaterTile(this.tileLayers[j][row][col])) {
						topOffset -= this.elevation;
					}

					int height = topOffset + j * this.elevation;
					// Rounds (height + tileHeight/2) up to whole tile rows. Example: image 40,
					// tileHeight 16, elevation 8, layer 1 gives topOffset 32, height 40 and
					// stepCount (40+16+8-1)/16 = 3.
					int stepCount = (height + this.tileHeight + this.tileHeight / 2 - 1) / this.tileHeight;

					// register the tile in the buckets of the cells behind it that it rises above
					for(int step = 0; step < stepCount; ++step) {
						int baseX = -this.tileWidth / 2;
						int baseY = 50 + this.tileHeight + this.elevation * (this.layerCount - j);
						// The same drawing position that renderMapImage uses, so each Hitbox
						// points at the pixels drawn for this tile in mapImage.
						int drawX = baseX + this.colCount * this.tileWidth / 2 + (row - col) * this.tileWidth / 2;
						int drawY = baseY + 0 + (row + col) * this.tileHeight / 2;
						// Each step moves one cell back on both axes; cellRow and cellCol can go
						// negative, which the guards below reject.
						int cellRow = row - step;
						int cellCol = col - step;
						boolean coversLeft = false;
						boolean coversUp = false;
						boolean coversDiagonal = false;
						// The tile covers a neighbour only where its remaining height at this
						// step, plus half a tile for the side neighbours, exceeds that neighbour's
						// height.
						if(cellCol > 0 && cellRow >= 0 && height - step * this.tileHeight + this.tileHeight / 2 > this.heightMap[cellRow][cellCol - 1]) {
							coversLeft = true;
						}

						if(cellRow > 0 && cellCol >= 0 && height - step * this.tileHeight + this.tileHeight / 2 > this.heightMap[cellRow - 1][cellCol]) {
							coversUp = true;
						}

						if(cellCol > 0 && cellRow > 0 && height - step * this.tileHeight > this.heightMap[cellRow - 1][cellCol - 1]) {
							coversDiagonal = true;
						}

						if(coversLeft) {
							boolean overLeft = false;
							// The tile's top must also clear the neighbour before it is added to
							// that neighbour's bucket.
							if(topOffset > this.heightMap[cellRow][cellCol - 1]) {
								overLeft = true;
							}

							if(overLeft) {
								String.valueOf(this.tileLayers[j][row][col]);
								if((Image)null == usedImages[this.tileLayers[j][row][col]]) {
									usedImages[this.tileLayers[j][row][col]] = this.tileImages[this.tileLayers[j][row][col]];
								}

								if(this.cellBuckets[cellRow][cellCol - 1] == null) {
									this.cellBuckets[cellRow][cellCol - 1] = new Vector();
								}

								this.cellBuckets[cellRow][cellCol - 1].addElement(new Hitbox(this.edgeMasks[j][row][col], this.tileLayers[j][row][col], drawX, drawY, j, row, col));
							}
						}

						if(coversUp) {
							boolean overUp = false;
							if(topOffset > this.heightMap[cellRow - 1][cellCol]) {
								overUp = true;
							}

							if(overUp) {
								String.valueOf(this.tileLayers[j][row][col]);
								if((Image)null == usedImages[this.tileLayers[j][row][col]]) {
									usedImages[this.tileLayers[j][row][col]] = this.tileImages[this.tileLayers[j][row][col]];
								}

								if(this.cellBuckets[cellRow - 1][cellCol] == null) {
									this.cellBuckets[cellRow - 1][cellCol] = new Vector();
								}

								this.cellBuckets[cellRow - 1][cellCol].addElement(new Hitbox(this.edgeMasks[j][row][col], this.tileLayers[j][row][col], drawX, drawY, j, row, col));
							}
						}

						if(coversDiagonal) {
							boolean overDiagonal = false;
							if(topOffset > this.heightMap[cellRow - 1][cellCol - 1]) {
								overDiagonal = true;
							}

							if(overDiagonal) {
								String.valueOf(this.tileLayers[j][row][col]);
								if((Image)null == usedImages[this.tileLayers[j][row][col]]) {
									usedImages[this.tileLayers[j][row][col]] = this.tileImages[this.tileLayers[j][row][col]];
								}

								if(this.cellBuckets[cellRow - 1][cellCol - 1] == null) {
									this.cellBuckets[cellRow - 1][cellCol - 1] = new Vector();
								}

								this.cellBuckets[cellRow - 1][cellCol - 1].addElement(new Hitbox(this.edgeMasks[j][row][col], this.tileLayers[j][row][col], drawX, drawY, j, row, col));
							}
						}
					}
				}
			}
		}

		this.tileImages = (Image[])null;
		// From here on, tileImages holds only the images of tiles that landed in some bucket, and
		// every other entry is null.
		this.tileImages = usedImages;
	}

	/**
	 * Marks slope-tile cells in a new visibilityMap and caches one image per slope tile index in
	 * imageCache, which must already exist.
	 */
	public final void loadAnimatedTiles() {
		this.visibilityMap = new int[this.rowCount][this.colCount];
		int empty = -1;
		Image image = null;

		int row;
		int col;
		for(row = 0; row < this.rowCount; ++row) {
			for(col = 0; col < this.colCount; ++col) {
				this.visibilityMap[row][col] = empty;
			}
		}

		for(row = 0; row < this.rowCount; ++row) {
			for(int layer = 0; layer < this.layerCount; ++layer) {
				for(col = 0; col < this.colCount; ++col) {
					int tileIndex;
					if((tileIndex = this.tileLayers[layer][row][col]) != 0 && isSlopeTile(tileIndex)) {
						this.visibilityMap[row][col] = 0;

						// If loading fails, the previous image is stored instead. On the first
						// tile that is null, and Hashtable.put throws NullPointerException for a
						// null value.
						try {
							image = Image.createImage("/6_dramatic.png");
						} catch (IOException e) {
							e.printStackTrace();
						}

						System.out.println(new StringBuffer().append("tileIndex = ").append(tileIndex).toString());
						this.imageCache.put(String.valueOf(tileIndex), image);
					}
				}
			}
		}

	}

	/**
	 * Sizes mapImage to fit the whole diamond. For example, 10 rows, 10 columns and tileWidth 32
	 * give width 320 and height 160 + elevation*layerCount + 100. It then draws every non-empty
	 * tile once, layer 0 first, so higher layers cover lower ones.
	 */
	public final void renderMapImage() {
		int width = (this.rowCount + this.colCount) * this.tileWidth / 2;
		int height = width / 2 + this.elevation * this.layerCount + 100;
		this.mapImage = Image.createImage(width, height);
		this.visibilityMap = new int[this.rowCount][this.colCount];
		int empty = -1;
		Image image = null;

		int row;
		for(row = 0; row < this.rowCount; ++row) {
			for(int col = 0; col < this.colCount; ++col) {
				this.visibilityMap[row][col] = empty;
			}
		}

		// Every cell starts blocked, and a passable tile on any layer clears it.
		blockedMask = new boolean[this.rowCount][this.colCount];

		for(row = 0; row < this.rowCount; ++row) {
			for(int col = 0; col < this.colCount; ++col) {
				blockedMask[row][col] = true;
			}
		}

		Graphics graphics;
		(graphics = this.mapImage.getGraphics()).setClip(0, 0, width, height);
		// Colour 0 is black, so uncovered parts of the image stay black.
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);

		for(row = 0; row < this.rowCount; ++row) {
			// keep the screen updating while the map image is drawn
			((Canvas) GameMidlet.engine).repaint();
			((Canvas) GameMidlet.engine).serviceRepaints();

			for(int col = 0; col < this.colCount; ++col) {
				for(int layer = 0; layer < this.layerCount; ++layer) {
					int tileIndex;
					if((tileIndex = this.tileLayers[layer][row][col]) != 0) {
						if(isSlopeTile(tileIndex)) {
							this.visibilityMap[row][col] = 0;

							try {
								image = Image.createImage("/6_dramatic.png");
							} catch (IOException e) {
								e.printStackTrace();
							}

							this.imageCache.put(String.valueOf(tileIndex), image);
						}

						if(isPassableTile(tileIndex)) {
							blockedMask[row][col] = false;
						}

						Image tileImage = this.tileImages[tileIndex];
						int drawX = -this.tileWidth / 2;
						int drawY = 50 + this.tileHeight + this.elevation * (this.layerCount - layer);
						drawX += this.colCount * this.tileWidth / 2 + (row - col) * this.tileWidth / 2;
						drawY += 0 + (row + col) * this.tileHeight / 2;
						// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT. With the example sizes,
						// row 0 col 0 gets drawX -16 + 160 = 144, so the tile spans 144 to 176
						// around the image centre 160. Each increase in row moves a tile right and
						// down, and each increase in col moves it left and down.
						graphics.drawImage(tileImage, drawX, drawY, 36);
						// Reads edgeMasks, so computeFaceVisibility must have run before this.
						drawPathArrow(graphics, drawX, drawY, this.edgeMasks[layer][row][col]);
					}
				}
			}
		}
	}

	/**
	 * Adds each non-water tile's image height above one flat tile to heightMap. It uses +=, so
	 * heightMap must start at its base values and a second call adds the heights again.
	 */
	public final void updateHeightMap() {
		for(int row = 0; row < this.rowCount; ++row) {
			for(int col = 0; col < this.colCount; ++col) {
				for(int layer = 0; layer < this.layerCount; ++layer) {
					Image image;
					if((image = this.tileImages[this.tileLayers[layer][row][col]]) != null && !isWaterTile(this.tileLayers[layer][row][col])) {
						this.heightMap[row][col] += image.getHeight() - this.tileHeight;
					}
				}
			}
		}

	}

	/**
	 * Stores each cell's drawing point with its height subtracted. For example, with tileWidth 32,
	 * tileHeight 16, colCount 10, layerCount 2, elevation 8 and height 0, cell (1,0) gets x = -16
	 * + 160 + 16 = 160 and y = 50 + 16 + 16 + 8 = 90.
	 */
	public final void computeScreenCoords() {
		this.screenX = new int[this.rowCount][this.colCount];
		this.screenY = new int[this.rowCount][this.colCount];

		for(int row = 0; row < this.rowCount; ++row) {
			for(int col = 0; col < this.colCount; ++col) {
				int baseX = -this.tileWidth / 2;
				int baseY = 50 + this.tileHeight + this.layerCount * this.elevation - this.heightMap[row][col];
				this.screenX[row][col] = baseX + this.colCount * this.tileWidth / 2 + (row - col) * this.tileWidth / 2;
				this.screenY[row][col] = baseY + 0 + (row + col) * this.tileHeight / 2;
			}
		}

	}

	/**
	 * For each blocked tile, decides which of four faces to draw and passes them to setEdgeMask.
	 * Face 1 depends on the cell at row-1, face 2 on col-1, face 0 on col+1, row-1 and their
	 * diagonal, and face 3 on col-1, row+1 and their diagonal.
	 */
	public final void computeFaceVisibility() {
		this.edgeMasks = new int[this.layerCount][this.rowCount][this.colCount];

		for(int layer = this.layerCount - 1; layer >= 0; --layer) {
			for(int row = 0; row < this.rowCount; ++row) {
				for(int col = 0; col < this.colCount; ++col) {
					int tileIndex;
					if((tileIndex = this.tileLayers[layer][row][col]) != 0 && isBlockedTile(tileIndex)) {
						boolean[] faces = new boolean[]{false, false, false, false};
						// which neighbouring cells exist inside the map
						boolean[] neighbors = new boolean[]{true, true, true, true, true, true, true};
						// Neighbour slots: 0 col-1, 1 col+1, 2 row-1, 3 row-1/col+1, 4 the layer
						// above, 5 row+1, 6 row+1/col-1. The needed counts drop to 1 on map edges,
						// where only one neighbour of the group remains.
						int upperNeeded = 3;
						int lowerNeeded = 3;

						if(layer == this.layerCount - 1) {
							neighbors[4] = false;
						}

						if(row == 0) {
							neighbors[2] = false;
							neighbors[3] = false;
							faces[1] = true;
							upperNeeded = 1;
						}

						if(col == 0) {
							neighbors[0] = false;
							neighbors[6] = false;
							faces[2] = true;
							lowerNeeded = 1;
						}

						if(row == this.rowCount - 1) {
							neighbors[5] = false;
							neighbors[6] = false;
							lowerNeeded = 1;
						}

						if(col == this.colCount - 1) {
							neighbors[1] = false;
							neighbors[3] = false;
							upperNeeded = 1;
						}

						if(!neighbors[0] && !neighbors[4]) {
							faces[2] = true;
						}

						if(!neighbors[2] && !neighbors[4]) {
							faces[1] = true;
						}

						// When there is no layer above, the first test short-circuits, so
						// tileLayers[layer + 1] is never read past the top layer.
						if(!neighbors[4] || neighbors[4] && !isRoadTile(this.tileLayers[layer + 1][row][col])) {
							if(neighbors[0]) {
								if(this.tileLayers[layer][row][col - 1] == 0) {
									faces[2] = true;
								} else if(!isBridgeTile(this.tileLayers[layer][row][col - 1])) {
									faces[2] = true;
								}
							}

							if(neighbors[2]) {
								if(this.tileLayers[layer][row - 1][col] == 0) {
									faces[1] = true;
								} else if(!isBridgeTile(this.tileLayers[layer][row - 1][col])) {
									faces[1] = true;
								}
							}
						}

						int count = 0;
						// Counts non-bridge neighbours. For example, an interior tile whose three
						// upper neighbours are all non-bridge reaches 3 and shows face 0, while a
						// single bridge neighbour hides it.
						if(neighbors[1] && !isBridgeTile(this.tileLayers[layer][row][col + 1])) {
							++count;
						}

						if(neighbors[2] && !isBridgeTile(this.tileLayers[layer][row - 1][col])) {
							++count;
						}

						if(neighbors[3] && !isBridgeTile(this.tileLayers[layer][row - 1][col + 1])) {
							++count;
						}

						if(count == upperNeeded) {
							faces[0] = true;
						}

						count = 0;
						if(neighbors[0]) {
							if(this.tileLayers[layer][row][col - 1] == 0) {
								++count;
							} else if(!isBridgeTile(this.tileLayers[layer][row][col - 1])) {
								++count;
							}
						}

						if(neighbors[5]) {
							if(this.tileLayers[layer][row + 1][col] == 0) {
								++count;
							} else if(!isBridgeTile(this.tileLayers[layer][row + 1][col])) {
								++count;
							}
						}

						if(neighbors[6]) {
							if(this.tileLayers[layer][row + 1][col - 1] == 0) {
								++count;
							} else if(!isBridgeTile(this.tileLayers[layer][row + 1][col - 1])) {
								++count;
							}
						}

						if(count == lowerNeeded) {
							faces[3] = true;
						}

						this.setEdgeMask(layer, row, col, faces);
					}
				}
			}
		}

	}

	/**
	 * Falls back to the unit stored under id 11 when no unit is active.
	 */
	private void loadSelectedCell() {
		if (this.activeUnit == null) {
			this.activeUnit = (Walker) this.unitsById.get(String.valueOf(11));
		}
	}

	/**
	 * Keys 1 to 4 move the cursor and scroll. Key 5 selects whatever is under the cursor. Key 7
	 * centres the camera on the active unit. Other keys are ignored.
	 */
	private void handleKeyAction(int key) {
		boolean found = false;
		switch (key) {
			case 0: {
				return;
			}
			case 1: {
				this.moveCursor(1);
				this.scrollCamera(1, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				return;
			}
			case 2: {
				this.moveCursor(2);
				this.scrollCamera(2, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				return;
			}
			case 3: {
				this.moveCursor(3);
				this.scrollCamera(3, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				return;
			}
			case 4: {
				this.moveCursor(4);
				this.scrollCamera(4, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				return;
			}
			case 5: {
				this.attackRange = (boolean[][]) null;
				Walker walker;
				// Looks up the unit id stored for the cursor cell. If no unit is there, the map
				// menu opens below.
				if ((walker = (Walker) this.unitsById.get(String.valueOf(this.cellIds[this.cursorCol2][this.cursorCol3]))) != null) {
					found = true;
					if (walker.kind == 1) {
						// Choosing a kind 1 unit that is not the active unit returns early,
						// leaving dragFlag unchanged.
						if (this.activeUnit != walker) {
							return;
						}
						// Starts the command menu on the first enabled slot. If no slot is
						// enabled, commandIndex keeps its old value.
						for (int i = 0; i < walker.slots.length; ++i) {
							if (walker.slots[i]) {
								this.commandIndex = i;
								break;
							}
						}
						this.phase = 1;
						this.actionState = -1;
						// An undo from the command menu returns to phase 0 and actionState -2.
						this.actionStack.addElement(new int[]{0, -2});
					}
				}
				this.dragFlag = 0;
				if (!found) {
					this.phase = 2;
					this.subState = -1;
					this.menuIndex = 0;
				}
				return;
			}
			case 7: {
				this.attackRange = (boolean[][]) null;
				this.removeDeadUnits();
				this.cursorCol2 = this.activeUnit.tileX;
				this.cursorCol3 = this.activeUnit.tileY;
				int baseY = 50 + this.tileHeight / 2 + this.elevation * this.layerCount;
				int centerX = 0 + this.colCount * this.tileWidth / 2 + (this.cursorCol2 - this.cursorCol3) * this.tileWidth / 2;
				// Centres on the unit's tile. With colCount 10, tileWidth 32 and tile (3,1),
				// centerX = 160 + 32 = 192.
				int centerY = baseY + 0 + (this.cursorCol2 + this.cursorCol3) * this.tileHeight / 2;
				// Clamps to the map. For example, with screenWidth 240, mapImage width 320 and
				// centerX 300, the camera sits at 320 - 240 = 80 instead of 180.
				if (centerX - AngelGameCanvas.screenWidth / 2 < 0) {
					this.cameraX = 0;
				} else if (centerX + AngelGameCanvas.screenWidth / 2 > this.mapImage.getWidth()) {
					this.cameraX = this.mapImage.getWidth() - AngelGameCanvas.screenWidth;
				} else {
					this.cameraX = centerX - AngelGameCanvas.screenWidth / 2;
				}
				if (centerY - AngelGameCanvas.screenHeight / 2 < 0) {
					this.cameraY = 0;
				} else if (centerY + AngelGameCanvas.screenHeight / 2 > this.mapImage.getHeight()) {
					this.cameraY = this.mapImage.getHeight() - AngelGameCanvas.screenHeight;
				} else {
					this.cameraY = centerY - AngelGameCanvas.screenHeight / 2;
				}
				return;
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Keys 1 and 2 cycle commandIndex through enabled slots. Key 5 carries out the chosen command
	 * and pushes its undo records.
	 */
	private void handleNavigation(int key) {
		int i;
		switch (key) {
			case 1: {
				if (this.navigationEnabled) {
					// step to the previous available command, wrapping around
					for (i = 0; i < 4; ++i) {
						if (this.commandIndex == 0) {
							this.commandIndex = 3;
						} else {
							--this.commandIndex;
						}
						if (this.activeUnit.slots[this.commandIndex]) {
							break;
						}
					}
				}
			}
			// Key 1 falls through to here and returns, and keys 3 and 4 do nothing in this menu.
			case 3: 
			case 4: {
				return;
			}
			case 2: {
				if (this.navigationEnabled) {
					// step to the next available command, wrapping around
					for (i = 0; i < 4; ++i) {
						if (this.commandIndex == 3) {
							this.commandIndex = 0;
						} else {
							++this.commandIndex;
						}
						if (this.activeUnit.slots[this.commandIndex]) {
							break;
						}
					}
				}
				return;
			}
			case 5: {
				this.dragFlag = 0;
				switch (this.commandIndex) {
					case 0: {
						// Saves the cursor, facing and command, and a copy of the unit, so key 7
						// can restore the state before the command.
						this.attackQueue.addElement(new int[]{this.cursorCol2, this.cursorCol3, this.facing, this.commandIndex});
						this.actionState = 1;
						this.facing = 2;
						this.cellSnapshots.addElement(this.activeUnit.duplicate());
						this.actionStack.addElement(new int[]{1, -1});
						return;
					}
					case 1: {
						this.attackQueue.addElement(new int[]{this.cursorCol2, this.cursorCol3, this.facing, this.commandIndex});
						this.actionState = 2;
						this.facing = 2;
						this.cellSnapshots.addElement(this.activeUnit.duplicate());
						this.actionStack.addElement(new int[]{1, -1});
						this.cursorIndex = 0;
						this.menuScroll = 0;
						return;
					}
					case 2: {
						this.attackQueue.addElement(new int[]{this.cursorCol2, this.cursorCol3, this.facing, this.commandIndex});
						this.actionState = 3;
						this.facing = 2;
						this.cellSnapshots.addElement(this.activeUnit.duplicate());
						this.actionStack.addElement(new int[]{1, -1});
						return;
					}
					case 3: {
						// Command 3 stores only a phase record, with no cursor record or unit
						// snapshot.
						this.actionState = 4;
						this.actionStack.addElement(new int[]{1, -1});
						return;
					}
					case 4: {
						this.attackQueue.addElement(new int[]{this.cursorCol2, this.cursorCol3, this.facing, this.commandIndex});
						this.actionState = 6;
						this.facing = 2;
						this.cellSnapshots.addElement(this.activeUnit.duplicate());
						// Commands 4 and 5 record actionState 2 rather than -1 as the state to
						// return to.
						this.actionStack.addElement(new int[]{1, 2});
						return;
					}
					case 5: {
						this.attackQueue.addElement(new int[]{this.cursorCol2, this.cursorCol3, this.facing, this.commandIndex});
						this.actionState = 7;
						this.facing = 2;
						this.cellSnapshots.addElement(this.activeUnit.duplicate());
						this.actionStack.addElement(new int[]{1, 2});
						return;
					}
					default: {
						return;
					}
				}
			}
			default: 
		}
	}

	/**
	 * Key 7 undoes one step and returns without dispatching. Every other key, including 99, goes
	 * to the handler chosen by actionState.
	 */
	private void handleInput(int key) {
		switch (key) {
			case 7: {
				// The camera is centred on the unit's position before the snapshot below restores
				// it.
				this.cursorCol2 = this.activeUnit.tileX;
				this.cursorCol3 = this.activeUnit.tileY;
				int baseY = 50 + this.tileHeight / 2 + this.elevation * this.layerCount;
				int centerX = 0 + this.colCount * this.tileWidth / 2 + (this.cursorCol2 - this.cursorCol3) * this.tileWidth / 2;
				int centerY = baseY + 0 + (this.cursorCol2 + this.cursorCol3) * this.tileHeight / 2;
				if (centerX - AngelGameCanvas.screenWidth / 2 < 0) {
					this.cameraX = 0;
				} else if (centerX + AngelGameCanvas.screenWidth / 2 > this.mapImage.getWidth()) {
					this.cameraX = this.mapImage.getWidth() - AngelGameCanvas.screenWidth;
				} else {
					this.cameraX = centerX - AngelGameCanvas.screenWidth / 2;
				}
				if (centerY - AngelGameCanvas.screenHeight / 2 < 0) {
					this.cameraY = 0;
				} else if (centerY + AngelGameCanvas.screenHeight / 2 > this.mapImage.getHeight()) {
					this.cameraY = this.mapImage.getHeight() - AngelGameCanvas.screenHeight;
				} else {
					this.cameraY = centerY - AngelGameCanvas.screenHeight / 2;
				}
				// undo the last step: restore phase, cursor and unit state
				if(this.actionStack.size() > 0) {
					int[] state = (int[])this.actionStack.elementAt(this.actionStack.size() - 1);
					this.phase = state[0];
					this.actionState = state[1];
					this.actionStack.removeElementAt(this.actionStack.size() - 1);
					if(state[1] == -1 || state[0] == 0) {
						this.dragFlag = 0;
					}
				}

				// Each undo stack is popped on its own when it is non-empty, so their sizes may
				// differ.
				if(this.attackQueue.size() > 0) {
					int[] entry = (int[])this.attackQueue.elementAt(this.attackQueue.size() - 1);
					this.cursorCol2 = entry[0];
					this.cursorCol3 = entry[1];
					this.facing = entry[2];
					this.commandIndex = entry[3];
					this.attackQueue.removeElementAt(this.attackQueue.size() - 1);
				}

				if(this.cellSnapshots.size() > 0) {
					this.activeUnit.copyFrom((Walker)this.cellSnapshots.elementAt(this.cellSnapshots.size() - 1));
					this.cellSnapshots.removeElementAt(this.cellSnapshots.size() - 1);
				}

				// After the restore, grid, unit lists and highlight state are rebuilt or cleared,
				// so no range from the undone step stays drawn.
				this.rebuildGrid();
				this.removeDeadUnits();
				this.rebuildUnitList();
				this.moveRange = (boolean[][]) null;
				this.highlightCells = (boolean[][]) null;
				this.dirty = false;
				return;
			}
			// Uses break, not return, so the key still reaches the actionState dispatch below.
			case 99: {
				this.actionDelay = -1;
				this.moveDelay = 8;
				System.out.println("Process_KeyEnvet_GS_Command_Select 1111111");
				AngelGameCanvas.stageSelect = 5;
				break;
			}
			default: {
				break;
			}
		}
		// Values 4, 6, 7, -2 and any others not listed ignore the key.
		switch (this.actionState) {
			case -1: {
				this.handleNavigation(key);
				return;
			}
			case 1: {
				this.handleMoveCommand(key);
				return;
			}
			case 2: {
				this.handleScrollKey(key);
				return;
			}
			case 3: {
				this.handleCommandKey(key);
				return;
			}
			case 4: {
				return;
			}
			case 5: {
				this.buildActionPlan(key);
				return;
			}
			case 8: {
				this.handleAttackCommand(key);
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Returns to stage 2 and drops the loaded level. It also clears the static behaviorCache,
	 * which every Scene shares.
	 */
	private static void resetGame() {
		AngelGameCanvas.stageSelect = 2;
		AngelGameCanvas.levelLoader = null;
		AngelGameCanvas.resourcesReady = 0;
		behaviorCache.clear();
	}

	/**
	 * Pages through help with keys 1 and 2, kept within 0 to helpPageCount-1. Key 7 leaves help
	 * and rewinds to page 0, so the next visit starts at the first page.
	 */
	private void handleMenuKey(int key) {
		switch (key) {
			case 1: {
				if (AngelGameCanvas.helpPage > 0) {
					--AngelGameCanvas.helpPage;
				}
			}
			// Key 1 falls through here and returns.
			case 3: 
			case 4: {
				return;
			}
			case 2: {
				if (AngelGameCanvas.helpPage < AngelGameCanvas.helpPageCount - 1) {
					++AngelGameCanvas.helpPage;
				}
				return;
			}
			case 7: {
				this.subState = -1;
				AngelGameCanvas.helpPage = 0;
			}
			default: 
		}
	}
}

/*
 * Draws and advances each frame of a grid-based turn battle: overlays, menus, floating numbers,
 * the hero panel, the status panel and the range grids. All of it is driven by public fields that
 * the owner sets. drawIntro fills resultList through insertScoreEntry and switches phase to
 * PHASE_MOVE after ten frames. checkAttackResult then picks the unit whose entry value exceeds 140
 * and starts its turn, either as automatic combat or through the battle menu. Frame counters arm
 * themselves when they are zero and drop by one per call, so each draw method must run once per
 * frame. Grids are indexed [tileX][tileY].
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Scene {

	/**
	 * Values stored in phase, which starts at -1; drawIntro moves it to PHASE_MOVE, and
	 * checkAttackResult moves it to PHASE_COMBAT for kind 0 units or to PHASE_BATTLE_MENU for any
	 * other kind.
	 */
	private static final int PHASE_BATTLE_MENU = 1;
	private static final int PHASE_MOVE = 3;
	private static final int PHASE_COMBAT = 5;

	public Image primaryImage;
	public Image secondaryImage;
	/** 当前目标格上的技能数值 */
	public int frameCount;
	/** 自动选出的目标格 {x, y} */
	public int[] cellFlags;
	/** 是否缓存英雄图片 */
	public boolean turnLocked = false;
	public Image extraImage;
	public Image spareImage;
	/** 英雄图片缓存（key=单元类型） */
	public Hashtable heroImageCache = new Hashtable();
	public Walker selectedUnit = null;
	/** 菜单中选中的指令 */
	public int cursorIndex = 0;
	/** 菜单滚动偏移 */
	public int menuScroll = 0;
	/** 菜单项数量 */
	public int itemCount = 0;
	public int markerIndex = -1;
	public Vector extraList = new Vector();
	/** 当前阶段 */
	public int phase = -1;

	/**
	 * Set to 0 when a turn opens through the battle menu.
	 */
	public int commandIndex = -1;

	/** 当前激活单元 */
	public Walker activeUnit = null;
	/**
	 * Set to 1 when a turn starts in combat and to -1 when it starts through the battle menu; it
	 * begins at -2.
	 */
	public int actionState = -2;
	public int subState = -1;
	/** 动画进行中标记 */
	public boolean animating = false;
	/** “+5” 浮动文字的剩余帧数 */
	public int aniTimer = 0;
	/** 数值变化文字的剩余帧数 */
	public int deltaTimer = 0;
	/** 数值提示面板的剩余帧数 */
	public int bonus = 0;
	/** 英雄面板动画的剩余帧数 */
	public int frameCount2 = 0;
	/** 头顶显示特效的单元 */
	public Walker casterUnit = null;
	/** 数值提示的位置 X（像素） */
	public int posX;
	/** 数值提示的位置 Y（像素） */
	public int posY;
	/** 技能作用目标列表（每项 {单元 ID, 数值}） */
	public Vector moveOptions = new Vector();
	/** 数值变化 */
	public int cursorRow = -1;
	/** 数值提示面板中显示的数值 */
	public int cursorY = -1;
	/** 光标所在格的二维坐标 */
	public int cursorX2 = 8, cursorY2 = 8;
	/**
	 * Set to 2 at the same moment updateSpellRange picks the automatic move target.
	 */
	public int facing = 0;
	/** 开场图显示的剩余帧数 */
	public int introTimer2 = 0;
	/**
	 * Reset to 0 whenever a menu-driven turn starts.
	 */
	public int dragFlag = 0;
	/** 单元头顶的特效图（两帧横排） */
	public Image overlayImage = null;
	/**
	 * Scripted combat steps fire only on the frame when this equals 34, 25, 15 or 5; this class
	 * reads it but never changes it.
	 */
	public int actionTimer = 0;
	/**
	 * drawOverlay anchors it bottom-right (40 is BOTTOM|RIGHT), while drawUnitStatus anchors it
	 * bottom-left.
	 */
	public Image backImage = null;
	/** 箭头图（四帧横排） */
	public Image arrowSheet = null;
	/** 箭头动画帧数 */
	public int arrowFrame = 0;

	/** 菜单字体 */
	public static final Font menuFont =
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public int commandIndexUnused;
	/**
	 * Null means it must be rebuilt; updateSpellRange fills it lazily, and it is set back to null
	 * whenever a new turn starts.
	 */
	public boolean[][] moveRange = null;
	/**
	 * Built lazily by computeAttackRange and rebuilt only after it has been set to null.
	 */
	public boolean[][] attackRange = null;
	/** 技能作用范围（true=在范围内） */
	public boolean[][] highlightCells = null;
	/**
	 * Set to true each time an entry is queued in pendingEffects.
	 */
	public boolean hasPendingEvents = false;
	/** 待执行的特效事件队列 */
	public Vector pendingEffects = new Vector();
	/** 待执行的动作队列 */
	public Vector actionStack = new Vector();
	/**
	 * Size of the first index of every range grid, which is paired with tileX; colCount sizes the
	 * second index, which is paired with tileY.
	 */
	public int rowCount;
	public int colCount;
	/**
	 * Pixel width of one cell; it also sets the clip width of the floating-number effects.
	 */
	public int tileWidth;
	/** 各格子的像素 X */
	public int[][] cellX;
	/** 各格子的像素 Y */
	public int[][] cellY;
	/** 摄像机左上角 X */
	public int cameraX;
	/** 摄像机左上角 Y */
	public int cameraY;
	/**
	 * Slid into view by drawHeroPanel.
	 */
	public Image heroPanel;
	/**
	 * Four 14x11 direction arrows: index 0 goes up-right of the unit, 1 down-left, 2 up-left and 3
	 * down-right.
	 */
	public Image[] arrowImages;
	/**
	 * Cycles through 0 to 3, so arrowPhase / 2 gives a float offset of 0 for two frames and then 1
	 * for two frames.
	 */
	public int arrowPhase;
	public Image introImage;
	/**
	 * True only when the last pass of checkAttackResult found an entry above 140.
	 */
	public boolean hasTargets;
	/** 头像缓存（key=单元类型，value=Image[]） */
	public static Hashtable portraitCache = new Hashtable();
	/** 行动顺序列表，每项 {levelIndex, type, tens, kind} */
	public Vector resultList;
	/** 单元查找表（key=单元 ID，value=Walker） */
	public Hashtable unitsById;
	/** 所有单元实例列表 */
	public Vector units;
	/** 各格子当前占用单元 ID（-1=空） */
	public int[][] cellIds;
	/**
	 * Background for drawUnitStatus, which clips to its own size.
	 */
	public Image statusPanelImage;
	/**
	 * Drawn as the background of the value panel in drawHitValue.
	 */
	public Image damageDigits;
	/** 主菜单背景图 */
	public Image mainMenuBg;

	private void drawOverlay(Graphics g) {
		// Because && binds tighter than ||, this reads as "actions are queued, or a unit is active
		// and the cursor has left its tile".
		if (this.actionStack.size() > 0 || this.activeUnit != null
				&& (this.cursorX2 != this.activeUnit.tileX || this.cursorY2 != this.activeUnit.tileY)) {
			// Earlier draws leave narrow clips behind, so the clip is widened back to the full
			// screen.
			g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
			g.drawImage(this.backImage, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight, 40);
		}
	}

	/** 左下角的箭头动画 */
	private void drawBottomArrow(Graphics g) {
		// arrowSheet holds four frames in one row. The clip is one frame wide, and the image is
		// shifted left by arrowFrame frames. Example: a 64-pixel sheet gives 16-pixel frames, so
		// frame 2 is drawn at x = -32.
		int arrowW = arrowSheet.getWidth() / 4;
		int arrowH = arrowSheet.getHeight();
		g.setClip(0, AngelGameCanvas.screenHeight - arrowH, arrowW, arrowH);
		g.drawImage(arrowSheet, 0 - arrowFrame * arrowW,
				AngelGameCanvas.screenHeight - arrowH, Graphics.TOP | Graphics.LEFT);
	}

	/** 菜单文字提示 */
	private void drawMenuLabel(Graphics g) {
		// The label appears only when the cursor cell holds no unit, which cellIds marks with -1.
		if (this.cellIds[this.cursorX2][this.cursorY2] == -1) {
			g.setFont(menuFont);
			g.setColor(255, 255, 255);
			g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
			g.drawString("菜单", 0, AngelGameCanvas.screenHeight,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	// 选出数值超过 140 的单元并开始它的回合
	private void checkAttackResult(Graphics g) {
		// The move phase rebuilds the order every call. All velocities are applied in a first
		// loop, so every unit is updated before any entry is recorded in the second loop.
		if (phase == PHASE_MOVE) {
			hasTargets = false;
			// Every unit is re-added on each pass, so the list is cleared first to avoid duplicate
			// entries.
			resultList.removeAllElements();
			int i;
			Walker unit;
			for (i = 0; i < units.size(); i++) {
				unit = (Walker) units.elementAt(i);
				unit.applyVelocity();
			}
			for (i = 0; i < units.size(); i++) {
				unit = (Walker) units.elementAt(i);
				// Index 2 of the entry is the value that is later tested against 140, and index 0
				// is the key used to look the unit up again.
				insertScoreEntry(new int[] { unit.levelIndex, unit.getType(), unit.velocity.tens, unit.kind });
			}
		}
		int i;
		g.setColor(0, 0, 0);
		for (i = 0; i < this.resultList.size(); i++) {
		}
		if (phase == PHASE_MOVE) {
			// 从后往前找第一个数值超过 140 的单元
			for (i = this.resultList.size() - 1; i >= 0; i--) {
				int[] attackerInfo = (int[]) resultList.elementAt(i);
				// The test is strict, so a value of exactly 140 does not start a turn.
				if (attackerInfo[2] > 140) {
					hasTargets = true;
					// unitsById must hold the String form of levelIndex as a key; a missing key
					// yields null, and the .kind read below would then throw.
					activeUnit = (Walker) (unitsById.get(String.valueOf(attackerInfo[0])));
					// Kind 0 units go straight into combat; every other kind opens the battle
					// menu.
					if (activeUnit.kind == 0) {
						phase = PHASE_COMBAT;
						actionState = 1;
						animating = true;
						// Both branches grant 5 mana, which matches the "+5" that drawDamageNumber
						// shows while animating is true.
						activeUnit.addMana(5);
						// Clearing both grids makes updateSpellRange and computeMoveTargets
						// rebuild them for the new unit.
						moveRange = null;
						highlightCells = null;
						updateReachability();
					} else {

						commandIndex = 0;
						// Pushing onto actionStack also makes drawOverlay show backImage during
						// the menu turn.
						actionStack.addElement(new int[] { 0, -2 });
						phase = PHASE_BATTLE_MENU;
						dragFlag = 0;

						actionState = -1;
						animating = true;
						activeUnit.addMana(5);
						AngelGameCanvas.skipFrame = false;
						moveRange = null;
						highlightCells = null;
						updateReachability();
					}
					// The cursor jumps to the unit's tile. This makes the cursor half of the
					// drawOverlay test false until the cursor moves away.
					cursorX2 = activeUnit.tileX;
					cursorY2 = activeUnit.tileY;
					// An effect event is queued at the unit's tile, and the flag below marks that
					// one is waiting.
					pendingEffects.addElement(new int[] { 4, cursorX2,
							cursorY2, 8, 4 });
					hasPendingEvents = true;
					// Only one unit starts per call; the return also skips the rest of the scan.
					return;
				}
			}
		}
	}

	/**
	 * 在当前单元上方显示上浮的 “+5”
	 *
	 * @param g Graphics
	 */
	private void drawDamageNumber(Graphics g) {
		// The timer is armed for 10 frames on the first call. Frames 10 to 6 raise the text from
		// sy to sy-4, and frames 5 to 1 hold it at sy-5. Example: attY 100 gives sy 50.
		if (this.aniTimer == 0)
			this.aniTimer = 10;
		int attX = this.cellX[this.activeUnit.tileX][this.activeUnit.tileY];
		int attY = this.cellY[this.activeUnit.tileX][this.activeUnit.tileY];
		int cw = this.tileWidth;
		int cx = attX + this.tileWidth / 2;
		int sy = attY - 50;
		// The clip is one tile wide and covers the 70 pixels above the cell's top edge.
		g.setClip(attX, attY - 70, cw, 70);
		if (this.aniTimer > 5) {
			GraphicsUtil.drawOutlinedString(g, "+" + String.valueOf(5), 0, 0, 255,
					255, 255, 255, cx, sy - 10 + this.aniTimer,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			GraphicsUtil.drawOutlinedString(g, "+" + String.valueOf(5), 0, 0, 255,
					255, 255, 255, cx, sy - 5, Graphics.TOP | Graphics.HCENTER);
		}
		this.aniTimer--;
		// When the countdown ends, animating is cleared, which lets the turn move on past the mana
		// animation.
		if (this.aniTimer == 0) {
			this.animating = false;
		}
	}

	private void drawHitValue(Graphics g, int offsetX, int offsetY) {
		if (this.bonus == 0) {
			this.bonus = 19;
		}
		// The panel height is two font lines plus 10, and the panel is centred on posY. Example: a
		// 12-pixel font gives 34, so py = posY - 17 - offsetY. The panel starts 30 pixels left of
		// posX.
		int panelH = menuFont.getHeight() * 2;
		int dw = this.damageDigits.getWidth();
		int dh = this.damageDigits.getHeight();
		panelH += 10;
		int px = this.posX - 30 - offsetX;

		int py = this.posY - panelH / 2 - offsetY;
		g.setClip(px, py, dw, dh);
		g.drawImage(this.damageDigits, px, py,
				Graphics.TOP | Graphics.LEFT);
		// 红色文字，无描边
		g.setColor(255, 50, 50);
		// The value in cursorY is printed one font line plus 5 pixels below the panel top and
		// centred on posX.
		int textY = py + 5 + menuFont.getHeight();
		g.drawString(String.valueOf(this.cursorY),
				this.posX - offsetX, textY, Graphics.TOP | Graphics.HCENTER);
		this.deltaTimer--;
	}

	// 英雄面板滑入动画
	private void drawHeroPanel(Graphics g) {
		// The timer is armed for 19 frames on the first call.
		if (this.frameCount2 == 0) {
			this.frameCount2 = 19;
		}
		int unitType = this.activeUnit.getType();
		Image heroImg = null;
		// The hero image is read from /hero<type>.png only when turnLocked is true, and it is read
		// once per type; later calls take it from heroImageCache.
		if (this.turnLocked) {
			if (this.heroImageCache.containsKey(String.valueOf(unitType))) {
				heroImg = (Image) (heroImageCache.get(String.valueOf(unitType)));
			} else {
				try {
					heroImg = Image.createImage("/hero" + (unitType) + ".png");
				} catch (IOException ioex1) {
					ioex1.printStackTrace();
				}
				this.heroImageCache.put(String.valueOf(unitType), heroImg);
			}
		}
		int px = this.posX;
		int py = this.posY;
		int pw = this.heroPanel.getWidth();
		int ph = this.heroPanel.getHeight();
		int imgX = px - pw / 2;
		int y1 = py + 20;
		g.setClip(imgX, y1, pw, ph);
		// Frames 19 to 11 raise the panel by ph*(20-f)/10 using integer division. Example: ph 40
		// gives y1-4 at frame 19 and y1-36 at frame 11. Frames 10 to 1 hold the panel with its
		// bottom at y1, which is posY+20.
		if (this.frameCount2 > 10) {
			g.setClip(imgX, y1 - ph * (20 - this.frameCount2) / 10, pw, ph);
			g.drawImage(this.heroPanel, imgX,
					y1 - ph * (20 - this.frameCount2) / 10,
					Graphics.TOP | Graphics.LEFT);

		} else {
			g.setClip(imgX, y1 - ph, pw, ph);
			g.drawImage(this.heroPanel, imgX, y1 - ph, Graphics.TOP | Graphics.LEFT);

		}
		this.frameCount2--;
	}

	// 显示数值变化（加血或减血）
	private void drawStatChange(Graphics g) {
		// The timer is armed for 9 frames. Frames 9 to 6 raise the text from posY-1 to posY-4, and
		// frames 5 to 1 hold it at posY-5.
		if (this.deltaTimer == 0) {
			this.deltaTimer = 9;
		}
		int hpX = this.posX;
		int hpY = this.posY;
		int hw = this.tileWidth;

		// The clip is one tile wide and 70 pixels tall, centred on posY.
		g.setClip(hpX - hw / 2, hpY - 35, hw, 70);

		if (this.deltaTimer > 5) {
			// Negative values print with their own minus sign and a white and black colour pair.
			// Zero and positive values get a "+" prefix, so 0 shows as "+0", with a white and red
			// colour pair.
			if (this.cursorRow < 0) {
				GraphicsUtil.drawOutlinedString(g, String.valueOf(this.cursorRow), 255, 255, 255,
						0, 0, 0, hpX, hpY - 10 + this.deltaTimer,
						Graphics.TOP | Graphics.HCENTER);

			} else {
				GraphicsUtil.drawOutlinedString(g, "+" + String.valueOf(this.cursorRow), 255, 255,
						255, 255, 0, 0, hpX, hpY - 10 + this.deltaTimer,
						Graphics.TOP | Graphics.HCENTER);
			}
		} else if (this.cursorRow < 0) {
			GraphicsUtil.drawOutlinedString(g, String.valueOf(this.cursorRow), 255, 255, 255, 0,
					0, 0, hpX, hpY - 5, Graphics.TOP | Graphics.HCENTER);

		} else {
			GraphicsUtil.drawOutlinedString(g, "+" + String.valueOf(this.cursorRow), 255, 255, 255,
					255, 0, 0, hpX, hpY - 5, Graphics.TOP | Graphics.HCENTER);
		}
		this.deltaTimer--;
	}

	private void drawIntro(final Graphics g) {
		// The first call arms 10 frames and rebuilds resultList the same way checkAttackResult
		// does, except that no velocity is applied.
		if (introTimer2 == 0) {
			introTimer2 = 10;
			this.resultList.removeAllElements();
			int i;
			Walker unit;
			for (i = 0; i < this.units.size(); i++) {
				this.units.elementAt(i);
			}
			for (i = 0; i < this.units.size(); i++) {
				unit = (Walker) this.units.elementAt(i);
				insertScoreEntry(new int[] { unit.levelIndex, unit.getType(),
						unit.velocity.tens, unit.kind });
			}
		}
		if (introTimer2 > 0) {
			g.drawImage(this.introImage, AngelGameCanvas.screenWidth / 2, AngelGameCanvas.screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		}

		// The decrement comes before the test, so arming at 10 gives exactly ten drawn frames
		// before the phase changes.
		if (--introTimer2 == 0) {
			phase = PHASE_MOVE;
		}
	}

	private void updateSpellRange() {
		// The grid is built only after it has been nulled. markClimbable starts from the active
		// unit's tile with its base cost.
		if (moveRange == null) {
			moveRange = new boolean[rowCount][colCount];
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					moveRange[row][col] = false;
				}
			}
			markClimbable(activeUnit.tileX, activeUnit.tileY, activeUnit.getBaseCost());
		}
		if (phase == PHASE_COMBAT) {
			// Each step fires only on the frame when actionTimer equals the value. At 34 the
			// target from findBestMove moves the cursor; at 25 the move command runs.
			if (actionTimer == 34) {
				this.cellFlags = findBestMove();
				cursorX2 = this.cellFlags[0];
				cursorY2 = this.cellFlags[1];
				this.facing = 2;
			}
			if (actionTimer == 25) {
				handleMoveCommand(5);
			}
		}
	}

	// ── Drawing ───────────────────────────────────────────────────────
	private void drawActionMenu(Graphics g) {
		// 保存当前字体
		Font oldfont = g.getFont();
		g.setFont(menuFont);
		// 获得指令名称
		Vector menusName = this.activeUnit.getNames();
		// 菜单花费点数
		int[] menusValue = this.activeUnit.getAllValues();
		// itemCount is refreshed on every draw, so menu navigation sees the unit's current number
		// of commands.
		this.itemCount = menusName.size();

		// Rows are one font line plus 5 pixels tall, and at most three are visible. Example: a
		// 12-pixel font with 4 items gives 30 + 17*3 = 81; with 2 items it gives 64.
		int menuHeight = menuFont.getHeight() + 5;
		// 总高度
		int totalHeight = 30;
		int i;
		if (this.itemCount > 2) {
			totalHeight += menuHeight * 3;
		} else {
			totalHeight += menuHeight * this.itemCount;
		}
		int menuX;
		int menuY;

		// 菜单相对英雄位置
		menuX = this.activeUnit.posX - 59;
		// The menu sits 59 pixels left of and 5 pixels below the unit's world position.
		menuY = this.activeUnit.posY + 5;

		// 减去摄像机的像素
		menuX -= cameraX;
		menuY -= cameraY;

		// 箭头单帧宽高
		int unitWidth = this.arrowSheet.getWidth() / 4;
		int unitHeight = this.arrowSheet.getHeight();
		g.setClip(menuX, menuY, this.mainMenuBg.getWidth(),
				this.mainMenuBg.getHeight());
		g.drawImage(this.mainMenuBg, menuX, menuY, Graphics.TOP | Graphics.LEFT);

		// Row i shows item i + menuScroll, and rows past the end of the list are skipped.
		for (i = 0; i < 3; i++) {
			if (i + this.menuScroll < menusName.size()) {
				// The selected row gets a 108-pixel highlight bar.
				if (i + this.menuScroll == cursorIndex) {
					g.setColor(15050326);
					g.fillRect(menuX + 4, menuY + 13 + menuHeight * i, 108,
							menuHeight + 1);
					// A command is affordable when mana is at least its cost; such rows are
					// outlined, and a cost of 0 shows as "-". Unaffordable rows print plain red
					// text.
					if (this.activeUnit.mana >= menusValue[i + this.menuScroll]) {
						GraphicsUtil.drawOutlinedString(
								g,
								(String) menusName.elementAt(i
										+ this.menuScroll), 255, 255, 0, 255,
								153, 0, menuX + 29, menuY + 18 + menuHeight * i,
								Graphics.TOP | Graphics.LEFT);
						if (menusValue[i + this.menuScroll] == 0) {
							GraphicsUtil.drawOutlinedString(g, "-", 255, 255, 0,
									255, 153, 0, menuX + 118 - 25, menuY + 18
											+ menuHeight * i,
									Graphics.TOP | Graphics.LEFT);
						} else {
							GraphicsUtil.drawOutlinedString(g, String
									.valueOf(menusValue[i + this.menuScroll]), 255, 255,
									0, 255, 153, 0, menuX + 118 - 25, menuY + 18
											+ menuHeight * i,
									Graphics.TOP | Graphics.LEFT);
						}
					} else {
						g.setColor(255, 0, 0);
						g.drawString((String) menusName.elementAt(i
								+ this.menuScroll), menuX + 29, menuY + 18
								+ menuHeight * i, Graphics.TOP
								| Graphics.LEFT);
						g.drawString(String.valueOf(menusValue[i
								+ this.menuScroll]), menuX + 118 - 25, menuY + 18
								+ menuHeight * i, Graphics.TOP
								| Graphics.LEFT);
					}
					// After the selected row, the clip narrows to the 118-pixel menu box, and that
					// clip applies to every later row.
					g.setClip(menuX, menuY, 118, totalHeight);
				} else {
					// Unselected rows are black when affordable and red when not.
					if (this.activeUnit.mana >= menusValue[i + this.menuScroll]) {
						g.setColor(0, 0, 0);
					} else {
						g.setColor(255, 0, 0);
					}
					g.drawString((String) menusName.elementAt(i
							+ this.menuScroll), menuX + 29, menuY + 18
							+ menuHeight * i, Graphics.TOP
							| Graphics.LEFT);
					if (menusValue[i + this.menuScroll] == 0) {
						g.drawString("-", menuX + 118 - 25, menuY + 18
								+ menuHeight * i, Graphics.TOP
								| Graphics.LEFT);

					} else {
						g.drawString(String
								.valueOf(menusValue[i + this.menuScroll]), menuX + 118 - 25,
								menuY + 18 + menuHeight * i, Graphics.TOP
										| Graphics.LEFT);
					}
				}
			}
		}
		// 向上箭头
		if (this.menuScroll > 0) {
			// The up arrow shows when the menu is scrolled. It uses one sheet frame rotated 180
			// degrees.
			g.setClip(menuX + (118 - unitWidth) / 2, menuY + 4, unitWidth,
					unitHeight);
			g.drawRegion(this.arrowSheet, this.arrowFrame * unitWidth, 0,
					unitWidth, unitHeight, Sprite.TRANS_ROT180, menuX
							+ (118 - unitWidth) / 2, menuY + 4, Graphics.TOP
							| Graphics.LEFT);
		}
		// 向下箭头
		if (this.menuScroll + 3 < menusName.size()) {
			// The down arrow shows when items remain below. Example: menuScroll 1 with 5 items
			// shows both arrows, because 1+3 < 5.
			g.setClip(menuX + (118 - unitWidth) / 2, menuY + totalHeight - 16,
					unitWidth, unitHeight);
			g.drawImage(this.arrowSheet, menuX + (118 - unitWidth) / 2
					- this.arrowFrame * unitWidth, menuY + totalHeight - 16,
					Graphics.TOP | Graphics.LEFT);
		}
		// The font saved at the start is restored, so callers keep their own font.
		g.setFont(oldfont);
	}

	private void computeMoveTargets() {
		if (this.highlightCells == null) {
			this.highlightCells = new boolean[this.rowCount][this.colCount];
			for (int row = 0; row < this.rowCount; row++) {
				for (int col = 0; col < this.colCount; col++) {
					this.highlightCells[row][col] = false;
				}
			}
			// Reach is marked from the cursor cell, using the selected command's tertiary value.
			markReachable(this.highlightCells, this.cursorX2,
					this.cursorY2,
					this.activeUnit.getTertiaryValue(this.cursorIndex));
			// The list is rebuilt only together with highlightCells, so both stay in step for the
			// same command.
			this.moveOptions.removeAllElements();
			Walker targetUnit;
			int cost;
			int row;
			// Commands 0x11 to 0x13 collect same-kind units and store their cost as a positive
			// value. All other commands collect units of a different kind and store the cost
			// clamped to at least 1 and negated; for example, 0 becomes -1 and 7 becomes -7.
			switch (this.activeUnit.getId(this.cursorIndex)) {
				case 0x11:
				case 0x12:
				case 0x13:
					if (this.highlightCells != null) {
						for (row = 0; row < this.rowCount; row++) {
							for (int col = 0; col < this.colCount; col++) {
								if (this.highlightCells[row][col]
										&& this.cellIds[row][col] != -1) {
									targetUnit = (Walker) this.unitsById
											.get(String
													.valueOf(this.cellIds[row][col]));
									if (this.activeUnit.kind == targetUnit.kind) {
										// The cost is always computed from the active unit's own
										// tile, not from the cursor cell.
										cost = this.activeUnit.calcMoveCost(
												this.cursorIndex, targetUnit,
												this.activeUnit.tileX,
												this.activeUnit.tileY);
										if (row == this.cursorX2
												&& col == this.cursorY2) {
											// frameCount changes only when a collected unit stands
											// on the cursor cell; otherwise it keeps its previous
											// value.
											this.frameCount = cost;
										}
										this.moveOptions
												.addElement(new int[] {
														this.cellIds[row][col],
														cost });
									}
								}
							}
						}
					}
					break;
				default:
					if (this.highlightCells != null) {
						for (row = 0; row < this.rowCount; row++) {
							for (int col = 0; col < this.colCount; col++) {
								if (this.highlightCells[row][col]
										&& this.cellIds[row][col] != -1) {
									targetUnit = (Walker) this.unitsById
											.get(String
													.valueOf(this.cellIds[row][col]));
									if (this.activeUnit.kind != targetUnit.kind) {
										cost = this.activeUnit.calcMoveCost(
												this.cursorIndex, targetUnit,
												this.activeUnit.tileX,
												this.activeUnit.tileY);
										if (cost < 1) {
											cost = 1;
										}
										if (row == this.cursorX2
												&& col == this.cursorY2) {
											this.frameCount = -cost;
										}
										this.moveOptions
												.addElement(new int[] {
														this.cellIds[row][col],
														-cost });
									}
								}
							}
						}
					}
			}
		}
	}

	private void computeAttackRange() {
		if (attackRange == null) {
			attackRange = new boolean[rowCount][colCount];
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					attackRange[row][col] = false;
				}
			}
			// Reach starts from the active unit's tile, using the selected command's secondary
			// value.
			markReachable(attackRange, activeUnit.tileX, activeUnit.tileY,
					activeUnit.getSecondaryValue(cursorIndex));
		}
		if (phase == PHASE_COMBAT) {
			// This step fires only on the frame when actionTimer equals 15.
			if (actionTimer == 15) {
				buildActionPlan(5);
			}
		}
	}

	// 单元四周的方向箭头
	private void drawDirectionArrows(Graphics g) {

		int unitHeight = 11;
		int unitWidth = 14;
		// 动画浮动偏移
		int floatPos = this.arrowPhase / 2;
		int x1 = this.activeUnit.posX;
		// The anchor is the unit's position raised by getFrameFlags(); the four arrows sit in the
		// quadrants around that point.
		int y1 = this.activeUnit.posY
				- this.activeUnit.getFrameFlags();
		// Direction 1 floats the down-left arrow, direction 0 the up-right one, direction 2 the
		// up-left one and direction 3 the down-right one.
		if (this.activeUnit.direction == 1) {
			g.setClip(x1 - unitWidth - floatPos * 4, y1 + floatPos * 2,
					unitWidth, unitHeight);
			g.drawImage(this.arrowImages[1], x1 - floatPos * unitWidth
					- floatPos * 4 - unitWidth, y1 + floatPos * 2,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1, y1, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[3], x1, y1,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1, y1 - unitHeight, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[0], x1, y1 - unitHeight,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1 - unitWidth, y1 - unitHeight, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[2], x1 - unitWidth, y1 - unitHeight,
					Graphics.TOP | Graphics.LEFT);
		}
		if (this.activeUnit.direction == 0) {
			g.setClip(x1 + floatPos * 4, y1 - unitHeight - floatPos * 2,
					unitWidth, unitHeight);
			g.drawImage(this.arrowImages[0], x1 - floatPos * unitWidth
					+ floatPos * 4, y1 - unitHeight - floatPos * 2,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1 - unitWidth, y1, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[1], x1 - unitWidth, y1,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1 - unitWidth, y1 - unitHeight, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[2], x1 - unitWidth, y1 - unitHeight,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1, y1, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[3], x1, y1,
					Graphics.TOP | Graphics.LEFT);
		}
		if (this.activeUnit.direction == 2) {
			g.setClip(x1 - unitWidth - floatPos * 4, y1 - unitHeight - floatPos
					* 2, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[2], x1 - floatPos * unitWidth
					- floatPos * 4 - unitWidth, y1 - unitHeight - floatPos * 2,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1, y1 - unitHeight, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[0], x1, y1 - unitHeight,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1 - unitWidth, y1, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[1], x1 - unitWidth, y1,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1, y1, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[3], x1, y1,
					Graphics.TOP | Graphics.LEFT);
		}
		if (this.activeUnit.direction == 3) {
			g.setClip(x1 + floatPos * 4, y1 + floatPos * 2, unitWidth,
					unitHeight);
			g.drawImage(this.arrowImages[3], x1 - floatPos * unitWidth
					+ floatPos * 4, y1 + floatPos * 2, Graphics.TOP
					| Graphics.LEFT);
			g.setClip(x1, y1 - unitHeight, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[0], x1, y1 - unitHeight,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1 - unitWidth, y1, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[1], x1 - unitWidth, y1,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(x1 - unitWidth, y1 - unitHeight, unitWidth, unitHeight);
			g.drawImage(this.arrowImages[2], x1 - unitWidth, y1 - unitHeight,
					Graphics.TOP | Graphics.LEFT);
		}
		// The phase wraps at 4, so the float repeats every four calls.
		this.arrowPhase++;
		this.arrowPhase %= 4;
	}

	// 单元头顶的特效动画
	private void drawCasterCursor(Graphics g) {
		g.setClip(0, 100, 10, 10);
		g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
		// The info card is drawn with a full-screen clip on every call.
		drawInfoCard(g, menuFont, 0, 0);
		// In combat, this step fires only on the frame when actionTimer equals 5, and the overlay
		// is not drawn at all.
		if (phase == PHASE_COMBAT) {
			if (actionTimer == 5) {
				handleAttackCommand(5);
			}
		} else {
			// 特效图为两帧横排，取单帧宽度
			int ow = this.overlayImage.getWidth() / 2;
			int oh = this.overlayImage.getHeight();
			int ox = this.casterUnit.posX;
			int oy = this.casterUnit.posY
					- this.casterUnit.getFrameFlags() - oh;
			// Unit positions are world pixels, so the camera offset is applied here and undone
			// afterwards to leave later draws unshifted.
			g.translate(-cameraX, -cameraY);
			g.setClip(ox - ow / 2, oy, ow, oh);
			g.drawImage(this.overlayImage, ox - ow / 2 - this.arrowFrame * ow,
					oy, Graphics.TOP | Graphics.LEFT);
			g.translate(cameraX, cameraY);
		}
	}

	/**
	 * 在屏幕中央显示当前单元的属性面板
	 *
	 * @param g Graphics
	 */
	private void drawUnitStatus(Graphics g) {
		// portraitCache must already hold an Image[] for this type, and only element 0 is drawn.
		Image[] imgArray = (Image[]) portraitCache.get(String.valueOf(this.activeUnit
				.getType()));
		// The width comes from a fixed sample label plus the portrait width and 16 pixels of
		// padding. The height is the portrait plus five font lines plus 15. Both are centred on
		// screen.
		int panelWidth = menuFont.stringWidth("艾莉娅：999") + imgArray[0]
				.getWidth() + 11 + 5;
		int imageX = (AngelGameCanvas.screenWidth - panelWidth) / 2;
		int totalHeight = imgArray[0].getHeight() + menuFont.getHeight() * 5 + 15;
		int imageY = (AngelGameCanvas.screenHeight - totalHeight) / 2;
		int textY = imageY + 7;
		int textX = imageX + 11;
		int imageX2 = imageX + 8;
		int imageY2 = textY + menuFont.getHeight();
		int textX2 = imageX2 + imgArray[0].getWidth();
		int textY2 = imageY2 + imgArray[0].getHeight();
		g.setClip(imageX, imageY, statusPanelImage.getWidth(),
				statusPanelImage.getHeight());
		g.drawImage(this.statusPanelImage, imageX, imageY, Graphics.TOP
				| Graphics.LEFT);
		// The clip narrows to the computed panel, so text running past it is cut off.
		g.setClip(imageX, imageY, panelWidth, totalHeight);
		Font gp2 = g.getFont();
		g.setFont(menuFont);
		g.setColor(50, 50, 50);
		g.drawImage(imgArray[0], imageX2, imageY2, Graphics.TOP | Graphics.LEFT);
		g.drawString("LV：" + String.valueOf(this.activeUnit.getLevel()),

						textX, textY, Graphics.TOP | Graphics.LEFT);
		g.drawString(String.valueOf(this.activeUnit.getName()), textX2,
				textY, Graphics.TOP | Graphics.LEFT);

		// The three lines beside the portrait come one font line apart below the name row, and the
		// four lines after them start under the portrait.
		g.drawString("生命值：" + String.valueOf(this.activeUnit.getMaxWidth()),
				textX2, textY + menuFont.getHeight(), Graphics.TOP
						| Graphics.LEFT);
		g.drawString("魔法值：" + String.valueOf(this.activeUnit.getMaxHeight()),
				textX2, textY + menuFont.getHeight() * 2, Graphics.TOP
						| Graphics.LEFT);
		g.drawString("经验值：" + String.valueOf(this.activeUnit.getExperience()),
				textX2, textY + menuFont.getHeight() * 3, Graphics.TOP
						| Graphics.LEFT);

		g.drawString("物理攻击力："
				+ String.valueOf(this.activeUnit.getUpgradeCost()), textX, textY2, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("魔法攻击力：" + String.valueOf(this.activeUnit.getCapacity()),

				textX, textY2 + menuFont.getHeight(), Graphics.TOP
						| Graphics.LEFT);
		g.drawString("物理防御力：" + String.valueOf(this.activeUnit.getPrice()),
				textX, textY2 + menuFont.getHeight() * 2, Graphics.TOP
						| Graphics.LEFT);
		g.drawString("魔法防御力："
				+ String.valueOf(this.activeUnit.getMaxCapacity()), textX, textY2
				+ menuFont.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
		// The font saved before the text is restored.
		g.setFont(gp2);
		g.drawImage(this.backImage, 0, AngelGameCanvas.screenHeight, Graphics.BOTTOM
				| Graphics.LEFT);
	}
}

/*
 * Holds the state of an isometric grid battle map and paints it: per-cell ids, heights, screen
 * anchors and tile buckets, the move, attack and highlight grids, a cursor, a camera offset and
 * the units. Drawing works in map pixels and reaches the screen by translating the Graphics by the
 * negative camera offset and then back, so every helper called between those two translations
 * draws at map coordinates. drawBoard walks the grid row by row and layers range overlays, the
 * cursor marker and each visible occupant with its redrawn tile bucket; drawUnits does the same
 * for the unit list, while drawFade and drawInfoPanel paint screen-space layers. moveCursor steps
 * the cursor inside the grid, and centerCamera or scrollCamera keep it in view by clamping the
 * camera to the map image. Static tile-id tables answer class queries through a linear scan, and
 * setEdgeMask turns four neighbour flags into the line codes that drawPathArrow draws.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {
   public int frameCount = 0;
   /**
    * Selects the drawFade style: 0 grows black squares, 1 shrinks them, 2 fills the whole screen,
    * and any other value, such as the initial -1, gives zero-sized squares.
    */
   public int chosenType = -1;
   /**
    * Read by drawFade as the current square size and incremented once per fade frame; nothing here
    * bounds it, so whoever starts a fade must reset it.
    */
   public int actionPoints = 0;
   public Vector entries = new Vector<>();
   /**
    * Phase code read by the overlays: 1 shows the move range, 2 enables attack markers in
    * drawRangeMarker, and 8 shows the attack overlay in drawBoard.
    */
   public int actionState = -2;
   public int selectedIndex = -1;
   public int stepIndex = 0;
   /**
    * Cursor cell: cursorCol2 is the row index and cursorCol3 the column index. moveCursor keeps
    * them inside rowCount by colCount.
    */
   public int cursorCol2 = 8;
   public int cursorCol3 = 8;
   /**
    * Row of shadowImage used for the cursor marker, passed as the type to drawTileOverlay.
    */
   public int facing = 0;
   /**
    * Animation tick that drawBoard cycles through 0..8. The overlay helpers use it modulo 3 to
    * pick one of three 28-pixel-wide frames.
    */
   public int animFrame = 0;
   /**
    * Strip of three equal-width frames laid side by side; drawPointer shows one at a time.
    */
   public Image pointerImage = null;
   // Command labels: move, attack, wait, status
   public final String[] commandLabels = {"\u79fb\u52a8", "\u653b\u51fb", "\u5f85\u673a", "\u72b6\u6001"};
   /**
    * Per-cell flags indexed [row][col]. They stay null until set, and every reader checks for null
    * or a phase flag before indexing.
    */
   public boolean[][] moveRange = (boolean[][]) null;
   public boolean[][] attackRange = (boolean[][]) null;
   public boolean[][] highlightCells = (boolean[][]) null;
   public boolean moveDone = false;
   public boolean attackDone = false;
   /**
    * Gates the highlightCells overlay in drawBoard; highlighted cells are drawn only while this is
    * true.
    */
   public boolean dirty = false;
   public int rowCount;
   public int colCount;
   public int tileWidth;
   public int tileHeight;
   public int elevation;
   public int layerCount;
   /**
    * Indexed [row][col][shapeType] and filled by setEdgeMask with drawPathArrow line codes.
    */
   public int[][][] edgeMasks;
   public int[][] cellIds;
   public int[][] heightMap;
   /**
    * Map-pixel anchor of each cell, indexed [row][col]. Markers are placed 2 pixels right of it
    * and 14 pixels above it.
    */
   public int[][] screenX;
   public int[][] screenY;
   /**
    * Per-cell Vector of Hitbox pieces that is redrawn over sprites. A null entry means the cell
    * has no pieces.
    */
   public Vector[][] cellBuckets;
   public Image[] tileImages;
   public Image mapImage;
   /**
    * Top-left corner of the viewport in map pixels. The camera methods keep it between 0 and the
    * map image size minus the panel size.
    */
   public int cameraX;
   public int cameraY;
   /**
    * Sheet of 28x13 marker frames: three columns for the animation, and rows chosen by a type (0
    * move, 1 attack, 2 highlight, or facing for the cursor).
    */
   public Image shadowImage;
   /**
    * Keyed by String.valueOf of the cell id or dialogId. A lookup that finds nothing throws when
    * the result is dereferenced.
    */
   public Hashtable unitsById;
   public Vector units;
   public Image backdropImage;
   /**
    * Id of the unit described by drawInfoPanel. It must be a key in unitsById while the panel is
    * drawn.
    */
   public int dialogId = -1;
   /**
    * Used only as the pointer animation counter in drawPointer, where it runs 0..14.
    */
   public int pendingActions = 0;
   public Vector menuItems = null;
   /**
    * Zero-based page of menuItems shown by drawInfoPanel, three items per page.
    */
   public int menuPage = -1;
   public Image arrowSheet = null;
   /**
    * Shared by all scenes; it maps String.valueOf(unit type) to portrait frames, and drawInfoPanel
    * reads only frame 0.
    */
   public static Hashtable portraitCache = new Hashtable<>();
   /**
    * Advanced by drawInfoPanel modulo the portrait frame count plus 20.
    */
   public int blinkCounter = 0;
   /**
    * Frame 0..3 of arrowSheet, advanced once per drawInfoPanel call.
    */
   public int arrowFrame = 0;
   public Image cursorImage;
   public Image backgroundImage;
   public Image enemy2Image;
   public Image attackIcon;

   /**
    * Draws black line segments relative to a cell origin: a left vertical at x, a left diagonal
    * rising to x+15, a right diagonal rising to x+16, and a right vertical at x+31. Each type is
    * one combination of these, for example 10 draws all four and 11 only the two verticals. Types
    * outside 1..11, including 0, draw nothing, although the colour is still set.
    */
   private static void drawPathArrow(Graphics g, int cellX, int cellY, int type) {
      g.setColor(0, 0, 0);
      switch (type) {
         case 1:
            g.drawLine(cellX, cellY - 8, cellX, cellY - 17);
            break;
         case 2:
            g.drawLine(cellX, cellY - 17, cellX + 15, cellY - 24);
            break;
         case 3:
            g.drawLine(cellX + 31, cellY - 17, cellX + 16, cellY - 24);
            break;
         case 4:
            g.drawLine(cellX, cellY - 8, cellX, cellY - 17);
            g.drawLine(cellX, cellY - 17, cellX + 15, cellY - 24);
            break;
         case 5:
            g.drawLine(cellX, cellY - 8, cellX, cellY - 17);
            g.drawLine(cellX, cellY - 17, cellX + 15, cellY - 24);
            g.drawLine(cellX + 31, cellY - 17, cellX + 16, cellY - 24);
            break;
         case 6:
            g.drawLine(cellX, cellY - 17, cellX + 15, cellY - 24);
            g.drawLine(cellX + 31, cellY - 17, cellX + 16, cellY - 24);
            break;
         case 7:
            g.drawLine(cellX + 31, cellY - 8, cellX + 31, cellY - 17);
            break;
         case 8:
            g.drawLine(cellX + 31, cellY - 8, cellX + 31, cellY - 17);
            g.drawLine(cellX + 31, cellY - 17, cellX + 16, cellY - 24);
            break;
         case 9:
            g.drawLine(cellX + 31, cellY - 8, cellX + 31, cellY - 17);
            g.drawLine(cellX + 31, cellY - 17, cellX + 16, cellY - 24);
            g.drawLine(cellX, cellY - 17, cellX + 15, cellY - 24);
            break;
         case 10:
            g.drawLine(cellX + 31, cellY - 8, cellX + 31, cellY - 17);
            g.drawLine(cellX + 31, cellY - 17, cellX + 16, cellY - 24);
            g.drawLine(cellX, cellY - 17, cellX + 15, cellY - 24);
            g.drawLine(cellX, cellY - 8, cellX, cellY - 17);
            break;
         case 11:
            g.drawLine(cellX, cellY - 8, cellX, cellY - 17);
            g.drawLine(cellX + 31, cellY - 8, cellX + 31, cellY - 17);
            break;
         default:
            break;
      }
   }

   /**
    * Paints an animated 28x13 marker on one Hitbox cell when gameState is 3 and that cell is in
    * the active range: row 1 of shadowImage in attack phase 2, row 0 in move phase 1. The caller's
    * clip is saved and restored around each marker.
    */
   private void drawRangeMarker(Graphics g, Hitbox th) {
      int cursorX;
      int cursorY;
      int clipX;
      int clipY;
      int clipW;
      int clipH;
      if (this.attackRange != null
         && AngelGameCanvas.gameState == 3
         && this.actionState == 2
         && !this.attackDone
         && this.attackRange[th.row][th.col]) {
         cursorX = this.screenX[th.row][th.col] + 2;
         cursorY = this.screenY[th.row][th.col] - 14;
         clipX = g.getClipX();
         clipY = g.getClipY();
         clipW = g.getClipWidth();
         clipH = g.getClipHeight();
         g.setClip(cursorX, cursorY, 28, 13);
         // Frame column: animFrame 0 shows column 2 (offset 56), otherwise (animFrame - 1) % 3.
         // For example animFrame 4 gives column 0 and animFrame 6 gives column 2.
         if (this.animFrame == 0) {
            g.drawImage(this.shadowImage, cursorX - 56, cursorY - 13, 0);
         } else {
            g.drawImage(this.shadowImage, cursorX - (this.animFrame - 1) % 3 * 28, cursorY - 13, 0);
         }

         g.setClip(clipX, clipY, clipW, clipH);
      }

      if (this.moveRange != null && AngelGameCanvas.gameState == 3 && this.actionState == 1 && !this.moveDone && this.moveRange[th.row][th.col]) {
         cursorX = this.screenX[th.row][th.col] + 2;
         cursorY = this.screenY[th.row][th.col] - 14;
         clipX = g.getClipX();
         clipY = g.getClipY();
         clipW = g.getClipWidth();
         clipH = g.getClipHeight();
         g.setClip(cursorX, cursorY, 28, 13);
         if (this.animFrame == 0) {
            g.drawImage(this.shadowImage, cursorX - 56, cursorY, 0);
         } else {
            g.drawImage(this.shadowImage, cursorX - (this.animFrame - 1) % 3 * 28, cursorY, 0);
         }

         g.setClip(clipX, clipY, clipW, clipH);
      }
   }

   /**
    * Repaints the Hitbox pieces stored for a walker's marked cell and then for its current cell.
    * The caller must have translated the Graphics by the negative camera offset, because piece x
    * and y are map pixels. Anchor 36 is BOTTOM|LEFT.
    */
   private void drawUnitTiles(Graphics g, Walker walker) {
      // The mark is used only when both coordinates differ from -1. Its pieces get arrows but no
      // range marker, unlike the pieces of the current cell.
      if (walker.markX != -1 && walker.markY != -1 && this.cellBuckets[walker.markX][walker.markY] != null) {
         Vector markedTiles = this.cellBuckets[walker.markX][walker.markY];
         Hitbox tile = null;
         int tileCount = markedTiles.size();

         for (int j = 0; j < tileCount; j++) {
            tile = (Hitbox)markedTiles.elementAt(j);
            g.drawImage(this.tileImages[tile.imageIndex], tile.x, tile.y, 36);
            drawPathArrow(g, tile.x, tile.y, tile.edgeType);
         }
      }

      // tileX and tileY must lie inside cellBuckets; unlike the mark, they are not checked.
      if (this.cellBuckets[walker.tileX][walker.tileY] != null) {
         Vector tiles = this.cellBuckets[walker.tileX][walker.tileY];
         Hitbox th = null;
         int sz = tiles.size();

         for (int j = 0; j < sz; j++) {
            th = (Hitbox)tiles.elementAt(j);
            g.drawImage(this.tileImages[th.imageIndex], th.x, th.y, 36);
            drawPathArrow(g, th.x, th.y, th.edgeType);
            this.drawRangeMarker(g, th);
         }
      }
   }

   /**
    * Paints the grid in row-major order, so later rows overlap earlier ones. For each cell it
    * draws the range and highlight overlays, the cursor once, and then the occupant with its tile
    * pieces. Units are painted only while their frame bounds overlap the screen rectangle at the
    * camera.
    */
   private void drawBoard(Graphics g) {
      Walker occupant = null;
      boolean hasActiveOverlay = false;
      boolean drawMoveOverlay = false;
      boolean drawAttackOverlay = false;
      // Case 8 is last, so falling out of the switch is the same as a break. Any other phase draws
      // no range overlay.
      switch (this.actionState) {
         case 1:
            if (!this.moveDone) {
               drawMoveOverlay = true;
            }
            break;
         case 8:
            if (!this.attackDone) {
               drawAttackOverlay = true;
            }
      }

      for (int i = 0; i < this.rowCount; i++) {
         for (int j = 0; j < this.colCount; j++) {
            boolean mapped = false;
            int tileId;
            // A cell id of -1 means the cell is empty. Any other id must resolve in unitsById, or
            // getFrameBounds throws on null.
            if ((tileId = this.cellIds[i][j]) != -1) {
               occupant = (Walker)this.unitsById.get(String.valueOf(tileId));
               if (overlaps(new int[]{this.cameraX, this.cameraY, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight}, occupant.getFrameBounds())) {
                  int[] bounds = occupant.getFrameBounds();
                  // The clip becomes the unit's frame rectangle in screen pixels and stays in
                  // force for the overlays below, because drawTileOverlay restores whatever clip
                  // it found.
                  g.setClip(bounds[0] - this.cameraX, bounds[1] - this.cameraY, bounds[2], bounds[3]);
                  g.setColor(0, 0, 255);
                  mapped = true;
               }
            }

            if (drawMoveOverlay && this.moveRange[i][j]) {
               g.translate(-this.cameraX, -this.cameraY);
               this.drawTileOverlay(g, i, j, 0);
               g.translate(this.cameraX, this.cameraY);
            }

            if (drawAttackOverlay && this.attackRange[i][j]) {
               g.translate(-this.cameraX, -this.cameraY);
               this.drawTileOverlay(g, i, j, 1);
               g.translate(this.cameraX, this.cameraY);
            }

            if (this.dirty && this.highlightCells != null && this.highlightCells[i][j]) {
               g.translate(-this.cameraX, -this.cameraY);
               this.drawTileOverlay(g, i, j, 2);
               g.translate(this.cameraX, this.cameraY);
            }

            // hasActiveOverlay makes sure the cursor marker is drawn at most once per frame, at
            // the cursor cell, before that cell's occupant.
            if (!hasActiveOverlay && i == this.cursorCol2 && j == this.cursorCol3) {
               g.translate(-this.cameraX, -this.cameraY);
               this.drawTileOverlay(g, this.cursorCol2, this.cursorCol3, this.facing);
               g.translate(this.cameraX, this.cameraY);
               hasActiveOverlay = true;
            }

            if (mapped) {
               occupant.paintAt(g, -this.cameraX, -this.cameraY);
               g.translate(-this.cameraX, -this.cameraY);
               this.drawUnitTiles(g, occupant);
               g.translate(this.cameraX, this.cameraY);
               // Only visible occupants advance their animation here. drawUnits, by contrast,
               // advances every unit in its list.
               occupant.advanceFrame();
            }
         }
      }

      // Wraps the shared tick to 0..8 after the whole grid has used the same value.
      this.animFrame++;
      this.animFrame %= 9;
   }

   /**
    * Paints every unit in the list whose frame bounds touch the screen, with its tile pieces. It
    * then advances every unit's frame, visible or not.
    */
   private void drawUnits(Graphics g) {
      int transparency = 0;
      Object o = null;
      int unitCount = this.units.size();

      Walker unit;
      for (int i = 0; i < unitCount; i++) {
         unit = (Walker)this.units.elementAt(i);
         if (overlaps(new int[]{this.cameraX, this.cameraY, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight}, unit.getFrameBounds())) {
            int[] bounds = unit.getFrameBounds();
            g.setClip(bounds[0] - this.cameraX, bounds[1] - this.cameraY, bounds[2], bounds[3]);
            g.setColor(0, 0, 255);
            unit.paintAt(g, -this.cameraX, -this.cameraY);
            g.translate(-this.cameraX, -this.cameraY);
            this.drawUnitTiles(g, unit);
            g.translate(this.cameraX, this.cameraY);
         }

         unit.advanceFrame();
      }

      // Only the first unit found at a trigger is passed to sortUnit. The return stops the scan,
      // so any later ones wait for another frame.
      for (int i = 0; i < unitCount; i++) {
         if ((unit = (Walker)this.units.elementAt(i)).isAtTrigger()) {
            this.sortUnit(unit);
            return;
         }
      }
   }

   /**
    * Draws one 28x13 shadowImage frame at a cell, with the column taken from animFrame % 3 and the
    * row from type. For example, animFrame 5 with type 1 draws the image at ox-56 and oy-13,
    * showing column 2 of row 1. The cell's tile pieces are then redrawn inside the same small
    * clip, so they cover the marker only within that rectangle. cellX is the row index and cellY
    * the column index.
    */
   private void drawTileOverlay(Graphics g, int cellX, int cellY, int type) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int ox = this.screenX[cellX][cellY] + 2;
      int oy = this.screenY[cellX][cellY] - 14;
      g.setClip(ox, oy, 28, 13);
      g.drawImage(this.shadowImage, ox - this.animFrame % 3 * 28, oy - type * 13, 0);
      if (this.cellBuckets[cellX][cellY] != null) {
         Vector roadTiles = this.cellBuckets[cellX][cellY];
         Hitbox tile = null;
         int tileCount = roadTiles.size();

         for (int i = 0; i < tileCount; i++) {
            tile = (Hitbox)roadTiles.elementAt(i);
            g.drawImage(this.tileImages[tile.imageIndex], tile.x, tile.y, 36);
            drawPathArrow(g, tile.x, tile.y, tile.edgeType);
            this.drawRangeMarker(g, tile);
         }
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Animates the three-frame pointer so that each frame lasts five calls: counts 0-4 show frame
    * 0, 5-9 frame 1 and 10-14 frame 2. The frame is centred on px with its bottom at py. The clip
    * is left on that frame, and the caller resets it.
    */
   private void drawPointer(Graphics g, int px, int py) {
      this.pendingActions++;
      if (this.pendingActions == 15) {
         this.pendingActions = 0;
      }

      int framew = this.pointerImage.getWidth() / 3;
      int frameh = this.pointerImage.getHeight();
      g.setClip(px - framew / 2, py - frameh, framew, frameh);
      g.drawImage(this.pointerImage, px - framew / 2 - this.pendingActions / 5 * framew, py - frameh, 0);
   }

   /**
    * Style 2 fills the screen with whatever colour is current. The other styles paint black
    * squares of size actionPoints (style 0) or 16 - actionPoints (style 1) at the top-left of
    * every 16-pixel cell, and each call moves the step on by one.
    */
   private void drawFade(Graphics g) {
      if (this.chosenType == 2) {
         g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
         g.fillRect(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
      } else {
         g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
         g.setColor(0);
         int startX = 0;
         int startY = 0;
         // The +1 covers a partly visible last cell. For example, a width of 240 gives 16 columns
         // and a width of 176 gives 12.
         int cols = AngelGameCanvas.screenWidth / 16 + 1;
         int rows = AngelGameCanvas.screenHeight / 16 + 1;
         int subx = 0;
         int suby = 0;
         if (this.chosenType == 0) {
            subx = this.actionPoints;
            suby = this.actionPoints;
         }

         if (this.chosenType == 1) {
            subx = 16 - this.actionPoints;
            suby = 16 - this.actionPoints;
         }

         for (byte i = 0; i < cols; i++) {
            for (byte j = 0; j < rows; j++) {
               g.fillRect(startX, startY, subx, suby);
               startY += 16;
            }

            startX += 16;
            startY = 0;
         }

         this.actionPoints++;
      }
   }

   /**
    * Draws the info panel for the dialogId unit. It puts a pointer above the unit in map space and
    * then, in screen space inside the panel rectangle, the backdrop, the portrait, a name bar, up
    * to three menu lines and an animated corner arrow. The caller's clip is restored at the end.
    */
   private void drawInfoPanel(Graphics g, Font textFont, int x, int y, int w, int h) {
      this.arrowFrame++;
      this.arrowFrame %= 4;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int left = x;
      int top = y;
      Image[] infoPortraitFrames = null;
      Walker infoUnit = (Walker)this.unitsById.get(String.valueOf(this.dialogId));
      g.translate(-this.cameraX, -this.cameraY);
      this.drawPointer(g, infoUnit.posX, infoUnit.posY - infoUnit.getFrameFlags());
      g.translate(this.cameraX, this.cameraY);
      g.setFont(textFont);
      g.setClip(left, top, w, h);
      g.drawImage(this.backdropImage, 0, AngelGameCanvas.screenHeight, 36);
      int portraitX = left + 61;
      // The name bar's top edge sits one font height plus 4 pixels above the panel bottom. The
      // portrait is anchored RIGHT|BOTTOM (8|32) on this point at left + 61.
      int portraitY = top + h - textFont.getHeight() - 4;
      g.setColor(0, 0, 0);
      Image[] tmp = null;
      int infoPortraitKey = infoUnit.getType();
      // Clip tall portraits so they do not spill over the name bar
      if ((infoPortraitFrames = (Image[])portraitCache.get(String.valueOf(infoPortraitKey)))[0].getHeight() > h - textFont.getHeight()) {
         g.setClip(portraitX - infoPortraitFrames[0].getWidth(), portraitY - infoPortraitFrames[0].getHeight(), infoPortraitFrames[0].getWidth(), infoPortraitFrames[0].getHeight());
      }

      g.drawImage(infoPortraitFrames[0], portraitX, portraitY, 8 | 32);
      g.setClip(left, top, w, h);
      g.setColor(130, 140, 178);
      // The bar runs from left + 5 and is portraitX - (left + 7) = 54 pixels wide. The two light
      // lines at left + 7 and left + 57 frame it.
      g.fillRect(left + 5, portraitY, portraitX - (left + 7), textFont.getHeight() + 1);
      g.setColor(247, 255, 189);
      g.drawLine(left + 7, portraitY + 2, left + 7, portraitY + textFont.getHeight() - 1);
      g.drawLine(portraitX - 4, portraitY + 2, portraitX - 4, portraitY + textFont.getHeight() - 1);
      // The name is centred at the absolute x 33, anchor HCENTER|TOP. Unlike the bar, it does not
      // move with the panel's x.
      GraphicsUtil.drawOutlinedString(
         g, ((Walker)this.unitsById.get(String.valueOf(this.dialogId))).getName(), 255, 255, 255, 0, 0, 0, 33, portraitY + 2, 1 | 16
      );

      // Shows items menuPage*3 to menuPage*3+2 and skips indices past the end. For example, with 7
      // items, page 2 shows only item 6.
      for (int i = 0; i < 3; i++) {
         if (this.menuPage * 3 + i < this.menuItems.size()) {
            GraphicsUtil.drawOutlinedString(
               g,
               (String)this.menuItems.elementAt(this.menuPage * 3 + i),
               255,
               255,
               255,
               0,
               0,
               0,
               left + 61,
               top + 5 + i * textFont.getHeight(),
               0
            );
         }
      }

      // arrowSheet holds four equal frames side by side. One frame is shown in the screen's
      // bottom-right corner with a 2-pixel margin.
      int fw = this.arrowSheet.getWidth() / 4;
      int fh = this.arrowSheet.getHeight();
      g.setClip(AngelGameCanvas.screenWidth - fw - 2, AngelGameCanvas.screenHeight - fh - 2, fw, fh);
      g.drawImage(this.arrowSheet, AngelGameCanvas.screenWidth - fw - 2 - this.arrowFrame * fw, AngelGameCanvas.screenHeight - fh - 2, 0);
      g.setClip(clipX, clipY, clipW, clipH);
      this.blinkCounter++;
      this.blinkCounter = this.blinkCounter % (infoPortraitFrames.length + 20);
   }

   /**
    * Direction 1 or 2 moves the column by one and 3 or 4 moves the row by one. A move at the grid
    * edge and any other direction value leave the cursor unchanged.
    */
   private void moveCursor(int direction) {
      switch (direction) {
         case 1:
            if (this.cursorCol3 != 0) {
               this.cursorCol3--;
            }
            break;
         case 2:
            if (this.cursorCol3 != this.colCount - 1) {
               this.cursorCol3++;
            }
            break;
         case 3:
            if (this.cursorCol2 != 0) {
               this.cursorCol2--;
            }
            break;
         case 4:
            if (this.cursorCol2 != this.rowCount - 1) {
               this.cursorCol2++;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Centres the camera on the cursor cell using isometric projection: each row step moves the
    * point tileWidth/2 right and tileHeight/2 down, and each column step moves it tileWidth/2 left
    * and tileHeight/2 down, starting from the map's horizontal middle. For example, with colCount
    * 10, tileWidth 32, tileHeight 16, elevation 0 and the cursor at (8,8), the point is (160,186),
    * and a 240x320 panel gives cameraX 40 and cameraY 26 when the map is large enough.
    */
   public final void centerCamera(int panelWidth, int panelHeight) {
      int poxy = 50 + this.tileHeight / 2 + this.elevation * this.layerCount;
      int poxx = 0 + this.colCount * this.tileWidth / 2;
      int currentPX = poxx + (this.cursorCol2 - this.cursorCol3) * this.tileWidth / 2;
      int currentPY = poxy + (this.cursorCol2 + this.cursorCol3) * this.tileHeight / 2;
      // Each axis is clamped: 0 if the centred view would start before the map, or the map size
      // minus the panel size if it would run past the map's far edge.
      if (currentPX - panelWidth / 2 > 0) {
         if (currentPX + panelWidth / 2 > this.mapImage.getWidth()) {
            this.cameraX = this.mapImage.getWidth() - panelWidth;
         } else {
            this.cameraX = currentPX - panelWidth / 2;
         }
      } else {
         this.cameraX = 0;
      }

      if (currentPY - panelHeight / 2 > 0) {
         if (currentPY + panelHeight / 2 > this.mapImage.getHeight()) {
            this.cameraY = this.mapImage.getHeight() - panelHeight;
         } else {
            this.cameraY = currentPY - panelHeight / 2;
         }
      } else {
         this.cameraY = 0;
      }
   }

   /**
    * Scrolls the camera by 8 pixels vertically or 16 horizontally when the cursor point comes
    * within 50 pixels of the edge it is heading toward. It is clamped the same way as
    * centerCamera. The point is raised by the cell's heightMap value, and it returns without
    * scrolling when the cursor already sits at the grid edge in that direction.
    */
   private void scrollCamera(int direction, int panelW, int panelH) {
      int poxy = 50 + this.tileHeight + this.layerCount * this.elevation - this.heightMap[this.cursorCol2][this.cursorCol3];
      int poxx = 0 + this.colCount * this.tileWidth / 2;
      int currentPX = poxx + (this.cursorCol2 - this.cursorCol3) * this.tileWidth / 2;
      int currentPY = poxy + (this.cursorCol2 + this.cursorCol3) * this.tileHeight / 2;
      switch (direction) {
         // Direction 1 lowers the column, which moves the point up and to the right, so the camera
         // may scroll up and then right.
         case 1:
            if (this.cursorCol3 == 0) {
               return;
            }
            if (currentPY - this.cameraY < 50 && this.cameraY != 0) {
               if (this.cameraY - 8 > 0) {
                  this.cameraY -= 8;
               } else {
                  this.cameraY = 0;
               }
            }

            if (this.cameraX + panelW - currentPX < 50) {
               int maxX = this.mapImage.getWidth() - panelW;
               if (this.cameraX != maxX) {
                  if (this.cameraX + 16 < maxX) {
                     this.cameraX += 16;
                  } else {
                     this.cameraX = maxX;
                  }
               }

               return;
            }
            break;
         // Direction 2 raises the column, which moves the point down and to the left.
         case 2:
            if (this.cursorCol3 == this.colCount - 1) {
               return;
            }
            if (this.cameraY + panelH - currentPY < 50) {
               int maxY = this.mapImage.getHeight() - panelH;
               if (this.cameraY != maxY) {
                  if (this.cameraY + 8 < maxY) {
                     this.cameraY += 8;
                  } else {
                     this.cameraY = maxY;
                  }
               }
            }

            if (currentPX - this.cameraX < 50 && this.cameraX != 0) {
               if (this.cameraX - 16 > 0) {
                  this.cameraX -= 16;
               } else {
                  this.cameraX = 0;
               }

               return;
            }
            break;
         // Direction 3 lowers the row, which moves the point up and to the left.
         case 3:
            if (this.cursorCol2 == 0) {
               return;
            }

            if (currentPY - this.cameraY < 50 && this.cameraY != 0) {
               if (this.cameraY - 8 > 0) {
                  this.cameraY -= 8;
               } else {
                  this.cameraY = 0;
               }
            }

            if (currentPX - this.cameraX < 50 && this.cameraX != 0) {
               if (this.cameraX - 16 > 0) {
                  this.cameraX -= 16;
               } else {
                  this.cameraX = 0;
               }

               return;
            }
            break;
         // Direction 4 raises the row, which moves the point down and to the right. As the last
         // case, it needs no break.
         case 4:
            if (this.cursorCol2 == this.rowCount - 1) {
               return;
            }
            if (this.cameraY + panelH - currentPY < 50) {
               int maxY = this.mapImage.getHeight() - panelH;
               if (this.cameraY != maxY) {
                  if (this.cameraY + 8 < maxY) {
                     this.cameraY += 8;
                  } else {
                     this.cameraY = maxY;
                  }
               }
            }

            if (this.cameraX + panelW - currentPX < 50) {
               int maxX = this.mapImage.getWidth() - panelW;
               if (this.cameraX != maxX) {
                  if (this.cameraX + 16 < maxX) {
                     this.cameraX += 16;
                  } else {
                     this.cameraX = maxX;
                  }
               }

               return;
            }
      }
   }

   /**
    * Tile-id class tables used by the predicates below. They overlap: every blocked id is also a
    * bridge id, and every bridge id is also a road id, so one tile can answer true to several
    * predicates.
    */
   public static final int[] roadTiles = new int[]{
      1, 7, 8, 9, 10, 13, 14, 16, 17, 27, 28, 29, 30, 31, 32, 33, 35, 36, 37, 38, 39, 41, 42, 43, 49, 50, 51, 52, 53, 54, 55, 57, 58, 59, 60, 61, 62, 63
   };
   public static final int[] passableTiles = new int[]{
      2,
      3,
      4,
      5,
      6,
      7,
      11,
      12,
      13,
      14,
      15,
      16,
      17,
      18,
      19,
      20,
      21,
      22,
      23,
      24,
      25,
      26,
      30,
      31,
      32,
      33,
      34,
      40,
      41,
      42,
      43,
      44,
      45,
      46,
      47,
      48,
      51,
      52,
      56,
      65,
      66,
      67
   };
   public static final int[] bridgeTiles = new int[]{1, 7, 8, 13, 14, 16, 17, 29, 30, 31, 32, 33, 35, 36, 37, 38, 39, 41, 42, 43, 49, 50, 51, 52};
   public static final int[] blockedTiles = new int[]{1, 13, 29, 31, 32, 35, 36, 37, 38, 50};
   public static final int[] slopeTiles = new int[]{6};
   public static final int[] waterTiles = new int[]{15};

   /**
    * Each predicate does a linear search of its table through containsValue, so its cost grows
    * with the table length.
    */
   private static boolean isBlockedTile(int tileType) {
      return containsValue(tileType, blockedTiles);
   }

   private static boolean isSlopeTile(int tileType) {
      return containsValue(tileType, slopeTiles);
   }

   private static boolean isPassableTile(int tileType) {
      return containsValue(tileType, passableTiles);
   }

   private static boolean isWaterTile(int tileType) {
      return containsValue(tileType, waterTiles);
   }

   private static boolean isRoadTile(int tileType) {
      return containsValue(tileType, roadTiles);
   }

   private static boolean isBridgeTile(int tileType) {
      return containsValue(tileType, bridgeTiles);
   }

   /**
    * A plain linear search. An empty array gives false, and duplicate entries do no harm.
    */
   private static boolean containsValue(int needle, int[] values) {
      for (int i = 0; i < values.length; i++) {
         if (needle == values[i]) {
            return true;
         }
      }

      return false;
   }

   // Packs the four neighbour flags into a 4-bit mask and maps it to an edge piece
   private void setEdgeMask(int cellX, int cellY, int shapeType, boolean[] mask) {
      // Bit order: mask[0] is 8, mask[1] is 4, mask[2] is 2 and mask[3] is 1. Single bits map to
      // drawPathArrow's single lines: 8 to 1 (left vertical), 4 to 2, 2 to 3 and 1 to 7 (right
      // vertical). Combinations map to their unions, for example 12 to 4 and 15 to 10.
      int bits = 0;

      for (int i = 0; i < 4; i++) {
         if (mask[i]) {
            bits |= 1 << 3 - i;
         }
      }

      switch (bits) {
         case 1:
            this.edgeMasks[cellX][cellY][shapeType] = 7;
            break;
         case 2:
            this.edgeMasks[cellX][cellY][shapeType] = 3;
            break;
         case 3:
            this.edgeMasks[cellX][cellY][shapeType] = 8;
            break;
         case 4:
            this.edgeMasks[cellX][cellY][shapeType] = 2;
            break;
         case 6:
            this.edgeMasks[cellX][cellY][shapeType] = 6;
            break;
         case 7:
            this.edgeMasks[cellX][cellY][shapeType] = 9;
            break;
         case 8:
            this.edgeMasks[cellX][cellY][shapeType] = 1;
            break;
         case 9:
            this.edgeMasks[cellX][cellY][shapeType] = 11;
            break;
         // Masks 0, 10, 11 and 13 have no code, so the stored value stays as it was.
         case 10:
         case 11:
         case 13:
         default:
            break;
         case 12:
            this.edgeMasks[cellX][cellY][shapeType] = 4;
            break;
         case 14:
            this.edgeMasks[cellX][cellY][shapeType] = 5;
            break;
         case 15:
            this.edgeMasks[cellX][cellY][shapeType] = 10;
      }
   }
}

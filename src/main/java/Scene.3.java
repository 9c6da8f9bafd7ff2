/*
 * Keeps the state of a grid battle and draws its overlays with MIDP Graphics: a sliding four-row
 * command panel for the active unit and a three-entry pause menu. Units are held twice, in
 * unitsById keyed by the decimal string of levelIndex and in the units Vector, while cellIds maps
 * each [tileX][tileY] cell to a levelIndex or -1. rebuildGrid refreshes cellIds from the table and
 * rebuildUnitList refills the Vector from cellIds, so after units move or die they run in that
 * order. sortUnit keeps the Vector ordered by tileX then tileY as single units move.
 * updateReachability, addMoveActions and findPath build per-turn movement data on the same
 * rowCount by colCount grid, with move records appended to actionLog.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Battle scene: unit grid, unit list, command panel and pause menu. */
public final class Scene {
	public Image backgroundImage;
	
	public Image attackIcon;
	
	public Image cursorImage;

	/**
	 * Starts at -2; drawUnitInfo passes dragFlag unchanged only when this is -1, and negated for
	 * every other value.
	 */
	public int actionState = -2;
	public int anchorX, anchorY;
	
	public int cursorRow=-1;
	public int cursorCol=-1;
	
	public int cursorCol2=8;
		public int cursorCol3=8;
/**
 * Slide offset in pixels for the command panel; drawCommandPanel decides from it whether the panel
 * is on screen at all.
 */
public int dragFlag=0;

/**
 * Used by drawMenu here; drawUnitInfo takes its font as a parameter instead.
 */
public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

public Walker activeUnit = null;

//menu:
public int commandIndex=-1;
	
/**
 * Row labels of the command panel in row order; entry k is printed only on row k, when
 * commandIndex is k and that row's flag is set.
 */
public final String[] commandLabels={"移动","攻击","待机","状态"};

	/**
	 * Receives one five-int record per step from addMoveActions; nothing here removes entries.
	 */
	public Vector actionLog= new Vector();

	/**
	 * Highlighted row of drawMenu, -1 for none; any value outside 0 to 2 also highlights nothing.
	 */
	public int menuIndex=-1;

public final String[] menuLabels= {"继续","帮助","退出"};

/**
 * Parallel with pathUnits: entry i holds a one-element int array with the side sign for the unit
 * at entry i. sortUnit appends to both and never removes, so earlier entries are processed again
 * on every later call.
 */
public Vector pathQueue= new Vector();
public Vector pathUnits= new Vector();

	public int rowCount;
	public int colCount;
	/**
	 * Static, so shared by every Scene; updateReachability copies its first rowCount by colCount
	 * cells into passable.
	 */
	public static boolean[][] blockedMask =null;  
	/**
	 * Replaced by a fresh array on each updateReachability call.
	 */
	public static boolean[][] passable =null;       
	/**
	 * Indexed [x][y] like cellIds; addMoveActions compares consecutive step cells through it.
	 */
	public int[][] heightMap;

	public Image panelImage2;
 
	public Image slotFrameA;
	public Image slotFrameB;

	public Image unitFrameIdle;
	public Image unitFrameWaiting;
	public Image unitFrameDisabled;
	
	public Image unitFrameActive;
	public Image unitFrameDone;
	
	public Image iconA;
	public Image iconB;
	public Image iconC;
	public Image iconD;
	 
	/**
	 * Keys are String.valueOf(levelIndex) and values are Walker; removeDeadUnits and
	 * rebuildUnitList depend on that key format.
	 */
	public Hashtable unitsById;
	/**
	 * Kept ordered by tileX, then tileY: rebuildUnitList produces that order and sortUnit restores
	 * it after one unit moves.
	 */
	public Vector units;
	/**
	 * cellIds[tileX][tileY] holds the levelIndex of the unit there or -1 for an empty cell, so -1
	 * can never serve as a levelIndex.
	 */
	public int[][] cellIds; 

	public Image menuBackground;
/**
 * Draws the compact command panel shown when a unit is selected.
 */
private void drawCommandPanel(Graphics graphics, int dragFlag, boolean[] stateFlags) {
	// Non-negative offsets count in from the right edge; negative ones start 70 px in and move
	// right as the value falls. With a 240 px screen, 40 gives x 200 and -20 gives x 190.
	int panelX = dragFlag >= 0 ? ScreenInfo.screenWidth - dragFlag : ScreenInfo.screenWidth - 70 - dragFlag;
	int panelY = (ScreenInfo.screenHeight - this.panelImage2.getHeight()) / 4;
	// Visible only while x is within 90 px of the right edge and not at it: 0 hides the panel (x
	// 240), and so do offsets above 90 or at or below -70.
	if (panelX >= ScreenInfo.screenWidth || panelX < ScreenInfo.screenWidth - 90) {
		return;
	}

	// Row background: index 0 for the chosen enabled row, 1 for other enabled rows, 2 for disabled
	// rows.
	Image[] statusFrames = {this.unitFrameIdle, this.unitFrameWaiting, this.unitFrameDisabled};
	Image[] slotFrames = {this.slotFrameA, this.unitFrameActive, this.unitFrameDone, this.slotFrameB};
	Image[] iconFrames = {this.iconD, this.iconA, this.iconB, this.iconC};
	// Pairs of x, y for rows 0 to 3, spaced 26 px apart from 9 px below the panel top; slotDrawX
	// holds the same rows shifted 2 px right and down.
	int[] iconDrawX = {panelX + 18, panelY + 9, panelX + 18, panelY + 35, panelX + 18, panelY + 61, panelX + 18, panelY + 87};
	int[] slotDrawX = {panelX + 20, panelY + 11, panelX + 20, panelY + 37, panelX + 20, panelY + 63, panelX + 20, panelY + 89};
	// MIDP setClip replaces the clip rather than narrowing it, so each row below resets its own
	// clip, sized from statusFrames[0], before drawing.
	graphics.setClip(panelX, panelY, this.panelImage2.getWidth(), this.panelImage2.getHeight());
	graphics.drawImage(this.panelImage2, panelX, panelY, 0);
	// Each case draws all four rows; only the row equal to commandIndex, when its stateFlags entry
	// is true, shows its commandLabels text in place of its icon. Any other index, including -1,
	// leaves just the panel background; stateFlags needs at least four entries.
	switch (this.commandIndex) {
	case 0:
		if (stateFlags[0]) {
			graphics.setClip(iconDrawX[0], iconDrawX[1], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[0], iconDrawX[0], iconDrawX[1], 0);
			graphics.drawImage(slotFrames[0], slotDrawX[0], slotDrawX[1], 0);
			// Anchor 20 is TOP|LEFT in MIDP, matching the 0 anchors used for the images.
			StardewInteractionTemplate.drawOutlinedString(graphics, this.commandLabels[0], 0xFF, 0xFF, 0x00, 0, 0, 0, iconDrawX[0] + 17, iconDrawX[1] + 2, 20);
		} else {
			graphics.setClip(iconDrawX[0], iconDrawX[1], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			// A disabled row keeps its slot frame and icon but swaps in the disabled background.
			graphics.drawImage(statusFrames[2], iconDrawX[0], iconDrawX[1], 0);
			graphics.drawImage(slotFrames[0], slotDrawX[0], slotDrawX[1], 0);
			graphics.drawImage(iconFrames[0], iconDrawX[0] + 17, iconDrawX[1] + 2, 0);
		}

		if (stateFlags[1]) {
			graphics.setClip(iconDrawX[2], iconDrawX[3], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[2], iconDrawX[3], 0);
			graphics.drawImage(slotFrames[1], slotDrawX[2], slotDrawX[3], 0);
			graphics.drawImage(iconFrames[1], iconDrawX[2] + 17, iconDrawX[3] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[2], iconDrawX[3], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[2], iconDrawX[3], 0);
			graphics.drawImage(slotFrames[1], slotDrawX[2], slotDrawX[3], 0);
			graphics.drawImage(iconFrames[1], iconDrawX[2] + 17, iconDrawX[3] + 2, 0);
		}

		if (stateFlags[2]) {
			graphics.setClip(iconDrawX[4], iconDrawX[5], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[4], iconDrawX[5], 0);
			graphics.drawImage(slotFrames[2], slotDrawX[4], slotDrawX[5], 0);
			graphics.drawImage(iconFrames[2], iconDrawX[4] + 17, iconDrawX[5] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[4], iconDrawX[5], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[4], iconDrawX[5], 0);
			graphics.drawImage(slotFrames[2], slotDrawX[4], slotDrawX[5], 0);
			graphics.drawImage(iconFrames[2], iconDrawX[4] + 17, iconDrawX[5] + 2, 0);
		}

		if (stateFlags[3]) {
			graphics.setClip(iconDrawX[6], iconDrawX[7], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[6], iconDrawX[7], 0);
			graphics.drawImage(slotFrames[3], slotDrawX[6], slotDrawX[7], 0);
			graphics.drawImage(iconFrames[3], iconDrawX[6] + 17, iconDrawX[7] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[6], iconDrawX[7], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[6], iconDrawX[7], 0);
			graphics.drawImage(slotFrames[3], slotDrawX[6], slotDrawX[7], 0);
			graphics.drawImage(iconFrames[3], iconDrawX[6] + 17, iconDrawX[7] + 2, 0);
		}
		break;
	case 1:
		if (stateFlags[0]) {
			graphics.setClip(iconDrawX[0], iconDrawX[1], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[0], iconDrawX[1], 0);
			graphics.drawImage(slotFrames[0], slotDrawX[0], slotDrawX[1], 0);
			graphics.drawImage(iconFrames[0], iconDrawX[0] + 17, iconDrawX[1] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[0], iconDrawX[1], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[0], iconDrawX[1], 0);
			graphics.drawImage(slotFrames[0], slotDrawX[0], slotDrawX[1], 0);
			graphics.drawImage(iconFrames[0], iconDrawX[0] + 17, iconDrawX[1] + 2, 0);
		}
		if (stateFlags[1]) {
			graphics.setClip(iconDrawX[2], iconDrawX[3], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[0], iconDrawX[2], iconDrawX[3], 0);
			graphics.drawImage(slotFrames[1], slotDrawX[2], slotDrawX[3], 0);
			StardewInteractionTemplate.drawOutlinedString(graphics, this.commandLabels[1], 0xFF, 0xFF, 0x00, 0, 0, 0, iconDrawX[2] + 17, iconDrawX[3] + 2, 20);
		} else {
			graphics.setClip(iconDrawX[2], iconDrawX[3], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[2], iconDrawX[3], 0);
			graphics.drawImage(slotFrames[1], slotDrawX[2], slotDrawX[3], 0);
			graphics.drawImage(iconFrames[1], iconDrawX[2] + 17, iconDrawX[3] + 2, 0);
		}

		if (stateFlags[2]) {
			graphics.setClip(iconDrawX[4], iconDrawX[5], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[4], iconDrawX[5], 0);
			graphics.drawImage(slotFrames[2], slotDrawX[4], slotDrawX[5], 0);
			graphics.drawImage(iconFrames[2], iconDrawX[4] + 17, iconDrawX[5] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[4], iconDrawX[5], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[4], iconDrawX[5], 0);
			graphics.drawImage(slotFrames[2], slotDrawX[4], slotDrawX[5], 0);
			graphics.drawImage(iconFrames[2], iconDrawX[4] + 17, iconDrawX[5] + 2, 0);
		}

		if (stateFlags[3]) {
			graphics.setClip(iconDrawX[6], iconDrawX[7], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[6], iconDrawX[7], 0);
			graphics.drawImage(slotFrames[3], slotDrawX[6], slotDrawX[7], 0);
			graphics.drawImage(iconFrames[3], iconDrawX[6] + 17, iconDrawX[7] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[6], iconDrawX[7], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[6], iconDrawX[7], 0);
			graphics.drawImage(slotFrames[3], slotDrawX[6], slotDrawX[7], 0);
			graphics.drawImage(iconFrames[3], iconDrawX[6] + 17, iconDrawX[7] + 2, 0);
		}
		break;
	case 2:
		if (stateFlags[0]) {
			graphics.setClip(iconDrawX[0], iconDrawX[1], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[0], iconDrawX[1], 0);
			graphics.drawImage(slotFrames[0], slotDrawX[0], slotDrawX[1], 0);
			graphics.drawImage(iconFrames[0], iconDrawX[0] + 17, iconDrawX[1] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[0], iconDrawX[1], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[0], iconDrawX[1], 0);
			graphics.drawImage(slotFrames[0], slotDrawX[0], slotDrawX[1], 0);
			graphics.drawImage(iconFrames[0], iconDrawX[0] + 17, iconDrawX[1] + 2, 0);
		}

		if (stateFlags[1]) {
			graphics.setClip(iconDrawX[2], iconDrawX[3], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[2], iconDrawX[3], 0);
			graphics.drawImage(slotFrames[1], slotDrawX[2], slotDrawX[3], 0);
			graphics.drawImage(iconFrames[1], iconDrawX[2] + 17, iconDrawX[3] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[2], iconDrawX[3], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[2], iconDrawX[3], 0);
			graphics.drawImage(slotFrames[1], slotDrawX[2], slotDrawX[3], 0);
			graphics.drawImage(iconFrames[1], iconDrawX[2] + 17, iconDrawX[3] + 2, 0);
		}

		if (stateFlags[2]) {
			graphics.setClip(iconDrawX[4], iconDrawX[5], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[0], iconDrawX[4], iconDrawX[5], 0);
			graphics.drawImage(slotFrames[2], slotDrawX[4], slotDrawX[5], 0);
			StardewInteractionTemplate.drawOutlinedString(graphics, this.commandLabels[2], 0xFF, 0xFF, 0x00, 0, 0, 0, iconDrawX[4] + 17, iconDrawX[5] + 2, 20);
		} else {
			graphics.setClip(iconDrawX[4], iconDrawX[5], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[4], iconDrawX[5], 0);
			graphics.drawImage(slotFrames[2], slotDrawX[4], slotDrawX[5], 0);
			graphics.drawImage(iconFrames[2], iconDrawX[4] + 17, iconDrawX[5] + 2, 0);
		}

		if (stateFlags[3]) {
			graphics.setClip(iconDrawX[6], iconDrawX[7], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[6], iconDrawX[7], 0);
			graphics.drawImage(slotFrames[3], slotDrawX[6], slotDrawX[7], 0);
			graphics.drawImage(iconFrames[3], iconDrawX[6] + 17, iconDrawX[7] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[6], iconDrawX[7], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[6], iconDrawX[7], 0);
			graphics.drawImage(slotFrames[3], slotDrawX[6], slotDrawX[7], 0);
			graphics.drawImage(iconFrames[3], iconDrawX[6] + 17, iconDrawX[7] + 2, 0);
		}
		break;
	case 3:
		if (stateFlags[0]) {
			graphics.setClip(iconDrawX[0], iconDrawX[1], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[0], iconDrawX[1], 0);
			graphics.drawImage(slotFrames[0], slotDrawX[0], slotDrawX[1], 0);
			graphics.drawImage(iconFrames[0], iconDrawX[0] + 17, iconDrawX[1] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[0], iconDrawX[1], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[0], iconDrawX[1], 0);
			graphics.drawImage(slotFrames[0], slotDrawX[0], slotDrawX[1], 0);
			graphics.drawImage(iconFrames[0], iconDrawX[0] + 17, iconDrawX[1] + 2, 0);
		}
		if (stateFlags[1]) {
			graphics.setClip(iconDrawX[2], iconDrawX[3], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[2], iconDrawX[3], 0);
			graphics.drawImage(slotFrames[1], slotDrawX[2], slotDrawX[3], 0);
			graphics.drawImage(iconFrames[1], iconDrawX[2] + 17, iconDrawX[3] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[2], iconDrawX[3], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[2], iconDrawX[3], 0);
			graphics.drawImage(slotFrames[1], slotDrawX[2], slotDrawX[3], 0);
			graphics.drawImage(iconFrames[1], iconDrawX[2] + 17, iconDrawX[3] + 2, 0);
		}

		if (stateFlags[2]) {
			graphics.setClip(iconDrawX[4], iconDrawX[5], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[1], iconDrawX[4], iconDrawX[5], 0);
			graphics.drawImage(slotFrames[2], slotDrawX[4], slotDrawX[5], 0);
			graphics.drawImage(iconFrames[2], iconDrawX[4] + 17, iconDrawX[5] + 2, 0);
		} else {
			graphics.setClip(iconDrawX[4], iconDrawX[5], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[4], iconDrawX[5], 0);
			graphics.drawImage(slotFrames[2], slotDrawX[4], slotDrawX[5], 0);
			graphics.drawImage(iconFrames[2], iconDrawX[4] + 17, iconDrawX[5] + 2, 0);
		}

		if (stateFlags[3]) {
			graphics.setClip(iconDrawX[6], iconDrawX[7], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[0], iconDrawX[6], iconDrawX[7], 0);
			graphics.drawImage(slotFrames[3], slotDrawX[6], slotDrawX[7], 0);
			StardewInteractionTemplate.drawOutlinedString(graphics, this.commandLabels[3], 0xFF, 0xFF, 0x00, 0, 0, 0, iconDrawX[6] + 17, iconDrawX[7] + 2, 20);
		} else {
			graphics.setClip(iconDrawX[6], iconDrawX[7], statusFrames[0].getWidth(), statusFrames[0].getHeight());
			graphics.drawImage(statusFrames[2], iconDrawX[6], iconDrawX[7], 0);
			graphics.drawImage(slotFrames[3], slotDrawX[6], slotDrawX[7], 0);
			graphics.drawImage(iconFrames[3], iconDrawX[6] + 17, iconDrawX[7] + 2, 0);
		}
		break;
	default:
		break;
	}
}

/**
 * Draws the command panel for activeUnit with its slots as the per-row enabled flags, and nothing
 * when no unit is active; the given font is set only for the call and the previous one restored.
 */
private void drawUnitInfo(Graphics graphics, Font font) {
	Font originalFont = graphics.getFont();
	graphics.setFont(font);

	if (this.activeUnit != null) {
		// Only actionState -1 keeps the offset's sign; dragFlag 40 gives x W-40 here but W-30 in
		// any other state, since -40 takes the 70 px branch.
		if (this.actionState == -1) {
			drawCommandPanel(graphics, this.dragFlag, this.activeUnit.slots);
		} else {
			drawCommandPanel(graphics, -this.dragFlag, this.activeUnit.slots);

		}
	}

	graphics.setFont(originalFont);
}

/**
 * Draws the box centred horizontally with its top at y 50, then one row per label. With a 14 px
 * font, row 1's highlight starts at y 72 and is 15 px tall, and its text starts at y 74.
 */
private void drawMenu( Graphics graphics){
	Font originalFont = graphics.getFont();
	graphics.setFont(menuFont);
	int menuW=menuBackground.getWidth();
	int menuH=menuBackground.getHeight();
	
	graphics.setClip(
			(ScreenInfo.screenWidth - menuW) / 2, 50, menuW, menuH);
	graphics.drawImage(menuBackground, (ScreenInfo.screenWidth - menuW) / 2,
			50, 0);
	for (int i = 0; i < menuLabels.length; i++) {
		if (i == menuIndex) {
			graphics.setClip(
					(ScreenInfo.screenWidth - menuW) / 2, 50, menuW, menuH);
			// The highlight is filled before the label is drawn, so the text lands on top of it.
			graphics.setColor(0xe5a656);
			graphics.fillRect((ScreenInfo.screenWidth - menuW) / 2 + 4, 50 + 8 + menuFont.getHeight() * i,
					menuW - 8, menuFont.getHeight() + 1);
		}
		
		graphics.setClip(
				(ScreenInfo.screenWidth - menuW) / 2, 50, menuW, menuH);
		graphics.setColor(0, 0, 0);

		// Centring on the screen's middle matches the box's centre, since the box is placed at
		// (screenWidth - menuW) / 2.
		graphics.drawString(menuLabels[i], ScreenInfo.screenWidth / 2, 50 + 10 + menuFont.getHeight() * i,
				Graphics.HCENTER | Graphics.TOP);}
	
	graphics.setFont(originalFont);
	
}

	/**
	 * Returns the units of one side (player when isPlayer is true), or null if there are none.
	 */
private Vector getUnitsByTeam(boolean isPlayer){
	// Collects into a new Vector and leaves units unchanged; kind 1 is taken for isPlayer, kind 0
	// otherwise, and units of any other kind are never returned.
	Vector list= new Vector();
	Walker unit=null;
	for(int i=0;i<units.size();i++){
		unit=(Walker) units.elementAt(i);	
	if(isPlayer){
			if(unit.kind==1){
				list.addElement(unit);
				}
	}else{
		if(unit.kind==0){
			list.addElement(unit);
		}
		
	}
	
	}
// Callers must test for null, not for an empty Vector.
if(list.size()==0){
	return null;
}	
return list;	

}


// remove dead units from the id table
private void removeDeadUnits(){
// Only the table is changed; the units Vector and cellIds keep dead units until
// removeDeadFromList, or rebuildGrid then rebuildUnitList, run.
Enumeration it = unitsById.elements();
Walker temp=null;
String key=null;
while(it.hasMoreElements()){
temp=(Walker)it.nextElement();
// Only health exactly 0 counts; the key is rebuilt from levelIndex to match how the table is
// keyed.
if(temp.health==0){
 
key=String.valueOf(temp.levelIndex);	
	unitsById.remove(key);	
}	
}	
}

/**
 * Removes health-0 units from the units Vector in place, keeping the order of the survivors.
 */
private void removeDeadFromList(){
	Walker temp=null;
	for(int i=0;i<units.size();i++){
		temp=(Walker)units.elementAt(i);
	if(temp.health==0){
				units.removeElementAt(i);
				// Stepping back re-checks index i, which now holds the element shifted down by the
				// removal, so two dead units side by side are both removed.
				i--;
	}
	}

}
// rebuild the unit list from the grid
private void rebuildUnitList(){
// The row-major walk takes every cell with tileX 0 first, each in rising tileY, so the rebuilt
// list is sorted by tileX then tileY. cellIds must already be current, so rebuildGrid runs first.
units.removeAllElements();	
	for(int i=0;i<cellIds.length; i++){
		// Width comes from row 0, so every row of cellIds is taken to have the same length.
		for(int j=0;j<cellIds[0].length;j++){
			
			if(cellIds[i][j]!=-1){
			units.addElement(
	(Walker)unitsById.get(String.valueOf(cellIds[i][j])));
		}				
		}	
	}	
	

}

// queues the unit and moves each queued unit up (-1) or down (1) the list,
// keeping the list ordered by tileX, then tileY
private void sortUnit( Walker unit){
	int[] actionSign={unit.getSideSign()};
	pathQueue.addElement(actionSign);
	pathUnits.addElement(unit);
	

	// Covers every pair ever queued, not only the new one, so units from earlier calls are checked
	// again against current positions.
	for(int i=0;i<pathQueue.size();i++){
		int[] temp=(int[])pathQueue.elementAt(i);
		Walker temp2=(Walker) pathUnits.elementAt(i);
		 
		// Looked up fresh because earlier passes may already have shifted this unit.
		int index2=units.indexOf(temp2);
	    // Signs other than -1 and 1 match neither branch and leave the list unchanged.
	    if( temp[0]==-1){
 
	    	 if(index2==0){
			continue;}
	    	else{

	    		boolean flag2=false;
	    		 // Scans toward the front for the nearest unit that should precede temp2 and
	    		 // places temp2 right after it. In A(1,1), B(2,0), C(3,2) with C moved to (1,5), B
	    		 // fails, A ties on tileX with a lower tileY, so C goes to index 1, giving A, C,
	    		 // B.
	    		 for(int j=index2-1;j>=0;j--){
	    			Walker temp3= (Walker)units.elementAt(j);
	    			  
	    			 if(temp2.tileX>temp3.tileX){
	    				 // When that unit is directly in front, temp2 is already in place and the
	    				 // list is left as is.
	    				 if(j!=index2-1){
	    				 units.removeElement(temp2);
	    				 // Removing temp2 first does not shift index j+1, because j lies before
	    				 // temp2's old index.
	    				 units.insertElementAt(temp2, j+1);	 
	    				 }
	    			flag2=true;
	    				break;}
	    			
	    			
	    			else if(temp2.tileX==temp3.tileX){
	    				
	    				if(temp2.tileY>temp3.tileY){
	    					 if(j!=index2-1){
	    		    				 units.removeElement(temp2);
	    		    				 units.insertElementAt(temp2, j+1);	 
	    		    				 }
	    					flag2=true;
	    					break;}
	    				
	    			}

	    		 }
	    		 // No unit precedes temp2, so it becomes the first element.
	    		 if(flag2==false){
	    			 units.removeElement(temp2);
					units.insertElementAt(temp2, 0);
	    		 }
			 
			}
	    	
		}
	if(temp[0]==1){
		
		
		if(index2==units.size()){
		   continue;
			}
		else{
			boolean flag3=false;
	    	// Mirrors the -1 case: scans toward the back for the nearest unit that should follow
	    	// temp2 and places temp2 right before it.
	    	for(int j=index2+1;j<units.size();j++){
	    			Walker temp3= (Walker)units.elementAt(j);
	    		if(temp2.tileX<temp3.tileX){
	    			 if(j!=index2+1){
	    				 units.removeElement(temp2);
	    				 // temp2 sat before j, so its removal shifts that unit to j-1 and
	    				 // inserting there puts temp2 just ahead of it.
	    				 units.insertElementAt(temp2, j-1);	 
	    				 }
	    			flag3=true;
	    			break;}
	    			else if(temp2.tileX==temp3.tileX){
	    				
	    				if(temp2.tileY<temp3.tileY){
	    					 if(j!=index2+1){
	    				 units.removeElement(temp2);
	    				 units.insertElementAt(temp2, j-1);	 
	    				 }
	    					flag3=true;
	    					break;
	    					}
	    				
	    			}
		   		}
	    	// No unit follows temp2, so it moves to the end.
	    	if(flag3==false){
				 units.removeElement(temp2);
				 units.addElement(temp2);	 
	    	}

}
			
} 
}
	
}

/**
 * Clears every cell to -1, then writes each unit in unitsById at its tile. Dead units still in the
 * table are written too, so removeDeadUnits must run first.
 */
private void rebuildGrid(){
	for(int i=0;i<cellIds.length;i++){
		for(int j=0; j<cellIds[0].length;j++){
			
			cellIds[i][j]=-1;

		}
		
	}
	Enumeration it = unitsById.elements();
	Walker temp=null;
			 
		  	while(it.hasMoreElements()){
		  		temp=(Walker)it.nextElement();
		  		// If two units share a tile, the one enumerated last keeps the cell.
		  		cellIds[temp.tileX][temp.tileY]=temp.levelIndex;	
			}
}
// passable cells: the base mask with cells held by the other side blocked
private void updateReachability(){
	// A fresh array each call, so marks from an earlier active unit never carry over.
	passable=new boolean[this.rowCount][this.colCount];
	//copy
	for(int i=0;i<rowCount;i++){
		for(int j=0; j<colCount;j++){
			passable[i][j]=blockedMask[i][j];
			}
		
	}
	Walker temp2=null;
	for(int i=0;i<units.size();i++){
		temp2=(Walker)units.elementAt(i);
	// Cells held by units of a different kind from activeUnit become false, while same-kind units
	// leave the copied value; activeUnit must be set before this runs.
	if(this.activeUnit.kind!=temp2.kind){
		passable[temp2.tileX][temp2.tileY]=false;
	}
	
	}
}

// queue one move action per step, choosing the action by the height change
private void addMoveActions(Vector moveList,int startx,int starty){
	// Comparison starts from the start cell and then follows each step.
	int oldx=startx,oldy=starty;
 
	for(int i=0;i<moveList.size();i++){
		int[]temp=(int [])moveList.elementAt(i);
	// Exactly one of the three tests holds per step; from height 2 through steps at heights 2, 1
	// and 3, the codes queued are 4, 24 and 20. Each record is {10, levelIndex, code, step[2], 1}.
	if(heightMap[temp[0]][temp[1]]==heightMap[oldx][oldy]){
		actionLog.addElement(new int[]{10,activeUnit.levelIndex,4,temp[2],1});	
		}
	 if(heightMap[temp[0]][temp[1]]<heightMap[oldx][oldy]){
			actionLog.addElement(new int[]{10,activeUnit.levelIndex,24,temp[2],1});	
		}
	 
	 if(heightMap[temp[0]][temp[1]]>heightMap[oldx][oldy]){
		actionLog.addElement(new int[]{10,activeUnit.levelIndex,20,temp[2],1});	
		}
	 
	 // Moves the reference cell on, so each step is compared with the one before it, not with the
	 // start.
	 oldx=temp[0];
	 oldy= temp[1];
	}
	
}


 
/**
 * Returns an empty Vector when searchPath gives null; otherwise collectSteps fills it using the
 * step count and the second and third entries of the search result.
 */
private Vector findPath(int x,int y, int camx, int camy){
	 Vector result= new Vector();
	 int[] movelist=new int[2];
	 
	 int[][] distance=new int[this.rowCount][this.colCount];
	 for(int i=0;i<rowCount;i++){
			for(int j=0; j<colCount;j++){
				// Every cell starts at 100 before the search.
				distance[i][j]=100;
				
			}
		}
	 
	  // The same distance grid goes to searchPath and then to collectSteps; camx and camy come
	  // before x and y in this call.
	  int[] resultt=searchPath(distance, camx, camy, x, y); 
	if(resultt==null){return result;}
		int steps=resultt[0];
		// The x, y arguments become the pair handed to collectSteps, together with the flag true.
		movelist[0]=x;
		movelist[1]=y;
	collectSteps(result,distance, steps, movelist, true, new int[]{resultt[1],resultt[2]});
 
						for(int i=0;i<result.size();i++){
							result.elementAt(i);
						}
	return result;
}
 
}

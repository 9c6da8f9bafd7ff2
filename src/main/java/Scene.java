/*
 * Holds the whole state of one battle stage and draws it each frame: the shared unit sprite
 * sheets, per-stage UI images, unit lists, cursor, menu, path and event fields all live here. The
 * static initializer loads one-image sprite sheets into unitImages under string ids and seeds the
 * storyFlags and unitGrowth tables shared by every Scene. paint is the per-frame entry point: it
 * draws the background and scrolled map, ticks its frame counters, then picks layers by
 * AngelGameCanvas.gameState and then by state, subState, menuState or eventMode. In state 5 paint
 * also drives updateTimers, which waits out a fixed delay and then returns the scene to state 3.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost every field is public and is read or changed by code outside this class, so a field's
 * meaning is set by how paint and its callers use it, not by its declaration.
 */
public final class Scene {
	public Image powImage;
	public Image healImage;
	public int effectFrame;
	public int[] effectOffsets;
	public boolean effectActive = false;
	public Image enemy1Image;
	public Image enemy2Image;
	public Image enemy3Image = null;
	public Hashtable unitTable = new Hashtable();
	public AnimatedUnit triggeredUnit = null;
	public int turnCount = 0;
	public int phaseCounter = 0;
	public int roundCounter = 0;
	public boolean playerTurn = true;
	/**
	 * paint blacks out the whole screen when this is 0 or 2; the initial -1 skips that fill.
	 */
	public int screenFadeState = -1;
	public int fadeStep = 0;
	public boolean turnLocked = false;
	public int[] spriteIds;
	public Vector playerUnits = new Vector();
	public Vector enemyUnits = new Vector();
	public Vector allyUnits = new Vector();
	public Vector deadUnits = new Vector();
	public static Hashtable behaviorCache = new Hashtable();
	/**
	 * Second-level switch in paint while gameState is 3; the initial -1 matches no case, so only
	 * the background and map are drawn.
	 */
	public int state = -1;
	/**
	 * Starts at -2, which in gameState 5 keeps paint from calling paintHitValues; updateTimers
	 * sets it back to -2 when it moves the scene to state 3.
	 */
	public int subState = -2;
	/**
	 * Picks the layers paint draws while state is 2; the initial -1 is the case that draws the map
	 * view.
	 */
	public int menuState = -1;
	public int menuIndex = 0;
	public boolean showDamage = false;
	public int attackerIndex = 0;
	public int targetIndex = 0;
	public int damageAmount = 0;
	public AnimatedUnit selectedUnit = null;
	public int cursorTileX;
	public int cursorTileY;
	public Vector moveHistory = new Vector();
	public int selectedTileX = -1;
	public int selectedTileY = -1;
	/**
	 * updateTimers moves this cursor back onto acUnit's tile once the action delay ends.
	 */
	public int moveCursorX = 8;
	public int moveCursorY = 8;
	public int orientation = 0;
	public int scrollOffset = 0;
	/**
	 * paint lowers this and the next two timers by one each frame until they reach zero, so their
	 * values count frames.
	 */
	public int dragTimer = 0;
	public int keyTimerB = 0;
	public int keyTimerC = 0;
	public int introTimer = 0;
	/**
	 * paint adds 10 each frame and stops only when the value equals 70 exactly, so it must be set
	 * to a value that reaches 70 in steps of 10; from 0 that takes seven frames.
	 */
	public int heroIntroTimer = 0;
	public Image selectEnemyImage = null;
	/**
	 * Zero means no delay is running; updateTimers loads 35 on its first call and counts down from
	 * there.
	 */
	public int actionTimer = 0;
	public Image backImage = null;
	public Vector targetList = null;
	public int highlightX = -1;
	public int highlightY = -1;
	public Image downImage = null;
	public Image talkImage = null;
	/**
	 * Top of the message panel, 62 pixels above the bottom edge; with a 208-pixel-high screen it
	 * is 146. It is computed once when Scene is first loaded, so AngelGameCanvas.screenHeight must
	 * already hold its final value by then.
	 */
	public static final int MESSAGE_PANEL_Y = AngelGameCanvas.screenHeight - 62;
	public int blinkCounter = 0;
	public int arrowAnim = 0;
	public int dialogIndex = -1;
	public int dialogLine = 0;
	public String dialogText = null;
	/**
	 * MIDP system face (0), bold style (1), small size (8).
	 */
	public static final Font SMALL_BOLD_FONT = Font.getFont(0, 1, 8);
	public Image statusBarImage = null;
	public AnimatedUnit acUnit = null;
	public Vector path = new Vector();
	public int pathTargetX = -1;
	public int pathTargetY = -1;
	public final String[] commandLabels = {"\u79fb\u52a8", "\u653b\u51fb", "\u5f85\u673a", "\u72b6\u6001"};
	public boolean commandMenuEnabled = true;
	public Vector pathQueue = new Vector();
	public boolean[][] moveArea = null;
	public boolean[][] attackArea = null;
	public boolean[][] healArea = null;
	public boolean moveDone = false;
	public boolean attackDone = false;
	public boolean waitDone = false;
	public boolean statusShown = false;
	public Vector openNodes = new Vector();
	public Vector closedNodes = new Vector();
	public Vector rangeTiles = new Vector();
	public Vector markedTiles = new Vector();
	/**
	 * Three labels, so a pause menu index runs from 0 to 2.
	 */
	public final String[] pauseMenuLabels = {"\u7ee7\u7eed", "\u5e2e\u52a9", "\u9000\u51fa"};
	public Vector hitMessages = new Vector();
	public Vector hitPositions = new Vector();
	public int pauseMenuIndex = -1;
	/**
	 * Static, so the flags outlive any single Scene; each flag is a one-element int array so it
	 * can be changed in place without replacing the Vector entry.
	 */
	public static Vector storyFlags = new Vector();
	/**
	 * Static table of ten entries, all set to the same three values by the static initializer.
	 */
	public static Vector unitGrowth = new Vector();
	public Vector eventQueue = new Vector();
	public Vector eventArgs = new Vector();
	public Vector speakerQueue = new Vector();
	public Vector messageQueue = new Vector();
	public Vector effectQueue = new Vector();
	public Vector pendingMoves = new Vector();
	public Vector pendingAttacks = new Vector();
	public Vector menuOptions;
	public Vector menuStack;
	public Hashtable pendingActions;
	public int[] portraitMap;
	public int eventId;
	public int eventMode;
	public int eventStep;
	public int eventTarget;
	public int eventUnit;
	public int eventTileX;
	public int eventTileY;
	public int eventDirection;
	public int eventParam;
	public int[] statOffsets;
	public int levelUpUnit;
	public int mapColumns;
	public int mapRows;
	public int tileSize;
	public int halfTileSize;
	public int quarterTileSize;
	public int layerCount;
	/**
	 * Indexed as [layer][column][row], matching the allocation in the no-argument constructor.
	 */
	public int[][][] mapLayers;
	public Hashtable resources;
	public static final int[] TILE_IDS_BASE = {1, 7, 8, 9, 10, 13, 14, 16, 17, 27, 28, 29, 30, 31, 32, 33, 35, 36, 37, 38, 39, 41,
			42, 43, 49, 50, 51, 52, 53, 54, 55, 57, 58, 59, 60, 61, 62, 63};
	public static final int[] TILE_IDS_OVERLAY = {2, 3, 4, 5, 6, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
			30, 31, 32, 33, 34, 40, 41, 42, 43, 44, 45, 46, 47, 48, 51, 52, 56, 65, 66, 67};
	public static final int[] TILE_IDS_BASE_SUBSET = {1, 7, 8, 13, 14, 16, 17, 29, 30, 31, 32, 33, 35, 36, 37, 38, 39, 41, 42, 43, 49,
			50, 51, 52};
	public static boolean[][] sharedMoveMask = null;
	public static boolean[][] sharedAttackMask = null;
	public int stageIndex;
	public static final int[] TILE_IDS_MARKED = {1, 13, 29, 31, 32, 35, 36, 37, 38, 50};
	public int[][] tileAttributes;
	public static final int[] TILE_IDS_SIX = {6};
	public static final int[] TILE_IDS_FIFTEEN = {15};
	public int[][][] unitFrames;
	public int[][] rowOffsets;
	public int[][] columnOffsets;
	public int[][] tileCosts;
	public Vector[][] tileOccupants;
	public Image[] tileImages;
	public Image mapImage;
	public Hashtable tileImageCache;
	/**
	 * Scroll offset of the view into the map. paint translates by -worldX, -worldY before drawing
	 * map-space items and translates back afterwards, so HUD items are drawn in screen
	 * coordinates.
	 */
	public int worldX;
	public int worldY;
	public int worldMaxX;
	public int worldMaxY;
	public Image winImage;
	public Image gameOverImage;
	public Image levelUpImage;
	public Image cursorImage;
	public Image commandFrameImage;
	public Image commandAttackImage;
	public Image commandStopImage;
	public Image commandMoveImage;
	public Image commandStatusImage;
	public Image chosenCommandImage;
	public Image optionalCommandImage;
	public Image excludedCommandImage;
	public Image wordAttackImage;
	public Image wordStopImage;
	public Image wordStatusImage;
	public Image wordMoveImage;
	public Image hpMpLostImage;
	public Image[] stopImages;
	public int stopFrame;
	public Image goImage;
	public Image battleBarImage;
	public boolean battleStarted;
	/**
	 * Static and filled once by the static initializer, so every Scene shares the same sprite
	 * sheets.
	 */
	public static Hashtable unitImages = new Hashtable();
	public Vector triggers;
	public Script script;
	public Hashtable unitStats;
	public Vector levelUpQueue;
	public int[][] expTable;
	public Image dialogImage;
	public Image statPanelImage;
	public Image expBarImage;
	public Image attackBackground;
	public Vector battleLog;

	static {
		new Hashtable();
		Image[] images = null;
		Image[] images1 = null;
		Image[] images2 = null;
		Image[] images3 = null;
		Image[] images4 = null;
		Image[] images5 = null;
		Image[] images6 = null;
		Image[] images7 = null;
		Image[] images8 = null;
		Image[] images9 = null;
		Image[] images10 = null;
		Image[] images11 = null;
		Image[] images12 = null;
		// All thirteen arrays are created before the first image loads, so even if a load fails
		// every key below still maps to a one-element array, whose slot stays null for that image
		// and all later ones.
		try {
			images = new Image[1];
			images1 = new Image[1];
			images2 = new Image[1];
			images3 = new Image[1];
			images4 = new Image[1];
			images5 = new Image[1];
			images6 = new Image[1];
			images7 = new Image[1];
			images8 = new Image[1];
			images9 = new Image[1];
			images10 = new Image[1];
			images11 = new Image[1];
			images12 = new Image[1];
			images[0] = Image.createImage("/aliya.png");
			images1[0] = Image.createImage("/olicis.png");
			images2[0] = Image.createImage("/emol.png");
			images3[0] = Image.createImage("/Pharaoh.png");
			images4[0] = Image.createImage("/worrior.png");
			images5[0] = Image.createImage("/bowman.png");
			images6[0] = Image.createImage("/ws.png");
			images7[0] = Image.createImage("/mirror.png");
			images8[0] = Image.createImage("/diercis.png");
			images9[0] = Image.createImage("/enemywarrior.png");
			images10[0] = Image.createImage("/enemyarcher.png");
			images11[0] = Image.createImage("/enemymage.png");
			images12[0] = Image.createImage("/femalemage.png");
		} catch (IOException ioexception) {
			// The failure is only printed, and registration below still goes ahead.
			ioexception.printStackTrace();
		}
		// sprite sheets keyed by unit type id
		unitImages.put(String.valueOf(1), images);
		unitImages.put(String.valueOf(2), images1);
		unitImages.put(String.valueOf(3), images2);
		unitImages.put(String.valueOf(4), images3);
		unitImages.put(String.valueOf(5), images4);
		// Ids 5 and 6 share one array, as do 7 and 8, so a change to one entry shows under both
		// ids.
		unitImages.put(String.valueOf(6), images4);
		unitImages.put(String.valueOf(7), images5);
		unitImages.put(String.valueOf(8), images5);
		unitImages.put(String.valueOf(9), images6);
		unitImages.put(String.valueOf(10), images7);
		unitImages.put(String.valueOf(11), images8);
		unitImages.put(String.valueOf(12), images9);
		// The ids run 1 to 12 and then skip to 22, 32 and 36; a lookup must use these exact
		// strings.
		unitImages.put(String.valueOf(22), images10);
		unitImages.put(String.valueOf(32), images11);
		unitImages.put(String.valueOf(36), images12);
		// Nine flags, all starting at 0.
		for (int i = 0; i < 9; i++) {
			storyFlags.addElement(new int[]{0});
		}
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
		unitGrowth.addElement(new int[]{1, 1, 2});
	}

	/* fills the clip area with a vertical gradient from one colour to another */
	public static void fillGradient(Graphics g, int from, int to, int num) {
		// Returns early because num is the divisor for the band height.
		if (num == 0)
			return;
		int clip_h = g.getClipHeight();
		int clip_w = g.getClipWidth();
		// Band height rounds down; when it leaves leftover rows one more band is added. Example:
		// clip height 208 and num 10 give h = 20; 208 % 20 = 8, so count = 11, and the last band
		// at y = 200 runs past the clip and is cut off.
		int h = clip_h / num;
		int count;
		if (clip_h % h != 0)
			count = num + 1;
		else
			count = num;

		for (int i = 0; i < count; i++) {
			// Each channel is a weighted mix, from * (count - i) / count plus to * i / count, with
			// integer division. Since + binds tighter than <<, each sum is shifted into place as a
			// whole. With red going from 255 to 0 and count 11, band 0 gets 255 and band 1 gets
			// 255 * 10 / 11 = 231; the last band stops one step short of the target colour.
			g.setColor(
					((from & 0xff0000) >> 16) * (count - i) / count + ((to & 0xff0000) >> 16) * i / count << 16
							| ((from & 0xff00) >> 8) * (count - i) / count + ((to & 0xff00) >> 8) * i / count << 8
							| (from & 0xff) * (count - i) / count + (to & 0xff) * i / count);
			// Bands are laid from y = 0 at the clip's width, so they line up with the clip only
			// when the clip starts at the origin.
			g.fillRect(0, i * h, clip_w, h);
		}
	}

	/**
	 * Loads no images; it sets a default 10 x 10 map of 32-pixel tiles with half and quarter sizes
	 * 16 and 8, and two layers.
	 */
	public Scene() {
		new Vector();
		menuOptions = new Vector();
		menuStack = new Vector();
		pendingActions = new Hashtable();
		portraitMap = null;
		eventId = -1;
		eventMode = -1;
		eventStep = -1;
		eventTarget = -1;
		eventUnit = -1;
		eventTileX = -1;
		eventTileY = -1;
		eventDirection = -1;
		eventParam = -1;
		statOffsets = null;
		levelUpUnit = -1;
		resources = new Hashtable();
		tileAttributes = null;
		tileImages = new Image[68];
		mapImage = null;
		tileImageCache = new Hashtable();
		worldX = 0;
		worldY = 0;
		worldMaxX = 0;
		worldMaxY = 0;
		winImage = null;
		gameOverImage = null;
		levelUpImage = null;
		cursorImage = null;
		commandFrameImage = null;
		commandAttackImage = null;
		commandStopImage = null;
		commandMoveImage = null;
		commandStatusImage = null;
		chosenCommandImage = null;
		optionalCommandImage = null;
		excludedCommandImage = null;
		wordAttackImage = null;
		wordStopImage = null;
		wordStatusImage = null;
		wordMoveImage = null;
		hpMpLostImage = null;
		stopImages = null;
		stopFrame = 0;
		goImage = null;
		battleBarImage = null;
		battleStarted = false;
		triggers = new Vector();
		script = null;
		new Vector();
		unitStats = new Hashtable();
		levelUpQueue = new Vector();
		expTable = null;
		dialogImage = null;
		statPanelImage = null;
		expBarImage = null;
		attackBackground = null;
		mapColumns = 10;
		mapRows = 10;
		tileSize = 32;
		halfTileSize = 16;
		quarterTileSize = 8;
		layerCount = 2;
		// Must come after the size fields above, because the array dimensions are read from them.
		mapLayers = new int[layerCount][mapColumns][mapRows];
	}

	/**
	 * Loads the stage's UI images but leaves the map size fields at zero and mapLayers null; they
	 * must be filled in elsewhere before the map is used.
	 */
	public Scene(int stageIndex) {
		new Vector();
		menuOptions = new Vector();
		menuStack = new Vector();
		pendingActions = new Hashtable();
		portraitMap = null;
		eventId = -1;
		eventMode = -1;
		eventStep = -1;
		eventTarget = -1;
		eventUnit = -1;
		eventTileX = -1;
		eventTileY = -1;
		eventDirection = -1;
		eventParam = -1;
		statOffsets = null;
		levelUpUnit = -1;
		resources = new Hashtable();
		tileAttributes = null;
		tileImages = new Image[68];
		mapImage = null;
		tileImageCache = new Hashtable();
		worldX = 0;
		worldY = 0;
		worldMaxX = 0;
		worldMaxY = 0;
		winImage = null;
		gameOverImage = null;
		levelUpImage = null;
		cursorImage = null;
		commandFrameImage = null;
		commandAttackImage = null;
		commandStopImage = null;
		commandMoveImage = null;
		commandStatusImage = null;
		chosenCommandImage = null;
		optionalCommandImage = null;
		excludedCommandImage = null;
		wordAttackImage = null;
		wordStopImage = null;
		wordStatusImage = null;
		wordMoveImage = null;
		hpMpLostImage = null;
		stopImages = null;
		stopFrame = 0;
		goImage = null;
		battleBarImage = null;
		battleStarted = false;
		triggers = new Vector();
		script = null;
		new Vector();
		unitStats = new Hashtable();
		levelUpQueue = new Vector();
		expTable = null;
		dialogImage = null;
		statPanelImage = null;
		expBarImage = null;
		attackBackground = null;
		Runtime.getRuntime();
		this.stageIndex = stageIndex;
		resources = new Hashtable();
		// Loading stops at the first image that fails, and the exception is swallowed; every image
		// after that one keeps the value it had before this block.
		try {
			commandFrameImage = Image.createImage("/commandframe.png");
			commandMoveImage = Image.createImage("/commandmove.png");
			commandAttackImage = Image.createImage("/commandattack.png");
			commandStopImage = Image.createImage("/commandstop.png");
			commandStatusImage = Image.createImage("/commandstatus.png");
			wordMoveImage = Image.createImage("/wordmove.png");
			wordAttackImage = Image.createImage("/wordattack.png");
			wordStopImage = Image.createImage("/wordstop.png");
			wordStatusImage = Image.createImage("/wordstatus.png");
			chosenCommandImage = Image.createImage("/choosedcommand.png");
			excludedCommandImage = Image.createImage("/excludedcommand.png");
			optionalCommandImage = Image.createImage("/optionalcommand.png");
			hpMpLostImage = Image.createImage("/hpmplost.png");
			powImage = Image.createImage("/pow.png");
			healImage = Image.createImage("/heal.png");
			enemy1Image = Image.createImage("/enemy1.png");
			enemy2Image = Image.createImage("/enemy2.png");
			enemy3Image = Image.createImage("/enemy3.png");
			talkImage = Image.createImage("/talk.png");
			cursorImage = Image.createImage("/cursor.png");
			statusBarImage = Image.createImage("/statusbar.png");
			Image.createImage("/v.png");
			goImage = Image.createImage("/go.png");
			battleBarImage = Image.createImage("/battlebar.png");
			Image.createImage("/frame.png");
			winImage = Image.createImage("/win.png");
			gameOverImage = Image.createImage("/gameover.png");
			levelUpImage = Image.createImage("/levelup.png");
			downImage = Image.createImage("/down.png");
			// Four frames; stopFrame is the field that holds a frame position alongside them.
			stopImages = new Image[4];
			stopImages[0] = Image.createImage("/stopu.png");
			stopImages[1] = Image.createImage("/stopd.png");
			stopImages[2] = Image.createImage("/stopl.png");
			stopImages[3] = Image.createImage("/stopr.png");
			backImage = Image.createImage("/back.png");
			selectEnemyImage = Image.createImage("/selectenemy.png");
			dialogImage = Image.createImage("/duihuakuang.png");
			statPanelImage = Image.createImage("/shuxingkuang.png");
			expBarImage = Image.createImage("/jingyankuang.png");
			attackBackground = Image.createImage("/attackBg.png");
			return;
		} catch (IOException ioexception) {
			return;
		}
	}

	public final void paint(Graphics g) {
		// Resets the clip to the full screen so each frame starts from a known clip, whatever the
		// last frame left behind.
		g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
		g.setColor(0);
		// Anchor 0 is MIDP's default top-left placement.
		g.drawImage(AngelGameCanvas.limg, 0, 0, 0);
		g.translate(-worldX, -worldY);
		// Anchor 20 is TOP | LEFT (16 + 4); the map image is placed at map origin under the world
		// translation.
		g.drawImage(mapImage, 0, 0, 20);
		g.translate(worldX, worldY);
		// These counters tick once per paint call, so any delay set on them is counted in frames.
		if (dragTimer != 0)
			dragTimer--;
		if (keyTimerB != 0)
			keyTimerB--;
		if (keyTimerC != 0)
			keyTimerC--;
		if (heroIntroTimer != 70)
			heroIntroTimer += 10;
		// Only gameStates 3 and 5 draw more than the background and map.
		switch (AngelGameCanvas.gameState) {
		case 3:
			switch (state) {
			case 0:
				drawWorld(g);
				drawHud(g, AngelGameCanvas.headerFont);
				drawPortrait(g, SMALL_BOLD_FONT, 0, 0);
				paintHitValues(g);
				drawHitEffect(g);
				drawSelection(g);
				// Damage numbers are positioned in map coordinates, so they are drawn under the
				// world translation.
				if (showDamage) {
					g.translate(-worldX, -worldY);
					drawDamageNumbers(g);
					g.translate(worldX, worldY);
				}
				break;

			case 1:
				// Cycles 0, 1, 2, 3 and wraps, one step per frame.
				arrowAnim++;
				arrowAnim %= 4;
				switch (subState) {
				case -1:
					drawWorld(g);
					drawHud(g, AngelGameCanvas.headerFont);
					drawPortrait(g, SMALL_BOLD_FONT, 0, 0);
					paintHitValues(g);
					drawUnitInfo(g);
					break;

				// The range is drawn before drawWorld here and in subState 8, while subState 5
				// calls drawRecoverRange after drawWorld; the order decides which layer covers
				// which.
				case 1:
					g.translate(-worldX, -worldY);
					drawAttackRange();
					g.translate(worldX, worldY);
					drawWorld(g);
					drawHud(g, AngelGameCanvas.headerFont);
					drawPortrait(g, SMALL_BOLD_FONT, 0, 0);
					paintHitValues(g);
					drawUnitInfo(g);
					break;

				case 2:
					drawWorld(g);
					drawPrompt(g);
					paintHitValues(g);
					drawUnitInfo(g);
					drawHud(g, AngelGameCanvas.headerFont);
					break;

				case 3:
					drawWorld(g);
					paintHitValues(g);
					g.translate(-worldX, -worldY);
					drawMagicAdjust(g);
					g.translate(worldX, worldY);
					drawUnitInfo(g);
					drawHud(g, AngelGameCanvas.headerFont);
					break;

				case 4:
					drawWorld(g);
					paintHitValues(g);
					drawGridMenu(g);
					drawHud(g, AngelGameCanvas.headerFont);
					break;

				case 5:
					drawWorld(g);
					drawRecoverRange();
					drawAttackLines(g);
					paintHitValues(g);
					drawUnitInfo(g);
					break;

				case 8:
					g.translate(-worldX, -worldY);
					drawFireEnemy();
					g.translate(worldX, worldY);
					drawWorld(g);
					drawHud(g, AngelGameCanvas.headerFont);
					drawPortrait(g, SMALL_BOLD_FONT, 0, 0);
					paintHitValues(g);
					drawUnitInfo(g);
					break;

				default:
					break;
				}
				drawHitEffect(g);
				if (showDamage) {
					g.translate(-worldX, -worldY);
					drawDamageNumbers(g);
					g.translate(worldX, worldY);
				}
				break;

			case 2:
				// The shared animFrame counter of AngelGameCanvas advances only while this scene
				// is in state 2.
				AngelGameCanvas.animFrame++;
				AngelGameCanvas.animFrame %= 4;
				arrowAnim++;
				arrowAnim %= 4;
				switch (menuState) {
				case -1:
					drawWorld(g);
					drawCenterLabel(g);
					paintHitValues(g);
					drawHitEffect(g);
					drawUnitInfo(g);
					break;

				case 1:
					AngelGameCanvas.drawHeroSelect(g);
					break;

				case 2:
					AngelGameCanvas.drawHelpPage(g, AngelGameCanvas.menuFont, 40, 140, 140);
					break;

				// Full-screen yes/no prompt hard-coded to 176 x 208. Anchor 17 is HCENTER | TOP,
				// 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the two answers sit in the
				// bottom corners.
				case 4:
					g.setClip(0, 0, 176, 208);
					g.setColor(0);
					g.fillRect(0, 0, 176, 208);
					g.setColor(255, 255, 255);
					g.drawString("\u8fd4\u56de\u83dc\u5355?", 88, 104, 17);
					g.drawString("\u662f", 0, 208, 36);
					g.drawString("\u5426", 176, 208, 40);
					break;

				default:
					break;
				}
				if (showDamage) {
					g.translate(-worldX, -worldY);
					drawDamageNumbers(g);
					g.translate(worldX, worldY);
				}
				break;

			case 3:
				drawUnits(g);
				g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				paintHitValues(g);
				break;

			case 4:
				drawUnits(g);
				g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				drawIntroOverlay(g);
				paintHitValues(g);
				break;

			case 5:
				// In this state damage numbers are drawn first, so the layers drawn after them can
				// cover them.
				if (showDamage) {
					g.translate(-worldX, -worldY);
					drawDamageNumbers(g);
					g.translate(worldX, worldY);
				}
				g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				// Called once per frame; after 35 frames it switches state to 3, which ends this
				// case.
				updateTimers();
				switch (subState) {
				case -1:
					drawWorld(g);
					drawPortrait(g, SMALL_BOLD_FONT, 0, 0);
					break;

				case 1:
					g.translate(-worldX, -worldY);
					drawAttackRange();
					g.translate(worldX, worldY);
					drawWorld(g);
					drawPortrait(g, SMALL_BOLD_FONT, 0, 0);
					break;

				case 3:
					drawWorld(g);
					break;

				case 4:
					drawWorld(g);
					drawGridMenu(g);
					break;

				case 5:
					drawRecoverRange();
					drawWorld(g);
					drawAttackLines(g);
					break;

				case 8:
					g.translate(-worldX, -worldY);
					drawFireEnemy();
					g.translate(worldX, worldY);
					drawWorld(g);
					drawPortrait(g, SMALL_BOLD_FONT, 0, 0);
					break;

				// Any other subState draws only the units.
				default:
					drawUnits(g);
					break;
				}
				paintHitValues(g);
				break;

			case 6:
				drawUnits(g);
				drawFrameOverlay(g);
				break;

			case 7:
				drawUnits(g);
				drawOutroOverlay(g);
				break;

			case 8:
				// Returns early, skipping the fade overlay and the triggeredUnit drawing at the
				// end of paint.
				drawSpecialScene(g);
				return;

			case 9:
				drawUnits(g);
				updateSpecialScene();
				break;

			default:
				break;
			}
			break;

		case 5:
			// Both lists are emptied at the start of every frame in this gameState before the
			// event layers are drawn.
			hitMessages.removeAllElements();
			hitPositions.removeAllElements();
			drawUnits(g);
			switch (eventMode) {
			case 2:
				drawMenuPanel(g, SMALL_BOLD_FONT, 0, MESSAGE_PANEL_Y, 176, 62);
				break;

			// Like eventMode 14, this returns early and skips the fade fill and triggeredUnit.
			case 6:
				drawFireBlock(g);
				return;

			case 11:
				g.translate(-worldX, -worldY);
				drawStatChanges(g);
				g.translate(worldX, worldY);
				break;

			case 13:
				// Gets the world offsets as arguments instead of through a translation, so the
				// offset is applied inside that method.
				drawBattlePreview(g, worldX, worldY);
				break;

			case 14:
				g.translate(-worldX, -worldY);
				drawGainBar(g);
				g.translate(worldX, worldY);
				return;

			default:
				break;
			}
			if (subState != -2)
				paintHitValues(g);
			break;

		default:
			break;
		}
		// The black fill covers everything drawn so far; only triggeredUnit is drawn after it, so
		// that unit stays visible over the black.
		if (screenFadeState == 0 || screenFadeState == 2) {
			g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
		}
		// Runs on every path that reaches the end of paint, so triggeredUnit must be set by then.
		// It is drawn at the negative world offset to turn its map position into a screen
		// position, and its frame advances once per paint.
		triggeredUnit.paintAt(g, -worldX, -worldY);
		triggeredUnit.advanceFrame();
	}

	/* counts down the delay after an action, then clears the action state */
	private void updateTimers() {
		// On the first call 0 becomes 35 and is then lowered to 34, so the reset below runs on the
		// 35th call. Because it also moves state to 3, paint stops calling this method until state
		// 5 is entered again.
		if (actionTimer == 0)
			actionTimer = 35;
		actionTimer--;
		// Puts the cursor back on acUnit and drops the range grids, path and marked tiles, so the
		// next action starts from an empty selection; acUnit must be non-null here.
		if (actionTimer == 0) {
			orientation = 0;
			moveCursorX = acUnit.tileX;
			moveCursorY = acUnit.tileY;
			moveArea = null;
			attackArea = null;
			path.removeAllElements();
			pathQueue.removeAllElements();
			markedTiles.removeAllElements();
			state = 3;
			subState = -2;
			acUnit.decelerate(140);
		}
	}
}

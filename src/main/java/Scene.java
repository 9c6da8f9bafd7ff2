/*
 * Holds the whole state of one battle stage and draws it each frame: the shared unit sprite
 * sheets, per-stage UI images, unit lists, cursor, menu, path and event fields all live here. The
 * static initializer loads one-image sprite sheets into unitImages under string ids and seeds the
 * victoryConditions and defeatConditions tables shared by every Scene. paint is the per-frame entry point: it
 * draws the background and scrolled map, ticks its frame counters, then picks layers by
 * AngelGameCanvas.gameState and then by phase, actionState, subState or currentCommand. In phase 5 paint
 * also drives updateTimers, which waits out a fixed delay and then returns the scene to phase 3.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import javax.microedition.lcdui.game.Sprite;

/**
 * Almost every field is public and is read or changed by code outside this class, so a field's
 * meaning is set by how paint and its callers use it, not by its declaration.
 */
public final class Scene {
	/**
	 * Drawn as the icon beside a negative statDelta on the card; zero or positive values get
	 * healImage.
	 */
	public Image powImage;
	public Image healImage;
	/** 当前目标格上的技能数值 */
	/**
	 * On the info card its sign picks the icon and colour, and its magnitude is printed.
	 */
	public int statDelta;
	/** 自动选出的目标格 {x, y} */
	/**
	 * processState reads indexes 2 to 4 of this array: a target cell into cursorTileX/cursorTileY
	 * and an action into skillIndex, with -1 at index 2 meaning no target. The layout matches
	 * the five-int array that findBestMove returns.
	 */
	public int[] plannedMove;
	/** 升级后是否显示英雄进化图片 */
	public boolean evolveReady = false;
	/**
	 * Also used as the image for the type 12 enemy sheet in loadLevel.
	 */
	public Image enemy1Image;
	/**
	 * Only enemy3Image has an explicit initialiser, but fields of reference type default to null
	 * in any case.
	 */
	public Image enemy2Image;
	public Image enemy3Image = null;
	/** 英雄图片缓存（key=单元类型） */
	/**
	 * Maps a hero image number to its Image so that each heroN.png is loaded once per Scene; a
	 * failed load caches null.
	 */
	public Hashtable heroImageCache = new Hashtable();
	/**
	 * Shown by runScript command -1 and hidden by command -2.
	 */
	public Walker overlay = null;
	/** 技能菜单中选中的技能 */
	/**
	 * Reset to 0 when command 1 is chosen, so that command's list starts at its first entry.
	 */
	public int skillIndex = 0;
	/** 菜单滚动偏移 */
	public int menuScroll = 0;
	/** 菜单项数量 */
	public int itemCount = 0;
	/**
	 * drawVictory clears this when its countdown ends, in the same frame it sets scriptReady.
	 */
	public boolean canEndTurn = true;
	/**
	 * paint blacks out the whole screen when this is 0 or 2; the initial -1 skips that fill.
	 */
	/**
	 * Selects the drawFade style: 0 grows black squares, 1 shrinks them, 2 fills the whole screen,
	 * and any other value, such as the initial -1, gives zero-sized squares.
	 */
	public int fadeStyle = -1;
	/**
	 * Read by drawFade as the current square size and incremented once per fade frame; nothing here
	 * bounds it, so whoever starts a fade must reset it.
	 */
	public int fadeStep = 0;
	public boolean scriptReady = false;
	/**
	 * Holds one section kind byte per definition section, in file order.
	 */
	public int[] blockTypes;
	/**
	 * Definition tables in file order. Records turn their stored bytes into values by looking them
	 * up in tables at fixed positions 1 to 9, and only kinds 0 and 1 add an entry. Any other kind
	 * shifts every later position.
	 */
	public Vector definitionTables = new Vector();
	/**
	 * Each element is an int[] whose [0] is the column count n, followed by n header values and
	 * then rows of n values.
	 */
	public Vector layers = new Vector();
	/**
	 * Each record uses the same layout as a layer; the element index is the record number that
	 * loadLevel switches on.
	 */
	public Vector levelRecords = new Vector();
	public Vector keyedScripts = new Vector();
	/**
	 * Static, so it outlives any one Scene; drawGameOver empties it when the outro ends.
	 */
	/**
	 * Static, so the cache lives across Scene instances; keys are the hero id as a string.
	 */
	public static Hashtable heroStats = new Hashtable();
	/**
	 * Second-level switch in paint while gameState is 3; the initial -1 matches no case, so only
	 * the background and map are drawn.
	 */
	/** 当前阶段 */
	/**
	 * Starts at -1; advanceStage sets it to 8 and drawVictory sets it to 9.
	 */
	/**
	 * Set to 1 when the active unit is chosen and 2 when an empty cell is chosen; undo restores it
	 * from actionStack records.
	 */
	/**
	 * Values used here: 0, 1, 2 and 5 are routed by handleKey, 3 is set when a unit ends its
	 * action, 6 means the stage is won and 7 means it is lost.
	 */
	public int phase = -1;
	/**
	 * Starts at -2, which in gameState 5 keeps paint from calling startNextTurn; updateTimers
	 * sets it back to -2 when it moves the scene to phase 3.
	 */
	/**
	 * Set to 1 when a turn starts in combat and to -1 when it starts through the battle menu; it
	 * begins at -2.
	 */
	/**
	 * Starts at -2; drawHud passes panelSlide unchanged only when this is -1, and negated for
	 * every other value.
	 */
	/**
	 * Phase code read by the overlays: 1 shows the move range, 2 enables attack markers in
	 * drawRangeMarker, and 8 shows the attack overlay in drawWorld.
	 */
	/**
	 * Chooses the handler in handleInput: -1 is command choice, and 1, 2, 3, 5 and 8 have their
	 * own handlers, while 4 and every other value ignore keys; -2 is the starting value that the
	 * {0, -2} undo record restores.
	 */
	/**
	 * Set to 8 once a skill is chosen, to 5 once a target is confirmed, and to -2 when a unit ends
	 * its action.
	 */
	/**
	 * Chooses the record width processState reads from commandStream (two ints when -2, five otherwise)
	 * and which cleanup branch runs when the stream ends.
	 */
	public int actionState = -2;
	/**
	 * Picks the layers paint draws while phase is 2; the initial -1 is the case that draws the map
	 * view.
	 */
	/**
	 * -1 shows the pause menu list, 2 is the help view, and 4 asks for exit confirmation.
	 */
	public int subState = -1;
	/** “+5” 浮动文字的剩余帧数 */
	public int manaGainTimer = 0;
	/** 动画进行中标记 */
	public boolean showManaGain = false;
	/** 数值变化文字的剩余帧数 */
	public int deltaTimer = 0;
	/** 数值提示面板的剩余帧数 */
	public int expGainTimer = 0;
	/** 英雄面板动画的剩余帧数 */
	public int levelUpTimer = 0;
	/** 头顶显示特效的单元 */
	public Walker skillTargetUnit = null;
	/** 数值提示的位置 X（像素） */
	public int posX;
	/** 数值提示的位置 Y（像素） */
	public int posY;
	/** 技能作用目标列表（每项 {单元 ID, 数值}） */
	public Vector skillTargets = new Vector();
	/** 数值变化 */
	public int healthDelta = -1;
	/** 数值提示面板中显示的数值 */
	public int expPanelValue = -1;
	/**
	 * updateTimers moves this cursor back onto activeUnit's tile once the action delay ends.
	 */
	/** 光标所在格的二维坐标 */
	/**
	 * With cursorTileY it indexes cellIds as [cursorTileX][cursorTileY] to pick the unit whose card
	 * is drawn.
	 */
	/**
	 * Cursor cell: cursorTileX is the row index and cursorTileY the column index. moveCursor keeps
	 * them inside rowCount by colCount.
	 */
	/**
	 * cursorTileX and cursorTileY are the cursor's map tile, starting at 8, 8; cellIds is indexed
	 * [cursorTileX][cursorTileY], and recentring copies activeUnit.tileX and tileY into them.
	 */
	/**
	 * Cursor tile coordinates. cursorTileX is always the first index and cursorTileY the second
	 * index into moveRange, attackRange and cellIds.
	 */
	public int cursorTileX = 8;
	public int cursorTileY = 8;
	/**
	 * Set to 2 at the same moment prepareMoveTarget picks the automatic move target.
	 */
	/**
	 * Row of cursorImage used for the cursor marker, passed as the type to drawTileOverlay.
	 */
	public int cursorStyle = 0;
	/**
	 * Animation tick that drawWorld cycles through 0..8. The overlay helpers use it modulo 3 to
	 * pick one of three 28-pixel-wide frames.
	 */
	public int animFrame = 0;
	/**
	 * paint lowers this and the next two timers by one each frame until they reach zero, so their
	 * values count frames.
	 */
	public int keyDelayA = 0;
	/**
	 * Debounce counters for key 5 (keyDelayB) and key 7 (keyDelayC). handleKey sets a counter to 4
	 * on an accepted press, ignores that key while the counter is nonzero, and key 0 clears both.
	 */
	public int keyDelayB = 0;
	public int keyDelayC = 0;
	/** 开场图显示的剩余帧数 */
	public int goTimer = 0;
	/**
	 * paint adds 10 each frame and stops only when the value equals 70 exactly, so it must be set
	 * to a value that reaches 70 in steps of 10; from 0 that takes seven frames.
	 */
	/**
	 * Reset to 0 whenever a menu-driven turn starts.
	 */
	/**
	 * Slide offset in pixels for the command panel; drawCommandPanel decides from it whether the panel
	 * is on screen at all.
	 */
	public int panelSlide = 0;
	/** 单元头顶的特效图（两帧横排） */
	public Image selectEnemyImage = null;
	/**
	 * Zero means no delay is running; updateTimers loads 35 on its first call and counts down from
	 * there.
	 */
	/**
	 * Scripted combat steps fire only on the frame when this equals 34, 25, 15 or 5.
	 */
	public int actionTimer = 0;
	/**
	 * drawUndoHint anchors it bottom-right (40 is BOTTOM|RIGHT), while drawStatusPanel anchors it
	 * bottom-left.
	 */
	public Image backImage = null;
	public Vector dialogLines = null;
	/**
	 * Zero-based page of dialogLines shown by drawDialogPanel, three items per page.
	 */
	/**
	 * loadDialog resets dialogPage to 0 and sets pageCount to the number of three-line pages.
	 */
	public int dialogPage = -1;
	public int pageCount = -1;
	/** 箭头图（四帧横排） */
	public Image arrowSheet = null;
	/**
	 * Strip of three equal-width frames laid side by side; drawPointer shows one at a time.
	 */
	public Image pointerImage = null;
	/**
	 * Top of the message panel, 62 pixels above the bottom edge; with a 208-pixel-high screen it
	 * is 146. It is computed once when Scene is first loaded, so AngelGameCanvas.screenHeight must
	 * already hold its final value by then.
	 */
	/**
	 * Computed once, when the class initialises, from AngelGameCanvas.screenHeight; with a
	 * screenHeight of 320 it is 258.
	 */
	/**
	 * Computed once when the class is initialised, so a later change to
	 * AngelGameCanvas.screenHeight does not change it; for example a screenHeight of 208 gives
	 * 146.
	 */
	public static final int MESSAGE_PANEL_Y = AngelGameCanvas.screenHeight - 62;
	/**
	 * Advanced by drawDialogPanel modulo the portrait frame count plus 20.
	 */
	public int blinkCounter = 0;
	/** 箭头动画帧数 */
	/**
	 * Frame 0..3 of arrowSheet, advanced once per drawDialogPanel call.
	 */
	public int arrowFrame = 0;
	/**
	 * Id of the unit described by drawDialogPanel. It must be a key in unitsById while the panel is
	 * drawn.
	 */
	/**
	 * Parsed by loadDialog from the decimal id string that loadLevel stores with each dialog
	 * entry.
	 */
	public int speakerId = -1;
	/**
	 * Used only as the pointer animation counter in drawPointer, where it runs 0..14.
	 */
	public int pointerTick = 0;
	/** The current dialog text. */
	public String currentText = null;
	/**
	 * MIDP system face (0), bold style (1), small size (8).
	 */
	/** 菜单字体 */
	/**
	 * Used by drawMenu here; drawHud takes its font as a parameter instead.
	 */
	/**
	 * MIDP constants 0, 1, 8 select system face, bold style and small size; the credits use it for
	 * text and line height.
	 */
	/**
	 * Passed to GraphicsUtil.wrapText when loadDialog splits dialog text into lines.
	 */
	public static final Font menuFont = Font.getFont(0, 1, 8);
	public Image statusBarImage = null;
	/** 当前激活单元 */
	public Walker activeUnit = null;
	/**
	 * Copies of activeUnit taken before every command except 3; undo copies the newest one back
	 * into the unit.
	 */
	/**
	 * Each entry is a duplicate of activeUnit taken before a move, skill or attack step is
	 * recorded.
	 */
	public Vector unitSnapshots = new Vector();
	/**
	 * Set to 0 when a turn opens through the battle menu.
	 */
	//menu:
	/**
	 * handleCommandPanelKey only lands on indices 0 to 3 whose activeUnit.commandEnabled entry is true.
	 */
	public int commandIndex = -1;
	/**
	 * Highlighted row of drawMenu, -1 for none; any value outside 0 to 2 also highlights nothing.
	 */
	public int menuIndex = -1;
	/**
	 * Row labels of the command panel in row order; entry k is printed only on row k, when
	 * commandIndex is k and that row's flag is set.
	 */
	// Command labels: move, attack, wait, status
	public final String[] commandLabels = {"\u79fb\u52a8", "\u653b\u51fb", "\u5f85\u673a", "\u72b6\u6001"};
	public boolean navigationEnabled = true;
	/**
	 * Undo records of the form {cursorTileX, cursorTileY, cursorStyle, commandIndex}, pushed when a
	 * command is carried out.
	 */
	/**
	 * Entries are {cursorTileX, cursorTileY, cursorStyle, commandIndex}, pushed together with a snapshot
	 * and an actionStack entry.
	 */
	public Vector cursorHistory = new Vector();
	/**
	 * Null means it must be rebuilt; prepareMoveTarget fills it lazily, and it is set back to null
	 * whenever a new turn starts.
	 */
	/**
	 * Per-cell flags indexed [row][col]. They stay null until set, and every reader checks for null
	 * or a phase flag before indexing.
	 */
	/**
	 * Grids are allocated as [rowCount][colCount] but indexed [tileX][tileY] throughout this
	 * class.
	 */
	/**
	 * Indexed [row][col] over rowCount by colCount. processState sets it to null in one cleanup
	 * branch, and findBestMove needs it non-null with at least that size.
	 */
	public boolean[][] moveRange = null;
	/**
	 * Built lazily by prepareSkillTarget and rebuilt only after it has been set to null.
	 */
	public boolean[][] attackRange = null;
	/** 技能作用范围（true=在范围内） */
	public boolean[][] highlightCells = null;
	public boolean moveDone = false;
	public boolean attackDone = false;
	/**
	 * Gates the highlightCells overlay in drawWorld; highlighted cells are drawn only while this is
	 * true.
	 */
	public boolean highlightVisible = false;
	/**
	 * Set to true each time an entry is queued in turnStartActions.
	 */
	public boolean hasPendingEvents = false;
	/**
	 * Receives one five-int record per step from addMoveActions; it is cleared before each move.
	 */
	public Vector moveActions = new Vector();
	/**
	 * Each entry is an int array whose first element is a kind code (9, 10, 11, 13 or 14 in
	 * handleCastKey).
	 */
	public Vector animQueue = new Vector();
	/** 回合开始时的镜头移动指令 */
	public Vector turnStartActions = new Vector();
	/** 待执行的动作队列 */
	/**
	 * Undo records of the form {phase, actionState}; key 7 pops the newest record and restores
	 * both values.
	 */
	/**
	 * Pairs of {1 or 5, action code}. 1 marks a normal step and 5 a step taken in phase 5. The
	 * action codes are 1 for a move, 2 for a skill choice, 8 for a target and 5 for a cast.
	 */
	public Vector actionStack = new Vector();
	/**
	 * Three labels, so a pause menu index runs from 0 to 2.
	 */
	public final String[] pauseMenuLabels = {"\u7ee7\u7eed", "\u5e2e\u52a9", "\u9000\u51fa"};
	/**
	 * Parallel with sortQueue: entry i holds a one-element int array with the side sign for the unit
	 * at entry i. sortUnit appends to both, and paint empties both on each frame of gameState 5.
	 */
	public Vector sortDirections = new Vector();
	public Vector sortQueue = new Vector();
	/**
	 * A value of -1 means no timed command is running. Each handler sets a frame count on its
	 * first call and counts down on later calls.
	 */
	/**
	 * -1 means the current step has not started; otherwise it counts the update calls left. A
	 * handler sets it to an animation's totalTime and decrements it. With totalTime 5, the first
	 * call leaves 4 and the step ends on the call that reaches 0, which is the fifth call in all.
	 */
	public int animStepCounter = -1;
	/**
	 * Static, so the conditions outlive any single Scene; each is an int array set once by the
	 * static initializer.
	 */
	/**
	 * One int[] per stage, indexed by stageIndex - 1. Element 0 selects the rule that
	 * checkStageEnd applies.
	 */
	public static Vector victoryConditions = new Vector();
	/**
	 * Static table of ten entries, all set to the same three values by the static initializer.
	 */
	public static Vector defeatConditions = new Vector();
	/** Vector of spawn data (int[]) for enemy units. */
	public Vector enemySpawns = new Vector();
	/** Vector of spawn data (int[]) for hero units. */
	public Vector heroSpawns = new Vector();
	/** Vector of dialog entries (String[]: dialog id, text). */
	public Vector dialogEntries = new Vector();
	/** Camera jump targets (int[]: x, y). */
	public Vector cameraJumps = new Vector();
	/** Camera pan targets (int[]: x, y, 8, 4). */
	public Vector cameraPans = new Vector();
	/** Vector of move events (int[]: unit id, move parameters). */
	public Vector moveEvents = new Vector();
	/** Fade styles (int[]: style). */
	public Vector fadeTypes = new Vector();
	/** Ids of units to remove (int[]: id). */
	public Vector removalIds;
	/** Script command lists (int[]: command, argument pairs). */
	public Vector scripts;
	/**
	 * Keys are strings such as "0/0" and "1/0". Each value is an int[] whose index 0 selects an
	 * entry of scripts.
	 */
	/** Maps script keys such as "0/0" to the entry index (int[]{index}). */
	public Hashtable scriptIndex;
	/**
	 * Flat command stream: five-int records, or (command, argument) pairs while actionState is -2.
	 * A handler reads the four values just before streamPos, so a streamPos of 8 reads elements 4
	 * to 7.
	 */
	public int[] commandStream;
	public int streamPos;
	/**
	 * A value of -1 means idle. processState only fetches a new command while it is -1, and each
	 * handler restores -1 when it finishes.
	 */
	/**
	 * Chooses the handler in update; handlers set it to -1 when they finish, and -1 matches no
	 * case.
	 */
	public int currentCommand;
	/**
	 * Index into heroSpawns, enemySpawns, dialogEntries, moveEvents, cameraJumps, cameraPans,
	 * removalIds or fadeTypes, depending on which handler runs.
	 */
	public int commandArg;
	public int cameraTargetX;
	public int cameraTargetY;
	public int stepDx;
	public int stepDy;
	public int stepsX;
	public int stepsY;
	/**
	 * advanceEventStep reads this in records of four ints and sets it to null after the last record.
	 */
	/**
	 * The event entry that runEvent is running; it is loaded from moveEvents only while this field
	 * is null.
	 */
	public int[] activeEvent;
	/**
	 * Offset into activeEvent where runEvent reads its next four values.
	 */
	public int bufferPos;
	/**
	 * Size of the first index of every range grid, which is paired with tileX; colCount sizes the
	 * second index, which is paired with tileY.
	 */
	/**
	 * rowCount bounds the first index of every [x][y] grid and colCount bounds the second; cellIds
	 * is allocated with these sizes.
	 */
	public int rowCount;
	public int colCount;
	/**
	 * Pixel width of one cell; it also sets the clip width of the floating-number effects.
	 */
	/**
	 * Half of this value is added to a tile's screenX so that spawned units are centred
	 * horizontally.
	 */
	public int tileWidth;
	public int tileHeight;
	/**
	 * findPath compares with <=, so a difference equal to this value still passes and 0 allows
	 * only level steps.
	 */
	// largest height difference a path step may cross
	/**
	 * Largest absolute height difference that markClimbable allows between neighbouring tiles.
	 */
	public int elevation;
	public int layerCount;
	/**
	 * Indexed as [layer][row][column], matching the allocation in the no-argument constructor.
	 */
	/**
	 * Indexed [layer][row][col]; 0 is an empty cell and any other value indexes tileImages, so it
	 * must stay below 68 once buildCellBuckets has run.
	 */
	public int[][][] tileLayers;
	/**
	 * Keys are sprite type numbers as strings (player[1] or creature[1]) mapped to SpriteData; the
	 * spawn handlers look them up by normalised type.
	 */
	public Hashtable spriteSheets;
	/**
	 * Tile-id class tables used by the predicates below. They overlap: every blocked id is also a
	 * bridge id, and every bridge id is also a road id, so one tile can answer true to several
	 * predicates.
	 */
	public static final int[] roadTiles = {1, 7, 8, 9, 10, 13, 14, 16, 17, 27, 28, 29, 30, 31, 32, 33, 35, 36, 37, 38, 39, 41,
			42, 43, 49, 50, 51, 52, 53, 54, 55, 57, 58, 59, 60, 61, 62, 63};
	public static final int[] blockingTiles = {2, 3, 4, 5, 6, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
			30, 31, 32, 33, 34, 40, 41, 42, 43, 44, 45, 46, 47, 48, 51, 52, 56, 65, 66, 67};
	public static final int[] bridgeTiles = {1, 7, 8, 13, 14, 16, 17, 29, 30, 31, 32, 33, 35, 36, 37, 38, 39, 41, 42, 43, 49,
			50, 51, 52};
	/**
	 * Static, so shared by every Scene; updateReachability copies its first rowCount by colCount
	 * cells into passable.
	 */
	/**
	 * Static, so it is shared by every Scene; renderMapImage sets an entry to true unless some
	 * layer of that cell holds a blocking tile.
	 */
	/**
	 * Static, so all Scene instances share it; markReachable spreads into a neighbour only where
	 * this is true.
	 */
	public static boolean[][] walkableMask = null;
	/**
	 * Replaced by a fresh array on each updateReachability call.
	 */
	/**
	 * Static and indexed [col][row]. findPath reads it without a null check, so it must be filled
	 * to at least colCount by rowCount first.
	 */
	/**
	 * Static and shared; markClimbable enters a neighbour only where this is true and the height
	 * check also passes.
	 */
	public static boolean[][] passable = null;
	public int stageIndex;
	public static final int[] blockedTiles = {1, 13, 29, 31, 32, 35, 36, 37, 38, 50};
	/**
	 * Holds -1 for every cell, and 0 where any layer holds a slope tile.
	 */
	public int[][] slopeMap;
	public static final int[] slopeTiles = {6};
	public static final int[] waterTiles = {15};
	/**
	 * Indexed [layer][row][col] and filled by setEdgeMask with drawTileEdges line codes.
	 */
	/**
	 * Indexed [layer][row][col]; entries stay 0 for tiles that computeFaceVisibility skips,
	 * because new int arrays start zeroed.
	 */
	public int[][][] edgeMasks;
	/**
	 * Indexed [x][y] like cellIds; addMoveActions compares consecutive step cells through it.
	 */
	// Height map and terrain data
	/**
	 * Indexed [x][y] like the other grids; markClimbable compares neighbouring values.
	 */
	public int[][] heightMap;
	/** 各格子的像素 X */
	/**
	 * Map-pixel anchor of each cell, indexed [row][col]. Markers are placed 2 pixels right of it
	 * and 14 pixels above it.
	 */
	/**
	 * Pixel anchor of each tile. The effect handlers place effects half a tile to the right of it
	 * and 50 pixels above it.
	 */
	/** Tile X 2D map. */
	public int[][] screenX;
	/** 各格子的像素 Y */
	/** Tile Y 2D map. */
	public int[][] screenY;
	/**
	 * Per-cell Vector of Hitbox pieces that is redrawn over sprites. A null entry means the cell
	 * has no pieces.
	 */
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
	public Hashtable tileImageCache;
	/**
	 * Scroll offset of the view into the map. paint translates by -cameraX, -cameraY before drawing
	 * map-space items and translates back afterwards, so HUD items are drawn in screen
	 * coordinates.
	 */
	/** 摄像机左上角 X */
	/**
	 * Top-left corner of the viewport in map pixels. The camera methods keep it between 0 and the
	 * map image size minus the panel size.
	 */
	public int cameraX;
	/** 摄像机左上角 Y */
	public int cameraY;
	// Intro/outro
	public int introTimer;
	public int outroTimer;
	public Image winImage;
	public Image gameOverImage;
	/**
	 * Slid into view by drawLevelUp.
	 */
	public Image levelUpImage;
	/**
	 * Sheet of 28x13 marker frames: three columns for the animation, and rows chosen by a type (0
	 * move, 1 attack, 2 highlight, or cursorStyle for the cursor).
	 */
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
	/**
	 * The top half is shown for the HP bar and the lower half for the MP bar, chosen by how the
	 * card methods clip and offset it.
	 */
	public Image barImage;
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
	public Image goImage;
	/**
	 * drawInfoCard sizes its clip and places the card by this image's width and height;
	 * drawPortrait uses a fixed 176x56 frame instead.
	 */
	public Image battleBarImage;
	/**
	 * True only when the last pass of startNextTurn found an entry above 140.
	 */
	public boolean turnStarted;
	/**
	 * Static and filled once by the static initializer, so every Scene shares the same sprite
	 * sheets.
	 */
	/** 头像缓存（key=单元类型，value=Image[]） */
	/**
	 * Maps String.valueOf(unit type) to an Image array, of which only element 0 is drawn.
	 */
	/**
	 * Shared by all scenes; it maps String.valueOf(unit type) to portrait frames, and drawDialogPanel
	 * reads only frame 0.
	 */
	public static Hashtable unitImages = new Hashtable();
	/** 行动顺序列表，每项 {unitId, type, tens, kind} */
	public Vector turnOrder;
	public DecimalPair speedStep;
	/** 单元查找表（key=单元 ID，value=Walker） */
	/**
	 * Keys are String.valueOf(unitId) and values are Walker; removeDeadUnits and
	 * rebuildUnitList depend on that key format.
	 */
	/**
	 * Keys are unit ids turned into Strings by String.valueOf, and both card methods cast the
	 * values to Walker.
	 */
	/**
	 * Keyed by String.valueOf of the cell id or speakerId. A lookup that finds nothing throws when
	 * the result is dereferenced.
	 */
	/**
	 * Keys are String.valueOf of a unit id, matching the ids stored in cellIds.
	 */
	/**
	 * Keys are String.valueOf of the ids stored in cellIds, where -1 marks an empty cell.
	 */
	/**
	 * Keys are String.valueOf of the unit id (spawn entry index 0). The spawn handlers add entries
	 * and runScript and runEvent look them up, so it must be assigned before any spawn runs.
	 */
	public Hashtable unitsById;
	/** 所有单元实例列表 */
	/**
	 * Kept ordered by tileX, then tileY: rebuildUnitList produces that order and sortUnit restores
	 * it after one unit moves.
	 */
	public Vector units;
	/** 各格子当前占用单元 ID（-1=空） */
	/**
	 * cellIds[tileX][tileY] holds the unitId of the unit there or -1 for an empty cell, so -1
	 * can never serve as a unitId.
	 */
	// Unit id per cell, -1 when empty
	/**
	 * Unit id per cell, looked up in unitsById as a string key.
	 */
	/** ID map grid. */
	public int[][] cellIds;
	public Image dialogImage;
	/**
	 * Background for drawStatusPanel, which clips to its own size.
	 */
	public Image statPanelImage;
	/**
	 * Drawn as the background of the value panel in drawExpGain.
	 */
	public Image expBarImage;
	/** 技能菜单背景图 */
	public Image attackBackground;
	/**
	 * drawEnding wraps the story text into this once, on first use, and reuses it while it is
	 * non-null.
	 */
	public Vector lines;

	static {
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
			victoryConditions.addElement(new int[]{0});
		}
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
		defeatConditions.addElement(new int[]{1, 1, 2});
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
		removalIds = new Vector();
		scripts = new Vector();
		scriptIndex = new Hashtable();
		commandStream = null;
		streamPos = -1;
		currentCommand = -1;
		commandArg = -1;
		cameraTargetX = -1;
		cameraTargetY = -1;
		stepDx = -1;
		stepDy = -1;
		stepsX = -1;
		stepsY = -1;
		activeEvent = null;
		bufferPos = -1;
		spriteSheets = new Hashtable();
		slopeMap = null;
		tileImages = new Image[68];
		mapImage = null;
		tileImageCache = new Hashtable();
		cameraX = 0;
		cameraY = 0;
		introTimer = 0;
		outroTimer = 0;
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
		barImage = null;
		arrowImages = null;
		arrowPhase = 0;
		goImage = null;
		battleBarImage = null;
		turnStarted = false;
		turnOrder = new Vector();
		speedStep = null;
		unitsById = new Hashtable();
		units = new Vector();
		cellIds = null;
		dialogImage = null;
		statPanelImage = null;
		expBarImage = null;
		attackBackground = null;
		rowCount = 10;
		colCount = 10;
		tileWidth = 32;
		tileHeight = 16;
		elevation = 8;
		layerCount = 2;
		// Must come after the size fields above, because the array dimensions are read from them.
		tileLayers = new int[layerCount][rowCount][colCount];
	}

	/**
	 * Loads the stage's UI images but leaves the map size fields at zero and tileLayers null; they
	 * must be filled in elsewhere before the map is used.
	 */
	public Scene(int stageIndex) {
		removalIds = new Vector();
		scripts = new Vector();
		scriptIndex = new Hashtable();
		commandStream = null;
		streamPos = -1;
		currentCommand = -1;
		commandArg = -1;
		cameraTargetX = -1;
		cameraTargetY = -1;
		stepDx = -1;
		stepDy = -1;
		stepsX = -1;
		stepsY = -1;
		activeEvent = null;
		bufferPos = -1;
		spriteSheets = new Hashtable();
		slopeMap = null;
		tileImages = new Image[68];
		mapImage = null;
		tileImageCache = new Hashtable();
		cameraX = 0;
		cameraY = 0;
		introTimer = 0;
		outroTimer = 0;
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
		barImage = null;
		arrowImages = null;
		arrowPhase = 0;
		goImage = null;
		battleBarImage = null;
		turnStarted = false;
		turnOrder = new Vector();
		speedStep = null;
		unitsById = new Hashtable();
		units = new Vector();
		cellIds = null;
		dialogImage = null;
		statPanelImage = null;
		expBarImage = null;
		attackBackground = null;
		this.stageIndex = stageIndex;
		spriteSheets = new Hashtable();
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
			barImage = Image.createImage("/hpmplost.png");
			powImage = Image.createImage("/pow.png");
			healImage = Image.createImage("/heal.png");
			enemy1Image = Image.createImage("/enemy1.png");
			enemy2Image = Image.createImage("/enemy2.png");
			enemy3Image = Image.createImage("/enemy3.png");
			pointerImage = Image.createImage("/talk.png");
			cursorImage = Image.createImage("/cursor.png");
			statusBarImage = Image.createImage("/statusbar.png");
			Image.createImage("/v.png");
			goImage = Image.createImage("/go.png");
			battleBarImage = Image.createImage("/battlebar.png");
			Image.createImage("/frame.png");
			winImage = Image.createImage("/win.png");
			gameOverImage = Image.createImage("/gameover.png");
			levelUpImage = Image.createImage("/levelup.png");
			arrowSheet = Image.createImage("/down.png");
			// Four frames; arrowPhase is the field that holds a frame position alongside them.
			arrowImages = new Image[4];
			arrowImages[0] = Image.createImage("/stopu.png");
			arrowImages[1] = Image.createImage("/stopd.png");
			arrowImages[2] = Image.createImage("/stopl.png");
			arrowImages[3] = Image.createImage("/stopr.png");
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
		g.drawImage(AngelGameCanvas.menuBackground, 0, 0, 0);
		g.translate(-cameraX, -cameraY);
		// Anchor 20 is TOP | LEFT (16 + 4); the map image is placed at map origin under the world
		// translation.
		g.drawImage(mapImage, 0, 0, 20);
		g.translate(cameraX, cameraY);
		// These counters tick once per paint call, so any delay set on them is counted in frames.
		if (keyDelayA != 0)
			keyDelayA--;
		if (keyDelayB != 0)
			keyDelayB--;
		if (keyDelayC != 0)
			keyDelayC--;
		if (panelSlide != 70)
			panelSlide += 10;
		// Only gameStates 3 and 5 draw more than the background and map.
		switch (AngelGameCanvas.gameState) {
		case 3:
			switch (phase) {
			case 0:
				drawWorld(g);
				drawHud(g, AngelGameCanvas.headerFont);
				drawPortrait(g, menuFont, 0, 0);
				startNextTurn(g);
				drawUndoHint(g);
				drawMenuLabel(g);
				// Damage numbers are positioned in map coordinates, so they are drawn under the
				// world translation.
				if (showManaGain) {
					g.translate(-cameraX, -cameraY);
					drawManaGain(g);
					g.translate(cameraX, cameraY);
				}
				break;

			case 1:
				// Cycles 0, 1, 2, 3 and wraps, one step per frame.
				arrowFrame++;
				arrowFrame %= 4;
				switch (actionState) {
				case -1:
					drawWorld(g);
					drawHud(g, AngelGameCanvas.headerFont);
					drawPortrait(g, menuFont, 0, 0);
					startNextTurn(g);
					drawCornerArrow(g);
					break;

				// The range is drawn before drawWorld here and in actionState 8, while actionState 5
				// calls collectSkillTargets after drawWorld; the order decides which layer covers
				// which.
				case 1:
					g.translate(-cameraX, -cameraY);
					prepareMoveTarget();
					g.translate(cameraX, cameraY);
					drawWorld(g);
					drawHud(g, AngelGameCanvas.headerFont);
					drawPortrait(g, menuFont, 0, 0);
					startNextTurn(g);
					drawCornerArrow(g);
					break;

				case 2:
					drawWorld(g);
					drawActionMenu(g);
					startNextTurn(g);
					drawCornerArrow(g);
					drawHud(g, AngelGameCanvas.headerFont);
					break;

				case 3:
					drawWorld(g);
					startNextTurn(g);
					g.translate(-cameraX, -cameraY);
					drawDirectionArrows(g);
					g.translate(cameraX, cameraY);
					drawCornerArrow(g);
					drawHud(g, AngelGameCanvas.headerFont);
					break;

				case 4:
					drawWorld(g);
					startNextTurn(g);
					drawStatusPanel(g);
					drawHud(g, AngelGameCanvas.headerFont);
					break;

				case 5:
					drawWorld(g);
					collectSkillTargets();
					drawTargetConfirm(g);
					startNextTurn(g);
					drawCornerArrow(g);
					break;

				case 8:
					g.translate(-cameraX, -cameraY);
					prepareSkillTarget();
					g.translate(cameraX, cameraY);
					drawWorld(g);
					drawHud(g, AngelGameCanvas.headerFont);
					drawPortrait(g, menuFont, 0, 0);
					startNextTurn(g);
					drawCornerArrow(g);
					break;

				default:
					break;
				}
				drawUndoHint(g);
				if (showManaGain) {
					g.translate(-cameraX, -cameraY);
					drawManaGain(g);
					g.translate(cameraX, cameraY);
				}
				break;

			case 2:
				// The shared arrowFrame counter of AngelGameCanvas advances only while this scene
				// is in phase 2.
				AngelGameCanvas.arrowFrame++;
				AngelGameCanvas.arrowFrame %= 4;
				arrowFrame++;
				arrowFrame %= 4;
				switch (subState) {
				case -1:
					drawWorld(g);
					drawMenu(g);
					startNextTurn(g);
					drawUndoHint(g);
					drawCornerArrow(g);
					break;

				case 1:
					AngelGameCanvas.drawSoundSettings(g);
					break;

				case 2:
					AngelGameCanvas.drawHelpPage(g, AngelGameCanvas.helpFont, 40, 140, 140);
					break;

				// Full-screen yes/no prompt. Anchor 17 is HCENTER | TOP,
				// 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the two answers sit in the
				// bottom corners.
				case 4:
					g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
					g.setColor(0);
					g.fillRect(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
					g.setColor(255, 255, 255);
					g.drawString("\u8fd4\u56de\u83dc\u5355?", 88, 104, 17);
					g.drawString("\u662f", 0, AngelGameCanvas.screenHeight, 36);
					g.drawString("\u5426", AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight, 40);
					break;

				default:
					break;
				}
				if (showManaGain) {
					g.translate(-cameraX, -cameraY);
					drawManaGain(g);
					g.translate(cameraX, cameraY);
				}
				break;

			case 3:
				drawUnits(g);
				g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				startNextTurn(g);
				break;

			case 4:
				drawUnits(g);
				g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				drawIntro(g);
				startNextTurn(g);
				break;

			case 5:
				// In this state damage numbers are drawn first, so the layers drawn after them can
				// cover them.
				if (showManaGain) {
					g.translate(-cameraX, -cameraY);
					drawManaGain(g);
					g.translate(cameraX, cameraY);
				}
				g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
				// Called once per frame; after 35 frames it switches phase to 3, which ends this
				// case.
				updateTimers();
				switch (actionState) {
				case -1:
					drawWorld(g);
					drawPortrait(g, menuFont, 0, 0);
					break;

				case 1:
					g.translate(-cameraX, -cameraY);
					prepareMoveTarget();
					g.translate(cameraX, cameraY);
					drawWorld(g);
					drawPortrait(g, menuFont, 0, 0);
					break;

				case 3:
					drawWorld(g);
					break;

				case 4:
					drawWorld(g);
					drawStatusPanel(g);
					break;

				case 5:
					collectSkillTargets();
					drawWorld(g);
					drawTargetConfirm(g);
					break;

				case 8:
					g.translate(-cameraX, -cameraY);
					prepareSkillTarget();
					g.translate(cameraX, cameraY);
					drawWorld(g);
					drawPortrait(g, menuFont, 0, 0);
					break;

				// Any other actionState draws only the units.
				default:
					drawUnits(g);
					break;
				}
				startNextTurn(g);
				break;

			case 6:
				drawUnits(g);
				drawVictory(g);
				break;

			case 7:
				drawUnits(g);
				drawGameOver(g);
				break;

			case 8:
				// Returns early, skipping the fade overlay and the overlay drawing at the
				// end of paint.
				drawEnding(g);
				return;

			case 9:
				drawUnits(g);
				advanceStage();
				break;

			default:
				break;
			}
			break;

		case 5:
			// Both lists are emptied at the start of every frame in this gameState before the
			// event layers are drawn.
			sortDirections.removeAllElements();
			sortQueue.removeAllElements();
			drawUnits(g);
			switch (currentCommand) {
			case 2:
				drawDialogPanel(g, menuFont, 0, MESSAGE_PANEL_Y, AngelGameCanvas.screenWidth, 62);
				break;

			// Like currentCommand 14, this returns early and skips the fade fill and overlay.
			case 6:
				drawFade(g);
				return;

			case 11:
				g.translate(-cameraX, -cameraY);
				drawStatChange(g);
				g.translate(cameraX, cameraY);
				break;

			case 13:
				// Gets the world offsets as arguments instead of through a translation, so the
				// offset is applied inside that method.
				drawExpGain(g, cameraX, cameraY);
				break;

			case 14:
				g.translate(-cameraX, -cameraY);
				drawLevelUp(g);
				g.translate(cameraX, cameraY);
				return;

			default:
				break;
			}
			if (actionState != -2)
				startNextTurn(g);
			break;

		default:
			break;
		}
		// The black fill covers everything drawn so far; only overlay is drawn after it, so
		// that unit stays visible over the black.
		if (fadeStyle == 0 || fadeStyle == 2) {
			g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
		}
		// Runs on every path that reaches the end of paint, so overlay must be set by then.
		// It is drawn at the negative world offset to turn its map position into a screen
		// position, and its frame advances once per paint.
		overlay.paintAt(g, -cameraX, -cameraY);
		overlay.advanceFrame();
	}

	/* counts down the delay after an action, then clears the action state */
	private void updateTimers() {
		// On the first call 0 becomes 35 and is then lowered to 34, so the reset below runs on the
		// 35th call. Because it also moves phase to 3, paint stops calling this method until phase
		// 5 is entered again.
		if (actionTimer == 0)
			actionTimer = 35;
		actionTimer--;
		// Puts the cursor back on activeUnit and drops the range grids, path and marked tiles, so the
		// next action starts from an empty selection; activeUnit must be non-null here.
		if (actionTimer == 0) {
			cursorStyle = 0;
			cursorTileX = activeUnit.tileX;
			cursorTileY = activeUnit.tileY;
			moveRange = null;
			attackRange = null;
			unitSnapshots.removeAllElements();
			cursorHistory.removeAllElements();
			actionStack.removeAllElements();
			phase = PHASE_MOVE;
			actionState = -2;
			activeUnit.spendGauge(140);
		}
	}

	/*
	 * Draws and advances each frame of a grid-based turn battle: overlays, menus, floating numbers,
	 * the hero panel, the status panel and the range grids. All of it is driven by public fields that
	 * the owner sets. drawIntro fills turnOrder through insertScoreEntry and switches phase to
	 * PHASE_MOVE after ten frames. startNextTurn then picks the unit whose entry value exceeds 140
	 * and starts its turn, either as automatic combat or through the battle menu. Frame counters arm
	 * themselves when they are zero and drop by one per call, so each draw method must run once per
	 * frame. Grids are indexed [tileX][tileY].
	 */

	/**
	 * Values stored in phase, which starts at -1; drawIntro moves it to PHASE_MOVE, and
	 * startNextTurn moves it to PHASE_COMBAT for kind 0 units or to PHASE_BATTLE_MENU for any
	 * other kind.
	 */
	private static final int PHASE_BATTLE_MENU = 1;
	private static final int PHASE_MOVE = 3;
	private static final int PHASE_COMBAT = 5;

	private void drawUndoHint(Graphics g) {
		// Because && binds tighter than ||, this reads as "actions are queued, or a unit is active
		// and the cursor has left its tile".
		if (this.actionStack.size() > 0 || this.activeUnit != null
				&& (this.cursorTileX != this.activeUnit.tileX || this.cursorTileY != this.activeUnit.tileY)) {
			// Earlier draws leave narrow clips behind, so the clip is widened back to the full
			// screen.
			g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
			g.drawImage(this.backImage, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight, 40);
		}
	}

	/** 左下角的箭头动画 */
	private void drawCornerArrow(Graphics g) {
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
		if (this.cellIds[this.cursorTileX][this.cursorTileY] == -1) {
			g.setFont(menuFont);
			g.setColor(255, 255, 255);
			g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
			g.drawString("菜单", 0, AngelGameCanvas.screenHeight,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	// 选出数值超过 140 的单元并开始它的回合
	private void startNextTurn(Graphics g) {
		// The move phase rebuilds the order every call. All velocities are applied in a first
		// loop, so every unit is updated before any entry is recorded in the second loop.
		if (phase == PHASE_MOVE) {
			turnStarted = false;
			// Every unit is re-added on each pass, so the list is cleared first to avoid duplicate
			// entries.
			turnOrder.removeAllElements();
			int i;
			Walker unit;
			for (i = 0; i < units.size(); i++) {
				unit = (Walker) units.elementAt(i);
				unit.advanceGauge();
			}
			for (i = 0; i < units.size(); i++) {
				unit = (Walker) units.elementAt(i);
				// Index 2 of the entry is the value that is later tested against 140, and index 0
				// is the key used to look the unit up again.
				insertScoreEntry(new int[] { unit.unitId, unit.getType(), unit.turnGauge.tens, unit.kind });
			}
		}
		int i;
		g.setColor(0, 0, 0);
		if (phase == PHASE_MOVE) {
			// 从后往前找第一个数值超过 140 的单元
			for (i = this.turnOrder.size() - 1; i >= 0; i--) {
				int[] attackerInfo = (int[]) turnOrder.elementAt(i);
				// The test is strict, so a value of exactly 140 does not start a turn.
				if (attackerInfo[2] > 140) {
					turnStarted = true;
					// unitsById must hold the String form of unitId as a key; a missing key
					// yields null, and the .kind read below would then throw.
					activeUnit = (Walker) (unitsById.get(String.valueOf(attackerInfo[0])));
					// Kind 0 units go straight into combat; every other kind opens the battle
					// menu.
					if (activeUnit.kind == 0) {
						phase = PHASE_COMBAT;
						actionState = 1;
						showManaGain = true;
						// Both branches grant 5 mana, which matches the "+5" that drawManaGain
						// shows while showManaGain is true.
						activeUnit.addMana(5);
						// Clearing both grids makes prepareMoveTarget and collectSkillTargets
						// rebuild them for the new unit.
						moveRange = null;
						highlightCells = null;
						updateReachability();
					} else {

						commandIndex = 0;
						// Pushing onto actionStack also makes drawUndoHint show backImage during
						// the menu turn.
						actionStack.addElement(new int[] { 0, -2 });
						phase = PHASE_BATTLE_MENU;
						panelSlide = 0;

						actionState = -1;
						showManaGain = true;
						activeUnit.addMana(5);
						AngelGameCanvas.inputEnabled = false;
						moveRange = null;
						highlightCells = null;
						updateReachability();
					}
					// The cursor jumps to the unit's tile. This makes the cursor half of the
					// drawUndoHint test false until the cursor moves away.
					cursorTileX = activeUnit.tileX;
					cursorTileY = activeUnit.tileY;
					// An effect event is queued at the unit's tile, and the flag below marks that
					// one is waiting.
					turnStartActions.addElement(new int[] { 4, cursorTileX,
							cursorTileY, 8, 4 });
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
	private void drawManaGain(Graphics g) {
		// The timer is armed for 10 frames on the first call. Frames 10 to 6 raise the text from
		// sy to sy-4, and frames 5 to 1 hold it at sy-5. Example: attY 100 gives sy 50.
		if (this.manaGainTimer == 0)
			this.manaGainTimer = 10;
		int attX = this.screenX[this.activeUnit.tileX][this.activeUnit.tileY];
		int attY = this.screenY[this.activeUnit.tileX][this.activeUnit.tileY];
		int cx = attX + this.tileWidth / 2;
		int sy = attY - 50;
		// The clip is one tile wide and covers the 70 pixels above the cell's top edge.
		g.setClip(attX, attY - 70, this.tileWidth, 70);
		if (this.manaGainTimer > 5) {
			GraphicsUtil.drawOutlinedString(g, "+5", 0, 0, 255,
					255, 255, 255, cx, sy - 10 + this.manaGainTimer,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			GraphicsUtil.drawOutlinedString(g, "+5", 0, 0, 255,
					255, 255, 255, cx, sy - 5, Graphics.TOP | Graphics.HCENTER);
		}
		this.manaGainTimer--;
		// When the countdown ends, showManaGain is cleared, which lets the turn move on past the mana
		// animation.
		if (this.manaGainTimer == 0) {
			this.showManaGain = false;
		}
	}

	private void drawExpGain(Graphics g, int offsetX, int offsetY) {
		if (this.expGainTimer == 0) {
			this.expGainTimer = 19;
		}
		// The panel height is two font lines plus 10, and the panel is centred on posY. Example: a
		// 12-pixel font gives 34, so py = posY - 17 - offsetY. The panel starts 30 pixels left of
		// posX.
		int panelH = menuFont.getHeight() * 2 + 10;
		int px = this.posX - 30 - offsetX;

		int py = this.posY - panelH / 2 - offsetY;
		g.setClip(px, py, this.expBarImage.getWidth(), this.expBarImage.getHeight());
		g.drawImage(this.expBarImage, px, py,
				Graphics.TOP | Graphics.LEFT);
		// 红色文字，无描边
		g.setColor(255, 50, 50);
		// The value in expPanelValue is printed one font line plus 5 pixels below the panel top and
		// centred on posX.
		int textY = py + 5 + menuFont.getHeight();
		g.drawString(String.valueOf(this.expPanelValue),
				this.posX - offsetX, textY, Graphics.TOP | Graphics.HCENTER);
		this.expGainTimer--;
	}

	// 英雄面板滑入动画
	private void drawLevelUp(Graphics g) {
		// The timer is armed for 19 frames on the first call.
		if (this.levelUpTimer == 0) {
			this.levelUpTimer = 19;
		}
		int unitType = this.activeUnit.getType();
		Image heroImg = null;
		// The hero image is read from /hero<type>.png only when evolveReady is true, and it is read
		// once per type; later calls take it from heroImageCache.
		if (this.evolveReady) {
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
		int pw = this.levelUpImage.getWidth();
		int ph = this.levelUpImage.getHeight();
		int imgX = px - pw / 2;
		int y1 = py + 20;
		g.setClip(imgX, y1, pw, ph);
		// Frames 19 to 11 raise the panel by ph*(20-f)/10 using integer division. Example: ph 40
		// gives y1-4 at frame 19 and y1-36 at frame 11. Frames 10 to 1 hold the panel with its
		// bottom at y1, which is posY+20.
		if (this.levelUpTimer > 10) {
			g.setClip(imgX, y1 - ph * (20 - this.levelUpTimer) / 10, pw, ph);
			g.drawImage(this.levelUpImage, imgX,
					y1 - ph * (20 - this.levelUpTimer) / 10,
					Graphics.TOP | Graphics.LEFT);

		} else {
			g.setClip(imgX, y1 - ph, pw, ph);
			g.drawImage(this.levelUpImage, imgX, y1 - ph, Graphics.TOP | Graphics.LEFT);

		}
		this.levelUpTimer--;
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
			if (this.healthDelta < 0) {
				GraphicsUtil.drawOutlinedString(g, String.valueOf(this.healthDelta), 255, 255, 255,
						0, 0, 0, hpX, hpY - 10 + this.deltaTimer,
						Graphics.TOP | Graphics.HCENTER);

			} else {
				GraphicsUtil.drawOutlinedString(g, "+" + String.valueOf(this.healthDelta), 255, 255,
						255, 255, 0, 0, hpX, hpY - 10 + this.deltaTimer,
						Graphics.TOP | Graphics.HCENTER);
			}
		} else if (this.healthDelta < 0) {
			GraphicsUtil.drawOutlinedString(g, String.valueOf(this.healthDelta), 255, 255, 255, 0,
					0, 0, hpX, hpY - 5, Graphics.TOP | Graphics.HCENTER);

		} else {
			GraphicsUtil.drawOutlinedString(g, "+" + String.valueOf(this.healthDelta), 255, 255, 255,
					255, 0, 0, hpX, hpY - 5, Graphics.TOP | Graphics.HCENTER);
		}
		this.deltaTimer--;
	}

	private void drawIntro(final Graphics g) {
		// The first call arms 10 frames and rebuilds turnOrder the same way startNextTurn
		// does, except that no velocity is applied.
		if (goTimer == 0) {
			goTimer = 10;
			this.turnOrder.removeAllElements();
			int i;
			Walker unit;
			for (i = 0; i < this.units.size(); i++) {
				unit = (Walker) this.units.elementAt(i);
				insertScoreEntry(new int[] { unit.unitId, unit.getType(),
						unit.turnGauge.tens, unit.kind });
			}
		}
		if (goTimer > 0) {
			g.drawImage(this.goImage, AngelGameCanvas.screenWidth / 2, AngelGameCanvas.screenHeight / 2,
					Graphics.VCENTER | Graphics.HCENTER);
		}

		// The decrement comes before the test, so arming at 10 gives exactly ten drawn frames
		// before the phase changes.
		if (--goTimer == 0) {
			phase = PHASE_MOVE;
		}
	}

	private void prepareMoveTarget() {
		// The grid is built only after it has been nulled. markClimbable starts from the active
		// unit's tile with its base cost.
		if (moveRange == null) {
			moveRange = new boolean[rowCount][colCount];
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					moveRange[row][col] = false;
				}
			}
			markClimbable(activeUnit.tileX, activeUnit.tileY, activeUnit.getMoveRange());
		}
		if (phase == PHASE_COMBAT) {
			// Each step fires only on the frame when actionTimer equals the value. At 34 the
			// target from findBestMove moves the cursor; at 25 the move command runs.
			if (actionTimer == 34) {
				this.plannedMove = findBestMove();
				cursorTileX = this.plannedMove[0];
				cursorTileY = this.plannedMove[1];
				this.cursorStyle = 2;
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
		Vector menusName = this.activeUnit.getSkillNames();
		// 菜单花费点数
		int[] menusValue = this.activeUnit.getSkillCosts();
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
		g.setClip(menuX, menuY, this.attackBackground.getWidth(),
				this.attackBackground.getHeight());
		g.drawImage(this.attackBackground, menuX, menuY, Graphics.TOP | Graphics.LEFT);

		// Row i shows item i + menuScroll, and rows past the end of the list are skipped.
		for (i = 0; i < 3; i++) {
			if (i + this.menuScroll < menusName.size()) {
				// The selected row gets a 108-pixel highlight bar.
				if (i + this.menuScroll == skillIndex) {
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

	private void collectSkillTargets() {
		if (this.highlightCells == null) {
			this.highlightCells = new boolean[this.rowCount][this.colCount];
			for (int row = 0; row < this.rowCount; row++) {
				for (int col = 0; col < this.colCount; col++) {
					this.highlightCells[row][col] = false;
				}
			}
			// Reach is marked from the cursor cell, using the selected command's tertiary value.
			markReachable(this.highlightCells, this.cursorTileX,
					this.cursorTileY,
					this.activeUnit.getSkillArea(this.skillIndex));
			// The list is rebuilt only together with highlightCells, so both stay in step for the
			// same command.
			this.skillTargets.removeAllElements();
			Walker targetUnit;
			int cost;
			int row;
			// Commands 0x11 to 0x13 collect same-kind units and store their cost as a positive
			// value. All other commands collect units of a different kind and store the cost
			// clamped to at least 1 and negated; for example, 0 becomes -1 and 7 becomes -7.
			switch (this.activeUnit.getSkillId(this.skillIndex)) {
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
										cost = this.activeUnit.calcSkillAmount(
												this.skillIndex, targetUnit,
												this.activeUnit.tileX,
												this.activeUnit.tileY);
										if (row == this.cursorTileX
												&& col == this.cursorTileY) {
											// statDelta changes only when a collected unit stands
											// on the cursor cell; otherwise it keeps its previous
											// value.
											this.statDelta = cost;
										}
										this.skillTargets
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
										cost = this.activeUnit.calcSkillAmount(
												this.skillIndex, targetUnit,
												this.activeUnit.tileX,
												this.activeUnit.tileY);
										if (cost < 1) {
											cost = 1;
										}
										if (row == this.cursorTileX
												&& col == this.cursorTileY) {
											this.statDelta = -cost;
										}
										this.skillTargets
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

	private void prepareSkillTarget() {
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
					activeUnit.getSkillRange(skillIndex));
		}
		if (phase == PHASE_COMBAT) {
			// This step fires only on the frame when actionTimer equals 15.
			if (actionTimer == 15) {
				handleAttackCommand(5);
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
		// The anchor is the unit's position raised by getFrameHeight(); the four arrows sit in the
		// quadrants around that point.
		int y1 = this.activeUnit.posY
				- this.activeUnit.getFrameHeight();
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
	private void drawTargetConfirm(Graphics g) {
		g.setClip(0, 100, 10, 10);
		g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
		// The info card is drawn with a full-screen clip on every call.
		drawInfoCard(g, menuFont, 0, 0);
		// In combat, this step fires only on the frame when actionTimer equals 5, and the overlay
		// is not drawn at all.
		if (phase == PHASE_COMBAT) {
			if (actionTimer == 5) {
				handleCastKey(5);
			}
		} else {
			// 特效图为两帧横排，取单帧宽度
			int ow = this.selectEnemyImage.getWidth() / 2;
			int oh = this.selectEnemyImage.getHeight();
			int ox = this.skillTargetUnit.posX;
			int oy = this.skillTargetUnit.posY
					- this.skillTargetUnit.getFrameHeight() - oh;
			// Unit positions are world pixels, so the camera offset is applied here and undone
			// afterwards to leave later draws unshifted.
			g.translate(-cameraX, -cameraY);
			g.setClip(ox - ow / 2, oy, ow, oh);
			g.drawImage(this.selectEnemyImage, ox - ow / 2 - this.arrowFrame * ow,
					oy, Graphics.TOP | Graphics.LEFT);
			g.translate(cameraX, cameraY);
		}
	}

	/**
	 * 在屏幕中央显示当前单元的属性面板
	 *
	 * @param g Graphics
	 */
	private void drawStatusPanel(Graphics g) {
		// unitImages must already hold an Image[] for this type, and only element 0 is drawn.
		Image[] imgArray = (Image[]) unitImages.get(String.valueOf(this.activeUnit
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
		g.setClip(imageX, imageY, statPanelImage.getWidth(),
				statPanelImage.getHeight());
		g.drawImage(this.statPanelImage, imageX, imageY, Graphics.TOP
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
		g.drawString("生命值：" + String.valueOf(this.activeUnit.getMaxHp()),
				textX2, textY + menuFont.getHeight(), Graphics.TOP
						| Graphics.LEFT);
		g.drawString("魔法值：" + String.valueOf(this.activeUnit.getMaxMana()),
				textX2, textY + menuFont.getHeight() * 2, Graphics.TOP
						| Graphics.LEFT);
		g.drawString("经验值：" + String.valueOf(this.activeUnit.getExperience()),
				textX2, textY + menuFont.getHeight() * 3, Graphics.TOP
						| Graphics.LEFT);

		g.drawString("物理攻击力："
				+ String.valueOf(this.activeUnit.getAttack()), textX, textY2, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("魔法攻击力：" + String.valueOf(this.activeUnit.getMagicAttack()),

				textX, textY2 + menuFont.getHeight(), Graphics.TOP
						| Graphics.LEFT);
		g.drawString("物理防御力：" + String.valueOf(this.activeUnit.getDefense()),
				textX, textY2 + menuFont.getHeight() * 2, Graphics.TOP
						| Graphics.LEFT);
		g.drawString("魔法防御力："
				+ String.valueOf(this.activeUnit.getMagicDefense()), textX, textY2
				+ menuFont.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
		// The font saved before the text is restored.
		g.setFont(gp2);
		g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
		g.drawImage(this.backImage, 0, AngelGameCanvas.screenHeight, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	/*
	 * Keeps the state of a grid battle and draws its overlays with MIDP Graphics: a sliding four-row
	 * command panel for the active unit and a three-entry pause menu. Units are held twice, in
	 * unitsById keyed by the decimal string of unitId and in the units Vector, while cellIds maps
	 * each [tileX][tileY] cell to a unitId or -1. rebuildGrid refreshes cellIds from the table and
	 * rebuildUnitList refills the Vector from cellIds, so after units move or die they run in that
	 * order. sortUnit keeps the Vector ordered by tileX then tileY as single units move.
	 * updateReachability, addMoveActions and findPath build per-turn movement data on the same
	 * rowCount by colCount grid, with move records appended to moveActions.
	 */

/**
 * Draws the compact command panel shown when a unit is selected.
 */
private void drawCommandPanel(Graphics graphics, int panelSlide, boolean[] stateFlags) {
	// Non-negative offsets count in from the right edge; negative ones start 70 px in and move
	// right as the value falls. With a 240 px screen, 40 gives x 200 and -20 gives x 190.
	int panelX = panelSlide >= 0 ? AngelGameCanvas.screenWidth - panelSlide : AngelGameCanvas.screenWidth - 70 - panelSlide;
	int panelY = (AngelGameCanvas.screenHeight - this.commandFrameImage.getHeight()) / 4;
	// Visible only while x is within 90 px of the right edge and not at it: 0 hides the panel (x
	// 240), and so do offsets above 90 or at or below -70.
	if (panelX >= AngelGameCanvas.screenWidth || panelX < AngelGameCanvas.screenWidth - 90) {
		return;
	}

	// Row background: index 0 for the chosen enabled row, 1 for other enabled rows, 2 for disabled
	// rows.
	Image[] statusFrames = {this.chosenCommandImage, this.optionalCommandImage, this.excludedCommandImage};
	Image[] slotFrames = {this.commandMoveImage, this.commandAttackImage, this.commandStopImage, this.commandStatusImage};
	Image[] iconFrames = {this.wordMoveImage, this.wordAttackImage, this.wordStopImage, this.wordStatusImage};
	// Pairs of x, y for rows 0 to 3, spaced 26 px apart from 9 px below the panel top; slotDrawX
	// holds the same rows shifted 2 px right and down.
	int[] iconDrawX = {panelX + 18, panelY + 9, panelX + 18, panelY + 35, panelX + 18, panelY + 61, panelX + 18, panelY + 87};
	int[] slotDrawX = {panelX + 20, panelY + 11, panelX + 20, panelY + 37, panelX + 20, panelY + 63, panelX + 20, panelY + 89};
	// MIDP setClip replaces the clip rather than narrowing it, so each row below resets its own
	// clip, sized from statusFrames[0], before drawing.
	graphics.setClip(panelX, panelY, this.commandFrameImage.getWidth(), this.commandFrameImage.getHeight());
	graphics.drawImage(this.commandFrameImage, panelX, panelY, 0);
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
			GraphicsUtil.drawOutlinedString(graphics, this.commandLabels[0], 0xFF, 0xFF, 0x00, 0, 0, 0, iconDrawX[0] + 17, iconDrawX[1] + 2, 20);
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
			GraphicsUtil.drawOutlinedString(graphics, this.commandLabels[1], 0xFF, 0xFF, 0x00, 0, 0, 0, iconDrawX[2] + 17, iconDrawX[3] + 2, 20);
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
			GraphicsUtil.drawOutlinedString(graphics, this.commandLabels[2], 0xFF, 0xFF, 0x00, 0, 0, 0, iconDrawX[4] + 17, iconDrawX[5] + 2, 20);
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
			GraphicsUtil.drawOutlinedString(graphics, this.commandLabels[3], 0xFF, 0xFF, 0x00, 0, 0, 0, iconDrawX[6] + 17, iconDrawX[7] + 2, 20);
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
 * Draws the command panel for activeUnit with its commandEnabled flags as the per-row enabled flags, and nothing
 * when no unit is active; the given font is set only for the call and the previous one restored.
 */
private void drawHud(Graphics graphics, Font font) {
	Font originalFont = graphics.getFont();
	graphics.setFont(font);

	if (this.activeUnit != null) {
		// Only actionState -1 keeps the offset's sign; panelSlide 40 gives x W-40 here but W-30 in
		// any other state, since -40 takes the 70 px branch.
		if (this.actionState == -1) {
			drawCommandPanel(graphics, this.panelSlide, this.activeUnit.commandEnabled);
		} else {
			drawCommandPanel(graphics, -this.panelSlide, this.activeUnit.commandEnabled);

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
	int menuW=dialogImage.getWidth();
	int menuH=dialogImage.getHeight();
	
	graphics.setClip(
			(AngelGameCanvas.screenWidth - menuW) / 2, 50, menuW, menuH);
	graphics.drawImage(dialogImage, (AngelGameCanvas.screenWidth - menuW) / 2,
			50, 0);
	for (int i = 0; i < pauseMenuLabels.length; i++) {
		if (i == menuIndex) {
			graphics.setClip(
					(AngelGameCanvas.screenWidth - menuW) / 2, 50, menuW, menuH);
			// The highlight is filled before the label is drawn, so the text lands on top of it.
			graphics.setColor(0xe5a656);
			graphics.fillRect((AngelGameCanvas.screenWidth - menuW) / 2 + 4, 50 + 8 + menuFont.getHeight() * i,
					menuW - 8, menuFont.getHeight() + 1);
		}
		
		graphics.setClip(
				(AngelGameCanvas.screenWidth - menuW) / 2, 50, menuW, menuH);
		graphics.setColor(0, 0, 0);

		// Centring on the screen's middle matches the box's centre, since the box is placed at
		// (screenWidth - menuW) / 2.
		graphics.drawString(pauseMenuLabels[i], AngelGameCanvas.screenWidth / 2, 50 + 10 + menuFont.getHeight() * i,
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
// Only health exactly 0 counts; the key is rebuilt from unitId to match how the table is
// keyed.
if(temp.health==0){
 
key=String.valueOf(temp.unitId);	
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
	sortDirections.addElement(new int[]{unit.getSideSign()});
	sortQueue.addElement(unit);

	// Covers every pair ever queued, not only the new one, so units from earlier calls are checked
	// again against current positions.
	for(int i=0;i<sortDirections.size();i++){
		int[] temp=(int[])sortDirections.elementAt(i);
		Walker temp2=(Walker) sortQueue.elementAt(i);
		 
		// Looked up fresh because earlier passes may already have shifted this unit.
		int index2=units.indexOf(temp2);
		// A queued unit that has left the list since (it fell or was removed) is not put back.
		if(index2==-1){
			continue;}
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
	    		 if(!flag2){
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
	    	if(!flag3){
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
		  		cellIds[temp.tileX][temp.tileY]=temp.unitId;	
			}
}
// passable cells: the base mask with cells held by the other side blocked
private void updateReachability(){
	// A fresh array each call, so marks from an earlier active unit never carry over.
	passable=new boolean[this.rowCount][this.colCount];
	//copy
	for(int i=0;i<rowCount;i++){
		for(int j=0; j<colCount;j++){
			passable[i][j]=walkableMask[i][j];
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
	// and 3, the codes queued are 4, 24 and 20. Each record is {10, unitId, code, step[2], 1}.
	if(heightMap[temp[0]][temp[1]]==heightMap[oldx][oldy]){
		moveActions.addElement(new int[]{10,activeUnit.unitId,4,temp[2],1});	
		}
	 if(heightMap[temp[0]][temp[1]]<heightMap[oldx][oldy]){
			moveActions.addElement(new int[]{10,activeUnit.unitId,24,temp[2],1});	
		}
	 
	 if(heightMap[temp[0]][temp[1]]>heightMap[oldx][oldy]){
		moveActions.addElement(new int[]{10,activeUnit.unitId,20,temp[2],1});	
		}
	 
	 // Moves the reference cell on, so each step is compared with the one before it, not with the
	 // start.
	 oldx=temp[0];
	 oldy= temp[1];
	}
	
}

/**
 * Returns an empty Vector when findPath gives null; otherwise collectSteps fills it using the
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
	 
	  // The same distance grid goes to findPath and then to collectSteps; camx and camy come
	  // before x and y in this call.
	  int[] resultt=findPath(distance, camx, camy, x, y); 
	if(resultt==null){return result;}
		int steps=resultt[0];
		// The x, y arguments become the pair handed to collectSteps, together with the flag true.
		movelist[0]=x;
		movelist[1]=y;
	collectSteps(result,distance, steps, movelist, true, new int[]{resultt[1],resultt[2]});
	return result;
}

	/*
	 * Keeps the battle map's state: heights, passability, the unit id in each cell and the units by
	 * id. It also draws the screens that show that state each frame. findPath floods a [col][row]
	 * distance map out from a source until it reaches a cell next to the destination. collectSteps
	 * then walks the same map back from a cursor cell and lists each step with a direction code, so it
	 * needs the distances findPath wrote. The two card methods read the unit under
	 * cursorTileX/cursorTileY through cellIds and unitsById, then draw its portrait, HP/MP bars,
	 * numbers and stat delta. The timed screens count down one frame per call and, when done, change
	 * phase or the static AngelGameCanvas fields.
	 */

/**
 * The static fields passable, heroStats and unitImages are shared by every Scene, so
 * changing them in one instance affects all of them.
 */

    // ======================== Pathfinding ========================

    /**
     * Breadth-first search over the distance map: returns [distance, col, row] of a
     * reached cell next to the destination. Returns null if source and destination
     * are the same.
     */
    private int[] findPath(int[][] dist, int srcCol, int srcRow, int destCol, int destRow) {
        // Same cell means no step is needed, so callers must handle the null.
        if (srcCol == destCol && srcRow == destRow) return null;

        // The caller fills dist first. Every cell the flood may reach must hold a value larger
        // than any step it will get, since a neighbour is taken only when its distance exceeds
        // step + 1.
        dist[srcCol][srcRow] = 0;
        int step = 0;

        // Each pass handles the cells whose distance equals step and labels their open neighbours
        // step + 1, so cells are reached in order of distance. The loop ends only by a return, so
        // the destination or a cell next to it must be reachable.
        while (true) {
            for (int col = 0; col < colCount; col++) {
                for (int row = 0; row < rowCount; row++) {
                    if (dist[col][row] != step) continue;

                    // Neighbor at col - 1
                    if (col > 0
                            && passable[col - 1][row]
                            && Math.abs(heightMap[col - 1][row] - heightMap[col][row]) <= elevation
                            && dist[col - 1][row] > step + 1) {
                        // A neighbour counts only if it is on the map and passable. Its height
                        // must differ from the current cell's by at most elevation, and it must
                        // not already hold an equal or lower distance.
                        int dx = destCol - (col - 1);
                        int dy = destRow - row;

                        // The neighbour is the destination itself, so the current cell at distance
                        // step is returned as the last cell before it. Example: source (0,0) and
                        // destination (1,0) on flat ground give {0, 0, 0}.
                        if (Math.abs(dx) + Math.abs(dy) == 0) {
                            return new int[]{step, col, row};
                        }

                        dist[col - 1][row] = step + 1;
                        // Otherwise the neighbour is returned when it touches the destination and
                        // the climb onto the destination also stays within elevation. Example:
                        // source (0,0), destination (2,0), flat and open: step 0 labels (1,0) with
                        // 1 and returns {1, 1, 0}.
                        if (Math.abs(dx) + Math.abs(dy) == 1
                                && Math.abs(heightMap[col - 1][row] - heightMap[destCol][destRow]) <= elevation) {
                            return new int[]{step + 1, col - 1, row};
                        }
                    }

                    // Neighbor at col + 1
                    if (col < colCount - 1
                            && passable[col + 1][row]
                            && Math.abs(heightMap[col + 1][row] - heightMap[col][row]) <= elevation
                            && dist[col + 1][row] > step + 1) {
                        // The same tests, mirrored for the neighbour at col + 1.
                        int dx = destCol - (col + 1);
                        int dy = destRow - row;

                        if (Math.abs(dx) + Math.abs(dy) == 0) {
                            return new int[]{step, col, row};
                        }

                        dist[col + 1][row] = step + 1;
                        if (Math.abs(dx) + Math.abs(dy) == 1
                                && Math.abs(heightMap[col + 1][row] - heightMap[destCol][destRow]) <= elevation) {
                            return new int[]{step + 1, col + 1, row};
                        }
                    }

                    // Neighbor at row - 1
                    if (row > 0
                            && passable[col][row - 1]
                            && Math.abs(heightMap[col][row - 1] - heightMap[col][row]) <= elevation
                            && dist[col][row - 1] > step + 1) {
                        // The same tests for the neighbour at row - 1.
                        int dx = destCol - col;
                        int dy = destRow - (row - 1);

                        if (Math.abs(dx) + Math.abs(dy) == 0) {
                            return new int[]{step, col, row};
                        }

                        dist[col][row - 1] = step + 1;
                        if (Math.abs(dx) + Math.abs(dy) == 1
                                && Math.abs(heightMap[col][row - 1] - heightMap[destCol][destRow]) <= elevation) {
                            return new int[]{step + 1, col, row - 1};
                        }
                    }

                    // Neighbor at row + 1
                    if (row < rowCount - 1
                            && passable[col][row + 1]
                            && Math.abs(heightMap[col][row + 1] - heightMap[col][row]) <= elevation
                            && dist[col][row + 1] > step + 1) {
                        // The same tests for row + 1. Neighbours are tried in the order col - 1,
                        // col + 1, row - 1, row + 1, and cells col by col, which decides the
                        // result when several cells touch the destination at equal distance.
                        int dx = destCol - col;
                        int dy = destRow - (row + 1);

                        if (Math.abs(dx) + Math.abs(dy) == 0) {
                            return new int[]{step, col, row};
                        }

                        dist[col][row + 1] = step + 1;
                        if (Math.abs(dx) + Math.abs(dy) == 1
                                && Math.abs(heightMap[col][row + 1] - heightMap[destCol][destRow]) <= elevation) {
                            return new int[]{step + 1, col, row + 1};
                        }
                    }
                }
            }
            // No match at this distance, so the frontier moves out one. Cells labelled in this
            // pass hold step + 1 and wait for the next pass.
            step++;
        }
    }

    /**
     * Walks the distance map down from the cursor cell, adding [col, row, direction]
     * entries to 'result' for each step.
     */
    private void collectSteps(Vector result, int[][] dist, int step, int[] cursor, boolean isFirstIteration, int[] startPos) {
        // If first iteration, adjust step and compute direction at destination
        if (isFirstIteration && step != 0) {
            // On the first call an entry for startPos is added, its direction taken from cursor to
            // startPos. startPos then becomes the cursor and the wanted distance drops by one.
            // With step 0 this part is skipped.
            int dx = startPos[0] - cursor[0];
            int dy = startPos[1] - cursor[1];

            // Direction codes: 3 when the entry has a higher col than the cursor, 2 a lower col, 1
            // a higher row, 0 a lower row. If startPos is not a direct neighbour, several tests
            // can hold and each adds its own entry.
            if (dx > 0) {
                result.addElement(new int[]{startPos[0], startPos[1], 3});
            }
            if (dx < 0) {
                result.addElement(new int[]{startPos[0], startPos[1], 2});
            }
            if (dy > 0) {
                result.addElement(new int[]{startPos[0], startPos[1], 1});
            }
            if (dy < 0) {
                result.addElement(new int[]{startPos[0], startPos[1], 0});
            }
            // cursor is the caller's array and is overwritten in place as the walk proceeds.
            cursor[0] = startPos[0];
            cursor[1] = startPos[1];
            step--;
        }

        // The scan is row by row, so when several neighbours share the wanted distance, the lowest
        // row wins, then the lowest col.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (dist[col][row] != step) continue;

                int dx = col - cursor[0];
                int dy = row - cursor[1];
                // Only a direct neighbour of the cursor whose distance is exactly step continues
                // the walk; if there is none, nothing is added and the walk stops.
                if (Math.abs(dx) + Math.abs(dy) != 1) continue;

                if (dx > 0) {
                    result.addElement(new int[]{col, row, 3});
                }
                if (dx < 0) {
                    result.addElement(new int[]{col, row, 2});
                }
                if (dy > 0) {
                    result.addElement(new int[]{col, row, 1});
                }
                if (dy < 0) {
                    result.addElement(new int[]{col, row, 0});
                }

                // Recurses one step nearer the source until step 0, whose cell is added last, so
                // recursion depth follows path length. Example: distances (0,0)=0, (1,0)=1, cursor
                // (2,0), step 1 adds {1,0,2} then {0,0,2}.
                if (step != 0) {
                    cursor[0] = col;
                    cursor[1] = row;
                    collectSteps(result, dist, step - 1, cursor, false, null);
                }
                // Returning after the first match takes exactly one cell per distance.
                return;
            }
        }
    }

    // ======================== Info card ========================

    /**
     * Draws the info card of the unit under the cursor, sized by the card image,
     * together with the signed stat value.
     */
    private void drawInfoCard(Graphics g, Font font, int xOffset, int yOffset) {
        // With no map or an empty cell under the cursor, nothing is drawn and the font is left
        // unchanged.
        if (cellIds == null) return;
        int unitId = cellIds[cursorTileX][cursorTileY];
        if (unitId == -1) return;

        // The id must have an entry in unitsById, since unit is used without a null check.
        Walker unit = (Walker) unitsById.get(String.valueOf(unitId));
        // The caller's font is put back at the end, but the clip is left as the last setClip made
        // it.
        Font oldFont = g.getFont();
        g.setFont(font);

        int cardW = battleBarImage.getWidth();
        int cardH = battleBarImage.getHeight();
        int cardX = xOffset;
        // The card's bottom edge sits yOffset pixels above the screen bottom. The HP and MP rows
        // below are measured from the screen bottom alone, so they do not move with yOffset.
        int cardY = AngelGameCanvas.screenHeight - yOffset - cardH;
        int portraitX = cardX - 1;
        // This works out to screenHeight - yOffset - 30 whatever the card image height.
        int portraitY = AngelGameCanvas.screenHeight - yOffset - 56 + 26;
        int barX = cardX + 64;
        int hpY = AngelGameCanvas.screenHeight - 23;
        int mpTextX = barX;
        int mpY = AngelGameCanvas.screenHeight - 12;
        int hpBarX = cardX + 55;
        int hpBarY = AngelGameCanvas.screenHeight - 20;
        int mpBarX = hpBarX;
        int mpBarY = AngelGameCanvas.screenHeight - 9;

        // Draw portrait icon
        Image[] icon = (Image[]) unitImages.get(String.valueOf(unit.getType()));
        // Anchor 36 is BOTTOM|LEFT, so the portrait's bottom-left corner sits at (portraitX,
        // portraitY). A portrait over 44 pixels in either direction gets a clip equal to its own
        // rectangle; smaller ones keep the current clip.
        if (icon[0].getWidth() > 44 || icon[0].getHeight() > 44) {
            g.setClip(portraitX, portraitY - icon[0].getHeight(), icon[0].getWidth(), icon[0].getHeight());
        }
        g.drawImage(icon[0], portraitX, portraitY, 36);

        // Set clip to card area and draw card background
        g.setClip(xOffset, AngelGameCanvas.screenHeight - yOffset - cardH, cardW, cardH);
        g.drawImage(battleBarImage, cardX, cardY, 0);
        g.setClip(xOffset, AngelGameCanvas.screenHeight - yOffset - cardH, cardW, cardH);

        // HP bar fill level
        int hpRatio = (unit.health * 10) / unit.getMaxHp();
        // hpRatio is health in tenths of getMaxHp(), which serves as the HP maximum, truncated
        // by integer division; a zero maximum throws ArithmeticException. Example: health 37 of 80
        // gives 370 / 80 = 4.
        switch (hpRatio) {
            case 0: g.setClip(hpBarX, hpBarY, barImage.getWidth(), barImage.getHeight() >> 1); break;
            // Each tenth moves the clip 5 pixels right, so the overlay covers the bar only from 5
            // * hpRatio on, within half the image height. Case 4 clips from hpBarX + 20.
            case 1: g.setClip(hpBarX + 5, hpBarY, barImage.getWidth() - 5, barImage.getHeight() >> 1); break;
            case 2: g.setClip(hpBarX + 10, hpBarY, barImage.getWidth() - 10, barImage.getHeight() >> 1); break;
            case 3: g.setClip(hpBarX + 15, hpBarY, barImage.getWidth() - 15, barImage.getHeight() >> 1); break;
            case 4: g.setClip(hpBarX + 20, hpBarY, barImage.getWidth() - 20, barImage.getHeight() >> 1); break;
            case 5: g.setClip(hpBarX + 25, hpBarY, barImage.getWidth() - 25, barImage.getHeight() >> 1); break;
            case 6: g.setClip(hpBarX + 30, hpBarY, barImage.getWidth() - 30, barImage.getHeight() >> 1); break;
            case 7: g.setClip(hpBarX + 35, hpBarY, barImage.getWidth() - 35, barImage.getHeight() >> 1); break;
            case 8: g.setClip(hpBarX + 40, hpBarY, barImage.getWidth() - 40, barImage.getHeight() >> 1); break;
            case 9: g.setClip(hpBarX + 45, hpBarY, barImage.getWidth() - 45, barImage.getHeight() >> 1); break;
            // A full bar gets an empty clip, and below it nothing is drawn.
            case 10: g.setClip(0, 0, 0, 0); break;
        }
        // Values above 10, such as health over the maximum, match no case, so the clip stays on
        // the card and the whole image is drawn.
        if (hpRatio != 10) {
            g.drawImage(barImage, hpBarX, hpBarY, 0);
        }

        // MP bar fill level
        int mpRatio = (unit.mana * 10) / unit.getMaxMana();
        // Same scheme for mana, measured against getMaxMana(), which serves as the MP maximum.
        switch (mpRatio) {
            case 0: g.setClip(mpBarX, mpBarY, barImage.getWidth(), barImage.getHeight() >> 1); break;
            case 1: g.setClip(mpBarX + 5, mpBarY, barImage.getWidth() - 5, barImage.getHeight() >> 1); break;
            case 2: g.setClip(mpBarX + 10, mpBarY, barImage.getWidth() - 10, barImage.getHeight() >> 1); break;
            case 3: g.setClip(mpBarX + 15, mpBarY, barImage.getWidth() - 15, barImage.getHeight() >> 1); break;
            case 4: g.setClip(mpBarX + 20, mpBarY, barImage.getWidth() - 20, barImage.getHeight() >> 1); break;
            case 5: g.setClip(mpBarX + 25, mpBarY, barImage.getWidth() - 25, barImage.getHeight() >> 1); break;
            case 6: g.setClip(mpBarX + 30, mpBarY, barImage.getWidth() - 30, barImage.getHeight() >> 1); break;
            case 7: g.setClip(mpBarX + 35, mpBarY, barImage.getWidth() - 35, barImage.getHeight() >> 1); break;
            case 8: g.setClip(mpBarX + 40, mpBarY, barImage.getWidth() - 40, barImage.getHeight() >> 1); break;
            case 9: g.setClip(mpBarX + 45, mpBarY, barImage.getWidth() - 45, barImage.getHeight() >> 1); break;
            case 10: g.setClip(0, 0, 0, 0); break;
        }
        if (10 != mpRatio) {
            // Drawing half the image height higher lines its lower half up with the clip at
            // mpBarY.
            g.drawImage(barImage, mpBarX, mpBarY - (barImage.getHeight() >> 1), 0);
        }

        // HP numbers, color 1 when below a quarter of the maximum
        int hpColor = unit.health < (unit.getMaxHp() >> 2) ? 1 : 0;
        // Example: a maximum of 80 >> 2 gives 20, so health 19 uses colour 1 and 20 uses colour 0.
        GraphicsUtil.drawSlash(g, hpColor, cardX, cardY);

        // The current value is right-aligned by digit count at about 6 pixels a digit: 7 starts at
        // barX + 12, 45 at barX + 6, 120 at barX + 1.
        if (unit.health < 10) {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 12, hpY);
        } else if (unit.health >= 10 && unit.health < 100) {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 6, hpY);
        } else {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 1, hpY);
        }

        // The maximum starts at barX + 32 below 100 and at barX + 26 from 100 up, so three digits
        // shift left.
        if (unit.getMaxHp() < 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxHp(), hpColor, barX + 30 + 2, hpY);
        } else if (unit.getMaxHp() >= 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxHp(), hpColor, barX + 24 + 2, hpY);
        }

        // MP numbers, color 1 when below a quarter of the maximum
        int mpColor = unit.mana < (unit.getMaxMana() >> 2) ? 1 : 0;
        // The MP marker sits 18 pixels below the HP one, and its numbers follow the same alignment
        // rules.
        GraphicsUtil.drawSlash(g, mpColor, cardX, cardY + 18);

        if (unit.mana < 10) {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 12, mpY);
        } else if (unit.mana >= 10 && unit.mana < 100) {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 6, mpY);
        } else {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 1, mpY);
        }

        if (unit.getMaxMana() < 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxMana(), mpColor, mpTextX + 30 + 2, mpY);
        } else if (unit.getMaxMana() >= 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxMana(), mpColor, mpTextX + 24 + 2, mpY);
        }

        // Icon positions
        int infoIconX = cardX + 141;
        int infoIconY = cardY + 8;
        int damageIconX = cardX + 124;
        int damageIconY = cardY + 13;

        // Resets to the card clip so the stat icon and number are cut to the card rather than to
        // the last bar clip.
        g.setClip(xOffset, AngelGameCanvas.screenHeight - yOffset - cardH, cardW, cardH);

        // A negative statDelta shows powImage and its absolute value in colour 1. Zero or
        // positive shows healImage and the value in colour 0. Both print at (cardX + 148, cardY +
        // 18).
        if (Math.abs(statDelta) < 10) {
            if (statDelta < 0) {
                // Anchor 20 is TOP|LEFT.
                g.drawImage(powImage, infoIconX, infoIconY, 20);
                GraphicsUtil.drawNumber(g, -statDelta, 1, cardX + 27 + 121, cardY + 18);
            } else {
                g.drawImage(healImage, damageIconX, damageIconY, 20);
                GraphicsUtil.drawNumber(g, statDelta, 0, cardX + 27 + 121, cardY + 18);
            }
        } else if (statDelta < 0) {
            g.drawImage(powImage, infoIconX, infoIconY, 20);
            GraphicsUtil.drawNumber(g, -statDelta, 1, cardX + 27 + 121, cardY + 18);
        } else {
            g.drawImage(healImage, damageIconX, damageIconY, 20);
            GraphicsUtil.drawNumber(g, statDelta, 0, cardX + 27 + 121, cardY + 18);
        }

        g.setFont(oldFont);
    }

    // ======================== Text screen ========================

    /**
     * Draws the story text centered on a black screen with a fade effect.
     */
    private void drawEnding(Graphics g) {
        // A timer of 0 means not started, so the first call sets 120 frames; once it is back at 0,
        // a later call starts over.
        if (introTimer == 0) {
            introTimer = 120;
        }

        g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
        g.setFont(menuFont);

        if (lines == null) {
            // Wrapped once to 140 pixels and kept in lines, so a later change to AngelGameCanvas.endingText is
            // not picked up while lines is set.
            lines = GraphicsUtil.wrapText(AngelGameCanvas.endingText, menuFont, 140, "");
        }

        // Centres the 140-pixel column across the screen, and the block vertically from line count
        // times font height.
        int textX = (AngelGameCanvas.screenWidth - 140) / 2;
        int lineHeight = menuFont.getHeight();
        int textY = (AngelGameCanvas.screenHeight - lines.size() * lineHeight) / 2;

        for (int i = 0; i < lines.size(); i++) {
            // Fade in/out effect
            if (introTimer <= 30) {
                g.setColor(introTimer * 5, introTimer * 5, introTimer * 5);
            } else if (introTimer >= 90) {
                g.setColor((120 - introTimer) * 5, (120 - introTimer) * 5, (120 - introTimer) * 5);
            } else {
                g.setColor(255, 255, 255);
            }
            g.drawString((String) lines.elementAt(i), textX, textY + lineHeight * i, 0);
        }

        // One frame per call; when the count reaches 0, resetGame runs in this same call.
        introTimer--;
        if (introTimer == 0) {
            resetGame();
        }
    }

    // Moves to the next stage, or to phase 8 after stage 9.
    private void advanceStage() {
        // AngelGameCanvas.level serves as the stage counter, and 9 is where it stops.
        if (AngelGameCanvas.level == 9) {
            phase = 8;
        } else {
            // All changes go to static AngelGameCanvas fields, so they act on whatever reads them next rather
            // than on this Scene.
            AngelGameCanvas.level++;
            AngelGameCanvas.gameState = 4;
            AngelGameCanvas.mapLoader = null;
            AngelGameCanvas.loadProgress = 0;
            AngelGameCanvas.saveRequested = true;
        }
    }

    // ======================== Intro / Outro screens ========================

    private void drawVictory(Graphics g) {
        // Same zero-means-idle timer as drawEnding, here with 60 frames. Both use introTimer, so
        // running both would interleave one countdown.
        if (introTimer == 0) {
            introTimer = 60;
        }

        g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
        // Anchor 3 is HCENTER|VCENTER, which centres the image on the screen.
        g.drawImage(winImage, AngelGameCanvas.screenWidth / 2, AngelGameCanvas.screenHeight / 2, 3);

        introTimer--;
        // On the last frame phase becomes 9, a reset is requested and ending the turn is switched
        // off.
        if (introTimer == 0) {
            scriptReady = true;
            phase = 9;
            canEndTurn = false;
        }
    }

    private void drawGameOver(Graphics g) {
        // Uses its own outroTimer, so it does not share a countdown with the intro or credits.
        if (outroTimer == 0) {
            outroTimer = 60;
        }

        g.setClip(0, 0, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
        g.drawImage(gameOverImage, AngelGameCanvas.screenWidth / 2, AngelGameCanvas.screenHeight / 2, 3);

        outroTimer--;
        // When the outro ends the game state becomes 2 with the loader reset, and the static
        // heroStats is emptied for every Scene.
        if (outroTimer == 0) {
            AngelGameCanvas.gameState = 2;
            AngelGameCanvas.mapLoader = null;
            AngelGameCanvas.loadProgress = 0;
            heroStats.clear();
        }
    }

    // ======================== Info card (fixed size) ========================

    /**
     * Draws the info card of the unit under the cursor in a fixed 176x56 frame.
     */
    private void drawPortrait(Graphics g, Font font, int xOffset, int yOffset) {
        // Same lookup and the same null and missing-unit rules as drawInfoCard.
        if (cellIds == null) return;
        int unitId = cellIds[cursorTileX][cursorTileY];
        if (unitId == -1) return;

        Walker unit = (Walker) unitsById.get(String.valueOf(unitId));
        Font oldFont = g.getFont();
        g.setFont(font);

        int cardX = xOffset;
        // Height is fixed at 56, so the bottom edge sits yOffset above the screen bottom whatever
        // statusBarImage's size. portraitY, cardY + 26, lands where drawInfoCard puts it.
        int cardY = AngelGameCanvas.screenHeight - yOffset - 56;
        int portraitX = cardX - 1;
        int portraitY = cardY + 26;
        int barX = cardX + 64;
        int hpY = AngelGameCanvas.screenHeight - 23;
        int mpTextX = barX;
        int mpY = AngelGameCanvas.screenHeight - 12;
        int hpBarX = cardX + 55;
        int hpBarY = AngelGameCanvas.screenHeight - 20;
        int mpBarX = hpBarX;
        int mpBarY = AngelGameCanvas.screenHeight - 9;

        // Draw portrait icon
        Image[] icon = (Image[]) unitImages.get(String.valueOf(unit.getType()));
        if (icon[0].getWidth() > 44 || icon[0].getHeight() > 44) {
            g.setClip(portraitX, portraitY - icon[0].getHeight(), icon[0].getWidth(), icon[0].getHeight());
        }
        g.drawImage(icon[0], portraitX, portraitY, 36);

        // Set clip to card area (176x56) and draw card background
        g.setClip(xOffset, AngelGameCanvas.screenHeight - yOffset - 56, 176, 56);
        // The 176x56 clip cuts statusBarImage to that frame whatever its own size.
        g.drawImage(statusBarImage, cardX, cardY, 0);
        g.setClip(xOffset, AngelGameCanvas.screenHeight - yOffset - 56, 176, 56);

        // HP bar fill level
        int hpRatio = (unit.health * 10) / unit.getMaxHp();
        // Bars follow drawInfoCard's tenths scheme: 5 pixels per tenth, an empty clip at 10, and
        // the whole image above 10.
        switch (hpRatio) {
            case 0: g.setClip(hpBarX, hpBarY, barImage.getWidth(), barImage.getHeight() >> 1); break;
            case 1: g.setClip(hpBarX + 5, hpBarY, barImage.getWidth() - 5, barImage.getHeight() >> 1); break;
            case 2: g.setClip(hpBarX + 10, hpBarY, barImage.getWidth() - 10, barImage.getHeight() >> 1); break;
            case 3: g.setClip(hpBarX + 15, hpBarY, barImage.getWidth() - 15, barImage.getHeight() >> 1); break;
            case 4: g.setClip(hpBarX + 20, hpBarY, barImage.getWidth() - 20, barImage.getHeight() >> 1); break;
            case 5: g.setClip(hpBarX + 25, hpBarY, barImage.getWidth() - 25, barImage.getHeight() >> 1); break;
            case 6: g.setClip(hpBarX + 30, hpBarY, barImage.getWidth() - 30, barImage.getHeight() >> 1); break;
            case 7: g.setClip(hpBarX + 35, hpBarY, barImage.getWidth() - 35, barImage.getHeight() >> 1); break;
            case 8: g.setClip(hpBarX + 40, hpBarY, barImage.getWidth() - 40, barImage.getHeight() >> 1); break;
            case 9: g.setClip(hpBarX + 45, hpBarY, barImage.getWidth() - 45, barImage.getHeight() >> 1); break;
            case 10: g.setClip(0, 0, 0, 0); break;
        }
        if (hpRatio != 10) {
            g.drawImage(barImage, hpBarX, hpBarY, 0);
        }

        // MP bar fill level
        int mpRatio = (unit.mana * 10) / unit.getMaxMana();
        switch (mpRatio) {
            case 0: g.setClip(mpBarX, mpBarY, barImage.getWidth(), barImage.getHeight() >> 1); break;
            case 1: g.setClip(mpBarX + 5, mpBarY, barImage.getWidth() - 5, barImage.getHeight() >> 1); break;
            case 2: g.setClip(mpBarX + 10, mpBarY, barImage.getWidth() - 10, barImage.getHeight() >> 1); break;
            case 3: g.setClip(mpBarX + 15, mpBarY, barImage.getWidth() - 15, barImage.getHeight() >> 1); break;
            case 4: g.setClip(mpBarX + 20, mpBarY, barImage.getWidth() - 20, barImage.getHeight() >> 1); break;
            case 5: g.setClip(mpBarX + 25, mpBarY, barImage.getWidth() - 25, barImage.getHeight() >> 1); break;
            case 6: g.setClip(mpBarX + 30, mpBarY, barImage.getWidth() - 30, barImage.getHeight() >> 1); break;
            case 7: g.setClip(mpBarX + 35, mpBarY, barImage.getWidth() - 35, barImage.getHeight() >> 1); break;
            case 8: g.setClip(mpBarX + 40, mpBarY, barImage.getWidth() - 40, barImage.getHeight() >> 1); break;
            case 9: g.setClip(mpBarX + 45, mpBarY, barImage.getWidth() - 45, barImage.getHeight() >> 1); break;
            case 10: g.setClip(0, 0, 0, 0); break;
        }
        if (10 != mpRatio) {
            g.drawImage(barImage, mpBarX, mpBarY - (barImage.getHeight() >> 1), 0);
        }

        // HP numbers (positioned at cardY + 18 for wide view)
        int hpColor = unit.health < (unit.getMaxHp() >> 2) ? 1 : 0;
        // The marker is 18 pixels lower than drawInfoCard's, while the numbers keep the same
        // screen-bottom rows and alignment.
        GraphicsUtil.drawSlash(g, hpColor, cardX, cardY + 18);

        if (unit.health < 10) {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 12, hpY);
        } else if (unit.health >= 10 && unit.health < 100) {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 6, hpY);
        } else {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 1, hpY);
        }

        if (unit.getMaxHp() < 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxHp(), hpColor, barX + 30 + 2, hpY);
        } else if (unit.getMaxHp() >= 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxHp(), hpColor, barX + 24 + 2, hpY);
        }

        // MP numbers (positioned at cardY + 36 for wide view)
        int mpColor = unit.mana < (unit.getMaxMana() >> 2) ? 1 : 0;
        GraphicsUtil.drawSlash(g, mpColor, cardX, cardY + 36);

        if (unit.mana < 10) {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 12, mpY);
        } else if (unit.mana >= 10 && unit.mana < 100) {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 6, mpY);
        } else {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 1, mpY);
        }

        if (unit.getMaxMana() < 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxMana(), mpColor, mpTextX + 30 + 2, mpY);
        } else if (unit.getMaxMana() >= 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxMana(), mpColor, mpTextX + 24 + 2, mpY);
        }

        // This card draws no stat delta, and only the font is restored, not the clip.
        g.setFont(oldFont);
    }

	/*
	 * Holds the state of an isometric grid battle map and paints it: per-cell ids, heights, screen
	 * anchors and tile buckets, the move, attack and highlight grids, a cursor, a camera offset and
	 * the units. Drawing works in map pixels and reaches the screen by translating the Graphics by the
	 * negative camera offset and then back, so every helper called between those two translations
	 * draws at map coordinates. drawWorld walks the grid row by row and layers range overlays, the
	 * cursor marker and each visible occupant with its redrawn tile bucket; drawUnits does the same
	 * for the unit list, while drawFade and drawDialogPanel paint screen-space layers. moveCursor steps
	 * the cursor inside the grid, and centerCamera or scrollCamera keep it in view by clamping the
	 * camera to the map image. Static tile-id tables answer class queries through a linear scan, and
	 * setEdgeMask turns four neighbour flags into the line codes that drawTileEdges draws.
	 */

   /**
    * Draws black line segments relative to a cell origin: a left vertical at x, a left diagonal
    * rising to x+15, a right diagonal rising to x+16, and a right vertical at x+31. Each type is
    * one combination of these, for example 10 draws all four and 11 only the two verticals. Types
    * outside 1..11, including 0, draw nothing, although the colour is still set.
    */
   private static void drawTileEdges(Graphics g, int cellX, int cellY, int type) {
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
    * the active range: row 1 of cursorImage in attack phase 2, row 0 in move phase 1. The caller's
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
            g.drawImage(this.cursorImage, cursorX - 56, cursorY - 13, 0);
         } else {
            g.drawImage(this.cursorImage, cursorX - (this.animFrame - 1) % 3 * 28, cursorY - 13, 0);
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
            g.drawImage(this.cursorImage, cursorX - 56, cursorY, 0);
         } else {
            g.drawImage(this.cursorImage, cursorX - (this.animFrame - 1) % 3 * 28, cursorY, 0);
         }

         g.setClip(clipX, clipY, clipW, clipH);
      }
   }

   /**
    * Repaints the Hitbox pieces stored for a walker's crossed cell and then for its current cell.
    * The caller must have translated the Graphics by the negative camera offset, because piece x
    * and y are map pixels. Anchor 36 is BOTTOM|LEFT.
    */
   private void drawUnitTiles(Graphics g, Walker walker) {
      // The crossed cell is used only when both coordinates differ from -1. Its pieces get arrows but no
      // range marker, unlike the pieces of the current cell.
      if (walker.crossedTileX != -1 && walker.crossedTileY != -1 && this.cellBuckets[walker.crossedTileX][walker.crossedTileY] != null) {
         Vector crossedTiles = this.cellBuckets[walker.crossedTileX][walker.crossedTileY];
         Hitbox tile = null;
         int tileCount = crossedTiles.size();

         for (int j = 0; j < tileCount; j++) {
            tile = (Hitbox)crossedTiles.elementAt(j);
            g.drawImage(this.tileImages[tile.tileId], tile.drawX, tile.drawY, 36);
            drawTileEdges(g, tile.drawX, tile.drawY, tile.edgeMask);
         }
      }

      // tileX and tileY must lie inside cellBuckets; unlike the crossed cell, they are not checked.
      if (this.cellBuckets[walker.tileX][walker.tileY] != null) {
         Vector tiles = this.cellBuckets[walker.tileX][walker.tileY];
         Hitbox th = null;
         int sz = tiles.size();

         for (int j = 0; j < sz; j++) {
            th = (Hitbox)tiles.elementAt(j);
            g.drawImage(this.tileImages[th.tileId], th.drawX, th.drawY, 36);
            drawTileEdges(g, th.drawX, th.drawY, th.edgeMask);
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
   private void drawWorld(Graphics g) {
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

            if (this.highlightVisible && this.highlightCells != null && this.highlightCells[i][j]) {
               g.translate(-this.cameraX, -this.cameraY);
               this.drawTileOverlay(g, i, j, 2);
               g.translate(this.cameraX, this.cameraY);
            }

            // hasActiveOverlay makes sure the cursor marker is drawn at most once per frame, at
            // the cursor cell, before that cell's occupant.
            if (!hasActiveOverlay && i == this.cursorTileX && j == this.cursorTileY) {
               g.translate(-this.cameraX, -this.cameraY);
               this.drawTileOverlay(g, this.cursorTileX, this.cursorTileY, this.cursorStyle);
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

      // Only the first unit found at a tile change is passed to sortUnit. The return stops the scan,
      // so any later ones wait for another frame.
      for (int i = 0; i < unitCount; i++) {
         if ((unit = (Walker)this.units.elementAt(i)).isAtTileChange()) {
            this.sortUnit(unit);
            return;
         }
      }
   }

   /**
    * Draws one 28x13 cursorImage frame at a cell, with the column taken from animFrame % 3 and the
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
      g.drawImage(this.cursorImage, ox - this.animFrame % 3 * 28, oy - type * 13, 0);
      if (this.cellBuckets[cellX][cellY] != null) {
         Vector roadTiles = this.cellBuckets[cellX][cellY];
         Hitbox tile = null;
         int tileCount = roadTiles.size();

         for (int i = 0; i < tileCount; i++) {
            tile = (Hitbox)roadTiles.elementAt(i);
            g.drawImage(this.tileImages[tile.tileId], tile.drawX, tile.drawY, 36);
            drawTileEdges(g, tile.drawX, tile.drawY, tile.edgeMask);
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
      this.pointerTick++;
      if (this.pointerTick == 15) {
         this.pointerTick = 0;
      }

      int framew = this.pointerImage.getWidth() / 3;
      int frameh = this.pointerImage.getHeight();
      g.setClip(px - framew / 2, py - frameh, framew, frameh);
      g.drawImage(this.pointerImage, px - framew / 2 - this.pointerTick / 5 * framew, py - frameh, 0);
   }

   /**
    * Style 2 fills the screen with whatever colour is current. The other styles paint black
    * squares of size fadeStep (style 0) or 16 - fadeStep (style 1) at the top-left of
    * every 16-pixel cell, and each call moves the step on by one.
    */
   private void drawFade(Graphics g) {
      if (this.fadeStyle == 2) {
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
         if (this.fadeStyle == 0) {
            subx = this.fadeStep;
            suby = this.fadeStep;
         }

         if (this.fadeStyle == 1) {
            subx = 16 - this.fadeStep;
            suby = 16 - this.fadeStep;
         }

         for (byte i = 0; i < cols; i++) {
            for (byte j = 0; j < rows; j++) {
               g.fillRect(startX, startY, subx, suby);
               startY += 16;
            }

            startX += 16;
            startY = 0;
         }

         this.fadeStep++;
      }
   }

   /**
    * Draws the info panel for the speakerId unit. It puts a pointer above the unit in map space and
    * then, in screen space inside the panel rectangle, the backdrop, the portrait, a name bar, up
    * to three menu lines and an animated corner arrow. The caller's clip is restored at the end.
    */
   private void drawDialogPanel(Graphics g, Font textFont, int x, int y, int w, int h) {
      this.arrowFrame++;
      this.arrowFrame %= 4;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int left = x;
      int top = y;
      Image[] infoPortraitFrames = null;
      Walker infoUnit = (Walker)this.unitsById.get(String.valueOf(this.speakerId));
      g.translate(-this.cameraX, -this.cameraY);
      this.drawPointer(g, infoUnit.posX, infoUnit.posY - infoUnit.getFrameHeight());
      g.translate(this.cameraX, this.cameraY);
      g.setFont(textFont);
      g.setClip(left, top, w, h);
      g.drawImage(this.dialogImage, 0, AngelGameCanvas.screenHeight, 36);
      int portraitX = left + 61;
      // The name bar's top edge sits one font height plus 4 pixels above the panel bottom. The
      // portrait is anchored RIGHT|BOTTOM (8|32) on this point at left + 61.
      int portraitY = top + h - textFont.getHeight() - 4;
      g.setColor(0, 0, 0);
      Image[] tmp = null;
      int infoPortraitKey = infoUnit.getType();
      // Clip tall portraits so they do not spill out of the panel
      if ((infoPortraitFrames = (Image[])unitImages.get(String.valueOf(infoPortraitKey)))[0].getHeight() > h - textFont.getHeight()) {
         g.clipRect(portraitX - infoPortraitFrames[0].getWidth(), portraitY - infoPortraitFrames[0].getHeight(), infoPortraitFrames[0].getWidth(), infoPortraitFrames[0].getHeight());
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
         g, ((Walker)this.unitsById.get(String.valueOf(this.speakerId))).getName(), 255, 255, 255, 0, 0, 0, 33, portraitY + 2, 1 | 16
      );

      // Shows items dialogPage*3 to dialogPage*3+2 and skips indices past the end. For example, with 7
      // items, page 2 shows only item 6.
      for (int i = 0; i < 3; i++) {
         if (this.dialogPage * 3 + i < this.dialogLines.size()) {
            GraphicsUtil.drawOutlinedString(
               g,
               (String)this.dialogLines.elementAt(this.dialogPage * 3 + i),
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
            if (this.cursorTileY != 0) {
               this.cursorTileY--;
            }
            break;
         case 2:
            if (this.cursorTileY != this.colCount - 1) {
               this.cursorTileY++;
            }
            break;
         case 3:
            if (this.cursorTileX != 0) {
               this.cursorTileX--;
            }
            break;
         case 4:
            if (this.cursorTileX != this.rowCount - 1) {
               this.cursorTileX++;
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
      int poxx = this.colCount * this.tileWidth / 2;
      int currentPX = poxx + (this.cursorTileX - this.cursorTileY) * this.tileWidth / 2;
      int currentPY = poxy + (this.cursorTileX + this.cursorTileY) * this.tileHeight / 2;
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
      int poxy = 50 + this.tileHeight + this.layerCount * this.elevation - this.heightMap[this.cursorTileX][this.cursorTileY];
      int poxx = this.colCount * this.tileWidth / 2;
      int currentPX = poxx + (this.cursorTileX - this.cursorTileY) * this.tileWidth / 2;
      int currentPY = poxy + (this.cursorTileX + this.cursorTileY) * this.tileHeight / 2;
      switch (direction) {
         // Direction 1 lowers the column, which moves the point up and to the right, so the camera
         // may scroll up and then right.
         case 1:
            if (this.cursorTileY == 0) {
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
            if (this.cursorTileY == this.colCount - 1) {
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
            if (this.cursorTileX == 0) {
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
            if (this.cursorTileX == this.rowCount - 1) {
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
    * Each predicate does a linear search of its table through containsValue, so its cost grows
    * with the table length.
    */
   private static boolean isBlockedTile(int tileType) {
      return containsValue(tileType, blockedTiles);
   }

   private static boolean isSlopeTile(int tileType) {
      return containsValue(tileType, slopeTiles);
   }

   private static boolean isBlockingTile(int tileType) {
      return containsValue(tileType, blockingTiles);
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
      // drawTileEdges's single lines: 8 to 1 (left vertical), 4 to 2, 2 to 3 and 1 to 7 (right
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

	/*
	 * Holds the state of an isometric tactics map and turns key codes into cursor moves, command
	 * choices and undo. Map setup works from tileLayers: computeFaceVisibility fills edgeMasks,
	 * updateHeightMap adds tile image heights into heightMap, computeScreenCoords turns those heights
	 * into per-cell screen positions, renderMapImage draws every tile once into mapImage and fills the
	 * static walkableMask, and buildCellBuckets records which tiles overlap cells behind them and then
	 * trims tileImages. renderMapImage reads edgeMasks, and buildCellBuckets reads heightMap and
	 * edgeMasks, so those arrays must be built first. handleInput performs undo itself on key 7 and
	 * otherwise dispatches on actionState. The chosen handlers push undo records onto actionStack,
	 * cursorHistory and unitSnapshots.
	 */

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
						int drawY = baseY + (row + col) * this.tileHeight / 2;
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
							// The tile's top must also clear the neighbour before it is added to
							// that neighbour's bucket.
							if(topOffset > this.heightMap[cellRow][cellCol - 1]) {
								if(null == usedImages[this.tileLayers[j][row][col]]) {
									usedImages[this.tileLayers[j][row][col]] = this.tileImages[this.tileLayers[j][row][col]];
								}

								if(this.cellBuckets[cellRow][cellCol - 1] == null) {
									this.cellBuckets[cellRow][cellCol - 1] = new Vector();
								}

								this.cellBuckets[cellRow][cellCol - 1].addElement(new Hitbox(this.edgeMasks[j][row][col], this.tileLayers[j][row][col], drawX, drawY, j, row, col));
							}
						}

						if(coversUp) {
							if(topOffset > this.heightMap[cellRow - 1][cellCol]) {
								if(null == usedImages[this.tileLayers[j][row][col]]) {
									usedImages[this.tileLayers[j][row][col]] = this.tileImages[this.tileLayers[j][row][col]];
								}

								if(this.cellBuckets[cellRow - 1][cellCol] == null) {
									this.cellBuckets[cellRow - 1][cellCol] = new Vector();
								}

								this.cellBuckets[cellRow - 1][cellCol].addElement(new Hitbox(this.edgeMasks[j][row][col], this.tileLayers[j][row][col], drawX, drawY, j, row, col));
							}
						}

						if(coversDiagonal) {
							if(topOffset > this.heightMap[cellRow - 1][cellCol - 1]) {
								if(null == usedImages[this.tileLayers[j][row][col]]) {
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

		this.tileImages = null;
		// From here on, tileImages holds only the images of tiles that landed in some bucket, and
		// every other entry is null.
		this.tileImages = usedImages;
	}

	/**
	 * Marks slope-tile cells in a new slopeMap and caches one image per slope tile index in
	 * tileImageCache, which must already exist.
	 */
	public final void loadAnimatedTiles() {
		this.slopeMap = new int[this.rowCount][this.colCount];
		int empty = -1;
		Image image = null;

		int row;
		int col;
		for(row = 0; row < this.rowCount; ++row) {
			for(col = 0; col < this.colCount; ++col) {
				this.slopeMap[row][col] = empty;
			}
		}

		for(row = 0; row < this.rowCount; ++row) {
			for(int layer = 0; layer < this.layerCount; ++layer) {
				for(col = 0; col < this.colCount; ++col) {
					int tileIndex;
					if((tileIndex = this.tileLayers[layer][row][col]) != 0 && isSlopeTile(tileIndex)) {
						this.slopeMap[row][col] = 0;

						// If loading fails, the previous image is stored instead. On the first
						// tile that is null, and Hashtable.put throws NullPointerException for a
						// null value.
						try {
							image = Image.createImage("/6_dramatic.png");
						} catch (IOException e) {
							e.printStackTrace();
						}

						System.out.println("tileIndex = " + tileIndex);
						this.tileImageCache.put(String.valueOf(tileIndex), image);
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
		this.slopeMap = new int[this.rowCount][this.colCount];
		int empty = -1;
		Image image = null;

		int row;
		for(row = 0; row < this.rowCount; ++row) {
			for(int col = 0; col < this.colCount; ++col) {
				this.slopeMap[row][col] = empty;
			}
		}

		// Every cell starts walkable, and a blocking tile on any layer clears it.
		walkableMask = new boolean[this.rowCount][this.colCount];

		for(row = 0; row < this.rowCount; ++row) {
			for(int col = 0; col < this.colCount; ++col) {
				walkableMask[row][col] = true;
			}
		}

		Graphics graphics;
		(graphics = this.mapImage.getGraphics()).setClip(0, 0, width, height);
		// Colour 0 is black, so uncovered parts of the image stay black.
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);

		for(row = 0; row < this.rowCount; ++row) {
			// keep the screen updating while the map image is drawn
			GameMidlet.engine.repaint();
			GameMidlet.engine.serviceRepaints();

			for(int col = 0; col < this.colCount; ++col) {
				for(int layer = 0; layer < this.layerCount; ++layer) {
					int tileIndex;
					if((tileIndex = this.tileLayers[layer][row][col]) != 0) {
						if(isSlopeTile(tileIndex)) {
							this.slopeMap[row][col] = 0;

							try {
								image = Image.createImage("/6_dramatic.png");
							} catch (IOException e) {
								e.printStackTrace();
							}

							this.tileImageCache.put(String.valueOf(tileIndex), image);
						}

						if(isBlockingTile(tileIndex)) {
							walkableMask[row][col] = false;
						}

						Image tileImage = this.tileImages[tileIndex];
						int drawX = -this.tileWidth / 2;
						int drawY = 50 + this.tileHeight + this.elevation * (this.layerCount - layer);
						drawX += this.colCount * this.tileWidth / 2 + (row - col) * this.tileWidth / 2;
						drawY += (row + col) * this.tileHeight / 2;
						// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT. With the example sizes,
						// row 0 col 0 gets drawX -16 + 160 = 144, so the tile spans 144 to 176
						// around the image centre 160. Each increase in row moves a tile right and
						// down, and each increase in col moves it left and down.
						graphics.drawImage(tileImage, drawX, drawY, 36);
						// Reads edgeMasks, so computeFaceVisibility must have run before this.
						drawTileEdges(graphics, drawX, drawY, this.edgeMasks[layer][row][col]);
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
				this.screenY[row][col] = baseY + (row + col) * this.tileHeight / 2;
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
	private void ensureActiveUnit() {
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
				this.attackRange = null;
				Walker walker;
				// Looks up the unit id stored for the cursor cell. If no unit is there, the map
				// menu opens below.
				if ((walker = (Walker) this.unitsById.get(String.valueOf(this.cellIds[this.cursorTileX][this.cursorTileY]))) != null) {
					found = true;
					if (walker.kind == 1) {
						// Choosing a kind 1 unit that is not the active unit returns early,
						// leaving panelSlide unchanged.
						if (this.activeUnit != walker) {
							return;
						}
						// Starts the command menu on the first enabled slot. If no slot is
						// enabled, commandIndex keeps its old value.
						for (int i = 0; i < walker.commandEnabled.length; ++i) {
							if (walker.commandEnabled[i]) {
								this.commandIndex = i;
								break;
							}
						}
						this.phase = PHASE_BATTLE_MENU;
						this.actionState = -1;
						// An undo from the command menu returns to phase 0 and actionState -2.
						this.actionStack.addElement(new int[]{0, -2});
					}
				}
				this.panelSlide = 0;
				if (!found) {
					this.phase = 2;
					this.subState = -1;
					this.menuIndex = 0;
				}
				return;
			}
			case 7: {
				this.attackRange = null;
				this.removeDeadUnits();
				this.cursorTileX = this.activeUnit.tileX;
				this.cursorTileY = this.activeUnit.tileY;
				int baseY = 50 + this.tileHeight / 2 + this.elevation * this.layerCount;
				int centerX = this.colCount * this.tileWidth / 2 + (this.cursorTileX - this.cursorTileY) * this.tileWidth / 2;
				// Centres on the unit's tile. With colCount 10, tileWidth 32 and tile (3,1),
				// centerX = 160 + 32 = 192.
				int centerY = baseY + (this.cursorTileX + this.cursorTileY) * this.tileHeight / 2;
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
	private void handleCommandPanelKey(int key) {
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
						if (this.activeUnit.commandEnabled[this.commandIndex]) {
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
						if (this.activeUnit.commandEnabled[this.commandIndex]) {
							break;
						}
					}
				}
				return;
			}
			case 5: {
				this.panelSlide = 0;
				switch (this.commandIndex) {
					case 0: {
						// Saves the cursor, cursor style and command, and a copy of the unit, so key 7
						// can restore the state before the command.
						this.cursorHistory.addElement(new int[]{this.cursorTileX, this.cursorTileY, this.cursorStyle, this.commandIndex});
						this.actionState = 1;
						this.cursorStyle = 2;
						this.unitSnapshots.addElement(this.activeUnit.duplicate());
						this.actionStack.addElement(new int[]{1, -1});
						return;
					}
					case 1: {
						this.cursorHistory.addElement(new int[]{this.cursorTileX, this.cursorTileY, this.cursorStyle, this.commandIndex});
						this.actionState = 2;
						this.cursorStyle = 2;
						this.unitSnapshots.addElement(this.activeUnit.duplicate());
						this.actionStack.addElement(new int[]{1, -1});
						this.skillIndex = 0;
						this.menuScroll = 0;
						return;
					}
					case 2: {
						this.cursorHistory.addElement(new int[]{this.cursorTileX, this.cursorTileY, this.cursorStyle, this.commandIndex});
						this.actionState = 3;
						this.cursorStyle = 2;
						this.unitSnapshots.addElement(this.activeUnit.duplicate());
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
						this.cursorHistory.addElement(new int[]{this.cursorTileX, this.cursorTileY, this.cursorStyle, this.commandIndex});
						this.actionState = 6;
						this.cursorStyle = 2;
						this.unitSnapshots.addElement(this.activeUnit.duplicate());
						// Commands 4 and 5 record actionState 2 rather than -1 as the state to
						// return to.
						this.actionStack.addElement(new int[]{1, 2});
						return;
					}
					case 5: {
						this.cursorHistory.addElement(new int[]{this.cursorTileX, this.cursorTileY, this.cursorStyle, this.commandIndex});
						this.actionState = 7;
						this.cursorStyle = 2;
						this.unitSnapshots.addElement(this.activeUnit.duplicate());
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
				this.cursorTileX = this.activeUnit.tileX;
				this.cursorTileY = this.activeUnit.tileY;
				int baseY = 50 + this.tileHeight / 2 + this.elevation * this.layerCount;
				int centerX = this.colCount * this.tileWidth / 2 + (this.cursorTileX - this.cursorTileY) * this.tileWidth / 2;
				int centerY = baseY + (this.cursorTileX + this.cursorTileY) * this.tileHeight / 2;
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
						this.panelSlide = 0;
					}
				}

				// Each undo stack is popped on its own when it is non-empty, so their sizes may
				// differ.
				if(this.cursorHistory.size() > 0) {
					int[] entry = (int[])this.cursorHistory.elementAt(this.cursorHistory.size() - 1);
					this.cursorTileX = entry[0];
					this.cursorTileY = entry[1];
					this.cursorStyle = entry[2];
					this.commandIndex = entry[3];
					this.cursorHistory.removeElementAt(this.cursorHistory.size() - 1);
				}

				if(this.unitSnapshots.size() > 0) {
					this.activeUnit.copyFrom((Walker)this.unitSnapshots.elementAt(this.unitSnapshots.size() - 1));
					this.unitSnapshots.removeElementAt(this.unitSnapshots.size() - 1);
				}

				// After the restore, grid, unit lists and highlight state are rebuilt or cleared,
				// so no range from the undone step stays drawn.
				this.rebuildGrid();
				this.removeDeadUnits();
				this.rebuildUnitList();
				this.moveRange = null;
				this.highlightCells = null;
				this.highlightVisible = false;
				return;
			}
			// Uses break, not return, so the key still reaches the actionState dispatch below.
			case 99: {
				this.animStepCounter = -1;
				this.currentCommand = 8;
				System.out.println("Process_KeyEnvet_GS_Command_Select 1111111");
				AngelGameCanvas.gameState = 5;
				break;
			}
			default: {
				break;
			}
		}
		// Values 4, 6, 7, -2 and any others not listed ignore the key.
		switch (this.actionState) {
			case -1: {
				this.handleCommandPanelKey(key);
				return;
			}
			case 1: {
				this.handleMoveCommand(key);
				return;
			}
			case 2: {
				this.handleSkillMenuKey(key);
				return;
			}
			case 3: {
				this.handleFacingKey(key);
				return;
			}
			case 4: {
				return;
			}
			case 5: {
				this.handleCastKey(key);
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
	 * Returns to stage 2 and drops the loaded level. It also clears the static heroStats,
	 * which every Scene shares.
	 */
	private static void resetGame() {
		AngelGameCanvas.gameState = 2;
		AngelGameCanvas.mapLoader = null;
		AngelGameCanvas.loadProgress = 0;
		heroStats.clear();
	}

	/**
	 * Pages through help with keys 1 and 2, kept within 0 to helpPageCount-1. Key 7 leaves help
	 * and rewinds to page 0, so the next visit starts at the first page.
	 */
	private void handleHelpKey(int key) {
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

	/*
	 * Holds the state of one battle scene: the map size, the unit list with its id lookup, the cursor,
	 * the range grids, and the queues of animation steps and per-turn records. handleKey is the entry
	 * point. It debounces keys with small counters, applies a few direct keys, then routes by
	 * AngelGameCanvas.gameState and phase to the menu, movement, skill or attack handlers. Movement
	 * and attack handlers push a unit copy, an action code and the cursor state onto unitSnapshots,
	 * actionStack and cursorHistory for each step. handleCastKey applies a skill's health changes and
	 * fills animQueue. checkStageEnd tests unit counts and positions against static per-stage
	 * conditions selected by stageIndex - 1.
	 */

    /**
     * Action 1 moves the selection back and action 2 moves it forward, both wrapping around. For
     * example, 1 at index 0 goes to index 2 because pauseMenuLabels has three entries. Action 5 acts on
     * the selection and action 7 closes the menu.
     */
    private void navigateMenu(int action) {
        switch (action) {
            case 1:
                if (menuIndex != 0) {
                    menuIndex--;
                    return;
                }
                menuIndex = pauseMenuLabels.length - 1;
                return;

            case 2:
                if (menuIndex != pauseMenuLabels.length - 1) {
                    menuIndex++;
                    return;
                }
                menuIndex = 0;
                return;

            case 3:
            case 4:
                return;

            case 5:
                switch (menuIndex) {
                    case 0:
                        // The first entry closes the menu by returning to phase 0.
                        phase = 0;
                        subState = -1;
                        break;

                    case 1:
                        // 帮助
                        subState = 2;
                        break;

                    case 2:
                        // The third entry opens the confirmation state, which dispatchSubState
                        // handles as case 4.
                        subState = 4;
                        break;

                    default:
                        break;
                }
                return;

            case 7:
                phase = 0;
                subState = -1;
                break;
        }
    }

    private void dispatchSubState(int action) {
         switch (subState) {
            case -1:
                navigateMenu(action);
                return;

            case 0:
                return;

            case 1:
                return;

            case 2:
                handleHelpKey(action);
                return;

            case 3:
                return;

            case 4:
                // In confirmation, 5 calls resetGame and 7 goes back to the menu list.
                switch (action) {
                    case 5:
                        resetGame();
                        return;

                    case 7:
                        subState = -1;
                        return;
                }
                return;
        }
    }

    /**
     * Keys 1 to 4 move the cursor and key 5 commits a move. All keys are ignored once moveDone is
     * set.
     */
    private void handleMoveCommand(int command) {
        switch (command) {
            case 0:
                return;

            case 1:
                if (moveDone) return;
                moveCursor(1);
                // The camera scrolls in the same direction right after the cursor moves, so the
                // view follows it.
                scrollCamera(1, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
                return;

            case 2:
                if (moveDone) return;
                moveCursor(2);
                scrollCamera(2, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
                return;

            case 3:
                if (moveDone) return;
                moveCursor(3);
                scrollCamera(3, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
                return;

            case 4:
                if (moveDone) return;
                moveCursor(4);
                scrollCamera(4, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
                return;

            case 5:
                if (moveDone) return;

                if (isCellSelectable()) {
                    rebuildUnitList();

                    // A phase 5 move records only the marker. Otherwise a copy of the unit is kept
                    // and slots 0 and 3 are cleared before the step is recorded.
                    if (phase == PHASE_COMBAT) {
                        actionStack.addElement(new int[]{5, 1});
                    } else {
                        unitSnapshots.addElement(activeUnit.duplicate());
                        activeUnit.commandEnabled[0] = false;
                        activeUnit.commandEnabled[3] = false;

                        actionStack.addElement(new int[]{1, 1});
                        cursorHistory.addElement(new int[]{cursorTileX, cursorTileY, cursorStyle, commandIndex});
                    }

                    // moveActions is rebuilt from scratch: first the path steps from the unit's tile
                    // to the cursor, then a closing {4, x, y, 8, 4} entry.
                    moveActions.removeAllElements();
                    // Clearing attackRange makes handleAttackCommand allocate a fresh empty grid.
                    attackRange = null;
                    addMoveActions(findPath(activeUnit.tileX, activeUnit.tileY, cursorTileX, cursorTileY),
                            activeUnit.tileX, activeUnit.tileY);
                    moveActions.addElement(new int[]{4, cursorTileX, cursorTileY, 8, 4});
                    moveDone = true;
                }
                return;
        }
    }

    /**
     * Keeps a window of three visible rows, menuScroll to menuScroll + 2, around skillIndex,
     * which is clamped to 0..itemCount-1. For example, with menuScroll 0 and skillIndex 2, key 2
     * gives skillIndex 3 and menuScroll 1.
     */
    private void handleSkillMenuKey(int key) {
        switch (key) {
            case 0:
                return;

            case 1:
                if (skillIndex > 0) skillIndex--;
                if (skillIndex < menuScroll) {
                    menuScroll--;
                    return;
                }
                return;

            case 2:
                if (skillIndex < itemCount - 1) skillIndex++;
                if (skillIndex > menuScroll + 2) {
                    menuScroll++;
                    return;
                }
                return;

            case 3:
            case 4:
                return;

            case 5:
                // The skill is taken only when mana covers getSkillCost(skillIndex), the same cost
                // that handleCastKey later subtracts. Otherwise the key does nothing.
                if (activeUnit.mana >= activeUnit.getSkillCost(skillIndex)) {
                    unitSnapshots.addElement(activeUnit.duplicate());
                    actionStack.addElement(new int[]{1, 2});
                    cursorHistory.addElement(new int[]{cursorTileX, cursorTileY, cursorStyle, commandIndex});
                    actionState = 8;
                }
                return;
        }
    }

    private void handleAttackCommand(int key) {
        switch (key) {
            case 0:
                return;

            case 1:
                if (attackDone) return;
                moveCursor(1);
                scrollCamera(1, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
                return;

            case 2:
                if (attackDone) return;
                moveCursor(2);
                scrollCamera(2, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
                return;

            case 3:
                if (attackDone) return;
                moveCursor(3);
                scrollCamera(3, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
                return;

            case 4:
                if (attackDone) return;
                moveCursor(4);
                scrollCamera(4, AngelGameCanvas.screenWidth, AngelGameCanvas.screenHeight);
                return;

            case 5:
                if (attackDone) return;
                // Allocates an all-false grid when none exists, so isTargetValid never reads null.
                // A fresh grid rejects every cell.
                if (attackRange == null) {
                    attackRange = new boolean[rowCount][colCount];
                    for (int i = 0; i < rowCount; i++)
                        for (int j = 0; j < colCount; j++)
                            attackRange[i][j] = false;
                }
                if (isTargetValid()) {
                    if (phase == PHASE_COMBAT) {
                        actionStack.addElement(new int[]{5, 8});
                        actionState = 5;
                    } else {
                        unitSnapshots.addElement(activeUnit.duplicate());
                        actionStack.addElement(new int[]{1, 8});
                        cursorHistory.addElement(new int[]{cursorTileX, cursorTileY, cursorStyle, commandIndex});
                        actionState = 5;
                    }
                    // Stores the unit standing on the target cell. handleCastKey reads its posX
                    // and posY for the effect animation.
                    skillTargetUnit = (Walker) unitsById.get(String.valueOf(cellIds[cursorTileX][cursorTileY]));
                    highlightVisible = true;
                }
                return;
        }
    }

    /**
     * Any of these keys advances one page. When dialogPage reaches pageCount, currentCommand becomes -1,
     * so handleKey stops routing keys here.
     */
    private void handleDialogKey(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                dialogPage++;
                if (dialogPage == pageCount) {
                    currentCommand = animStepCounter = -1;
                }
                return;
        }
    }

    /**
     * The score depends on d = target level - attacker level. With isTerrain true (the only call
     * here), d < 0 gives 10, d of 0..2 gives 5d+12, d of 3..4 gives 5d+10 and d > 4 gives 30. Each
     * of these becomes 30, three times the formula, or 90 when the target's health is 0. For
     * example, d = 2 gives 22 for a live target and 66 for a dead one. The other branch scales
     * baseDamage instead: d = 3 with baseDamage 40 gives 30.
     */
    private static int computeExpGain(Walker attacker, Walker target, boolean isTerrain, int baseDamage) {
        int dLevel = target.getLevel() - attacker.getLevel();
        if (isTerrain) {
            boolean targetDead = target.health == 0;
            if (dLevel < 0) {
                return targetDead ? 30 : 10;
            } else if (dLevel <= 2) {
                return targetDead ? 3 * (dLevel * 5 + 12) : dLevel * 5 + 12;
            } else if (dLevel <= 4) {
                return targetDead ? 3 * (dLevel * 5 + 10) : dLevel * 5 + 10;
            } else {
                return targetDead ? 90 : 30;
            }
        } else if (dLevel < 0) {
            return 10;
        } else if (dLevel <= 2) {
            return baseDamage * dLevel / 5;
        } else if (dLevel <= 4) {
            return baseDamage * dLevel / 4;
        } else {
            return baseDamage;
        }
    }

    /**
     * Only action 5 does work. It spends the skill's mana, clears slots 1 and 3, rebuilds
     * animQueue with the caster, target and experience steps, and sets attackDone.
     */
    private void handleCastKey(int actionType) {
        switch (actionType) {
            case 1:
            case 2:
            case 3:
            case 4:
                return;

            case 5:
                int abilityId;
                int effectAnimation;
                int attackDir;
                int di;
                if (phase == PHASE_COMBAT)
                    actionStack.addElement(new int[]{5, 5});

                // abilityId selects the caster animation below, and effectAnimation is passed on as the
                // third value of the {10, -1, ...} entries.
                abilityId = activeUnit.getSkillId(skillIndex);
                effectAnimation = activeUnit.getEffectAnimation(abilityId);
                activeUnit.addMana(-activeUnit.getSkillCost(skillIndex));
                activeUnit.commandEnabled[1] = false;
                activeUnit.commandEnabled[3] = false;
                animQueue.removeAllElements();

                // The offset from the caster to the cursor picks a facing. When the horizontal
                // distance exceeds the vertical one, a non-positive x offset gives 2 and a
                // positive one gives 3. Otherwise a positive y offset gives 1 and any other gives
                // 0. For example, cx = -3, cy = 1 gives 2, and cx = 1, cy = -2 gives 0.
                int _cx = cursorTileX - activeUnit.tileX;
                int _cy = cursorTileY - activeUnit.tileY;

                boolean _cross = true;
                attackDir = -1;

                if (_cx <= 0) {
                    _cross = false;
                    if (-_cx > Math.abs(_cy)) {
                        attackDir = 2;
                    } else if (_cy > 0) {
                        attackDir = 1;
                    } else {
                        attackDir = 0;
                    }
                }
                if (_cx > 0) {
                    _cross = false;
                    if (_cx > Math.abs(_cy)) {
                        attackDir = 3;
                    } else if (_cy > 0) {
                        attackDir = 1;
                    } else {
                        attackDir = 0;
                    }
                }
                if (_cy <= 0 && _cross) {
                    attackDir = 0;
                }
                if (_cy > 0 && _cross) {
                    attackDir = 1;
                }
                // A cast on the caster's own tile keeps its current direction. Setting attackDir
                // to -1 stops the ability switch below from adding more entries.
                if (_cx == 0 && _cy == 0) {
                    animQueue.addElement(new int[]{10, activeUnit.unitId, 28, activeUnit.direction, 1});
                    animQueue.addElement(new int[]{10, -1, effectAnimation, skillTargetUnit.posX, skillTargetUnit.posY});
                    animQueue.addElement(new int[]{10, -2, 1, 0, 1});
                    attackDir = -1;
                }

                // Abilities 0 and 1 queue only caster frame 8. Abilities 2 to 19 queue caster
                // frame 28, an effect at skillTargetUnit's position and a {10, -2, ...} entry.
                if (attackDir != -1) {
                    switch (abilityId) {
                        case 0:
                        case 1:
                            animQueue.addElement(new int[]{10, activeUnit.unitId, 8, attackDir, 1});
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            animQueue.addElement(new int[]{10, activeUnit.unitId, 28, attackDir, 1});
                            animQueue.addElement(new int[]{10, -1, effectAnimation, skillTargetUnit.posX, skillTargetUnit.posY});
                            animQueue.addElement(new int[]{10, -2, 1, 0, 1});
                            break;
                    }
                }

                // Each skillTargets entry is {unit id, health delta}. The delta is applied at once,
                // and a kind-11 entry shows the change.
                for (int k = 0; k < skillTargets.size(); k++) {
                    boolean isDead = false;
                    int[] entry = (int[]) skillTargets.elementAt(k);
                    skillTargetUnit = (Walker) unitsById.get(String.valueOf(entry[0]));
                    skillTargetUnit.addHealth(entry[1]);
                    animQueue.addElement(new int[]{11, skillTargetUnit.unitId, entry[1], 0, 0, 0});
                    if (skillTargetUnit.health == 0) {
                        isDead = true;
                    }
                    di = 0;
                    // Only a negative delta animates a hit. The struck unit faces back toward the
                    // caster, so 0 and 1 swap, and 2 and 3 swap. A unit left at 0 health gets
                    // frame 16 and a kind-9 entry; any other gets frame 12.
                    if (entry[1] < 0) {
                        switch (attackDir) {
                            case 0:
                                di = 1;
                                break;

                            case 1:
                                di = 0;
                                break;

                            case 2:
                                di = 3;
                                break;

                            case 3:
                                di = 2;
                                break;
                        }
                        if (isDead) {
                            animQueue.addElement(new int[]{10, skillTargetUnit.unitId, 16, di, 1});
                            animQueue.addElement(new int[]{9, skillTargetUnit.unitId, 0, 0, 0});
                        } else {
                            animQueue.addElement(new int[]{10, skillTargetUnit.unitId, 12, di, 1});
                        }
                    }
                }

                // Scores are summed over all options. A nonzero total below 5 is raised to 5 and
                // any total above 50 is capped at 50, while 0 stays 0. For example, scores of 22
                // and 40 give 62, which becomes 50.
                int expGain = 0;
                int optCount = skillTargets.size();
                for (int idx = 0; idx < optCount; idx++) {
                    int[] opt = (int[]) skillTargets.elementAt(idx);
                    Walker optUnit = (Walker) unitsById.get(String.valueOf(opt[0]));
                    expGain += computeExpGain(activeUnit, optUnit, true, opt[1]);
                }
                if (expGain != 0 && expGain < 5) {
                    expGain = 5;
                }
                if (expGain > 50) {
                    expGain = 50;
                }
                // Only kind 1 units gain experience. When addExperience returns true, a kind-14
                // entry follows, and evolveReady is set if the unit can evolve.
                if (activeUnit.kind == 1) {
                    animQueue.addElement(new int[]{13, activeUnit.unitId, expGain, 0, 0});
                    if (activeUnit.addExperience(expGain)) {
                        if (activeUnit.isEvolvable()) {
                            evolveReady = true;
                        }
                        animQueue.addElement(new int[]{14, activeUnit.unitId, 0, 0, 0});
                    }
                }

                highlightVisible = false;
                highlightCells = null;
                // attackDone makes handleAttackCommand ignore every key after the cast.
                attackDone = true;
        }
    }

    /**
     * Keys 1 to 4 turn the unit. Key 5 ends its action: it drops both range grids and all per-turn
     * records and restores all four slots.
     */
    private void handleFacingKey(int key) {
        switch (key) {
            case 1:
                activeUnit.faceDirection(0);
                return;

            case 2:
                activeUnit.faceDirection(1);
                return;

            case 3:
                activeUnit.faceDirection(2);
                return;

            case 4:
                activeUnit.faceDirection(3);
                return;

            case 5:
                moveRange = null;
                attackRange = null;
                unitSnapshots.removeAllElements();
                cursorHistory.removeAllElements();
                actionStack.removeAllElements();
                cursorStyle = 0;
                activeUnit.commandEnabled = new boolean[]{true, true, true, true};

                // checkStageEnd sets phase 6 or 7 itself on a nonzero result, so phase 3 is
                // entered only when the stage goes on.
                if (checkStageEnd() == 0) {
                    phase = PHASE_MOVE;
                    actionState = -2;
                    activeUnit.spendGauge(140);
                }
                return;
        }
    }

    /**
     * Keys 1 to 4 share keyDelayA, while 5 and 7 have their own counters. An accepted press
     * sets its counter to 4, and a press while the counter is nonzero returns before any dispatch.
     * Key 0 clears all three, so the next press is accepted at once.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 0:
                keyDelayC = keyDelayB = keyDelayA = 0;
                break;

            case 1:
                if (keyDelayA != 0) {
                    return;
                }
                keyDelayA = 4;
                break;

            case 2:
                if (keyDelayA != 0) {
                    return;
                }
                keyDelayA = 4;
                break;

            case 3:
                if (keyDelayA != 0) {
                    return;
                }
                keyDelayA = 4;
                break;

            case 4:
                if (keyDelayA != 0) {
                    return;
                }
                keyDelayA = 4;
                break;

            case 5:
                if (keyDelayB != 0) {
                    return;
                }
                keyDelayB = 4;
                break;

            case 7:
                // attackRange is cleared even when the press itself is debounced.
                attackRange = null;
                if (keyDelayC != 0) {
                    return;
                }
                keyDelayC = 4;
                break;

            case 8:
                // key 8 = trigger stage end (auto-win)
                phase = 6;
                break;

            case 9:
                // key 9 = raise the active player unit to level 8 (none acts during a script)
                if (activeUnit != null && activeUnit.kind == 1) {
                    while (activeUnit.getLevel() < 8) {
                        activeUnit.levelUp();
                    }
                }
                break;

            case 10:
                // key 10 = auto-heal all player units to max HP
                for (int i = 0; i < units.size(); i++) {
                    Walker u = (Walker) units.elementAt(i);
                    if (u.kind == 1) {
                        u.health = u.getMaxHp();
                    }
                }
                break;
        }

        // Keys reach the phase handlers only in game state 3. Game state 5 routes them to
        // handleDialogKey only while currentCommand is 2.
        switch (AngelGameCanvas.gameState) {
            case 3:
                switch (phase) {
                    case 0:
                        handleKeyAction(key);
                        return;

                    case 1:
                        handleInput(key);
                        return;

                    case 2:
                        dispatchSubState(key);
                        return;

                    case 5:
                        ensureActiveUnit();
                        return;
                }
                return;

            case 5:
                switch (currentCommand) {
                    case 2:
                        handleDialogKey(key);
                        return;
                }
                return;
        }
    }

    // Inserts the unit ordered by tile column, then row, and rebuilds the shared timer.
    private void registerUnit(Walker unit) {
        Random random = new Random();
        if (unit.sheet != null) {
            // Gives each sprite an animOffset derived from nextInt modulo 140.
            unit.sheet.animOffset = Math.abs(random.nextInt()) % 140;
        }
        int size = units.size();
        if (size != 0) {
            boolean inserted = false;
            for (int i = 0; i < size; i++) {
                Walker other = (Walker) units.elementAt(i);
                // A unit goes before the first unit in a higher column, or in the same column but
                // a higher row. A unit whose tile equals an existing unit's goes after it. For
                // example, inserting at (2,3) into [(1,5), (2,4)] gives [(1,5), (2,3), (2,4)].
                if (other.tileX > unit.tileX) {
                    units.insertElementAt(unit, i);
                    inserted = true;
                    break;
                }
                if (other.tileX == unit.tileX && other.tileY > unit.tileY) {
                    units.insertElementAt(unit, i);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                units.addElement(unit);
            }
        } else {
            units.addElement(unit);
        }
        // After any insert, the shared timer is rebuilt from the fastest unit using integer
        // division. For example, maxSpeed 20 gives 100/50 = 2. Every unit is then reattached to
        // the new DecimalPair with 30.
        int maxSpeed = 0;
        for (int i = 0; i < units.size(); i++) {
            Walker other = (Walker) units.elementAt(i);
            if (other.getSpeed() > maxSpeed) {
                maxSpeed = other.getSpeed();
            }
        }
        speedStep = new DecimalPair(100 / (maxSpeed + 30));
        for (int i = 0; i < units.size(); i++) {
            ((Walker) units.elementAt(i)).setGaugeRate(speedStep, 30);
        }
    }

    // Keeps turnOrder sorted ascending by the entry's third value.
    private void insertScoreEntry(int[] entry) {
        int size = turnOrder.size();
        if (size == 0) {
            turnOrder.addElement(entry);
            return;
        }
        boolean inserted = false;
        for (int i = 0; i < size; i++) {
            int[] other = (int[]) turnOrder.elementAt(i);
            // The comparison is strict, so an entry with an equal third value goes after existing
            // ones and keeps arrival order.
            if (other[2] > entry[2]) {
                turnOrder.insertElementAt(entry, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            turnOrder.addElement(entry);
        }
    }

    // Returns -1 on defeat, 1 on victory, 0 while the stage goes on.
    private int checkStageEnd() {
        int result = 0;
        int stage = stageIndex - 1;
        int playerCount = 0;
        int enemyCount = 0;
        for (int i = 0; i < units.size(); i++) {
            Walker unit = (Walker) units.elementAt(i);
            if (unit.kind == 0) {
                enemyCount++;
            }
            if (unit.kind == 1) {
                playerCount++;
            }
        }
        // Defeat is tested before victory. When both hold, victory overwrites result and phase,
        // leaving 1 and phase 6.
        int[] defeat = (int[]) defeatConditions.elementAt(stage);
        switch (defeat[0]) {
            case 0:
                if (playerCount == 0) {
                    phase = 7;
                    result = -1;
                }
                break;

            case 1: {
                boolean missing = false;
                // Defeat rule 1 lists required unit ids from index 1. In chapter 1 the last
                // element is left out. Any listed id missing from unitsById ends the stage as
                // lost.
                int end = AngelGameCanvas.level == 1 ? defeat.length - 1 : defeat.length;
                for (int i = 1; i < end; i++) {
                    if (unitsById.get(String.valueOf(defeat[i])) == null) {
                        missing = true;
                        break;
                    }
                }
                if (missing) {
                    phase = 7;
                    result = -1;
                }
                break;
            }
        }
        int[] victory = (int[]) victoryConditions.elementAt(stage);
        switch (victory[0]) {
            case 0:
                if (enemyCount == 0) {
                    phase = 6;
                    result = 1;
                }
                break;

            case 1: {
                // Victory rule 1 is {1, id, x, y}: the unit with that id standing on tile (x, y).
                Walker target = (Walker) unitsById.get(String.valueOf(victory[1]));
                if (target != null && target.tileX == victory[2] && target.tileY == victory[3]) {
                    phase = 6;
                    result = 1;
                }
                break;
            }
        }
        // In chapter 11, the stage is also won once unit id 10 is gone from unitsById, whatever
        // the stage conditions say.
        if (AngelGameCanvas.level == 11 && unitsById.get("10") == null) {
            phase = 6;
            result = 1;
        }
        return result;
    }

    /**
     * Requires a non-null moveRange that marks the cursor cell. An occupied cell is allowed only
     * when activeUnit itself stands there, and an empty cell is always allowed.
     */
    private boolean isCellSelectable() {
        if (!moveRange[cursorTileX][cursorTileY]) {
            return false;
        }
        int size = units.size();
        for (int i = 0; i < size; i++) {
            Walker unit = (Walker) units.elementAt(i);
            if (unit.tileX == cursorTileX && unit.tileY == cursorTileY) {
                return unit == activeUnit;
            }
        }
        return true;
    }

    /**
     * The cell must be in attackRange and hold a unit. A unit of the other kind needs a hostile
     * skill and one of the same kind needs a non-hostile skill. An empty cell always fails.
     */
    private boolean isTargetValid() {
        if (!attackRange[cursorTileX][cursorTileY]) {
            return false;
        }
        Walker target = (Walker) unitsById.get(String.valueOf(cellIds[cursorTileX][cursorTileY]));
        if (target != null) {
            if (target.kind != activeUnit.kind) {
                if (activeUnit.isHostileSkill(skillIndex)) {
                    return true;
                }
            } else if (!activeUnit.isHostileSkill(skillIndex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for range -1 or when nothing is found, never an empty Vector. Candidates other
     * than activeUnit are kept when their tile lies in the range marked from (x, y). activeUnit is
     * appended unless excludeSelf is set.
     */
    private Vector getReachableUnits(Vector candidates, int x, int y, int range, boolean excludeSelf) {
        if (range == -1) {
            return null;
        }
        boolean[][] reach = new boolean[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                reach[i][j] = false;
            }
        }
        markReachable(reach, x, y, range);
        Vector found = new Vector();
        for (int i = 0; i < candidates.size(); i++) {
            Walker unit = (Walker) candidates.elementAt(i);
            if (unit != activeUnit && reach[unit.tileX][unit.tileY]) {
                found.addElement(unit);
            }
        }
        if (!excludeSelf) {
            found.addElement(activeUnit);
        }
        if (found.size() == 0) {
            return null;
        }
        return found;
    }

    // Returns {x, y, score, extra} of the best-scoring cast position, or -1s when none scores.
    private int[] scoreTargets(Vector candidates, boolean excludeSelf, int x, int y) {
        int[] best = {-1, -1, -1, -1};
        int bestScore = 0;
        int size = candidates.size();
        for (int i = 0; i < size; i++) {
            Walker unit = (Walker) candidates.elementAt(i);
            // Each candidate gets its own grid of the current skill's range. For activeUnit, when
            // included, the grid is centred on (x, y). For any other candidate it is centred on
            // that unit's tile, and fromCursor is true when that area covers (x, y).
            boolean[][] reach = new boolean[rowCount][colCount];
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < colCount; c++) {
                    reach[r][c] = false;
                }
            }
            boolean fromCursor = false;
            if (unit == activeUnit && !excludeSelf) {
                markReachable(reach, x, y, excludeSelf ? activeUnit.getUsableAttackRange() : activeUnit.getUsableHealRange());
                fromCursor = true;
            } else {
                markReachable(reach, unit.tileX, unit.tileY, excludeSelf ? activeUnit.getUsableAttackRange() : activeUnit.getUsableHealRange());
                if (reach[x][y]) {
                    fromCursor = true;
                }
            }
            int[] score = scoreMoves(reach, excludeSelf, fromCursor, x, y);
            // bestScore starts at 0, so only a positive score is taken. The comparison is strict,
            // so on a tie the earlier candidate is kept.
            if (score != null && bestScore < score[0]) {
                bestScore = score[0];
                if (unit == activeUnit && !excludeSelf) {
                    best[0] = x;
                    best[1] = y;
                } else {
                    best[0] = unit.tileX;
                    best[1] = unit.tileY;
                }
                best[2] = score[0];
                best[3] = score[1];
            }
        }
        return best;
    }

	/*
	 * Holds the state of one battle map and plays back its scripted and logged events. buildCommandStream
	 * packs a command stream into commandStream. processState then fetches one command at a time into
	 * currentCommand, and the handler methods run that command over one or more calls, using
	 * animStepCounter as a countdown until they set currentCommand back to -1. Once the stream is used
	 * up, processState looks at the top of actionStack and at actionState to clear turn flags, empty
	 * lists and rebuild the grid. findBestMove and scoreMoves rate board cells and actions for
	 * activeUnit. The public fields are shared state that AngelGameCanvas and other classes read and
	 * write.
	 */

    // Sums a score over the marked cells for the unit's action from findUsableAttackIndex (ready=true)
    // or findUsableHealIndex (ready=false). Returns {score, actionIndex}, or null when there is no such action.
    private int[] scoreMoves(boolean[][] reachable, boolean ready, boolean skipCurrent,
                             int curCol, int curRow) {
        int[] result = new int[] {-1, -1};
        int bestScore = 0;

        if (ready) {
            // Each marked cell that holds a kind 1 unit adds cost once, plus 50 when cost reaches
            // the target's health, plus cost again when the target is below 50 percent and again
            // for unitId 1 or 2. For example, cost 30 against a target with health 25 that is
            // below half gives 30 + 50 + 30 = 110. Empty cells look up null and add nothing.
            int moveIndex = activeUnit.findUsableAttackIndex();
            for (int tx = 0; tx < rowCount; tx++) {
                for (int ty = 0; ty < colCount; ty++) {
                    if (reachable[tx][ty]) {
                        Walker target = (Walker) unitsById.get(String.valueOf(cellIds[tx][ty]));
                        if (target != null && target.kind == 1) {
                            int cost = activeUnit.calcSkillAmount(moveIndex, target, curCol, curRow);
                            bestScore += cost;
                            if (cost >= target.health) {
                                bestScore += 50;
                            }
                            if (target.isBelowPercent(50)) {
                                bestScore += cost;
                            }
                            if (target.unitId == 1 || target.unitId == 2) {
                                bestScore += cost;
                            }
                        }
                    }
                }
            }
            result[0] = bestScore;
            result[1] = moveIndex;
        } else {
            // This branch only counts kind 0 units, and it adds cost for each one before the
            // bonuses below.
            int moveIndex = activeUnit.findUsableHealIndex();
            if (moveIndex == -1) {
                return null;
            }
            for (int tx = 0; tx < rowCount; tx++) {
                for (int ty = 0; ty < colCount; ty++) {
                    if (!reachable[tx][ty]) {
                        continue;
                    }
                    Walker target = (Walker) unitsById.get(String.valueOf(cellIds[tx][ty]));
                    // With skipCurrent set, the cell at (curCol, curRow) is scored as activeUnit
                    // whatever cellIds holds there, and the kind test below lets it through.
                    if (skipCurrent && tx == curCol && ty == curRow) {
                        target = activeUnit;
                    }
                    if (target == null || (target.kind != 0 && (!skipCurrent || tx != curCol || ty != curRow))) {
                        continue;
                    }
                    int cost = activeUnit.calcSkillAmount(moveIndex, target, curCol, curRow);
                    bestScore += cost;
                    // Bonuses repeat cost when activeUnit is under half its getMaxHp, when the
                    // target is below 30 percent, and when a target under half is unitId 10 or
                    // 11 and activeUnit is not. For example, cost 20 on activeUnit with health 40
                    // and getMaxHp 100 gives 20 + 20 = 40, plus 20 more if isBelowPercent(30)
                    // holds.
                    if (target.health < target.getMaxHp() / 2
                            && target == activeUnit) {
                        bestScore += cost;
                    }
                    if (target.isBelowPercent(30)) {
                        bestScore += cost;
                    }
                    if (target.health < target.getMaxHp() / 2
                            && activeUnit.unitId != 10 && target.unitId == 10) {
                        bestScore += cost;
                    }
                    if (target.health < target.getMaxHp() / 2
                            && activeUnit.unitId != 11 && target.unitId == 11) {
                        bestScore += cost;
                    }
                }
            }
            result[0] = bestScore;
            result[1] = moveIndex;
        }

        return result;
    }

    // Sum of the Manhattan distances from (col,row) to each unit in group, doubled and divided by the count.
    private static int averageDistance(Vector group, int col, int row) {
        // The group must not be empty, because the sum is divided by its size. For example, two
        // units at distances 3 and 4 give 7 * 2 / 2 = 7.
        int sum = 0;
        int count = group.size();
        for (int i = 0; i < count; i++) {
            Walker u = (Walker) group.elementAt(i);
            sum += Math.abs(u.tileX - col) + Math.abs(u.tileY - row);
        }
        return sum * 2 / count;
    }

    /**
     * Returns {row, col, a, b, action}. The first two hold the chosen cell. The middle two hold
     * indexes 0 and 1 of that cell's scoreTargets result, or -1 when its score at index 2 is zero.
     * The last holds index 3 of that result.
     */
    private int[] findBestMove() {
        // A -1 left at index 2 means no target was chosen, which is the same test processState
        // applies to plannedMove[2].
        int[] bestIndex = new int[] {-1, -1, -1, -1, -1};

        int[][] scores = new int[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) for (int j = 0; j < colCount; j++) scores[i][j] = 0;
        int[][][] moveDetails = new int[rowCount][colCount][5];
        for (int i = 0; i < rowCount; i++) for (int j = 0; j < colCount; j++) for (int k = 0; k < 5; k++) moveDetails[i][j][k] = 0;

        // Pass 1: score each cell in range by distance and by the best action available from it
        for (int tx = 0; tx < rowCount; tx++) {
            for (int ty = 0; ty < colCount; ty++) {
                if (moveRange[tx][ty]) {
                    // Only empty cells and the cell marked with activeUnit's unitId are rated.
                    // Other cells in range keep a score of 0 and all-zero details.
                    if (cellIds[tx][ty] == -1 || cellIds[tx][ty] == activeUnit.unitId) {
                        int distance = averageDistance(getUnitsByTeam(true), tx, ty);
                        Vector alliesInRange = getReachableUnits(
                                getUnitsByTeam(true), tx, ty, activeUnit.getUsableAttackRange(), true);
                        Vector enemiesInRange = getReachableUnits(
                                getUnitsByTeam(false), tx, ty, activeUnit.getUsableHealRange(), false);
                        int[] attackScore = null;
                        if (enemiesInRange != null) {
                            attackScore = scoreTargets(enemiesInRange, false, tx, ty);
                        }
                        int[] helpScore = null;
                        if (alliesInRange != null) {
                            helpScore = scoreTargets(alliesInRange, true, tx, ty);
                            // The distance counts as a positive score when getReachableUnits finds
                            // team-true units from this cell, and as a negative one when it
                            // returns null. For example, a distance of 6 gives 6 or -6.
                            scores[tx][ty] = distance;
                        } else {
                            scores[tx][ty] = -distance;
                        }
                        // When both results exist the higher index 2 wins, and a tie goes to
                        // helpScore.
                        if (helpScore != null && attackScore != null) {
                            moveDetails[tx][ty] = attackScore[2] > helpScore[2] ? attackScore : helpScore;
                        }
                        if (helpScore == null && attackScore != null) {
                            moveDetails[tx][ty] = attackScore;
                        }
                        if (helpScore != null && attackScore == null) {
                            moveDetails[tx][ty] = helpScore;
                        }
                    }
                }
            }
        }

        int maxScore = 0;
        for (int tx = 0; tx < rowCount; tx++) {
            for (int ty = 0; ty < colCount; ty++) {
                if (maxScore < scores[tx][ty]) {
                    maxScore = scores[tx][ty];
                }
            }
        }

        // Without a positive score, use the magnitude of the highest negative one
        if (maxScore == 0) {
            for (int tx = 0; tx < rowCount; tx++) {
                for (int ty = 0; ty < colCount; ty++) {
                    if (scores[tx][ty] < 0) {
                        // Keeps the negative value closest to zero, so scores of -4 and -10 give
                        // -4, which is then negated to 4.
                        if (maxScore == 0) {
                            maxScore = scores[tx][ty];
                        } else if (maxScore < scores[tx][ty]) {
                            maxScore = scores[tx][ty];
                        }
                    }
                }
            }
            maxScore = -maxScore;
        }

        // Shift negative scores upward
        for (int tx = 0; tx < rowCount; tx++) {
            for (int ty = 0; ty < colCount; ty++) {
                if (scores[tx][ty] < 0) {
                    // Adds twice maxScore. With a positive maximum of 8, a -6 becomes 10 and can
                    // outrank that maximum. In the fallback case with maxScore 4, -4 becomes 4 and
                    // -10 becomes -2.
                    scores[tx][ty] += 2 * maxScore;
                }
            }
        }

        // Pass 2: pick the cell with highest total score (position score + move score)
        int bestValue = -1;
        for (int tx = 0; tx < rowCount; tx++) {
            for (int ty = 0; ty < colCount; ty++) {
                // The strict comparison means the first cell in row-major order wins a tie. Cells
                // in range that pass 1 skipped still compete, with a total of 0.
                if (moveRange[tx][ty] && bestValue < moveDetails[tx][ty][2] + scores[tx][ty]) {
                    bestValue = moveDetails[tx][ty][2] + scores[tx][ty];
                    bestIndex[0] = tx;
                    bestIndex[1] = ty;
                    if (moveDetails[tx][ty][2] != 0) {
                        bestIndex[2] = moveDetails[tx][ty][0];
                        bestIndex[3] = moveDetails[tx][ty][1];
                    } else {
                        bestIndex[2] = -1;
                        bestIndex[3] = -1;
                    }
                    // Copied whatever the action score is, so it can be 0 from an untouched cell.
                    bestIndex[4] = moveDetails[tx][ty][3];
                }
            }
        }

        return bestIndex;
    }

    /**
     * Each flagged source rebuilds commandStream from index 0 and sets AngelGameCanvas.gameState to 5.
     * When several flags are set, the later blocks replace the earlier data, so turnStartActions
     * wins over animQueue, which wins over moveActions. moveDone, attackDone and hasPendingEvents
     * are not cleared here; processState clears them when the stream ends.
     */
    public final void buildCommandStream() {
        if (MapLoader.loaded) {
            // While loaded is set, a "0/0" entry must exist, because its array is read without a
            // check.
            int[] idx = (int[]) scriptIndex.get("0/0");
            commandStream = (int[]) scripts.elementAt(idx[0]);
            streamPos = 0;
            AngelGameCanvas.gameState = 5;
            MapLoader.loaded = false;
        }
        if (scriptReady) {
            // actionState -2 makes processState read two-int records. If "1/0" is absent, the state
            // and flag still change but commandStream is left as it was.
            actionState = -2;
            int[] idx;
            if ((idx = (int[]) scriptIndex.get("1/0")) != null) {
                commandStream = (int[]) scripts.elementAt(idx[0]);
                streamPos = 0;
                AngelGameCanvas.gameState = 5;
            }
            scriptReady = false;
        }
        if (moveDone) {
            int count = moveActions.size();
            // Each log entry must hold at least five ints. Record i starts at i * 5, so three
            // entries make 15 ints with the second at 5 to 9.
            commandStream = new int[count * 5];
            for (int i = 0; i < count; i++)
                System.arraycopy((int[]) moveActions.elementAt(i), 0, commandStream, i * 5, 5);
            streamPos = 0;
            AngelGameCanvas.gameState = 5;
        }
        if (attackDone) {
            int count = animQueue.size();
            commandStream = new int[count * 5];
            for (int i = 0; i < count; i++)
                System.arraycopy((int[]) animQueue.elementAt(i), 0, commandStream, i * 5, 5);
            streamPos = 0;
            AngelGameCanvas.gameState = 5;
        }
        if (hasPendingEvents) {
            int count = turnStartActions.size();
            commandStream = new int[count * 5];
            for (int i = 0; i < count; i++)
                System.arraycopy((int[]) turnStartActions.elementAt(i), 0, commandStream, i * 5, 5);
            streamPos = 0;
            AngelGameCanvas.gameState = 5;
        }

    }

    /**
     * Fetches the next command while idle. After the stream's end it resets flags according to the
     * top of actionStack (state -2 when the stack is empty) and actionState, with at most one block
     * matching. Other combinations change nothing.
     */
    public final void processState() {
        if (currentCommand == -1) {
            if (streamPos < commandStream.length) {
                // Outside state -2 a command takes five ints, in it two (command and argument)
                if (actionState != -2) {
                    // The four ints after the command are left behind streamPos. For a record at
                    // 10, the command is commandStream[10], streamPos becomes 15, and the handlers copy
                    // 11 to 14 from streamPos - 4.
                    currentCommand = commandStream[streamPos];
                    streamPos += 5;
                    return;
                }
                currentCommand = commandStream[streamPos];
                // The argument selects an entry of cameraJumps, cameraPans, removalIds or fadeTypes
                // in the handlers.
                commandArg = commandStream[streamPos + 1];
                streamPos += 2;
                return;
            }
            // Phase 9 only returns the canvas to state 3 and skips every reset below.
            if (phase == 9) {
                AngelGameCanvas.gameState = 3;
                return;
            }
            int state = -2;
            if (actionStack.size() > 0) {
                state = (((int[]) actionStack
                        .elementAt(actionStack.size() - 1)))[0];
            }
            if (state == 1) {
                switch (actionState) {
                    case 1:
                        AngelGameCanvas.gameState = 3;
                        moveDone = false;
                        actionState = -1;
                        // commandIndex takes the first true slot and stays unchanged when no slot
                        // is true.
                        for (int k = 0; k < activeUnit.commandEnabled.length; k++)
                            if (activeUnit.commandEnabled[k]) {
                                commandIndex = k;
                                break;
                            }
                        break;

                    case 3:
                        AngelGameCanvas.gameState = 3;
                        attackDone = false;
                        phase = 0;
                        actionState = -1;
                        activeUnit.commandEnabled = new boolean[] {true, true, true, true};
                        cursorStyle = 0;
                        // activeUnit becomes null here, so code that runs afterwards must not use
                        // it until another unit is set.
                        activeUnit = null;
                        break;

                    case 5:
                        AngelGameCanvas.gameState = 3;
                        attackDone = false;
                        actionState = -1;
                        for (int k = 0; k < activeUnit.commandEnabled.length; k++)
                            if (activeUnit.commandEnabled[k]) {
                                commandIndex = k;
                                break;
                            }
                        // The cursor is moved onto the unit's tile. The dead units are then
                        // removed before the grid is rebuilt, and reachability and the stage-end
                        // check come after that.
                        cursorTileX = activeUnit.tileX;
                        cursorTileY = activeUnit.tileY;
                        moveRange = null;
                        unitSnapshots.removeAllElements();
                        cursorHistory.removeAllElements();
                        actionStack.removeAllElements();
                        removeDeadUnits();
                        removeDeadFromList();
                        rebuildGrid();
                        updateReachability();
                        checkStageEnd();
                        break;

                    default:
                        break;
                }
                panelSlide = 0;
            }
            if (state == 5) {
                switch (actionState) {
                    case 1:
                        AngelGameCanvas.gameState = 3;
                        moveDone = false;
                        // Without a planned target, control goes back to actionState -2 and
                        // actionTimer drops by 20. Otherwise actionState 8 takes the target cell and
                        // action.
                        if (plannedMove[2] == -1) {
                            actionState = -2;
                            actionTimer -= 20;
                            break;
                        }
                        actionState = 8;
                        cursorTileX = plannedMove[2];
                        cursorTileY = plannedMove[3];
                        skillIndex = plannedMove[4];
                        break;

                    case 3:
                        AngelGameCanvas.gameState = 3;
                        attackDone = false;
                        phase = 0;
                        actionState = -1;
                        activeUnit.commandEnabled = new boolean[] {true, true, true, true};
                        cursorStyle = 0;
                        activeUnit = null;
                        break;

                    case 5:
                        AngelGameCanvas.gameState = 3;
                        // Unlike the matching state 1 branch, this sets actionState to 3, keeps
                        // activeUnit, and resets its slots after the cleanup.
                        actionState = 3;
                        attackDone = false;
                        unitSnapshots.removeAllElements();
                        cursorHistory.removeAllElements();
                        actionStack.removeAllElements();
                        removeDeadUnits();
                        removeDeadFromList();
                        rebuildGrid();
                        updateReachability();
                        checkStageEnd();
                        activeUnit.commandEnabled = new boolean[] {true, true, true, true};
                        break;

                    default:
                        break;
                }
            }
            if (state == -2) {
                switch (actionState) {
                    case -2:
                        // endStage clears canEndTurn, so after it has run this branch does nothing.
                        if (canEndTurn) {
                            AngelGameCanvas.gameState = 3;
                            phase = 4;
                        }
                        break;

                    case -1:
                    case 1:
                        AngelGameCanvas.gameState = 3;
                        turnStartActions.removeAllElements();
                        hasPendingEvents = false;
                        panelSlide = 0;
                        break;

                    default:
                        break;
                }
            }
            if (state == 0) {
                AngelGameCanvas.gameState = 3;
                turnStartActions.removeAllElements();
                hasPendingEvents = false;
                panelSlide = 0;
            }
        }
    }

    /**
     * Advances four ints per call and finishes when the next record would start at or past the
     * end. With a length of 12, records at 0, 4 and 8 are shown, then 8 + 4 >= 12 ends the command
     * and rebuilds the grid.
     */
    private void advanceEventStep() {
        if (bufferPos + 4 >= activeEvent.length) {
            currentCommand = -1;
            activeEvent = null;
            rebuildGrid();
        } else {
            bufferPos += 4;
        }
    }

    /**
     * Completes in a single call. It centres on a tile by isometric projection: x is half the map
     * width plus (a - b) * tileWidth / 2, and y is a top margin plus (a + b) * tileHeight / 2.
     * Each axis is clamped so the view stays inside mapImage. For example, colCount 10, tileWidth
     * 32 and tile (3,1) give 160 + 32 = 192, so on a 240-wide screen cameraX is 72.
     */
    private void setCameraToTile() {
        int[] idx = (int[]) cameraJumps.elementAt(commandArg);
        // The top margin is 50 pixels plus half a tile plus elevation times layerCount.
        int top = 50 + tileHeight / 2 + elevation * layerCount;
        int centerX = colCount * tileWidth / 2
                + (idx[0] - idx[1]) * tileWidth / 2;
        int centerY = top + (idx[0] + idx[1]) * tileHeight / 2;
        // When the map is narrower than the screen, this first test wins and cameraX becomes 0.
        if (centerX - AngelGameCanvas.screenWidth / 2 < 0) {
            cameraX = 0;
        } else if (centerX + AngelGameCanvas.screenWidth / 2 > mapImage.getWidth()) {
            cameraX = mapImage.getWidth() - AngelGameCanvas.screenWidth;
        } else {
            cameraX = centerX - AngelGameCanvas.screenWidth / 2;
        }
        if (centerY - AngelGameCanvas.screenHeight / 2 < 0) {
            cameraY = 0;
        } else if (centerY + AngelGameCanvas.screenHeight / 2 > mapImage.getHeight()) {
            cameraY = mapImage.getHeight() - AngelGameCanvas.screenHeight;
        } else {
            cameraY = centerY - AngelGameCanvas.screenHeight / 2;
        }
        currentCommand = -1;

    }

    /**
     * Pans toward a tile instead of jumping. idx[2] and idx[3] are the x and y pixel steps and
     * must be non-zero. Each axis needs the ceiling of distance / step moves, and animStepCounter
     * takes the larger count. For x 100 at step 30 (4 moves) and y 20 at step 10 (2 moves), the
     * camera goes +30/+10, +30 with y snapped, +30, and then snaps to the target on the fourth
     * call.
     */
    private void scrollCamera() {
        if (animStepCounter == -1) {
            int idx[];
            // The four ints come from the five-int record, or in state -2 from the cameraPans entry
            // picked by commandArg.
            if (actionState != -2) {
                System.arraycopy(commandStream, streamPos - 4,
                        idx = new int[4], 0, 4);
            } else {
                idx = (int[]) cameraPans.elementAt(commandArg);
            }
            int top = 50 + tileHeight / 2 + elevation * layerCount;
            int centerX = colCount * tileWidth / 2
                    + (idx[0] - idx[1]) * tileWidth / 2;
            int centerY = top + (idx[0] + idx[1]) * tileHeight / 2;
            if (centerX - AngelGameCanvas.screenWidth / 2 < 0) {
                cameraTargetX = 0;
            } else if (centerX + AngelGameCanvas.screenWidth / 2 > mapImage.getWidth()) {
                cameraTargetX = mapImage.getWidth() - AngelGameCanvas.screenWidth;
            } else {
                cameraTargetX = centerX - AngelGameCanvas.screenWidth / 2;
            }
            if (centerY - AngelGameCanvas.screenHeight / 2 < 0) {
                cameraTargetY = 0;
            } else if (centerY + AngelGameCanvas.screenHeight / 2 > mapImage.getHeight()) {
                cameraTargetY = mapImage.getHeight() - AngelGameCanvas.screenHeight;
            } else {
                cameraTargetY = centerY - AngelGameCanvas.screenHeight / 2;
            }
            // The axis needing more steps sets the step count
            if (Math.abs(cameraTargetX - cameraX) / idx[2] > Math.abs(cameraTargetY - cameraY)
                    / idx[3]) {
                if ((cameraTargetX - cameraX) % idx[2] == 0) {
                    stepsX = animStepCounter = Math.abs((cameraTargetX - cameraX) / idx[2]);
                } else {
                    stepsX = animStepCounter = Math.abs((cameraTargetX - cameraX) / idx[2]) + 1;
                }
                if ((cameraTargetY - cameraY) % idx[3] == 0) {
                    stepsY = Math.abs((cameraTargetY - cameraY) / idx[3]);
                } else {
                    stepsY = Math.abs((cameraTargetY - cameraY) / idx[3]) + 1;
                }
            } else {
                if ((cameraTargetY - cameraY) % idx[3] == 0) {
                    stepsY = animStepCounter = Math.abs((cameraTargetY - cameraY) / idx[3]);
                } else {
                    stepsY = animStepCounter = Math.abs((cameraTargetY - cameraY) / idx[3]) + 1;
                }
                if ((cameraTargetX - cameraX) % idx[2] == 0) {
                    stepsX = Math.abs((cameraTargetX - cameraX) / idx[2]);
                } else {
                    stepsX = Math.abs((cameraTargetX - cameraX) / idx[2]) + 1;
                }
            }
            // A zero distance gives a negative step, but that axis has no moves, so it never
            // applies.
            if (cameraTargetX - cameraX > 0) {
                stepDx = idx[2];
            } else {
                stepDx = -idx[2];
            }
            if (cameraTargetY - cameraY > 0) {
                stepDy = idx[3];
            } else {
                stepDy = -idx[3];
            }
            // With one move or none, the camera jumps straight to the target and the command ends
            // in this call.
            if (animStepCounter <= 1) {
                animStepCounter = -1;
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                currentCommand = -1;
            } else {
                animStepCounter--;
                if (stepsX > 0) {
                    if (stepsX > 1) {
                        cameraX += stepDx;
                    } else {
                        cameraX = cameraTargetX;
                    }
                    stepsX--;
                }
                if (stepsY > 0) {
                    if (stepsY > 1) {
                        cameraY += stepDy;
                    } else {
                        cameraY = cameraTargetY;
                    }
                    stepsY--;
                }
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
            } else {
                if (stepsX > 0) {
                    if (stepsX > 1) {
                        cameraX += stepDx;
                    } else {
                        cameraX = cameraTargetX;
                    }
                    stepsX--;
                }
                if (stepsY > 0) {
                    if (stepsY > 1) {
                        cameraY += stepDy;
                    } else {
                        cameraY = cameraTargetY;
                    }
                    stepsY--;
                }
            }
        }
    }

    /**
     * Empties units, unitsById and every cell id. Because animStepCounter is set to 1 and compared
     * with 1, the command always ends in the same call and fadeStep is reset to 0.
     */
    private void clearUnits() {
        if (animStepCounter == -1) {
            units.removeAllElements();
            unitsById.clear();
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    cellIds[i][j] = -1;
                }
            }
            if ((animStepCounter = 1) == 1) {
                animStepCounter = -1;
                currentCommand = -1;
                fadeStep = 0;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
                fadeStep = 0;
            }
        }
    }

    /**
     * idx[0] is a unit id that must be present in unitsById. The unit is dropped from both
     * collections, and every cell holding its id is cleared, not only its own tile. The command
     * ends in the same call.
     */
    private void removeUnit() {
        if (animStepCounter == -1) {
            int idx[];
            if (actionState != -2) {
                System.arraycopy(commandStream, streamPos - 4,
                        idx = new int[4], 0, 4);
            } else {
                // In state -2 the id comes from the removalIds entry picked by commandArg.
                idx = (int[]) removalIds.elementAt(commandArg);
            }
            Walker u = (Walker) unitsById
                    .get(String.valueOf(idx[0]));
            units.removeElement(u);
            unitsById.remove(String.valueOf(idx[0]));
            cellIds[u.tileX][u.tileY] = -1;
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    if (cellIds[i][j] == idx[0]) {
                        cellIds[i][j] = -1;
                    }
                }
            }
            if ((animStepCounter = 1) == 1) {
                animStepCounter = -1;
                currentCommand = -1;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
            }
        }
    }

    /**
     * Needs actionState other than -2, because idx is only filled from a five-int record. It stores
     * idx[1] in healthDelta and places the effect above unit idx[0]. The counter is set to 10 and
     * drops to 9, so the command spans 10 calls in all.
     */
    private void startStatChange() {
        if (animStepCounter == -1) {
            int idx[] = null;
            if (actionState != -2) {
                System.arraycopy(commandStream, streamPos - 4,
                        idx = new int[4], 0, 4);
            }
            healthDelta = idx[1];
            Walker u = (Walker) unitsById
                    .get(String.valueOf(idx[0]));
            posX = screenX[u.tileX][u.tileY] + tileWidth / 2;
            posY = screenY[u.tileX][u.tileY] - 50;
            if ((animStepCounter = 10) == 1) {
                animStepCounter = -1;
                currentCommand = -1;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
            }
        }
    }

    /**
     * Same placement as the attack effect, without touching any cursor field. A count of 20 keeps
     * it running for 20 calls, and it also needs a five-int record.
     */
    private void startLevelUp() {
        if (animStepCounter == -1) {
            int idx[] = null;
            if (actionState != -2) {
                System.arraycopy(commandStream, streamPos - 4,
                        idx = new int[4], 0, 4);
            }
            Walker u = (Walker) unitsById
                    .get(String.valueOf(idx[0]));
            posX = screenX[u.tileX][u.tileY] + tileWidth / 2;
            posY = screenY[u.tileX][u.tileY] - 50;
            if ((animStepCounter = 20) == 1) {
                animStepCounter = -1;
                currentCommand = -1;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
            }
        }
    }

    /**
     * Stores idx[1] in expPanelValue, places the effect above unit idx[0], and runs for 20 calls. It
     * needs actionState other than -2 so that idx is filled.
     */
    private void startExpGain() {
        if (animStepCounter == -1) {
            int idx[] = null;
            if (actionState != -2) {
                System.arraycopy(commandStream, streamPos - 4,
                        idx = new int[4], 0, 4);
            }
            expPanelValue = idx[1];
            Walker u = (Walker) unitsById
                    .get(String.valueOf(idx[0]));
            posX = screenX[u.tileX][u.tileY] + tileWidth / 2;
            posY = screenY[u.tileX][u.tileY] - 50;
            if ((animStepCounter = 20) == 1) {
                animStepCounter = -1;
                currentCommand = -1;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
            }
        }
    }

    /**
     * Clears canEndTurn so processState stops ending the turn again. At level 9 it sets
     * phase 8. Otherwise it advances level, sends the canvas to state 4 with mapLoader
     * cleared and loadProgress at 0, and requests a save. It finishes in the same call.
     */
    private void endStage() {
        if (animStepCounter == -1) {
            canEndTurn = false;
            if (AngelGameCanvas.level == 9) {
                phase = 8;
                AngelGameCanvas.gameState = 3;
            } else {
                AngelGameCanvas.level++;
                AngelGameCanvas.gameState = 4;
                AngelGameCanvas.mapLoader = null;
                AngelGameCanvas.loadProgress = 0;
                AngelGameCanvas.saveRequested = true;
            }
            if ((animStepCounter = 1) == 1) {
                animStepCounter = -1;
                currentCommand = -1;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
            }
        }
    }

    /**
     * Index 0 of the fadeTypes entry picked by commandArg becomes fadeStyle. Type 2 ends in
     * this call, and other types set 16 and drop to 15, so they run for 16 calls. fadeStep is
     * reset to 0 when the command ends.
     */
    private void startFade() {
        if (animStepCounter == -1) {
            int idx[] = (int[]) fadeTypes.elementAt(commandArg);
            if (idx[0] == 2) {
                animStepCounter = 1;
                fadeStyle = idx[0];
            } else {
                fadeStyle = idx[0];
                animStepCounter = 16;
            }
            if (animStepCounter == 1) {
                animStepCounter = -1;
                currentCommand = -1;
                fadeStep = 0;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
                fadeStep = 0;
            }
        }
    }

	/*
	 * Scene holds one tactical grid level and steps its scripted scene actions. loadLevel parses a
	 * binary level resource into definition tables, layer and record arrays, and animation key data.
	 * The records fill the spawn, dialog, switch, door, event, build and exit lists. update is called
	 * once per tick and runs the handler picked by currentCommand. Each handler uses animStepCounter as a
	 * countdown: -1 starts the step, the value is then set from an animation length and decremented
	 * each tick, and at the end both fields go back to -1 so update idles until a new step is chosen.
	 * markReachable and markClimbable flood-fill grids of tiles a unit can reach.
	 */

    /**
     * Spawns the hero described by heroSpawns[commandArg]. The entry holds [0] unit id, [1] type, [2]
     * and [3] tile x and y, [4] and [5] the first two moveAlong arguments, and [6] the base
     * animation. The step then waits out the unit's animation. A totalTime of 0 is decremented to
     * -1, which the next call treats as not started.
     */
    private void spawnHero(){
        
        if ( animStepCounter == -1 ) {
            
            // The grid is created lazily on the first spawn and filled with -1; spawnEnemy shares
            // the same grid.
            if (cellIds == null) {
                cellIds = new int[rowCount][colCount];
                for(int i=0;i<rowCount;i++)
                    for(int j=0;j<colCount;j++)
                        cellIds[i][j] = -1;             
            }

            int[] entry = (int[]) heroSpawns.elementAt( commandArg );
            
            // The sheet key is the normalised type as a string and must match a key registered by
            // loadLevel.
            Walker unit = new Walker((SpriteData) spriteSheets.get(String.valueOf(Unit.normalizeType( entry[ 1 ]))));
            unit.tileX = entry[ 2 ];
            unit.tileY = entry[ 3 ];
            
            // Because the grid is [x][y], entry[2] must be below rowCount and entry[3] below
            // colCount.
            cellIds[ entry[ 2 ] ][ entry[ 3 ] ] = entry[ 0 ];
            
            // For example, a screenX of 40 and a tileWidth of 24 give posX 52, and posY sits 6
            // pixels above the tile's screenY.
            unit.posX = screenX[ entry[ 2 ] ][ entry[ 3 ] ] + tileWidth / 2;
            unit.posY = screenY[ entry[ 2 ] ][ entry[ 3 ] ] - 6;
            // heroStats is static, so a hero id reuses the same NumberedSprite across Scenes
            // and reloads instead of getting a new one.
            if (heroStats.containsKey(String.valueOf(entry[0]))) {
                unit.setLevelData((NumberedSprite) heroStats.get(String.valueOf(entry[0])),entry[0], 1);
            } else {
                NumberedSprite level = new NumberedSprite(entry[0], 0);
                heroStats.put(String.valueOf(entry[0]), level);
                unit.setLevelData(level, entry[0], 1);
            }
            
            unit.repeat = true;
            unit.hasOffsets = true;
            unit.moveAlong( entry[ 4 ], entry[ 5 ], 1 );
            unit.setBaseAnim( entry[ 6 ] );
            // Waiting out the animation length keeps the next scripted step from starting too
            // early.
            animStepCounter = unit.totalTime();
            unitsById.put( String.valueOf( entry[ 0 ] ), unit );
            
            registerUnit(unit);
            
            // With a length of 1 the step ends in this same call.
            if ( animStepCounter == 1 ) {
                animStepCounter = -1;
                currentCommand = -1;
                
            } else {
                animStepCounter--;
            }
        } else {
            // Later calls only count down; reaching 0 ends the step and leaves update idle.
            animStepCounter--;
            
            if ( animStepCounter == 0 ) {
                animStepCounter = -1;
                currentCommand = -1;
                
            }
        }
    }
    
    /**
     * Works like spawnHero but reads enemySpawns. It always builds a new LevelSet from the type
     * and entry[7], and passes 0 as the last setLevelData argument where heroes pass 1.
     */
    private void spawnEnemy() {
        
        if ( animStepCounter == -1 ) {
            
          if (cellIds == null) {
              cellIds = new int[rowCount][colCount];
              for(int i=0;i<rowCount;i++)
                  for(int j=0;j<colCount;j++)
                      cellIds[i][j] = -1;             
          }
            
                int[] entry = (int[]) enemySpawns.elementAt( commandArg );
                
                Walker unit = new Walker((SpriteData) spriteSheets.get(String.valueOf(Unit.normalizeType( entry[ 1 ]))));
                unit.tileX = entry[ 2 ];
                unit.tileY = entry[ 3 ];
     
                cellIds[ entry[ 2 ] ][ entry[ 3 ] ] = entry[ 0 ];
                
                unit.posX = screenX[ entry[ 2 ] ][ entry[ 3 ] ] + tileWidth / 2;
                unit.posY = screenY[ entry[ 2 ] ][ entry[ 3 ] ] - 6;
                
                unit.setLevelData(new LevelSet( entry[1] , entry[7]), entry[ 0 ], 0);              
                
                unit.repeat = true;
                unit.hasOffsets = true;
                unit.moveAlong( entry[ 4 ], entry[ 5 ], 1 );
                unit.setBaseAnim( entry[ 6 ] );
                
                animStepCounter = unit.totalTime();
                
                unitsById.put( String.valueOf( entry[ 0 ] ), unit );
                
                registerUnit(unit);
                
                if ( animStepCounter == 1 ) {
                    animStepCounter = -1;
                    currentCommand = -1;
                    
                } else {
                    animStepCounter--;
                }
        } else {
            animStepCounter--;
            if ( animStepCounter == 0 ) {
                animStepCounter = -1;
                currentCommand = -1;
                
            }
        }
    }
    
    /**
     * Runs one command from commandStream. Id -1 shows the overlay with animation data[1] at pixel
     * data[2], data[3]. Id -2 hides it and takes one tick. Any other id is a unit id whose Walker
     * gets moveAlong(data[1..3]). rebuildGrid runs once when the step ends.
     */
    private void runScript(){
        
        if ( animStepCounter == -1 ) {
            
                int[] data = new int[ 4 ];
                // streamPos must be at least 4, or arraycopy throws.
                System.arraycopy( commandStream, streamPos - 4, data, 0, 4 );

                if ( data[ 0 ] == -1 ) {
                    overlay.visible = true;
                    
                    overlay.setAnimation( data[ 1 ], 1 );
                    overlay.posX = data[ 2 ];
                    overlay.posY = data[ 3 ];
                    
                    animStepCounter = overlay.totalTime();
                } else if ( data[ 0 ] == -2 ) { 
                   overlay.visible = false;
                   // A value of 1 makes the check below end the step in this same call.
                   animStepCounter = 1;
                } else {
                    Walker unit = (Walker) unitsById.get( String.valueOf( data[ 0 ] ) );
                    unit.moveAlong( data[ 1 ], data[ 2 ], data[ 3 ] );
                    
                    animStepCounter = unit.totalTime();
                    
                }
                
                if ( animStepCounter == 1 ) {
                    animStepCounter = -1;
                    currentCommand = -1;
                    // Both ways of finishing call rebuildGrid, so it runs exactly once for each
                    // command.
                    rebuildGrid();
                } else {
                    animStepCounter--;
                }
        } else {
            animStepCounter--;
            
            if ( animStepCounter == 0 ) {
                animStepCounter = -1;
                currentCommand = -1;
                rebuildGrid();
            }
        }
    }
    
    /**
     * Moves one unit from the current event entry. An entry from loadLevel holds [0] unit id and
     * [1..3] moveAlong arguments, so bufferPos 0 covers the whole entry. When the move ends,
     * currentCommand is left alone and advanceEventStep is called instead.
     */
    private void runEvent() {
        
        if ( activeEvent == null ) {
            // The entry is fetched only while activeEvent is null, so later calls keep using the
            // same array.
            activeEvent = (int[]) moveEvents.elementAt( commandArg );
            
            bufferPos = 0;
        }
        
        if ( animStepCounter == -1 ) {
            
            Walker unit = (Walker) unitsById.get( String.valueOf( activeEvent [ bufferPos ] ) );

            unit.hasOffsets = true;
            unit.repeat = true;
            unit.moveAlong( activeEvent [ bufferPos + 1 ], activeEvent [ bufferPos + 2 ], activeEvent [ bufferPos + 3 ] );
            
            animStepCounter = unit.totalTime();
            
            if ( animStepCounter == 1 ) {
                animStepCounter = -1;
                advanceEventStep();
               
            } else {
                animStepCounter--;
            }
        } else {
            
            animStepCounter--;
            
            if ( animStepCounter == 0 ) {
                animStepCounter = -1;
                
                advanceEventStep();
            }
        }
    }

    /**
     * Runs only while animStepCounter is -1 and then sets it to 0, so later ticks do nothing here.
     * Lines are grouped three per page and the page count is rounded up: 7 lines give 3 pages, 6
     * lines give 2, and no lines give 0.
     */
    private void loadDialog() {
        
        if ( animStepCounter == -1 ) {
          String[] pair = (String[]) dialogEntries.elementAt( commandArg );
          
          currentText = pair[1];
          animStepCounter = 0;
          
          dialogLines = GraphicsUtil.wrapText( currentText, menuFont, 112, "" );
          speakerId = Integer.parseInt(pair[0]);
          dialogPage = 0;
          if(dialogLines.size() % 3 == 0)
              pageCount = dialogLines.size() / 3;
          else
              pageCount = dialogLines.size() / 3 + 1;
            
        }
    }

    /**
     * Values with no case, including -1 and 12, make a tick do nothing.
     */
    public final void update() {
        
        switch ( currentCommand ) {
            
            case 0:
                spawnHero();
                return;
            case 1:
                spawnEnemy();
                return;
            case 2:
                loadDialog();
                return;
            case 3:
                setCameraToTile();
                return;
            case 4: 
                scrollCamera();
                return;
            case 5:
                runEvent();
                return;
            case 6: 
                startFade();
                return;
            case 7:
                clearUnits();
                return;
            case 8:
                endStage();
                return;
            case 9: 
                removeUnit();
                return;
            case 10:
                runScript();
                return;
            case 11: 
                startStatChange();
                return;
            case 13:
                startExpGain();
                return;
            case 14:
                startLevelUp();
                return;
        }

    }

    /**
     * Marks every cell reachable from the start within distance orthogonal steps through cells
     * where walkableMask is true; reach is indexed [x][y]. Distance 0 marks only the start.
     * Distance 2 from (3,3) marks the qualifying neighbours and then their neighbours. Cells can
     * be visited repeatedly along different paths, which does not change the result because
     * marking only sets true.
     */
    private void markReachable( boolean [][] reach, int startX, int startY, int distance) {

        if ( !reach[ startX ] [ startY ] ) {
            reach[ startX ] [ startY ] = true;
        }
        
        if ( distance == 0 ) {
            return;
        }
        
        boolean[] paths = new boolean [4];
        
        if ( startX > 0 )
            if ( walkableMask[startX - 1] [startY] ) {
                reach[ startX - 1] [ startY ] = true;
                paths[0] = true;
            }

        if ( startX < rowCount - 1 )
            if (walkableMask[startX + 1][startY] ) {
                reach[ startX + 1 ][ startY ] = true;
                paths[1] = true;
            }

        if ( startY > 0 )
            if (walkableMask[startX][startY - 1]) {
                reach[ startX ][ startY - 1] = true;
                paths[2] = true;
            }

        if ( startY < colCount - 1 )
            if (walkableMask[startX][startY + 1]) {
                reach[ startX ] [startY + 1] = true;
                
                paths[3] = true;
            }
          
        // Distance 1 stops after the direct neighbours. A negative distance also marks neighbours
        // and then stops, because neither branch recurses.
        if ( distance == 1 ) return;
        
        if ( distance > 1 ) {
            
            int newDistance = distance - 1;
            
            if ( paths[0] ) markReachable( reach, startX - 1, startY, newDistance);

            if ( paths[1] ) markReachable( reach, startX + 1, startY, newDistance);

            if ( paths[2] ) markReachable( reach, startX, startY - 1, newDistance);

            if ( paths[3] ) markReachable( reach, startX, startY + 1, newDistance);
            
        }
    }

    /**
     * Fills the moveRange field with tiles reachable within distance steps. A neighbour counts
     * when it is passable and its height differs from the current tile by at most elevation. There
     * is no distance-0 check, so 0 and 1 both mark the direct neighbours and stop.
     */
    private void markClimbable( int startX, int startY, int distance ) {
        
        if ( !moveRange[startX][startY] ) {
            moveRange[startX][startY] = true;
        }
        
        boolean[] paths = new boolean[4];
        
        if ( startX > 0 ) {
            if ( passable[startX - 1][startY] ) {
                // For example, heights 2 and 5 with an elevation of 2 give a difference of 3, so
                // that neighbour is neither marked nor explored.
                int heightDiff = Math.abs(heightMap[startX-1][startY] - heightMap[startX][startY]);
                                
                if (heightDiff <= elevation) {
                    moveRange[startX - 1][startY] = true;
                    paths[0] = true;
                }
                
            }
        }
        if ( startX < rowCount - 1 ) {
            if ( passable[ startX + 1 ][ startY ] ) {
                int heightDiff = Math.abs(heightMap[startX+1][startY] - heightMap[startX][startY]);
                
                if (heightDiff <= elevation) {
                    moveRange[startX + 1][startY] = true;
                    paths[1] = true;
                }
                
            }
        }
        if ( startY > 0 ) {
            if ( passable[ startX ][ startY - 1 ] ) {
                int heightDiff = Math.abs(heightMap[startX][startY - 1] - heightMap[startX][startY]);
                                
                if (heightDiff <= elevation) {   
                    
                    moveRange[ startX ][ startY - 1 ] = true;
                    paths[2] = true;
                }
                
            }
        }
        if ( startY < colCount - 1 ) {
            if ( passable[ startX ][ startY + 1 ] ) {
                int heightDiff = Math.abs(heightMap[startX][startY + 1] - heightMap[startX][startY]);

                if (heightDiff <= elevation) {
                    
                    moveRange[ startX ][ startY + 1 ] = true;
                    paths[3] = true;
                }
               
            }
        }
        
        if ( distance == 1 ) return;
        
        if ( distance > 1 ) {
            
            // Decremented once, so all four recursive calls get the same remaining distance.
            distance--;
            
            if ( paths[0] )
                markClimbable( startX - 1, startY, distance );
            if ( paths[1] )
                markClimbable( startX + 1, startY, distance );
            if ( paths[2] )
                markClimbable( startX, startY - 1, distance );
            if ( paths[3] )
                markClimbable( startX, startY + 1, distance );
        }
    }

    /**
     * Rectangles are {x, y, width, height}. They do not overlap when one ends at or before the
     * start of the other on either axis, so touching edges do not count: {0,0,4,4} and {4,0,4,4}
     * give 0+4 <= 4, which is false.
     */
    private static boolean overlaps(int[] rectA, int[] rectB) {

        if ( rectA[ 0 ] + rectA[ 2 ] <= rectB[ 0 ] ||
             rectA[ 1 ] + rectA[ 3 ] <= rectB[ 1 ] ||
             rectB[ 0 ] + rectB[ 2 ] <= rectA[ 0 ] ||
             rectB[ 1 ] + rectB[ 3 ] <= rectA[ 1 ] ) {
            return false;
        }

        return true;
    }

    /**
     * Reads, in order from the first stream: definition sections, layers, records and animation
     * keys. Strings in kind-1 sections come from the second stream. The repaint and
     * serviceRepaints calls let the screen update while loading. Both streams are closed at the
     * end.
     */
    public final void loadLevel(final String filename, final String collisionFilename){

        final GraphicsUtil gUtil = new GraphicsUtil();
        GameMidlet.engine.repaint();
        GameMidlet.engine.serviceRepaints();
        final InputStream aStream = gUtil.openResource(filename);
        final InputStream cStream = gUtil.openResource(collisionFilename);
        
        final DataInputStream filein = new DataInputStream(cStream);
        
        GameMidlet.engine.repaint();
        GameMidlet.engine.serviceRepaints();
        
        //DEFINITION SECTION
        byte totalSections = GraphicsUtil.readByte(aStream);

        blockTypes = new int[ totalSections ];

        for ( int type = 0; type < totalSections; type++ ) {

            final byte section = GraphicsUtil.readByte( aStream );            
            blockTypes[ type ] = section;

            // The string count comes from the first stream, but each string is read from the
            // collision stream through filein.
            if ( section == 1 ) {

                // string definition section
                final byte strings = GraphicsUtil.readByte( aStream );

                final String[] labels = new String[ strings ];

                for ( int a = 0; a < labels.length; a++ ) {

                    labels[a] = GraphicsUtil.readString( filein );

                }

                definitionTables.addElement( labels );

            }

            // byte value definition section
            if ( section == 0 ) {

                // Values are sign-extended, so a stored byte of 200 becomes -56.
                final byte size = GraphicsUtil.readByte( aStream );
                final int[] array = new int[ size ];
                
                byte[] buffer = new byte[size];
                
                GraphicsUtil.readOnce(aStream, buffer, 0, buffer.length);
                
                for (int b=0;b<buffer.length;b++)
                        array[b] = buffer[b];

                definitionTables.addElement( array );
              
            }

        }

        byte layerCount = GraphicsUtil.readByte( aStream );
        
        for ( int ml = 0; ml < layerCount; ml++ ) {
           
            byte sizeItem = GraphicsUtil.readByte( aStream );

            final int[] items = new int[ sizeItem ];

            for ( int a = 0; a < sizeItem; a++ ) {

                items[ a ] = GraphicsUtil.readByte( aStream );

            }
            int[] layer = null;
            byte rSize = GraphicsUtil.readByte( aStream );
            // For example, sizeItem 3 and rSize 2 give a length of 10: index 0 holds 3, indexes 1
            // to 3 hold the header, and the rows start at 4 and 7.
            layer = new int[ sizeItem * ( rSize + 1 ) + 1 ];
            layer[ 0 ] = sizeItem;

            for ( int q = 0; q < sizeItem; q++ ) {

                layer[ q + 1 ] = items[ q ];

            }

            for ( int q = sizeItem + 1; q < layer.length; q += sizeItem ) {

                for (int b = 0; b < sizeItem; b++) {

                    layer[q + b] = GraphicsUtil.readByte( aStream );

                }

            }

            layers.addElement( layer );

        }

        // Records use the same layout as layers, but each row is also turned into a game entry
        // according to the record number.
        byte recordCount = GraphicsUtil.readByte( aStream );
        
        for ( int ml = 0; ml < recordCount; ml++ ) {
           
            byte sizeItem = GraphicsUtil.readByte( aStream );

            final int[] items = new int[ sizeItem ];

            final byte[] itemBuffer = new byte[ sizeItem ];

            GraphicsUtil.readOnce(aStream, itemBuffer, 0, itemBuffer.length);

            for ( int a = 0; a < sizeItem; a++ ) {

                items[ a ] = itemBuffer[ a ];

            }
            int[] menuOp = null;
            byte rSize = GraphicsUtil.readByte( aStream );
            menuOp = new int[ sizeItem * ( rSize + 1 ) + 1 ];
            menuOp[ 0 ] = sizeItem;

            // store actions size
            for ( int q = 0; q < sizeItem; q++ ) {

                menuOp[ q + 1 ] = items[ q ];

            }

            // store actions and skip generated area
            for ( int q = sizeItem + 1; q < menuOp.length; q += sizeItem ) {

                final byte[] buffer = new byte[ sizeItem ];
                
                GraphicsUtil.readOnce(aStream, buffer, 0, buffer.length);
                
                for (int b=0;b<buffer.length;b++) {

                    menuOp[q + b] = buffer[b];

                }
                
                // level area

                // The branch depends on the record's position in the file, not its content. Record
                // 0 gives heroes, 1 enemies, 2 dialogs, 3 camera jumps, 4 camera pans, 5 move
                // events, 6 fade types and 9 removal ids; other records are only stored.
                switch ( ml ) {
                    case 0: {
                        
                        GameMidlet.engine.repaint();
                        GameMidlet.engine.serviceRepaints();
                        // player information. determine the image to load.
                        final int[] player = new int[ 7 ];
                        
                        // The type is the stored byte plus 1. Types 1 to 5 use the same image
                        // number, 6 uses 5, and 7 or 8 use 7; types above 8 leave player[1] at 0.
                        // For example, a stored 5 gives type 6 and loads hero5.
                        player[ 0 ] = menuOp[ q ] + 1;
                        
                        if (player[0] <= 8) {
                            
                            if (player[0] <= 5) player[1] = player[0];
                              else
                                  if (player[0] == 6) player[1] = 5;
                                      else player[1] = 7;                         
                        }

                        final String playerXml = "hero" + player[1]+".bin";
                        Image playerImage = null;
                        
                        // Each hero image number is loaded once and cached; if loading fails, null
                        // is cached and used from then on.
                        if ( heroImageCache.containsKey( String.valueOf( player[ 1 ] ) ) ) {
                            playerImage = (Image) heroImageCache.get( String.valueOf( player[ 1 ] ) );
                        } else {
                            
                            try {
                                playerImage = Image.createImage( "/hero" + player[1] + ".png" );
                            } catch ( final IOException e ) {
                                
                                e.printStackTrace();
                            }
                            
                            heroImageCache.put( String.valueOf( player[ 1 ] ),
                                                playerImage );
                        }

                        // A sheet is created only when its key is missing, so the first load of a
                        // type wins.
                        if ( !spriteSheets.containsKey( String.valueOf( player[ 1 ] ) ) ) {
                            spriteSheets.put( String.valueOf( player[ 1 ] ),
                            new SpriteData( playerImage, playerXml ) );
                        }

                        // These fields line up with what spawnHero reads: [2] and [3] are tile x
                        // and y, [4] and [5] are the first two moveAlong arguments, and [6] is the
                        // base animation.
                        player[ 2 ] = ((int[]) definitionTables.elementAt(1))[ menuOp[ q + 2 ] ] ;
                        player[ 3 ] = ((int[]) definitionTables.elementAt(2))[ menuOp[ q + 3 ] ] ;
                        player[ 4 ] = 0;
                        player[ 5 ] = ((int[]) definitionTables.elementAt(3))[ menuOp[ q + 4 ] ] ;
                        player[ 6 ] = 0;

                        heroSpawns.addElement( player );
                    }
                    break;
                case 1:

                {
                    
                    GameMidlet.engine.repaint();
                    GameMidlet.engine.serviceRepaints();

                    // enemies information. determine the image to load.
                    final int[] creature = new int[ 10 ];
                    
                    // The type is again the stored byte plus 1; creature[7] comes from table 5 and
                    // is later passed to LevelSet in spawnEnemy.
                    creature[ 0 ] = menuOp[ q ] + 1;
                    creature[ 7 ] = ((int[]) definitionTables.elementAt(5))[ menuOp[ q + 5 ] ] ;
                    
                    // Types below 12 use their own number as the sheet key. Only 9, 10 and 11
                    // register a dedicated sheet here. Types 12 to 21 share key 12, 22 to 31 share
                    // key 22, and 32 to 41 share key 32, except 36, which has its own sheet.
                    if ( creature[ 0 ] < 12 ) {
                        creature[ 1 ] = creature[ 0 ];
                        
                        if (  creature[ 1 ]  == 11 && !spriteSheets.containsKey( String.valueOf(  creature[ 1 ] ) ) ) {
                            Image bossImage = null;
                            
                            try {
                                bossImage = Image.createImage( "/boss.png" );
                            } catch ( final IOException e ) {
                                
                                e.printStackTrace();
                            }
                            
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( bossImage, "boss.bin" ) );
                            
                        }
                        
                        if ( creature[ 1 ]  == 10 && !spriteSheets.containsKey( String.valueOf(  creature[ 1 ] ) ) ) {
                            Image memberImage = null;
                            
                            try {
                                memberImage = Image.createImage( "/enemy_mirror.png" );
                            } catch ( final IOException e ) {
                                
                                e.printStackTrace();
                            }
                            
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( memberImage, "enemy_mirror.bin" ) );
                            
                        }
                        
                        if ( creature[1] == 9 ) {
                            
                            final String creatureXml = "hero8.bin";
                            Image creatureImage = null;
                                
                                try {
                                    creatureImage = Image.createImage( "/hero8.png" );
                                } catch ( final IOException e ) {
                                    
                                    e.printStackTrace();
                                }
                            
                            if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                                spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                                  new SpriteData( creatureImage, creatureXml ) );
                            }
                        }
                    } else {
                       
                    if (creature[ 0 ] >= 12 && creature[ 0 ] < 22) {
                        creature[ 1 ] = 12;
                        final String creatureXml = "enemy1.bin";
                        
                        if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( enemy1Image, creatureXml ) );
                        }
                        
                    }
                    
                    if (creature[ 0 ] >= 22 && creature[ 0 ] < 32 ) {
                        
                        creature[ 1 ] = 22;
                        
                        final String creatureXml = "enemy2.bin";
                        
                        if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( enemy2Image, creatureXml ) );
                        }
                        
                    }
                    
                    if (creature[ 0 ] >= 32 && creature[ 0 ] < 42) {
                        if ( creature[ 0 ] != 36 ) {
                            creature[ 1 ] = 32;
                            
                            final String creatureXml = "enemy3.bin";
                            
                            if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                                spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                                  new SpriteData( enemy3Image, creatureXml ) );
                            }
                        }
                    }
                    
                    if (creature[ 0 ] == 36) {
                        creature[ 1 ] = 36;
                        
                        final String creatureXml = "enemy4.bin";
                        Image creatureImage = null;
                            
                            try {
                                creatureImage = Image.createImage( "/enemy4.png" );
                            } catch ( final IOException e ) {
                                
                                e.printStackTrace();
                            }
                        
                        if ( !spriteSheets.containsKey( String.valueOf( creature[ 1 ] ) ) ) {
                            spriteSheets.put( String.valueOf( creature[ 1 ] ),
                                              new SpriteData( creatureImage, creatureXml ) );
                        }
                    }
                    }
                    
                    creature[ 2 ] = ((int[]) definitionTables.elementAt(1))[ menuOp[ q + 2 ] ] ;
                    creature[ 3 ] = ((int[]) definitionTables.elementAt(2))[ menuOp[ q + 3 ] ] ;
                    // This becomes the first moveAlong argument in spawnEnemy; for example, a
                    // table value of 2 gives 8.
                    creature[ 4 ] = 4 * ((int[]) definitionTables.elementAt(6))[ menuOp[ q + 6 ] ] ;
                    creature[ 5 ] = ((int[]) definitionTables.elementAt(3))[ menuOp[ q + 4 ] ] ;
                    creature[ 6 ] = 0;
                    creature[ 8 ] = 0;
                    creature[ 9 ] = 1;

                    enemySpawns.addElement( creature );
                }

                break;
                case 2:
                {
                    // indicates dialog

                    final String[] data = new String[ 2 ];
                    // The id is the table 7 value plus 1, stored as a decimal string so that
                    // loadDialog can parse it back; the text comes from string table 4.
                    data[ 0 ] = String.valueOf( ((int[]) definitionTables.elementAt(7))[ menuOp[ q ] ] + 1);
                    
                    data[ 1 ] = ((String[]) definitionTables.elementAt(4))[ menuOp[ q + 1 ] ];

                    dialogEntries.addElement( data );
                    
                    }
                break;
                case 3:

                {
                    
                    // map switch positions
                    final int[] toggle = new int[ 2 ];
                    toggle[ 0 ] = ((int[]) definitionTables.elementAt(1))[ menuOp[ q ] ] ;        
                    toggle[ 1 ] = ((int[]) definitionTables.elementAt(2))[ menuOp[ q + 1] ] ;
                    cameraJumps.addElement( toggle );
                }

                break;
                case 4:

                {
                    
                    // door positions
                    final int[] door = new int[ 4 ];
                    door[ 0 ] = ((int[]) definitionTables.elementAt(1))[ menuOp[ q ] ] ;        
                    door[ 1 ] = ((int[]) definitionTables.elementAt(2))[ menuOp[ q + 1] ] ;
                    door[2] = 8;
                    door[3] = 4;
                    cameraPans.addElement( door );
                }

                break;
                case 5:

                {
                    
                    // events
                    final int[] eventEntry = new int[ 4 ];
                    // The layout matches what runEvent reads: [0] is the unit id key and [1..3]
                    // are moveAlong arguments, with [1] scaled by 4 as in creature[4].
                    eventEntry[ 0 ] = menuOp[ q ] + 1;
                    eventEntry[ 1 ] = 4 * ((int[]) definitionTables.elementAt(6))[ menuOp[ q + 1] ] ;
                    eventEntry[ 2 ] = ((int[]) definitionTables.elementAt(3))[ menuOp[ q + 2] ] ;
                    eventEntry[ 3 ] = ((int[]) definitionTables.elementAt(8))[ menuOp[ q + 3] ] ;
                    
                    moveEvents.addElement( eventEntry );
                }

                break;
                case 6:

                {
                    
                    // build option id
                    final int[] blueprint = new int[ 1 ];
                    
                    blueprint [ 0 ] = ((int[]) definitionTables.elementAt(9))[ menuOp[ q ] ] ;      
                    
                    fadeTypes.addElement( blueprint );
                }

                break;
                case 9:

                    final int[] escapeCondition = new int[ 1 ];

                    // Here the plus 1 is applied to the index into table 7, not to the value;
                    // removalIds must be assigned before loading.
                    escapeCondition[ 0 ] = ((int[]) definitionTables.elementAt(7))[ menuOp[ q ] + 1 ];

                    removalIds.addElement( escapeCondition );

                    break;
                default:
                    break;
                }

            }

            // The whole record, rows included, is kept whatever its record number is.
            levelRecords.addElement( menuOp );

        }        

        //LOAD CHAR ANIM DATA        
        
        final byte animLength = GraphicsUtil.readByte( aStream );
        
        // Each entry holds two key bytes followed by nSize pairs; the key "a/b" maps to the
        // entry's index.
        for ( int a = 0; a < animLength; a++ ) {
            
            final int[] animFrames = new int[ 2 ];
            
            animFrames[ 0 ] = GraphicsUtil.readByte( aStream );
            animFrames[ 1 ] = GraphicsUtil.readByte( aStream );
            
            scriptIndex.put( String.valueOf(animFrames[0]) + "/" +String.valueOf(animFrames[1]), new int []{a});
            
            byte nSize = GraphicsUtil.readByte( aStream );
            
            // For example, nSize 3 gives a length of 8: two key values and six pair values.
            final int [] fBuffer = new int[ 2 + (nSize * 2) ];
            
            System.arraycopy( animFrames, 0, fBuffer, 0, 2) ;
            
            byte[] sections = new byte[nSize*2];
            
            GraphicsUtil.readOnce(aStream, sections, 0, sections.length);
            
            for(int i=2;i<fBuffer.length;i++) {
                fBuffer[i] = sections[i - 2];
            }            
                        
            keyedScripts.addElement( fBuffer );
            
            // Holds only the pair values, without the key, at the same index as in keyedScripts.
            int[] storedKeys = new int[nSize * 2];
            System.arraycopy( fBuffer, 2, storedKeys, 0, storedKeys.length );
            
            scripts.addElement( storedKeys );
            
        }        

        // Closes both streams; a failed close is only printed.
        try {
            aStream.close();
            cStream.close();
            
        } catch ( final IOException e ) {
            
            e.printStackTrace();
        }
        
    }
}

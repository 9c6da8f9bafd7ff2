/*
 * Holds the state of one battle map and plays back its scripted and logged events. buildMoveQueue
 * packs a command stream into animData. processState then fetches one command at a time into
 * currentCommand, and the handler methods run that command over one or more calls, using
 * animStepCounter as a countdown until they set currentCommand back to -1. Once the stream is used
 * up, processState looks at the top of actionStack and at gameState to clear turn flags, empty
 * lists and rebuild the grid. findBestMove and scoreMoves rate board cells and actions for
 * activeUnit. The public fields are shared state that AngelGameCanvas and other classes read and
 * write.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Scene {
    public Image backgroundImage;
    public Image attackIcon;
    /**
     * processState reads indexes 2 to 4 of this array: a target cell into cursorCol2/cursorCol3
     * and an action into selectedAction, with -1 at index 2 meaning no target. The layout matches
     * the five-int array that findBestMove returns.
     */
    public int[] plannedMove;
    public Image cursorImage;
    public Hashtable heroImageCache = new Hashtable();
    public Walker selectedUnit = null;
    public int selectedAction = 0;
    public boolean canEndTurn = true;
    public int effectType = -1;
    public int gameTime = 0;
    public boolean scriptReady = false;
    public int phase = -1;
    /**
     * Chooses the record width processState reads from animData (two ints when -2, five otherwise)
     * and which cleanup branch runs when the stream ends.
     */
    public int gameState = -2;
    public int effectX;
    public int effectY;
    public int cursorRow = -1;
    public int cursorCol = -1;
    public int cursorCol2 = 8;
    public int cursorCol3 = 8;
    public int cursorDir = 0;
    public int viewOffsetX = 0;
    public int viewOffsetY = 0;
    public int menuIndex = 0;
    public int menuScroll = 0;
    public int dragMode = 0;
    public int stateDelay = 0;
    public int selectedRow = -1;
    public int selectedCol = -1;
    /**
     * Computed once, when the class initialises, from AngelGameCanvas.screenHeight; with a
     * screenHeight of 320 it is 258.
     */
    public static final int TILE_SIZE = AngelGameCanvas.screenHeight - 62;
    public int turnCounter = 0;
    public Walker activeUnit = null;
    public Vector moveList = new Vector();
    public int commandIndex = -1;
    public Vector targetList = new Vector();
    /**
     * Indexed [row][col] over rowCount by colCount. processState sets it to null in one cleanup
     * branch, and findBestMove needs it non-null with at least that size.
     */
    public boolean[][] moveRange = (boolean[][])null;
    public boolean moveDone = false;
    public boolean attackDone = false;
    public boolean hasPendingEvents = false;
    public Vector actionLog = new Vector();
    public Vector animQueue = new Vector();
    public Vector pendingEffects = new Vector();
    public Vector actionStack = new Vector();
    /**
     * A value of -1 means no timed command is running. Each handler sets a frame count on its
     * first call and counts down on later calls.
     */
    public int animStepCounter = -1;
    public Vector switchList = new Vector();
    public Vector doorList = new Vector();
    public Vector buildOptions = new Vector();
    public Vector exitList;
    public Vector animationFrames;
    /**
     * Keys are strings such as "0/0" and "1/0". Each value is an int[] whose index 0 selects an
     * entry of animationFrames.
     */
    public Hashtable positionIndex;
    public int[] animData;
    public int animIndex;
    /**
     * A value of -1 means idle. processState only fetches a new command while it is -1, and each
     * handler restores -1 when it finishes.
     */
    public int currentCommand;
    public int commandArg;
    public int targetX;
    public int targetY;
    public int stepDx;
    public int stepDy;
    public int stepsX;
    public int stepsY;
    /**
     * stepAnimation reads this in records of four ints and sets it to null after the last record.
     */
    public int[] dialogData;
    public int dialogStep;
    public int rowCount;
    public int colCount;
    public int tileWidth;
    public int tileHeight;
    public int elevation;
    public int layerCount;
    /**
     * Pixel anchor of each tile. The effect handlers place effects half a tile to the right of it
     * and 50 pixels above it.
     */
    public int[][] screenX;
    public int[][] screenY;
    public Image mapImage;
    public int cameraX;
    public int cameraY;
    /**
     * Keys are String.valueOf of the ids stored in cellIds, where -1 marks an empty cell.
     */
    public Hashtable unitsById;
    public Vector units;
    public int[][] cellIds;

    // Sums a score over the marked cells for the unit's action from findNextIndex (ready=true)
    // or findPrevIndex (ready=false). Returns {score, actionIndex}, or null when there is no such action.
    private int[] scoreMoves(boolean[][] reachable, boolean ready, boolean skipCurrent,
                             int curCol, int curRow) {
        int[] result = new int[] {-1, -1};
        int bestScore = 0;

        if (ready) {
            // Each marked cell that holds a kind 1 unit adds cost once, plus 50 when cost reaches
            // the target's health, plus cost again when the target is below 50 percent and again
            // for levelIndex 1 or 2. For example, cost 30 against a target with health 25 that is
            // below half gives 30 + 50 + 30 = 110. Empty cells look up null and add nothing.
            int moveIndex = activeUnit.findNextIndex();
            for (int tx = 0; tx < rowCount; tx++) {
                for (int ty = 0; ty < colCount; ty++) {
                    if (reachable[tx][ty]) {
                        Walker target = (Walker) unitsById.get(String.valueOf(cellIds[tx][ty]));
                        if (target != null && target.kind == 1) {
                            int cost = activeUnit.calcMoveCost(moveIndex, target, curCol, curRow);
                            bestScore += cost;
                            if (cost >= target.health) {
                                bestScore += 50;
                            }
                            if (target.isBelowPercent(50)) {
                                bestScore += cost;
                            }
                            if (target.levelIndex == 1 || target.levelIndex == 2) {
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
            int moveIndex = activeUnit.findPrevIndex();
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
                    int cost = activeUnit.calcMoveCost(moveIndex, target, curCol, curRow);
                    bestScore += cost;
                    // Bonuses repeat cost when activeUnit is under half its getMaxWidth, when the
                    // target is below 30 percent, and when a target under half is levelIndex 10 or
                    // 11 and activeUnit is not. For example, cost 20 on activeUnit with health 40
                    // and getMaxWidth 100 gives 20 + 20 = 40, plus 20 more if isBelowPercent(30)
                    // holds.
                    if (target.health < target.getMaxWidth() / 2
                            && target == activeUnit) {
                        bestScore += cost;
                    }
                    if (target.isBelowPercent(30)) {
                        bestScore += cost;
                    }
                    if (target.health < target.getMaxWidth() / 2
                            && activeUnit.levelIndex != 10 && target.levelIndex == 10) {
                        bestScore += cost;
                    }
                    if (target.health < target.getMaxWidth() / 2
                            && activeUnit.levelIndex != 11 && target.levelIndex == 11) {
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
     * indexes 0 and 1 of that cell's scoreTargets result, and they are only set when its score at
     * index 2 is non-zero. The last holds index 3 of that result.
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
                    // Only empty cells and the cell marked with activeUnit's levelIndex are rated.
                    // Other cells in range keep a score of 0 and all-zero details.
                    if (cellIds[tx][ty] == -1 || cellIds[tx][ty] == activeUnit.levelIndex) {
                        int distance = averageDistance(getUnitsByTeam(true), tx, ty);
                        Vector alliesInRange = getReachableUnits(
                                getUnitsByTeam(true), tx, ty, activeUnit.getSelectedWeight(), true);
                        Vector enemiesInRange = getReachableUnits(
                                getUnitsByTeam(false), tx, ty, activeUnit.getTargetWeight(), false);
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
                    }
                    // Copied whatever the action score is, so it can be 0 from an untouched cell.
                    bestIndex[4] = moveDetails[tx][ty][3];
                }
            }
        }

        return bestIndex;
    }


    /**
     * Each flagged source rebuilds animData from index 0 and sets AngelGameCanvas.gameState to 5.
     * When several flags are set, the later blocks replace the earlier data, so pendingEffects
     * wins over animQueue, which wins over actionLog. moveDone, attackDone and hasPendingEvents
     * are not cleared here; processState clears them when the stream ends.
     */
    public final void buildMoveQueue() {
        if (MapLoader.loaded) {
            // While loaded is set, a "0/0" entry must exist, because its array is read without a
            // check.
            int[] idx = (int[]) positionIndex.get("0/0");
            animData = (int[]) animationFrames.elementAt(idx[0]);
            animIndex = 0;
            AngelGameCanvas.gameState = 5;
            MapLoader.loaded = false;
        }
        if (scriptReady) {
            // gameState -2 makes processState read two-int records. If "1/0" is absent, the state
            // and flag still change but animData is left as it was.
            gameState = -2;
            int[] idx;
            if ((idx = (int[]) positionIndex.get("1/0")) != null) {
                animData = (int[]) animationFrames.elementAt(idx[0]);
                animIndex = 0;
                AngelGameCanvas.gameState = 5;
            }
            scriptReady = false;
        }
        if (moveDone) {
            int count = actionLog.size();
            // Each log entry must hold at least five ints. Record i starts at i * 5, so three
            // entries make 15 ints with the second at 5 to 9.
            animData = new int[count * 5];
            for (int i = 0; i < count; i++)
                System.arraycopy((int[]) actionLog.elementAt(i), 0, animData, i * 5, 5);
            animIndex = 0;
            AngelGameCanvas.gameState = 5;
        }
        if (attackDone) {
            int count = animQueue.size();
            animData = new int[count * 5];
            for (int i = 0; i < count; i++)
                System.arraycopy((int[]) animQueue.elementAt(i), 0, animData, i * 5, 5);
            animIndex = 0;
            AngelGameCanvas.gameState = 5;
        }
        if (hasPendingEvents) {
            int count = pendingEffects.size();
            animData = new int[count * 5];
            for (int i = 0; i < count; i++)
                System.arraycopy((int[]) pendingEffects.elementAt(i), 0, animData, i * 5, 5);
            animIndex = 0;
            AngelGameCanvas.gameState = 5;
        }

    }

    /**
     * Fetches the next command while idle. After the stream's end it resets flags according to the
     * top of actionStack (state -2 when the stack is empty) and gameState, with at most one block
     * matching. Other combinations change nothing.
     */
    public final void processState() {
        if (currentCommand == -1) {
            if (animIndex < animData.length) {
                // Outside state -2 a command takes five ints, in it two (command and argument)
                if (gameState != -2) {
                    // The four ints after the command are left behind animIndex. For a record at
                    // 10, the command is animData[10], animIndex becomes 15, and the handlers copy
                    // 11 to 14 from animIndex - 4.
                    currentCommand = animData[animIndex];
                    animIndex += 5;
                    return;
                }
                currentCommand = animData[animIndex];
                // The argument selects an entry of switchList, doorList, exitList or buildOptions
                // in the handlers.
                commandArg = animData[animIndex + 1];
                animIndex += 2;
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
                switch (gameState) {
                    case 1: // '\001'
                        AngelGameCanvas.gameState = 3;
                        moveDone = false;
                        gameState = -1;
                        // commandIndex takes the first true slot and stays unchanged when no slot
                        // is true.
                        for (int k = 0; k < activeUnit.slots.length; k++)
                            if (activeUnit.slots[k]) {
                                commandIndex = k;
                                break;
                            }
                        break;

                    case 3: // '\003'
                        AngelGameCanvas.gameState = 3;
                        attackDone = false;
                        phase = 0;
                        gameState = -1;
                        activeUnit.slots = new boolean[] {true, true, true, true};
                        cursorDir = 0;
                        // activeUnit becomes null here, so code that runs afterwards must not use
                        // it until another unit is set.
                        activeUnit = null;
                        break;

                    case 5: // '\005'
                        AngelGameCanvas.gameState = 3;
                        attackDone = false;
                        gameState = -1;
                        for (int k = 0; k < activeUnit.slots.length; k++)
                            if (activeUnit.slots[k]) {
                                commandIndex = k;
                                break;
                            }
                        // The cursor is moved onto the unit's tile. The dead units are then
                        // removed before the grid is rebuilt, and reachability and the stage-end
                        // check come after that.
                        cursorCol2 = activeUnit.tileX;
                        cursorCol3 = activeUnit.tileY;
                        moveRange = (boolean[][]) null;
                        moveList.removeAllElements();
                        targetList.removeAllElements();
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
                dragMode = 0;
            }
            if (state == 5) {
                switch (gameState) {
                    case 1: // '\001'
                        AngelGameCanvas.gameState = 3;
                        moveDone = false;
                        // Without a planned target, control goes back to gameState -2 and
                        // stateDelay drops by 20. Otherwise gameState 8 takes the target cell and
                        // action.
                        if (plannedMove[2] == -1) {
                            gameState = -2;
                            stateDelay -= 20;
                            break;
                        }
                        gameState = 8;
                        cursorCol2 = plannedMove[2];
                        cursorCol3 = plannedMove[3];
                        selectedAction = plannedMove[4];
                        break;

                    case 3: // '\003'
                        AngelGameCanvas.gameState = 3;
                        attackDone = false;
                        phase = 0;
                        gameState = -1;
                        activeUnit.slots = new boolean[] {true, true, true, true};
                        cursorDir = 0;
                        activeUnit = null;
                        break;

                    case 5: // '\005'
                        AngelGameCanvas.gameState = 3;
                        // Unlike the matching state 1 branch, this sets gameState to 3, keeps
                        // activeUnit, and resets its slots after the cleanup.
                        gameState = 3;
                        attackDone = false;
                        moveList.removeAllElements();
                        targetList.removeAllElements();
                        actionStack.removeAllElements();
                        removeDeadUnits();
                        removeDeadFromList();
                        rebuildGrid();
                        updateReachability();
                        checkStageEnd();
                        activeUnit.slots = new boolean[] {true, true, true, true};
                        break;

                    default:
                        break;
                }
            }
            if (state == -2) {
                switch (gameState) {
                    case -2:
                        // endTurn clears canEndTurn, so after it has run this branch does nothing.
                        if (canEndTurn) {
                            AngelGameCanvas.gameState = 3;
                            phase = 4;
                        }
                        break;

                    case -1:
                    case 1: // '\001'
                        AngelGameCanvas.gameState = 3;
                        pendingEffects.removeAllElements();
                        hasPendingEvents = false;
                        dragMode = 0;
                        break;

                    default:
                        break;
                }
            }
            if (state == 0) {
                AngelGameCanvas.gameState = 3;
                pendingEffects.removeAllElements();
                hasPendingEvents = false;
                dragMode = 0;
            }
        }
    }

    /**
     * Advances four ints per call and finishes when the next record would start at or past the
     * end. With a length of 12, records at 0, 4 and 8 are shown, then 8 + 4 >= 12 ends the command
     * and rebuilds the grid.
     */
    private void stepAnimation() {
        if (dialogStep + 4 >= dialogData.length) {
            currentCommand = -1;
            dialogData = null;
            rebuildGrid();
        } else {
            dialogStep += 4;
        }
    }

    /**
     * Completes in a single call. It centres on a tile by isometric projection: x is half the map
     * width plus (a - b) * tileWidth / 2, and y is a top margin plus (a + b) * tileHeight / 2.
     * Each axis is clamped so the view stays inside mapImage. For example, colCount 10, tileWidth
     * 32 and tile (3,1) give 160 + 32 = 192, so on a 240-wide screen cameraX is 72.
     */
    private void setCameraToTile() {
        int[] idx = (int[]) switchList.elementAt(commandArg);
        // The top margin is 50 pixels plus half a tile plus elevation times layerCount.
        int top = 50 + tileHeight / 2 + elevation * layerCount;
        int centerX = 0 + colCount * tileWidth / 2
                + (idx[0] - idx[1]) * tileWidth / 2;
        int centerY = top + 0 + (idx[0] + idx[1]) * tileHeight / 2;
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
            // The four ints come from the five-int record, or in state -2 from the doorList entry
            // picked by commandArg.
            if (gameState != -2) {
                System.arraycopy(animData, animIndex - 4,
                        idx = new int[4], 0, 4);
            } else {
                idx = (int[]) doorList.elementAt(commandArg);
            }
            int top = 50 + tileHeight / 2 + elevation * layerCount;
            int centerX = 0 + colCount * tileWidth / 2
                    + (idx[0] - idx[1]) * tileWidth / 2;
            int centerY = top + 0 + (idx[0] + idx[1]) * tileHeight / 2;
            if (centerX - AngelGameCanvas.screenWidth / 2 < 0) {
                targetX = 0;
            } else if (centerX + AngelGameCanvas.screenWidth / 2 > mapImage.getWidth()) {
                targetX = mapImage.getWidth() - AngelGameCanvas.screenWidth;
            } else {
                targetX = centerX - AngelGameCanvas.screenWidth / 2;
            }
            if (centerY - AngelGameCanvas.screenHeight / 2 < 0) {
                targetY = 0;
            } else if (centerY + AngelGameCanvas.screenHeight / 2 > mapImage.getHeight()) {
                targetY = mapImage.getHeight() - AngelGameCanvas.screenHeight;
            } else {
                targetY = centerY - AngelGameCanvas.screenHeight / 2;
            }
            // The axis needing more steps sets the step count
            if (Math.abs(targetX - cameraX) / idx[2] > Math.abs(targetY - cameraY)
                    / idx[3]) {
                if ((targetX - cameraX) % idx[2] == 0) {
                    stepsX = animStepCounter = Math.abs((targetX - cameraX) / idx[2]);
                } else {
                    stepsX = animStepCounter = Math.abs((targetX - cameraX) / idx[2]) + 1;
                }
                if ((targetY - cameraY) % idx[3] == 0) {
                    stepsY = Math.abs((targetY - cameraY) / idx[3]);
                } else {
                    stepsY = Math.abs((targetY - cameraY) / idx[3]) + 1;
                }
            } else {
                if ((targetY - cameraY) % idx[3] == 0) {
                    stepsY = animStepCounter = Math.abs((targetY - cameraY) / idx[3]);
                } else {
                    stepsY = animStepCounter = Math.abs((targetY - cameraY) / idx[3]) + 1;
                }
                if ((targetX - cameraX) % idx[2] == 0) {
                    stepsX = Math.abs((targetX - cameraX) / idx[2]);
                } else {
                    stepsX = Math.abs((targetX - cameraX) / idx[2]) + 1;
                }
            }
            // A zero distance gives a negative step, but that axis has no moves, so it never
            // applies.
            if (targetX - cameraX > 0) {
                stepDx = idx[2];
            } else {
                stepDx = -idx[2];
            }
            if (targetY - cameraY > 0) {
                stepDy = idx[3];
            } else {
                stepDy = -idx[3];
            }
            // With one move or none, the camera jumps straight to the target and the command ends
            // in this call.
            if (animStepCounter <= 1) {
                animStepCounter = -1;
                cameraX = targetX;
                cameraY = targetY;
                currentCommand = -1;
            } else {
                animStepCounter--;
                if (stepsX > 0) {
                    if (stepsX > 1) {
                        cameraX += stepDx;
                    } else {
                        cameraX = targetX;
                    }
                    stepsX--;
                }
                if (stepsY > 0) {
                    if (stepsY > 1) {
                        cameraY += stepDy;
                    } else {
                        cameraY = targetY;
                    }
                    stepsY--;
                }
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
                cameraX = targetX;
                cameraY = targetY;
            } else {
                if (stepsX > 0) {
                    if (stepsX > 1) {
                        cameraX += stepDx;
                    } else {
                        cameraX = targetX;
                    }
                    stepsX--;
                }
                if (stepsY > 0) {
                    if (stepsY > 1) {
                        cameraY += stepDy;
                    } else {
                        cameraY = targetY;
                    }
                    stepsY--;
                }
            }
        }
    }

    /**
     * Empties units, unitsById and every cell id. Because animStepCounter is set to 1 and compared
     * with 1, the command always ends in the same call and gameTime is reset to 0.
     */
    private void clearMap() {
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
                gameTime = 0;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
                gameTime = 0;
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
            if (gameState != -2) {
                System.arraycopy(animData, animIndex - 4,
                        idx = new int[4], 0, 4);
            } else {
                // In state -2 the id comes from the exitList entry picked by commandArg.
                idx = (int[]) exitList.elementAt(commandArg);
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
     * Needs gameState other than -2, because idx is only filled from a five-int record. It stores
     * idx[1] in cursorRow and places the effect above unit idx[0]. The counter is set to 10 and
     * drops to 9, so the command spans 10 calls in all.
     */
    private void startAttackAnimation() {
        if (animStepCounter == -1) {
            int idx[] = (int[]) null;
            if (gameState != -2) {
                System.arraycopy(animData, animIndex - 4,
                        idx = new int[4], 0, 4);
            }
            cursorRow = idx[1];
            Walker u = (Walker) unitsById
                    .get(String.valueOf(idx[0]));
            effectX = screenX[u.tileX][u.tileY] + tileWidth / 2;
            effectY = screenY[u.tileX][u.tileY] - 50;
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
    private void startDefendAnimation() {
        if (animStepCounter == -1) {
            int idx[] = (int[]) null;
            if (gameState != -2) {
                System.arraycopy(animData, animIndex - 4,
                        idx = new int[4], 0, 4);
            }
            Walker u = (Walker) unitsById
                    .get(String.valueOf(idx[0]));
            effectX = screenX[u.tileX][u.tileY] + tileWidth / 2;
            effectY = screenY[u.tileX][u.tileY] - 50;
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
     * Stores idx[1] in cursorCol, places the effect above unit idx[0], and runs for 20 calls. It
     * needs gameState other than -2 so that idx is filled.
     */
    private void startSpecialAnimation() {
        if (animStepCounter == -1) {
            int idx[] = (int[]) null;
            if (gameState != -2) {
                System.arraycopy(animData, animIndex - 4,
                        idx = new int[4], 0, 4);
            }
            cursorCol = idx[1];
            Walker u = (Walker) unitsById
                    .get(String.valueOf(idx[0]));
            effectX = screenX[u.tileX][u.tileY] + tileWidth / 2;
            effectY = screenY[u.tileX][u.tileY] - 50;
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
     * Clears canEndTurn so processState stops ending the turn again. At selectedHero 9 it sets
     * phase 8. Otherwise it advances selectedHero, sends the canvas to state 4 with levelLoader
     * cleared and loadProgress at 0, and requests a save. It finishes in the same call.
     */
    private void endTurn() {
        if (animStepCounter == -1) {
            canEndTurn = false;
            if (AngelGameCanvas.selectedHero == 9) {
                phase = 8;
                AngelGameCanvas.gameState = 3;
            } else {
                AngelGameCanvas.selectedHero++;
                AngelGameCanvas.gameState = 4;
                AngelGameCanvas.levelLoader = null;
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
     * Index 0 of the buildOptions entry picked by commandArg becomes effectType. Type 2 ends in
     * this call, and other types set 16 and drop to 15, so they run for 16 calls. gameTime is
     * reset to 0 when the command ends.
     */
    private void startTrainAnimation() {
        if (animStepCounter == -1) {
            int idx[] = (int[]) buildOptions.elementAt(commandArg);
            if (idx[0] == 2) {
                animStepCounter = 1;
                effectType = idx[0];
            } else {
                effectType = idx[0];
                animStepCounter = 16;
            }
            if (animStepCounter == 1) {
                animStepCounter = -1;
                currentCommand = -1;
                gameTime = 0;
            } else {
                animStepCounter--;
            }
        } else {
            animStepCounter--;
            if (animStepCounter == 0) {
                animStepCounter = -1;
                currentCommand = -1;
                gameTime = 0;
            }
        }
    }

}

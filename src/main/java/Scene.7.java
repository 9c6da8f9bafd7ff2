/*
 * Holds the state of one battle scene: the map size, the unit list with its id lookup, the cursor,
 * the range grids, and the queues of animation steps and per-turn records. handleKey is the entry
 * point. It debounces keys with small counters, applies a few direct keys, then routes by
 * AngelGameCanvas.gameState and phase to the menu, movement, skill or attack handlers. Movement
 * and attack handlers push a unit copy, an action code and the cursor state onto cellSnapshots,
 * actionStack and attackQueue for each step. buildActionPlan applies a skill's health changes and
 * fills animQueue. checkStageEnd tests unit counts and positions against static per-stage
 * conditions selected by stageIndex - 1.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Scene {

    public Image backgroundImage;

    public Image cursorImage;

    public int viewMode;

    public int[] cellTypes;

    public boolean turnLocked = false;

    public Image frameImage;

    public Walker overlay = null;

    public int cursorIndex = 0;
    public int menuScroll = 0;
    public int itemCount = 0;

    public boolean canEndTurn = true;

    public int selectedSlot = -1;

    public Vector effectList = new Vector();

    /**
     * Values used here: 0, 1, 2 and 5 are routed by handleKey, 3 is set when a unit ends its
     * action, 6 means the stage is won and 7 means it is lost.
     */
    public int phase = -1;

    /**
     * Set to 8 once a skill is chosen, to 5 once a target is confirmed, and to -2 when a unit ends
     * its action.
     */
    public int actionState = -2;

    /**
     * -1 shows the pause menu list, 2 is the help view, and 4 asks for exit confirmation.
     */
    public int subState = -1;

    public int scrollX = 0;
    public int scrollY = 0;
    public int animTick = 0;

    public Walker casterUnit = null;

    public int anchorX;

    public Vector moveOptions = new Vector();

    public int chosenType = -1;

    /**
     * Cursor tile coordinates. cursorCol2 is always the first index and cursorCol3 the second
     * index into moveRange, attackRange and cellIds.
     */
    public int cursorCol2 = 8;
    public int cursorCol3 = 8;

    public int facing = 0;

    public int blinkTimer = 0;

    public int frameCounter = 0;
    /**
     * Debounce counters for key 5 (keyDelayB) and key 7 (keyDelayC). handleKey sets a counter to 4
     * on an accepted press, ignores that key while the counter is nonzero, and key 0 clears both.
     */
    public int keyDelayB = 0;
    public int keyDelayC = 0;

    public Image portraitImage = null;

    public int menuPage = -1;
    public int pageCount = -1;

    public Walker activeUnit = null;

    /**
     * Each entry is a duplicate of activeUnit taken before a move, skill or attack step is
     * recorded.
     */
    public Vector cellSnapshots = new Vector();

    public int commandIndex = -1;

    public int menuIndex = -1;

    /**
     * Entries are {cursorCol2, cursorCol3, facing, commandIndex}, pushed together with a snapshot
     * and an actionStack entry.
     */
    public Vector attackQueue = new Vector();

    /**
     * Grids are allocated as [rowCount][colCount] but indexed [tileX][tileY] throughout this
     * class.
     */
    public boolean[][] moveRange = null;
    public boolean[][] attackRange = null;
    public boolean[][] highlightCells = null;

    public boolean moveDone = false;
    public boolean attackDone = false;
    public boolean dirty = false;

    public Vector actionLog = new Vector();
    /**
     * Each entry is an int array whose first element is a kind code (9, 10, 11, 13 or 14 in
     * buildActionPlan).
     */
    public Vector animQueue = new Vector();

    /**
     * Pairs of {1 or 5, action code}. 1 marks a normal step and 5 a step taken in phase 5. The
     * action codes are 1 for a move, 2 for a skill choice, 8 for a target and 5 for a cast.
     */
    public Vector actionStack = new Vector();

    public final String[] menuLabels = {"继续", "帮助", "退出"};

    public int actionDelay = -1;

    /**
     * One int[] per stage, indexed by stageIndex - 1. Element 0 selects the rule that
     * checkStageEnd applies.
     */
    public static Vector victoryConditions = new Vector();
    public static Vector defeatConditions = new Vector();

    public int moveDelay;

    public int[] statTable;

    public int rowCount;
    public int colCount;

    public int stageIndex;

    public Vector resultList;

    public DecimalPair mapLayer;

    /**
     * Keys are String.valueOf of a unit id, matching the ids stored in cellIds.
     */
    public Hashtable unitsById;

    public Vector units;

    public int[][] cellIds;

    /**
     * Action 1 moves the selection back and action 2 moves it forward, both wrapping around. For
     * example, 1 at index 0 goes to index 2 because menuLabels has three entries. Action 5 acts on
     * the selection and action 7 closes the menu.
     */
    private void navigateMenu(int action) {
        switch (action) {
            case 1:
                if (menuIndex != 0) {
                    menuIndex--;
                    return;
                }
                menuIndex = menuLabels.length - 1;
                return;

            case 2:
                if (menuIndex != menuLabels.length - 1) {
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
                handleMenuKey(action);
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
                    if (phase == 5) {
                        actionStack.addElement(new int[]{5, 1});
                    } else {
                        cellSnapshots.addElement(activeUnit.duplicate());
                        activeUnit.slots[0] = false;
                        activeUnit.slots[3] = false;

                        actionStack.addElement(new int[]{1, 1});
                        attackQueue.addElement(new int[]{cursorCol2, cursorCol3, facing, commandIndex});
                    }

                    // actionLog is rebuilt from scratch: first the path steps from the unit's tile
                    // to the cursor, then a closing {4, x, y, 8, 4} entry.
                    actionLog.removeAllElements();
                    // Clearing attackRange makes handleAttackCommand allocate a fresh empty grid.
                    attackRange = null;
                    addMoveActions(findPath(activeUnit.tileX, activeUnit.tileY, cursorCol2, cursorCol3),
                            activeUnit.tileX, activeUnit.tileY);
                    actionLog.addElement(new int[]{4, cursorCol2, cursorCol3, 8, 4});
                    moveDone = true;
                }
                return;
        }
    }

    /**
     * Keeps a window of three visible rows, menuScroll to menuScroll + 2, around cursorIndex,
     * which is clamped to 0..itemCount-1. For example, with menuScroll 0 and cursorIndex 2, key 2
     * gives cursorIndex 3 and menuScroll 1.
     */
    private void handleScrollKey(int key) {
        switch (key) {
            case 0:
                return;

            case 1:
                if (cursorIndex > 0) cursorIndex--;
                if (cursorIndex < menuScroll) {
                    menuScroll--;
                    return;
                }
                return;

            case 2:
                if (cursorIndex < itemCount - 1) cursorIndex++;
                if (cursorIndex > menuScroll + 2) {
                    menuScroll++;
                    return;
                }
                return;

            case 3:
            case 4:
                return;

            case 5:
                // The skill is taken only when mana covers getValue(cursorIndex), the same cost
                // that buildActionPlan later subtracts. Otherwise the key does nothing.
                if (activeUnit.mana >= activeUnit.getValue(cursorIndex)) {
                    cellSnapshots.addElement(activeUnit.duplicate());
                    actionStack.addElement(new int[]{1, 2});
                    attackQueue.addElement(new int[]{cursorCol2, cursorCol3, facing, commandIndex});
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
                    if (phase == 5) {
                        actionStack.addElement(new int[]{5, 8});
                        actionState = 5;
                    } else {
                        cellSnapshots.addElement(activeUnit.duplicate());
                        actionStack.addElement(new int[]{1, 8});
                        attackQueue.addElement(new int[]{cursorCol2, cursorCol3, facing, commandIndex});
                        actionState = 5;
                    }
                    // Stores the unit standing on the target cell. buildActionPlan reads its posX
                    // and posY for the effect animation.
                    casterUnit = (Walker) unitsById.get(String.valueOf(cellIds[cursorCol2][cursorCol3]));
                    dirty = true;
                }
                return;
        }
    }

    /**
     * Any of these keys advances one page. When menuPage reaches pageCount, moveDelay becomes -1,
     * so handleKey stops routing keys here.
     */
    private void handleStepKey(int key) {
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                menuPage++;
                if (menuPage == pageCount) {
                    moveDelay = actionDelay = -1;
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
    private static int computeDistanceScore(Walker attacker, Walker target, boolean isTerrain, int baseDamage) {
        int attackerLevel = attacker.getLevel();
        int targetLevel = target.getLevel();
        int dLevel = targetLevel - attackerLevel;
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
    private void buildActionPlan(int actionType) {
        switch (actionType) {
            case 1:
            case 2:
            case 3:
            case 4:
                return;

            case 5:
                int abilityId;
                int gainedExp;
                int attackDir;
                int di;
                if (phase == 5)
                    actionStack.addElement(new int[]{5, 5});

                // abilityId selects the caster animation below, and gainedExp is passed on as the
                // third value of the {10, -1, ...} entries.
                abilityId = activeUnit.getId(cursorIndex);
                gainedExp = activeUnit.getPrevious(abilityId);
                activeUnit.addMana(-activeUnit.getValue(cursorIndex));
                activeUnit.slots[1] = false;
                activeUnit.slots[3] = false;
                animQueue.removeAllElements();

                // The offset from the caster to the cursor picks a facing. When the horizontal
                // distance exceeds the vertical one, a non-positive x offset gives 2 and a
                // positive one gives 3. Otherwise a positive y offset gives 1 and any other gives
                // 0. For example, cx = -3, cy = 1 gives 2, and cx = 1, cy = -2 gives 0.
                int _cx = cursorCol2 - activeUnit.tileX;
                int _cy = cursorCol3 - activeUnit.tileY;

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
                    animQueue.addElement(new int[]{10, activeUnit.levelIndex, 28, activeUnit.direction, 1});
                    animQueue.addElement(new int[]{10, -1, gainedExp, casterUnit.posX, casterUnit.posY});
                    animQueue.addElement(new int[]{10, -2, 1, 0, 1});
                    attackDir = -1;
                }

                // Abilities 0 and 1 queue only caster frame 8. Abilities 2 to 19 queue caster
                // frame 28, an effect at casterUnit's position and a {10, -2, ...} entry.
                if (attackDir != -1) {
                    switch (abilityId) {
                        case 0:
                        case 1:
                            animQueue.addElement(new int[]{10, activeUnit.levelIndex, 8, attackDir, 1});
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
                            animQueue.addElement(new int[]{10, activeUnit.levelIndex, 28, attackDir, 1});
                            animQueue.addElement(new int[]{10, -1, gainedExp, casterUnit.posX, casterUnit.posY});
                            animQueue.addElement(new int[]{10, -2, 1, 0, 1});
                            break;
                    }
                }

                // Each moveOptions entry is {unit id, health delta}. The delta is applied at once,
                // and a kind-11 entry shows the change.
                for (int k = 0; k < moveOptions.size(); k++) {
                    boolean isDead = false;
                    int[] entry = (int[]) moveOptions.elementAt(k);
                    casterUnit = (Walker) unitsById.get(String.valueOf(entry[0]));
                    casterUnit.addHealth(entry[1]);
                    animQueue.addElement(new int[]{11, casterUnit.levelIndex, entry[1], 0, 0, 0});
                    if (casterUnit.health == 0) {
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
                            animQueue.addElement(new int[]{10, casterUnit.levelIndex, 16, di, 1});
                            animQueue.addElement(new int[]{9, casterUnit.levelIndex, 0, 0, 0});
                        } else {
                            animQueue.addElement(new int[]{10, casterUnit.levelIndex, 12, di, 1});
                        }
                    }
                }

                // Scores are summed over all options. A nonzero total below 5 is raised to 5 and
                // any total above 50 is capped at 50, while 0 stays 0. For example, scores of 22
                // and 40 give 62, which becomes 50.
                int expGain = 0;
                int optCount = moveOptions.size();
                for (int idx = 0; idx < optCount; idx++) {
                    int[] opt = (int[]) moveOptions.elementAt(idx);
                    Walker optUnit = (Walker) unitsById.get(String.valueOf(opt[0]));
                    expGain += computeDistanceScore(activeUnit, optUnit, true, opt[1]);
                }
                if (expGain != 0 && expGain < 5) {
                    expGain = 5;
                }
                if (expGain > 50) {
                    expGain = 50;
                }
                // Only kind 1 units gain experience. When addExperience returns true, a kind-14
                // entry follows, and turnLocked is set if the unit can evolve.
                if (activeUnit.kind == 1) {
                    animQueue.addElement(new int[]{13, activeUnit.levelIndex, expGain, 0, 0});
                    if (activeUnit.addExperience(expGain)) {
                        if (activeUnit.isEvolvable()) {
                            turnLocked = true;
                        }
                        animQueue.addElement(new int[]{14, activeUnit.levelIndex, 0, 0, 0});
                    }
                }

                dirty = false;
                highlightCells = null;
                // attackDone makes handleAttackCommand ignore every key after the cast.
                attackDone = true;
        }
    }

    /**
     * Keys 1 to 4 turn the unit. Key 5 ends its action: it drops both range grids and all per-turn
     * records and restores all four slots.
     */
    private void handleCommandKey(int key) {
        switch (key) {
            case 1:
                activeUnit.stepDirection(0);
                return;

            case 2:
                activeUnit.stepDirection(1);
                return;

            case 3:
                activeUnit.stepDirection(2);
                return;

            case 4:
                activeUnit.stepDirection(3);
                return;

            case 5:
                moveRange = null;
                attackRange = null;
                cellSnapshots.removeAllElements();
                attackQueue.removeAllElements();
                actionStack.removeAllElements();
                facing = 0;
                activeUnit.slots = new boolean[]{true, true, true, true};

                // checkStageEnd sets phase 6 or 7 itself on a nonzero result, so phase 3 is
                // entered only when the stage goes on.
                if (checkStageEnd() == 0) {
                    phase = 3;
                    actionState = -2;
                    activeUnit.decelerate(140);
                }
                return;
        }
    }

    /**
     * Keys 1 to 4 share frameCounter, while 5 and 7 have their own counters. An accepted press
     * sets its counter to 4, and a press while the counter is nonzero returns before any dispatch.
     * Key 0 clears all three, so the next press is accepted at once.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 0:
                keyDelayC = keyDelayB = frameCounter = 0;
                break;

            case 1:
                if (frameCounter != 0) {
                    return;
                }
                frameCounter = 4;
                break;

            case 2:
                if (frameCounter != 0) {
                    return;
                }
                frameCounter = 4;
                break;

            case 3:
                if (frameCounter != 0) {
                    return;
                }
                frameCounter = 4;
                break;

            case 4:
                if (frameCounter != 0) {
                    return;
                }
                frameCounter = 4;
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
                // key 9 = raise the active player unit to level 8
                if (activeUnit.kind == 1) {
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
                        u.health = u.getMaxWidth();
                    }
                }
                break;
        }

        // Keys reach the phase handlers only in game state 3. Game state 5 routes them to
        // handleStepKey only while moveDelay is 2.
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
                        loadSelectedCell();
                        return;
                }
                return;

            case 5:
                switch (moveDelay) {
                    case 2:
                        handleStepKey(key);
                        return;
                }
                return;
        }
    }

    // Inserts the unit ordered by tile column, then row, and rebuilds the shared timer.
    private void addUnit(Walker unit) {
        Random random = new Random();
        if (unit.sprite != null) {
            // Gives each sprite an animOffset derived from nextInt modulo 140.
            unit.sprite.animOffset = Math.abs(random.nextInt()) % 140;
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
        mapLayer = new DecimalPair(100 / (maxSpeed + 30));
        for (int i = 0; i < units.size(); i++) {
            ((Walker) units.elementAt(i)).attachTimer(mapLayer, 30);
        }
    }

    // Keeps resultList sorted ascending by the entry's third value.
    private void insertSorted(int[] entry) {
        int size = resultList.size();
        if (size == 0) {
            resultList.addElement(entry);
            return;
        }
        boolean inserted = false;
        for (int i = 0; i < size; i++) {
            int[] other = (int[]) resultList.elementAt(i);
            // The comparison is strict, so an entry with an equal third value goes after existing
            // ones and keeps arrival order.
            if (other[2] > entry[2]) {
                resultList.insertElementAt(entry, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            resultList.addElement(entry);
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
                int end = AngelGameCanvas.chapter == 1 ? defeat.length - 1 : defeat.length;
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
        if (AngelGameCanvas.chapter == 11 && unitsById.get("10") == null) {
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
        if (!moveRange[cursorCol2][cursorCol3]) {
            return false;
        }
        int size = units.size();
        for (int i = 0; i < size; i++) {
            Walker unit = (Walker) units.elementAt(i);
            if (unit.tileX == cursorCol2 && unit.tileY == cursorCol3) {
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
        if (!attackRange[cursorCol2][cursorCol3]) {
            return false;
        }
        Walker target = (Walker) unitsById.get(String.valueOf(cellIds[cursorCol2][cursorCol3]));
        if (target != null) {
            if (target.kind != activeUnit.kind) {
                if (activeUnit.isHostileSkill(cursorIndex)) {
                    return true;
                }
            } else if (!activeUnit.isHostileSkill(cursorIndex)) {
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
    private Vector collectUnitsInRange(Vector candidates, int x, int y, int range, boolean excludeSelf) {
        if (range == -1) {
            return null;
        }
        boolean[][] reach = new boolean[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                reach[i][j] = false;
            }
        }
        markRange(reach, x, y, range);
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
    private int[] findBestTarget(Vector candidates, boolean excludeSelf, int x, int y) {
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
                markRange(reach, x, y, activeUnit.getSkillRange(activeUnit.getCurrentSkill()));
                fromCursor = true;
            } else {
                markRange(reach, unit.tileX, unit.tileY, activeUnit.getSkillRange(activeUnit.getCurrentSkill()));
                if (reach[x][y]) {
                    fromCursor = true;
                }
            }
            int[] score = evaluateRange(reach, excludeSelf, fromCursor, x, y);
            // bestScore starts at 0, so only a positive score is taken. The comparison is strict,
            // so on a tie the earlier candidate is kept.
            if (score != null && bestScore < score[0]) {
                bestScore = score[0];
                if (fromCursor) {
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

}

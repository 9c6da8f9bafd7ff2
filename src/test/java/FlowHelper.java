import java.lang.reflect.Method;

/** Steps shared by the stage-flow tests: back to the main menu, a new game up to a player's turn. */
final class FlowHelper {
    private FlowHelper() {
    }

    static Scene scene() {
        return AngelGameCanvas.scene;
    }

    static Walker unit(int id) {
        return (Walker) scene().unitsById.get(String.valueOf(id));
    }

    /**
     * The main menu with its first item. A battle left running by an earlier test is ended with
     * the game's own Scene.resetGame (what the pause menu's exit calls), retried until it holds.
     */
    static void toMenu() throws Exception {
        if (GameMidlet.engine != null) {
            Method reset = Scene.class.getDeclaredMethod("resetGame");
            reset.setAccessible(true);
            for (int i = 0; i < 20 && !(AngelGameCanvas.gameState == 2 && scene() == null); i++) {
                if (AngelGameCanvas.gameState != 2) {
                    reset.invoke(null);
                }
                GameHarness.sleep(250);
            }
        }
        GameHarness.startToMenu().menuIndex = 0;
    }

    /** New game from the menu, story skipped, until hero 1 of stage 1 waits for its command. */
    static Walker newGameToFirstTurn() throws Exception {
        toMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("story", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 6;
            }
        });
        GameHarness.press(GameHarness.SOFT_RIGHT);
        return playerTurn(1);
    }

    /**
     * Waits, closing dialogs with fire as a player would, until a player unit of the given stage
     * has its command panel open and the camera has settled on it; returns that unit.
     */
    static Walker playerTurn(final int stage) {
        GameHarness.waitFor("player turn in stage " + stage, new GameHarness.Condition() {
            public boolean holds() {
                Scene s = scene();
                if (s != null && AngelGameCanvas.gameState == 5 && s.currentCommand == 2) {
                    GameHarness.press(GameHarness.FIRE);
                }
                return s != null && s.stageIndex == stage && AngelGameCanvas.gameState == 3 && s.phase == 1
                        && s.actionState == -1 && !s.hasPendingEvents && s.activeUnit != null && s.activeUnit.kind == 1;
            }
        });
        return scene().activeUnit;
    }

    /** From stage 1's first turn: Move two cells right to (5,6), then strike the enemy at (6,6) with the melee skill. */
    static void moveNextToEnemyAndStrike() {
        GameHarness.press(GameHarness.FIRE, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE);
        GameHarness.waitFor("move done", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 3 && scene().actionState == -1 && scene().activeUnit.tileX == 5;
            }
        });
        // Attack (now the first free command), first skill, cursor onto the enemy, confirm, cast
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE, GameHarness.FIRE);
    }
}

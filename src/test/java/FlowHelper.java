import java.lang.reflect.Method;

/** Steps shared by the stage-flow tests: back to the main menu, a new game up to a player's turn. */
final class FlowHelper {
    private FlowHelper() {
    }

    /**
     * The main menu with its first item. A battle left running by an earlier test is ended with
     * the game's own Scene.resetGame (what the pause menu's exit calls), retried until it holds.
     */
    static void toMenu() throws Exception {
        if (GameMidlet.engine != null) {
            Method reset = Scene.class.getDeclaredMethod("resetGame");
            reset.setAccessible(true);
            for (int i = 0; i < 20 && !(AngelGameCanvas.gameState == 2 && BattleSteps.scene() == null); i++) {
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
     * Waits until the given stage is loaded and a player unit of it has its command panel open
     * and the camera has settled on it (BattleSteps.playerPanel); returns that unit.
     */
    static Walker playerTurn(final int stage) {
        GameHarness.waitFor("stage " + stage, new GameHarness.Condition() {
            public boolean holds() {
                return BattleSteps.scene() != null && BattleSteps.scene().stageIndex == stage;
            }
        });
        return BattleSteps.playerPanel().activeUnit;
    }

    /** From stage 1's first turn: Move two cells right to (5,6), then strike the enemy at (6,6) with the melee skill. */
    static void moveNextToEnemyAndStrike() {
        GameHarness.press(GameHarness.FIRE, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE);
        GameHarness.waitFor("move done", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 3 && BattleSteps.scene().actionState == -1 && BattleSteps.scene().activeUnit.tileX == 5;
            }
        });
        // Attack (now the first free command), first skill, cursor onto the enemy, confirm, cast
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE, GameHarness.RIGHT, GameHarness.FIRE, GameHarness.FIRE);
    }
}

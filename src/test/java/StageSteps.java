/** Key paths shared by the menu, save and pause tests: menu choice, stage openings, the player's turn, leaving a battle. */
final class StageSteps {
    private StageSteps() {
    }

    /** Moves the main-menu selection to the item and fires. */
    static void choose(AngelGameCanvas canvas, int item) {
        while (canvas.menuIndex != item) {
            GameHarness.press(canvas.menuIndex > item ? GameHarness.UP : GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    /** Waits for the given stage's opening script to show its dialog (loadDialog has set its first page). */
    static Scene waitForDialog(final int level) {
        GameHarness.waitFor("stage " + level + " dialog", new GameHarness.Condition() {
            public boolean holds() {
                Scene s = AngelGameCanvas.scene;
                return AngelGameCanvas.level == level && AngelGameCanvas.gameState == 5 && s != null && s.currentCommand == 2 && s.dialogPage >= 0;
            }
        });
        return AngelGameCanvas.scene;
    }

    /** Closes the dialog and waits until a player unit's command panel takes keys (its camera pan done). */
    static Scene toPlayerTurn() {
        return BattleSteps.playerPanel();
    }

    /** From the command panel: undo, cursor to an empty cell, pause menu, exit, confirm; then the main menu. */
    static void exitToMenu() {
        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.LEFT, GameHarness.FIRE, GameHarness.DOWN, GameHarness.DOWN,
                GameHarness.FIRE, GameHarness.FIRE);
        GameHarness.startToMenu();
    }
}

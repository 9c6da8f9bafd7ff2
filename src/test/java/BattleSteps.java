/**
 * Test helper for the battle tests: starts a new game from the main menu (leaving a running battle
 * through the pause menu's exit first) and waits for the command panel of a player's turn.
 */
final class BattleSteps {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    private BattleSteps() {
    }

    static Scene scene() {
        return AngelGameCanvas.scene;
    }

    static Walker unit(int id) {
        return (Walker) scene().unitsById.get(String.valueOf(id));
    }

    static void press(int... keys) {
        GameHarness.press(keys);
    }

    /** Waits for the walk or cast under way to end and the command panel to show again. */
    static void awaitPanel(final Scene s) {
        GameHarness.waitFor("the command panel", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 3 && s.phase == 1 && s.actionState == -1;
            }
        });
    }

    /** Ends the active player's turn through Wait, keeping its facing. */
    static void waitInPlace() {
        Scene s = scene();
        for (int i = 0; i < 4 && s.commandIndex != 2; i++) {
            press(DOWN);
        }
        press(FIRE, FIRE);
    }

    /** New game, story skipped, stage 1's dialog paged through (hook runs while it shows). */
    static Scene newBattle(Runnable duringDialog) {
        if (GameMidlet.engine != null && AngelGameCanvas.gameState != 2) {
            playerPanel();
            for (int i = 0; i < 8 && scene().phase != 0; i++) {
                press(BACK);
            }
            for (int i = 0; i < 9 && scene().cellIds[scene().cursorTileX][scene().cursorTileY] != -1; i++) {
                press(UP);
            }
            press(FIRE, UP, FIRE, FIRE); // pause menu, "exit", confirm
        }
        GameHarness.startToMenu();
        // a menu frame can outlast a key press (it runs a full GC), so a missed press is repeated
        for (int i = 0; i < 5 && AngelGameCanvas.gameState == 2; i++) {
            press(FIRE);
        }
        for (int i = 0; i < 5 && AngelGameCanvas.gameState == 6; i++) {
            press(BACK);
        }
        GameHarness.waitFor("stage dialog", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 5 && scene() != null && scene().currentCommand == 2;
            }
        });
        if (duringDialog != null) {
            duringDialog.run();
        }
        return playerPanel();
    }

    /** Pages any dialog and waits until a player unit's command panel is open and the camera still. */
    static Scene playerPanel() {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Scene s = scene();
            if (s != null && AngelGameCanvas.gameState == 3 && s.phase == 1 && s.actionState == -1
                    && s.activeUnit != null && s.activeUnit.kind == 1 && !s.hasPendingEvents) {
                GameHarness.sleep(120);
                return s;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for a player's turn");
            }
            if (s != null && AngelGameCanvas.gameState == 5 && s.currentCommand == 2) {
                press(FIRE);
            }
            GameHarness.sleep(20);
        }
    }

    /** Camera position centred on a tile, clamped to the map, as the game computes it. */
    static int[] centredCamera(Scene s, int x, int y) {
        int cx = s.colCount * s.tileWidth / 2 + (x - y) * s.tileWidth / 2 - AngelGameCanvas.screenWidth / 2;
        int cy = 50 + s.tileHeight / 2 + s.elevation * s.layerCount + (x + y) * s.tileHeight / 2
                - AngelGameCanvas.screenHeight / 2;
        int maxX = s.mapImage.getWidth() - AngelGameCanvas.screenWidth;
        int maxY = s.mapImage.getHeight() - AngelGameCanvas.screenHeight;
        return new int[]{Math.max(0, Math.min(cx, maxX)), Math.max(0, Math.min(cy, maxY))};
    }

    /** Moves the cursor from its cell to (x, y) with the arrow keys. */
    static void cursorTo(int x, int y) {
        Scene s = scene();
        for (int i = 0; i < 20 && (s.cursorTileX != x || s.cursorTileY != y); i++) {
            press(s.cursorTileX < x ? RIGHT : s.cursorTileX > x ? LEFT : s.cursorTileY < y ? DOWN : UP);
        }
    }
}

/*
 * Walks the in-battle pause menu from a fresh first turn. Fire on a cell with no unit (cellIds -1)
 * opens the menu as scene phase 2, subState -1. From that list, the first entry returns to phase
 * 0, the second shows the help pages kept in AngelGameCanvas, and the third asks for confirmation
 * as subState 4. Right soft backs out of help and out of the confirmation with the same Scene and
 * gameState 3 kept. Confirming leaves the battle for the main menu and empties the stored hero
 * stats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    /** Fire on an empty cell opens the pause menu; continue, help pages, exit with confirm to the main menu. */
    @Test
    public void pauseMenuContinuesShowsHelpAndExitsAfterConfirm() throws Exception {
        FlowHelper.newGameToFirstTurn();
        Scene s = BattleSteps.scene();
        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.UP); // leave the panel, cursor to (3,5)
        assertEquals(0, s.phase);
        // The menu opens only because the cursor is on an empty cell; on a unit, fire would act on
        // that unit instead.
        assertEquals(-1, s.cellIds[s.cursorTileX][s.cursorTileY]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, s.phase);
        assertEquals(-1, s.subState);
        GameHarness.press(GameHarness.FIRE); // continue
        assertEquals(0, s.phase);
        // Fire reopens the list, down moves to its second entry, fire enters help.
        GameHarness.press(GameHarness.FIRE, GameHarness.DOWN, GameHarness.FIRE); // help
        assertEquals(2, s.subState);
        assertTrue(AngelGameCanvas.helpPageCount > 1);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, AngelGameCanvas.helpPage);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, AngelGameCanvas.helpPage);
        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.DOWN, GameHarness.FIRE); // back, exit
        assertEquals(4, s.subState);
        GameHarness.press(GameHarness.SOFT_RIGHT); // "no": back to the list, battle untouched
        assertEquals(-1, s.subState);
        assertEquals(2, s.phase);
        assertSame(s, AngelGameCanvas.scene);
        assertEquals(3, AngelGameCanvas.gameState);
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE); // exit, "yes"
        // The return to the menu is polled for up to 3000 ms rather than asserted at once.
        GameHarness.waitFor("main menu", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 2 && AngelGameCanvas.scene == null;
            }
        }, 3000);
        assertEquals(0, AngelGameCanvas.subState);
        // Exiting clears the heroes carried between stages.
        assertTrue(Scene.heroStats.isEmpty());
    }
}

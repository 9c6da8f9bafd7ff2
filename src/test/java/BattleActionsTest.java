import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // only to save time: each test starts its own battle
public class BattleActionsTest {
    private static final int UP = BattleSteps.UP, DOWN = BattleSteps.DOWN, LEFT = BattleSteps.LEFT,
            RIGHT = BattleSteps.RIGHT, FIRE = BattleSteps.FIRE, BACK = BattleSteps.BACK;

    /** The cursor moves and scrolls, shows the unit under it, right soft recentres; fire on empty opens the pause menu. */
    @Test
    public void cursorBrowsesMapRecentresAndOpensPauseMenuOnEmptyCell() {
        Scene s = BattleSteps.newBattle(null);
        BattleSteps.press(BACK); // from the command panel to the map cursor
        assertEquals(0, s.phase);
        int[] home = {s.cameraX, s.cameraY};
        BattleSteps.cursorTo(6, 6);
        assertEquals(12, s.cellIds[s.cursorTileX][s.cursorTileY]); // its card shows the enemy
        assertTrue(s.cameraX != home[0] || s.cameraY != home[1]);
        BattleSteps.press(FIRE); // fire on an enemy opens nothing
        assertEquals(0, s.phase);
        BattleSteps.press(BACK);
        assertEquals(3, s.cursorTileX);
        assertEquals(6, s.cursorTileY);
        assertArrayEquals(home, new int[]{s.cameraX, s.cameraY});
        BattleSteps.press(UP, FIRE);
        assertEquals(2, s.phase);
        assertEquals(-1, s.subState);
        assertEquals(0, s.menuIndex);
        BattleSteps.press(BACK, DOWN, FIRE); // close it, fire on the hero reopens its panel
        assertEquals(1, s.phase);
        assertEquals(-1, s.actionState);
    }

    /** Move marks the reachable cells; the unit walks to the chosen one and cannot move again this turn. */
    @Test
    public void moveWalksUnitToChosenReachableCell() {
        final Scene s = BattleSteps.newBattle(null);
        Walker hero = s.activeUnit;
        BattleSteps.press(FIRE);
        assertEquals(1, s.actionState);
        GameHarness.waitFor("move range", new GameHarness.Condition() {
            public boolean holds() {
                return s.moveRange != null;
            }
        });
        assertTrue(s.moveRange[5][7] && !s.moveRange[8][6]);
        BattleSteps.cursorTo(5, 7);
        BattleSteps.press(FIRE);
        BattleSteps.awaitPanel(s);
        assertEquals(5, hero.tileX);
        assertEquals(7, hero.tileY);
        assertEquals(1, s.cellIds[5][7]);
        assertEquals(-1, s.cellIds[3][6]);
        assertFalse(hero.commandEnabled[0]);
        assertEquals(1, s.commandIndex);
        // drawing a unit leaves the caller's clip as it found it
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(80, 80).getGraphics();
        g.setClip(3, 4, 50, 60);
        hero.paintAt(g, 40 - hero.posX, 70 - hero.posY);
        assertArrayEquals(new int[]{3, 4, 50, 60}, new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    /** Right soft steps back from target to skill list to panel, cancels an unmade move, then leaves the panel. */
    @Test
    public void undoStepsBackThroughChoicesNotCarriedOut() {
        Scene s = BattleSteps.newBattle(null);
        Walker hero = s.activeUnit, enemy = BattleSteps.unit(12);
        BattleSteps.press(DOWN, FIRE, DOWN, FIRE, RIGHT); // attack, second skill, cursor toward a target
        assertEquals(8, s.actionState);
        BattleSteps.press(BACK);
        assertEquals(2, s.actionState);
        assertEquals(3, s.cursorTileX);
        BattleSteps.press(BACK);
        assertEquals(-1, s.actionState);
        assertEquals(1, s.commandIndex);
        BattleSteps.press(UP, FIRE, RIGHT, RIGHT); // move, cursor on (5,6)
        assertEquals(1, s.actionState);
        BattleSteps.press(BACK);
        assertEquals(-1, s.actionState);
        assertEquals(0, s.commandIndex);
        assertEquals(3, s.cursorTileX);
        assertTrue(hero.tileX == 3 && hero.tileY == 6 && hero.mana == 25 && enemy.health == 50);
        assertTrue(hero.commandEnabled[0] && hero.commandEnabled[1] && hero.commandEnabled[2] && hero.commandEnabled[3]);
        BattleSteps.press(BACK);
        assertEquals(0, s.phase);
    }
}

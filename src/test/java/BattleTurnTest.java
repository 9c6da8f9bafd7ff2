import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // only to save time: each test starts its own battle
public class BattleTurnTest {
    private static final int UP = BattleSteps.UP, DOWN = BattleSteps.DOWN, LEFT = BattleSteps.LEFT,
            FIRE = BattleSteps.FIRE, BACK = BattleSteps.BACK;

    /** The faster hero's gauge passes 140 first, the camera pans to it, its panel opens; then the enemy's turn. */
    @Test
    public void fastestGaugePast140ActsFirstWithCameraOnIt() {
        final Scene s = BattleSteps.newBattle(null);
        final Walker hero = BattleSteps.unit(1), enemy = BattleSteps.unit(12);
        assertSame(hero, s.activeUnit);
        assertTrue(hero.gaugeRate.tens * 10 + hero.gaugeRate.ones > enemy.gaugeRate.tens * 10 + enemy.gaugeRate.ones);
        assertTrue(hero.turnGauge.tens > 140 && enemy.turnGauge.tens <= 140);
        assertEquals(0, s.commandIndex);
        assertArrayEquals(BattleSteps.centredCamera(s, 3, 6), new int[]{s.cameraX, s.cameraY});
        BattleSteps.waitInPlace();
        GameHarness.waitFor("enemy's turn with the camera on it", new GameHarness.Condition() {
            public boolean holds() {
                int[] c = BattleSteps.centredCamera(s, enemy.tileX, enemy.tileY);
                return s.activeUnit == enemy && s.phase == 5 && s.cameraX == c[0] && s.cameraY == c[1];
            }
        });
        assertTrue(hero.turnGauge.tens < 140 && enemy.turnGauge.tens > 140);
    }

    /** Status opens the unit's panel and right soft closes it; Wait turns the unit with the arrows, fire ends the turn. */
    @Test
    public void statusShowsPanelAndWaitChoosesFacingThenEndsTurn() {
        Scene s = BattleSteps.newBattle(null);
        Walker hero = s.activeUnit;
        int gauge = hero.turnGauge.tens;
        BattleSteps.press(UP, FIRE); // status (up wraps from Move)
        assertEquals(3, s.commandIndex);
        assertEquals(4, s.actionState);
        BattleSteps.press(BACK);
        assertEquals(-1, s.actionState);
        BattleSteps.press(UP, FIRE); // wait
        assertEquals(3, s.actionState);
        BattleSteps.press(UP);
        assertEquals(0, hero.direction);
        BattleSteps.press(LEFT);
        assertEquals(2, hero.direction);
        BattleSteps.press(FIRE);
        assertFalse(s.phase == 1 && s.activeUnit == hero);
        assertEquals(2, hero.direction);
        assertTrue(hero.turnGauge.tens < gauge - 100);
        assertTrue(s.actionStack.isEmpty() && hero.commandEnabled[0] && hero.commandEnabled[1] && hero.commandEnabled[2] && hero.commandEnabled[3]);
    }
}

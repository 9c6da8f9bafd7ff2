import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // only to save time: each test starts its own battle
public class SkillsTest {
    private static final int DOWN = BattleSteps.DOWN, RIGHT = BattleSteps.RIGHT, FIRE = BattleSteps.FIRE;

    /** Skill list with MP costs, target range, cast: HP falls (halved from the front) and MP is spent. */
    @Test
    public void castSpendsMpAndHurtsTarget() {
        final Scene s = BattleSteps.newBattle(null);
        final Walker hero = BattleSteps.unit(1), enemy = BattleSteps.unit(12);
        BattleSteps.press(FIRE, RIGHT, RIGHT, FIRE); // move to (5,6), in front of the enemy
        BattleSteps.awaitPanel(s);
        BattleSteps.press(FIRE); // attack
        assertEquals(2, s.actionState);
        assertEquals(2, s.itemCount);
        assertArrayEquals(new int[]{0, 6}, hero.getSkillCosts());
        BattleSteps.press(DOWN, FIRE); // second skill: 6 MP, range 2
        assertEquals(8, s.actionState);
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                assertEquals(x + "," + y, Math.abs(x - 5) + Math.abs(y - 6) <= 2, s.attackRange[x][y]);
            }
        }
        BattleSteps.press(RIGHT, FIRE, FIRE); // target the enemy, cast
        BattleSteps.awaitPanel(s);
        assertEquals(50 - 20, enemy.health); // 20 + 25 magic - 5 magic defence = 40, halved
        assertEquals(25 - 6, hero.mana);
    }

    /** A cast that empties HP removes the unit; a healing skill restores an ally (Suna learns one at level 8, via the level code). */
    @Test
    public void lethalCastRemovesUnitAndHealRestoresAlly() throws Exception {
        if (AngelGameCanvas.level != 2) {
            if (AngelGameCanvas.scene == null) {
                BattleSteps.newBattle(null);
            }
            BattleSteps.playerPanel();
            BattleSteps.press(GameHarness.STAR); // on to stage 2: heroes 1 (3,5), 2 (3,7) and two enemies
        }
        GameHarness.waitFor("stage 2", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.level == 2 && BattleSteps.scene() != null && BattleSteps.unit(2) != null;
            }
        });
        final Scene s = BattleSteps.playerPanel();
        final Walker ally = BattleSteps.unit(1), healer = BattleSteps.unit(2), foe = BattleSteps.unit(22);
        assertEquals(ally, s.activeUnit);
        foe.health = 1;
        BattleSteps.press(DOWN, FIRE, DOWN, FIRE); // the range-2 skill
        BattleSteps.cursorTo(foe.tileX, foe.tileY);
        BattleSteps.press(FIRE, FIRE);
        GameHarness.waitFor("the enemy's removal", new GameHarness.Condition() {
            public boolean holds() {
                return s.unitsById.get("22") == null;
            }
        });
        assertEquals(0, foe.health);
        assertFalse(s.units.contains(foe));
        assertEquals(-1, s.cellIds[foe.tileX][foe.tileY]);
        BattleSteps.awaitPanel(s);
        // a sort entry the foe left before it fell must not put it back when another unit is sorted
        s.sortDirections.addElement(new int[]{-1});
        s.sortQueue.addElement(foe);
        java.lang.reflect.Method sortUnit = Scene.class.getDeclaredMethod("sortUnit", Walker.class);
        sortUnit.setAccessible(true);
        sortUnit.invoke(s, ally);
        assertFalse(s.units.contains(foe));
        BattleSteps.waitInPlace();
        BattleSteps.playerPanel();
        assertEquals(healer, s.activeUnit);
        BattleSteps.press('0', '3', '7', '9', '1'); // level code: level 8
        assertEquals(8, healer.getLevel());
        ally.health = 20;
        int mana = healer.mana;
        BattleSteps.press(DOWN, FIRE);
        while (healer.getSkillId(s.skillIndex) != 17) {
            BattleSteps.press(DOWN);
        }
        BattleSteps.press(FIRE);
        BattleSteps.cursorTo(ally.tileX, ally.tileY);
        BattleSteps.press(FIRE, FIRE);
        BattleSteps.awaitPanel(s);
        assertEquals(20 + 10 + 55, ally.health); // heal 10 + magic 55
        assertEquals(mana - 12, healer.mana);
    }
}

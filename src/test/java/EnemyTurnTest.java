import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {
    /** The enemy picks a cell and the hero as target, walks there, strikes (HP falls, MP spent); then the next turn. */
    @Test
    public void enemyWalksStrikesHeroThenNextUnitActs() {
        final Scene s = BattleSteps.newBattle(null);
        final Walker hero = BattleSteps.unit(1), enemy = BattleSteps.unit(12);
        BattleSteps.waitInPlace();
        GameHarness.waitFor("enemy's turn", new GameHarness.Condition() {
            public boolean holds() {
                return s.activeUnit == enemy;
            }
        });
        BattleSteps.playerPanel();
        assertSame(hero, s.activeUnit);
        assertFalse("enemy walked", enemy.tileX == 6 && enemy.tileY == 6);
        assertTrue("hero's HP fell", hero.health < 115);
        assertEquals("enemy spent its 12-MP skill", 15 - 12, enemy.mana);
        // the blow of its skill (entry 1 of its list) as seen from the cell it struck from
        assertEquals(115 - enemy.calcSkillAmount(1, hero, enemy.tileX, enemy.tileY), hero.health);
    }
}

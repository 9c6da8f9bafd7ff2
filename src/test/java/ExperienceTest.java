import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExperienceTest {
    /** A blow earns experience (12 for an equal-level target); 100 points give a level, shown by the experience and level-up popups. */
    @Test
    public void blowEarnsExperienceAndLevelsUpWithPopups() throws Exception {
        Walker hero = FlowHelper.newGameToFirstTurn();
        Walker enemy = BattleSteps.unit(12);
        ((NumberedSprite) Scene.heroStats.get("1")).experience = 90; // the hero's stats
        FlowHelper.moveNextToEnemyAndStrike();
        boolean expPopup = false, levelPopup = false;
        int lowestStatTimer = 0;
        long end = System.currentTimeMillis() + 10000;
        while (!(AngelGameCanvas.gameState == 3 && BattleSteps.scene().actionState == -1) && System.currentTimeMillis() < end) {
            expPopup |= BattleSteps.scene().currentCommand == 13;
            lowestStatTimer = Math.min(lowestStatTimer, BattleSteps.scene().deltaTimer);
            levelPopup |= BattleSteps.scene().currentCommand == 14;
            GameHarness.sleep(10);
        }
        assertTrue(enemy.health > 0 && enemy.health < 50);
        assertEquals(2, hero.getLevel());
        assertEquals(2, hero.getExperience()); // 90 + 12 - 100
        assertEquals(135, hero.getMaxHp());
        assertTrue("experience popup", expPopup);
        assertTrue("level-up popup", levelPopup);
        assertEquals("the experience popup runs on its own timer", 0, lowestStatTimer);
    }

    /** Rule: one level per 100 points with the rest kept, damage kept across a level-up, no level past 8 where experience stops at 99. */
    @Test
    public void experienceThresholdsAndLevelCap() {
        Walker w = new Walker(null);
        w.setLevelData(new NumberedSprite(1, 0), 1, 1);
        assertFalse(w.addExperience(99));
        assertEquals(1, w.getLevel());
        assertTrue(w.addExperience(1));
        assertEquals(2, w.getLevel());
        assertEquals(0, w.getExperience());
        w.health = 100;
        assertTrue(w.addExperience(130));
        assertEquals(3, w.getLevel());
        assertEquals(30, w.getExperience());
        assertEquals(120, w.health); // 100 + (155 - 135)
        while (w.getLevel() < 7) {
            assertTrue(w.addExperience(100));
        }
        assertTrue(w.addExperience(90));
        assertEquals(8, w.getLevel());
        assertEquals(20, w.getExperience());
        assertFalse(w.addExperience(150));
        assertEquals(8, w.getLevel());
        assertEquals(99, w.getExperience());
        assertEquals(255, w.getMaxHp());
    }

    /** 0 3 7 9 1 raises the acting hero to level 8 (typed with no unit acting, it does nothing), 0 7 3 9 1 heals the player units (not the enemies). */
    @Test
    public void levelCodeAndHealCode() throws Exception {
        FlowHelper.toMenu();
        Walker hero = BattleSteps.newBattle(new Runnable() {
            public void run() { // the opening dialog: no unit is acting yet
                GameHarness.press(48, 51, 55, 57, 49);
            }
        }).activeUnit;
        assertEquals(1, hero.getLevel());
        Walker enemy = BattleSteps.unit(12);
        hero.health = 40;
        enemy.health = 20;
        GameHarness.press(48, 51, 55, 57, 49);
        assertEquals(8, hero.getLevel());
        assertEquals(180, hero.health); // 40 + (255 - 115)
        GameHarness.press(48, 55, 51, 57, 49);
        assertEquals(255, hero.health);
        assertEquals(20, enemy.health);
        assertEquals(1, enemy.getLevel());
    }
}

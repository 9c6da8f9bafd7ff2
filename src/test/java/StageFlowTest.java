import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class StageFlowTest {
    /** Stage 1's script "0/0" spawns hero 1 and enemy 12, then holds on the dialog of its speaker until fire; then the battle starts. */
    @Test
    public void openingScriptSpawnsUnitsAndWaitsOnTheSpeakersDialog() throws Exception {
        FlowHelper.toMenu();
        GameHarness.press(GameHarness.FIRE, GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("opening dialog", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 5 && BattleSteps.scene() != null && BattleSteps.scene().currentCommand == 2;
            }
        });
        Scene s = BattleSteps.scene();
        Walker hero = BattleSteps.unit(1), enemy = BattleSteps.unit(12);
        assertEquals(1, hero.kind);
        assertEquals(3, hero.tileX);
        assertEquals(6, hero.tileY);
        assertEquals(0, enemy.kind);
        assertEquals(6, enemy.tileX);
        assertEquals(6, enemy.tileY);
        assertEquals(12, s.cellIds[6][6]);
        assertEquals(1, s.speakerId); // the speaker, whose portrait and name the panel shows
        assertEquals("Stage 1. Defeat the enemy.", s.currentText);
        assertEquals(0, s.dialogPage);
        assertEquals(1, s.pageCount);
        GameHarness.sleep(500);
        assertEquals(2, s.currentCommand);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("battle start", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 3 && BattleSteps.scene().phase >= 3;
            }
        }, 3000);
        assertEquals(-1, s.currentCommand);
    }

    /** Win: the blow that kills the last enemy wins stage 1; its "1/0" script loads stage 2 with heroes 1 and 2. */
    @Test
    public void killingTheLastEnemyLoadsTheNextStage() throws Exception {
        FlowHelper.newGameToFirstTurn();
        final Scene stage1 = BattleSteps.scene();
        BattleSteps.unit(12).health = 1;
        FlowHelper.moveNextToEnemyAndStrike();
        GameHarness.waitFor("win", new GameHarness.Condition() {
            public boolean holds() {
                return stage1.phase == 6;
            }
        }, 8000);
        assertEquals(1, AngelGameCanvas.level);
        GameHarness.waitFor("stage 2 with both heroes", new GameHarness.Condition() {
            public boolean holds() {
                Scene s = BattleSteps.scene();
                return s != null && s != stage1 && s.unitsById != null && s.unitsById.get("2") != null;
            }
        }, 10000);
        assertEquals(2, AngelGameCanvas.level);
        assertEquals(2, BattleSteps.scene().stageIndex);
        assertEquals(36, ((NumberedSprite) Scene.heroStats.get("1")).experience); // a kill earns 3 x 12
    }

    /** Loss: with hero 1 gone, ending the turn (Wait) shows game over, then the main menu with the heroes' progress dropped. */
    @Test
    public void losingHeroOneShowsGameOverThenTheMenu() throws Exception {
        Walker hero = FlowHelper.newGameToFirstTurn();
        final Scene s = BattleSteps.scene();
        // removed as script command 9 (Scene.removeUnit) removes a unit
        s.cellIds[hero.tileX][hero.tileY] = -1;
        s.unitsById.remove("1");
        s.units.removeElement(hero);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE); // Wait, keep facing
        assertEquals(7, s.phase);
        GameHarness.waitFor("main menu", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 2;
            }
        }, 5000);
        assertEquals(0, AngelGameCanvas.subState);
        assertTrue(Scene.heroStats.isEmpty());
    }

    /**
     * checkStageEnd rules: stage 1 needs hero 1 only, stages 2-9 need heroes 1 and 2, no enemy left wins.
     * Called on a bare Scene by reflection: every loss ends a battle, so eight cases by keys would take eight battles.
     */
    @Test
    public void stageEndRules() throws Exception {
        FlowHelper.toMenu(); // no battle running while AngelGameCanvas.level is changed
        assertOutcome(0, 1, 1, 12);
        assertOutcome(-1, 1, 12);
        assertOutcome(1, 1, 1);
        assertOutcome(0, 2, 1, 2, 12);
        assertOutcome(-1, 2, 1, 12);
        assertOutcome(-1, 2, 2, 12);
        assertOutcome(-1, 9, 1, 22);
        assertOutcome(1, 9, 1, 2);
    }

    /** Outcome of checkStageEnd in the given stage with the given units (ids below 10 are heroes). */
    private static void assertOutcome(int expected, int stage, int... ids) throws Exception {
        Method check = Scene.class.getDeclaredMethod("checkStageEnd");
        check.setAccessible(true);
        Scene s = new Scene();
        s.stageIndex = stage;
        s.units = new Vector();
        s.unitsById = new Hashtable();
        for (int id : ids) {
            Walker w = new Walker(null);
            w.unitId = id;
            w.kind = id < 10 ? 1 : 0;
            s.units.addElement(w);
            s.unitsById.put(String.valueOf(id), w);
        }
        int level = AngelGameCanvas.level;
        AngelGameCanvas.level = stage;
        try {
            String what = "stage " + stage + " units " + java.util.Arrays.toString(ids);
            assertEquals(what, expected, ((Integer) check.invoke(s)).intValue());
            assertEquals(what, expected == 1 ? 6 : expected == -1 ? 7 : -1, s.phase);
        } finally {
            AngelGameCanvas.level = level;
        }
    }
}

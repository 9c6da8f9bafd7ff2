import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the save record in "RS_Angel" and Continue. Runs in name order: no save exists before b_. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndContinueTest {
    private static final int[] LEVEL_8_CODE = {48, 51, 55, 57, 49};

    /** Fire on item 0 opens the story, right soft skips it, the loading ends and stage 1's script spawns hero 1 and enemy 12 and shows its dialog. */
    @Test
    public void a_newGameSkipsStoryLoadsAndOpensStage1() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        AngelGameCanvas.level = 5;
        StageSteps.choose(canvas, 0);
        assertEquals(6, AngelGameCanvas.gameState);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        Scene scene = StageSteps.waitForDialog(1);
        assertEquals(100, AngelGameCanvas.loadProgress);
        Walker hero = (Walker) scene.unitsById.get("1");
        Walker enemy = (Walker) scene.unitsById.get("12");
        assertEquals("hero 1 at (3,6)", "1 3 6", hero.kind + " " + hero.tileX + " " + hero.tileY);
        assertEquals("enemy 12 level 1 at (6,6)", "0 1 6 6", enemy.kind + " " + enemy.getLevel() + " " + enemy.tileX + " " + enemy.tileY);
        assertNotNull(scene.currentText);
        StageSteps.toPlayerTurn();
        StageSteps.exitToMenu();
    }

    /** Continue with an empty "RS_Angel" leaves the menu as it was and writes nothing. */
    @Test
    public void b_continueWithoutSaveDoesNothing() throws Exception {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        StageSteps.choose(canvas, 1);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("still on the main menu", "2 0 2", AngelGameCanvas.gameState + " " + AngelGameCanvas.subState + " " + canvas.menuIndex);
        assertEquals(1, AngelGameCanvas.level);
        assertEquals(0, records().length);
    }

    /**
     * Save layout: loading stage 2 writes one record {type, level, experience} per hero then the
     * level; Continue reads it back (heroes and stage), and the next save holds both heroes in the same one record.
     */
    @Test
    public void c_saveRecordLayoutAndContinueRoundTrip() throws Exception {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        StageSteps.choose(canvas, 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        StageSteps.waitForDialog(1);
        StageSteps.toPlayerTurn();
        GameHarness.press(LEVEL_8_CODE);
        GameHarness.press(GameHarness.STAR);
        StageSteps.waitForDialog(2);
        byte[][] saved = records();
        assertEquals(1, saved.length);
        assertArrayEquals("hero 1: type 1, level 8, exp 0; then level 2", new byte[]{1, 8, 0, 2}, saved[0]);

        StageSteps.toPlayerTurn();
        StageSteps.exitToMenu();
        assertTrue("leaving the battle drops the heroes", Scene.heroStats.isEmpty());
        StageSteps.choose(canvas, 1);
        Scene scene = StageSteps.waitForDialog(2);
        assertEquals(8, ((Walker) scene.unitsById.get("1")).getLevel());
        assertEquals(1, records().length);

        StageSteps.toPlayerTurn();
        ((Walker) scene.unitsById.get("2")).addExperience(30);
        GameHarness.press(GameHarness.STAR);
        StageSteps.waitForDialog(3);
        saved = records();
        assertEquals(1, saved.length);
        byte[] record = saved[0];
        assertEquals(7, record.length);
        assertEquals(3, record[6]);
        int hero1 = record[0] == 1 ? 0 : 3;
        assertArrayEquals(new byte[]{1, 8, 0}, new byte[]{record[hero1], record[hero1 + 1], record[hero1 + 2]});
        assertArrayEquals(new byte[]{2, 2, 30}, new byte[]{record[3 - hero1], record[4 - hero1], record[5 - hero1]});
    }

    private static byte[][] records() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RS_Angel", true);
        try {
            byte[][] result = new byte[store.getNumRecords()][];
            for (int id = 1, i = 0; i < result.length; id++) {
                try {
                    result[i] = store.getRecord(id);
                    i++;
                } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                    // skip
                }
            }
            return result;
        } finally {
            store.closeRecordStore();
        }
    }
}

/*
 * Checks stage changes caused by the star key and the saves they write to the "RS_Angel" record
 * store. The first test removes any save, starts a new game, skips stage 1 and expects stage 2 to
 * be loaded with exactly one record whose last byte is 2. The second test sets the level to 8,
 * skips into stage 9, then skips again and follows the ending text back to the main menu.
 * records() reads the store's contents after each change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class StageChangeTest {
    /** * in a player's turn skips stage 1; loading stage 2 writes one "RS_Angel" record, loading stage 1 none. */
    @Test
    public void starSkipsTheStageAndTheNextStageIsSaved() throws Exception {
        FlowHelper.toMenu();
        try {
            // Removing the store first makes the later record count start from zero; a missing
            // store means nothing is saved yet.
            RecordStore.deleteRecordStore("RS_Angel");
        } catch (RecordStoreNotFoundException none) {
            // no save yet
        }
        FlowHelper.newGameToFirstTurn();
        final Scene stage1 = BattleSteps.scene();
        // Loading stage 1 writes no record, so records() finds no store or an empty one.
        assertEquals(0, records().length);
        GameHarness.press(GameHarness.STAR);
        GameHarness.waitFor("stage 2", new GameHarness.Condition() {
            public boolean holds() {
                // Stage 2 is a new Scene object, so any non-null scene other than stage1 shows the
                // load happened.
                return BattleSteps.scene() != null && BattleSteps.scene() != stage1;
            }
        }, 5000);
        assertEquals(2, AngelGameCanvas.level);
        assertEquals(2, BattleSteps.scene().stageIndex);
        byte[][] saved = records();
        assertEquals(1, saved.length);
        // The stage number is the last byte of the record.
        assertEquals(2, saved[0][saved[0].length - 1]);
    }

    /** Ending stage 9 (skipped with *) shows the ending text, then the main menu. */
    @Test
    public void stageNineLeadsToTheEndingThenTheMenu() throws Exception {
        FlowHelper.newGameToFirstTurn();
        // Stages 1-8 taken as done: playing them out (enemies move first in 2-9) would take some 80 s
        AngelGameCanvas.level = 8;
        GameHarness.press(GameHarness.STAR);
        FlowHelper.playerTurn(9);
        final Scene s = BattleSteps.scene();
        GameHarness.press(GameHarness.STAR);
        GameHarness.waitFor("ending text", new GameHarness.Condition() {
            public boolean holds() {
                // lines stays null until the ending text has been wrapped into phase 8.
                return s.phase == 8 && s.lines != null;
            }
        }, 3000);
        assertTrue(AngelGameCanvas.endingText.startsWith((String) s.lines.elementAt(0)));
        assertEquals(3, AngelGameCanvas.gameState);
        GameHarness.waitFor("main menu", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 2;
            }
        }, 10000);
        assertEquals(0, AngelGameCanvas.subState);
        // An empty heroStats shows the heroes' progress was dropped on the way back to the menu.
        assertTrue(Scene.heroStats.isEmpty());
    }

    private static byte[][] records() throws Exception {
        RecordStore store;
        try {
            // Passing false does not create the store, so a missing store reads as no records.
            store = RecordStore.openRecordStore("RS_Angel", false);
        } catch (RecordStoreNotFoundException none) {
            return new byte[0][];
        }
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            // Records come back in enumeration order, which is enough here because at most one is
            // expected.
            byte[][] all = new byte[e.numRecords()][];
            for (int i = 0; i < all.length; i++) {
                all[i] = e.nextRecord();
            }
            return all;
        } finally {
            // The store is closed even if a read fails.
            store.closeRecordStore();
        }
    }
}

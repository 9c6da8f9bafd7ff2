import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Main menu screens. Runs in name order: e_ ends the MIDlet, so it comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /** Rule: over the last five raw key codes, 0 3 7 9 1 gives key 9 and 0 7 3 9 1 gives key 10; other sequences give nothing. */
    @Test
    public void a_hiddenKeySequencesAtTheCanvas() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        assertEquals(9, type(canvas, 48, 51, 55, 57, 49));
        assertEquals("earlier keys slide out of the window", 10, type(canvas, 57, 51, 48, 55, 51, 57, 49));
        assertEquals("an extra key breaks the code", 0, type(canvas, 48, 51, 55, 57, 57, 49));
        assertEquals("reversed", 0, type(canvas, 49, 57, 55, 51, 48));
        assertEquals("mixed", 0, type(canvas, 48, 51, 51, 57, 49));
    }

    /** Up/left and down/right move over the six items with wrap-around both ways. */
    @Test
    public void b_mainMenuWrapsAroundBothWays() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        int[] keys = {GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.DOWN,
                GameHarness.RIGHT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.UP, GameHarness.DOWN, GameHarness.DOWN};
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
            seen.append(canvas.menuIndex);
        }
        assertEquals("505012345450", seen.toString());
        assertEquals(0, AngelGameCanvas.subState);
    }

    /** Help pages: up stops at the first, down turns to the last and stops, right soft goes back to the menu at page 0. */
    @Test
    public void c_helpPagesTurnAndRightSoftGoesBack() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        StageSteps.choose(canvas, 2);
        assertEquals(4, AngelGameCanvas.subState);
        GameHarness.waitFor("help paginated", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.helpLines != null;
            }
        });
        assertTrue("help spans pages", AngelGameCanvas.helpPageCount > 1);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, AngelGameCanvas.helpPage);
        for (int page = 1; page < AngelGameCanvas.helpPageCount; page++) {
            GameHarness.press(GameHarness.DOWN);
            assertEquals(page, AngelGameCanvas.helpPage);
        }
        GameHarness.press(GameHarness.DOWN);
        assertEquals(AngelGameCanvas.helpPageCount - 1, AngelGameCanvas.helpPage);
        GameHarness.press(GameHarness.UP);
        assertEquals(AngelGameCanvas.helpPageCount - 2, AngelGameCanvas.helpPage);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("menu, help rewound", "2 0 0", AngelGameCanvas.gameState + " " + AngelGameCanvas.subState + " " + AngelGameCanvas.helpPage);
    }

    /** The about screen ignores fire and right soft goes back to the menu. */
    @Test
    public void d_aboutScreenRightSoftGoesBack() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        StageSteps.choose(canvas, 3);
        assertEquals(10, AngelGameCanvas.subState);
        GameHarness.press(GameHarness.FIRE, GameHarness.DOWN);
        assertEquals(10, AngelGameCanvas.subState);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("2 0 3", AngelGameCanvas.gameState + " " + AngelGameCanvas.subState + " " + canvas.menuIndex);
    }

    /** Exit screen: right soft goes back to the menu; fire leads to the more-games screen, where right soft quits. */
    @Test
    public void e_exitScreenBackOrMoreGamesThenQuit() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        StageSteps.choose(canvas, 5);
        assertEquals(9, AngelGameCanvas.subState);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, AngelGameCanvas.subState);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, AngelGameCanvas.subState);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, AngelGameCanvas.subState);
        assertTrue(AngelGameCanvas.running);
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertFalse("right soft quits", AngelGameCanvas.running);
        waitForDestroyed();
    }

    static void waitForDestroyed() {
        GameHarness.waitFor("the MIDlet destroyed", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GameMidlet.instance) == null;
            }
        }, 5000);
    }

    /** Types raw key codes into the canvas (press, release) and returns the game key seen while the last is held. */
    private static int type(AngelGameCanvas canvas, int... codes) {
        int key = -1;
        for (int i = 0; i < codes.length; i++) {
            canvas.keyPressed(codes[i]);
            key = AngelGameCanvas.currentKey;
            canvas.keyReleased(codes[i]);
        }
        return key;
    }
}

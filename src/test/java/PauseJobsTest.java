import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause and resume. Runs in name order: a_ needs the game still in its intro. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseJobsTest {
    /** Pausing the MIDlet during the intro shows the pause screen (state 9) and holds there; right soft replays the intro, which then reaches the menu. */
    @Test
    public void a_pausedIntroWaitsThenRightSoftReplaysIt() {
        Thread starter = new Thread(new Runnable() {
            public void run() {
                GameHarness.startToMenu();
            }
        });
        starter.setDaemon(true);
        starter.start();
        GameHarness.waitFor("the intro animation", new GameHarness.Condition() {
            public boolean holds() {
                return GameMidlet.engine != null && AngelGameCanvas.gameState == 1 && AngelGameCanvas.introFrame > 2;
            }
        });
        final AngelGameCanvas canvas = GameMidlet.engine;
        GameMidlet.instance.pauseApp();
        assertEquals(9, AngelGameCanvas.gameState);
        GameHarness.waitFor("the paused timeline to run out", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.introFrame >= canvas.introTimeline.length;
            }
        });
        GameHarness.sleep(300);
        assertEquals("no menu while paused", 9, AngelGameCanvas.gameState);
        // held only until the intro restarts: the replaying intro blocks the game loop's frames
        canvas.keyPressed(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("the intro to restart", new GameHarness.Condition() {
            public boolean holds() {
                return AngelGameCanvas.gameState == 1;
            }
        });
        canvas.keyReleased(GameHarness.SOFT_RIGHT);
        assertTrue("intro replays from its start", AngelGameCanvas.introFrame < canvas.introTimeline.length);
        GameHarness.startToMenu();
        assertEquals(canvas.introTimeline.length, AngelGameCanvas.introFrame);
    }

    /** Hiding the canvas on the main menu shows the pause prompt (subState 7), which ignores arrows; right soft returns to the menu. */
    @Test
    public void b_pausedMenuRightSoftReturns() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        canvas.hideNotify();
        assertEquals(7, AngelGameCanvas.subState);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("7 0", AngelGameCanvas.subState + " " + canvas.menuIndex);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals("2 0 0", AngelGameCanvas.gameState + " " + AngelGameCanvas.subState + " " + canvas.menuIndex);
    }

    /** A battle paused during a script (state 5) or a player's turn (state 3) goes to state 8, ignores other keys, and right soft resumes it as it was. */
    @Test
    public void c_pausedBattleResumesAsItWas() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        StageSteps.choose(canvas, 0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        Scene scene = StageSteps.waitForDialog(1);
        int page = scene.dialogPage;
        GameMidlet.instance.pauseApp();
        assertEquals(8, AngelGameCanvas.gameState);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("fire does not turn the dialog", "8 " + page, AngelGameCanvas.gameState + " " + scene.dialogPage);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertSame(scene, AngelGameCanvas.scene);
        assertEquals("script resumed at its dialog", "5 2 " + page, AngelGameCanvas.gameState + " " + scene.currentCommand + " " + scene.dialogPage);

        StageSteps.toPlayerTurn();
        Walker unit = scene.activeUnit;
        String before = turnState(scene);
        canvas.hideNotify();
        assertEquals(8, AngelGameCanvas.gameState);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(before, turnState(scene));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(3, AngelGameCanvas.gameState);
        assertSame(unit, scene.activeUnit);
        assertEquals(before, turnState(scene));
    }

    private static String turnState(Scene scene) {
        Walker hero = (Walker) scene.unitsById.get("1");
        Walker enemy = (Walker) scene.unitsById.get("12");
        return "phase " + scene.phase + " action " + scene.actionState + " command " + scene.commandIndex + " cursor " + scene.cursorTileX + ","
                + scene.cursorTileY + " hp " + hero.health + "/" + enemy.health + " tiles " + hero.tileX + "," + hero.tileY + " " + enemy.tileX + "," + enemy.tileY;
    }
}

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet once per test JVM in MicroEmulator without a screen (system class
 * loader, so tests see the game's own statics; record store in memory) and drives the canvas
 * through its key handler, as a player's key presses would.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, STAR = 42;

    public interface Condition {
        boolean holds();
    }

    private static boolean started;

    private GameHarness() {
    }

    /** Starts the MIDlet if needed and waits for the main menu. */
    public static synchronized AngelGameCanvas startToMenu() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "GameMidlet"});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
        }
        waitFor("main menu", new Condition() {
            public boolean holds() {
                return GameMidlet.engine != null && AngelGameCanvas.gameState == 2 && AngelGameCanvas.subState == 0;
            }
        });
        return GameMidlet.engine;
    }

    /**
     * Presses one key, holds it until the game loop has run a whole frame with it, releases it and
     * lets five more frames pass so that the key cool-downs run out.
     */
    public static void press(int keyCode) {
        GameMidlet.engine.keyPressed(keyCode);
        waitFrames(2);
        GameMidlet.engine.keyReleased(keyCode);
        waitFrames(5);
    }

    /** Waits until the game loop has started the given number of new frames (3 s at most). */
    public static void waitFrames(int frames) {
        long end = System.currentTimeMillis() + 3000;
        long last = GameMidlet.engine.frameStart;
        while (frames > 0 && System.currentTimeMillis() < end) {
            sleep(5);
            if (GameMidlet.engine.frameStart != last) {
                last = GameMidlet.engine.frameStart;
                frames--;
            }
        }
    }

    public static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            press(keyCodes[i]);
        }
    }

    public static void waitFor(String what, Condition condition) {
        waitFor(what, condition, 30000);
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

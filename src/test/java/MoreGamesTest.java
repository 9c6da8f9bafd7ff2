/*
 * Checks that the "more games" menu item passes the portal address to the platform and then shuts
 * the game down. The test replaces the emulator held by MIDletBridge with a dynamic proxy that
 * records the argument of each platformRequest call and forwards every call to the real emulator,
 * so the game behaves as before apart from the recording. It then picks menu item 4 and waits for
 * the MIDlet to be destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest {
    /** "more games" sends the portal address to the platform, then the game loop ends and the MIDlet is destroyed. */
    @Test
    public void moreGamesRequestsThePortalThenQuits() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        // Vector is synchronized, so a request recorded on another thread is still seen here.
        final List<Object> requests = new Vector<Object>();
        final MicroEmulator platform = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requests.add(args[0]);
                        }
                        try {
                            // Forwarding every method, not just platformRequest, keeps the rest of
                            // the emulator working behind the proxy.
                            return method.invoke(platform, args);
                        } catch (InvocationTargetException e) {
                            // Unwrapping rethrows the game's real exception instead of the
                            // reflection wrapper.
                            throw e.getCause();
                        }
                    }
                }));
        StageSteps.choose(canvas, 4);
        // The request must already be recorded when choose returns, and exactly once.
        assertEquals("[http://portal.example/more]", requests.toString());
        assertFalse("the game loop ends", AngelGameCanvas.running);
        MenuJobsTest.waitForDestroyed();
    }
}

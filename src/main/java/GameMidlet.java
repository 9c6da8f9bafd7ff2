import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point. The static fields let other classes reach the running MIDlet and its
 * canvas without passing references around.
 */
public class GameMidlet extends MIDlet
{
    // midlet实例
    public static GameMidlet instance;
    //游戏引擎
    public static AngelGameCanvas engine;

    public GameMidlet()
    {
        engine = new AngelGameCanvas();
        instance = this;
    }

    public final void startApp() throws MIDletStateChangeException
    {
        Display.getDisplay(this).setCurrent(engine);
    }

    /**
     * Called by the platform when the app is interrupted. The checks run in order, so state 5 or 3
     * first sets pausedDuringScript and then is moved to state 8 by the last check.
     */
    public final void pauseApp()
    {
        if( AngelGameCanvas.gameState == 1 )
        {
            AngelGameCanvas.introPaused = true;
            AngelGameCanvas.gameState = 9;
        }
        if( AngelGameCanvas.gameState == 5 )
        {
            AngelGameCanvas.pausedDuringScript = true;
        }
        if( AngelGameCanvas.gameState == 3 )
        {
            AngelGameCanvas.pausedDuringScript = false;
        }
        if( AngelGameCanvas.gameState == 2 )
        {
            AngelGameCanvas.subState = 7;
        }
        // This must stay after the checks for 5 and 3, or pausedDuringScript would be set from state 8
        // instead.
        if( AngelGameCanvas.gameState == 5 || AngelGameCanvas.gameState == 3 )
        {
            AngelGameCanvas.gameState = 8;
        }

    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
    }
    
    /**
     * Requires the constructor to have run, since instance is null until then.
     */
    public static void exit()
    {
        instance.notifyDestroyed();
    }

}

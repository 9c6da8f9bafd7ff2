import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** The logo, then the whole intro timeline, then the main menu with its first item. */
    @Test
    public void logoAndIntroLeadToTheMainMenu() {
        AngelGameCanvas canvas = GameHarness.startToMenu();
        assertEquals(canvas.introTimeline.length, AngelGameCanvas.introFrame);
        assertEquals(0, canvas.menuIndex);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GraphicsUtil.wrapText (story, help, dialog and ending text) and GraphicsUtil.drawNumber (HP/MP figures). */
public class TextAndNumberTest {
    private static final int BG = 0xff123456;

    @BeforeClass
    public static void start() {
        GameHarness.startToMenu();
    }

    private static Vector lines(String... s) {
        return new Vector(Arrays.asList(s));
    }

    private static int[] rgb(Image img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** Story, help, dialogs: lines are cut as full as the width allows, at "\n" (dropped) and back to a mark. */
    @Test
    public void wrapTextBreaksAtWidthNewlineAndMark() {
        Font font = AngelGameCanvas.storyFont;
        String story = AngelGameCanvas.storyPart1; // wrapped by the story screen at 140 px
        Vector wrapped = GraphicsUtil.wrapText(story, font, 140, "");
        assertTrue(wrapped.size() > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < wrapped.size(); i++) {
            String line = (String) wrapped.elementAt(i);
            assertTrue("fits: " + line, font.stringWidth(line) <= 140);
            if (i + 1 < wrapped.size()) {
                String next = (String) wrapped.elementAt(i + 1);
                assertTrue("full: " + line, font.stringWidth(line + next.charAt(0)) > 140);
            }
            joined.append(line);
        }
        assertEquals(story, joined.toString());

        assertEquals(lines("ab", "cd"), GraphicsUtil.wrapText("ab\ncd", font, 100, ""));
        assertEquals(lines("a", "", "b"), GraphicsUtil.wrapText("a\n\nb", font, 100, ""));
        assertEquals(lines("hello ", "world ", "foo bar"),
            GraphicsUtil.wrapText("hello world foo bar", font, font.stringWidth("hello wo"), " "));
    }

    /** Unit card HP/MP figures: each digit is the 6x9 cell of num.png in the style's row; only 0..999 is drawn. */
    @Test
    public void drawNumberCopiesDigitCellsOfTheStrip() throws IOException {
        new GraphicsUtil(); // loads the strip, as the stage loader does
        int[] strip = rgb(Image.createImage("/num.png"));
        checkDigits(strip, 7, 0, "7");
        checkDigits(strip, 42, 0, "42");
        checkDigits(strip, 305, 1, "305");
        checkDigits(strip, 1000, 0, "");
        checkDigits(strip, -1, 0, "");
    }

    private static void checkDigits(int[] strip, int value, int style, String digits) {
        Image img = Image.createImage(24, 9);
        Graphics g = img.getGraphics();
        g.setColor(BG);
        g.fillRect(0, 0, 24, 9);
        GraphicsUtil.drawNumber(g, value, style, 0, 0);
        int[] got = rgb(img);
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 24; x++) {
                int expected = BG;
                if (x / 6 < digits.length()) {
                    int src = strip[(style * 9 + y) * 60 + (digits.charAt(x / 6) - '0') * 6 + x % 6];
                    expected = (src >>> 24) == 0 ? BG : src;
                }
                assertEquals(value + " at " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(got[y * 24 + x]));
            }
        }
    }
}

/*
 * Collects helpers for a MIDP game: stream readers that swallow I/O errors, outlined text, digit
 * drawing from a sprite sheet, word wrapping and stage loading. Constructing an instance loads the
 * shared numberImage sheet that drawNumber draws from, so an instance must exist before numbers
 * are drawn. loadStage opens the map resource and reads a six-byte header and the tile bytes
 * through readOnce and readByte. It fills a Scene's layers and tile-image cache, then hands off to
 * Scene.loadLevel. wrapText stands alone and only measures text with the given Font.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Stays null until a GraphicsUtil is constructed; drawNumber depends on it.
     */
    public static Image numberImage = null;

    // Field name tables, not referenced anywhere
    static {
        String[] picFields = {"PIC_X", "PIC_Y", "PIC_WIDTH", "PIC_HEIGHT"};
        String[] partFields = {"PAER_ID", "PART_X", "PART_Y", "PART_TRANS"};
    }

    /**
     * Each construction reloads the static numberImage; on failure the trace is printed and the
     * previous value, null at first, is kept.
     */
    public GraphicsUtil() {
        super();
        try {
            numberImage = Image.createImage("/num.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives null both at end of stream and on malformed input, because every exception is caught.
     */
    public static String readString(DataInputStream input) {
        try {
            return input.readUTF();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a signed byte, so 128 to 255 come back negative; end of stream yields -1, and an
     * IOException yields 0 after printing the trace.
     */
    public static byte readByte(InputStream is) {
        int dat = 0;
        try {
            dat = is.read();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return (byte)dat;
    }

    /**
     * Issues a single read call and ignores its count, so bytes it does not deliver keep their
     * earlier contents in b.
     */
    public static void readOnce(InputStream is, byte[] b, int off, int len) {
        try {
            is.read(b, off, len);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getResourceAsStream resolves the name relative to this class and gives null for a missing
     * resource.
     */
    public final InputStream openResource(String name) {
        try {
            return this.getClass().getResourceAsStream(name);
        }
        catch (Exception e) { return null; }
    }

    /**
     * Stamps str in the second colour one pixel right, left, up and down, then in the first colour
     * on top at (x, y), and finally restores the caller's colour.
     */
    public static void drawOutlinedString(Graphics g, String str, int r1, int g1, int b1, int r2, int g2, int b2, int x, int y, int anchor) {
        int color = g.getColor();
        g.setColor(r2, g2, b2);
        g.drawString(str,x+1,y,anchor);
        g.drawString(str,x-1,y,anchor);
        g.drawString(str,x,y-1,anchor);
        g.drawString(str,x,y+1,anchor);
        g.setColor(r1, g1, b1);
        g.drawString(str,x,y,anchor);
        g.setColor(color);
    }

    /**
     * The origin moves 88 pixels right and 8 down, and drawing is clipped to a 6 by 10 box. Four
     * black copies of the diagonal from (x, y) to (x-3, y+7), each shifted one pixel, form an
     * outline, and the diagonal itself is drawn on top. A style other than 0 or 1 leaves that
     * middle line black.
     */
    public static void drawSlash(Graphics g, int style, int x, int y) {
        int color = g.getColor();
        int blue = 8781811;
        int red = 16754367;
        x += 64 + 18 + 1 + 5;
        y += 7 + 1;
        g.setColor(0);
        g.setClip(x-3-1,y-1,6,10);
        g.drawLine(x-1, y, x-3-1, y+7);
        g.drawLine(x+1, y, x-3+1, y+7);
        g.drawLine(x, y-1, x-3, y+7-1);
        g.drawLine(x, y+1, x-3, y+7+1);
        switch (style) {
            case 0: {
                g.setColor(blue);
                break;
            }
            case 1: {
                g.setColor(red);
                break;
            }
        }
        g.drawLine(x, y, x-3, y+7);
        g.setColor(color);
    }
    
    /**
     * The sheet holds 6 by 9 glyphs, with digit d at column d*6 and type choosing row type*9. Each
     * digit is shown by clipping a 6 by 9 cell and shifting the sheet left and up under it. Values
     * outside 0 to 999 draw nothing.
     */
    public static void drawNumber(Graphics g, int value, int type, int x, int y) {
        int digitsCount;
        if (value > 999 || value < 0) {
            return;
        }
        int[] digits = new int[3];
        int m1 = value/100; digits[0]=m1;
        int m2 = value/10; digits[1]=m2;
        int m3 = value; digits[2]=m3;
        // These first guesses are replaced below: 7 draws digit 7 at x alone, 42 draws 4 at x and
        // 2 at x+6, and anything from 100 draws three digits.
        if (digits[0] != 0 || digits[1] == 0) {
            digitsCount = 1;
        } else {
            digitsCount = 2;
            digits[1] = value / 10;
            digits[2] = value % 10;
        }
        if (digits[0] != 0) {
            digitsCount = 3;
            digits[0] = value / 100;
            digits[1] = value / 10 % 10;
            digits[2] = value % 10;
        }
        switch (digitsCount) {
            case 1: {
                g.setClip(x, y, 6, 9);
                g.drawImage(numberImage, x - digits[2] * 6, y - type * 9, 0);
                break;
            }
            case 2: {
                g.setClip(x, y, 6, 9);
                g.drawImage(numberImage, x - digits[1] * 6, y - type * 9, 0);
                g.setClip(x + 6, y, 6, 9);
                g.drawImage(numberImage, x - digits[2] * 6 + 6, y - type * 9, 0);
                break;
            }
            case 3: {
                g.setClip(x, y, 6, 9);
                g.drawImage(numberImage, x - digits[0] * 6, y - type * 9, 0);
                g.setClip(x + 6, y, 6, 9);
                g.drawImage(numberImage, x - digits[1] * 6 + 6, y - type * 9, 0);
                g.setClip(x + 12, y, 6, 9);
                g.drawImage(numberImage, x - digits[2] * 6 + 12, y - type * 9, 0);
                break;
            }
        }
    }

    /**
     * Loads a stage map by name.
     *
     * @param resourceName the stage map resource name.
     * @param level the stage number.
     * @return Scene instance.
     */
    public final Scene loadStage(final String resourceName, final int level) {
        Scene scene = new Scene(level);
        GameMidlet.engine.repaint();
        GameMidlet.engine.serviceRepaints();
        final InputStream is = this.openResource(resourceName);
        GameMidlet.engine.repaint();
        GameMidlet.engine.serviceRepaints();
        GameMidlet.engine.repaint();
        GameMidlet.engine.serviceRepaints();
        // The header bytes are, in order, row count, column count, tile width, tile height,
        // elevation and layer count; as signed bytes, values above 127 read negative.
        final byte[] header = new byte[6];
        readOnce(is, header, 0, 6);
        scene.rowCount = header[0];
        scene.colCount  = header[1];
        scene.tileWidth   = header[2];
        scene.tileHeight   = header[3];
        scene.elevation    = header[4];
        scene.layerCount    = header[5];
        // Tile bytes follow layer by layer, each layer row-major, so a 2-layer map of 10 rows by
        // 15 columns needs 300 bytes after the header.
        scene.tileLayers = new int[scene.layerCount][scene.rowCount][scene.colCount];
        for (int layer = 0; layer < scene.layerCount; ++layer) {
            // The engine is repainted and its repaints serviced at each loading stage, including
            // before every new tile image load.
            GameMidlet.engine.repaint();
            GameMidlet.engine.serviceRepaints();
            for (int row = 0; row < scene.rowCount; ++row) {
                for (int col = 0; col < scene.colCount; ++col) {
                    final byte tileId = readByte(is);
                    scene.tileLayers[layer][row][col] = tileId;
                    // Id 0 is an empty cell and loads nothing. Other ids load /<id>.png once into
                    // scene.tileImages, but a failed load stores null, so that id is tried again
                    // when it next appears.
                    if (tileId != 0 && scene.tileImages[tileId] == null) {
                        GameMidlet.engine.repaint();
                        GameMidlet.engine.serviceRepaints();
                        Image tileImage = null;
                        try {
                            tileImage = Image.createImage("/" + tileId + ".png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        scene.tileImages[tileId] = tileImage;
                    }
                }
            }
        }
        GameMidlet.engine.repaint();
        GameMidlet.engine.serviceRepaints();
        try {
            is.close();
        } catch (IOException ex) {}
        // The level number names the next resources, e.g. level 3 reads /stage3.bin and /text3.
        scene.loadLevel("/stage" + level + ".bin", "/text" + level);
        return scene;
    }
    
    /**
     * Returns a Vector of Strings no wider than lineWidth in font. Each pass cuts one line off the
     * front of source, either at a newline or at a cut point found by measuring prefixes. Any
     * exception ends wrapping and returns the lines built so far.
     */
    public static Vector wrapText(String text, Font font, int lineWidth, String mark) {
        Vector result=new Vector();
        String source=text;
        int pos=1;    // 要截取的长度
        int scale;    // 本行截取的位置
        int w;
        try {
            while(!source.equals("")) {
                w=source.indexOf("\n");
                // A newline is honoured only when the text before the character preceding it is
                // narrower than lineWidth; a newline at index 0 gives scale 0 and so an empty
                // line.
                if (w>0&&font.stringWidth(source.substring(0,w-1))>=lineWidth) {
                    w=-1;
                }
                if(w!=-1) {
                    scale=w;
                } else {
                    // pos carries the previous line's length as the starting guess, beginning at
                    // 1; a remainder shorter than that is taken whole without measuring it.
                    if(pos>source.length()) {
                        scale=source.length();
                    } else {
                        scale=pos;
                        // w becomes the step, +1 to grow a prefix that fits and -1 to shrink one
                        // already too wide; the loop stops at the longest fitting prefix or at the
                        // end of source.
                        w=1;
                        if(font.stringWidth(source.substring(0,scale))>lineWidth) {
                            w=-1;
                        }
                        if(scale<source.length()) {
                            while(true) {
                                if(font.stringWidth(source.substring(0,scale))<=lineWidth&&
                                   font.stringWidth(source.substring(0,scale+1))>lineWidth)
                                    break;
                                scale+=w;
                                if(scale==source.length())
                                    break;
                            }
                        }
                    }
                    // The cut moves back to just after the nearest mark character, e.g. with mark
                    // " " a cut inside a word moves to just after the preceding space. When no
                    // mark character comes before it, the measured cut is kept.
                    if(!mark.equals("")) {
                        w=scale;
                        if(scale<source.length()) {
                            do {
                                if(mark.indexOf(source.substring(scale-1,scale))!=-1) {
                                    break;
                                }
                                scale--;
                            } while(scale!=0);
                            if(scale==0) {
                                scale=w;
                            }
                        }
                    }
                }
                pos=scale;
                result.addElement(source.substring(0,scale));
                if(scale==source.length()) {
                    source="";
                } else {
                    source=source.substring(scale);
                    if(source.substring(0,1).equals("\n")) {// 如果是换行就过滤掉换行字符
                        source=source.substring(1);
                    }
                }
            }
        } catch (Exception ex) {}
        return result;
    }
}

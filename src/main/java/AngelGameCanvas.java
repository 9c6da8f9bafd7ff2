/*
 * Runs a J2ME game's screens on one full-screen canvas: a thread started by the constructor
 * repeats one step per frame (load resources, update, repaint, read input), each frame padded to
 * frameDelay milliseconds. The static gameState picks the screen (1 logo and intro animation, 2
 * menu, 6 scrolling story, 4 loading and saving, 3 and 5 play handed to Scene, 8 and 9 pause
 * prompts), and subState picks the menu's sub-screen. Key events only store a logical code in
 * currentKey, which the loop reads once per frame, so a state change made by input takes effect
 * when the next frame's loading step runs. Progress is kept in the record store as byte triples
 * plus the level, written while loading and read back by the menu's continue option.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends the Nokia FullCanvas so the whole display is available, with the soft keys arriving in
 * keyPressed as the negative codes -6 and -7.
 */
public final class AngelGameCanvas extends FullCanvas implements Runnable {
    public int introImageWidth;
    public int introImageHeight;
    public int introAreaWidth;
    public int introAreaHeight;
    public static boolean musicEnabled;
    public static boolean introPaused;
    /**
     * Set by hideNotify to record whether play was in state 5 (true) or state 3 (false);
     * handleInput reads it to return from pause state 8 to the same play mode.
     */
    public static boolean pausedDuringScript;
    public static boolean introRunning;
    public static boolean repaintBeforeIntro;
    public Image logoImage;
    public Image moreGamesImage;
    public Image exitImage;
    /**
     * Drawn at the untranslated origin before paint shifts by (72, 17), so it surrounds the 176 by
     * 208 game area; it is loaded in state 1.
     */
    public Image bgImage;
    /**
     * -1 means no page chosen yet; loadSceneResources sets 100 on entering state 6, and drawStory
     * moves it to 200 and then starts loading. drawStory fills storyLines only for 100 and 200, so
     * one of those must be set before its first paint.
     */
    private int storyPage = -1;
    public boolean active = false;
    public static String endingText;
    /**
     * Set by startLoading and consumed by the next drawLoading paint, which writes the save only
     * when level is not 1 and clears the flag either way.
     */
    public static boolean saveRequested;
    public RecordStore recordStore;
    public static boolean introPending;
    /**
     * Read in steps of 20 by drawSoundSettings: volume / 20 bars are lit, so the starting value 40
     * lights two of the five.
     */
    public static int volume;
    public static int savedSelection;
    /**
     * Last five raw key codes, oldest first, created on the first key press; keyPressed compares
     * it with two fixed five-key sequences.
     */
    public int[] keyHistory = null;
    /**
     * When false, handleInput sets it back to true and ignores that frame's key, so clearing it
     * drops exactly one frame of input.
     */
    public static boolean inputEnabled;
    public int menuIndex = 0;
    public static Font storyFont;
    public static Font helpFont;
    public static Font headerFont;
    public static String storyPart1;
    public static String storyPart2;
    public Vector storyLines = null;
    /**
     * Frames of menu input to ignore. handleMenuKey sets it to 4 on a direction or select key and
     * drawMenu lowers it by one per paint, so a held key, which stays in currentKey until release,
     * acts about every fourth frame instead of every frame.
     */
    public int keyCooldown = 0;
    public static int arrowFrame;
    public static Runtime runtime;
    public long frameStart;
    public long frameEnd;
    public long frameTime;
    public Image[] introImages;
    public static Image backImage;
    public static Image menuImage;
    public Image[] titleImages;
    public static Image menuBackground;
    public static Image arrowImage;
    public static Image[] volumeBars;
    /**
     * Menu sub-screen while gameState is 2: 0 main menu, 4 help, 7 the prompt hideNotify raises, 8
     * more-games image, 9 exit image, 10 about. The values 1, 2, 3 and 6 draw nothing and ignore
     * keys.
     */
    public static int subState;
    public static String helpText;
    /**
     * Help paging state, built on the first drawHelpPage call; null and -1 mark it as not built
     * yet.
     */
    public static Vector helpLines;
    public static int helpPageCount;
    public static int helpPage;
    public static int helpLinesPerPage;
    /**
     * Horizontal offsets of cells inside the menuImage strip; drawHelpPage uses index 2 for its
     * header cell.
     */
    public static final int[] menuItemOffsets;
    /**
     * Its length, 6, is the number of main-menu entries: handleMainMenuKey wraps menuIndex over it
     * and drawMainMenu clips each entry to its 16-pixel width.
     */
    public static final int[] menuItemWidths;
    /**
     * drawStory's scroll state: scrollLength is the number of steps for the current page (-1 means
     * recompute), scrollOffset the steps taken so far, and scrollPause the end-of-page hold
     * counter (-1 until the end is first reached).
     */
    public int scrollLength = -1;
    public int scrollOffset = 0;
    public int scrollPause = -1;
    public Walker loadingWalker = null;
    /**
     * Frames spent in state 1; drawIntro shows only the logo until it reaches 20, about one second
     * at the 50 ms frame delay.
     */
    public int introTicks;
    public static Scene scene;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Logical key currently held: 1 up, 2 down, 3 left, 4 right, 5 select, 7 back, 99 star, 9 and
     * 10 for the two key sequences, 0 none. keyReleased clears it, so a held key is seen again on
     * every frame.
     */
    public static int currentKey;
    /**
     * Screen selector read by paint, loadSceneResources, updateScene and handleInput; the value 7
     * has no screen and only makes handleInput stop the loop.
     */
    public static int gameState;
    public static int level;
    /**
     * Percent from 0 to 100; drawLoading uses it directly as the filled bar length in pixels.
     */
    public static int loadProgress;
    public static boolean running;
    /**
     * Target frame length in ms for run(): a frame that finishes sooner sleeps the rest, and a
     * longer one is followed at once by the next.
     */
    public static long frameDelay;
    public static MapLoader mapLoader;
    public Player player;
    public Image introBackground = null;
    public Image[] introFrames;
    /**
     * Row of introTimeline to draw next; handleInput resets it to 0 to replay the intro after a
     * pause.
     */
    public static int introFrame;
    /**
     * Horizontal centers of the three intro lanes, in the intro's translated coordinates.
     */
    public int[] laneX = {35, 88, 140};
    /**
     * Offsets added to y 100 for intro sprites; rows step through indexes 0 to 5 so a sprite moves
     * from y 116 up to 97 and settles at 98, and index 6 gives y 102 for resting rows.
     */
    public int[] riseOffsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * For image 5 drawIntro matches these values instead of adding them: 18 draws introFrameAlt1,
     * 15 draws introFrames[5], -2 draws introFrameAlt2 and 0 draws nothing, which makes a
     * four-step flicker.
     */
    public int[] bounceOffsets;
    /**
     * Indexed by introFrame, which only runIntro advances; drawIntro reads the row for the current
     * frame, so introFrame has to stay below the row count whenever a state-1 paint runs.
     */
    public int[][] introTimeline;
    /**
     * Time at the end of the previous intro frame, 0 until the first frame finishes; runIntro uses
     * it to pad short frames to introFrameDelay.
     */
    public long lastIntroTick;
    public static int introFrameDelay;
    public Image introFrameAlt1;
    public Image introFrameAlt2;

    static {
        Font.getFont(64, 0, 8);
        introRunning = false;
        repaintBeforeIntro = false;
        saveRequested = false;
        introPending = true;
        volume = 40;
        savedSelection = -1;
        inputEnabled = true;
        // Font.getFont takes face, style and size: 32 monospace, 64 proportional, style 1 bold,
        // size 8 small.
        storyFont = Font.getFont(32, 1, 8);
        helpFont = Font.getFont(32, 1, 8);
        headerFont = Font.getFont(64, 1, 8);
        storyPart1 = null;
        storyPart2 = null;
        arrowFrame = 0;
        runtime = null;
        subState = 0;
        helpText = null;
        helpLines = null;
        helpPageCount = -1;
        helpPage = -1;
        helpLinesPerPage = -1;
        menuItemOffsets = new int[]{36, 74, 148, 184, 220};
        menuItemWidths = new int[]{16, 16, 16, 16, 16, 16};
        level = 1;
        loadProgress = 0;
        frameDelay = 50L;
        mapLoader = null;
        introFrame = 0;
        introFrameDelay = 40;
        endingText = "\u5c31\u8fd9\u6837\uff0c\u82cf\u5a1c\u548c\u963f\u5fb7\u8d1d\u65af\u5e26\u9886\u8fd9\u519b\u961f\u79bb\u5f00\u4e86\u5bab\u6bbf\uff0c\u5965\u5eb7\u7eb3\u8fd9\u4f4d\u6765\u81ea\u672a\u6765\u7684\u7279\u5de5\u4e5f\u548c\u4ed6\u4eec\u8d70\u5728\u4e00\u8d77\u3002\u4ed6\u662f\u4e0d\u4f1a\u7ed9\u963f\u5fb7\u8d1d\u65af\u597d\u679c\u5b50\u5403\u7684\uff0c\u8fd9\u4e00\u8def\u4e0a\u6545\u4e8b\u8fd8\u5728\u5ef6\u7eed\u3002\u3002";
        storyPart1 = "\u5965\u5eb7\u7eb3\u662f\u5df4\u9ece\u7684\u90ae\u5dee\uff0c\u4f46\u8fd9\u662f\u4ec5\u4ec5\u662f\u4ed6\u767d\u5929\u7684\u5de5\u4f5c\u800c\u5df2\u3002\u5f53\u591c\u8272\u964d\u4e34\uff0c\u4ed6\u5c31\u6362\u4e0a\u4e86\u548c\u591c\u8272\u4e00\u6837\u6d53\u91cd\u7684\u88c5\u675f\u3002\u5965\u5eb7\u7eb3\u7684\u771f\u5b9e\u8eab\u4efd\u662fCIA\u7684\u7279\u5de5\uff0c\u6267\u884c\u4e0a\u7ea7\u7ed9\u4e0e\u7684\u79d8\u5bc6\u4efb\u52a1\u3002\u8fd9\u6b21\u7684\u4efb\u52a1\u8ba9\u5965\u5eb7\u7eb3\u5f88\u5f97\u610f\uff0c\u4e5f\u5f88\u56f0\u60d1\u3002\u8eab\u4e3a\u9876\u5c16\u804c\u4e1a\u7279\u5de5\u8fd9\u6b21\u7adf\u7136\u8981\u4ed6\u53bb\u5362\u6d6e\u5bab\u76d7\u53d6\u4e00\u4ef6\u6cd5\u56fd\u4eba\u4ece\u57c3\u53ca\u63a0\u593a\u6765\u7684\u73cd\u5b9d-\u592a\u9633\u5723\u7ecf\u3002 ";
        storyPart2 = "\u5965\u5eb7\u7eb3\u4e00\u811a\u8e29\u706d\u70df\u5934\uff0c\u6574\u7406\u4e86\u4e0b\u88c5\u675f\uff0c\u5634\u89d2\u9732\u51fa\u4e86\u4e00\u4e1d\u4e0d\u5c51\u7684\u5fae\u7b11\uff0c\u6c64\u59c6\u514b\u9c81\u65af\u90a3\u79cd\u7279\u5de5\u7684\u6280\u672f\u5bf9\u4e8e\u4ed6\u6765\u8bf4\u5c31\u662f\u5c0f\u513f\u79d1\u628a\u620f\u3002\u5965\u5eb7\u7eb3\u5f88\u8f7b\u677e\u7684\u5c31\u8fdb\u5165\u4e86\u4f4d\u4e8e\u5730\u4e0b\u4e09\u5c42\u7684\u85cf\u54c1\u5ba4\u3002\u8fd9\u6b21\u4efb\u52a1\u4f3c\u4e4e\u592a\u8f7b\u677e\u4e86\uff0c\u592a\u9633\u5723\u7ecf\u5c31\u653e\u5728\u773c\u524d\u3002\u5f53\u5965\u5eb7\u7eb3\u4f38\u624b\u521a\u521a\u63a5\u89e6\u5230\u5723\u7ecf\u7684\u65f6\u5019\uff0c\u4ed6\u8033\u65c1\u4f20\u6765\u4e86\u4e00\u9635\u7206\u70b8\u58f0\uff0c\u4e00\u9635\u91d1\u5149\u523a\u75db\u4e86\u4ed6\u7684\u53cc\u773c\uff0c\u4e00\u9635\u6655\u7729\uff0c\u8fd9\u4f4d\u9876\u5c16\u7279\u5de5\u7adf\u7136\u5931\u53bb\u7684\u77e5\u89c9\u3002\u3002\u3002";
        // Joins a heading, both story parts and further fixed lines into one string that
        // drawHelpPage wraps and pages. It has to come after storyPart1 and storyPart2 are
        // assigned, because a static block runs top to bottom and both are null before that.
        helpText = new StringBuffer().append("\u5267\u60c5\u4ecb\u7ecd:\n").append(storyPart1).append(storyPart2)
                .append("\u64cd\u4f5c\u65b9\u5f0f\uff1a\n").append("\u4e0a\u6216\u6570\u5b57\u30142\u3015\n")
                .append("\u4e3a\u5411\u53f3\u4e0a\u79fb\u52a8\u6e38\u6807\n")
                .append("\u4e0b\u6216\u6570\u5b57\u30148\u3015\n")
                .append("\u4e3a\u5411\u5de6\u4e0b\u79fb\u52a8\u6e38\u6807\n")
                .append("\u5de6\u6216\u6570\u5b57\u30144\u3015\n")
                .append("\u4e3a\u5411\u5de6\u4e0a\u79fb\u52a8\u6e38\u6807\n")
                .append("\u53f3\u6216\u6570\u5b57\u30146\u3015\n")
                .append("\u4e3a\u5411\u53f3\u4e0b\u79fb\u52a8\u6e38\u6807\n")
                .append("\u5de6\u952e\u4e3a\u786e\u5b9a\u952e\uff0c\u53f3\u952e\u4e3a\u8fd4\u56de\u4e0a\u4e00\u6b65\u64cd\u4f5c\u952e\n")
                .append("\u5176\u4ed6\u63d0\u793a\uff1a\n")
                .append("1 \u8f6e\u5230\u6211\u65b9\u884c\u52a8\u65f6\uff0c\u6309\u53f3\u952e\uff0c\u6b64\u65f6\u5934\u4e0a\u9009\u9879\u6d88\u5931\uff0c\u5c06\u6e38\u6807\u79fb\u52a8\u5230\u7a7a\u5730\u4e0a\uff0c\u6b64\u65f6\u529f\u80fd\u8868\u9009\u9879\u663e\u793a\uff0c\u6309\u52a8\u5de6\u952e\u8c03\u51fa\u529f\u80fd\u8868\uff0c\u53ef\u4ee5\u8fdb\u884c\u9000\u51fa\u7b49\u64cd\u4f5c\n ")
                .append("2 \u6e38\u620f\u4e3a\u81ea\u52a8\u4fdd\u5b58\u5173\u5361\uff0c\u901a\u8fc7\u4e00\u5173\u540e\u5c06\u81ea\u52a8\u4fdd\u5b58\u3002\u5982\u679c\u6e38\u620f\u5931\u8d25\u6216\u8005\u9000\u51fa\u5c06\u53ef\u4ee5\u4f7f\u7528\u7ee7\u7eed\u9009\u9879\u3002\n")
                .append("3 \u5728\u6e38\u620f\u4e2d\u73a9\u5bb6\u53ef\u4ee5\u7ed5\u5230\u654c\u4eba\u80cc\u540e\u6216\u8005\u4fa7\u9762\u53bb\u653b\u51fb\uff0c\u8fd9\u6837\u5c06\u4ee4\u654c\u4eba\u635f\u5931\u66f4\u591a\u7684\u8840\u3002\n")
                .toString();
    }

    /**
     * Builds the intro timeline from the offset tables, loads the intro images, fixes the screen
     * size and starts the frame thread last, so run() never sees an unbuilt timeline.
     */
    public AngelGameCanvas() {
        // bounceOffsets must be set before introTimeline, whose rows copy its values; riseOffsets
        // is already set by its field initializer, which runs before the constructor body.
        bounceOffsets = new int[]{18, 15, -2, 0};
        // Each row: image index and y offset for each of the three lanes, then the frame delay
        introTimeline = new int[][]{{2, riseOffsets[6], 0, riseOffsets[6], 1, riseOffsets[6], 500},
                {2, riseOffsets[2], 0, riseOffsets[2], 1, riseOffsets[2], introFrameDelay},
                {2, riseOffsets[1], 0, riseOffsets[1], 1, riseOffsets[1], introFrameDelay},
                {2, riseOffsets[0], 0, riseOffsets[0], 1, riseOffsets[0], introFrameDelay, 2},
                {-1, bounceOffsets[0], -1, bounceOffsets[0], -1, bounceOffsets[0], introFrameDelay},
                {-1, bounceOffsets[0], 5, bounceOffsets[0], -1, bounceOffsets[0], introFrameDelay},
                {-1, bounceOffsets[0], 5, bounceOffsets[1], -1, bounceOffsets[0], introFrameDelay},
                {-1, bounceOffsets[0], 5, bounceOffsets[2], -1, bounceOffsets[0], introFrameDelay},
                {-1, bounceOffsets[0], 5, bounceOffsets[3], -1, bounceOffsets[0], introFrameDelay},
                {-1, bounceOffsets[0], 5, bounceOffsets[0], -1, bounceOffsets[0], introFrameDelay},
                {-1, bounceOffsets[0], 5, bounceOffsets[1], 5, bounceOffsets[0], introFrameDelay, 1},
                {-1, bounceOffsets[0], 5, bounceOffsets[2], 5, bounceOffsets[1], introFrameDelay},
                {5, bounceOffsets[0], 5, bounceOffsets[3], 5, bounceOffsets[2], introFrameDelay},
                {5, bounceOffsets[1], 5, bounceOffsets[0], 5, bounceOffsets[3], introFrameDelay},
                {5, bounceOffsets[2], 5, bounceOffsets[1], 5, bounceOffsets[0], introFrameDelay},
                {5, bounceOffsets[3], 5, bounceOffsets[2], 5, bounceOffsets[1], introFrameDelay},
                {5, bounceOffsets[0], 5, bounceOffsets[3], 5, bounceOffsets[2], introFrameDelay},
                {5, bounceOffsets[1], 5, bounceOffsets[0], 5, bounceOffsets[3], introFrameDelay},
                {5, bounceOffsets[2], 2, riseOffsets[0], 5, bounceOffsets[0], introFrameDelay},
                {5, bounceOffsets[3], 2, riseOffsets[1], 5, bounceOffsets[1], introFrameDelay},
                {5, bounceOffsets[0], 2, riseOffsets[2], 5, bounceOffsets[2], introFrameDelay},
                {5, bounceOffsets[1], 2, riseOffsets[3], 5, bounceOffsets[3], introFrameDelay},
                {5, bounceOffsets[2], 2, riseOffsets[4], 5, bounceOffsets[0], introFrameDelay},
                {5, bounceOffsets[3], 2, riseOffsets[5], 5, bounceOffsets[1], introFrameDelay},
                {3, riseOffsets[0], 2, riseOffsets[6], 5, bounceOffsets[2], introFrameDelay},
                {3, riseOffsets[1], 2, riseOffsets[6], 5, bounceOffsets[3], introFrameDelay},
                {3, riseOffsets[2], 2, riseOffsets[6], 5, bounceOffsets[0], introFrameDelay},
                {3, riseOffsets[3], 2, riseOffsets[6], 5, bounceOffsets[1], introFrameDelay},
                {3, riseOffsets[4], 2, riseOffsets[6], 5, bounceOffsets[2], introFrameDelay},
                {3, riseOffsets[5], 2, riseOffsets[6], 5, bounceOffsets[3], introFrameDelay},
                {4, riseOffsets[0], 2, riseOffsets[6], 3, riseOffsets[6], introFrameDelay},
                {4, riseOffsets[1], 2, riseOffsets[6], 3, riseOffsets[6], introFrameDelay},
                {4, riseOffsets[2], 2, riseOffsets[6], 3, riseOffsets[6], introFrameDelay},
                {4, riseOffsets[6], 2, riseOffsets[6], 3, riseOffsets[6], 1000}};
        lastIntroTick = 0L;
        introFrameAlt1 = null;
        introFrameAlt2 = null;
        loadIntroImages();
        runtime = Runtime.getRuntime();
        running = true;
        active = true;
        // Fixed logical screen size; layout throughout assumes 176 by 208, with x 88 as the
        // horizontal center.
        screenWidth = 176;
        screenHeight = 208;
        gameState = 1;
        // volumeBars is static and built only when null, so later instances reuse it. Bar i is 6
        // pixels wide and 16 * (i + 1) tall; the even slot gets one gradient (always drawn) and
        // the odd slot another (drawn on top when lit), as drawSoundSettings expects.
        if (volumeBars == null) {
            volumeBars = new Image[10];
            for (int i = 0; i < 5; i++) {
                volumeBars[2 * i] = Image.createImage(6, 16 * (i + 1));
                volumeBars[2 * i + 1] = Image.createImage(6, 16 * (i + 1));
                Scene.fillGradient(volumeBars[2 * i + 1].getGraphics(), 14529024, 16777215, 10);
                Scene.fillGradient(volumeBars[2 * i].getGraphics(), 6728142, 16777215, 10);
            }
        }
        new Thread(this).start();
    }

    /**
     * Draws bgImage untranslated, then shifts the origin by (72, 17) so every screen below draws
     * in a 176 by 208 area inside it. Play and loading return after drawing; intro, menu and story
     * also drop any leftover Scene reference so its memory can be collected once play is no longer
     * on screen.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(bgImage, 0, 0, 0);
        graphics.translate(72, 17);
        if (runtime == null) {
            runtime = Runtime.getRuntime();
        }
        if (running) {
            switch (gameState) {
                case 1:
                    drawIntro(graphics);
                    graphics.setColor(255, 255, 255);
                    if (scene != null) {
                        scene = null;
                        return;
                    }
                    break;
                case 2:
                    drawMenu(graphics);
                    graphics.setColor(255, 255, 255);
                    if (scene != null) {
                        scene = null;
                        System.gc();
                        return;
                    }
                    break;
                case 3:
                case 5:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    scene.paint(graphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0, 0, 0);
                    return;
                case 4:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(menuBackground, 0, 0, 0);
                    drawLoading(graphics);
                    graphics.setColor(255, 255, 255);
                    return;
                case 6:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(menuBackground, 0, 0, 0);
                    drawStory(graphics, storyFont, 20, 40, 140, 150, 1);
                    graphics.setColor(255, 255, 255);
                    if (scene != null) {
                        scene = null;
                        System.gc();
                    }
                    break;
                case 8:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    // The fill covers 240 by 320, more than the area, and the clip set just before
                    // limits it to 176 by 208. Anchor 17 is TOP|HCENTER, so the text is centered
                    // on x 88.
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.drawString("\u6309\u53f3\u952e\u7ee7\u7eed", 88, 104, 17);
                    return;
                case 9:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.drawString("\u6309\u53f3\u952e\u7ee7\u7eed", 88, 104, 17);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Any exception from starting the player is swallowed, so failing audio does not stop the
     * intro.
     */
    private void playMusic() {
        try {
            player.start();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * loadSceneResources runs first so that a state switched by the previous frame's input has its
     * images and story page ready before updateState and paint read them; handleInput runs after
     * the paint, so a key acts on the next frame. In state 1, updateState can block inside
     * runIntro for the whole animation.
     */
    public final void run() {
        while (running) {
            if (active) {
                frameStart = System.currentTimeMillis();
                loadSceneResources();
                updateState();
                updateScene();
                repaint();
                serviceRepaints();
                handleInput();
                frameEnd = System.currentTimeMillis();
                frameTime = frameEnd - frameStart;
                // Example: a 20 ms frame with frameDelay 50 sleeps 30 ms, while a 70 ms frame does
                // not sleep, so slow frames are not made up later.
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                // Requests a collection when free heap falls to 50000 bytes or less, checked once
                // per active frame.
                if (runtime.freeMemory() <= 50000L) {
                    System.gc();
                }
            }
        }
        // Reached once running is false (the more-games choices, state 7 or logical key 6), and
        // ends the MIDlet from this thread.
        GameMidlet.exit();
    }

    /**
     * transform is a Nokia DirectGraphics transform; the callers here pass 90, 180 and 270, which
     * are rotations in degrees, and the anchor means the same as in Graphics.drawImage.
     */
    public static void drawImageDirect(Graphics g, Image image, int x, int y, int anchor, int transform) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(image, x, y, anchor, transform);
    }

    /**
     * Called on every state-1 frame. Until drawIntro sets introRunning it only counts ticks; after
     * that, the while loop plays the whole timeline itself, repainting, sleeping each row's delay
     * and advancing introFrame, and run() does not reach handleInput until it returns.
     */
    private void runIntro() {
        introTicks++;
        // Drops any key held while the logo shows; state 1 ignores input anyway.
        currentKey = 0;
        if (repaintBeforeIntro) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        while (introRunning) {
            // Music starts only on the first row; a replay from state 9 sets introFrame back to 0,
            // so it is started again.
            if (introFrame == 0 && musicEnabled) {
                playMusic();
            }
            repaint();
            serviceRepaints();
            // Reached when the rows ran out while introPaused was set, since otherwise the step
            // below ends the loop; the repaint above has then drawn the pause prompt, and
            // introRunning stays true so a replay re-enters this loop at once.
            if (introFrame >= introTimeline.length) {
                return;
            }
            try {
                Thread.sleep(introTimeline[introFrame][6]);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            introFrame++;
            if (lastIntroTick == 0L) {
                lastIntroTick = System.currentTimeMillis();
            } else {
                long elapsed;
                // Pads the frame to at least introFrameDelay since lastIntroTick; for example, if
                // 30 ms have passed it sleeps 10 ms more with the 40 ms delay.
                if ((elapsed = System.currentTimeMillis() - lastIntroTick) < introFrameDelay) {
                    try {
                        Thread.sleep(introFrameDelay - elapsed);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                lastIntroTick = System.currentTimeMillis();
            }
            if (introFrame >= introTimeline.length && !introPaused) {
                introRunning = false;
                introPending = false;
                gameState = 2;
            }
        }
    }

    /**
     * Returns null instead of throwing when the resource cannot be read, leaving the caller's
     * field null.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    /**
     * Per-frame resource step for the current gameState: it loads what the screen needs, guarded
     * by null checks so each load happens once, and drops what it no longer needs so the small
     * heap can hold the next screen. State 4 also builds the whole level synchronously and
     * switches to state 3 in the same call.
     */
    private void loadSceneResources() {
        switch (gameState) {
            case 1:
                if (bgImage == null) {
                    try {
                        bgImage = Image.createImage("/logo/beijing.png");
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
                break;
            case 2:
                // These releases run on every menu frame. loadIntroImages is private and called
                // only from the constructor, so the intro images are not loaded again.
                logoImage = null;
                introBackground = null;
                for (int i = 0; i < 6; i++) {
                    introFrames[i] = null;
                }
                introFrameAlt1 = null;
                introFrameAlt2 = null;
                scene = null;
                if (moreGamesImage == null) {
                    try {
                        moreGamesImage = Image.createImage("/logo/gamemore.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (exitImage == null) {
                    try {
                        exitImage = Image.createImage("/logo/gameexit.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (introImages != null) {
                    introImages = null;
                }
                System.gc();
                if (arrowImage == null) {
                    arrowImage = loadImage("/down.png");
                }
                // menuImage, menuBackground and backImage load only inside this block, keyed on
                // titleImages; state 4 nulls titleImages, so they are fetched again the next time
                // the menu is shown.
                if (titleImages == null) {
                    // Only slot 7 is filled, and drawMainMenu reads titleImages[7].
                    titleImages = new Image[8];
                    titleImages[7] = loadImage("/title1.png");
                    menuImage = loadImage("/menu.png");
                    menuBackground = loadImage("/logo_background.png");
                    backImage = loadImage("/back.png");
                    return;
                }
                break;
            case 3:
                // The loading animation is not needed once play begins.
                loadingWalker = null;
                break;
            case 4:
                // The menu title images are released before the level is built to leave room for
                // it.
                titleImages = null;
                System.gc();
                if (menuBackground == null) {
                    try {
                        menuBackground = Image.createImage("/logo_background.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // mapLoader is cleared at the end of this block, so it is null on every entry and
                // each visit to state 4 builds a fresh level.
                if (mapLoader == null) {
                    Image walkerImage = null;
                    // Picks the sprite walked along the progress bar by level: levels 1 to 8 use
                    // an image plus its .bin data with animation 7, level 9 passes both file names
                    // to SpriteData and uses animation 1, and any other level shows no walker.
                    switch (level) {
                        case 1:
                            try {
                                walkerImage = Image.createImage("/hero1.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadingWalker = new Walker(new SpriteData(walkerImage, "hero1.bin"));
                            loadingWalker.setAnimation(7, 0);
                            break;
                        case 2:
                            try {
                                walkerImage = Image.createImage("/hero2.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadingWalker = new Walker(new SpriteData(walkerImage, "hero2.bin"));
                            loadingWalker.setAnimation(7, 0);
                            break;
                        case 3:
                            try {
                                walkerImage = Image.createImage("/hero3.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadingWalker = new Walker(new SpriteData(walkerImage, "hero3.bin"));
                            loadingWalker.setAnimation(7, 0);
                            break;
                        case 4:
                            try {
                                walkerImage = Image.createImage("/hero8.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadingWalker = new Walker(new SpriteData(walkerImage, "hero8.bin"));
                            loadingWalker.setAnimation(7, 0);
                            break;
                        case 5:
                            try {
                                walkerImage = Image.createImage("/enemy3.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadingWalker = new Walker(new SpriteData(walkerImage, "enemy3.bin"));
                            loadingWalker.setAnimation(7, 0);
                            break;
                        case 6:
                            try {
                                walkerImage = Image.createImage("/enemy4.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadingWalker = new Walker(new SpriteData(walkerImage, "enemy4.bin"));
                            loadingWalker.setAnimation(7, 0);
                            break;
                        case 7:
                            try {
                                walkerImage = Image.createImage("/enemy_mirror.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadingWalker = new Walker(new SpriteData(walkerImage, "enemy_mirror.bin"));
                            loadingWalker.setAnimation(7, 0);
                            break;
                        case 8:
                            try {
                                walkerImage = Image.createImage("/boss.png");
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadingWalker = new Walker(new SpriteData(walkerImage, "boss.bin"));
                            loadingWalker.setAnimation(7, 0);
                            break;
                        case 9:
                            loadingWalker = new Walker(new SpriteData("magic.png", "magic.bin"));
                            loadingWalker.setAnimation(1, 0);
                            break;
                        default:
                            break;
                    }
                    // The MapLoader constructor builds the level; its scene is kept here and the
                    // loader's own reference cleared so the loader can be dropped. Because this
                    // runs on the frame thread, the frame stalls until loading finishes, and then
                    // the state becomes 3.
                    scene = null;
                    mapLoader = new MapLoader(level);
                    scene = mapLoader.scene;
                    mapLoader.scene = null;
                    scene.centerCamera(screenWidth, screenHeight);
                    gameState = 3;
                    MapLoader.loaded = true;
                    mapLoader = null;
                    System.gc();
                    return;
                }
                break;
            case 6:
                try {
                    if (arrowImage == null) {
                        arrowImage = Image.createImage("/down.png");
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    if (backImage == null) {
                        backImage = Image.createImage("/back.png");
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (menuBackground == null) {
                    try {
                        menuBackground = Image.createImage("/logo_background.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // Starting at page 100 (storyPart1) here, before drawStory's first paint, is what
                // gives drawStory lines to scroll.
                if (-1 == storyPage) {
                    storyPage = 100;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the story for the loading state: resets the story page and scroll, asks drawLoading
     * to save and restores the 50 ms frame delay. Called when the story ends, when it is skipped
     * with back and after a save has loaded.
     */
    private void startLoading() {
        storyPage = -1;
        gameState = 4;
        saveRequested = true;
        frameDelay = 50L;
        scrollOffset = 0;
    }

    /**
     * Back (7) returns from the about screen to the main menu; other keys are ignored.
     */
    private static void handleAboutKey(int key) {
        switch (key) {
            case 7:
                subState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Reads the save written by drawLoading: opens or creates RS_Angel, returns false with the
     * store closed when it has no records, and otherwise rebuilds Scene.heroStats from the byte
     * triples and sets level from the last byte. A record store failure also returns false, so the
     * menu's continue option then does nothing.
     */
    private boolean loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("RS_Angel", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            // getNextRecordID() - 1 is the ID of the record added most recently, which is the one
            // drawLoading writes.
            byte[] record = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            // Triples of bytes, followed by the saved level
            for (int i = 0; i < record.length - 1; i += 3) {
                NumberedSprite sprite = new NumberedSprite(record[i], record[i + 1], record[i + 2]);
                Scene.heroStats.put(String.valueOf(record[i]), sprite);
            }
            level = record[record.length - 1];
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * On the exit image, select (5) moves on to the more-games screen (subState 8) and back (7)
     * returns to the main menu.
     */
    private static void handleExitScreenKey(int key) {
        switch (key) {
            case 5:
                subState = 8;
                break;
            case 7:
                subState = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Back (7) dismisses the prompt hideNotify raised over the menu.
     */
    private static void handlePausePromptKey(int key) {
        switch (key) {
            case 7:
                subState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Up (1) and down (2) turn help pages, clamped to 0 through helpPageCount - 1; back (7) leaves
     * and resets to the first page for the next visit.
     */
    private static void handleHelpKey(int key) {
        switch (key) {
            case 1:
                if (helpPage > 0) {
                    helpPage--;
                    return;
                }
                break;
            case 2:
                if (helpPage < helpPageCount - 1) {
                    helpPage++;
                    return;
                }
                break;
            case 3:
                return;
            case 4:
                return;
            case 7:
                subState = 0;
                helpPage = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Back (7) skips the scrolling story and goes straight to loading; other keys are ignored.
     */
    private void handleStoryKey(int key) {
        switch (key) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 7:
                startLoading();
                break;
            default:
                break;
        }
    }

    /**
     * Both keys end the program: select (5) first asks the platform to open a web page, even
     * printing and going on if that throws, and back (7) only stops the run loop.
     */
    private static void handleMoreGamesKey(int key) {
        switch (key) {
            case 5:
                try {
                    GameMidlet.instance.platformRequest("http://portal.example/more");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                running = false;
                break;
            case 7:
                running = false;
                return;
            default:
                break;
        }
    }

    /**
     * Up and left step the selection back, wrapping from 0 to 5, and down and right step it
     * forward modulo 6. Select acts on menuIndex: 0 new game (story at level 1), 1 continue if a
     * save loads, 2 help, 3 about, 4 open the web page and quit, 5 exit screen.
     */
    private void handleMainMenuKey(int key) {
        switch (key) {
            case 1:
                if (menuIndex == 0) {
                    menuIndex = menuItemWidths.length - 1;
                    return;
                }
                menuIndex--;
                return;
            case 2:
                menuIndex = (menuIndex + 1) % menuItemWidths.length;
                return;
            case 3:
                if (menuIndex == 0) {
                    menuIndex = menuItemWidths.length - 1;
                    return;
                }
                menuIndex--;
                return;
            case 4:
                menuIndex = (menuIndex + 1) % menuItemWidths.length;
                return;
            case 5:
                switch (menuIndex) {
                    case 0:
                        // subState is set to 1 and then to 0, so the net result is the main-menu
                        // sub-state; gameState 6 makes the next frame load the story resources.
                        subState = 1;
                        gameState = 6;
                        level = 1;
                        frameDelay = 50L;
                        subState = 0;
                        return;
                    case 1:
                        // If no save loads, nothing changes and the menu stays as it is.
                        if (loadRecords()) {
                            startLoading();
                            return;
                        }
                        return;
                    case 2:
                        subState = 4;
                        return;
                    case 3:
                        subState = 10;
                        return;
                    case 4:
                        try {
                            GameMidlet.instance.platformRequest("http://portal.example/more");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        running = false;
                        return;
                    case 5:
                        subState = 9;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Drops every key while keyCooldown is non-zero; otherwise starts a four-frame cooldown for
     * keys 1 to 5 and routes the key to the current sub-screen's handler. Back (7) does not start
     * a cooldown.
     */
    private void handleMenuKey(int key) {
        if (keyCooldown != 0) {
            return;
        }
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (keyCooldown == 0) {
                    keyCooldown = 4;
                }
                break;
            default:
                break;
        }
        switch (subState) {
            case 0:
                handleMainMenuKey(key);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                handleHelpKey(key);
                return;
            case 6:
                return;
            case 7:
                handlePausePromptKey(key);
                return;
            case 8:
                handleMoreGamesKey(key);
                break;
            case 9:
                handleExitScreenKey(key);
                return;
            case 10:
                handleAboutKey(key);
                return;
            default:
                break;
        }
    }

    /**
     * Only the intro has per-frame logic here; the other states are driven by updateScene and
     * handleInput.
     */
    private void updateState() {
        switch (gameState) {
            case 1:
                runIntro();
                break;
            default:
                break;
        }
    }

    /**
     * Play has two modes: state 3 calls buildCommandStream each frame, and state 5 calls
     * processState and then update. hideNotify records which of the two to return to after a
     * pause.
     */
    private static void updateScene() {
        if (gameState == 3) {
            scene.buildCommandStream();
        }
        if (gameState == 5) {
            scene.processState();
            scene.update();
        }
    }

    /**
     * Routes this frame's currentKey by gameState. Since currentKey stays set until release, a
     * held key is delivered every frame; only the menu throttles it.
     */
    private void handleInput() {
        if (!inputEnabled) {
            inputEnabled = true;
            return;
        }
        // Logical key 6 stops the run loop from any state.
        if (currentKey == 6) {
            running = false;
        }
        switch (gameState) {
            case 1:
                return;
            case 2:
                handleMenuKey(currentKey);
                return;
            case 3:
            case 5:
                break;
            case 6:
                handleStoryKey(currentKey);
                return;
            case 7:
                running = false;
                return;
            case 8:
                // Back resumes play in the mode hideNotify recorded. currentKey is cleared so the
                // scene, called after the switch, receives 0 instead of the back key; any other
                // key in state 8 is passed to the scene unchanged.
                if (currentKey == 7) {
                    if (pausedDuringScript) {
                        currentKey = 0;
                        gameState = 5;
                    }
                    if (!pausedDuringScript) {
                        currentKey = 0;
                        gameState = 3;
                    }
                }
                break;
            case 9:
                // Back replays the intro from its first row. introTicks is not reset and
                // introRunning is still true, so the logo phase is skipped and the timeline starts
                // at once.
                if (currentKey == 7) {
                    currentKey = 0;
                    gameState = 1;
                    introFrame = 0;
                    introPaused = false;
                    currentKey = 0;
                    return;
                }
                return;
            default:
                return;
        }
        scene.handleKey(currentKey);
    }

    /**
     * Maps raw codes to logical keys: soft keys -7 and -6, joystick codes -1 to -5, the Canvas
     * game-action values 1, 2, 5 and 6, the digit keys 2, 4, 5, 6 and 8 (codes 50 to 56) and star
     * (42). Other codes leave currentKey unchanged.
     */
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        switch (keyCode) {
            case -7:
                currentKey = 7;
                break;
            case -6:
            case -5:
            case 53:
                currentKey = 5;
                break;
            case -4:
            case 5:
            case 54:
                currentKey = 4;
                break;
            case -3:
            case 2:
            case 52:
                currentKey = 3;
                break;
            case -2:
            case 6:
            case 56:
                currentKey = 2;
                break;
            case -1:
            case 1:
            case 50:
                currentKey = 1;
                break;
            case 42:
                currentKey = 99;
                break;
            default:
                break;
        }
        if (null == keyHistory) {
            keyHistory = new int[]{0, 0, 0, 0, 0};
        }
        // Shifts the history left by one and puts the new raw code last, so index 0 is the oldest
        // of the last five presses.
        for (int i = 0; i < keyHistory.length - 1; i++) {
            keyHistory[i] = keyHistory[i + 1];
        }
        keyHistory[4] = keyCode;
        // Hidden key sequences 0-3-7-9-1 and 0-7-3-9-1
        if (keyHistory[0] == 48 && keyHistory[1] == 51 && keyHistory[2] == 55 && keyHistory[3] == 57 && keyHistory[4] == 49) {
            currentKey = 9;
        }
        if (keyHistory[0] == 48 && keyHistory[1] == 55 && keyHistory[2] == 51 && keyHistory[3] == 57 && keyHistory[4] == 49) {
            currentKey = 10;
        }
    }

    /**
     * Draws the sound settings: a title cell and an on or off cell cut from menuImage (off when
     * volume is 0), two rotated animated arrows, and five bars of rising height with volume / 20
     * of them lit.
     */
    public static void drawSoundSettings(Graphics graphics) {
        int[] itemOffsets = {258, 294, 312};
        int[] itemWidths = {36, 18, 18};
        int[] itemY = {30, 60, 60};
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(menuBackground, 0, 0, 0);
        graphics.drawImage(backImage, screenWidth, screenHeight, 40);
        graphics.setClip(screenWidth / 2 - itemWidths[0] / 2, itemY[0], itemWidths[0], menuImage.getHeight());
        // Anchor 17 centers the image at x = 88 + (imgW / 2 - (258 + 18)), so image column 276,
        // the middle of the 36-pixel cell, lands on screen x 88 inside the clip.
        graphics.drawImage(menuImage, screenWidth / 2 + (menuImage.getWidth() / 2 - (itemOffsets[0] + itemWidths[0] / 2)), itemY[0], 17);
        if (volume == 0) {
            graphics.setClip(screenWidth / 2 - itemWidths[1] / 2, itemY[1], itemWidths[1], menuImage.getHeight());
            graphics.drawImage(menuImage, screenWidth / 2 + (menuImage.getWidth() / 2 - (itemOffsets[1] + itemWidths[1] / 2)), itemY[1], 17);
        } else {
            graphics.setClip(screenWidth / 2 - itemWidths[2] / 2, itemY[2], itemWidths[2], menuImage.getHeight());
            graphics.drawImage(menuImage, screenWidth / 2 + (menuImage.getWidth() / 2 - (itemOffsets[2] + itemWidths[2] / 2)), itemY[2], 17);
        }
        int[] arrowPos = {30, 130};
        int width = arrowImage.getWidth() / 4;
        int height = arrowImage.getHeight();
        // Arrows are drawn rotated, so width and height swap
        graphics.setClip(arrowPos[0], arrowPos[1], height, width);
        // y is shifted by arrowFrame * width because after rotation the four frames lie
        // vertically.
        drawImageDirect(graphics, arrowImage, arrowPos[0], arrowPos[1] - arrowFrame * width, 20, 270);
        graphics.setClip(screenWidth - arrowPos[0] - width, arrowPos[1], height, width);
        drawImageDirect(graphics, arrowImage, screenWidth - arrowPos[0] - width, arrowPos[1] - arrowFrame * width, 20, 90);
        int[] barOrigin = {54, 165};
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Example: volume 40 gives 40 / 20 = 2, so bars 0 and 1 get the lit overlay and bars 2 to
        // 4 stay unlit; bar i spans y 165 - 16 * (i + 1) up to 165 at x 54 + 14 * i.
        for (int i = 0; i < 5; i++) {
            graphics.setColor(13421772);
            graphics.drawRect(barOrigin[0] + i * 14 - 1, barOrigin[1] - 16 * (i + 1) - 1, 7, 16 * (i + 1) + 1);
            graphics.drawImage(volumeBars[2 * i], barOrigin[0] + i * 14, barOrigin[1] - 16 * (i + 1), 0);
            if (volume / 20 > i) {
                graphics.drawImage(volumeBars[2 * i + 1], barOrigin[0] + i * 14, barOrigin[1] - 16 * (i + 1), 0);
            }
        }
    }

    /**
     * Draws one page of the wrapped help text centered horizontally, with up and down arrows when
     * more pages lie that way and a menuImage cell as header. The wrap and page count are computed
     * on the first call with that call's font and size and reused after.
     */
    public static void drawHelpPage(Graphics graphics, Font font, int top, int width, int height) {
        Font previousFont = graphics.getFont();
        graphics.setFont(font);
        if (helpLines == null) {
            helpLines = GraphicsUtil.wrapText(helpText, font, width, "");
            // Pages round up: with height 140 and a 14-pixel font, 10 lines fit per page, so 37
            // lines give 3 full pages plus 7 lines, 4 pages.
            helpLinesPerPage = height / font.getHeight();
            int fullPages = helpLines.size() / helpLinesPerPage;
            int remainder = helpLines.size() % helpLinesPerPage;
            if (remainder == 0) {
                helpPageCount = fullPages;
            } else {
                helpPageCount = fullPages + 1;
            }
            helpPage = 0;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(menuBackground, 0, 0, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawImage(backImage, screenWidth, screenHeight, 40);
        // Stops at the page size or at the last line; the second test is what ends the final,
        // shorter page.
        for (int i = 0; i < helpLinesPerPage && helpLines.size() != i + helpPage * helpLinesPerPage; i++) {
            GraphicsUtil.drawOutlinedString(graphics, (String) helpLines.elementAt(i + helpPage * helpLinesPerPage), 255, 255, 255, 0, 0, 255, (screenWidth - width) / 2,
                    top + (i + 1) * font.getHeight(), 20);
        }
        int arrowWidth = arrowImage.getWidth() / 4;
        int arrowHeight = arrowImage.getHeight();
        if (helpPage > 0) {
            graphics.setClip((screenWidth - arrowWidth) / 2, top - arrowHeight + font.getHeight(), arrowWidth, arrowHeight);
            // Rotated 180 degrees, the down arrow points up; it is drawn just above the text, one
            // frame wide.
            drawImageDirect(graphics, arrowImage, (screenWidth - arrowWidth) / 2 - arrowFrame * arrowWidth, top - arrowHeight + font.getHeight(), 0, 180);
        }
        if (helpPage < helpPageCount - 1) {
            graphics.setClip((screenWidth - arrowWidth) / 2, top + height - arrowHeight + font.getHeight(), arrowWidth, arrowHeight);
            graphics.drawImage(arrowImage, (screenWidth - arrowWidth) / 2 - arrowFrame * arrowWidth, top + height - arrowHeight + font.getHeight(), 0);
        }
        graphics.setFont(previousFont);
        // Cell 2 of menuImage (offset 148, 16 wide) is centered on x 88 and y 30 with anchor 3
        // (HCENTER|VCENTER); image column 156 lands on x 88.
        graphics.setClip(screenWidth / 2 - menuItemWidths[2] / 2, 30 - menuImage.getHeight() / 2, menuItemWidths[2], menuImage.getHeight());
        graphics.drawImage(menuImage, screenWidth / 2 + (menuImage.getWidth() / 2 - (menuItemOffsets[2] + menuItemWidths[2] / 2)), 30, 3);
    }

    /**
     * arrowImage holds four animation frames side by side, each a quarter of its width; clipping
     * to one frame and shifting the image left by arrowFrame frames shows the current one. Menu
     * entries work the same way: entry n is the 16-pixel cell of menuImage shown by shifting it 16
     * * n left inside a clip at x 81.
     */
    private void drawMainMenu(Graphics graphics) {
        int width = arrowImage.getWidth() / 4;
        int height = arrowImage.getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(menuBackground, 0, 0, 0);
        graphics.drawImage(titleImages[7], 0, 0, 20);
        graphics.setClip(81, 140, menuItemWidths[menuIndex], menuImage.getHeight());
        graphics.drawImage(menuImage, 81 - 16 * menuIndex, 140, 20);
        graphics.setClip(53, 167 - height, width, height);
        graphics.drawImage(arrowImage, 53 - arrowFrame * width, 167 - height, 0);
        graphics.setClip(116, 167 - height, width, height);
        graphics.drawImage(arrowImage, 116 - arrowFrame * width, 167 - height, 0);
    }

    /**
     * Each menu paint also advances the shared timers: keyCooldown counts down toward 0 and
     * arrowFrame cycles through 0 to 3. Sub-states 1, 2, 3 and 6 then draw nothing.
     */
    private void drawMenu(Graphics graphics) {
        if (keyCooldown > 0) {
            keyCooldown--;
        }
        arrowFrame++;
        arrowFrame %= 4;
        switch (subState) {
            case 0:
                drawMainMenu(graphics);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                drawHelpPage(graphics, helpFont, 40, 140, 140);
                return;
            case 6:
                return;
            case 7:
                drawContinuePrompt(graphics);
                break;
            case 8:
                drawMoreGames(graphics);
                return;
            case 9:
                drawExitScreen(graphics);
                return;
            case 10:
                drawAboutScreen(graphics);
                return;
            default:
                break;
        }
    }

    private void drawMoreGames(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(moreGamesImage, 0, 0, 0);
    }

    private static void drawContinuePrompt(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.drawString("\u6309\u53f3\u952e\u7ee7\u7eed", 88, 104, 17);
    }

    private void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(39, screenHeight - 30 - 10 - 1, 101, 11);
        graphics.setColor(0, 0, 255);
        // Example: loadProgress 45 fills 45 pixels from x 40, centers the percent label on x 85
        // and draws the walker at x 85.
        graphics.fillRect(40, screenHeight - 30 - 10, 100 * loadProgress / 100, 10);
        GraphicsUtil.drawOutlinedString(graphics, loadProgress + "%", 255, 255, 255, 0, 0, 255, 40 + 100 * loadProgress / 100,
                screenHeight - 25, 17);
        GraphicsUtil.drawOutlinedString(graphics, "\u8f7d\u5165...", 255, 255, 255, 0, 0, 255, screenWidth / 2, screenHeight / 2, 17);
        if (loadingWalker != null) {
            loadingWalker.paintInRect(graphics, 40 + loadProgress, screenHeight - 30 - 10 - 1, 0, 0);
            loadingWalker.advanceFrame();
        }
        // Writes only when level is not 1, so starting the first level saves nothing. The newest
        // record is deleted before adding, which keeps one save; the enumeration order of
        // heroStats does not matter because loadRecords keys each triple by its type byte.
        if (saveRequested) {
            if (level != 1) {
                try {
                    recordStore = RecordStore.openRecordStore("RS_Angel", true);
                    if (recordStore.getNumRecords() != 0) {
                        recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
                    }
                    byte[] data = new byte[3 * Scene.heroStats.size() + 1];
                    int index = 0;
                    Enumeration enumeration = Scene.heroStats.elements();
                    while (enumeration.hasMoreElements()) {
                        NumberedSprite sprite = (NumberedSprite) enumeration.nextElement();
                        // Each value is cast to byte, so the format holds types, levels and
                        // experience only in the range -128 to 127; larger values wrap.
                        data[index * 3] = (byte) sprite.type;
                        data[index * 3 + 1] = (byte) sprite.level;
                        data[index * 3 + 2] = (byte) sprite.experience;
                        index++;
                    }
                    // The level goes in the last byte, where loadRecords reads it.
                    data[3 * Scene.heroStats.size()] = (byte) level;
                    recordStore.addRecord(data, 0, data.length);
                    recordStore.closeRecordStore();
                    recordStore = null;
                } catch (RecordStoreFullException ex) {
                    ex.printStackTrace();
                } catch (RecordStoreNotFoundException ex) {
                    ex.printStackTrace();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                } finally {
                    // A save that failed after opening the store still closes it.
                    if (recordStore != null) {
                        try {
                            recordStore.closeRecordStore();
                        } catch (RecordStoreException ex) {
                            ex.printStackTrace();
                        }
                        recordStore = null;
                    }
                }
            }
            saveRequested = false;
        }
    }

    /**
     * Scrolls the current story page upward by lineStep pixels per paint inside the clip (x, y,
     * width, height), hiding and dimming lines at both edges, then moves to the next page or to
     * loading once the page has scrolled out. Only paint calls it, in state 6, with a step of 1.
     */
    private void drawStory(Graphics graphics, Font font, int x, int y, int width, int height, int lineStep) {
        arrowFrame++;
        arrowFrame %= 4;
        int arrowWidth = arrowImage.getWidth() / 4;
        int arrowHeight = arrowImage.getHeight();
        Font previousFont = graphics.getFont();
        graphics.setFont(font);
        graphics.setColor(0, 0, 0);
        // The page text is wrapped again on every paint.
        switch (storyPage) {
            case 100:
                storyLines = GraphicsUtil.wrapText(storyPart1, font, width, "");
                break;
            case 200:
                storyLines = GraphicsUtil.wrapText(storyPart2, font, width, "");
                break;
            default:
                break;
        }
        graphics.setClip(x, y, width, height);
        // scrollLength is the page's pixel height divided by lineStep plus the window height, so
        // the text starts just below the window and ends fully above it. Example: 10 lines of a
        // 16-pixel font, height 150 and step 1 give 160 + 150 = 310 paints, about 15.5 s at 50 ms.
        // An empty page still gets 1 + height.
        if (scrollLength == -1) {
            if (storyLines.size() * font.getHeight() / lineStep == 0) {
                scrollLength = storyLines.size() * font.getHeight() / lineStep + 1 + height;
                scrollOffset = 0;
                scrollPause = -1;
            } else {
                scrollLength = storyLines.size() * font.getHeight() / lineStep + height;
                scrollOffset = 0;
                scrollPause = -1;
            }
            if (height / lineStep > scrollLength) {
                scrollLength = height / lineStep;
            }
        }
        if (scrollOffset < scrollLength) {
            for (int line = 0; line < storyLines.size(); line++) {
                boolean visible = true;
                String text = (String) storyLines.elementAt(line);
                int lineHeight = font.getHeight();
                int lineY = y + height - (scrollOffset + 1) * lineStep + line * lineHeight;
                graphics.setColor(255, 255, 255);
                // Lines touching the edges are hidden, the ones next to them are dimmed
                if (lineY + lineHeight >= y + height && lineY < y + height) {
                    visible = false;
                }
                // Example with y 40 and height 150 (bottom 190) and a 16-pixel font: a line at y
                // 180 crosses the bottom and is hidden, while a line at 170 ends at 186 and is
                // drawn gray.
                if (lineY + 2 * lineHeight >= y + height && lineY + lineHeight < y + height) {
                    graphics.setColor(200, 200, 200);
                }
                if (lineY <= y && lineY + lineHeight > y) {
                    visible = false;
                }
                if (lineY - lineHeight <= y && lineY > y) {
                    graphics.setColor(200, 200, 200);
                }
                if (visible) {
                    graphics.drawString(text, x, lineY, 20);
                }
            }
        }
        scrollOffset++;
        // When the end is first reached, scrollOffset steps back and scrollPause becomes 0,
        // holding the last position for one more paint; the next time, page 100 moves to 200 or
        // page 200 starts loading. Setting scrollLength to -1 makes the next paint recompute it
        // and restart scrollOffset at 0.
        if (scrollOffset == scrollLength) {
            if (scrollPause == -1) {
                scrollOffset--;
                scrollPause = 0;
            } else if (scrollPause == 0) {
                switch (storyPage) {
                    case 100:
                        storyPage = 200;
                        scrollLength = -1;
                        break;
                    case 200:
                        startLoading();
                        storyPage = -1;
                        scrollLength = -1;
                        break;
                    default:
                        break;
                }
            } else {
                // A positive scrollPause holds the position for that many more paints before the
                // page changes.
                scrollOffset--;
                scrollPause--;
            }
        }
        // An animated arrow in the bottom-right corner, clipped to one frame.
        graphics.setClip(screenWidth - arrowWidth, screenHeight - arrowHeight, arrowWidth, arrowHeight);
        graphics.drawImage(arrowImage, screenWidth - arrowWidth - arrowFrame * arrowWidth, screenHeight - arrowHeight, 0);
        graphics.setFont(previousFont);
    }

    private void drawExitScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(exitImage, 0, 0, 0);
    }

    /**
     * Text lines are centered on x 88 (anchor 17) every 20 pixels; the back label is anchored
     * BOTTOM|RIGHT (40) at the corner.
     */
    private static void drawAboutScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.drawString("\u5173\u4e8e\uff1a", 88, 10, 17);
        graphics.drawString("\u516c\u53f8\u540d\u79f0\uff1a\u661f\u6cb3\u4e92\u52a8", 88, 30, 17);
        graphics.drawString("\u5a31\u4e50\u5de5\u4f5c\u5ba4", 88, 50, 17);
        graphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000", 88, 70, 17);
        graphics.drawString("\u5ba2\u670d\u624b\u673a\uff1a00000000000", 88, 90, 17);
        graphics.drawString("\u5ba2\u670d\u8054\u7cfb\u4ebaEMAIL:", 88, 110, 17);
        graphics.drawString("support@studio.example", 88, 130, 17);
        graphics.drawString("\u8fd4\u56de", screenWidth, screenHeight, 40);
    }

    /**
     * Shows the logo centered for the first 20 ticks; after that it sets introRunning, which makes
     * runIntro start playing, and draws the background plus the three lanes of the current
     * timeline row on black.
     */
    private void drawIntro(Graphics graphics) {
        graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
        if (introTicks >= 20) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            introRunning = true;
            if (introRunning) {
                graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                graphics.setColor(0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                // Centers the intro image inside the intro area by half the difference of their
                // widths and heights.
                graphics.translate((introAreaWidth - introImageWidth) / 2, (introAreaHeight - introImageHeight) / 2);
                graphics.drawImage(introBackground, 0, 0, 0);
                for (int lane = 0; lane < 3; lane++) {
                    // Image index -1 leaves the lane empty. Images 3 and 4 are pinned to lane 0's
                    // and lane 2's x in whatever lane they appear; in the last rows image 4 in
                    // lane 0 sits at x 140 and image 3 in lane 2 at x 35.
                    if (introTimeline[introFrame][lane * 2] != -1) {
                        int laneCenter = laneX[lane];
                        if (introTimeline[introFrame][lane * 2] == 3) {
                            laneCenter = laneX[0];
                        } else if (introTimeline[introFrame][lane * 2] == 4) {
                            laneCenter = laneX[2];
                        }
                        // altOffsets shifts the alternate images 1 pixel left in lanes 1 and 2.
                        if (introTimeline[introFrame][lane * 2] == 5) {
                            int[] altOffsets = {0, -1, -1};
                            if (introTimeline[introFrame][lane * 2 + 1] == bounceOffsets[0]) {
                                graphics.drawImage(introFrameAlt1, laneCenter + altOffsets[lane], 73, 17);
                            } else if (introTimeline[introFrame][lane * 2 + 1] == bounceOffsets[1]) {
                                graphics.drawImage(introFrames[introTimeline[introFrame][lane * 2]], laneCenter, 100, 3);
                            } else if (introTimeline[introFrame][lane * 2 + 1] == bounceOffsets[2]) {
                                graphics.drawImage(introFrameAlt2, laneCenter + altOffsets[lane], 72, 17);
                            }
                        } else {
                            // Other images are centered (anchor 3) at the lane x and y 100 plus
                            // the row's offset; row 0's image 2 in lane 0 lands at (35, 102).
                            graphics.drawImage(introFrames[introTimeline[introFrame][lane * 2]], laneCenter, introTimeline[introFrame][lane * 2 + 1] + 100, 3);
                        }
                    }
                }
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        }
    }

    /**
     * Loads the logo, the background, six frames logo0 to logo5 and two alternates; a failure ends
     * loading silently, leaving the fields not yet reached null.
     */
    private void loadIntroImages() {
        try {
            logoImage = Image.createImage("/logo/gameLogo.png");
            introBackground = Image.createImage("/logo/bg.png");
            introFrames = new Image[6];
            for (int i = 0; i < 6; i++) {
                introFrames[i] = Image.createImage("/logo/logo" + i + ".png");
            }
            introFrameAlt1 = Image.createImage("/logo/logo51.png");
            introFrameAlt2 = Image.createImage("/logo/logo52.png");
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Clears the logical key on any release, so currentKey reflects only a key still held.
     */
    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        currentKey = 0;
    }

    /**
     * Converts the visible state into a paused one. Intro goes to 9, play goes to 8 with
     * pausedDuringScript recording whether it was 5 or 3, and the menu shows prompt sub-state
     * 7. The mode flag must be set before gameState becomes 8.
     */
    public final void hideNotify() {
        if (gameState == 1) {
            // introPaused keeps runIntro's end-of-timeline step from switching to the menu while
            // the pause prompt shows; handleInput clears it when back is pressed in state 9.
            introPaused = true;
            gameState = 9;
        }
        if (gameState == 5) {
            pausedDuringScript = true;
        }
        if (gameState == 3) {
            pausedDuringScript = false;
        }
        if (gameState == 2) {
            subState = 7;
        }
        if (gameState == 5 || gameState == 3) {
            gameState = 8;
        }
    }

    /**
     * Sets active, which run() requires before it advances a frame.
     */
    public final void showNotify() {
        active = true;
    }
}

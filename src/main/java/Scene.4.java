/*
 * Keeps the battle map's state: heights, passability, the unit id in each cell and the units by
 * id. It also draws the screens that show that state each frame. findPath floods a [col][row]
 * distance map out from a source until it reaches a cell next to the destination. collectSteps
 * then walks the same map back from a cursor cell and lists each step with a direction code, so it
 * needs the distances findPath wrote. The two card methods read the unit under
 * cursorCol2/cursorCol3 through cellIds2 and unitsById, then draw its portrait, HP/MP bars,
 * numbers and stat delta. The timed screens count down one frame per call and, when done, change
 * phase2 or the static Game fields.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static fields passable, behaviorCache and portraitCache are shared by every Scene, so
 * changing them in one instance affects all of them.
 */
public final class Scene {

    /**
     * Keys are unit ids turned into Strings by String.valueOf, and both card methods cast the
     * values to Walker.
     */
    public Hashtable unitsById;

    // Height map and terrain data
    public int[][] heightMap;
    public int rowCount;
    public int colCount;
    /**
     * findPath compares with <=, so a difference equal to this value still passes and 0 allows
     * only level steps.
     */
    public int elevation; // largest height difference a path step may cross

    // Unit id per cell, -1 when empty
    public int[][] cellIds2;

    // Intro/outro
    public int introTimer;
    public int outroTimer;
    public Image introImage2;
    public Image outroImage;
    /**
     * Static and indexed [col][row]. findPath reads it without a null check, so it must be filled
     * to at least colCount by rowCount first.
     */
    public static boolean[][] passable = null;

    /**
     * Starts at -1; advanceStage sets it to 8 and drawIntro2 sets it to 9.
     */
    public int phase2 = -1;

    public int cursorRow = -1;
    public int cursorCol = -1;

    /**
     * With cursorCol3 it indexes cellIds2 as [cursorCol2][cursorCol3] to pick the unit whose card
     * is drawn.
     */
    public int cursorCol2 = 8;

    public int cursorCol3 = 8;

    /**
     * Static, so it outlives any one Scene; drawOutro empties it when the outro ends.
     */
    public static Hashtable behaviorCache = new Hashtable();

    public int frameCount = 0;

    /**
     * drawCredits wraps the story text into this once, on first use, and reuses it while it is
     * non-null.
     */
    public Vector lines;
    /**
     * drawInfoCard sizes its clip and places the card by this image's width and height;
     * drawInfoCardWide uses a fixed 176x56 frame instead.
     */
    public Image cardImage;
    public Image wideCardImage = null;
    /**
     * MIDP constants 0, 1, 8 select system face, bold style and small size; the credits use it for
     * text and line height.
     */
    public static final Font menuFont = Font.getFont(0, 1, 8);

    public Image cursorImage;

    /**
     * Drawn as the icon beside a negative statDelta on the card; zero or positive values get
     * attackIcon.
     */
    public Image backgroundImage;
    public Image attackIcon;
    /**
     * The top half is shown for the HP bar and the lower half for the MP bar, chosen by how the
     * card methods clip and offset it.
     */
    public Image barImage;
    /**
     * Maps String.valueOf(unit type) to an Image array, of which only element 0 is drawn.
     */
    public static Hashtable portraitCache = new Hashtable();

    /**
     * On the info card its sign picks the icon and colour, and its magnitude is printed.
     */
    public int statDelta;
    /**
     * drawIntro2 clears this when its countdown ends, in the same frame it sets resetRequested.
     */
    public boolean canEndTurn = true;
    public boolean resetRequested = false;
    public int turnCount = 0;
    public int actionCount = 0;
    public int selectedIndex;

    // ======================== Pathfinding ========================

    /**
     * Breadth-first search over the distance map: returns [distance, col, row] of a
     * reached cell next to the destination. Returns null if source and destination
     * are the same.
     */
    private int[] findPath(int[][] dist, int srcCol, int srcRow, int destCol, int destRow) {
        // Same cell means no step is needed, so callers must handle the null.
        if (srcCol == destCol && srcRow == destRow) return null;

        // The caller fills dist first. Every cell the flood may reach must hold a value larger
        // than any step it will get, since a neighbour is taken only when its distance exceeds
        // step + 1.
        dist[srcCol][srcRow] = 0;
        int step = 0;

        // Each pass handles the cells whose distance equals step and labels their open neighbours
        // step + 1, so cells are reached in order of distance. The loop ends only by a return, so
        // the destination or a cell next to it must be reachable.
        while (true) {
            for (int col = 0; col < colCount; col++) {
                for (int row = 0; row < rowCount; row++) {
                    if (dist[col][row] != step) continue;

                    // Neighbor at col - 1
                    if (col > 0
                            && passable[col - 1][row]
                            && Math.abs(heightMap[col - 1][row] - heightMap[col][row]) <= elevation
                            && dist[col - 1][row] > step + 1) {
                        // A neighbour counts only if it is on the map and passable. Its height
                        // must differ from the current cell's by at most elevation, and it must
                        // not already hold an equal or lower distance.
                        int dx = destCol - (col - 1);
                        int dy = destRow - row;

                        // The neighbour is the destination itself, so the current cell at distance
                        // step is returned as the last cell before it. Example: source (0,0) and
                        // destination (1,0) on flat ground give {0, 0, 0}.
                        if (Math.abs(dx) + Math.abs(dy) == 0) {
                            return new int[]{step, col, row};
                        }

                        dist[col - 1][row] = step + 1;
                        // Otherwise the neighbour is returned when it touches the destination and
                        // the climb onto the destination also stays within elevation. Example:
                        // source (0,0), destination (2,0), flat and open: step 0 labels (1,0) with
                        // 1 and returns {1, 1, 0}.
                        if (Math.abs(dx) + Math.abs(dy) == 1
                                && Math.abs(heightMap[col - 1][row] - heightMap[destCol][destRow]) <= elevation) {
                            return new int[]{step + 1, col - 1, row};
                        }
                    }

                    // Neighbor at col + 1
                    if (col < colCount - 1
                            && passable[col + 1][row]
                            && Math.abs(heightMap[col + 1][row] - heightMap[col][row]) <= elevation
                            && dist[col + 1][row] > step + 1) {
                        // The same tests, mirrored for the neighbour at col + 1.
                        int dx = destCol - (col + 1);
                        int dy = destRow - row;

                        if (Math.abs(dx) + Math.abs(dy) == 0) {
                            return new int[]{step, col, row};
                        }

                        dist[col + 1][row] = step + 1;
                        if (Math.abs(dx) + Math.abs(dy) == 1
                                && Math.abs(heightMap[col + 1][row] - heightMap[destCol][destRow]) <= elevation) {
                            return new int[]{step + 1, col + 1, row};
                        }
                    }

                    // Neighbor at row - 1
                    if (row > 0
                            && passable[col][row - 1]
                            && Math.abs(heightMap[col][row - 1] - heightMap[col][row]) <= elevation
                            && dist[col][row - 1] > step + 1) {
                        // The same tests for the neighbour at row - 1.
                        int dx = destCol - col;
                        int dy = destRow - (row - 1);

                        if (Math.abs(dx) + Math.abs(dy) == 0) {
                            return new int[]{step, col, row};
                        }

                        dist[col][row - 1] = step + 1;
                        if (Math.abs(dx) + Math.abs(dy) == 1
                                && Math.abs(heightMap[col][row - 1] - heightMap[destCol][destRow]) <= elevation) {
                            return new int[]{step + 1, col, row - 1};
                        }
                    }

                    // Neighbor at row + 1
                    if (row < rowCount - 1
                            && passable[col][row + 1]
                            && Math.abs(heightMap[col][row + 1] - heightMap[col][row]) <= elevation
                            && dist[col][row + 1] > step + 1) {
                        // The same tests for row + 1. Neighbours are tried in the order col - 1,
                        // col + 1, row - 1, row + 1, and cells col by col, which decides the
                        // result when several cells touch the destination at equal distance.
                        int dx = destCol - col;
                        int dy = destRow - (row + 1);

                        if (Math.abs(dx) + Math.abs(dy) == 0) {
                            return new int[]{step, col, row};
                        }

                        dist[col][row + 1] = step + 1;
                        if (Math.abs(dx) + Math.abs(dy) == 1
                                && Math.abs(heightMap[col][row + 1] - heightMap[destCol][destRow]) <= elevation) {
                            return new int[]{step + 1, col, row + 1};
                        }
                    }
                }
            }
            // No match at this distance, so the frontier moves out one. Cells labelled in this
            // pass hold step + 1 and wait for the next pass.
            step++;
        }
    }

    /**
     * Walks the distance map down from the cursor cell, adding [col, row, direction]
     * entries to 'result' for each step.
     */
    private void collectSteps(Vector result, int[][] dist, int step, int[] cursor, boolean isFirstIteration, int[] startPos) {
        // If first iteration, adjust step and compute direction at destination
        if (isFirstIteration && step != 0) {
            // On the first call an entry for startPos is added, its direction taken from cursor to
            // startPos. startPos then becomes the cursor and the wanted distance drops by one.
            // With step 0 this part is skipped.
            int dx = startPos[0] - cursor[0];
            int dy = startPos[1] - cursor[1];

            // Direction codes: 3 when the entry has a higher col than the cursor, 2 a lower col, 1
            // a higher row, 0 a lower row. If startPos is not a direct neighbour, several tests
            // can hold and each adds its own entry.
            if (dx > 0) {
                result.addElement(new int[]{startPos[0], startPos[1], 3});
            }
            if (dx < 0) {
                result.addElement(new int[]{startPos[0], startPos[1], 2});
            }
            if (dy > 0) {
                result.addElement(new int[]{startPos[0], startPos[1], 1});
            }
            if (dy < 0) {
                result.addElement(new int[]{startPos[0], startPos[1], 0});
            }
            // cursor is the caller's array and is overwritten in place as the walk proceeds.
            cursor[0] = startPos[0];
            cursor[1] = startPos[1];
            step--;
        }

        // The scan is row by row, so when several neighbours share the wanted distance, the lowest
        // row wins, then the lowest col.
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                if (dist[col][row] != step) continue;

                int dx = col - cursor[0];
                int dy = row - cursor[1];
                // Only a direct neighbour of the cursor whose distance is exactly step continues
                // the walk; if there is none, nothing is added and the walk stops.
                if (Math.abs(dx) + Math.abs(dy) != 1) continue;

                if (dx > 0) {
                    result.addElement(new int[]{col, row, 3});
                }
                if (dx < 0) {
                    result.addElement(new int[]{col, row, 2});
                }
                if (dy > 0) {
                    result.addElement(new int[]{col, row, 1});
                }
                if (dy < 0) {
                    result.addElement(new int[]{col, row, 0});
                }

                // Recurses one step nearer the source until step 0, whose cell is added last, so
                // recursion depth follows path length. Example: distances (0,0)=0, (1,0)=1, cursor
                // (2,0), step 1 adds {1,0,2} then {0,0,2}.
                if (step != 0) {
                    cursor[0] = col;
                    cursor[1] = row;
                    collectSteps(result, dist, step - 1, cursor, false, null);
                }
                // Returning after the first match takes exactly one cell per distance.
                return;
            }
        }
    }

    // ======================== Info card ========================

    /**
     * Draws the info card of the unit under the cursor, sized by the card image,
     * together with the signed stat value.
     */
    private void drawInfoCard(Graphics g, Font font, int xOffset, int yOffset) {
        // With no map or an empty cell under the cursor, nothing is drawn and the font is left
        // unchanged.
        if (cellIds2 == null) return;
        int unitId = cellIds2[cursorCol2][cursorCol3];
        if (unitId == -1) return;

        // The id must have an entry in unitsById, since unit is used without a null check.
        Walker unit = (Walker) unitsById.get(String.valueOf(unitId));
        // The caller's font is put back at the end, but the clip is left as the last setClip made
        // it.
        Font oldFont = g.getFont();
        g.setFont(font);

        int cardW = cardImage.getWidth();
        int cardH = cardImage.getHeight();
        int cardX = xOffset;
        // The card's bottom edge sits yOffset pixels above the screen bottom. The HP and MP rows
        // below are measured from the screen bottom alone, so they do not move with yOffset.
        int cardY = Game.screenHeight - yOffset - cardH;
        int portraitX = cardX - 1;
        // This works out to screenHeight - yOffset - 30 whatever the card image height.
        int portraitY = Game.screenHeight - yOffset - 56 + 26;
        int barX = cardX + 64;
        int hpY = Game.screenHeight - 23;
        int mpTextX = barX;
        int mpY = Game.screenHeight - 12;
        int hpBarX = cardX + 55;
        int hpBarY = Game.screenHeight - 20;
        int mpBarX = hpBarX;
        int mpBarY = Game.screenHeight - 9;

        // Draw portrait icon
        Image[] icon = (Image[]) portraitCache.get(String.valueOf(unit.getType()));
        // Anchor 36 is BOTTOM|LEFT, so the portrait's bottom-left corner sits at (portraitX,
        // portraitY). A portrait over 44 pixels in either direction gets a clip equal to its own
        // rectangle; smaller ones keep the current clip.
        if (icon[0].getWidth() > 44 || icon[0].getHeight() > 44) {
            g.setClip(portraitX, portraitY - icon[0].getHeight(), icon[0].getWidth(), icon[0].getHeight());
        }
        g.drawImage(icon[0], portraitX, portraitY, 36);

        // Set clip to card area and draw card background
        g.setClip(xOffset, Game.screenHeight - yOffset - cardH, cardW, cardH);
        g.drawImage(cardImage, cardX, cardY, 0);
        g.setClip(xOffset, Game.screenHeight - yOffset - cardH, cardW, cardH);

        // HP bar fill level
        int hpRatio = (unit.health * 10) / unit.getMaxWidth();
        // hpRatio is health in tenths of getMaxWidth(), which serves as the HP maximum, truncated
        // by integer division; a zero maximum throws ArithmeticException. Example: health 37 of 80
        // gives 370 / 80 = 4.
        switch (hpRatio) {
            case 0: g.setClip(hpBarX, hpBarY, barImage.getWidth(), barImage.getHeight() >> 1); break;
            // Each tenth moves the clip 5 pixels right, so the overlay covers the bar only from 5
            // * hpRatio on, within half the image height. Case 4 clips from hpBarX + 20.
            case 1: g.setClip(hpBarX + 5, hpBarY, barImage.getWidth() - 5, barImage.getHeight() >> 1); break;
            case 2: g.setClip(hpBarX + 10, hpBarY, barImage.getWidth() - 10, barImage.getHeight() >> 1); break;
            case 3: g.setClip(hpBarX + 15, hpBarY, barImage.getWidth() - 15, barImage.getHeight() >> 1); break;
            case 4: g.setClip(hpBarX + 20, hpBarY, barImage.getWidth() - 20, barImage.getHeight() >> 1); break;
            case 5: g.setClip(hpBarX + 25, hpBarY, barImage.getWidth() - 25, barImage.getHeight() >> 1); break;
            case 6: g.setClip(hpBarX + 30, hpBarY, barImage.getWidth() - 30, barImage.getHeight() >> 1); break;
            case 7: g.setClip(hpBarX + 35, hpBarY, barImage.getWidth() - 35, barImage.getHeight() >> 1); break;
            case 8: g.setClip(hpBarX + 40, hpBarY, barImage.getWidth() - 40, barImage.getHeight() >> 1); break;
            case 9: g.setClip(hpBarX + 45, hpBarY, barImage.getWidth() - 45, barImage.getHeight() >> 1); break;
            // A full bar gets an empty clip, and below it nothing is drawn.
            case 10: g.setClip(0, 0, 0, 0); break;
        }
        // Values above 10, such as health over the maximum, match no case, so the clip stays on
        // the card and the whole image is drawn.
        if (hpRatio != 10) {
            g.drawImage(barImage, hpBarX, hpBarY, 0);
        }

        // MP bar fill level
        int mpRatio = (unit.mana * 10) / unit.getMaxHeight();
        // Same scheme for mana, measured against getMaxHeight(), which serves as the MP maximum.
        switch (mpRatio) {
            case 0: g.setClip(mpBarX, mpBarY, barImage.getWidth(), barImage.getHeight() >> 1); break;
            case 1: g.setClip(mpBarX + 5, mpBarY, barImage.getWidth() - 5, barImage.getHeight() >> 1); break;
            case 2: g.setClip(mpBarX + 10, mpBarY, barImage.getWidth() - 10, barImage.getHeight() >> 1); break;
            case 3: g.setClip(mpBarX + 15, mpBarY, barImage.getWidth() - 15, barImage.getHeight() >> 1); break;
            case 4: g.setClip(mpBarX + 20, mpBarY, barImage.getWidth() - 20, barImage.getHeight() >> 1); break;
            case 5: g.setClip(mpBarX + 25, mpBarY, barImage.getWidth() - 25, barImage.getHeight() >> 1); break;
            case 6: g.setClip(mpBarX + 30, mpBarY, barImage.getWidth() - 30, barImage.getHeight() >> 1); break;
            case 7: g.setClip(mpBarX + 35, mpBarY, barImage.getWidth() - 35, barImage.getHeight() >> 1); break;
            case 8: g.setClip(mpBarX + 40, mpBarY, barImage.getWidth() - 40, barImage.getHeight() >> 1); break;
            case 9: g.setClip(mpBarX + 45, mpBarY, barImage.getWidth() - 45, barImage.getHeight() >> 1); break;
            case 10: g.setClip(0, 0, 0, 0); break;
        }
        if (10 != mpRatio) {
            // Drawing half the image height higher lines its lower half up with the clip at
            // mpBarY.
            g.drawImage(barImage, mpBarX, mpBarY - (barImage.getHeight() >> 1), 0);
        }

        // HP numbers, color 1 when below a quarter of the maximum
        int hpColor = unit.health < (unit.getMaxWidth() >> 2) ? 1 : 0;
        // Example: a maximum of 80 >> 2 gives 20, so health 19 uses colour 1 and 20 uses colour 0.
        GraphicsUtil.drawCursor(g, hpColor, cardX, cardY);

        // The current value is right-aligned by digit count at about 6 pixels a digit: 7 starts at
        // barX + 12, 45 at barX + 6, 120 at barX + 1.
        if (unit.health < 10) {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 12, hpY);
        } else if (unit.health >= 10 && unit.health < 100) {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 6, hpY);
        } else {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 1, hpY);
        }

        // The maximum starts at barX + 32 below 100 and at barX + 26 from 100 up, so three digits
        // shift left.
        if (unit.getMaxWidth() < 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxWidth(), hpColor, barX + 30 + 2, hpY);
        } else if (unit.getMaxWidth() >= 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxWidth(), hpColor, barX + 24 + 2, hpY);
        }

        // MP numbers, color 1 when below a quarter of the maximum
        int mpColor = unit.mana < (unit.getMaxHeight() >> 2) ? 1 : 0;
        // The MP marker sits 18 pixels below the HP one, and its numbers follow the same alignment
        // rules.
        GraphicsUtil.drawCursor(g, mpColor, cardX, cardY + 18);

        if (unit.mana < 10) {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 12, mpY);
        } else if (unit.mana >= 10 && unit.mana < 100) {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 6, mpY);
        } else {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 1, mpY);
        }

        if (unit.getMaxHeight() < 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxHeight(), mpColor, mpTextX + 30 + 2, mpY);
        } else if (unit.getMaxHeight() >= 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxHeight(), mpColor, mpTextX + 24 + 2, mpY);
        }

        // Icon positions
        int infoIconX = cardX + 141;
        int infoIconY = cardY + 8;
        int damageIconX = cardX + 124;
        int damageIconY = cardY + 13;

        // Resets to the card clip so the stat icon and number are cut to the card rather than to
        // the last bar clip.
        g.setClip(xOffset, Game.screenHeight - yOffset - cardH, cardW, cardH);

        // A negative statDelta shows backgroundImage and its absolute value in colour 1. Zero or
        // positive shows attackIcon and the value in colour 0. Both print at (cardX + 148, cardY +
        // 18).
        if (Math.abs(statDelta) < 10) {
            if (statDelta < 0) {
                // Anchor 20 is TOP|LEFT.
                g.drawImage(backgroundImage, infoIconX, infoIconY, 20);
                GraphicsUtil.drawNumber(g, -statDelta, 1, cardX + 27 + 121, cardY + 18);
            } else {
                g.drawImage(attackIcon, damageIconX, damageIconY, 20);
                GraphicsUtil.drawNumber(g, statDelta, 0, cardX + 27 + 121, cardY + 18);
            }
        } else if (statDelta < 0) {
            g.drawImage(backgroundImage, infoIconX, infoIconY, 20);
            GraphicsUtil.drawNumber(g, -statDelta, 1, cardX + 27 + 121, cardY + 18);
        } else {
            g.drawImage(attackIcon, damageIconX, damageIconY, 20);
            GraphicsUtil.drawNumber(g, statDelta, 0, cardX + 27 + 121, cardY + 18);
        }

        g.setFont(oldFont);
    }

    // ======================== Text screen ========================

    /**
     * Draws the story text centered on a black screen with a fade effect.
     */
    private void drawCredits(Graphics g) {
        // A timer of 0 means not started, so the first call sets 120 frames; once it is back at 0,
        // a later call starts over.
        if (introTimer == 0) {
            introTimer = 120;
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setFont(menuFont);

        if (lines == null) {
            // Wrapped once to 140 pixels and kept in lines, so a later change to Game.storyText is
            // not picked up while lines is set.
            lines = GraphicsUtil.wrapText(Game.storyText, menuFont, 140, "");
        }

        // Centres the 140-pixel column across the screen, and the block vertically from line count
        // times font height.
        int textX = (Game.screenWidth - 140) / 2;
        int lineHeight = menuFont.getHeight();
        int textY = (Game.screenHeight - lines.size() * lineHeight) / 2;

        for (int i = 0; i < lines.size(); i++) {
            // Fade in/out effect
            if (introTimer <= 30) {
                g.setColor(introTimer * 5, introTimer * 5, introTimer * 5);
            } else if (introTimer >= 90) {
                g.setColor((120 - introTimer) * 5, (120 - introTimer) * 5, (120 - introTimer) * 5);
            } else {
                g.setColor(255, 255, 255);
            }
            g.drawString((String) lines.elementAt(i), textX, textY + lineHeight * i, 0);
        }

        // One frame per call; when the count reaches 0, resetGame runs in this same call.
        introTimer--;
        if (introTimer == 0) {
            resetGame();
        }
    }

    // Moves to the next stage, or to phase 8 after stage 9.
    private void advanceStage() {
        // Game.selectedHero serves as the stage counter, and 9 is where it stops.
        if (Game.selectedHero == 9) {
            phase2 = 8;
        } else {
            // All changes go to static Game fields, so they act on whatever reads them next rather
            // than on this Scene.
            Game.selectedHero++;
            Game.gameState = 4;
            Game.levelLoader = null;
            Game.loadProgress = 0;
            Game.saveRequested = true;
        }
    }

    // ======================== Intro / Outro screens ========================

    private void drawIntro2(Graphics g) {
        // Same zero-means-idle timer as drawCredits, here with 60 frames. Both use introTimer, so
        // running both would interleave one countdown.
        if (introTimer == 0) {
            introTimer = 60;
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Anchor 3 is HCENTER|VCENTER, which centres the image on the screen.
        g.drawImage(introImage2, Game.screenWidth / 2, Game.screenHeight / 2, 3);

        introTimer--;
        // On the last frame phase2 becomes 9, a reset is requested and ending the turn is switched
        // off.
        if (introTimer == 0) {
            resetRequested = true;
            phase2 = 9;
            canEndTurn = false;
        }
    }

    private void drawOutro(Graphics g) {
        // Uses its own outroTimer, so it does not share a countdown with the intro or credits.
        if (outroTimer == 0) {
            outroTimer = 60;
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawImage(outroImage, Game.screenWidth / 2, Game.screenHeight / 2, 3);

        outroTimer--;
        // When the outro ends the game state becomes 2 with the loader reset, and the static
        // behaviorCache is emptied for every Scene.
        if (outroTimer == 0) {
            Game.gameState = 2;
            Game.levelLoader = null;
            Game.loadProgress = 0;
            behaviorCache.clear();
        }
    }

    // ======================== Info card (fixed size) ========================

    /**
     * Draws the info card of the unit under the cursor in a fixed 176x56 frame.
     */
    private void drawInfoCardWide(Graphics g, Font font, int xOffset, int yOffset) {
        // Same lookup and the same null and missing-unit rules as drawInfoCard.
        if (cellIds2 == null) return;
        int unitId = cellIds2[cursorCol2][cursorCol3];
        if (unitId == -1) return;

        Walker unit = (Walker) unitsById.get(String.valueOf(unitId));
        Font oldFont = g.getFont();
        g.setFont(font);

        int cardX = xOffset;
        // Height is fixed at 56, so the bottom edge sits yOffset above the screen bottom whatever
        // wideCardImage's size. portraitY, cardY + 26, lands where drawInfoCard puts it.
        int cardY = Game.screenHeight - yOffset - 56;
        int portraitX = cardX - 1;
        int portraitY = cardY + 26;
        int barX = cardX + 64;
        int hpY = Game.screenHeight - 23;
        int mpTextX = barX;
        int mpY = Game.screenHeight - 12;
        int hpBarX = cardX + 55;
        int hpBarY = Game.screenHeight - 20;
        int mpBarX = hpBarX;
        int mpBarY = Game.screenHeight - 9;

        // Draw portrait icon
        Image[] icon = (Image[]) portraitCache.get(String.valueOf(unit.getType()));
        if (icon[0].getWidth() > 44 || icon[0].getHeight() > 44) {
            g.setClip(portraitX, portraitY - icon[0].getHeight(), icon[0].getWidth(), icon[0].getHeight());
        }
        g.drawImage(icon[0], portraitX, portraitY, 36);

        // Set clip to card area (176x56) and draw card background
        g.setClip(xOffset, Game.screenHeight - yOffset - 56, 176, 56);
        // The 176x56 clip cuts wideCardImage to that frame whatever its own size.
        g.drawImage(wideCardImage, cardX, cardY, 0);
        g.setClip(xOffset, Game.screenHeight - yOffset - 56, 176, 56);

        // HP bar fill level
        int hpRatio = (unit.health * 10) / unit.getMaxWidth();
        // Bars follow drawInfoCard's tenths scheme: 5 pixels per tenth, an empty clip at 10, and
        // the whole image above 10.
        switch (hpRatio) {
            case 0: g.setClip(hpBarX, hpBarY, barImage.getWidth(), barImage.getHeight() >> 1); break;
            case 1: g.setClip(hpBarX + 5, hpBarY, barImage.getWidth() - 5, barImage.getHeight() >> 1); break;
            case 2: g.setClip(hpBarX + 10, hpBarY, barImage.getWidth() - 10, barImage.getHeight() >> 1); break;
            case 3: g.setClip(hpBarX + 15, hpBarY, barImage.getWidth() - 15, barImage.getHeight() >> 1); break;
            case 4: g.setClip(hpBarX + 20, hpBarY, barImage.getWidth() - 20, barImage.getHeight() >> 1); break;
            case 5: g.setClip(hpBarX + 25, hpBarY, barImage.getWidth() - 25, barImage.getHeight() >> 1); break;
            case 6: g.setClip(hpBarX + 30, hpBarY, barImage.getWidth() - 30, barImage.getHeight() >> 1); break;
            case 7: g.setClip(hpBarX + 35, hpBarY, barImage.getWidth() - 35, barImage.getHeight() >> 1); break;
            case 8: g.setClip(hpBarX + 40, hpBarY, barImage.getWidth() - 40, barImage.getHeight() >> 1); break;
            case 9: g.setClip(hpBarX + 45, hpBarY, barImage.getWidth() - 45, barImage.getHeight() >> 1); break;
            case 10: g.setClip(0, 0, 0, 0); break;
        }
        if (hpRatio != 10) {
            g.drawImage(barImage, hpBarX, hpBarY, 0);
        }

        // MP bar fill level
        int mpRatio = (unit.mana * 10) / unit.getMaxHeight();
        switch (mpRatio) {
            case 0: g.setClip(mpBarX, mpBarY, barImage.getWidth(), barImage.getHeight() >> 1); break;
            case 1: g.setClip(mpBarX + 5, mpBarY, barImage.getWidth() - 5, barImage.getHeight() >> 1); break;
            case 2: g.setClip(mpBarX + 10, mpBarY, barImage.getWidth() - 10, barImage.getHeight() >> 1); break;
            case 3: g.setClip(mpBarX + 15, mpBarY, barImage.getWidth() - 15, barImage.getHeight() >> 1); break;
            case 4: g.setClip(mpBarX + 20, mpBarY, barImage.getWidth() - 20, barImage.getHeight() >> 1); break;
            case 5: g.setClip(mpBarX + 25, mpBarY, barImage.getWidth() - 25, barImage.getHeight() >> 1); break;
            case 6: g.setClip(mpBarX + 30, mpBarY, barImage.getWidth() - 30, barImage.getHeight() >> 1); break;
            case 7: g.setClip(mpBarX + 35, mpBarY, barImage.getWidth() - 35, barImage.getHeight() >> 1); break;
            case 8: g.setClip(mpBarX + 40, mpBarY, barImage.getWidth() - 40, barImage.getHeight() >> 1); break;
            case 9: g.setClip(mpBarX + 45, mpBarY, barImage.getWidth() - 45, barImage.getHeight() >> 1); break;
            case 10: g.setClip(0, 0, 0, 0); break;
        }
        if (10 != mpRatio) {
            g.drawImage(barImage, mpBarX, mpBarY - (barImage.getHeight() >> 1), 0);
        }

        // HP numbers (positioned at cardY + 18 for wide view)
        int hpColor = unit.health < (unit.getMaxWidth() >> 2) ? 1 : 0;
        // The marker is 18 pixels lower than drawInfoCard's, while the numbers keep the same
        // screen-bottom rows and alignment.
        GraphicsUtil.drawCursor(g, hpColor, cardX, cardY + 18);

        if (unit.health < 10) {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 12, hpY);
        } else if (unit.health >= 10 && unit.health < 100) {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 6, hpY);
        } else {
            GraphicsUtil.drawNumber(g, unit.health, hpColor, barX + 1, hpY);
        }

        if (unit.getMaxWidth() < 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxWidth(), hpColor, barX + 30 + 2, hpY);
        } else if (unit.getMaxWidth() >= 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxWidth(), hpColor, barX + 24 + 2, hpY);
        }

        // MP numbers (positioned at cardY + 36 for wide view)
        int mpColor = unit.mana < (unit.getMaxHeight() >> 2) ? 1 : 0;
        GraphicsUtil.drawCursor(g, mpColor, cardX, cardY + 36);

        if (unit.mana < 10) {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 12, mpY);
        } else if (unit.mana >= 10 && unit.mana < 100) {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 6, mpY);
        } else {
            GraphicsUtil.drawNumber(g, unit.mana, mpColor, mpTextX + 1, mpY);
        }

        if (unit.getMaxHeight() < 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxHeight(), mpColor, mpTextX + 30 + 2, mpY);
        } else if (unit.getMaxHeight() >= 100) {
            GraphicsUtil.drawNumber(g, unit.getMaxHeight(), mpColor, mpTextX + 24 + 2, mpY);
        }

        // This card draws no stat delta, and only the font is restored, not the clip.
        g.setFont(oldFont);
    }
}

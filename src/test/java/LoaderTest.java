/*
 * Checks the stage loaders against the game's own resources and against hand-built input. The
 * stage tables are read through GraphicsUtil.loadStage, a sprite sheet through both SpriteData
 * readers, stage 1 through MapLoader, and Scene's map builders run one by one on a grid set up in
 * code. The class-level start boots the game in the emulator once, since every test calls the
 * loaders and the MIDP image methods directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stage loaders: map<N>.bin, stage<N>.bin/text<N>, sprite sheets and MapLoader's map builders. */
public class LoaderTest {
    /**
     * Transform code of a part paired with the code its mirrored copy must carry; the pairing is
     * its own inverse (0 and 4, 1 and 7, 2 and 6, 3 and 5).
     */
    private static final int[] MIRROR = {4, 7, 6, 5, 0, 3, 2, 1};

    @BeforeClass
    public static void start() {
        GameHarness.startToMenu();
    }

    /** A stage opens: map1.bin's header and grid, tile images, then stage1.bin/text1: spawns, dialog, camera, scripts. */
    @Test
    public void loadStageReadsMapAndStageFiles() throws Exception {
        // The stage number 1 makes loadStage read stage1.bin and text1 after the named map; the
        // six header bytes arrive as rows, columns, tile width, tile height, elevation and layers.
        Scene s = new GraphicsUtil().loadStage("map1.bin", 1);
        assertArrayEquals(new int[]{10, 10, 32, 16, 8, 1},
            new int[]{s.rowCount, s.colCount, s.tileWidth, s.tileHeight, s.elevation, s.layerCount});
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                assertEquals(64, s.tileLayers[0][r][c]);
            }
        }
        // Only ids used by the grid get an image, so with a grid of nothing but 64 every other
        // slot stays null.
        for (int i = 0; i < s.tileImages.length; i++) {
            assertEquals("tile image " + i, i == 64, s.tileImages[i] != null);
        }

        assertEquals(10, s.definitionTables.size()); // ten sections, the fifth holds text1's strings
        assertEquals("Stage 1. Defeat the enemy.", ((String[]) s.definitionTables.elementAt(4))[0]);
        assertEquals(5, s.levelRecords.size());
        assertEquals(1, s.heroSpawns.size());
        // Cell (3,6) is where the battle tests find hero 1 at the start; the enemy row below puts
        // unit 12 on (6,6).
        assertArrayEquals(new int[]{1, 1, 3, 6, 0, 3, 0}, (int[]) s.heroSpawns.elementAt(0));
        assertEquals(1, s.enemySpawns.size());
        assertArrayEquals(new int[]{12, 12, 6, 6, 0, 2, 0, 1, 0, 1}, (int[]) s.enemySpawns.elementAt(0));
        assertArrayEquals(new String[]{"1", "Stage 1. Defeat the enemy."}, (String[]) s.dialogEntries.elementAt(0));
        assertArrayEquals(new int[]{5, 6, 8, 4}, (int[]) s.cameraPans.elementAt(0)); // camera pan target
        // 32 headers, twice the 16 the legacy reader finds in hero1.bin, because the compact sheet
        // adds a mirror for each animation.
        assertEquals(32, ((SpriteData) s.spriteSheets.get("1")).headers.length);
        assertNotNull(((SpriteData) s.spriteSheets.get("12")).image);
        // script "0/0": pan, spawn hero, spawn enemy, dialog; "1/0": next stage
        assertEquals(0, ((int[]) s.scriptIndex.get("0/0"))[0]);
        // The keyed row starts with the key pair 0,0 and then repeats the commands stored in
        // scripts at the index scriptIndex gives for "0/0".
        assertArrayEquals(new int[]{0, 0, 4, 0, 0, 0, 1, 0, 2, 0}, (int[]) s.keyedScripts.elementAt(0));
        assertArrayEquals(new int[]{4, 0, 0, 0, 1, 0, 2, 0}, (int[]) s.scripts.elementAt(0));
        assertEquals(1, ((int[]) s.scriptIndex.get("1/0"))[0]);
        assertArrayEquals(new int[]{8, 0}, (int[]) s.scripts.elementAt(1));

        // grid order layer -> row -> column, on a 3 x 2 map of two layers
        File dir = new File(LoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Header 3,2,32,16,8,2 then 12 grid bytes (2 layers x 3 rows x 2 columns); the file goes
        // next to the compiled test classes so the loader finds it by name, and finally removes it
        // even when an assertion fails.
        File map = new File(dir, "rules-grid.bin");
        FileOutputStream out = new FileOutputStream(map);
        out.write(new byte[]{3, 2, 32, 16, 8, 2, 64, 0, 0, 0, 0, 64, 0, 64, 0, 0, 0, 0});
        out.close();
        try {
            Scene g = new GraphicsUtil().loadStage("rules-grid.bin", 1);
            assertArrayEquals(new int[]{64, 0}, g.tileLayers[0][0]);
            assertArrayEquals(new int[]{0, 0}, g.tileLayers[0][1]);
            assertArrayEquals(new int[]{0, 64}, g.tileLayers[0][2]);
            assertArrayEquals(new int[]{0, 64}, g.tileLayers[1][0]);
            assertArrayEquals(new int[]{0, 0}, g.tileLayers[1][2]);
        } finally {
            map.delete();
        }
    }

    /** Units walk and face four ways: compact sheets hold each animation and its mirror, matching the legacy reader. */
    @Test
    public void compactSheetAddsMirrorsOfWhatTheLegacyReaderReads() throws IOException {
        SpriteData compact = new SpriteData(Image.createImage("/hero1.png"), "hero1.bin");
        SpriteData legacy = new SpriteData("hero1.png", "hero1.bin");
        assertNotNull(legacy.image);
        assertEquals(16, legacy.headers.length);
        assertEquals(32, compact.headers.length);
        assertArrayEquals(legacy.table, compact.table);
        for (int k = 0; k < 16; k++) {
            // Legacy animation k lands at slot 2k with its mirror at 2k+2 when k is even, and at
            // 2k+1 with its mirror at 2k-1 when odd: k=0 gives slots 0 and 2, k=1 gives 3 and 1,
            // k=2 gives 4 and 6.
            int slot = k % 2 == 0 ? 2 * k : 2 * k + 1;
            int mirror = k % 2 == 0 ? 2 * k + 2 : 2 * k - 1;
            byte[] h = compact.headers[slot], m = compact.headers[mirror];
            assertArrayEquals("animation " + k, legacy.headers[k], h);
            assertEquals(h.length, m.length);
            // Each frame has six header bytes; bytes 4 and 5 are the frame's step, summed in the
            // walk check below.
            for (int f = 0; f < h.length / 6; f++) {
                String at = "animation " + k + " frame " + f;
                assertArrayEquals(at, legacy.parts[k][f], compact.parts[slot][f]);
                // A mirrored frame keeps bytes 1 and 5, negates the horizontal step in byte 4, and
                // takes byte 0 as byte 2 minus byte 0 of the original.
                assertEquals(at, (byte) (h[f * 6 + 2] - h[f * 6]), m[f * 6]);
                assertEquals(at, h[f * 6 + 1], m[f * 6 + 1]);
                assertEquals(at, -h[f * 6 + 4], m[f * 6 + 4]);
                assertEquals(at, h[f * 6 + 5], m[f * 6 + 5]);
                byte[] p = compact.parts[slot][f], q = compact.parts[mirror][f];
                for (int i = 0; i < p.length; i += 4) {
                    // Parts are four bytes (table index, x, y, transform); an even transform reads
                    // table entry 2 of the index, an odd one entry 3. The mirrored x is -(x +
                    // size): x=5 with size 10 becomes -15.
                    int size = compact.table[p[i] * 4 + (p[i + 3] % 2 == 0 ? 2 : 3)];
                    assertArrayEquals(at, new byte[]{p[i], (byte) -(p[i + 1] + size), p[i + 2], (byte) MIRROR[p[i + 3]]},
                        new byte[]{q[i], q[i + 1], q[i + 2], q[i + 3]});
                }
            }
        }
        // walk slots 4..7 (facing 0..3) move exactly one 32 x 16 tile
        int[][] walk = {{16, -8}, {-16, 8}, {-16, -8}, {16, 8}};
        // The steps of each walk animation must add up to half a tile on each axis; facings 0 and
        // 2 (slots 4 and 6) differ only in the sign of dx, as a mirror should.
        for (int d = 0; d < 4; d++) {
            byte[] h = compact.headers[4 + d];
            int dx = 0, dy = 0;
            for (int f = 0; f < h.length / 6; f++) {
                dx += h[f * 6 + 4];
                dy += h[f * 6 + 5];
            }
            assertArrayEquals("walk facing " + d, walk[d], new int[]{dx, dy});
        }
    }

    /** Loading screen, then stage 1: MapLoader builds the whole stage: heights, screen points, map image, walkable cells, buckets. */
    @Test
    public void mapLoaderBuildsStageOne() {
        // The constructor does the whole load, so loadProgress already reads 100 when it returns.
        Scene s = new MapLoader(1).scene;
        assertEquals(100, AngelGameCanvas.loadProgress);
        assertEquals(1, s.heroSpawns.size());
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                assertEquals(0, s.heightMap[r][c]);
                // Cell (9,0) lies at x 288 and (0,9) at x 0, so the map image spans 288 plus one
                // 32-pixel tile, the 320 asserted below.
                assertEquals(144 + (r - c) * 16, s.screenX[r][c]);
                assertEquals(74 + (r + c) * 8, s.screenY[r][c]);
                assertTrue(Scene.walkableMask[r][c]); // plain ground: walkable
                assertEquals(-1, s.slopeMap[r][c]);
                assertNull(s.cellBuckets[r][c]);
            }
        }
        assertEquals(320, s.mapImage.getWidth());
        assertEquals(268, s.mapImage.getHeight());
        for (int i = 0; i < s.tileImages.length; i++) {
            assertNull(s.tileImages[i]); // nothing rises over a neighbour, so no tile image is kept
        }
        assertNotNull(s.overlay);
        assertFalse(s.overlay.visible);
    }

    /** Map drawing, reachable cells: a tall tile raises its cell and covers the cells behind; water adds no height; slopes are marked. */
    @Test
    public void mapBuildersHandleTallWaterSlopeAndOverlayTiles() {
        Scene s = new Scene(); // 10 x 10, 32 x 16 tiles, elevation 8, two layers
        // Tile 3 is 24 pixels taller than a cell, tile 15 is 8 taller, tiles 6 and 64 are flat.
        s.tileImages[64] = Image.createImage(32, 16);
        s.tileImages[3] = Image.createImage(32, 40);
        s.tileImages[15] = Image.createImage(32, 24);
        s.tileImages[6] = Image.createImage(32, 16);
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                s.tileLayers[0][r][c] = 64;
            }
        }
        s.tileLayers[0][2][2] = 15;
        s.tileLayers[0][7][7] = 6;
        s.tileLayers[1][5][5] = 3;
        s.heightMap = new int[10][10];
        // updateHeightMap must run before computeScreenCoords, since the screen point of (5,5)
        // below reflects its height.
        s.computeFaceVisibility();
        s.updateHeightMap();
        s.computeScreenCoords();
        s.renderMapImage();
        s.loadAnimatedTiles();
        s.buildCellBuckets();

        // Cells drawn behind the raised (5,5) that its 40-pixel image overlaps; each bucket holds
        // one Hitbox naming tile 3 and that cell.
        String covered = " 5,4 4,5 4,4 4,3 3,4 3,3 3,2 2,3 2,2 ";
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                String at = r + "," + c;
                // Only layer-1 tile 3 raises its cell; tile 15 at (2,2) leaves height 0 yet makes
                // the cell unwalkable, the water case.
                assertEquals(at, r == 5 && c == 5 ? 24 : 0, s.heightMap[r][c]);
                boolean plain = !(r == c && (r == 2 || r == 5 || r == 7));
                assertEquals(at, plain, Scene.walkableMask[r][c]);
                assertEquals(at, r == 7 && c == 7 ? 0 : -1, s.slopeMap[r][c]);
                Vector bucket = s.cellBuckets[r][c];
                if (covered.indexOf(" " + at + " ") < 0) {
                    assertNull(at, bucket);
                } else {
                    assertEquals(at, 1, bucket.size());
                    Hitbox h = (Hitbox) bucket.elementAt(0);
                    assertArrayEquals(at, new int[]{3, 144, 154, 5, 5}, new int[]{h.tileId, h.drawX, h.drawY, h.row, h.col});
                }
            }
        }
        assertEquals(160, s.screenX[1][0]);
        // A second layer moves every row 8 pixels down: (1,0) sits at 90, not stage one's 82;
        // (5,5) gives 82 + 80 - 24 = 138 with its raised height.
        assertEquals(90, s.screenY[1][0]);
        assertEquals(144, s.screenX[5][5]);
        assertEquals(138, s.screenY[5][5]);
        // 8 above stage one's 268, the same 8 the second layer adds to every screen y.
        assertEquals(276, s.mapImage.getHeight());
        assertTrue(s.tileImageCache.containsKey("6"));
        // Of the four images, only tile 3 rises over a neighbour and stays in tileImages; tile 6
        // is kept in tileImageCache instead.
        for (int i = 0; i < s.tileImages.length; i++) {
            assertEquals("kept image " + i, i == 3, s.tileImages[i] != null);
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RangeAndDamageTest {
    /** Cells within dist steps of (x, y), stepping only onto cells not in blocked {x, y} pairs. */
    private static boolean[][] within(int x, int y, int dist, int[] blocked) {
        int[][] d = new int[10][10];
        for (int[] row : d) java.util.Arrays.fill(row, 99);
        for (int i = 0; i < blocked.length; i += 2) d[blocked[i]][blocked[i + 1]] = -1;
        d[x][y] = 0;
        boolean[][] in = new boolean[10][10];
        for (int step = 0; step <= dist; step++) {
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 10; j++) {
                    if (d[i][j] != step) continue;
                    in[i][j] = true;
                    int[][] next = {{i - 1, j}, {i + 1, j}, {i, j - 1}, {i, j + 1}};
                    for (int[] n : next) {
                        if (n[0] >= 0 && n[0] < 10 && n[1] >= 0 && n[1] < 10 && d[n[0]][n[1]] > step + 1) {
                            d[n[0]][n[1]] = step + 1;
                        }
                    }
                }
            }
        }
        return in;
    }

    private static void assertGrid(String what, boolean[][] expected, boolean[][] actual) {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                assertEquals(what + " at " + i + "," + j, expected[i][j], actual[i][j]);
            }
        }
    }

    /** Rule (jobs 12, 13): moves reach the cells within the move distance, around blocking tile ids and enemies; the path detours; skill ranges stop at blocking tiles. */
    @Test
    public void rangesFollowDistanceAndBlockingTiles() {
        final Scene s = BattleSteps.newBattle(new Runnable() {
            public void run() { // tile id 2 (a blocking id) at (2,6), before the first turn
                Scene m = BattleSteps.scene();
                try {
                    m.tileImages[2] = m.tileImages[64] = javax.microedition.lcdui.Image.createImage("/64.png");
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                m.tileLayers[0][2][6] = 2;
                m.renderMapImage();
            }
        });
        Walker hero = s.activeUnit;
        BattleSteps.press(BattleSteps.FIRE);
        GameHarness.waitFor("move range", new GameHarness.Condition() {
            public boolean holds() {
                return s.moveRange != null;
            }
        });
        assertEquals(4, hero.getMoveRange());
        assertGrid("move range", within(3, 6, 4, new int[]{2, 6, 6, 6}), s.moveRange);
        BattleSteps.cursorTo(0, 6); // 3 steps away, but 5 around the block
        BattleSteps.press(BattleSteps.FIRE);
        assertFalse(s.moveDone);
        assertEquals(1, s.actionState);
        assertEquals(3, hero.tileX);
        BattleSteps.cursorTo(1, 6);
        BattleSteps.press(BattleSteps.FIRE);
        BattleSteps.awaitPanel(s);
        assertEquals(1, hero.tileX);
        assertEquals(6, hero.tileY);
        int x = 3, y = 6, steps = 0;
        for (int i = 0; i < s.moveActions.size(); i++) {
            int[] e = (int[]) s.moveActions.elementAt(i);
            if (e[0] != 10) continue;
            x += e[3] == 2 ? -1 : e[3] == 3 ? 1 : 0;
            y += e[3] == 0 ? -1 : e[3] == 1 ? 1 : 0;
            steps++;
            assertFalse("path crosses the blocking tile", x == 2 && y == 6);
        }
        assertEquals(4, steps);
        BattleSteps.press(BattleSteps.FIRE, BattleSteps.DOWN, BattleSteps.FIRE); // attack with the range-2 skill
        assertEquals(8, s.actionState);
        GameHarness.waitFor("skill range", new GameHarness.Condition() {
            public boolean holds() {
                return s.attackRange != null;
            }
        });
        assertGrid("skill range", within(1, 6, 2, new int[]{2, 6}), s.attackRange);
    }

    /** Rule (jobs 13, 16): a blow from the front is halved, from behind raised by half, from the side or a diagonal plain; capped at the target's HP, at least 1; a heal is capped at the HP missing. */
    @Test
    public void damageDependsOnSideOfTarget() {
        Walker hero = new Walker(null), enemy = new Walker(null);
        hero.setLevelData(new LevelSet(1, 1), 1, 1); // attack 19, magic 25; skills 0 (melee), 2 (damage 20)
        enemy.setLevelData(new LevelSet(12, 1), 12, 0); // 50 HP, defence 10, magic defence 5
        enemy.tileX = 6;
        enemy.tileY = 6;
        enemy.direction = 2; // faces x - 1
        assertEquals(4, hero.calcSkillAmount(0, enemy, 5, 6)); // 19 - 10 = 9, halved
        assertEquals(9, hero.calcSkillAmount(0, enemy, 6, 5));
        assertEquals(9, hero.calcSkillAmount(0, enemy, 5, 5));
        assertEquals(13, hero.calcSkillAmount(0, enemy, 7, 6));
        assertEquals(20, hero.calcSkillAmount(1, enemy, 4, 6)); // 20 + 25 - 5 = 40, halved
        assertEquals(40, hero.calcSkillAmount(1, enemy, 6, 8));
        assertEquals(50, hero.calcSkillAmount(1, enemy, 8, 6)); // 60, capped at 50 HP
        enemy.direction = 1; // faces y + 1
        assertEquals(4, hero.calcSkillAmount(0, enemy, 6, 7));
        assertEquals(13, hero.calcSkillAmount(0, enemy, 6, 5));
        Walker tough = new Walker(null);
        tough.setLevelData(new LevelSet(36, 8), 36, 1); // magic defence 29
        tough.tileX = 5;
        tough.tileY = 6;
        tough.direction = 3;
        assertEquals(1, enemy.calcSkillAmount(1, tough, 6, 6)); // 11 + 12 - 29 < 1, from the front too
        Walker healer = new Walker(null);
        healer.setLevelData(new LevelSet(3, 3), 3, 1); // skills 0, 12, 17 (heal 10 + magic 25)
        tough.health -= 10;
        assertEquals(10, healer.calcSkillAmount(2, tough, 5, 5));
        tough.health -= 90;
        assertEquals(35, healer.calcSkillAmount(2, tough, 5, 5));
    }
}

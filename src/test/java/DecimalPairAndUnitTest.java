import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** Rules under the turn gauges (DecimalPair) and the unit stat and skill tables (Unit). No emulator needed. */
public class DecimalPairAndUnitTest {
    private static String sum(int t1, int o1, int t2, int o2) {
        DecimalPair p = new DecimalPair(t1, o1);
        p.add(new DecimalPair(t2, o2));
        return p.tens + "|" + p.ones;
    }

    private static int[] stats(Unit u) {
        return new int[]{u.maxHp, u.maxMana, u.speed, u.moveRange, u.attack, u.defense, u.magicAttack, u.magicDefense};
    }

    private static int[] skills(Unit u) {
        int[] ids = new int[u.skillList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((int[]) u.skillList.elementAt(i))[0];
        }
        return ids;
    }

    /** Gauges fill by speed: pair sums carry into the tens, borrow when a tens value is negative, products split. */
    @Test
    public void decimalPairsAddWithCarryOrBorrowAndMultiply() {
        assertEquals("1|5", sum(1, 2, 0, 3));
        assertEquals("2|2", sum(1, 7, 0, 5));   // 17 + 5, carry
        assertEquals("1|2", sum(2, 7, -1, 5));  // 27 - 15
        assertEquals("0|7", sum(2, 2, -1, 5));  // 22 - 15, borrow
        assertEquals("-1|7", sum(-2, 2, 0, 5)); // -22 + 5, borrow
        // the gauge step: 100 / (fastest + 30) = 2, times (speed 7 + 30)
        DecimalPair step = DecimalPair.multiply(new DecimalPair(2), 37);
        assertEquals("7|4", step.tens + "|" + step.ones);
    }

    /** Stats and skills: a type/level row fills the stats and skill list; 6 and 8 borrow 5 and 7; enemies use the folded id. */
    @Test
    public void unitTakesStatsAndSkillsFromItsRow() {
        Unit sona = new Unit(2, 8);
        assertArrayEquals(new int[]{230, 102, 20, 3, 43, 30, 55, 30}, stats(sona));
        assertArrayEquals(new int[]{0, 12, 13, 9, 16, 17}, skills(sona));
        assertEquals(4, sona.attackSkillIndex);   // skill 16, the highest attack id
        assertEquals(5, sona.healSkillIndex); // skill 17, the heal
        assertEquals("\u82cf\u5a1c", sona.typeName);

        Unit hero = new Unit(1, 1);
        assertArrayEquals(new int[]{0, 2}, skills(hero));
        assertEquals(1, hero.attackSkillIndex);
        assertEquals(-1, hero.healSkillIndex);

        Unit guard = new Unit(6, 4);
        assertEquals(6, guard.type);
        assertEquals(5, guard.displayType);
        assertEquals(113, guard.maxHp);
        assertEquals("\u4f8d\u536b", guard.typeName);
        Unit scout = new Unit(8, 5);
        assertEquals(7, scout.displayType);
        assertArrayEquals(new int[]{1, 8, 11}, skills(scout));

        // spawnEnemy builds LevelSet(sheet key, level); id 15 folds to 12
        Unit wolf = new LevelSet(Unit.normalizeType(15), 6);
        assertArrayEquals(new int[]{125, 30, 10, 3, 28, 30, 22, 15}, stats(wolf));
        assertArrayEquals(new int[]{0, 10, 15}, skills(wolf));
        assertEquals("\u72fc\u5934\u536b\u58eb", wolf.typeName);

        // the witch's level 7 row lies between her levels 6 and 8
        int[] witch6 = stats(new LevelSet(36, 6)), witch7 = stats(new LevelSet(36, 7)), witch8 = stats(new LevelSet(36, 8));
        for (int i = 0; i < witch7.length; i++) {
            assertTrue("witch stat " + i, witch6[i] <= witch7[i] && witch7[i] <= witch8[i]);
        }

        // heroes spawn as NumberedSprite(type, 0) at their default level, which must have a row
        for (int t = 1; t <= 8; t++) {
            assertEquals("hero type " + t, Unit.defaultLevels[t], new NumberedSprite(t, 0).level);
        }
    }

    /** Enemy spawns: enemy ids fold onto sheet/stat keys; a type or level with no stat row is refused. */
    @Test
    public void normalizeTypeFoldsIdsAndMissingRowsAreRefused() {
        int[][] cases = {{1, 1}, {11, 11}, {12, 12}, {21, 12}, {22, 22}, {31, 22}, {32, 32}, {35, 32}, {36, 36},
            {41, 32}, {42, -1}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals("id " + cases[i][0], cases[i][1], Unit.normalizeType(cases[i][0]));
        }
        assertThrows(RuntimeException.class, new ThrowingRunnable() { // Pharaoh has only level 1
            public void run() {
                new Unit(4, 2);
            }
        });
        assertThrows(RuntimeException.class, new ThrowingRunnable() { // 13 has no table until folded
            public void run() {
                new Unit(13, 1);
            }
        });
        assertThrows(RuntimeException.class, new ThrowingRunnable() { // default level of type 0 is -1
            public void run() {
                new Unit(0);
            }
        });
    }
}

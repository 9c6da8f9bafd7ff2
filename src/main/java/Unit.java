/*
 * Describes a unit's type, level, stats and skills, taking every number from static tables built
 * in the static initializer. statTables maps a decimal type string to a table that maps a decimal
 * level string to an int row. typeNames maps type strings to names, and the parallel final arrays
 * describe each skill by id. Both constructors end in loadStats, which resolves the row, copies
 * the eight base stats and fills skillList and the two skill indexes. normalizeType folds raw type
 * ids into the ids these tables are keyed by.
 */
import java.util.Hashtable;
import java.util.Vector;

public class Unit {
    /**
     * Position in skillList of the highest skill id below 17, or -1 when the row has none.
     */
    public int attackSkillIndex = -1;
    /**
     * Position in skillList of the highest skill id from 17 up, or -1 when the row has none; type
     * 1 rows, for example, list only lower ids and keep -1.
     */
    public int healSkillIndex = -1;
    public static Hashtable statTables;
    /**
     * Indexed directly by type id, so only ids 0 to 8 can be looked up, and index 0 holds -1.
     */
    public static int[] defaultLevels;
   /** 兵种编号到兵种名称的映射表 **/
    public static Hashtable typeNames;
    
    /**
     * Skill ids listed here are the same ids from 17 upward that loadStats treats as heal
     * skills.
     */
    public static final int[] healSkillIds = {
        17, 18, 19
    };
    /**
     * Holds 0 to 17, each value at its own index.
     */
    public static final int[] effectAnimations = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17};
    public static final String[] skillNames = {
        "近战格斗", "远程攻击", "散弹步枪", "催泪瓦斯", "震撼弹", "高爆火雷", "火箭弹",
        "阿蒙神剑", "圣火流光", "无限雷暴", "邪恶冰箭", "麻痹箭", "火球术", "火龙术", "魔箭追踪", "火浴大地", "神之惩罚",
        "初级回复", "中级回复", "高级回复"
    };
    /**
     * The per-skill arrays manaCosts, damages, skillRanges, hostileSkills and skillAreas run
     * parallel to skillNames and are indexed by skill id, so all must keep the same length and
     * order.
     */
    public static final int[] manaCosts = {0, 0, 6, 8, 15, 45, 65, 15, 18, 30, 12, 25, 10, 15, 30, 20, 50, 12, 30, 55};
    public static final int[] damages = {0, 0, 20, 25, 32, 40, 48, 12, 13, 42, 11, 25, 18, 26, 28, 32, 52, 10, 35, 40};
    public static final int[] skillRanges = {1, 2, 2, 2, 2, 3, 3, 2, 2, 3, 2, 3, 2, 3, 3, 3, 3, 2, 3, 3};
    /**
     * False exactly for ids 17 to 19, the ids listed in healSkillIds.
     */
    public static final boolean[] hostileSkills = {true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, false, false, false};
    public static final int[] skillAreas = {0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1};
    
    /**
     * One entry per skill in stat-row order, each a one-element int array holding the skill id,
     * because a Vector stores only objects.
     */
    public Vector skillList;
    /**
     * Keeps the id passed to loadStats, while displayType holds the id used for the stat lookup.
     */
    public int type;
    public int displayType;
    public String typeName;
    public int level;
    public int maxHp;
    public int maxMana;
    public int speed;
    public int moveRange;
    public int attack;
    public int defense;
    public int magicAttack;
    public int magicDefense;
    public int experience;
    
    private static final int DEFAULT_ATTACK = 8;
    private static final int DEFAULT_DEFENSE = 0;

    /**
     * loadStats overwrites the attack and defense set here with values from the stat row.
     */
    public Unit(int type, int level) {
        this.skillList = new Vector();
        this.attack = DEFAULT_ATTACK;
        this.defense = DEFAULT_DEFENSE;
        this.loadStats(type, level);
    }

    /**
     * Types 1 to 8 each have a stat row at their default level once loadStats maps 6 and 8; type 9
     * and above fall outside defaultLevels and throw.
     */
    public Unit(int type) {
        this(type, defaultLevels[type]);
    }

    /**
     * skillList is appended to, and the two indexes are not reset. Calling this again on the same
     * Unit adds the new row's skills after the old ones, and an index is only replaced by a higher
     * skill id.
     */
    public final void loadStats(int type, int level) {
        this.type = type;
        // Types 6 and 8 have no stat table of their own and use those of 5 and 7; typeName is
        // still looked up by the unchanged id, which has its own entry.
        if (type == 6 || type == 8) {
            --type;
        }
        this.displayType = type;
        this.level = level;
        this.typeName = (String) typeNames.get(this.type + "");
        int primarySkillId = -1, secondarySkillId = -1;
        // Stat tables are keyed by decimal strings; a type or level without a row makes levelTable or
        // stats null and the next access throws NullPointerException.
        Hashtable levelTable = (Hashtable) statTables.get(this.displayType + "");
        int[] stats = (int[]) levelTable.get(this.level + "");
        // Each stats row holds eight fixed values (maxHp, maxMana, speed, moveRange, attack,
        // defense, magicAttack, magicDefense); every entry after index 7 is a skill id, so a row
        // of length 10 yields two skills.
        int skillCount = stats.length - 8;
        this.maxHp = stats[0];
        this.maxMana = stats[1];
        this.speed = stats[2];
        this.moveRange = stats[3];
        this.attack = stats[4];
        this.defense = stats[5];
        this.magicAttack = stats[6];
        this.magicDefense = stats[7];
        // Ids below 17 compete for attackSkillIndex and ids 17 and above for healSkillIndex; in each
        // group the highest id wins and the index points at its position in skillList, e.g. skills
        // 0,12,13,17 give attackSkillIndex 2 and healSkillIndex 3.
        for(int i=0; i<skillCount; i++) {
            this.skillList.addElement(new int[]{stats[8+i]});
            if (stats[8+i] < 17) {
                if (primarySkillId < stats[8+i]) {
                    primarySkillId = stats[8+i];
                    this.attackSkillIndex = this.skillList.size() - 1;
                }
            } else if(secondarySkillId < stats[8+i]) {
                secondarySkillId = stats[8+i];
                this.healSkillIndex = this.skillList.size() - 1;
            }
        }
        // Stops at the first skill found in healSkillIds; this loop changes no state either way.
        for (int i = 0; i < this.skillList.size(); ++i) {
            int skillId = ((int[]) this.skillList.elementAt(i))[0];
            for (int j = 0; j < healSkillIds.length; ++j) {
                if (skillId == healSkillIds[j]) {
                    return;
                }
            }
        }
    }

    /**
     * Keeps 1 to 11 and 36. Anything else up to 21, including zero and negatives, becomes 12. Ids
     * 22 to 31 become 22, and 32 to 41 other than 36 become 32. Above 41 the result is -1. Each
     * result other than -1 has a typeNames entry, e.g. 27 gives 22 and 0 gives 12.
     */
    public static int normalizeType(int typeId) {
        if ((typeId >= 1 && typeId <= 11) || typeId == 36) {
            return typeId;
        }
        if (typeId <= 21) {
            return 12;
        }
        if (typeId <= 31) {
            return 22;
        }
        if (typeId <= 41) {
            return 32;
        }
        return -1;
    }

    static {
        defaultLevels = new int[] {-1, 1, 2, 3, 1, 3, 3, 3, 3};
        // Stat tables exist for types 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 22, 32 and 36, each for the
        // listed levels only. Each row's first skill id is 0 or 1.
        Unit.statTables = new Hashtable();
        Unit.typeNames = new Hashtable();
        Hashtable levels1 = new Hashtable();
        levels1.put("1", new int[] { 115, 25, 7, 4, 19, 12, 25, 15, 0, 2 });
        levels1.put("2", new int[] { 135, 35, 8, 4, 23, 16, 30, 18, 0, 2 });
        // Skills accumulate with level: level 2 lists 0 and 2, so attackSkillIndex is 1, and level
        // 3 adds skill 3, moving it to 2.
        levels1.put("3", new int[] { 155, 45, 9, 4, 27, 20, 32, 21, 0, 2, 3 });
        levels1.put("4", new int[] { 175, 55, 9, 4, 31, 24, 34, 24, 0, 2, 3, 4 });
        levels1.put("5", new int[] { 195, 65, 9, 4, 35, 28, 36, 27, 0, 2, 3, 4 });
        levels1.put("6", new int[] { 215, 75, 11, 4, 39, 32, 38, 30, 0, 2, 3, 4, 5 });
        levels1.put("7", new int[] { 235, 85, 12, 4, 43, 36, 40, 33, 0, 2, 3, 4, 5, 6 });
        levels1.put("8", new int[] { 255, 95, 13, 4, 47, 40, 42, 36, 0, 2, 3, 4, 5, 6 });
        Unit.statTables.put("1", levels1);
        Hashtable levels2 = new Hashtable();
        levels2.put("2", new int[] { 110, 36, 6, 3, 20, 12, 25, 12, 0, 12, 13 });
        levels2.put("3", new int[] { 130, 47, 8, 3, 23, 15, 30, 15, 0, 12, 13 });
        levels2.put("4", new int[] { 150, 58, 10, 3, 27, 18, 35, 18, 0, 12, 13 });
        levels2.put("5", new int[] { 170, 69, 13, 3, 31, 21, 40, 21, 0, 12, 13, 17 });
        levels2.put("6", new int[] { 190, 80, 15, 3, 35, 24, 45, 24, 0, 12, 13, 9, 17 });
        levels2.put("7", new int[] { 210, 91, 18, 3, 39, 27, 50, 27, 0, 12, 13, 9, 17 });
        levels2.put("8", new int[] { 230, 102, 20, 3, 43, 30, 55, 30, 0, 12, 13, 9, 16, 17 });
        Unit.statTables.put("2", levels2);
        Hashtable levels3 = new Hashtable();
        levels3.put("3", new int[] { 110, 50, 6, 3, 23, 10, 25, 20, 0, 12, 17 });
        levels3.put("4", new int[] { 125, 61, 7, 3, 27, 13, 28, 23, 0, 12, 17, 18 });
        levels3.put("5", new int[] { 140, 72, 8, 3, 31, 16, 31, 26, 0, 12, 13, 17, 18 });
        levels3.put("6", new int[] { 155, 83, 9, 3, 36, 19, 34, 29, 0, 12, 13, 17, 18 });
        levels3.put("7", new int[] { 170, 94, 11, 3, 40, 22, 37, 32, 0, 12, 13, 17, 18, 19 });
        levels3.put("8", new int[] { 185, 105, 12, 3, 44, 25, 40, 35, 0, 12, 13, 17, 18, 19 });
        Unit.statTables.put("3", levels3);
        Hashtable levels4 = new Hashtable();
        levels4.put("1", new int[] { 43, 14, 6, 3, 13, 3, 9, 5, 0, 11, 15 });
        Unit.statTables.put("4", levels4);
        Hashtable levels5 = new Hashtable();
        levels5.put("3", new int[] { 100, 25, 10, 4, 30, 13, 20, 12, 0, 7 });
        levels5.put("4", new int[] { 113, 30, 10, 4, 33, 16, 23, 14, 0, 7 });
        levels5.put("5", new int[] { 126, 35, 11, 4, 37, 19, 26, 16, 0, 7 });
        levels5.put("6", new int[] { 139, 40, 12, 4, 40, 22, 29, 18, 0, 7, 15 });
        levels5.put("7", new int[] { 152, 45, 14, 4, 43, 25, 32, 20, 0, 7, 15 });
        levels5.put("8", new int[] { 165, 50, 16, 4, 46, 28, 35, 22, 0, 7, 15 });
        Unit.statTables.put("5", levels5);
        Hashtable levels7 = new Hashtable();
        levels7.put("3", new int[] { 100, 30, 9, 4, 26, 23, 14, 10, 1, 8 });
        levels7.put("4", new int[] { 110, 35, 11, 4, 29, 26, 17, 12, 1, 8 });
        levels7.put("5", new int[] { 120, 40, 12, 4, 32, 29, 20, 14, 1, 8, 11 });
        levels7.put("6", new int[] { 130, 45, 16, 4, 35, 32, 23, 16, 1, 8, 11 });
        levels7.put("7", new int[] { 140, 50, 17, 4, 38, 35, 26, 18, 1, 8, 11, 14 });
        levels7.put("8", new int[] { 150, 55, 18, 4, 41, 38, 29, 20, 1, 8, 11, 14 });
        Unit.statTables.put("7", levels7);
        Hashtable levels9 = new Hashtable();
        levels9.put("5", new int[] { 200, 75, 8, 3, 25, 20, 50, 26, 0, 8, 9, 12, 17 });
        Unit.statTables.put("9", levels9);
        Hashtable levels10 = new Hashtable();
        levels10.put("7", new int[] { 270, 100, 8, 3, 30, 20, 56, 35, 0, 8, 9, 11, 12, 13, 14 });
        Unit.statTables.put("10", levels10);
        Hashtable levels11 = new Hashtable();
        // Skill ids need not be sorted: 17 sits before 15 and 16, giving healSkillIndex 3 and
        // attackSkillIndex 5 from id 16.
        levels11.put("8", new int[] { 300, 160, 10, 3, 50, 35, 66, 40, 0, 9, 13, 17, 15, 16 });
        Unit.statTables.put("11", levels11);
        Hashtable levels = new Hashtable();
        levels.put("1", new int[] { 50, 15, 5, 3, 18, 10, 12, 5, 0, 10 });
        levels.put("2", new int[] { 65, 18, 6, 3, 20, 14, 14, 7, 0, 10 });
        levels.put("3", new int[] { 80, 21, 7, 3, 22, 18, 16, 9, 0, 10 });
        levels.put("4", new int[] { 95, 24, 8, 3, 24, 22, 18, 11, 0, 10 });
        levels.put("5", new int[] { 110, 27, 9, 3, 26, 26, 20, 13, 0, 10 });
        levels.put("6", new int[] { 125, 30, 10, 3, 28, 30, 22, 15, 0, 10, 15 });
        levels.put("7", new int[] { 140, 33, 11, 3, 30, 34, 24, 17, 0, 10, 15 });
        levels.put("8", new int[] { 155, 36, 12, 3, 32, 38, 26, 19, 0, 10, 15 });
        Unit.statTables.put("12", levels);
        // Names cover every stat-table type plus 6 and 8, which repeat the names of 5 and 7.
        Unit.typeNames.put("1", "奥康纳");
        Unit.typeNames.put("2", "苏娜");
        Unit.typeNames.put("3", "阿德贝斯");
        Unit.typeNames.put("4", "法老");
        Unit.typeNames.put("5", "侍卫");
        Unit.typeNames.put("6", "侍卫");
        Unit.typeNames.put("7", "斥候");
        Unit.typeNames.put("8", "斥候");
        Unit.typeNames.put("9", "埃里克斯");
        Unit.typeNames.put("10", "艾弗琳");
        Unit.typeNames.put("11", "埃姆霍特");
        Unit.typeNames.put("12", "狼头卫士");
        Unit.typeNames.put("22", "狼头斥候");
        Unit.typeNames.put("32", "阴影祭祀");
        Unit.typeNames.put("36", "女巫");
        // A fresh Hashtable is required before each reuse, because statTables still holds the
        // table stored under 12, and further puts into it would change that type's rows.
        levels = new Hashtable();
        levels.put("2", new int[] { 50, 18, 6, 4, 18, 14, 14, 9, 1, 8 });
        levels.put("3", new int[] { 65, 21, 8, 4, 20, 16, 16, 11, 1, 8 });
        levels.put("4", new int[] { 80, 24, 8, 4, 22, 18, 18, 13, 1, 8, 11 });
        levels.put("5", new int[] { 95, 27, 9, 4, 24, 20, 20, 15, 1, 8, 11 });
        levels.put("6", new int[] { 110, 30, 10, 4, 26, 22, 22, 17, 1, 8, 11 });
        levels.put("7", new int[] { 125, 33, 10, 4, 28, 24, 24, 19, 1, 8, 11, 14 });
        levels.put("8", new int[] { 140, 36, 12, 4, 30, 26, 26, 21, 1, 8, 11, 14 });
        Unit.statTables.put("22", levels);
        // Same reason as above: the table now stored under 22 must stay as it is.
        levels = new Hashtable();
        levels.put("1", new int[] { 65, 30, 6, 3, 16, 8, 14, 12, 0, 12 });
        levels.put("2", new int[] { 71, 34, 7, 3, 18, 11, 18, 16, 0, 12, 17 });
        levels.put("3", new int[] { 90, 38, 8, 3, 20, 14, 22, 20, 0, 12, 17 });
        levels.put("4", new int[] { 109, 42, 9, 3, 22, 17, 26, 24, 0, 12, 13, 17 });
        levels.put("5", new int[] { 138, 46, 10, 3, 24, 20, 30, 28, 0, 12, 13, 17 });
        levels.put("6", new int[] { 157, 50, 11, 3, 26, 23, 34, 32, 0, 12, 13, 17 });
        levels.put("7", new int[] { 176, 54, 12, 3, 28, 26, 38, 36, 0, 12, 13, 9, 17 });
        levels.put("8", new int[] { 195, 58, 13, 3, 30, 29, 42, 40, 0, 12, 13, 9, 17 });
        Unit.statTables.put("32", levels);
        // Replaced again so the rows for 32 are left untouched while type 36 is filled.
        levels = new Hashtable();
        levels.put("2", new int[] { 71, 34, 7, 3, 18, 11, 20, 15, 0, 12, 17 });
        levels.put("3", new int[] { 95, 56, 8, 3, 12, 6, 18, 19, 0, 12, 17 });
        levels.put("4", new int[] { 106, 64, 9, 3, 13, 6, 20, 21, 0, 12, 13, 17 });
        levels.put("5", new int[] { 117, 72, 10, 3, 14, 7, 22, 23, 0, 12, 13, 17 });
        levels.put("6", new int[] { 128, 80, 11, 3, 15, 8, 24, 25, 0, 12, 13, 17 });
        levels.put("7", new int[] { 139, 88, 12, 3, 16, 9, 26, 27, 0, 12, 13, 9, 17 });
        levels.put("8", new int[] { 150, 96, 13, 3, 17, 10, 28, 29, 0, 12, 13, 9, 17 });
        Unit.statTables.put("36", levels);
    }
}

/*
 * Checks the game rules the job tests lean on by calling GameScreen's private methods directly on
 * the harness's screen through reflection. The class setup reaches the main menu once and keeps
 * the array from GameHarness.stats(). The tests write into that array, run a rule, and read the
 * same array back. Each stat test first calls resetState so earlier writes do not leak in. The
 * cases cover sprite hit boxes, tab limits, level-ups, physical damage, healing and packed item
 * stats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: sprite boxes, tabs, level-ups, damage, healing and item stats. */
public class RulesTest {
    /**
     * Shared by every test in the class, which is why each stat test calls newGameStats before it
     * writes.
     */
    private static short[] stats;

    @BeforeClass
    public static void atMainMenu() {
        GameHarness.toMainMenu();
        stats = GameHarness.stats();
    }

    /**
     * Matches by name and argument count only, taking the first hit from getDeclaredMethods, whose
     * order is not fixed. Arguments are boxed and only widened on invoke, so an int cannot fill a
     * byte parameter; this is why callers cast literals to byte.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(GameHarness.screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void newGameStats() throws Exception {
        call("resetState");
    }

    @Test
    public void spriteBoxesCountTheOffsetAndInclusiveEdges() throws Exception {
        SpriteSheet tiles = new SpriteSheet(0, RulesTest.class.getResourceAsStream("/p0.png"), 240, 320);
        // frame 7 is a 32x32 object drawn 16 up: at (10, 26) it covers 10..41 by 10..41
        assertTrue(tiles.isWithin(7, 10, 26, 10, 10, 41, 41));
        assertFalse(tiles.isWithin(7, 10, 26, 10, 10, 40, 41));
        assertFalse(tiles.isWithin(7, 10, 26, 10, 11, 41, 41));
        // A shared edge pixel counts as overlap: the box 10..41 touches a rectangle starting at
        // 41. A rectangle starting at x 42, or ending at y 9, misses.
        assertTrue(tiles.overlaps(7, 10, 26, 41, 41, 60, 60));
        assertFalse(tiles.overlaps(7, 10, 26, 42, 10, 60, 60));
        assertFalse(tiles.overlaps(7, 10, 26, 0, 0, 60, 9));
        assertTrue(tiles.isWithin(0, 0, 0, 0, 0, 31, 15));
    }

    @Test
    public void tabsStopAtBothEnds() {
        // Starting on the first of three tabs, 2 and 1 return false with no move there, and a
        // third 5 returns false at the last tab. Each other 5, and the final 2, moves one step: 0,
        // 1, 2, then back to 1.
        TabMenu.setup(0, new String[] { "a", "b", "c" }, null, 44);
        assertFalse(TabMenu.moveSelection(2));
        assertTrue(TabMenu.moveSelection(5));
        assertTrue(TabMenu.moveSelection(5));
        assertFalse(TabMenu.moveSelection(5));
        assertEquals(2, TabMenu.selectedIndex);
        assertFalse(TabMenu.moveSelection(1));
        assertTrue(TabMenu.moveSelection(2));
        assertEquals(1, TabMenu.selectedIndex);
    }

    @Test
    public void levelUpsGrowStatsUpToLevelTwenty() throws Exception {
        newGameStats();
        // stats[2] is set low to show that the level-up leaves it equal to stats[1], both at 38.
        stats[2] = 1;
        call("levelUpCharacter", (byte) 0);
        assertEquals(2, stats[0]);
        assertEquals(38, stats[1]);
        assertEquals(38, stats[2]);
        assertEquals(25, stats[3]);
        assertEquals(25, stats[4]);
        assertEquals(37, stats[5]);
        assertEquals(32, stats[6]);
        assertEquals(27, stats[7]);
        assertEquals(22, stats[8]);
        assertEquals(27, stats[9]);
        // the partner's threshold for level 4 is 124; the hero's for level 3 is 62
        stats[30] = 62;
        stats[31] = 124;
        assertEquals(3, (byte) call("checkLevelUps"));
        assertEquals(3, stats[0]);
        assertEquals(4, stats[10]);
        // At level 20 another level-up changes neither the level nor stats[1].
        stats[0] = 20;
        short hp = stats[1];
        call("levelUpCharacter", (byte) 0);
        assertEquals(20, stats[0]);
        assertEquals(hp, stats[1]);
    }

    @Test
    public void physicalDamageRules() throws Exception {
        newGameStats();
        GameHarness.set("enemyId", (byte) 1);
        // a level 1 enemy with defence 20 and no agility, so the hero never misses
        stats[20] = 1;
        stats[26] = 20;
        stats[29] = 0;
        stats[22] = 100;
        // attack 25 on defence 20: 625 / 60 = 10, plus 0 or 1, times 4/3 for action 1
        call("applyAction", 0, 2, 1);
        // Both 86 and 87 are accepted: 10 or 11 damage times 4/3 gives 13 or 14 after integer
        // division.
        assertTrue("hit " + (100 - stats[22]), stats[22] == 87 || stats[22] == 86);
        stats[22] = 100;
        // Defence 251 against attack 25 still costs exactly one hit point.
        stats[26] = 251;
        call("applyAction", 0, 2, 1);
        assertEquals(99, stats[22]);
        stats[26] = 20;
        // Enemy 27 with the same defence takes 5, so the enemy id alone changes the result.
        GameHarness.set("enemyId", (byte) 27);
        call("applyAction", 0, 2, 1);
        assertEquals(95, stats[22]);
        // hit points stop at 0
        stats[22] = 2;
        call("applyAction", 0, 2, 1);
        assertEquals(0, stats[22]);
    }

    @Test
    public void healingSkillsAndItemsCapAtTheMaximum() throws Exception {
        newGameStats();
        // skill 11 by the partner restores all of the hero's 30 hit points, for 25 magic
        stats[2] = 5;
        call("applyAction", 1, 0, 11);
        assertEquals(30, stats[2]);
        assertEquals(17, stats[14]);
        // skill 12 raises both by 7/20 of their maximum
        stats[2] = 10;
        stats[12] = 12;
        call("applyAction", 1, 0, 12);
        // 7/20 of 30 is 210/20 = 10 after integer division, so 10 becomes 20. The magic gain of 14
        // matches a maximum of 40.
        assertEquals(20, stats[2]);
        assertEquals(26, stats[12]);
        // item 29 fills hit points and magic; its count drops
        GameHarness.itemCounts()[29] = 2;
        stats[2] = 1;
        stats[4] = 1;
        // A negative third argument uses the item whose id is its negation, here item 29.
        call("applyAction", 0, 0, -29);
        assertEquals(30, stats[2]);
        assertEquals(20, stats[4]);
        assertEquals(1, GameHarness.itemCounts()[29]);
    }

    @Test
    public void itemStatsUnpack() throws Exception {
        // attack uses the sign bit; agility field 1 stands for -3; a full restore field for 300
        assertEquals(47, (short) call("getItemStat", (byte) 8, 5));
        assertEquals(30, (short) call("getItemStat", (byte) 6, 5));
        assertEquals(-3, (short) call("getItemStat", (byte) 6, 9));
        // Both restore fields read 300, more than the 30 and 20 maxima, so the heal above filled
        // both stats.
        assertEquals(300, (short) call("getItemStat", (byte) 29, 1));
        assertEquals(300, (short) call("getItemStat", (byte) 29, 4));
        assertEquals(30, (short) call("getItemStat", (byte) 28, 2));
        assertEquals(30, (short) call("getItemStat", (byte) 28, 3));
        assertEquals(10, (short) call("getItemStat", (byte) 19, 7));
        assertEquals(6, (short) call("getItemStat", (byte) 18, 7));
        assertEquals(25, (short) call("getItemStat", (byte) 14, 6));
        assertEquals(15, (short) call("getItemStat", (byte) 14, 8));
        // equipment adds to the wearer's block only: a sword in the partner's slot
        newGameStats();
        ((byte[]) GameHarness.get("equipment"))[3] = 8;
        // Stat 15 of the partner's block gains item 8's attack of 47 on top of 42, while the
        // hero's stat 5 stays at 25.
        assertEquals(42 + 47, (short) call("getTotalStat", 15));
        assertEquals(25, (short) call("getTotalStat", 5));
        ((byte[]) GameHarness.get("equipment"))[3] = 0;
    }
}

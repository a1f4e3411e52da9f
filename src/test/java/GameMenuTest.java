/*
 * Buys a sword, then walks the game menu's pages and checks the mode, cursor and game values after
 * each key. Returning to the list (mode 2) puts menuCursor on the page just left. The equip, herb
 * and skill steps check their effects on the stats and item counts the menu changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 9: the game menu's status, items, equipment, skills and quest pages. */
public class GameMenuTest {
    private static byte mode() {
        return GameHarness.get("mode");
    }

    /**
     * getTotalStat is private, so it is called by reflection and its short result is widened.
     */
    private static int totalStat(int index) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("getTotalStat", int.class);
        m.setAccessible(true);
        return (short) m.invoke(GameScreen.instance, index);
    }

    @Test
    public void statusItemsEquipmentSkillsQuest() throws Exception {
        GameHarness.newGame();
        // buy a sword from the seller
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT,
                GameHarness.FIRE, GameHarness.FIRE, GameHarness.FIRE, GameHarness.SOFT_RIGHT);
        assertEquals(1, GameHarness.itemCounts()[1]);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, mode());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, mode());
        // DOWN moves menuCursor inside the status page; returning resets it to 0, the status
        // page's entry.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, (byte) GameHarness.get("menuCursor"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(2, mode());
        assertEquals(0, (byte) GameHarness.get("menuCursor"));

        // items: equip the sword on the hero
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(4, mode());
        assertArrayEquals(new byte[] { 1 }, GameHarness.get("itemList"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, mode());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, ((byte[]) GameHarness.get("equipment"))[0]);
        assertEquals(0, GameHarness.itemCounts()[1]);
        // totalStat(5) reads 27 with the sword equipped.
        assertEquals(27, totalStat(5));
        assertEquals(4, mode());
        assertEquals(0, ((byte[]) GameHarness.get("itemList")).length);

        // the other tab: a herb heals the hurt hero by 10
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
        assertEquals(3, TabMenu.selectedIndex);
        assertArrayEquals(new byte[] { 20 }, GameHarness.get("itemList"));
        // Set to 5 so the heal of 10 shows as 15.
        GameHarness.stats()[2] = 5;
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE);
        assertEquals(15, GameHarness.stats()[2]);
        assertEquals(0, GameHarness.itemCounts()[20]);
        assertEquals(4, mode());

        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(11, mode());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Back on the list with the cursor on entry 2, the equipment page just left.
        assertEquals(2, (byte) GameHarness.get("menuCursor"));

        // skills: the partner's skill 10 heals a fifth of the hero's 30 hit points
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(6, mode());
        assertArrayEquals(new byte[] { 1 }, GameHarness.get("skillList"));
        // RIGHT switches to the partner's skill list.
        GameHarness.press(GameHarness.RIGHT);
        assertArrayEquals(new byte[] { 7, 10, 11 }, GameHarness.get("skillList"));
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(7, mode());
        GameHarness.press(GameHarness.FIRE);
        // A fifth of 30 is 6, so stats[2] goes from 15 to 21; stats[14] reads 37 afterwards.
        assertEquals(21, GameHarness.stats()[2]);
        assertEquals(37, GameHarness.stats()[14]);
        assertEquals(6, mode());

        GameHarness.press(GameHarness.SOFT_RIGHT, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(8, mode());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, mode());
        // The quest page is entry 4, and SOFT_RIGHT from the list closes the menu to mode 0.
        assertEquals(4, (byte) GameHarness.get("menuCursor"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, mode());
    }
}

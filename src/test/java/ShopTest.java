/*
 * Walks the hero to the weapon seller, where he buys one sword, fails to buy one he cannot afford,
 * and opens and closes an item's page before leaving. He then sells the sword to the trader.
 * Money, owned counts, the listed items and mode are checked after each key press. Mode 9 shows
 * with the seller's list, 10 with the page for actionItemId, and 0 back on the field.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the weapon seller and the trader. */
public class ShopTest {
    private static short money() {
        return GameHarness.get("money");
    }

    private static byte mode() {
        return GameHarness.get("mode");
    }

    @Test
    public void buySellItemPageAndLeave() {
        GameHarness.newGame();
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.FIRE);
        assertEquals(1, (byte) GameHarness.get("activeScript"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, mode());
        assertEquals(0, (byte) GameHarness.get("menuCursor"));
        assertEquals(7, ((byte[]) GameHarness.get("itemList")).length);
        // 生铁剑 costs 35
        GameHarness.press(GameHarness.FIRE);
        // The starting 200 less 35 leaves 165.
        assertEquals(165, money());
        assertEquals(1, GameHarness.itemCounts()[1]);
        // 骏剑 costs 600: not without the money
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        // Four DOWNs move itemCursor from the first of seven entries to the fifth, item 5, and
        // FIRE there buys nothing.
        assertEquals(5, ((byte[]) GameHarness.get("itemList"))[(byte) GameHarness.get("itemCursor")]);
        assertEquals(165, money());
        assertEquals(0, GameHarness.itemCounts()[5]);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(10, mode());
        assertEquals(5, (byte) GameHarness.get("actionItemId"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, mode());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, mode());
        assertEquals(-1, (byte) GameHarness.get("activeScript"));

        // the trader at (5, 4) buys at half price
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.RIGHT, GameHarness.FIRE);
        assertEquals(2, (byte) GameHarness.get("activeScript"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, (byte) GameHarness.get("menuCursor"));
        assertEquals(2, ((byte[]) GameHarness.get("itemList")).length);
        GameHarness.press(GameHarness.FIRE);
        // Half of 35 is 17 after integer division, and 165 + 17 = 182.
        assertEquals(182, money());
        assertEquals(0, GameHarness.itemCounts()[1]);
        // Selling the only sword drops it from the trader's list, which shrinks from two entries
        // to one.
        assertEquals(1, ((byte[]) GameHarness.get("itemList")).length);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(-1, (byte) GameHarness.get("activeScript"));
    }
}

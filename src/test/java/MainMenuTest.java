/*
 * Checks the main menu's cursor when no save exists, then the help screen's tabs, scrolling and
 * return. Each test class runs in its own JVM with an in-memory store, so no save is present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Jobs 2 and 12: the main menu's cursor, and the help pages. */
public class MainMenuTest {
    private static byte cursor() {
        return GameHarness.get("titleCursor");
    }

    @Test
    public void cursorSkipsContinueWithoutASave() {
        GameHarness.toMainMenu();
        assertEquals(0, cursor());
        GameHarness.press(GameHarness.DOWN);
        // With no save, DOWN from 0 skips Continue to 2.
        assertEquals(2, cursor());
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        // The cursor stops at 3, the last entry.
        assertEquals(3, cursor());
        GameHarness.press(GameHarness.UP);
        assertEquals(2, cursor());
        GameHarness.press(GameHarness.UP);
        assertEquals(0, cursor());
        GameHarness.press(GameHarness.UP);
        // UP at 0 stays at 0.
        assertEquals(0, cursor());
    }

    @Test
    public void helpTabsScrollAndReturn() {
        GameHarness.toMainMenu();
        // DOWN lands on entry 2, which opens help.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(GameHarness.HELP, (byte) GameHarness.get("screenState"));
        String[] intro = GameHarness.get("textLines");
        // LEFT on the first tab stays on tab 0.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, TabMenu.selectedIndex);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, TabMenu.selectedIndex);
        String[] keys = GameHarness.get("textLines");
        // Each tab loads its own lines.
        assertNotEquals(intro[0], keys[0]);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(2, (byte) GameHarness.get("itemCursor"));
        GameHarness.press(GameHarness.UP);
        assertEquals(1, (byte) GameHarness.get("itemCursor"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, TabMenu.selectedIndex);
        // Changing tabs resets itemCursor to 0.
        assertEquals(0, (byte) GameHarness.get("itemCursor"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(GameHarness.MAIN_MENU, (byte) GameHarness.get("screenState"));
        // Leaving help clears textLines.
        assertNull(GameHarness.get("textLines"));
    }
}

/*
 * Starts the midlet and, with no key pressed, watches the title screen change from one splash
 * image to a second and then to the main menu. The elapsed time must be at least 2900 ms and under
 * 10000 ms. The main menu must show a title image other than the first splash, and a loaded menu
 * image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the splash screens, then the main menu after about three seconds without a key. */
public class StartTest {
    @Test
    public void splashesThenMainMenuWithoutAKey() {
        long started = System.currentTimeMillis();
        GameHarness.start();
        assertEquals(GameHarness.TITLE, (byte) GameHarness.get("screenState"));
        GameHarness.waitFor("the first splash", () -> GameHarness.get("titleImage") != null);
        Image first = GameHarness.get("titleImage");
        // The condition compares against the first splash by reference, so the second splash
        // counts only once a different Image object is in place.
        GameHarness.waitFor("the second splash", () -> GameHarness.get("titleImage") != first);
        assertEquals(GameHarness.TITLE, (byte) GameHarness.get("screenState"));
        GameHarness.waitFor("the main menu", () -> (byte) GameHarness.get("screenState") == GameHarness.MAIN_MENU);
        long took = System.currentTimeMillis() - started;
        assertTrue("menu after " + took + " ms", took >= 2900 && took < 10000);
        assertNotSame(first, GameHarness.get("titleImage"));
        assertTrue(GameHarness.get("menuImage") != null);
    }
}

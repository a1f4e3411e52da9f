/*
 * Chooses the main menu's last entry and waits for two things: a Form becoming the current
 * Displayable, and no thread still running GameScreen.run. Then it checks the page's title and its
 * two commands, read through a non-public method by reflection.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 13: the main menu's exit ends the game loop and shows the closing page. */
public class ExitTest {
    @Test
    public void exitShowsTheClosingPage() throws Exception {
        GameHarness.toMainMenu();
        // With no save in this JVM's store, the cursor skips entry 1, so two DOWNs go 0, 2, 3.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(3, (byte) GameHarness.get("titleCursor"));
        GameHarness.press(GameHarness.FIRE);
        Display display = Display.getDisplay(RPGMIDlet.instance);
        GameHarness.waitFor("the closing page", () -> display.getCurrent() instanceof Form);
        // Scans every thread's stack, so the wait ends only once the game loop has returned.
        GameHarness.waitFor("the game loop to end", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> stack.length > 0 && java.util.Arrays.stream(stack)
                        .anyMatch(f -> f.getClassName().equals("GameScreen") && f.getMethodName().equals("run"))));
        Form page = (Form) display.getCurrent();
        assertEquals("更多游戏推荐", page.getTitle());
        // getCommands is not public, so it is opened by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector<?> list = (Vector<?>) commands.invoke(page);
        assertEquals(2, list.size());
        // The commands come back in the order they were added to the page.
        assertEquals("确定", ((Command) list.elementAt(0)).getLabel());
        assertEquals("退出", ((Command) list.elementAt(1)).getLabel());
    }
}

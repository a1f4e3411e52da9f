/*
 * Runs the real game headless and drives it one key at a time. press hands each key to
 * GameScreen's handlers, then waits until the game's worker is idle, so asserts always see the key
 * fully handled. get and set read and write GameScreen's fields by reflection, on the one screen
 * found by start. The route helpers chain: newGame, then oldManEvent, toStageOne and toExit, each
 * starting where the last one ends.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real RPGMIDlet in MicroEmulator's headless mode and plays it through GameScreen's
 * key handlers, as the phone delivers a player's keys.
 */
class GameHarness {
    /**
     * The key codes press hands to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The screenState values the tests compare against.
     */
    static final byte FIELD = 1, BATTLE = 2, MAIN_MENU = 11, TITLE = 12, HELP = 13, ERROR = 15;

    static GameScreen screen;

    /** Starts the MIDlet once per JVM (surefire gives each test class its own) and waits for the screen. */
    static synchronized void start() {
        if (screen != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        // An in-memory record store means each JVM starts with no save; the system class loader
        // lets the test read the same GameScreen class, and statics such as GameScreen.instance,
        // that the MIDlet runs.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "RPGMIDlet" });
        waitFor("the game screen", () -> GameScreen.instance != null);
        screen = GameScreen.instance;
    }

    /** Starts the game and waits for the main menu, passing the splash with a key or leaving the field. */
    static void toMainMenu() {
        start();
        waitIdle();
        // A test earlier in this JVM may have left the hero on the field; the game menu's last
        // entry leads back to the main menu.
        if ((byte) get("screenState") == FIELD) {
            press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
        }
        // FIRE is only pressed once uiSprites is loaded, unless the state has already moved past
        // the title.
        waitFor("the splash", () -> (byte) get("screenState") != TITLE || GameScreen.uiSprites != null);
        if ((byte) get("screenState") == TITLE) {
            press(FIRE);
        }
        waitFor("the main menu", () -> (byte) get("screenState") == MAIN_MENU);
        waitIdle();
    }

    /** From the main menu, starts a new game and confirms the opening until the hero is free. */
    static void newGame() {
        toMainMenu();
        press(FIRE);
        waitFor("stage 0", () -> (byte) get("screenState") == FIELD);
        confirmScript();
    }

    /** Confirms dialogs and cards until no script runs. */
    static void confirmScript() {
        // 40 presses bound a script that never ends; the assert then reports it.
        for (int i = 0; i < 40 && (byte) get("activeScript") != -1; i++) {
            press(FIRE);
        }
        assertTrue("the script ends", (byte) get("activeScript") == -1);
    }

    /** From the opening's end at (1, 1): to (6, 5), facing the old man, and through his event. */
    static void oldManEvent() {
        // From (1, 1) to (6, 5); the last DOWN turns toward the old man and FIRE starts his event.
        press(DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, FIRE);
        confirmScript();
    }

    /** After the old man's event: through the opened rock to map 1, then on to stage 1. */
    static void toStageOne() {
        press(DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN);
        waitFor("stage 1", () -> (byte) get("stageIndex") == 1 && (byte) get("screenState") == FIELD);
        waitIdle();
    }

    /** On a 6x6 stage from its start (1, 1): to its exit at (4, 4). */
    static void toExit() {
        // From (1, 1), three right and three down reach (4, 4).
        press(RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN);
        waitIdle();
    }

    static void press(int keyCode) {
        // Waiting before and after each key keeps keys from overlapping and lets asserts run on a
        // settled game.
        waitIdle();
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        waitIdle();
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Waits until the worker thread has dispatched every key and sits in its idle loop. */
    static void waitIdle() {
        // Checked twice, 30 ms apart, so a moment between a key's queueing and its dispatch is not
        // taken for idle.
        waitFor("the game loop to idle", () -> idle() && sleepQuietly(30) && idle());
    }

    private static boolean idle() {
        // Any pendingKey other than -1000, or firstStep still true, counts as busy.
        if ((int) get("pendingKey") != -1000 || (boolean) get("firstStep")) {
            return false;
        }
        // A thread inside dispatchKey or loadStage means a key or stage load is still in progress.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameScreen")
                        && (frame.getMethodName().equals("dispatchKey") || frame.getMethodName().equals("loadStage"))) {
                    return false;
                }
            }
        }
        return true;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleepQuietly(20);
        }
    }

    static boolean sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; the method always returns true so it can sit inside
            // the && chain in waitIdle.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** Reads a GameScreen field, static or of the running screen. */
    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            // Field.get ignores its argument for static fields, so one call serves both kinds.
            return (T) f.get(screen);
        } catch (ReflectiveOperationException e) {
            // A misspelled or missing field name fails the test at once.
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static short[] stats() {
        // Returns the live array, so writes by a test reach the game.
        return get("stats");
    }

    static byte[] itemCounts() {
        return get("itemCounts");
    }

    static byte heroX() {
        return screen.heroX;
    }

    static byte heroY() {
        return screen.heroY;
    }
}

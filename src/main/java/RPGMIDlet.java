/*
 * Entry point of the MIDlet. The constructor stores the instance and the Display, and startApp
 * creates a GameScreen only when nothing is shown yet, so resuming keeps the current screen.
 * destroyApp hands off to quitApp.
 */
import com.prilaria.utils.KUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point.
 */
public final class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;
    private static Display display;

    public RPGMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() {
        if (display.getCurrent() == null) {
            GameScreen screen = new GameScreen();
            display.setCurrent(screen);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        quitApp();
    }

    public void quitApp() {
        KUtils.gotoURL(this);
    }
}

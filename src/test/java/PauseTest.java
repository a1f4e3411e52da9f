/*
 * Checks that putting another Displayable in front of the game screen pauses the game, and that
 * showing the screen again resumes it. A held RIGHT key first walks the hero. Then a Form becomes
 * current, and the music must fall to PREFETCHED while the hero's x stays put for half a second.
 * Making the screen current again must restart the music and set redrawNeeded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 15: hiding the game stops the music and a held key; showing it restarts both music and drawing. */
public class PauseTest {
    @Test
    public void hideAndShowStopAndRestartMusic() {
        GameHarness.newGame();
        assertEquals(Player.STARTED, GameScreen.bgmPlayer.getState());
        // a held key walks on until the phone hides the game
        GameHarness.screen.keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor("the hero to walk", () -> GameHarness.heroX() >= 2);
        Display display = Display.getDisplay(RPGMIDlet.instance);
        display.setCurrent(new Form("call"));
        GameHarness.waitFor("the music to stop", () -> GameScreen.bgmPlayer.getState() == Player.PREFETCHED);
        GameHarness.waitIdle();
        byte x = GameHarness.heroX();
        GameHarness.sleepQuietly(500);
        assertEquals(x, GameHarness.heroX());

        // The flag is cleared first so that reading true afterwards can only come from the screen
        // being shown again.
        GameHarness.set("redrawNeeded", false);
        display.setCurrent(GameHarness.screen);
        GameHarness.waitFor("the music to restart", () -> GameScreen.bgmPlayer.getState() == Player.STARTED);
        assertTrue((boolean) GameHarness.get("redrawNeeded"));
    }
}

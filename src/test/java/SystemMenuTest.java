/*
 * Opens the system menu from the field, saves, switches the music off and on, and returns to the
 * main menu. The save leaves three records in xzcSave. Its first record has stage byte 0, and
 * bytes 2 and 3 are both 2, the x and y the hero reaches with RIGHT and DOWN from (1, 1). The
 * sound store gets 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 8: the system menu saves, switches the music and returns to the main menu. */
public class SystemMenuTest {
    @Test
    public void saveMusicAndBackToMenu() throws Exception {
        GameHarness.newGame();
        GameHarness.press(GameHarness.RIGHT, GameHarness.DOWN);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(1, (byte) GameHarness.get("mode"));
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(0, (byte) GameHarness.get("mode"));
        RecordStore save = RecordStore.openRecordStore("xzcSave", false);
        assertEquals(3, save.getNumRecords());
        byte[] record = save.getRecord(1);
        assertEquals(0, record[0]);
        assertEquals(2, record[2]);
        assertEquals(2, record[3]);
        save.closeRecordStore();
        RecordStore sound = RecordStore.openRecordStore("sound", false);
        assertEquals(1, sound.getRecord(1)[0]);
        sound.closeRecordStore();

        // The third entry toggles the music: off leaves the player PREFETCHED rather than closed,
        // and FIRE again on the same entry restarts it.
        GameHarness.press(GameHarness.SOFT_LEFT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertFalse(GameScreen.musicOn);
        assertEquals(javax.microedition.media.Player.PREFETCHED, GameScreen.bgmPlayer.getState());
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameScreen.musicOn);
        assertEquals(javax.microedition.media.Player.STARTED, GameScreen.bgmPlayer.getState());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(0, (byte) GameHarness.get("mode"));
        // The fourth entry leaves the game for the main menu.
        GameHarness.press(GameHarness.SOFT_LEFT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(GameHarness.MAIN_MENU, (byte) GameHarness.get("screenState"));
    }
}

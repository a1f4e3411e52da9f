/*
 * Writes a stage-start save by hand, then continues into it; loading stage 7 fails and the error
 * page shows. The test checks that FIRE keeps the error page and SOFT_RIGHT returns to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 14: a stage that fails to load shows the error page. The broken stage is the test's m7.png,
 * reached through a stage-start save that points at stage 7.
 */
public class ErrorPageTest {
    @Test
    public void brokenStageShowsErrorPageAndBackToMenu() throws Exception {
        GameHarness.start();
        RecordStore save = RecordStore.openRecordStore("xzcSave", true);
        // Only the first byte is set; the other 166 stay zero.
        byte[] record = new byte[167];
        record[0] = 107;
        save.addRecord(record, 0, record.length);
        ByteArrayOutputStream quest = new ByteArrayOutputStream();
        // The second record holds the quest name as writeUTF writes it.
        new DataOutputStream(quest).writeUTF("x");
        save.addRecord(quest.toByteArray(), 0, quest.size());
        save.closeRecordStore();

        GameHarness.toMainMenu();
        // With a save present, DOWN lands on Continue.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(GameHarness.ERROR, (byte) GameHarness.get("screenState"));
        GameHarness.press(GameHarness.FIRE);
        // FIRE does not leave the error page.
        assertEquals(GameHarness.ERROR, (byte) GameHarness.get("screenState"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertEquals(GameHarness.MAIN_MENU, (byte) GameHarness.get("screenState"));
    }
}

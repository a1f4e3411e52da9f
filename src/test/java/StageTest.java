/*
 * Checks moving between the maps of stage 0, reaching stage 1 with its autosave, and finishing
 * from stage 6. After the old man's event, walking down enters map 1 at (1, 1) facing 6, and left
 * then up returns to map 0 at (2, 5) facing 2. The first save byte reads 101 on stage 1, so
 * writing 106 and loading from the main menu lands on stage 6.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 6: switching maps, the next stage with its autosave, and the last stage's exit. */
public class StageTest {
    @Test
    public void mapSwitchNextStageAndEnd() throws Exception {
        GameHarness.newGame();
        GameHarness.oldManEvent();
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        assertEquals(1, (byte) GameHarness.get("activeMap"));
        assertEquals(1, GameHarness.heroX());
        assertEquals(1, GameHarness.heroY());
        assertEquals(6, GameScreen.heroFacing);
        GameHarness.press(GameHarness.LEFT, GameHarness.UP);
        assertEquals(0, (byte) GameHarness.get("activeMap"));
        assertEquals(2, GameHarness.heroX());
        assertEquals(5, GameHarness.heroY());
        assertEquals(2, GameScreen.heroFacing);

        GameHarness.toStageOne();
        assertEquals(1, GameHarness.heroX());
        assertEquals(1, GameHarness.heroY());
        assertEquals(1, ((GameMap[]) GameHarness.get("maps")).length);
        RecordStore save = RecordStore.openRecordStore("xzcSave", false);
        assertEquals(2, save.getNumRecords());
        assertEquals(101, save.getRecord(1)[0]);
        assertEquals(2, save.getRecord(1)[4]);
        save.closeRecordStore();

        // Stands for the save made when stage 5 is left: its stage byte points at stage 6.
        save = RecordStore.openRecordStore("xzcSave", false);
        byte[] record = save.getRecord(1);
        record[0] = 106;
        save.setRecord(1, record, 0, record.length);
        save.closeRecordStore();
        // SOFT_LEFT, three DOWNs and FIRE form the system-menu path back to the main menu, the
        // same presses SystemMenuTest uses.
        GameHarness.press(GameHarness.SOFT_LEFT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(GameHarness.MAIN_MENU, (byte) GameHarness.get("screenState"));
        // DOWN then FIRE on the main menu loads the save whose stage byte now reads 106.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(6, (byte) GameHarness.get("stageIndex"));
        GameHarness.toExit();
        assertEquals(GameHarness.MAIN_MENU, (byte) GameHarness.get("screenState"));
        // Leaving the last stage ends at the main menu with titleCursor reset to its first entry.
        assertEquals(0, (byte) GameHarness.get("titleCursor"));
    }
}

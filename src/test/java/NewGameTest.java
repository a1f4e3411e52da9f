/*
 * Drives a fresh game from the main menu through its opening script and checks what the script
 * leaves behind: the field screen on stage 0, one script step per confirm, and the party size,
 * stats()[31], quest name, unlock flag 11, item 20, money and hero position once it ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: a new game loads stage 0 and plays its opening. */
public class NewGameTest {
    @Test
    public void openingCardDialogsPartnerQuestSkillItemCoins() {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.FIRE);
        assertEquals(GameHarness.FIELD, (byte) GameHarness.get("screenState"));
        assertEquals(0, (byte) GameHarness.get("stageIndex"));
        GameMap map = ((GameMap[]) GameHarness.get("maps"))[0];
        // the chapter card waits first
        assertEquals(0, (byte) GameHarness.get("activeScript"));
        // The current step is read through group 0's flag list at scriptStep, so each confirm that
        // advances scriptStep shows as a new npcType: 8 before the press, 6 after.
        assertEquals(8, map.npcType[map.groupFlags[0][GameScreen.scriptStep]]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(6, map.npcType[map.groupFlags[0][GameScreen.scriptStep]]);
        GameHarness.confirmScript();
        assertEquals(2, (byte) GameHarness.get("partySize"));
        assertEquals(62, GameHarness.stats()[31]);
        assertEquals("寻找三生石", GameHarness.get("questName"));
        assertEquals(1, ((byte[]) GameHarness.get("unlockFlags"))[11]);
        assertEquals(1, GameHarness.itemCounts()[20]);
        assertEquals(200, (short) GameHarness.get("money"));
        // A groupType of -1 is the state the finished opening leaves group 0 in.
        assertEquals(-1, map.groupType[0]);
        assertEquals(1, GameHarness.heroX());
        assertEquals(1, GameHarness.heroY());
    }
}

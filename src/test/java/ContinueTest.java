/*
 * Checks that Continue restores a save made from the game menu and a save made on reaching a
 * stage. It changes values the test controls, saves, changes them again and then continues, so any
 * value that comes back must have come from the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: Continue loads a menu save and a stage-start save. */
public class ContinueTest {
    /**
     * Continue is entry 1, which the cursor only reaches when a save exists.
     */
    private static void continueGame() {
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, (byte) GameHarness.get("titleCursor"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(GameHarness.FIELD, (byte) GameHarness.get("screenState"));
    }

    @Test
    public void menuSaveAndStageStartSaveLoadBack() {
        GameHarness.newGame();
        // Moves the hero from the opening's end at (1, 1) to (2, 2), the position the save must
        // bring back.
        GameHarness.press(GameHarness.RIGHT, GameHarness.DOWN);
        short[] stats = GameHarness.stats();
        GameHarness.set("money", (short) 9999);
        stats[1] = 1234;
        stats[2] = 7;
        stats[30] = 14745;
        GameHarness.itemCounts()[29] = 99;
        ((byte[]) GameHarness.get("equipment"))[4] = 10;
        ((boolean[]) GameHarness.get("flags"))[63] = true;
        // SOFT_LEFT opens the game menu, and its second entry writes the save.
        GameHarness.press(GameHarness.SOFT_LEFT, GameHarness.DOWN, GameHarness.FIRE);
        // Moving again and zeroing money after the save makes the asserts below prove a load.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.set("money", (short) 0);

        continueGame();
        assertEquals(2, GameHarness.heroX());
        assertEquals(2, GameHarness.heroY());
        assertEquals(9999, (short) GameHarness.get("money"));
        assertEquals(1234, stats[1]);
        // The loaded hero comes back with stats[2] equal to stats[1], not the 7 set before saving.
        assertEquals(1234, stats[2]);
        assertEquals(14745, stats[30]);
        assertEquals(62, stats[31]);
        assertEquals(99, GameHarness.itemCounts()[29]);
        // The item from the new game is still there.
        assertEquals(1, GameHarness.itemCounts()[20]);
        assertEquals(10, ((byte[]) GameHarness.get("equipment"))[4]);
        assertTrue(((boolean[]) GameHarness.get("flags"))[63]);
        assertEquals(2, (byte) GameHarness.get("partySize"));
        assertEquals("寻找三生石", GameHarness.get("questName"));
        // the opening, run once, stays done
        assertEquals(-1, ((GameMap[]) GameHarness.get("maps"))[0].groupType[0]);
        assertEquals(-1, (byte) GameHarness.get("activeScript"));

        // Back at (1, 1) so the harness's routes, which start there, line up.
        GameHarness.press(GameHarness.LEFT, GameHarness.UP);
        GameHarness.oldManEvent();
        GameHarness.toStageOne();
        // Moves away from stage 1's start, so continuing back to (1, 1) shows the stage-start save
        // was used.
        GameHarness.press(GameHarness.RIGHT, GameHarness.DOWN);
        continueGame();
        assertEquals(1, (byte) GameHarness.get("stageIndex"));
        assertEquals(1, GameHarness.heroX());
        assertEquals(1, GameHarness.heroY());
        // Flag 1 and stats[5] from the old man's event also come back from that save.
        assertTrue(((boolean[]) GameHarness.get("flags"))[1]);
        assertEquals(27, stats[5]);
    }
}

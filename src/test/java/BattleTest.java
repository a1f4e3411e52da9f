/*
 * Plays through stage 2's battles on the running game. Each step is a key press through
 * GameHarness, with asserts on GameScreen fields read by reflection. The game's random source is
 * replaced with a fixed seed, so the same encounters and outcomes come up on every run. The test
 * then checks an item, a skill, a winning attack, a flight and a loss, then the guard's scripted
 * battle and the save written when stage 3 is entered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 10: battles on stage 2, random and scripted. */
public class BattleTest {
    /**
     * Values match GameHarness's FIELD and BATTLE constants.
     */
    private static byte state() {
        return GameHarness.get("screenState");
    }

    private static byte menuState() {
        return GameHarness.get("battleMenuState");
    }

    /** Walks right and left on the start row until a random encounter begins. */
    private static void meetEnemy() {
        // Pacing across x = 3 keeps the hero on the start row; the 40-step cap makes a missing
        // encounter fail the assert below rather than loop forever.
        for (int i = 0; i < 40 && state() != GameHarness.BATTLE; i++) {
            GameHarness.press(GameHarness.heroX() < 3 ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        assertEquals(GameHarness.BATTLE, state());
        // Random encounters on this stage are expected to bring enemy 1.
        assertEquals(1, (byte) GameHarness.get("enemyId"));
    }

    /** Walks along x, then y, fleeing any battle met on the way. */
    private static void walkTo(int x, int y) {
        // x is matched before y; a battle met on the way is fled with the same RIGHT, FIRE as the
        // flight checked in the test.
        for (int i = 0; i < 40 && (GameHarness.heroX() != x || GameHarness.heroY() != y); i++) {
            if (state() == GameHarness.BATTLE) {
                GameHarness.press(GameHarness.RIGHT, GameHarness.FIRE);
            } else if (GameHarness.heroX() != x) {
                GameHarness.press(GameHarness.heroX() < x ? GameHarness.RIGHT : GameHarness.LEFT);
            } else {
                GameHarness.press(GameHarness.heroY() < y ? GameHarness.DOWN : GameHarness.UP);
            }
        }
        // The last step can itself start a battle, so it is fled here too.
        if (state() == GameHarness.BATTLE) {
            GameHarness.press(GameHarness.RIGHT, GameHarness.FIRE);
        }
    }

    private static void attackUntilOver() {
        // UP, FIRE is the attack; the loop stops at the win's result page (menu state 4) or when
        // the battle screen is left, as a loss does, and 40 rounds bound a battle that never ends.
        for (int i = 0; i < 40 && menuState() != 4 && state() == GameHarness.BATTLE; i++) {
            GameHarness.press(GameHarness.UP, GameHarness.FIRE);
        }
    }

    @Test
    public void commandsWinFleeLossAndTheGuard() throws Exception {
        GameHarness.newGame();
        GameHarness.oldManEvent();
        GameHarness.toStageOne();
        GameHarness.toExit();
        assertEquals(2, (byte) GameHarness.get("stageIndex"));
        // Replaces the game's Random, so the seed fixes the encounters and the turns.
        GameHarness.set("random", new Random(7));
        // The live array, so writes below change the game's own values.
        short[] stats = GameHarness.stats();

        // a random encounter: item, skill and attack
        meetEnemy();
        assertEquals(0, menuState());
        // Set to 10 so the item's effect shows as a known change: 20 afterwards and item 20's
        // count at 0.
        stats[2] = 10;
        GameHarness.press(GameHarness.LEFT, GameHarness.FIRE);
        assertEquals(2, menuState());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, menuState());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(20, stats[2]);
        assertEquals(0, GameHarness.itemCounts()[20]);
        // Using the item spends the turn, so battlerIndex has moved to 1.
        assertEquals(1, (byte) GameHarness.get("battlerIndex"));
        // a win that carries the hero over the next level's threshold
        stats[30] = 20;
        short money = GameHarness.get("money");
        short enemyHp = stats[22];
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(1, menuState());
        GameHarness.press(GameHarness.FIRE);
        // Asserts the skill's effect on stats[14] before the attacks start.
        assertEquals(32, stats[14]);
        assertTrue(stats[22] < enemyHp);
        attackUntilOver();
        assertEquals(4, menuState());
        assertEquals(0, (byte) GameHarness.get("battleResult"));
        assertEquals(25, stats[30]);
        assertEquals(2, stats[0]);
        assertEquals(money + 2, (short) GameHarness.get("money"));
        assertTrue(Arrays.asList((String[]) GameHarness.get("resultLines")).contains("林俊杰升级"));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(GameHarness.FIELD, state());

        // fleeing
        meetEnemy();
        GameHarness.press(GameHarness.RIGHT, GameHarness.FIRE);
        assertEquals(GameHarness.FIELD, state());
        assertEquals(2, (byte) GameHarness.get("battleResult"));

        // a loss leaves the beaten hero on 1 hit point
        meetEnemy();
        // stats[22] at 999 keeps the enemy standing, and stats[2] and stats[12] at 1 let its hits
        // end the battle as a loss.
        stats[22] = 999;
        stats[2] = 1;
        stats[12] = 1;
        attackUntilOver();
        assertEquals(GameHarness.FIELD, state());
        assertEquals(1, (byte) GameHarness.get("battleResult"));
        assertEquals(1, stats[2]);
        assertEquals(1, stats[12]);

        // the guard: his battle won, the exit at (7, 7) opens
        stats[2] = stats[1];
        stats[12] = stats[11];
        walkTo(6, 5);
        // DOWN turns to the guard, the first FIRE marks him and the second confirms his line,
        // which starts the battle.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE);
        assertEquals(GameHarness.BATTLE, state());
        assertEquals(2, (byte) GameHarness.get("enemyId"));
        attackUntilOver();
        assertEquals(0, (byte) GameHarness.get("battleResult"));
        // Leaves the result page; the script that follows the battle then opens the exit and sets
        // flag 10.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.confirmScript();
        GameMap map = ((GameMap[]) GameHarness.get("maps"))[0];
        assertTrue(map.isPassable(7, 7));
        assertTrue(((boolean[]) GameHarness.get("flags"))[10]);
        walkTo(7, 6);
        // Stepping onto (7, 7) leaves the stage and loads stage 3.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitFor("stage 3", () -> (byte) GameHarness.get("stageIndex") == 3);
        // Waits until the stage load and its save are finished before reading the store.
        GameHarness.waitIdle();
        // With false, a missing store raises RecordStoreNotFoundException instead of being
        // created.
        RecordStore save = RecordStore.openRecordStore("xzcSave", false);
        // As with 107 for stage 7 in ErrorPageTest, 103 marks a stage-start save for stage 3.
        assertEquals(103, save.getRecord(1)[0]);
        save.closeRecordStore();
    }
}

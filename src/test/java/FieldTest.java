/*
 * Walks the hero on stage 0's first map and checks position, facing and the view after each key.
 * Then it runs the old man's event and checks its map changes. It also checks that the event's
 * flag stops it from running twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 4 and 5: walking on the field, and an event started by marking a tile. */
public class FieldTest {
    /**
     * Reads the active map's index on every call, so it follows any map change.
     */
    private static GameMap map() {
        return ((GameMap[]) GameHarness.get("maps"))[(byte) GameHarness.get("activeMap")];
    }

    /**
     * In these tests facing is 4 after RIGHT, 2 after UP, 0 after moving left and 6 after DOWN.
     */
    private static void assertHero(int x, int y, int facing) {
        assertEquals("x", x, GameHarness.heroX());
        assertEquals("y", y, GameHarness.heroY());
        assertEquals("facing", facing, GameScreen.heroFacing);
    }

    @Test
    public void walkingBlocksAndViewFollows() {
        GameHarness.newGame();
        // The view is asserted at 3, 3 here and at the hero's cell after his first step.
        assertEquals(3, map().viewX);
        assertEquals(3, map().viewY);
        GameHarness.press(GameHarness.RIGHT);
        assertHero(2, 1, 4);
        assertEquals(2, map().viewX);
        assertEquals(1, map().viewY);
        GameHarness.press(GameHarness.UP);
        assertHero(2, 0, 2);
        // A step off the top edge leaves the hero at y 0, still facing up.
        GameHarness.press(GameHarness.UP);
        assertHero(2, 0, 2);
        // '1' and '9' move left and right, '7' and '3' down and up
        GameHarness.press('1', '1', '1');
        assertHero(0, 0, 0);
        // From (0, 0): '7' goes to (0, 1), '9' to (1, 1), '3' to (1, 0).
        GameHarness.press('7', '9', '3');
        assertHero(1, 0, 2);
        // DOWN goes to (1, 1) and three RIGHTs reach (4, 1).
        GameHarness.press(GameHarness.DOWN, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT);
        assertHero(4, 1, 4);
        // the weapon seller's counter at (5, 1) blocks, but the hero turns to it
        GameHarness.press(GameHarness.RIGHT);
        assertHero(4, 1, 4);
        assertEquals(4, map().viewX);
    }

    @Test
    public void oldMansEventOpensTheWay() {
        GameHarness.newGame();
        GameMap map = map();
        // The rock at (2, 6) blocks before the event.
        assertFalse(map.isPassable(2, 6));
        // From (1, 1): down to (1, 5), right to (6, 5), and the last DOWN only turns him toward
        // the old man.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN,
                GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT,
                GameHarness.DOWN);
        assertHero(6, 5, 6);
        GameHarness.press(GameHarness.FIRE);
        // The first FIRE starts script 3; each further FIRE advances it.
        assertEquals(3, (byte) GameHarness.get("activeScript"));
        GameHarness.press(GameHarness.FIRE);
        // the camera went to the rock, which is gone, the old man changed, and a line shows
        assertEquals(2, map.viewX);
        assertEquals(6, map.viewY);
        assertTrue(map.isPassable(2, 6));
        assertEquals(0, map.objectActive[2]);
        assertEquals(7, map.objectSprite[3]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(-1, (byte) GameHarness.get("activeScript"));
        // The script has moved the hero to (2, 5), and the view follows him there.
        assertHero(2, 5, 6);
        assertEquals(2, map.viewX);
        assertEquals(5, map.viewY);
        assertTrue(((boolean[]) GameHarness.get("flags"))[1]);
        assertEquals(27, GameHarness.stats()[5]);
        // the event runs once: with flag 1 set, marking the old man again does nothing
        GameHarness.press(GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT, GameHarness.RIGHT,
                GameHarness.DOWN, GameHarness.FIRE);
        assertHero(6, 5, 6);
        assertEquals(-1, (byte) GameHarness.get("activeScript"));
        assertEquals(27, GameHarness.stats()[5]);
    }
}

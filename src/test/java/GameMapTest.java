/*
 * Builds a 3x3 map stream byte by byte and loads it into a new GameMap. It checks every parsed
 * part and, by the stream's remaining bytes, that load reads exactly what it should. The pair
 * header is a parameter, so the same bytes test both the pair table and its absence. isPassable is
 * then checked on the same map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** GameMap.load's stream rules and isPassable. */
public class GameMapTest {
    /** A 3x3 map: tiles 1 to 9 row by row, two conditions, three steps, one group, four texts. */
    private static byte[] mapBytes(int pairHeader) {
        // writeBytes on ByteArrayOutputStream needs Java 11 or later.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 3, 3, 0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0 });
        // conditions: type 1 has no param byte; slot tables of 2, 1 and 0 entries
        out.writeBytes(new byte[] { 2, 2, 1, 0, 1, 5, 6, 3, 7, 8 });
        // steps: types 1 and 16 have no param byte
        out.writeBytes(new byte[] { 3, 3, 3, 3, 1, 0, 0, 0, 16, 1, 2, 3, 6, 2, 4, 5, 6 });
        out.writeBytes(new byte[] { 1, 0, 1, 1, 2, 0, 2 });
        // The texts are split at '|', so "ab||c" gives "ab", an empty text and "c".
        byte[] text = "ab||c".getBytes(StandardCharsets.UTF_16BE);
        // The length byte is the UTF-16 byte count, 10 for five characters.
        out.writeBytes(new byte[] { 3, 0, (byte) text.length });
        out.writeBytes(text);
        // For 0x23 the high nibble gives pairGroup 2 and the low nibble pairCount 3, and the six
        // bytes are read as key, value pairs: keys 1, 3, 5 and values 2, 4, 6.
        out.writeBytes(new byte[] { (byte) pairHeader, 1, 2, 3, 4, 5, 6 });
        return out.toByteArray();
    }

    private static String text(GameMap map, int index) {
        // textEnd is inclusive, hence + 1; an empty text has an end one before its start, so
        // substring gives "".
        return map.textData.substring(map.textStart[index], map.textEnd[index] + 1);
    }

    @Test
    public void loadReadsEveryPart() throws Exception {
        GameMap map = new GameMap();
        ByteArrayInputStream in = new ByteArrayInputStream(mapBytes(0x23));
        map.load(in, (byte) 0);
        // Nothing left means load read exactly the stream.
        assertEquals(0, in.available());
        // the nibble toggle carries across row ends
        assertEquals(3, map.tileGrid[2][0]);
        // tileGrid is indexed [x][y]: row 1 starts with tile 4.
        assertEquals(4, map.tileGrid[0][1]);
        assertEquals(9, map.tileGrid[2][2]);
        assertEquals(0, map.itemParam[0]);
        assertEquals(5, map.itemSlotA[0]);
        assertEquals(6, map.itemSlotB[0]);
        assertEquals(7, map.itemParam[1]);
        assertEquals(8, map.itemSlotA[1]);
        assertEquals(16, map.npcType[1]);
        assertEquals(1, map.npcTextIndex[1]);
        assertEquals(3, map.npcSlotB[1]);
        assertEquals(2, map.npcParam[2]);
        assertEquals(4, map.npcTextIndex[2]);
        assertArrayEquals(new byte[] { 0, 2 }, map.groupFlags[0]);
        assertEquals("ab", text(map, 0));
        assertEquals("", text(map, 1));
        assertEquals("c", text(map, 2));
        assertEquals(2, map.pairGroup);
        assertEquals(3, map.pairCount);
        assertArrayEquals(new byte[] { 1, 3, 5 }, map.pairKeys);
        assertArrayEquals(new byte[] { 2, 4, 6 }, map.pairValues);
    }

    @Test
    public void zeroPairHeaderReadsNoPairs() throws Exception {
        GameMap map = new GameMap();
        ByteArrayInputStream in = new ByteArrayInputStream(mapBytes(0));
        map.load(in, (byte) 0);
        // With header 0 the six pair bytes stay unread.
        assertEquals(6, in.available());
        assertEquals(0, map.pairCount);
        assertNull(map.pairKeys);
    }

    @Test
    public void tilesFromSevenAndCellsOffTheMapBlock() throws Exception {
        GameMap map = new GameMap();
        map.load(new ByteArrayInputStream(mapBytes(0)), (byte) 0);
        // Rows hold 1, 2, 3 / 4, 5, 6 / 7, 8, 9, so (2, 1) is tile 6 and passable, while (0, 2) is
        // 7 and (2, 2) is 9.
        assertTrue(map.isPassable(2, 1));
        assertFalse(map.isPassable(0, 2));
        assertFalse(map.isPassable(2, 2));
        // Cells outside 0..2 in either axis are not passable.
        assertFalse(map.isPassable(-1, 0));
        assertFalse(map.isPassable(3, 0));
        assertFalse(map.isPassable(0, 3));
    }
}

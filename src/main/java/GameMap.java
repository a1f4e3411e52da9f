/*
 * Loads one map from a binary stream and draws it in isometric projection, together with the text
 * of any running script. load fills the public tables in stream order and must run before
 * isPassable or drawScene. drawScene calls drawMap unless the current script step is npc type 8,
 * then overlays that step's text. drawMap builds each frame in GameScreen.bufferB. When the view
 * has moved by at most one cell it reuses GameScreen.bufferA, a saved earlier frame, and it tracks
 * that saved frame through GameScreen.cachedMapId, cachedViewX and cachedViewY.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Renders isometric maps and their overlays.
 */
public final class GameMap {
    // Player draw offset (screen position)
    private static final int playerOriginX = 73;
    private static final int playerOriginY = 88;

    private static final int cellPadding = 4;
    private static final int shadowOffset = -17;

    // Clip region for player sprite
    private static final int clipWidth = 22;
    private static final int clipHeight = 30;

    /**
     * This sheet is shared by tiles and map objects, and drawMap uses it with no null check, so it
     * must be assigned before any drawing.
     */
    public static SpriteSheet tileRenderer;

    // Map size
    public byte mapHeight;
    public byte mapWidth;

    // Objects on the map
    public byte objectCount;
    /**
     * drawMap compares this with GameScreen.cachedMapId, so a change of map forces a full redraw.
     */
    byte mapId;
    /**
     * The grid is indexed [x][y] and holds 4-bit values from 0 to 15. The low three bits pick the
     * tile frame, and 7 in those bits means nothing is drawn. For example, 9 draws frame 1 but,
     * being 7 or more, blocks movement.
     */
    public byte[][] tileGrid;
    public byte[] objectX;
    public byte[] objectY;
    public byte[] objectSprite;
    /**
     * An object whose value is zero or less is neither drawn nor checked for overlap with the
     * player.
     */
    public byte[] objectActive;

    // Viewport offset
    public byte viewX;
    /**
     * viewX and viewY name the cell projected to the hero origin; every screen position subtracts
     * them first.
     */
    public byte viewY;

    // Script groups
    public byte groupCount;
    private byte itemCount;
    private byte npcCount;
    private byte textCount;

    public byte[][] groupMembers;
    /**
     * groupFlags[script][step] is an index into the npc tables, and drawScene reads it through
     * GameScreen.instance.activeScript and GameScreen.scriptStep.
     */
    public byte[][] groupFlags;
    public byte[] groupType;

    // Item data
    public byte[] itemType;
    public byte[] npcType;
    public byte[] itemParam;
    public byte[] itemSlotA;
    public byte[] itemSlotB;
    public byte[] itemSlotC;
    public byte[] npcParam;
    public byte[] npcTextIndex;
    public byte[] npcSlotA;
    public byte[] npcSlotB;

    // Text tables
    public String textData;
    /**
     * These are the inclusive character bounds of each '|'-separated segment, so segment k is
     * textData.substring(textStart[k], textEnd[k] + 1).
     */
    public short[] textStart;
    public short[] textEnd;

    public byte pairCount;
    public byte pairGroup;
    public byte[] pairKeys;
    public byte[] pairValues;

    /**
     * Each of these holds a label and the milliseconds that the drawMap phase setting it took.
     */
    static String drawBufferLog = "0";
    static String drawTiledLog = "0";
    static String drawObjectLog = "0";
    static String saveBufferLog = "0";
    static String drawPeopleLog = "0";
    static String drawScreenLog = "0";


    /**
     * Reads the stream in a fixed order, and a stream that ends early throws EOFException. Every
     * count is a signed byte, so a count byte above 127 reads as negative and makes the array
     * allocation throw.
     */
    public void load(InputStream map, byte mapId) throws IOException {
        this.mapId = mapId;
        DataInputStream in = new DataInputStream(map);

        // Read dimensions + tiles
        mapWidth = in.readByte();
        mapHeight = in.readByte();

        tileGrid = new byte[mapWidth][mapHeight];
        // Tiles are packed two per byte, rounded up: a 5 by 3 map has 15 tiles and needs (15 + 1)
        // >> 1 = 8 bytes.
        byte[] packed = new byte[(mapWidth * mapHeight + 1 >> 1)];

        in.readFully(packed);

        int idx = 0;
        boolean hi = true;

        // Tiles are stored row by row, high nibble first, and idx advances only after a low
        // nibble. So packed[0] = 0x3A gives tile 3 at (0,0) and tile 10 at (1,0). Because hi
        // carries across rows, a row may begin in the middle of a byte.
        for (byte y = 0; y < mapHeight; y++) {
            for (byte x = 0; x < mapWidth; x++) {
                if (hi) {
                    tileGrid[x][y] = (byte) (packed[idx] >>> 4 & 0xF);
                } else {
                    tileGrid[x][y] = (byte) (packed[idx] & 0xF);
                }

                hi = !hi;
                if (hi) idx++;
            }
        }

        // Read objects
        objectCount = in.readByte();

        objectX = new byte[objectCount];
        objectY = new byte[objectCount];
        objectSprite = new byte[objectCount];
        objectActive = new byte[objectCount];

        for (int i = 0; i < objectCount; i++) {
            objectX[i] = in.readByte();
            objectY[i] = in.readByte();
            objectSprite[i] = in.readByte();
            objectActive[i] = in.readByte();
        }

        // Items and slots
        itemCount = in.readByte();

        byte slotACount = in.readByte();
        byte slotBCount = in.readByte();
        byte slotCCount = in.readByte();

        itemType = new byte[itemCount];
        itemParam = new byte[itemCount];
        itemSlotA = new byte[slotACount];
        itemSlotB = new byte[slotBCount];
        itemSlotC = new byte[slotCCount];

        for (byte i = 0; i < itemCount; i++) {
            itemType[i] = in.readByte();

            // A type 1 record has no parameter byte, so its itemParam stays zero.
            if (itemType[i] != 1) {
                itemParam[i] = in.readByte();
            }

            // The slot arrays can be shorter than the item list, and record i carries a slot byte
            // only while i is below that slot's count. Each record is therefore laid out as type,
            // optional parameter, then A, B and C.
            if (i < slotACount) itemSlotA[i] = in.readByte();
            if (i < slotBCount) itemSlotB[i] = in.readByte();
            if (i < slotCCount) itemSlotC[i] = in.readByte();
        }

        // NPC list
        npcCount = in.readByte();

        byte npcTextSlots = in.readByte();
        byte npcSlotACount = in.readByte();
        byte npcSlotBCount = in.readByte();

        npcType = new byte[npcCount];
        npcParam = new byte[npcCount];
        npcTextIndex = new byte[npcTextSlots];
        npcSlotA = new byte[npcSlotACount];
        npcSlotB = new byte[npcSlotBCount];

        for (byte i = 0; i < npcCount; i++) {
            npcType[i] = in.readByte();

            // Types 1 and 16 have no parameter byte; the per-record layout otherwise matches the
            // items above.
            if (npcType[i] != 1 && npcType[i] != 16) {
                npcParam[i] = in.readByte();
            }

            if (i < npcTextSlots) npcTextIndex[i] = in.readByte();
            if (i < npcSlotACount) npcSlotA[i] = in.readByte();
            if (i < npcSlotBCount) npcSlotB[i] = in.readByte();
        }

        // Script groups
        groupCount = in.readByte();
        groupMembers = new byte[groupCount][];
        groupFlags = new byte[groupCount][];
        groupType = new byte[groupCount];

        for (byte i = 0; i < groupCount; i++) {
            // Each group is laid out as a type byte, a member count and the members, then a flag
            // count and the flags.
            groupType[i] = in.readByte();
            byte len = in.readByte();

            groupMembers[i] = new byte[len];
            for (byte j = 0; j < len; j++) {
                groupMembers[i][j] = in.readByte();
            }

            len = in.readByte();
            groupFlags[i] = new byte[len];

            for (byte j = 0; j < len; j++) {
                groupFlags[i][j] = in.readByte();
            }
        }

        // Text block
        textCount = in.readByte();
        // The text length is an unsigned big-endian 16-bit byte count, with two bytes per
        // character.
        int textBytes = (in.readUnsignedByte() << 8) + in.readUnsignedByte();

        // There is one more entry than textCount because the segment after the last '|' also gets
        // bounds.
        textStart = new short[textCount + 1];
        textEnd = new short[textCount + 1];

        byte[] raw = new byte[textBytes];
        in.readFully(raw);

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < textBytes; i += 2) {
            // Each character is read big-endian. raw[i] is signed, but the cast to char keeps only
            // the low 16 bits, so a high byte of 0x80 or more still gives the right character.
            sb.append((char) ((raw[i] << 8) + (raw[i + 1] & 0xFF)));
        }

        textData = new String(sb);

        byte idxText = 0;
        short last = -1;

        // For example, the text "ab|c" gives segment 0 as 0..1 and segment 1 as 3..3. Two bars in
        // a row give an empty segment whose end is one below its start.
        for (short c = 0; c < (textBytes >> 1); c++) {
            if (sb.charAt(c) == '|') {
                textStart[idxText] = (short) (last + 1);
                textEnd[idxText] = (short) (c - 1);

                idxText++;
                last = c;
            }
        }

        // This closes the final segment, which runs to the last character.
        textStart[idxText] = (short) (last + 1);
        textEnd[idxText] = (short) ((textBytes >> 1) - 1);

        // Optional pair data
        pairCount = in.readByte();

        if (pairCount > 0) {
            // The high nibble is the group and the low nibble the count, so 0x23 gives group 2
            // with three key/value pairs. A byte with its top bit set reads as negative and, like
            // zero, skips the block.
            pairGroup = (byte) (pairCount >> 4);
            pairCount = (byte) (pairCount & 0xF);

            pairKeys = new byte[pairCount];
            pairValues = new byte[pairCount];

            for (byte i = 0; i < pairCount; i++) {
                pairKeys[i] = in.readByte();
                pairValues[i] = in.readByte();
            }
        }
    }

    public boolean isPassable(int x, int y) {
        // A cell outside the grid is never passable; inside the grid, only values 0 to 6 are.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return tileGrid[x][y] < 7;
        }

        return false;
    }

    /**
     * Draws the tiles, objects and player into GameScreen.bufferB, then shows the result on g. dir
     * is the player's sprite frame, and the values 1, 3, 5 and 7 also choose a half-cell map
     * offset.
     */
    private void drawMap(Graphics g, int dir, int px, int py) {
        // Hero base position
        byte heroX = playerOriginX;
        byte heroY = playerOriginY;

        boolean redraw = false;

        // redraw is true while the hero stays on its previous cell. Otherwise the origin 73,88
        // shifts by half a cell: dir 1 adds (-8,-4), dir 3 adds (8,-4), dir 5 adds (8,4) and dir 7
        // adds (-8,4).
        if (GameScreen.lastHeroX == px && GameScreen.lastHeroY == py) {
            redraw = true;
        } else {
            heroX = (byte) (heroX + (dir == 1 || dir == 7 ? -8 : 0) + (dir == 3 || dir == 5 ? 8 : 0));
            heroY = (byte) (heroY + (dir == 1 || dir == 3 ? -4 : 0) + (dir == 7 || dir == 5 ? 4 : 0));
        }

        long t1 = System.currentTimeMillis();
        Graphics off = GameScreen.bufferB.getGraphics();

        off.setColor(0);
        off.fillRect(0, 0, 240, 320);

        // A full redraw happens when there is no cached image, when the map changed, or when the
        // view is more than one cell from the cached view.
        boolean needFull = GameScreen.bufferA == null
                || GameScreen.cachedMapId != mapId
                || Math.abs(GameScreen.cachedViewX - viewX)
                + Math.abs(GameScreen.cachedViewY - viewY) > 1;

        // For example, with the cache at view (5,5) and the view now at (6,6), the distance is 2,
        // so everything is drawn again; a view of (6,5) takes the shifting path instead.
        if (needFull) {
            // Draw tiles
            for (byte x = 0; x < mapWidth; x++) {
                for (byte y = 0; y < mapHeight; y++) {
                    if ((tileGrid[x][y] & 7) != 7) {
                        // In this isometric projection, one cell along x moves 16 pixels right and
                        // 8 down, and one cell along y moves 16 left and 8 down. So cell (viewX+1,
                        // viewY+1) lands 16 pixels straight below the origin.
                        tileRenderer.drawFrame(
                                off,
                                tileGrid[x][y] & 7,
                                heroX + (x - viewX << 4) - (y - viewY << 4),
                                heroY + (x - viewX << 3) + (y - viewY << 3)
                        );
                    }
                }
            }

            // Draw objects
            for (byte i = 0; i < objectCount; i++) {
                // Objects are drawn after all tiles and in array order, so a later object covers
                // an earlier one.
                if (objectActive[i] <= 0) continue;

                tileRenderer.drawFrame(
                        off,
                        objectSprite[i],
                        heroX + (objectX[i] - viewX << 4) - (objectY[i] - viewY << 4),
                        heroY + (objectX[i] - viewX << 3) + (objectY[i] - viewY << 3)
                );
            }
        } else {
            // Smooth scrolling path
            int dx, dy;

            dx = 0;
            dy = 0;

            // This is the pixel shift that carries the saved image from its own view to the
            // current one; cachedViewX one above viewX gives sx 16 and sy 8. The half-step offset
            // is added only while moving, and since the distance is at most one cell, the total
            // fits in a byte.
            byte sx = (byte) ((GameScreen.cachedViewX - viewX << 4) - (GameScreen.cachedViewY - viewY << 4));
            byte sy = (byte) ((GameScreen.cachedViewX - viewX << 3) + (GameScreen.cachedViewY - viewY << 3));

            if (!redraw) {
                sx = (byte) (sx - (dir == 1 ? 8 : 0) - (dir == 7 ? 8 : 0) + (dir == 3 ? 8 : 0) + (dir == 5 ? 8 : 0));
                sy = (byte) (sy - (dir == 1 ? 4 : 0) + (dir == 7 ? 4 : 0) - (dir == 3 ? 4 : 0) + (dir == 5 ? 4 : 0));
            }

            off.setColor(0);
            off.fillRect(0, 0, 240, 320);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            off.drawImage(GameScreen.bufferA, sx, sy, 20);

            drawBufferLog = new StringBuffer().append("drawBufG: ")
                    .append(System.currentTimeMillis() - t1).toString();

            t1 = System.currentTimeMillis();

            // With no shift the copied image already covers the whole map, so only a shifted copy
            // needs its exposed tiles drawn. A tile is skipped when its position falls in the part
            // that the copy still covers, and the view coordinate that changed decides which part
            // that is.
            if (sx != 0 || sy != 0) {
                for (byte x = 0; x < mapWidth; x++) {
                    for (byte y = 0; y < mapHeight; y++) {
                        if ((tileGrid[x][y] & 7) != 7) {
                            short tx = (short) (heroX + (x - viewX << 4) - (y - viewY << 4));
                            short ty = (short) (heroY + (x - viewX << 3) + (y - viewY << 3));

                            // Only tiles outside the area still covered by the shifted buffer are drawn
                            if (!(GameScreen.cachedViewX > viewX && tx >= 16 && ty >= 8
                                    || GameScreen.cachedViewY < viewY && tx >= 16 && ty < 182
                                    || GameScreen.cachedViewX < viewX && tx < 137 && ty < 182
                                    || GameScreen.cachedViewY > viewY && tx < 137 && ty >= 8)) {
                                tileRenderer.drawFrame(off, tileGrid[x][y] & 7, tx, ty);
                            }
                        }
                    }
                }
            }

            drawTiledLog = new StringBuffer().append("drawTiled: ")
                    .append(System.currentTimeMillis() - t1).toString();
            t1 = System.currentTimeMillis();

            boolean drawnSome = false;

            // Objects are drawn again only when the view or the map differs from the cache.
            if (GameScreen.cachedViewX != viewX
                    || GameScreen.cachedViewY != viewY
                    || GameScreen.cachedMapId != mapId) {
                for (byte i = 0; i < objectCount; i++) {
                    if (objectActive[i] <= 0) continue;

                    short ox = (short) (heroX + (objectX[i] - viewX) * 16 - (objectY[i] - viewY) * 16);
                    short oy = (short) (heroY + (objectX[i] - viewX) * 8 + (objectY[i] - viewY) * 8);

                    // Before any object has been drawn, an object is skipped if the isWithin test
                    // for the side kept from the copy is true. Once one object is drawn, drawnSome
                    // makes every later one draw too, so later objects still paint over it.
                    boolean skip = !drawnSome
                            && (GameScreen.cachedViewX > viewX && tileRenderer.isWithin(objectSprite[i], ox, oy, 16, 8, 175, 207)
                            || GameScreen.cachedViewY < viewY && tileRenderer.isWithin(objectSprite[i], ox, oy, 16, 0, 175, 191)
                            || GameScreen.cachedViewX < viewX && tileRenderer.isWithin(objectSprite[i], ox, oy, 0, 0, 145, 191)
                            || GameScreen.cachedViewY > viewY && tileRenderer.isWithin(objectSprite[i], ox, oy, 0, 8, 145, 207));

                    if (!skip) {
                        tileRenderer.drawFrame(off, objectSprite[i], ox, oy);
                        drawnSome = true;
                    }
                }
            }
        }

        // Update cached screen
        if (redraw
                && (GameScreen.cachedViewX != viewX
                || GameScreen.cachedViewY != viewY
                || GameScreen.cachedMapId != mapId)) {
            // A frame becomes the new cache only if the hero is standing still and the view or map
            // has changed. It is shown on g, then copied into bufferA before the player is drawn,
            // so the saved copy holds no player sprite.
            GameScreen.cachedMapId = mapId;
            GameScreen.cachedViewX = viewX;
            GameScreen.cachedViewY = viewY;
            g.drawImage(GameScreen.bufferB, 0, 0, 20);

            drawObjectLog = new StringBuffer().append("drawObject: ")
                    .append(System.currentTimeMillis() - t1).toString();

            t1 = System.currentTimeMillis();

            GameScreen.bufferA.getGraphics().drawImage(GameScreen.bufferB, 0, 0, 20);

            saveBufferLog = new StringBuffer().append("Save SB: ")
                    .append(System.currentTimeMillis() - t1).toString();

            t1 = System.currentTimeMillis();
        }

        // Draw player
        if (px >= 0 && py >= 0 && px < mapWidth && py < mapHeight
                && dir < 8) {
            // The player is placed from the fixed origin 73,88 rather than from heroX and heroY,
            // so it stays put while the map takes the half-step offset.
            GameScreen.uiSprites.drawFrame(off, dir,
                    playerOriginX + (px - viewX << 4) - (py - viewY << 4),
                    playerOriginY + (px - viewX << 3) + (py - viewY << 3));

            // This fixed 22 by 30 clip matches clipWidth and clipHeight. Objects drawn again
            // inside it can cover parts of the player.
            off.setClip(77, 71, 22, 30);

            for (byte i = 0; i < objectCount; i++) {
                if (objectActive[i] <= 0) continue;
                // An object is kept only if both of its coordinates are at least those of the
                // current or the previous hero cell. With the hero at (3,4), an object at (3,5)
                // passes, but one at (2,5) passes only if the previous cell allows it.
                if (!(px <= objectX[i] && py <= objectY[i])
                        && !(GameScreen.lastHeroX <= objectX[i] && GameScreen.lastHeroY <= objectY[i])) {
                    continue;
                }

                // Objects standing on either hero cell are not redrawn over the player.
                if (px == objectX[i] && py == objectY[i]) continue;
                if (GameScreen.lastHeroX == objectX[i] && GameScreen.lastHeroY == objectY[i]) continue;

                // An object is redrawn only if its sprite overlaps the player's 22 by 30
                // rectangle, which is projected from the player cell.
                if (!tileRenderer.overlaps(
                        objectSprite[i],
                        heroX + (objectX[i] - viewX << 4) - (objectY[i] - viewY << 4),
                        heroY + (objectX[i] - viewX << 3) + (objectY[i] - viewY << 3),

                        77 + (px - viewX << 4) - (py - viewY << 4),
                        71 + (px - viewX << 3) + (py - viewY << 3),

                        77 + clipWidth - 1 + (px - viewX << 4) - (py - viewY << 4),
                        71 + clipHeight - 1 + (px - viewX << 3) + (py - viewY << 3)
                )) {
                    continue;
                }

                tileRenderer.drawFrame(
                        off,
                        objectSprite[i],
                        heroX + (objectX[i] - viewX << 4) - (objectY[i] - viewY << 4),
                        heroY + (objectX[i] - viewX << 3) + (objectY[i] - viewY << 3)
                );
            }

            // The full-screen clip is restored so that later drawing on bufferB is not cut off.
            off.setClip(0, 0, 240, 320);
        }

        drawPeopleLog = new StringBuffer().append("draw People: ")
                .append(System.currentTimeMillis() - t1).toString();

        t1 = System.currentTimeMillis();

        // This presents the finished frame, player included.
        g.drawImage(GameScreen.bufferB, 0, 0, 20);

        drawScreenLog = new StringBuffer().append("draw Screen: ")
                .append(System.currentTimeMillis() - t1).toString();

        t1 = System.currentTimeMillis();
    }

    /**
     * Draws a frame as the map followed by the current script step's text. An activeScript of -1
     * means no script is running, so only the map is drawn; a step of npc type 8 replaces the map
     * with a black text screen.
     */
    public void drawScene(Graphics g, int dir, int px, int py) {
        if (GameScreen.instance.activeScript == -1
                || npcType[groupFlags[GameScreen.instance.activeScript][GameScreen.scriptStep]] != 8) {
            drawMap(g, dir, px, py);
        }

        if (GameScreen.instance.activeScript == -1) return;

        // The current step resolves to an index into the npc tables.
        byte idx = groupFlags[GameScreen.instance.activeScript][GameScreen.scriptStep];

        switch (npcType[idx]) {
            // This is a dialogue box whose text comes from npcTextIndex; an npcParam of 1 or 2
            // puts a fixed speaker label in front of it.
            case 6: {
                int topOffset = 150;
                byte textIndex = npcTextIndex[idx];
                String info = textData.substring(textStart[textIndex], textEnd[textIndex] + 1);

                if (npcParam[idx] == 1) {
                    info = new StringBuffer(info).insert(0, "\u6797\u4fca\u6770\uff1a").toString();
                }
                if (npcParam[idx] == 2) {
                    info = new StringBuffer(info).insert(0, "\u674e\u68a6\uff1a").toString();
                }

                GameScreen.drawPanel(g, 1, 1 + topOffset, 174, 206, true);

                // Each page holds 2 * charUnit characters shown as two lines. With charUnit 10 and
                // subIndex 1, the page is characters 20 to 39, and the lines are 20 to 29 and 30
                // to 39.
                int start = GameScreen.subIndex * GameScreen.charUnit * 2;
                int end = start + (GameScreen.charUnit << 1);

                // The last page is cut off at the end of the text.
                if (end >= info.length()) end = info.length();

                String line = info.substring(start, end);

                g.setColor(ColorPalette.colorText);

                // x centres charUnit wide characters within 176 pixels. y centres two lines plus a
                // quarter-line gap between topOffset and 208: with a font height of 16, that is
                // (208 - 150 - 32 - 4) >> 1 = 11, so y is 161 and the second line is at 181.
                if (line.length() <= GameScreen.charUnit) {
                    g.drawString(
                            line,
                            176 - GameScreen.charUnit * GameScreen.font.charWidth('中') >> 1,
                            ((208 - topOffset - 2 * GameScreen.font.getHeight()
                                    - (GameScreen.font.getHeight() >> 2)) >> 1)
                                    + topOffset,
                            Graphics.TOP | Graphics.LEFT
                    );
                } else {
                    g.drawString(
                            line.substring(0, GameScreen.charUnit),
                            176 - GameScreen.charUnit * GameScreen.font.charWidth('中') >> 1,
                            ((208 - topOffset - 2 * GameScreen.font.getHeight()
                                    - (GameScreen.font.getHeight() >> 2)) >> 1)
                                    + topOffset,
                            Graphics.TOP | Graphics.LEFT
                    );

                    g.drawString(
                            line.substring(GameScreen.charUnit, line.length()),
                            176 - GameScreen.charUnit * GameScreen.font.charWidth('中') >> 1,
                            ((208 - topOffset - 2 * GameScreen.font.getHeight()
                                    - (GameScreen.font.getHeight() >> 2)) >> 1)
                                    + topOffset
                                    + GameScreen.font.getHeight()
                                    + (GameScreen.font.getHeight() >> 2),
                            Graphics.TOP | Graphics.LEFT
                    );
                }

                // On the first page, the text up to and including the first '：' is drawn again in
                // green over the same spot. With no such character, indexOf gives -1 and the
                // string drawn is empty.
                if (GameScreen.subIndex == 0) {
                    g.setColor(ColorPalette.colorGreen);

                    g.drawString(
                            line.substring(0, line.indexOf("：") + 1),
                            176 - GameScreen.charUnit * GameScreen.font.charWidth('中') >> 1,
                            ((208 - topOffset - 2 * GameScreen.font.getHeight()
                                    - (GameScreen.font.getHeight() >> 2)) >> 1)
                                    + topOffset,
                            Graphics.TOP | Graphics.LEFT
                    );
                }

                break;
            }

            case 7: {
                // For this type, npcParam itself is the text index.
                byte textIndex = npcParam[idx];
                String info = textData.substring(textStart[textIndex], textEnd[textIndex] + 1);

                GameScreen.drawCenterText(g, info);
                break;
            }

            case 8: {
                byte textIndex = npcParam[idx];
                String info = textData.substring(textStart[textIndex], textEnd[textIndex] + 1);

                // The screen is cleared to black, and the text is placed by its baseline and
                // horizontal centre.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(ColorPalette.colorWhite);
                g.drawString(info, 88, 104, Graphics.BASELINE | Graphics.HCENTER);
                break;
            }

        }
    }

}

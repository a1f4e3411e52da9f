/*
 * Parses a packed sprite sheet and draws its frames. The constructor reads the frame table, then
 * the PNG from the same stream, so the table must be fully read before the image. Each frame is
 * drawn either from its own cut image or, when that slot is null, straight from a region of the
 * sheet image, so cutFrame and dropFrame trade memory for speed without changing what is drawn.
 * drawFrame adds the frame's offset and skips frames whose box misses the screen, using the same
 * box arithmetic as isWithin and overlaps.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image. The stream holds an unsigned frame count, then per frame six shorts
 * (x, y, width, height in the image, then the draw offset x and y), then the PNG itself.
 */
public final class SpriteSheet {
    /**
     * The last sheet of kind 1 that was read; after loadStage it is the stage's battle sheet.
     */
    static SpriteSheet sheetCache;

    /**
     * The whole decoded PNG, kept for the object's lifetime so drawSprite can fall back to it and
     * cutFrame can cut again after dropFrame.
     */
    private final Image image;
    /**
     * One slot per frame, null until cutFrame fills it and again after dropFrame; its length is
     * the count byte, 0 to 255.
     */
    private final Image[] frames;
    /**
     * Source rectangle of each frame in image; these four arrays and the two offset arrays share
     * one index per frame.
     */
    private final short[] frameX;
    private final short[] frameY;
    private final short[] frameWidth;
    private final short[] frameHeight;
    /**
     * Added to the draw point by drawFrame, isWithin and overlaps, but never by drawSprite.
     */
    private final short[] offsetX;
    private final short[] offsetY;
    /**
     * The screen size that drawFrame clips against, as 0..width-1 by 0..height-1.
     */
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Kind 1 cuts every frame at once and becomes sheetCache; kind 0 cuts a frame only when
     * cutFrame asks for it. width and height are the screen that drawFrame clips against.
     */
    public SpriteSheet(int kind, InputStream in, int width, int height) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Read unsigned, so a count byte at or above 128 still gives a positive size; a count of 0
        // gives empty arrays, and the PNG is still read.
        int count = data.readUnsignedByte();
        frames = new Image[count];
        frameX = new short[count];
        frameY = new short[count];
        frameWidth = new short[count];
        frameHeight = new short[count];
        offsetX = new short[count];
        offsetY = new short[count];
        for (int i = 0; i < count; i++) {
            // readShort reads big-endian signed values, so negative offsets can be stored.
            frameX[i] = data.readShort();
            frameY[i] = data.readShort();
            frameWidth[i] = data.readShort();
            frameHeight[i] = data.readShort();
            offsetX[i] = data.readShort();
            offsetY[i] = data.readShort();
        }
        // Reads the rest of the stream as the PNG, which is why every table entry must be read
        // first.
        image = Image.createImage(data);
        screenWidth = width;
        screenHeight = height;
        // Any kind other than 1 behaves as kind 0: nothing is cut and sheetCache keeps its old
        // value.
        if (kind == 1) {
            for (int i = 0; i < count; i++) {
                // Cutting needs image, so this loop must follow the createImage call.
                cutFrame(i);
            }
            // Assigned only after every frame is cut.
            sheetCache = this;
        }
    }

    /**
     * Returns null for a frame that was never cut or was dropped.
     */
    public Image getImage(int frame) {
        return frames[frame];
    }

    public int countFrames() {
        return frames.length;
    }

    /**
     * Drops the cut image of a frame; drawing it then reads the sheet's image directly.
     */
    public void dropFrame(int frame) {
        frames[frame] = null;
    }

    public void cutFrame(int frame) {
        // MIDP's region form of createImage throws IllegalArgumentException when the rectangle
        // falls outside the sheet image.
        frames[frame] = Image.createImage(image, frameX[frame], frameY[frame], frameWidth[frame],
                frameHeight[frame], Sprite.TRANS_NONE);
    }

    /**
     * Draws the frame with its top-left at (x + offsetX, y + offsetY), or nothing when that box
     * lies wholly off the screen.
     */
    public void drawFrame(Graphics g, int frame, int x, int y) {
        // Example: a 16-wide frame with offsetX -8 drawn at x = -10 spans -18..-3, whose right
        // edge is below 0, so nothing is drawn.
        if (overlaps(frame, x, y, 0, 0, screenWidth - 1, screenHeight - 1)) {
            // The offset is added here because drawSprite ignores it; the anchor is fixed to
            // top-left and the frame is never mirrored.
            drawSprite(g, frame, x + offsetX[frame], y + offsetY[frame], Graphics.TOP | Graphics.LEFT, false);
        }
    }

    public void drawSprite(Graphics g, int frame, int x, int y) {
        drawSprite(g, frame, x, y, Graphics.TOP | Graphics.LEFT, false);
    }

    /**
     * Places the frame at (x, y) by the Graphics anchor, ignoring its offset.
     */
    public void drawSprite(Graphics g, int frame, int x, int y, int anchor, boolean mirror) {
        // The anchor applies to the transformed region, so a mirrored frame still occupies the
        // same box.
        int transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        if (frames[frame] != null) {
            // A cut image holds only the frame, so its region starts at (0, 0).
            g.drawRegion(frames[frame], 0, 0, frameWidth[frame], frameHeight[frame], transform, x, y, anchor);
        } else {
            // Same pixels taken directly from the sheet, so dropping a frame changes memory use,
            // not the picture.
            g.drawRegion(image, frameX[frame], frameY[frame], frameWidth[frame], frameHeight[frame],
                    transform, x, y, anchor);
        }
    }

    /**
     * True when the frame's box, offset included, lies wholly inside left..right by top..bottom,
     * all edges inclusive.
     */
    public boolean isWithin(int frame, int x, int y, int left, int top, int right, int bottom) {
        int boxLeft = x + offsetX[frame];
        int boxTop = y + offsetY[frame];
        // Example: a 16-wide box at left 0 ends at 15, so it fits a region whose right edge is 15
        // but not 14.
        return boxLeft >= left && boxTop >= top
                && boxLeft + frameWidth[frame] - 1 <= right
                && boxTop + frameHeight[frame] - 1 <= bottom;
    }

    /**
     * True when the frame's box, offset included, shares at least one pixel with left..right by
     * top..bottom, all edges inclusive.
     */
    public boolean overlaps(int frame, int x, int y, int left, int top, int right, int bottom) {
        int boxLeft = x + offsetX[frame];
        int boxTop = y + offsetY[frame];
        // Example: a box at left 10, 4 wide, ends at 13, so it overlaps a region starting at 13 by
        // one column.
        return boxLeft <= right && boxTop <= bottom
                && boxLeft + frameWidth[frame] - 1 >= left
                && boxTop + frameHeight[frame] - 1 >= top;
    }
}

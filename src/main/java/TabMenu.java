/*
 * Draws a row of tabs across the top of a panel and tracks which one is selected. setup must run
 * first, because paint and moveSelection read the static labels, icons and layout it stores.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Simple horizontal tab menu renderer.
 */
public class TabMenu implements ColorPalette {
    private static String[] labels;
    private static int[] icons;
    public static int selectedIndex;
    private static int mode;
    private static int itemWidth;
    private static int startX;

    public static void setup(int mType, String[] items, int[] iconIds, int totalWidth) {
        mode = mType;
        labels = items;
        icons = iconIds;
        selectedIndex = 0;

        int textWidth = GameScreen.font.stringWidth(items[0]);
        // Every label is spaced as if it were as wide as the first, with equal gaps at both ends.
        // With panelWidth 176, three labels of width 24 give (176 - 6 - 72) / 4 = 24, so startX is
        // 27 and itemWidth 48.
        int spacing = (GameScreen.panelWidth - 6 - textWidth * items.length) / (items.length + 1);
        startX = spacing + 3;
        itemWidth = textWidth + spacing;
    }

    public static void paint(Graphics g, boolean drawBackground) {
        int panelWidth = GameScreen.panelWidth;
        int panelHeight = GameScreen.panelHeight;

        if (drawBackground) {
            // Full-screen mode overwrites startX and itemWidth, and the new values stay in place
            // for later calls until setup runs again.
            panelWidth = 240;
            panelHeight = 320;
            startX = 15;
            itemWidth = 60;
        }

        GameScreen.drawPanel(g, 0, 0, panelWidth, panelHeight, true);
        g.setColor(colorLine);
        g.drawLine(1, 8 + GameScreen.fontHeight, panelWidth - 2, 8 + GameScreen.fontHeight);

        for (int i = 0; i < labels.length; i++) {
            // Mode 0 shows every label as text, with the selected one green and one pixel higher.
            // Other modes show only the selected label as text and the rest as icon frames.
            if (mode == 0) {
                int textY;
                int color;
                if (selectedIndex == i) {
                    textY = 5;
                    color = colorGreen;
                } else {
                    textY = 6;
                    color = colorText;
                }
                g.setColor(color);
                g.drawString(labels[i], startX + i * itemWidth, textY, Graphics.TOP | Graphics.LEFT);
            } else {
                if (selectedIndex == i) {
                    g.drawString(labels[i], startX + i * itemWidth, 6, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameScreen.uiSprites.drawFrame(g, icons[i], startX + i * itemWidth, 5);
                }
            }
        }
    }

    /**
     * Code 2 decrements the selection and code 5 increments it, within bounds; the result is true
     * only when the selection changed.
     */
    public static boolean moveSelection(int direction) {
        if (direction == 2 && selectedIndex > 0) {
            selectedIndex--;
            return true;
        }
        if (direction == 5 && selectedIndex < labels.length - 1) {
            selectedIndex++;
            return true;
        }
        return false;
    }
}

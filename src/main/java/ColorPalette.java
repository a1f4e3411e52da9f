/**
 * Shared color and layout constants for the UI.
 */
public interface ColorPalette {
    /**
     * Each color is a packed 0xRRGGBB int, the form Graphics.setColor takes; TabMenu implements
     * this interface so that it can use colorLine, colorGreen and colorText without a prefix.
     */
    public static final int colorShadow = 12044025;
    public static final int colorLine = 7768524;
    public static final int colorText = 2829099;
    public static final int colorGray = 10066329;
    public static final int colorWhite = 16777215;
    public static final int colorPanel = 15199479;
    public static final int colorDark = 4874413;
    public static final int colorGreen = 3096770;

    public static final int shiftSmall = -6;
    public static final int shiftLarge = -7;

    /**
     * These are the screen size in pixels; the drawing code uses the same 240 by 320 as literals.
     */
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;

    public static final boolean enabled = true;
}

import javax.microedition.lcdui.Font;

public final class Fonts {

    /**
     * 0x20, 0 and 8 are the MIDP constants for a monospace face, plain style and small size.
     */
    public static final Font font = Font.getFont(0x20, 0, 8);

    public static byte fontHeight = 0;

    public static byte spacing = 0;

    static {
        fontHeight = (byte)font.getHeight();
        spacing = 5;
    }
}

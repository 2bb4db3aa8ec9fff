/*
 * Shares one small monospace font, together with its pixel height and a fixed spacing of 5, both
 * set once when the class loads.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {

    public static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static byte fontHeight = 0;

    public static byte spacing = 0;

    static {
        fontHeight = (byte)font.getHeight();
        spacing = 5;
    }
}

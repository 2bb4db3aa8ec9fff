import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. The stream holds the glyph height, the line height, the first character and
 * the number of glyphs (one byte each), each glyph's width in pixels, then an int length and a
 * PNG strip with the glyphs side by side, already in the colour the text shows in. A character
 * outside the range is drawn as the first glyph, a space.
 */
public final class FontData
{
    public int height;

    public int lineHeight;

    private int firstChar;

    private byte[] widths;

    private int[] offsets;

    private Image glyphs;

    public FontData(DataInputStream in) throws Exception
    {
        height = in.readByte();
        lineHeight = in.readByte();
        firstChar = in.readUnsignedByte();
        int count = in.readUnsignedByte();
        widths = new byte[count];
        in.readFully(widths);
        offsets = new int[count];
        // Offsets are running sums of the widths, since glyphs sit side by side in the strip.
        // Widths 4, 4, 4 give offsets 0, 4, 8.
        for (int i = 1; i < count; i++)
        {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        glyphs = Image.createImage(png, 0, png.length);
        // The constructor closes the stream, so the caller cannot read anything after the font
        // from it.
        in.close();
    }

    private int glyphIndex(char c)
    {
        int index = c - firstChar;
        return index < 0 || index >= widths.length ? 0 : index;
    }

    public final int charWidth(char c)
    {
        return widths[glyphIndex(c)];
    }

    public final int substringWidth(String s, int start, int end)
    {
        int width = 0;
        for (int i = start; i < end; i++)
        {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    // Draws one glyph with its top left corner at x, y; returns its width.
    public final int drawChar(Graphics g, char c, int x, int y)
    {
        int index = glyphIndex(c);
        g.drawRegion(glyphs, offsets[index], 0, widths[index], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        return widths[index];
    }
}

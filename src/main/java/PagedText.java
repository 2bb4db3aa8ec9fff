import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text laid out in the bitmap font in lines no wider than the box, shown one page at a time.
 * A line ends at '\n', or at the last space that still fits; a word wider than the box is cut
 * where it overflows. A page holds as many lines as the box height takes.
 */
public final class PagedText
{
    public int[] lineStarts;

    public int pageTotal;

    public int pageIndex;

    private int[] lineEnds;

    private int linesPerPage;

    private String text;

    private int width;

    private FontData font;

    public PagedText(String text, int width, int height, FontData font)
    {
        this.text = text;
        this.width = width;
        this.font = font;
        Vector starts = new Vector();
        Vector ends = new Vector();
        int length = text.length();
        int start = 0;
        // This is a do-while, so empty text still gets one empty line and one page. A trailing
        // '\n' adds no empty last line.
        do
        {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n')
            {
                int w = font.charWidth(text.charAt(end));
                // The first character of a line is always taken, even when it is wider than the
                // box, so every line advances.
                if (lineWidth + w > width && end > start)
                {
                    break;
                }
                if (text.charAt(end) == ' ')
                {
                    lastSpace = end;
                }
                lineWidth += w;
                end++;
            }
            int next = end;
            // A newline, or a space where the line overflowed, is consumed and drawn on neither
            // line.
            if (end < length && (text.charAt(end) == '\n' || text.charAt(end) == ' '))
            {
                next = end + 1;
            }
            else if (end < length && lastSpace > start)
            {
                end = lastSpace;
                next = lastSpace + 1;
            }
            starts.addElement(new Integer(start));
            ends.addElement(new Integer(end));
            start = next;
        }
        while (start < length);
        lineStarts = new int[starts.size()];
        lineEnds = new int[starts.size()];
        for (int i = 0; i < lineStarts.length; i++)
        {
            lineStarts[i] = ((Integer) starts.elementAt(i)).intValue();
            lineEnds[i] = ((Integer) ends.elementAt(i)).intValue();
        }
        // At least one line per page, even when the box is shorter than a line.
        linesPerPage = Math.max(1, height / font.lineHeight);
        // Rounds up: 5 lines at 2 per page give 3 pages.
        pageTotal = (lineStarts.length + linesPerPage - 1) / linesPerPage;
    }

    public final boolean scrollNext()
    {
        if (pageIndex >= pageTotal - 1)
        {
            return false;
        }
        pageIndex++;
        return true;
    }

    public final boolean scrollPrev()
    {
        if (pageIndex <= 0)
        {
            return false;
        }
        pageIndex--;
        return true;
    }

    /**
     * Draws the current page. x is the box's left edge; RIGHT and HCENTER place each line
     * against the box's right edge or in its middle.
     */
    public final void drawAt(Graphics g, int x, int y, int anchor)
    {
        int first = pageIndex * linesPerPage;
        for (int line = first; line < first + linesPerPage && line < lineStarts.length; line++)
        {
            int lineX = x;
            // The width leaves out the break character, so right and centre alignment ignore it.
            int lineWidth = font.substringWidth(text, lineStarts[line], lineEnds[line]);
            if ((anchor & Graphics.RIGHT) != 0)
            {
                lineX = x + width - lineWidth;
            }
            else if ((anchor & Graphics.HCENTER) != 0)
            {
                lineX = x + (width - lineWidth) / 2;
            }
            for (int i = lineStarts[line]; i < lineEnds[line]; i++)
            {
                lineX += font.drawChar(g, text.charAt(i), lineX, y);
            }
            y += font.lineHeight;
        }
    }
}

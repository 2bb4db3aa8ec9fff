/*
 * Lays out and draws a block of text in one of two modes fixed at construction. In non-paged mode,
 * wrapText breaks the string into lines narrower than the width, paginate groups them into pages
 * of linesPerPage, and draw renders the current page with alignment, outline and wave effects. In
 * paged mode, wrapping, paging and drawing are handed to a PagedText built with
 * GameCanvas.textFont. handleKey steps its pages and copies the pager's position into pageIndex.
 * setStyle sets alignment, colours and the shadow offset used by later draws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedTextBox {

    public String lines[];

    public int x;

    public int y;

    public int color;

    public Font font;

    public int width;

    public int lineSpacing;

    /**
     * 1 aligns right, 3 centres, and any other value aligns left, in both modes.
     */
    public byte alignment;

    public int linesPerPage;

    public int pageIndex;

    public int pageCount;

    public boolean paged;

    /**
     * Counts the draw calls made in non-paged mode.
     */
    public int drawCount;
    
    public PagedText pager;
    
    public int shadowColor;
    public int shadowOffset;

    public PagedTextBox(String s, int width, int lineSpacing, int lineCount, 
                        Font f, boolean isPaged) {
        color = 16777215;
        setLayout(width, lineSpacing, lineCount, f);
        paged = isPaged;
        if (!isPaged) {
            lines = wrapText(s, width, font);
            paginate();
        } else {
            // The page height passed to PagedText is lineCount rows of GameCanvas.textFont, not of
            // f. Here lines only gets a length, and draw does not read it in this mode.
            pager = new PagedText(s, width, lineCount * GameCanvas.textFont.lineHeight, GameCanvas.textFont);
            lines = new String[pager.lineStarts.length];   
            pageCount = pager.pageTotal;
        }
    }

    private void setLayout(int w, int lnsp, int lpp, Font f) {
        width = w;
        lineSpacing = lnsp;
        linesPerPage = lpp;
        font = f;
    }

    private void paginate() {
        // This is ceiling division: 7 lines at 3 per page give 2 + 1 = 3 pages.
        pageCount = lines.length / linesPerPage;
        if (lines.length % linesPerPage != 0) {
            pageCount++;
        }
        pageIndex = 0;
    }

    public final void setStyle(byte align, int col, int shadowColor, int ofsShadow) {
        alignment = align;
        color = col;
        this.shadowColor = shadowColor;
        shadowOffset = ofsShadow;
    }

    /**
     * Uses pager, so it only serves boxes built with isPaged true. In key mode 0, FIRE or key
     * codes 7 and 11 turn the page forward. In mode 1, DOWN steps forward and UP steps back. The
     * result is whatever the pager reports.
     */
    public final boolean handleKey(int key, int keys, byte keysType) {
        if (keysType == 0) {
            if (keys == Canvas.FIRE || key == 7 || key == 11) {
                boolean scrolled = pager.scrollNext();
                pageIndex = pager.pageIndex;
                return scrolled;
            }
        } else if (keysType == 1) {
            switch (keys) {
            case Canvas.DOWN:
            {
                boolean scrolled = pager.scrollNext();
                pageIndex = pager.pageIndex;
                return scrolled;
            }
            case Canvas.UP:
            {
                boolean scrolled = pager.scrollPrev();
                pageIndex = pager.pageIndex;
                return scrolled;
            }
            default:
                break;
            }
        }
        return false;
    }

    public final void draw(Graphics g, int lx, int ly) {
        x = lx;
        y = ly;
        if (!paged) {
            drawCount++;
            if (lines == null) {
                return;
            }
            g.setFont(font);
            for (int line = 0; line < linesPerPage; line++) {
                // Line i of page p is lines[p * linesPerPage + i]. This check stops early on a
                // last page that is only partly filled.
                if (linesPerPage * pageIndex + line < lines.length) {
                    int dx = 0;
                    switch (alignment) {
                    case 1: // right
                        dx = x + width - font.stringWidth(lines[pageIndex * linesPerPage + line]);
                        break;

                    case 3: // centered
                        // Subtraction binds tighter than the shift, so this halves the free space:
                        // a width of 100 and text 40 wide give x + 30.
                        dx = x + (width - font.stringWidth(lines[pageIndex * linesPerPage + line]) >> 1);
                        break;

                    default:
                        dx = x;
                        break;
                    }

                    drawShadowed(g, lines[pageIndex * linesPerPage + line], dx, y + lineSpacing * line, color, shadowColor, shadowOffset);

                }
            }
        } else {
            int anchor;
            switch (alignment) {
                case 1:
                    anchor = Graphics.RIGHT | Graphics.TOP;
                    break;
                    
                case 3:
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    break;
                    
                default:
                    anchor = Graphics.LEFT | Graphics.TOP;
                    break;
                    
            }

            pager.drawAt(g, x, y, anchor);
        }
    }

    // Splits the text into lines narrower than width, hyphenating words that do not fit
    private static String[] wrapText(String s, int width, Font f) {
        int length = s.length();
        int lineStart = 0;
        int lineEnd = 0;
        int wordStart = 0;
        Vector strs = new Vector();

        // wordStart holds the last space seen. Each character extends the measured span
        // lineStart..pos until that span reaches the width.
        for (int pos = 0; pos < length; pos++) {
            boolean wrap = false;
            boolean hyphenate = false;
            char ch = s.charAt(pos);
            // The last character always flushes whatever text is left, so short trailing text
            // still becomes a line, and an empty string gives no lines.
            if (pos != length - 1)
            {
                if (ch == 32) {
                    wordStart = pos;
                }
                if (f.substringWidth(s, lineStart, pos - lineStart + 1) >= width) {
                    wrap = true;
                    if (ch != 32) {
                        // There has been no space since the line began, so the word is cut before
                        // pos with a hyphen added, and the character at pos starts the next line.
                        if (wordStart <= lineStart) {
                            hyphenate = true;
                            lineEnd = pos;
                        } else {
                            // Otherwise the line breaks just after the last space, which stays at
                            // the end of this line, and the partial word moves down to the next
                            // line.
                            lineEnd = wordStart + 1;
                        }
                    } else {
                        lineEnd = pos + 1;
                    }
                }
            }
            else {
                lineEnd = pos + 1;
                wrap = true;
            }
            if (wrap) {
                String lineString = s.substring(lineStart, lineEnd);
                if (hyphenate) {
                    lineString = lineString + "-";
                }
                strs.addElement(lineString);
                lineStart = lineEnd;
            }
        }

        String[] lines = new String[strs.size()];
        strs.copyInto(lines);
        return lines;
    }

    private static void drawOutlined(Graphics g, String s, int ofsX,
            int ofsY, int mainColor, int lineColor) {
        // A negative lineColor skips the outline. Otherwise eight copies, each offset by one pixel
        // in a different direction, form the outline, and the main colour is drawn over them.
        // Anchor 0 is treated as TOP | LEFT.
        if (lineColor >= 0) {        
            g.setColor(lineColor);
            g.drawString(s, ofsX - 1, ofsY - 1, 0);
            g.drawString(s, ofsX - 0, ofsY - 1, 0);
            g.drawString(s, ofsX + 1, ofsY - 1, 0);
            g.drawString(s, ofsX - 1, ofsY - 0, 0);
            g.drawString(s, ofsX + 1, ofsY - 0, 0);
            g.drawString(s, ofsX - 1, ofsY + 1, 0);
            g.drawString(s, ofsX - 0, ofsY + 1, 0);
            g.drawString(s, ofsX + 1, ofsY + 1, 0);
        }
        g.setColor(mainColor);
        g.drawString(s, ofsX, ofsY, 0);
    }

    // With a non-zero offset, draws each character shifted vertically in a wave pattern
    private static void drawShadowed(Graphics g, String s, int ofsX, 
                        int ofsY, int color, int shadowColor, int ofsShadow) {
        int i;            
        
        if (ofsShadow == 0) {
            drawOutlined(g, s, ofsX, ofsY, color, shadowColor);        
            return;
        }
        
        int len = 0;
        // The vertical shift cycles with i & 3: an offset of 2 moves characters 0 to 4 by -2, 0,
        // 2, 0, -2.
        int[] shifts = { -ofsShadow, 0, ofsShadow, 0 };
        for (i = 0; i < s.length(); i++) {
            // Each character is placed at the width of the text before it, measured in the small
            // system font rather than the box's own font.
            len = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).substringWidth(s, 0, i);                
            drawOutlined(g, s.substring(i, i + 1),
                         ofsX + len, 
                         ofsY + shifts[i & 3], 
                         color, shadowColor);
        }
    }
}

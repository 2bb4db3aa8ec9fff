/*
 * Builds PagedText from strings in the font loaded once before all tests, then checks where lines
 * start, how pages scroll, and where a line's first text pixel lands for each horizontal anchor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How text breaks into lines and pages in the game's 4-pixel font and sits in its box: the
 * rules under nearly every screen. Run on the phone's MIDP.
 */
public class TextTest {

    static FontData font;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        font = new FontData(new DataInputStream(TextTest.class.getResourceAsStream("/res/font.ssf")));
    }

    @Test
    public void linesBreakAtNewlinesThenSpacesThenMidWord() throws Exception {
        // Each newline starts a line just past it, so the blank line between the two newlines
        // starts at 8.
        assertArrayEquals(new int[]{0, 8, 9}, new PagedText("Up Left\n\nOK", 100, 24, font).lineStarts);
        // With 4-pixel glyphs a 16-pixel box holds four characters, so each line ends at a space
        // and the next starts after it.
        assertArrayEquals("at the last space that fits", new int[]{0, 4, 8}, new PagedText("aaa bbb ccc", 16, 24, font).lineStarts);
        assertArrayEquals("a word wider than the box", new int[]{0, 4, 8}, new PagedText("abcdefghij", 16, 24, font).lineStarts);
    }

    @Test
    public void pagesScrollOnlyWithinTheText() throws Exception {
        PagedText text = new PagedText("one\ntwo\nthree", 100, 16, font);
        // Three lines in a 16-pixel-high box make two pages, so the second page is also the last.
        assertEquals(2, text.pageTotal);
        assertFalse(text.scrollPrev());
        assertTrue(text.scrollNext());
        assertFalse(text.scrollNext());
        assertEquals(1, text.pageIndex);
        assertTrue(text.scrollPrev());
    }

    @Test
    public void linesAlignInsideTheBox() throws Exception {
        assertEquals(10, inkLeft(Graphics.LEFT | Graphics.TOP));
        assertEquals(10 + 40 - 8, inkLeft(Graphics.RIGHT | Graphics.TOP));
        // Centred: (40 - 8) / 2 = 16 pixels into the box.
        assertEquals(10 + 16, inkLeft(Graphics.HCENTER | Graphics.TOP));
    }

    // Where "MM" (8 pixels) starts when drawn in a 40-wide box at x 10.
    static int inkLeft(int anchor) {
        Image image = Image.createImage(60, 8);
        new PagedText("MM", 40, 8, font).drawAt(image.getGraphics(), 10, 0, anchor);
        int[] rgb = new int[60 * 8];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 8);
        // Scanning whole columns from the left makes the first column with the text colour the
        // text's left edge.
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 8; y++) {
                if ((rgb[y * 60 + x] & 0xFFFFFF) == MenuTest.TEXT) {
                    return x;
                }
            }
        }
        return -1;
    }
}

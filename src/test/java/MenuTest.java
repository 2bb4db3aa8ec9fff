/*
 * Drives the title menus of the game through Phone: it starts the MIDlet, presses keys, and then
 * checks the result by reflection on fields such as state, menuItems, menuCursor, directionMode1
 * and the text box's page counters. Painted frames come back as 128-pixel-wide rows, and text and
 * width measure them by font colour. Most tests begin with Phone.start on empty record stores. The
 * settings test uses Phone.restart to show that a choice survives a new run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The menu jobs, each on the real MIDlet in MicroEmulator's headless phone.
 */
public class MenuTest {

    /**
     * Pixel colours are matched against the low 24 bits of each pixel, so the alpha byte that
     * getRGB returns never counts.
     */
    static final int TEXT = 10679285, LOGO = 0xA2F3F5, BAR_FRAME = 11920359, ARROW = 0xF0C040;

    // Font-coloured pixels in rows y0 to y1 - 1.
    static int text(int[] screen, int y0, int y1) {
        int n = 0;
        // Row y starts at index y * 128. For example, rows 30 to 70 cover indices 3840 up to and
        // including 8959.
        for (int i = y0 * 128; i < y1 * 128; i++) {
            n += (screen[i] & 0xFFFFFF) == TEXT ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startShowsLogoThenLoadingThenBlinkingCover() throws Exception {
        Phone phone = Phone.start();
        // The logo is an exact 96 by 40 block of 3840 pixels. Phone.start has already waited for
        // state 0, so it is on screen now.
        assertEquals(96 * 40, Phone.count(phone.screen(), LOGO));
        phone.waitFor("the loading screen", () -> phone.state() == 1);
        int[] loading = phone.screen();
        assertTrue("title and years", text(loading, 30, 70) > 50);
        assertTrue("bar frame", Phone.count(loading, BAR_FRAME) > 200);
        phone.waitFor("the cover", () -> phone.state() == 13);
        boolean shown = false, hidden = false;
        // Takes twelve samples 100 ms apart, about 1.2 seconds. The hint must be seen both drawn
        // and not drawn in that window.
        for (int i = 0; i < 12; i++, Thread.sleep(100)) {
            boolean hint = text(phone.screen(), 80, 110) > 0;
            shown |= hint;
            hidden |= !hint;
        }
        assertTrue("the start hint blinks", shown && hidden);
        phone.press(Phone.FIRE);
        phone.waitFor("the title menu", () -> phone.state() == 3);
    }

    @Test
    public void titleMenuWrapsAndOffersMoreGamesWhenTheDescriptorSaysSo() throws Exception {
        Phone phone = Phone.start("URL_ECAP_GMG: http://games.example").toTitle();
        String[] items = (String[]) phone.game("menuItems");
        assertEquals("Get More Games", items[3]);
        int[] keys = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.KEY_8, Phone.KEY_8};
        // These are the cursor values after each key on the six items 0 to 5. UP from 0 wraps to 5
        // and DOWN wraps back to 0; LEFT and RIGHT do the same, and KEY_8 steps down to 1, then 2.
        int[] cursor = {5, 0, 5, 0, 1, 2};
        for (int i = 0; i < keys.length; i++) {
            phone.press(keys[i]);
            assertEquals(cursor[i], Phone.number(phone.canvas, "menuCursor"));
        }
        // Get More Games hands the descriptor's URL to the phone, which says so in a message.
        final Vector<String> messages = new Vector<>();
        // The listener is added before the item is chosen so that the first message is caught.
        // Vector is synchronized, so the polling in waitFor can read it.
        Message.addListener((level, title, text, error) -> messages.addElement(text));
        // The loop left the cursor on 2, so this moves it to 3, Get More Games.
        phone.press(Phone.KEY_8);
        phone.press(Phone.FIRE);
        phone.waitFor("the phone's message", () -> !messages.isEmpty());
        assertTrue(messages.toString(), messages.firstElement().endsWith("URL: http://games.example"));
        assertEquals(3, phone.state());
        // With the property set to 0 the item is dropped, leaving five items. UP from 0 then wraps
        // to 4, which must be Exit.
        Phone plain = Phone.start("URL_ECAP_GMG: 0").toTitle();
        assertEquals(5, ((String[]) plain.game("menuItems")).length);
        plain.press(Phone.UP);
        assertEquals("Exit", ((String[]) plain.game("menuItems"))[4]);
        assertEquals(4, Phone.number(plain.canvas, "menuCursor"));
    }

    @Test
    public void helpPagesWithArrowsAndBackToTheTitle() throws Exception {
        Phone phone = Phone.start().toTitle();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.state());
        Object box = phone.game("textBox");
        int pages = Phone.number(box, "pageCount");
        assertTrue(pages > 1);
        int[] first = phone.screen();
        assertTrue(text(first, 15, 95) > 200);
        // Arrows are sampled at column 62, at index row * 128 + 62. Row 104 holds the down arrow
        // and row 96 the up arrow.
        assertEquals("only the down arrow", ARROW, first[104 * 128 + 62] & 0xFFFFFF);
        assertNotEquals(ARROW, first[96 * 128 + 62] & 0xFFFFFF);
        for (int page = 1; page < pages; page++) {
            phone.press(Phone.DOWN);
        }
        // One press past the last page must leave pageIndex at pages - 1, with no wrap to the
        // first page.
        phone.press(Phone.DOWN);
        assertEquals(pages - 1, Phone.number(box, "pageIndex"));
        int[] last = phone.screen();
        assertEquals("only the up arrow", ARROW, last[96 * 128 + 62] & 0xFFFFFF);
        assertNotEquals(ARROW, last[106 * 128 + 62] & 0xFFFFFF);
        phone.press(Phone.UP);
        assertEquals(pages - 2, Phone.number(box, "pageIndex"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, phone.state());
    }

    @Test
    public void settingsToggleTheDirectionModeAndKeepIt() throws Exception {
        Phone phone = Phone.start().toTitle();
        phone.walk(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.state());
        // directionMode1 is a static field of the canvas class, hence the null target. On empty
        // stores it starts true.
        assertEquals(Boolean.TRUE, Phone.get(null, "directionMode1"));
        int[] mode1 = phone.screen();
        phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get(null, "directionMode1"));
        assertFalse("the mode and key hints change", Arrays.equals(mode1, phone.screen()));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, phone.state());

        // restart keeps the record stores, so the false set above must survive. Pressing FIRE on
        // the setting flips it back to true.
        Phone again = Phone.restart().toTitle();
        assertEquals(Boolean.FALSE, Phone.get(null, "directionMode1"));
        again.walk(Phone.DOWN, 2);
        again.press(Phone.FIRE);
        again.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get(null, "directionMode1"));
    }

    @Test
    public void aboutShowsTheCreditsWithTheVersionPaged() throws Exception {
        Phone phone = Phone.start().toTitle();
        phone.walk(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.state());
        assertTrue(((String) phone.game("textContent")).endsWith("Version\n1.0.0\n(c) 2007 Brightforge."));
        Object box = phone.game("textBox");
        assertTrue(Phone.number(box, "pageCount") > 2);
        int[] first = phone.screen();
        phone.press(Phone.DOWN);
        assertEquals(1, Phone.number(box, "pageIndex"));
        // The second page's count of text pixels has to differ from the first page's, which shows
        // that the page change repaints.
        assertNotEquals(text(first, 15, 95), text(phone.screen(), 15, 95));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Phone phone = Phone.start().toTitle();
        // UP from item 0 wraps to the last item, Exit, which asks first (state 7).
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(7, phone.state());
        assertTrue(text(phone.screen(), 30, 60) > 50);
        // Declining returns to the title with the cursor still on Exit, so FIRE asks again and the
        // second FIRE ends the MIDlet.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, phone.state());
        phone.press(Phone.FIRE);
        assertEquals(7, phone.state());
        phone.press(Phone.FIRE);
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }

    @Test
    public void missionSelectOpensOnlyTheFirstMissionAtTheFirstStart() throws Exception {
        Phone phone = Phone.start().toTitle();
        phone.press(Phone.FIRE);
        assertEquals(9, phone.state());
        int[] screen = phone.screen();
        // Rows are 12 pixels apart from y 25: "Mission 1", then "Deactivated", wider.
        int open = width(screen, 25), closed = width(screen, 37);
        assertTrue(open > 0 && closed > open);
        phone.press(Phone.DOWN);
        // Only mission 1 is open, so DOWN must leave cursorBase at 0.
        assertEquals(0, Phone.number(phone.canvas, "cursorBase"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, phone.state());
    }

    // The width of the font-coloured pixels in the text row starting at y.
    static int width(int[] screen, int y) {
        // min starts past the last column and max before the first. A row with no text gives -1 -
        // 128 = -129, which fails the open > 0 check.
        int min = 128, max = -1;
        // Each text row is scanned over 8 pixel rows, and i % 128 gives the column.
        for (int i = y * 128; i < (y + 8) * 128; i++) {
            if ((screen[i] & 0xFFFFFF) == TEXT) {
                min = Math.min(min, i % 128);
                max = Math.max(max, i % 128);
            }
        }
        return max - min;
    }
}

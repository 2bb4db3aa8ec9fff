/*
 * Plays missions through the real MIDlet: each test reaches play with Phone.toTitle and toPlay,
 * then walks the hero with keys and asserts cells, actor fields and game states read by
 * reflection. The states it relies on are 1 loading, 4 mission name, 2 play, 5 failed, 6 complete
 * and 12 links. A subState of 4 together with scriptOp 28 marks a text waiting for a key. The
 * cheat helper completes a mission with a key sequence. One test calls skipToLevel and readBytes
 * directly on the level file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The mission jobs, played through the real MIDlet in MicroEmulator's headless phone. Mission
 * 1 (9 by 8): the hero at (2, 3) with 3 bombs, a guard walking (1, 1) to (5, 1), the door at
 * (6, 3), the keycard at (1, 5), the crate at (5, 5), a pillar at (4, 4) and the pad at (7, 4).
 * Cells are written x * 100 + y; with Mode1, 2 and 8 step along y, 4 and 6 along x.
 */
public class MissionTest {

    /**
     * Actor codes are the keys of actorTable, looked up as strings by Phone.actor. VIEW and FRAME
     * are pixel colours counted on painted frames.
     */
    static final int HERO = 1, GUARD = 2, DOOR = 3, CARD = 4, CRATE = 5, VIEW = 0xC04040, FRAME = 6545616;

    @Test
    public void missionStartsWithItsNameAndOpeningText() throws Exception {
        Phone phone = Phone.start().toTitle();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitFor("the loading screen", () -> phone.state() == 1);
        phone.waitFor("the mission name", () -> phone.state() == 4);
        assertTrue(MenuTest.text(phone.screen(), 45, 60) > 20);
        phone.press(Phone.FIRE);
        phone.waitFor("the opening text", () -> phone.subState() == 4 && phone.scriptOp() == 28);
        // After the pause the text is still on screen in its frame and subState is still 4, so the
        // text does not move on without a key.
        Thread.sleep(300);
        assertTrue("the text waits in its frame", Phone.count(phone.screen(), FRAME) > 100);
        assertEquals(4, phone.subState());
        phone.press(Phone.FIRE);
        phone.waitFor("play", () -> phone.subState() == 2);
        assertEquals(Boolean.FALSE, Phone.get(null, "busy"));
        // 203 is the hero's start cell, (2, 3).
        assertEquals(203, Phone.cell(phone.hero()));
    }

    @Test
    public void heroWalksUntilWallsObjectsAndLockedActorsStopIt() throws Exception {
        Phone phone = Phone.start().toTitle().toPlay();
        // Both scroll offsets are read before moving, so the step below must change both of them.
        int scrollX = Phone.number(phone.canvas, "scrollX"), scrollY = Phone.number(phone.canvas, "scrollY");
        phone.walk(Phone.KEY_8, 1);
        assertEquals(204, Phone.cell(phone.hero()));
        assertTrue("the view follows", scrollX != Phone.number(phone.canvas, "scrollX")
                && scrollY != Phone.number(phone.canvas, "scrollY"));
        // From 204, KEY_6 steps x to 304; the second step would enter the pillar at (4, 4) and is
        // refused.
        phone.walk(Phone.KEY_6, 2);
        assertEquals("the pillar", 304, Phone.cell(phone.hero()));
        // LEFT goes 304 to 204 to 104, and the third step is refused by the wall at x 0.
        phone.walk(Phone.LEFT, 3);
        assertEquals("the wall", 104, Phone.cell(phone.hero()));
        // UP reaches 103 and RIGHT walks 203, 303, 403, 503. DOWN then gets 504, and the crate at
        // (5, 5) stops the second step.
        phone.walk(Phone.UP, 1);
        phone.walk(Phone.RIGHT, 4);
        phone.walk(Phone.DOWN, 2);
        assertEquals("the crate", 504, Phone.cell(phone.hero()));
        // In Mode2, KEY_4 takes the hero from 504 to 503, one step down in y.
        Phone.set(null, "directionMode1", Boolean.FALSE);
        phone.walk(Phone.KEY_4, 1);
        assertEquals("Mode2 turns 4 to up-left", 503, Phone.cell(phone.hero()));
    }

    @Test
    public void guardWalksSeesAndFailsTheMission() throws Exception {
        Phone phone = Phone.start().toTitle().toPlay();
        Object guard = phone.actor(GUARD);
        byte[] visited = (byte[]) phone.game("visited");
        int row1 = 0, elsewhere = 0;
        for (int i = 0; i < visited.length; i++) {
            // visited is a 9-wide grid indexed y * 9 + x, so i / 9 is the row. Only row 1, the
            // guard's, may be marked.
            row1 += i / 9 == 1 ? visited[i] : 0;
            elsewhere += i / 9 == 1 ? 0 : visited[i];
        }
        assertTrue("it sees along its row", row1 > 0 && elsewhere == 0);
        assertTrue(Phone.count(phone.screen(), VIEW) > 100);
        // Waits until the guard has left its start cell (1, 1) before walking toward it.
        phone.waitFor("the guard to walk", () -> Phone.cell(guard) != 101);
        // KEY_2 lowers y from 203 toward row 1. Up to 60 steps are tried, until the state leaves
        // play.
        for (int i = 0; i < 60 && phone.state() == 2; i++) {
            phone.walk(Phone.KEY_2, 1);
        }
        assertEquals("Mission failed", 5, phone.state());
        // FIRE on the failure screen retries the mission from the start cell. SOFT_RIGHT on the
        // second failure goes to the title.
        phone.press(Phone.FIRE);
        phone.startMission();
        assertEquals("retried", 203, Phone.cell(phone.hero()));
        for (int i = 0; i < 60 && phone.state() == 2; i++) {
            phone.walk(Phone.KEY_2, 1);
        }
        assertEquals(5, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("the title", () -> phone.state() == 3);
    }

    @Test
    public void bombIsPlantedTakenBackAndSetOff() throws Exception {
        Phone phone = Phone.start().toTitle().toPlay();
        Object hero = phone.hero(), bomb = phone.game("bomb");
        // Each bomb animation's bounds span its own frames: planted, the charge's 0 to 12;
        // going off, the blast's 8 to its widest frame's 36.
        assertArrayEquals(new short[]{0, 12, 6, 8, 28, 14}, (short[]) Phone.get(Phone.get(bomb, "sprite"), "frameBounds"));
        int[] hud = phone.screen();
        // The HUD's bomb count is drawn in rows 5 to 13.
        assertTrue("C4: 3", MenuTest.text(hud, 5, 13) > 10);
        // Two steps in y and two in x reach 405, next to the crate at 505.
        phone.walk(Phone.KEY_8, 2);
        phone.walk(Phone.KEY_6, 2);
        assertEquals(405, Phone.cell(hero));
        phone.press(Phone.KEY_0);
        assertEquals(2, Phone.number(hero, "bombCount"));
        assertEquals(1, Phone.number(bomb, "state2"));
        assertEquals(405, Phone.cell(bomb));
        // KEY_0 on the bomb's own cell takes it back: the count returns to 3 and the bomb is done.
        phone.press(Phone.KEY_0);
        assertEquals("taken back", 3, Phone.number(hero, "bombCount"));
        assertEquals(Boolean.TRUE, Phone.get(bomb, "done"));
        // The bomb is planted again at 405. Stepping left to 305 and then right is refused,
        // because the bomb holds 405.
        phone.press(Phone.KEY_0);
        phone.walk(Phone.KEY_4, 1);
        phone.walk(Phone.KEY_6, 1);
        assertEquals("the bomb blocks its cell", 305, Phone.cell(hero));
        // KEY_0 away from the bomb sets it off (state2 2). The blast marks the crate with status 2
        // and clears its mapActors slot at [5][5] to -128. The count stays 2.
        phone.press(Phone.KEY_0);
        assertEquals(2, Phone.number(bomb, "state2"));
        Object crate = phone.actor(CRATE);
        assertEquals(2, Phone.number(crate, "status"));
        assertEquals(-128, ((byte[][]) phone.game("mapActors"))[5][5]);
        assertEquals(2, Phone.number(hero, "bombCount"));
        phone.waitFor("the blast to end", () -> Phone.get(bomb, "done") == Boolean.TRUE);
        // With the crate gone, 305 to 405 to 505 is now free.
        phone.walk(Phone.KEY_6, 2);
        assertEquals("the crate is gone", 505, Phone.cell(hero));
    }

    @Test
    public void doorNeedsTheKeycardThenOpens() throws Exception {
        Phone phone = Phone.start().toTitle().toPlay();
        Object hero = phone.hero(), door = phone.actor(DOOR);
        // Three steps reach 503, and the fourth is refused by the locked door at 603, which sets
        // the message.
        phone.walk(Phone.KEY_6, 4);
        assertEquals(503, Phone.cell(hero));
        assertEquals("You need a keycard !", phone.game("message"));
        // Four steps left reach 103, and two in y reach the keycard at 105. The card then leaves
        // actorTable.
        phone.walk(Phone.KEY_4, 4);
        phone.walk(Phone.KEY_8, 2);
        assertNull("the keycard is taken", phone.actor(CARD));
        phone.waitFor("its text", () -> phone.scriptOp() == 28);
        phone.press(Phone.FIRE);
        // After the pickup, getCount with byte 0 must return 1.
        assertEquals(1, ((Number) hero.getClass().getMethod("getCount", byte.class).invoke(hero, (byte) 0)).intValue());
        // KEY_2 twice gives 103. Four KEY_6 steps reach 503, and the fifth opens the door to state
        // 10 and shows its text.
        phone.walk(Phone.KEY_2, 2);
        phone.walk(Phone.KEY_6, 5);
        phone.waitFor("the door's text", () -> phone.scriptOp() == 28);
        assertEquals("open", 10, Phone.number(door, "state"));
        phone.press(Phone.FIRE);
        phone.walk(Phone.KEY_6, 1);
        assertEquals(603, Phone.cell(hero));
        phone.walk(Phone.KEY_6, 1);
        phone.walk(Phone.KEY_8, 1);
        // On the pad with the crate still there, the mission stays in play (state 2). The
        // completing test destroys the crate first.
        assertEquals("on the pad, with the crate whole", 704, Phone.cell(hero));
        assertEquals(2, phone.state());
    }

    // Mission 6's level, found and read through a stream that hands over at most 3 bytes a read
    // or skip, as a stream may, is the one read from a stream that hands it over whole.
    @Test
    public void lastLevelIsReadWholeFromAStreamThatGivesItInPieces() throws Exception {
        // Starting the phone loads the canvas class through the emulator's class loader, which the
        // reflection below needs.
        Phone phone = Phone.start();
        Class<?> game = phone.canvas.getClass();
        // skipToLevel is private and needs setAccessible; readBytes is public.
        Method skipToLevel = game.getDeclaredMethod("skipToLevel", DataInputStream.class, int.class);
        Method readBytes = game.getMethod("readBytes", DataInputStream.class, int.class);
        skipToLevel.setAccessible(true);
        byte[] pak = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/res/map.pak"));
        DataInputStream whole = new DataInputStream(new ByteArrayInputStream(pak));
        // Caps every bulk read and skip at 3 bytes. DataInputStream calls may then have to loop
        // over short reads and short skips to get the whole level.
        DataInputStream pieces = new DataInputStream(new FilterInputStream(new ByteArrayInputStream(pak)) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 3));
            }

            public long skip(long n) throws java.io.IOException {
                return super.skip(Math.min(n, 3));
            }
        });
        // Index 5 is mission 6, since currentLevel counts from 0.
        skipToLevel.invoke(null, whole, 5);
        skipToLevel.invoke(null, pieces, 5);
        // The size comes from the whole stream after skipping: its remaining bytes, which both
        // streams must then give.
        int size = whole.available();
        assertArrayEquals((byte[]) readBytes.invoke(null, whole, size), (byte[]) readBytes.invoke(null, pieces, size));
    }

    @Test
    public void completedMissionsOpenTheNextUpToTheLinks() throws Exception {
        Phone phone = Phone.start().toTitle().toPlay();
        Object bomb = phone.game("bomb");
        // This is the same route as the bomb test: plant at 405, step to 305, set it off, and wait
        // for the crate to go.
        phone.walk(Phone.KEY_8, 2);
        phone.walk(Phone.KEY_6, 2);
        phone.press(Phone.KEY_0);
        phone.walk(Phone.KEY_4, 1);
        phone.press(Phone.KEY_0);
        phone.waitFor("the blast to end", () -> Phone.get(bomb, "done") == Boolean.TRUE);
        // Two steps left from 305 reach the keycard at 105. Then it goes to 103 and on through the
        // door to 603.
        phone.walk(Phone.KEY_4, 2);
        phone.waitFor("the keycard's text", () -> phone.scriptOp() == 28);
        phone.press(Phone.FIRE);
        phone.walk(Phone.KEY_2, 2);
        phone.walk(Phone.KEY_6, 5);
        phone.waitFor("the door's text", () -> phone.scriptOp() == 28);
        phone.press(Phone.FIRE);
        // 703 and then 704 put the hero on the pad, which now completes the mission (state 6).
        phone.walk(Phone.KEY_6, 2);
        phone.walk(Phone.KEY_8, 1);
        phone.waitFor("the pad to complete it", () -> phone.state() == 6);
        assertTrue(MenuTest.text(phone.screen(), 40, 70) > 20);
        phone.press(Phone.FIRE);
        phone.waitFor("mission 2", () -> phone.state() == 4 && Phone.number(phone.canvas, "currentLevel") == 1);
        phone.startMission();
        cheat(phone);
        phone.press(Phone.FIRE);
        phone.waitFor("mission 3", () -> phone.state() == 4 && Phone.number(phone.canvas, "currentLevel") == 2);

        // restart keeps the stores, so mission select opens on index 2, mission 3. DOWN cannot
        // pass it.
        Phone again = Phone.restart().toTitle();
        again.press(Phone.FIRE);
        assertEquals(2, Phone.number(again.canvas, "cursorBase"));
        again.press(Phone.DOWN);
        assertEquals("stops at the highest open mission", 2, Phone.number(again.canvas, "cursorBase"));
        again.press(Phone.FIRE);
        // Missions 3 to 6 are loaded, checked by currentLevel, and cheated through. After the last
        // one the links screen (state 12) appears.
        for (int level = 2; level < 6; level++) {
            again.startMission();
            assertEquals(level, Phone.number(again.canvas, "currentLevel"));
            cheat(again);
            again.press(Phone.FIRE);
        }
        again.waitFor("the links", () -> again.state() == 12 && Phone.get(again.canvas, "linksDone") == Boolean.TRUE);
        again.press(Phone.FIRE);
        again.waitFor("the title", () -> again.state() == 3);
    }

    // 9731 9731 within five seconds: mission complete.
    static void cheat(Phone phone) throws Exception {
        // These key codes are the ASCII digits 9, 7, 3 and 1, typed twice.
        for (int key : new int[]{57, 55, 51, 49, 57, 55, 51, 49}) {
            phone.press(key);
        }
        phone.waitFor("mission complete", () -> phone.state() == 6);
        Thread.sleep(100);
    }

    @Test
    public void pauseMenuDoesWhatItSays() throws Exception {
        Phone phone = Phone.start().toTitle().toPlay();
        // SOFT_LEFT opens the pause menu. FIRE on its first item resumes.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(Boolean.TRUE, Phone.get(null, "paused"));
        assertTrue(MenuTest.text(phone.screen(), 20, 100) > 100);
        phone.press(Phone.FIRE);
        assertEquals("Resume", Boolean.FALSE, Phone.get(null, "paused"));
        phone.walk(Phone.KEY_8, 1);
        // Item 1 restarts the mission, so the hero is back on 203 after one step.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.startMission();
        assertEquals("Restart Game", 203, Phone.cell(phone.hero()));
        // Item 2, Help, shows a text with introType 1. SOFT_RIGHT returns to play, and the next
        // DOWN moves from Help to Settings.
        phone.press(Phone.SOFT_LEFT);
        phone.walk(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        assertEquals("Help", 1, Phone.number(phone.canvas, "introType"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Settings", 2, Phone.number(phone.canvas, "introType"));
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Menu asks", 7, phone.state());
        phone.press(Phone.FIRE);
        phone.waitFor("the title", () -> phone.state() == 3);
        phone.toPlay();
        // Making a Form current hides the canvas, and the test waits for the game to pause.
        // Showing the canvas again and settling lets it repaint.
        Display.getDisplay(phone.midlet).setCurrent(new Form("a call"));
        phone.waitFor("the hidden display to pause play", () -> Phone.get(null, "paused") == Boolean.TRUE);
        Display.getDisplay(phone.midlet).setCurrent((Displayable) phone.canvas);
        phone.settle();
        // UP from the first pause item wraps to Exit, which asks before ending the MIDlet.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals("Exit asks", 7, phone.state());
        phone.press(Phone.FIRE);
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}

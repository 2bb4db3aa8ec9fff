import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator's headless phone, loaded and instrumented by the
 * emulator as a user's run loads it, with the descriptor properties a test gives. Keys go
 * through the phone's key queue; the game is read by reflection, and painted into an
 * off-screen Image on the phone's event thread.
 */
public final class Phone {

    // The phone's key codes: MicroEmulator's default device.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * MIDP number key codes are the digits' character codes.
     */
    public static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_6 = 54, KEY_8 = 56;

    public final MIDlet midlet;
    public final Object canvas;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get(midlet, "gameCanvas");
    }

    /**
     * Starts the MIDlet on a phone with empty record stores (the emulator keeps them as files
     * under user.home, a temporary folder here); each property is a "Name: value" line of the
     * descriptor beside the MIDlet's version.
     */
    public static Phone start(String... properties) throws Exception {
        // Each suite folder's files are its record stores. Deleting them gives every start the
        // state of a first start.
        for (File suite : new File(HOME, ".microemulator").listFiles(File::isDirectory)) {
            for (File store : suite.listFiles()) {
                store.delete();
            }
        }
        return restart(properties);
    }

    /**
     * nanoTime gives each test run its own home folder.
     */
    private static final File HOME = new File(System.getProperty("java.io.tmpdir"), "phone" + System.nanoTime());

    static {
        HOME.mkdirs();
        new File(HOME, ".microemulator").mkdirs();
        // This must run before any Headless start, so that the emulator keeps its record files
        // under HOME.
        System.setProperty("user.home", HOME.getPath());
    }

    // Starts the MIDlet again on the same phone, as a user does after leaving the game.
    public static Phone restart(String... properties) throws Exception {
        // The previous MIDlet is remembered so that the wait below holds out for the new instance.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // MIDlet-1 names the class Main, which the wait below checks for.
        out.write("MIDlet-Name: Solid Weapon 2\nMIDlet-Vendor: Brightforge\nMIDlet-Version: 1.0.0\nMIDlet-1: Solid Weapon 2,,Main\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        // "--rms file" keeps records as files, so they last from one restart to the next.
        Headless.main(new String[]{"--quiet", "--rms", "file", "--propertiesjad", jad.getPath(), "Main"});
        // The wait is at most 200 * 50 ms = 10 s. If it runs out, the logo wait below fails
        // instead.
        for (int i = 0; i < 200 && (MIDletBridge.getCurrentMIDlet() == before
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main")); i++) {
            Thread.sleep(50);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.waitFor("the logo", () -> phone.state() == 0);
        return phone;
    }

    // From the logo, past the loading screen and the cover, to the title menu.
    public Phone toTitle() throws Exception {
        press(FIRE);
        waitFor("the cover", () -> state() == 13);
        press(FIRE);
        // The wait also holds out for menuItems, so tests can read the menu at once.
        waitFor("the title menu", () -> state() == 3 && game("menuItems") != null);
        return this;
    }

    // From the title menu into the highest open mission, past its name and its opening text.
    public Phone toPlay() throws Exception {
        press(FIRE);
        waitFor("the mission select", () -> state() == 9);
        press(FIRE);
        return startMission();
    }

    // From the loading of a mission past its name and its opening text into play.
    public Phone startMission() throws Exception {
        waitFor("the mission name", () -> state() == 4);
        press(FIRE);
        waitFor("the opening text", () -> subState() == 4 && scriptOp() == 28);
        press(FIRE);
        waitFor("play", () -> state() == 2 && subState() == 2);
        return this;
    }

    public int subState() throws Exception {
        return number(null, "subState");
    }

    public int scriptOp() throws Exception {
        return number(canvas, "scriptOp");
    }

    public Object hero() throws Exception {
        return game("player");
    }

    // The actor with this code in the level, or null once it is gone.
    public Object actor(int code) throws Exception {
        // Keys are the code as a decimal string; a removed actor yields null.
        return ((java.util.Hashtable<?, ?>) get(null, "actorTable")).get("" + code);
    }

    public static int number(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    // An actor's cell as x * 100 + y.
    public static int cell(Object actor) throws Exception {
        // For example, (2, 3) gives 203. This holds while y stays below 100.
        return number(actor, "tileX") * 100 + number(actor, "tileY");
    }

    // Presses a key once per step, letting the hero take each step.
    public void walk(int keyCode, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            press(keyCode);
            // The pause lets the hero finish one step before the next key arrives.
            Thread.sleep(100);
        }
    }

    public void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        settle();
    }

    // Lets the phone's event queue run what was put in it so far (nothing once the MIDlet ended).
    public void settle() throws Exception {
        final boolean[] ran = {false};
        try {
            // callSerially runs after the events already queued, so the flag means they have been
            // handled. After the MIDlet ends, this throws NullPointerException.
            Display.getDisplay(midlet).callSerially(() -> ran[0] = true);
        } catch (NullPointerException ended) {
            return;
        }
        // The wait is at most about 1 s, and giving up is not an error.
        for (int i = 0; i < 200 && !ran[0]; i++) {
            Thread.sleep(5);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public void waitFor(String what, Condition condition) throws Exception {
        // The condition is polled every 20 ms for up to 20 s. The failure message carries the
        // state reached.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.holds()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
    }

    public int state() throws Exception {
        return number(null, "state");
    }

    // A field of the canvas, its static ones too.
    public Object game(String name) throws Exception {
        return get(canvas, name);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // A null target means a static field of GameCanvas. Only that class is searched, not its
        // superclasses.
        Class<?> type = target == null ? gameClass() : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (target == null) {
                    break;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Class<?> gameClass() {
        try {
            // Loading through the MIDlet's class loader gives the GameCanvas class that the
            // running game uses.
            return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs a script block on the phone's event thread, as an actor's event does: items are
     * command types, each followed by its byte table (one int[] a row) where it has one.
     */
    public void script(String runner, Object... items) throws Exception {
        final java.util.Vector<Object> block = new java.util.Vector<>();
        for (Object item : items) {
            if (item instanceof Integer) {
                // Command types go in as decimal strings. Table values are cast to byte, so 200
                // becomes -56.
                block.addElement(item.toString());
            } else {
                int[][] rows = (int[][]) item;
                byte[][] table = new byte[rows.length][];
                for (int r = 0; r < rows.length; r++) {
                    table[r] = new byte[rows[r].length];
                    for (int c = 0; c < rows[r].length; c++) {
                        table[r][c] = (byte) rows[r][c];
                    }
                }
                block.addElement(table);
            }
        }
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                // runner must be a public method of the canvas taking one Vector.
                canvas.getClass().getMethod(runner, java.util.Vector.class).invoke(canvas, block);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        settle();
    }

    /**
     * Paints one frame into a 128 by 110 off-screen image on the event thread and returns its
     * pixels, row by row.
     */
    public int[] screen() throws Exception {
        final Image image = Image.createImage(128, 110);
        final Exception[] failure = {null};
        // Paint runs on the event thread, so it never overlaps game events. Its failure is thrown
        // again on the test's thread.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                canvas.getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(canvas, image.getGraphics());
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        settle();
        if (failure[0] != null) {
            throw failure[0];
        }
        int[] rgb = new int[128 * 110];
        // getRGB fills the array row by row with a stride of 128, alpha included.
        image.getRGB(rgb, 0, 128, 0, 0, 128, 110);
        return rgb;
    }

    // How many pixels of the frame have this colour.
    public static int count(int[] screen, int rgb) {
        int n = 0;
        for (int pixel : screen) {
            if ((pixel & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}

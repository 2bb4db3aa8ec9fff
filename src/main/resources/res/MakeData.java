import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import javax.imageio.ImageIO;

/**
 * Writes the game's data and placeholder art into this folder: run `java MakeData.java` here.
 * The formats are the ones GameCanvas, Actor, SpriteData and FontData read. Each image is one
 * flat colour; tiles and the view mark are diamonds, so the isometric map reads.
 */
public class MakeData {

    /**
     * These are indices into the names in roles(), and the first column of each actor row in
     * missions().
     */
    static final int HERO = 0, ENEMY = 1, DOOR = 2, CARD = 3, CRATE = 4, PAD = 5;

    public static void main(String[] args) throws Exception {
        font();
        image("logo2", 96, 40, 0xA2F3F5, false);
        image("coverb", 128, 110, 0x203850, false);
        image("jiantou", 36, 9, 0xF0C040, false);
        image("shadow", 14, 6, 0x283038, true);
        image("view", 32, 16, 0xC04040, true);
        image("build0", 20, 24, 0x707070, false);
        image("build1", 20, 24, 0x505050, false);
        for (int i = 0; i < 12; i++) {
            // Each tile image is named by its index. Every channel rises by 4 per step, so i = 11
            // gives 0x8CACCC; tile 1, the wall, is darker.
            image("" + i, 32, 16, i == 1 ? 0x384048 : 0x6080A0 + i * 0x040404, true);
        }
        // Each role: its image (and the mirrored one for hero and enemy) and its sprite.
        image("hero", 12, 20, 0x40C040, false);
        image("hero1", 12, 20, 0x30A030, false);
        image("enemy", 12, 20, 0xE04040, false);
        image("enemy1", 12, 20, 0xC03030, false);
        image("door", 16, 24, 0xA06020, false);
        image("card", 8, 6, 0xF0F000, false);
        image("crate", 16, 14, 0xB08040, false);
        image("pad", 16, 8, 0x40E0E0, false);
        image("bom", 24, 16, 0xFF8000, false);
        sprite("hero", new int[][]{{0, 0, 12, 20}}, new int[][]{{0, 4}});
        sprite("enemy", new int[][]{{0, 0, 12, 20}}, new int[][]{{0, 4}});
        // Closed, then open: the open door is its bottom strip.
        sprite("door", new int[][]{{0, 0, 16, 24}, {0, 20, 16, 4}}, new int[][]{{0, 4}, {1, 4}});
        sprite("card", new int[][]{{0, 0, 8, 6}}, new int[][]{{0, 4}});
        sprite("crate", new int[][]{{0, 0, 16, 14}}, new int[][]{{0, 4}});
        sprite("pad", new int[][]{{0, 0, 16, 8}}, new int[][]{{0, 4}});
        // Planted: a blinking charge; going off: the blast grows and shrinks.
        sprite("bom", new int[][]{{0, 0, 8, 6}, {0, 0, 16, 10}, {0, 0, 24, 16}, {}},
                new int[][]{{0, 4, 3, 4}, {1, 2, 2, 3, 1, 2}});
        roles();
        tiles();
        missions();
    }

    static void write(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(name);
        out.write(data);
        out.close();
    }

    static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static void image(String name, int w, int h, int rgb, boolean diamond) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // dx and dy are doubled distances from the centre. The pixel is inside the diamond
                // when dx/w + dy/h <= 1. For 32 by 16, the centre gives 16 + 32 <= 512 and the
                // corner (31, 15) gives 976, so it stays transparent.
                int dx = Math.abs(2 * x + 1 - w), dy = Math.abs(2 * y + 1 - h);
                if (!diamond || dx * h + dy * w <= w * h) {
                    img.setRGB(x, y, 0xFF000000 | rgb);
                }
            }
        }
        write(name + ".png", png(img));
    }

    /**
     * font.ssf: height 8, line height 8, characters 32 to 126 in the light colour of the
     * screens' text, from the public domain misc-fixed 4x6 font (Debian's xfonts-base, read
     * through pcf2bdf) with a blank row above and below, so labels fit where the layout puts them.
     */
    static void font() throws Exception {
        // pcf2bdf has to be installed; if it cannot be started, start throws.
        Process bdf = new ProcessBuilder("pcf2bdf", "/usr/share/fonts/X11/misc/4x6.pcf.gz").start();
        BufferedReader in = new BufferedReader(new InputStreamReader(bdf.getInputStream()));
        // 95 glyphs, each 4 pixels wide, in one 8-row strip.
        BufferedImage strip = new BufferedImage(95 * 4, 8, BufferedImage.TYPE_INT_ARGB);
        int code = 0, top = 0, row = -1;
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ");
            if (words[0].equals("ENCODING")) {
                code = Integer.parseInt(words[1]);
            } else if (words[0].equals("BBX")) {
                // BBX gives width, height, x offset and y offset. A glyph 6 high with offset -1
                // gets top 1, so it fills rows 1 to 6 and leaves rows 0 and 7 blank.
                top = 6 - Integer.parseInt(words[4]) - Integer.parseInt(words[2]);
            } else if (words[0].equals("BITMAP")) {
                row = 0;
            } else if (words[0].equals("ENDCHAR")) {
                row = -1;
            } else if (row >= 0 && code >= 32 && code < 127) {
                int bits = Integer.parseInt(words[0], 16);
                for (int x = 0; x < 4; x++) {
                    // >> binds tighter than &, so this tests bit 7 - x. The leftmost pixel is the
                    // high bit of each hex row.
                    if ((bits & 0x80 >> x) != 0) {
                        strip.setRGB((code - 32) * 4 + x, top + row, 0xFF000000 | 10679285);
                    }
                }
                row++;
            }
        }
        byte[] image = png(strip);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same order as FontData's constructor: height, line height, first character, glyph count.
        out.write(new byte[]{8, 8, 32, 95});
        for (int i = 0; i < 95; i++) {
            out.writeByte(4);
        }
        out.writeInt(image.length);
        out.write(image);
        write("font.ssf", bytes.toByteArray());
    }

    /**
     * A .dat sprite: modules are {x, y, w, h} in the image, frame i draws module i (an empty
     * module is an empty frame) with its feet on the cell's middle, and each animation lists
     * frame, duration pairs.
     */
    static void sprite(String name, int[][] modules, int[][] animations) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(modules.length);
        for (int[] m : modules) {
            // An empty module is written as four zero bytes.
            out.write(m.length == 0 ? new byte[4] : new byte[]{(byte) m[0], (byte) m[1], (byte) m[2], (byte) m[3]});
        }
        out.writeShort(modules.length);
        for (int i = 0; i < modules.length; i++) {
            out.writeByte(0);
            if (modules[i].length == 0) {
                out.writeByte(0);
            } else {
                out.writeByte(1);
                // The x offset -w/2 centres the module, and 2 - h puts its bottom 2 pixels below
                // the anchor. The 12 by 20 hero gets -6, -18.
                out.write(new byte[]{(byte) i, 0, (byte) (-modules[i][2] / 2), (byte) (2 - modules[i][3])});
            }
            out.write(new byte[8]);
        }
        out.writeShort(animations.length);
        for (int[] a : animations) {
            // The byte count after this length byte: the pair count, the values and the closing 0.
            // {0, 4} gives 4.
            out.writeByte(a.length + 2);
            out.writeByte(a.length / 2);
            for (int v : a) {
                out.writeByte(v);
            }
            out.writeByte(0);
        }
        write(name + ".dat", bytes.toByteArray());
    }

    // role.bin: per role its lift, image name, sprite file and nine flags stored inverted (0 is set).
    static void roles() throws Exception {
        String[] names = {"hero", "enemy", "door", "card", "crate", "pad"};
        // pickable, fixed, breakable, active, explosive, solid, locked, linked, static
        String[] flags = {"000100000", "001101100", "010101100", "100100000", "011101100", "000100000"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            out.writeByte(0);
            // The image and the sprite file share the role's name, so the door reads door.png and
            // door.dat.
            out.writeUTF(names[i]);
            out.writeUTF(names[i]);
            for (int f = 0; f < 9; f++) {
                out.writeByte(flags[i].charAt(f) == '1' ? 0 : 1);
            }
        }
        write("role.bin", bytes.toByteArray());
    }

    /**
     * 0.mpd: 32-wide tiles, a 4 by 3 tile sheet (twelve unused layers of 480 shorts), tile
     * types 0 floor and 1 wall (solid and blocked), and static objects 0 and 1, each blocking
     * its own cell.
     */
    static void tiles() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{32, 16, 4, 3});
        out.write(new byte[12 * 480 * 2]);
        out.writeByte(2);
        out.write(new byte[]{0, 1, 0, 0, 0, 0x42});
        out.writeByte(2);
        for (int type = 0; type < 2; type++) {
            out.writeShort(0);
            out.writeShort(0);
            out.writeInt(0);
            out.write(new byte[]{0, 0, -6, 12, 1, 1, 0, 1});
        }
        write("0.mpd", bytes.toByteArray());
    }

    // A script command: its type, then a byte table (rows of bytes) or a text.
    static void command(DataOutputStream out, int type, Object table) throws Exception {
        out.writeByte(type);
        if (table instanceof String) {
            out.write(new byte[]{1, 1, 1});
            out.writeUTF((String) table);
        } else {
            byte[][] rows = (byte[][]) table;
            // Every row must be as long as the first, and the table needs at least one row.
            out.write(new byte[]{0, (byte) rows.length, (byte) rows[0].length});
            for (byte[] row : rows) {
                out.write(row);
            }
        }
    }

    static byte[][] rows(int... values) {
        return new byte[][]{toBytes(values)};
    }

    static byte[] toBytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Mission 1 (9 by 8): the hero, a guard walking the top row, a door that needs the keycard,
     * a crate to blow up, a pillar, and the pad behind the door that completes the mission once
     * the crate is destroyed. Missions 2 to 6: a room with the hero and the pad.
     */
    static void missions() throws Exception {
        String[] room1 = {
                "WWWWWWWWW",
                "W.....W.W",
                "W.....W.W",
                "W.......W",
                "W...O.W.W",
                "W.....W.W",
                "W.....W.W",
                "WWWWWWWWW"};
        String[] room = {"WWWWW", "W...W", "W...W", "W...W", "WWWWW"};
        ByteArrayOutputStream[] paks = {new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        for (ByteArrayOutputStream pak : paks) {
            pak.write(0);
        }
        for (int level = 0; level < 6; level++) {
            String[] rows = level == 0 ? room1 : room;
            // role, x, y, kind, facing, bombs, path
            int[][] actors = level == 0
                    ? new int[][]{{HERO, 2, 3, 0, 1, 3}, {ENEMY, 1, 1, 2, 3, 0, 1, 1, 5, 1}, {DOOR, 6, 3, 1, 2, 0},
                            {CARD, 1, 5, 1, 0, 0}, {CRATE, 5, 5, 1, 0, 0}, {PAD, 7, 4, 1, 0, 0}}
                    : new int[][]{{HERO, 1, 1, 0, 1, 0}, {PAD, 3, 3, 1, 0, 0}};
            ByteArrayOutputStream map = new ByteArrayOutputStream(), spit = new ByteArrayOutputStream(),
                    event = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(map);
            out.write(new byte[]{0, (byte) rows[0].length(), (byte) rows.length});
            int pillarX = -1, pillarY = -1;
            for (int y = 0; y < rows.length; y++) {
                for (int x = 0; x < rows[y].length(); x++) {
                    // The pillar cell stays floor; its blocking comes from the static object
                    // written below.
                    out.writeByte(rows[y].charAt(x) == 'W' ? 1 : 0);
                    if (rows[y].charAt(x) == 'O') {
                        pillarX = x;
                        pillarY = y;
                    }
                }
            }
            if (pillarX < 0) {
                out.writeInt(0);
            } else {
                out.writeInt(1);
                out.write(new byte[]{0, (byte) pillarX, (byte) pillarY});
            }
            out.writeShort(actors.length);
            for (int[] a : actors) {
                out.writeByte(a[0]);
            }
            out = new DataOutputStream(spit);
            out.writeByte(actors.length);
            // Role, x and y are written column by column for all actors. Then each actor gets
            // kind, facing, bombs and a waypoint count, followed by its waypoints, which
            // Actor.load and loadPath read.
            for (int column = 0; column < 3; column++) {
                for (int[] a : actors) {
                    out.writeByte(a[column]);
                }
            }
            for (int[] a : actors) {
                // Each waypoint is an x, y pair: the guard's row has 10 values, so it gets (10 -
                // 6) / 2 = 2 waypoints.
                out.write(toBytes(a[3], a[4], a[5], (a.length - 6) / 2));
                for (int i = 6; i < a.length; i++) {
                    out.writeByte(a[i]);
                }
            }
            out = new DataOutputStream(event);
            out.write(new byte[]{1, 1});
            command(out, 28, level == 0 ? "Mission 1: Dr.King keeps his weapon in a crate. Blow it up with C4, find the keycard for the door and reach the pad. Keep out of the guard's sight."
                    : "Mission " + (level + 1) + ": reach the pad.");
            // One event per actor, in actor order. Each is a condition block then a command block,
            // and each block is a count byte followed by that many commands.
            out.writeByte(actors.length);
            for (int i = 0; i < actors.length; i++) {
                int role = actors[i][0];
                if (role == CARD) {
                    // Taken: the hero's slot 0 counts the card.
                    out.write(new byte[]{0, 2});
                    command(out, 17, rows(1, 0, 1));
                    command(out, 28, "Keycard taken.");
                } else if (role == DOOR) {
                    out.writeByte(1);
                    command(out, 1, rows(1, 0));
                    out.writeByte(3);
                    // i + 1 is the door's own code; state 10 opens a locked actor.
                    command(out, 18, rows(i + 1, 10));
                    command(out, 19, rows(i + 1));
                    command(out, 28, "The door is open.");
                } else if (role == PAD) {
                    if (level == 0) {
                        out.writeByte(1);
                        // In mission 1 the crate is the fifth actor, so its code is 5.
                        command(out, 2, rows(5));
                    } else {
                        out.writeByte(0);
                    }
                    out.writeByte(1);
                    out.write(new byte[]{23, 4});
                } else {
                    // Both blocks are empty, so meeting this actor runs nothing.
                    out.write(new byte[]{0, 0});
                }
            }
            ByteArrayOutputStream[] parts = {map, spit, event};
            for (int p = 0; p < 3; p++) {
                // Each level's part is preceded by its size as a short, so the pak can be walked
                // level by level.
                new DataOutputStream(paks[p]).writeShort(parts[p].size());
                parts[p].writeTo(paks[p]);
            }
        }
        write("map.pak", paks[0].toByteArray());
        write("spit.pak", paks[1].toByteArray());
        write("event.pak", paks[2].toByteArray());
    }
}

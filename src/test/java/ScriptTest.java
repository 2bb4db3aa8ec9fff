import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Script commands acting on mission 1's actors through Actor: they turn, place, take off and
 * put back, step, walk, stop, restart and unlock them. Codes: 1 hero, 2 guard, 3 door, 4 keycard, 5 crate.
 */
public class ScriptTest {

    /**
     * Cells read as x * 100 + y, so 301 is (3, 1), 204 is (2, 4) and 703 is (7, 3).
     */
    @Test
    public void scriptsTurnPlaceHideStepWalkAndUnlockActors() throws Exception {
        Phone phone = Phone.start().toTitle().toPlay();
        Object guard = phone.actor(2), crate = phone.actor(5);
        // The guard stops (12), stands at (3, 1) (4) and turns to +y (3): it sees down column 3.
        phone.script("runScriptBlocks", 12, new int[][]{{2}}, 4, new int[][]{{2, 3, 1}}, 3, new int[][]{{2, 1}});
        byte[] visited = (byte[]) phone.game("visited");
        assertEquals(301, Phone.cell(guard));
        for (int y = 0; y < 8; y++) {
            // visited is 9 cells wide, read as [y * 9 + x]; the guard at row 1 marks rows 2 to 5
            // but not its own cell.
            assertEquals("row " + y, y >= 2 && y <= 5 ? 1 : 0, visited[y * 9 + 3]);
        }
        // A stopped guard keeps its cell however long the game runs.
        Thread.sleep(1000);
        assertEquals("a dead guard stands", 301, Phone.cell(guard));
        // The keycard goes off the map (11) and comes back (29); the hero takes a step (22).
        phone.script("runScriptBlocks", 11, new int[][]{{4}});
        byte[][] objects = (byte[][]) phone.game("mapObjects");
        // The keycard's map slot holds -128 while it is off the map and -4 once it is back.
        assertEquals(-128, objects[5][1]);
        phone.script("runScriptBlocks", 29, new int[][]{{4}}, 22, new int[][]{{1, 1}});
        assertEquals(-4, objects[5][1]);
        assertEquals(204, Phone.cell(phone.hero()));
        // The crate walks to (5, 6), and the script waits for it.
        phone.script("startScriptVector", 16, new int[][]{{5, 5, 6}});
        // Op 16 stays current while the crate walks; the test waits for subState 2 before checking
        // where it ended.
        assertEquals(16, phone.scriptOp());
        phone.waitFor("the walk", () -> phone.subState() == 2);
        assertEquals(506, Phone.cell(crate));
        // mapActors is indexed [y][x].
        assertEquals(5, ((byte[][]) phone.game("mapActors"))[6][5]);
        // The guard lives again (13) back on its row; the door unlocks (30): the hero walks
        // through without the keycard.
        phone.script("runScriptBlocks", 13, new int[][]{{2}}, 4, new int[][]{{2, 1, 1}}, 3, new int[][]{{2, 3}}, 30, new int[][]{{3}});
        // Moving the guard clears the cells it marked from (3, 1).
        assertEquals(0, visited[5 * 9 + 3]);
        assertFalse((Boolean) Phone.get(phone.actor(3), "locked"));
        phone.walk(Phone.KEY_2, 1);
        phone.walk(Phone.KEY_6, 5);
        assertEquals(703, Phone.cell(phone.hero()));
        // Leaving (1, 1) shows the restarted guard moves again.
        assertFalse("the guard walks again", Phone.cell(guard) == 101);
    }
}

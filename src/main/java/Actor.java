import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Everything that stands on the map: the hero (kind 0), the guards (kind 2) and the doors, cards,
 * crates and pads whose events drive a mission, and, through BombTask, the bomb. An actor's code
 * is its index in the level plus one. A solid actor keeps its code in mapActors and any other
 * keeps -code in mapObjects; the hero stays out of both and is drawn by its own cell.
 */
public class Actor {

    public GameCanvas owner;
    public byte code;
    public byte roleIndex;
    public byte kind;
    public byte tileX;
    public byte tileY;
    public int drawX;
    public int drawY;
    public Animation sprite;
    public byte jumpHeight;

    public boolean pickable;
    public boolean solid;
    public boolean locked;
    public boolean active;
    public boolean breakable;
    public boolean explosive;
    public boolean fixed;
    // Set by scripts: a dead actor stays where it is.
    public boolean dead;
    public boolean animating;
    public boolean clearCell;
    public boolean done;
    public boolean drawn;

    // Set by scripts; 10 opens a locked actor.
    public byte state;
    // 2 once a blast has destroyed the actor.
    public int status;
    // The bomb's phase: 0 idle, 1 planted, 2 going off.
    public int state2;
    public int bombCount;

    private byte facing;
    private byte[] counts = new byte[4];
    private Vector conditions;
    private Vector commands;
    // Waypoints as x, y pairs; a guard walks from one to the next and back to the first.
    private byte[] path;
    private int pathIndex;
    // The cells this guard sees, as tileIndexAt values counted into owner.visited.
    private int[] slots = new int[0];
    private byte heldDir = -1;
    private byte targetX = -1;
    private byte targetY;
    private int stepTimer;

    /**
     * The bomb (BombTask): no role and no code, and explosive.
     */
    public Actor() {
        explosive = true;
    }

    public Actor(GameCanvas owner, byte index, byte roleIndex) {
        this.owner = owner;
        // Plus one keeps code 0 free for the bomb, which has no code, and lets mapObjects tell a
        // non-solid actor apart by its negated code.
        this.code = (byte) (index + 1);
        this.roleIndex = roleIndex;
    }

    // The level data of one actor in spit.pak: its facing and the bombs it carries.
    public static void load(Actor actor, DataInputStream in) throws Exception {
        actor.setFacing(in.readByte());
        actor.bombCount = in.readByte();
    }

    // A count byte, then that many x, y waypoints.
    public void loadPath(DataInputStream in) throws Exception {
        // The array holds twice the count, so its length is always even; update reads
        // path[pathIndex + 1] and steps pathIndex by 2, so it never runs past the end.
        path = GameCanvas.readBytes(in, in.readByte() * 2);
        // updateSlots reads facing and the tile position, so both must already be set when a
        // guard's path is loaded.
        if (kind == 2) {
            updateSlots();
        }
    }

    // The actor's event in event.pak: a condition block, then the command block it runs.
    public void loadState(DataInputStream in) throws Exception {
        conditions = GameCanvas.readBlock(in);
        commands = GameCanvas.readBlock(in);
    }

    /**
     * Takes the draw position, the middle of the cell, from tileX and tileY; inMap also puts an
     * active actor into its map layer.
     */
    public void refresh(boolean inMap) {
        drawX = owner.tileToX(tileX, tileY) + owner.tileWidth / 2;
        drawY = owner.tileToY(tileX, tileY) + owner.tileHeight / 2;
        // Role 0 with a code is the hero. It never enters either map layer; clearCell only records
        // whether it is on the map.
        if (roleIndex == 0 && code != 0) {
            clearCell = inMap;
        } else if (inMap && active) {
            if (solid) {
                owner.mapActors[tileY][tileX] = code;
            } else {
                owner.mapObjects[tileY][tileX] = (byte) -code;
            }
        }
    }

    private void leaveCell() {
        // Only entries that still hold this actor's code are cleared, so an actor that has since
        // moved onto the cell keeps it. -128 marks an empty entry.
        if (owner.mapActors[tileY][tileX] == code) {
            owner.mapActors[tileY][tileX] = -128;
        }
        if (owner.mapObjects[tileY][tileX] == -code) {
            owner.mapObjects[tileY][tileX] = -128;
        }
    }

    // Ties the blocked flag of the actor's cell to the given lock.
    public void markLinked(boolean flag) {
        owner.setBlocked(tileX, tileY, flag);
    }

    // Restarts the current animation and lets go of a held direction.
    public void prepare() {
        heldDir = -1;
        sprite.frameID = 0;
        sprite.frameDelay = 0;
        sprite.curFrame = sprite.data.getFrameId(sprite.animID, 0);
    }

    public void finishStep() {
        refresh(active);
    }

    public void reset() {
        heldDir = -1;
        targetX = -1;
        pathIndex = 0;
        animating = false;
    }

    /**
     * Once a frame: a hidden actor's animation still runs, a scripted walk goes on, and outside
     * scripts the hero walks while a direction is held, guards walk their paths, and the hero
     * standing where a guard sees fails the mission.
     */
    public void update() {
        if (!drawn) {
            render(null, 0, 0, 0);
        }
        drawn = false;
        // This runs before the step timer, so the mission fails on the first frame the hero stands
        // in a seen cell. visited counts the guards that see each cell, so any nonzero count means
        // seen.
        if (kind == 0 && !GameCanvas.busy && owner.visited[owner.tileIndexAt(tileX, tileY)] != 0) {
            owner.showMissionFailed();
            return;
        }
        // The hero moves every 4 frames and a guard every 8, so guards walk at half the hero's
        // speed. A scripted walk is paced the same way.
        if (++stepTimer < (kind == 2 ? 8 : 4)) {
            return;
        }
        stepTimer = 0;
        // A scripted walk comes before the busy and dead checks, so it also runs during scripts.
        // placeAt ignores blocking.
        if (targetX >= 0) {
            if (tileX == targetX && tileY == targetY) {
                targetX = -1;
                animating = false;
            } else {
                byte[] next = owner.neighbor(tileX, tileY, GameCanvas.computeDirection(tileX, tileY, targetX, targetY));
                placeAt(next[0], next[1]);
            }
        } else if (GameCanvas.busy || dead) {
            return;
        } else if (kind == 0 && heldDir >= 0) {
            step(heldDir);
        } else if (kind == 2 && !fixed && active && path.length > 0) {
            // A guard that reaches its waypoint turns to the next pair, wrapping to the first.
            // With path {1, 1, 5, 1}, pathIndex goes 0, 2, 0.
            if (tileX == path[pathIndex] && tileY == path[pathIndex + 1]) {
                pathIndex = (pathIndex + 2) % path.length;
            }
            step(GameCanvas.computeDirection(tileX, tileY, path[pathIndex], path[pathIndex + 1]));
        }
    }

    /**
     * One step toward a direction. The hero may enter a cell holding an actor unless isBlocked
     * finds it locked, and meets that actor whether or not the step was taken; any other cell is
     * free when neither canMove nor isBlocked finds it taken.
     */
    private void step(byte dir) {
        setFacing(dir);
        byte[] next = owner.neighbor(tileX, tileY, dir);
        if (next != null) {
            Actor other = owner.getActorAt(next[0], next[1]);
            if (other == null) {
                other = owner.getObjectAt(next[0], next[1]);
            }
            boolean hero = this == owner.player;
            if (hero && other != null ? !owner.isBlocked(next[0], next[1], true)
                    : !owner.canMove(next[0], next[1]) && !owner.isBlocked(next[0], next[1], true)) {
                placeAt(next[0], next[1]);
                if (hero) {
                    owner.centerCameraOn(tileX, tileY);
                }
            }
            // The actor's event runs even when the step was refused, so walking into a locked door
            // can still open it.
            if (hero && other != null) {
                other.meet();
            }
        }
        // A guard's sight is recomputed after every attempt, because the turn alone changes which
        // cells it sees.
        if (kind == 2) {
            updateSlots();
        }
    }

    /**
     * The hero has stepped into or onto this actor: a pickable actor is taken off the level,
     * and the event runs once, when its conditions hold.
     */
    private void meet() {
        if (pickable) {
            leaveCell();
            GameCanvas.actorTable.remove(String.valueOf(code));
        }
        // done is set before the commands start, so the event cannot start a second time while its
        // own script runs. An empty command block never sets it.
        if (!done && commands.size() > 0 && owner.checkConditions(conditions)) {
            done = true;
            owner.startScriptVector(commands);
        }
    }

    /**
     * Draws the current frame raised by the cell's lift, over a shadow on the ground for the
     * hero and the guards; the end of the animation ends the script wait on this actor, unless
     * a scripted walk is still going.
     */
    public void render(Graphics g, int dx, int dy, int lift) {
        // Marks the frame as drawn, so update does not advance the animation a second time.
        drawn = true;
        int x = drawX + owner.scrollX + dx;
        int y = drawY + owner.scrollY + dy;
        if (g != null && (kind == 0 || kind == 2)) {
            g.drawImage(GameCanvas.shadowImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (sprite.drawAndAdvance(g, x, y - lift) && targetX < 0) {
            animating = false;
        }
    }

    /**
     * The 0 key plants, takes back or sets off the bomb (planting needs one); the game actions
     * up, down, left and right step toward directions 0, 1, 2 and 3, and the hero keeps walking
     * until the key is released.
     */
    public void onKey(int keyCode, int direction) {
        if (keyCode == Canvas.KEY_NUM0) {
            // While a bomb is out (done is false), it can be taken back or set off even with no
            // bombs left.
            if (bombCount > 0 || !owner.bomb.done) {
                owner.bomb.act();
            }
            return;
        }
        byte dir;
        switch (direction) {
            case Canvas.UP:
                dir = 0;
                break;
            case Canvas.DOWN:
                dir = 1;
                break;
            case Canvas.LEFT:
                dir = 2;
                break;
            case Canvas.RIGHT:
                dir = 3;
                break;
            default:
                return;
        }
        heldDir = dir;
        // The next repeated step of a held key comes a full 4 frames after this one.
        stepTimer = 0;
        step(dir);
    }

    public void onKeyReleased(int action) {
        heldDir = -1;
    }

    // Directions 0 and 2 lie to the left on screen: a sprite with a mirrored image draws it.
    public void setFacing(byte dir) {
        facing = dir;
        sprite.flags[0] = sprite.data.mirrorImage != null && (dir == 0 || dir == 2);
    }

    public void placeAt(byte x, byte y) {
        leaveCell();
        tileX = x;
        tileY = y;
        refresh(true);
    }

    // Walks to the cell one step at a time, through anything; animating ends on arrival.
    public void placeAndRefresh(byte x, byte y) {
        targetX = x;
        targetY = y;
    }

    public void setAnimation(int id) {
        sprite.setAnimation(id);
    }

    /**
     * Sets the actor off and puts it back on the map. An explosive one destroys the breakable
     * actors on its cell and the four next to it: status 2, and off the map.
     */
    public void activate() {
        active = true;
        state2 = 2;
        // The bomb has code 0 and is never put into the map layers.
        if (code != 0) {
            refresh(true);
        }
        if (explosive) {
            // dir -1 stands for the actor's own cell, and 0 to 3 for its four neighbours.
            for (byte dir = -1; dir < 4; dir++) {
                byte[] cell = dir < 0 ? new byte[]{tileX, tileY} : owner.neighbor(tileX, tileY, dir);
                if (cell == null) {
                    continue;
                }
                Actor hit = owner.getActorAt(cell[0], cell[1]);
                if (hit == null) {
                    hit = owner.getObjectAt(cell[0], cell[1]);
                }
                // The blast skips the actor that caused it, even when that actor is breakable.
                if (hit != null && hit != this && hit.breakable) {
                    hit.status = 2;
                    hit.deactivate();
                }
            }
        }
    }

    // Takes the actor off the map; a guard stops seeing.
    public void deactivate() {
        active = false;
        leaveCell();
        if (kind == 2) {
            updateSlots();
        }
    }

    public void toggleOpen() {
        locked = !locked;
    }

    public void advancePhase() {
        status++;
        // status counts up on every call, but the animation only moves on while a next one exists.
        if (sprite.animID + 1 < sprite.data.frameCounts.length) {
            sprite.setAnimation(sprite.animID + 1);
        }
    }

    /**
     * Marks the cells a guard sees: up to four in the direction it faces, up to the first
     * blocked one. The cells it saw before are unmarked first.
     */
    public void updateSlots() {
        // The old cells are decremented first, so each visited entry always equals the number of
        // guards that currently see it.
        for (int i = 0; i < slots.length; i++) {
            owner.visited[slots[i]]--;
        }
        int[] seen = new int[4];
        int count = 0;
        byte[] cell = new byte[]{tileX, tileY};
        // An inactive guard sees no cells, so deactivate frees everything it saw.
        while (active && count < seen.length) {
            cell = owner.neighbor(cell[0], cell[1], facing);
            if (!owner.isWalkable(cell)) {
                break;
            }
            seen[count] = owner.tileIndexAt(cell[0], cell[1]);
            owner.visited[seen[count++]]++;
        }
        slots = new int[count];
        System.arraycopy(seen, 0, slots, 0, count);
    }

    public int getCount(byte slot) {
        return counts[slot];
    }

    public void setCount(byte value, byte slot) {
        counts[slot] = value;
    }
}

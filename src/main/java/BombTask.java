/*
 * Controls a single bomb that the player can plant and pick up again. When no bomb is out, act
 * plants one on the player's tile and spends one from bombCount. When the player stands on the
 * planted bomb, act gives that count back, and in any other case it calls activate. state2 is 0
 * when idle and 1 while planted with animation 0 looping; at 2, animation 1 plays once and the
 * bomb then returns to idle. update keeps the animation advancing on ticks when render was not
 * called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BombTask extends Actor {

    public BombTask(GameCanvas owner) {
        super();
        // Starts with no bomb out, so the first act plants one.
        done = true;
        this.owner = owner;
        // bomb animation
        sprite = new Animation("/res/bom.dat", (Image)owner.imageCache.get(owner.bombSpriteName));
        state2 = 0;
    }

    public final void setPosition(byte tx, byte ty, int x, int y) {
        tileX = tx;
        tileY = ty;
        drawX = x;
        drawY = y;
    }

    public final  void render(Graphics g, int rx) {
        drawn = true;
        int x = drawX + owner.scrollX;
        int y = drawY + owner.scrollY - rx;
        if (!done) {
            switch(state2) {
            case 1:
                sprite.drawAndAdvance(g, x, y);
                break;

            case 2:
                sprite.setAnimation(1);
                // Returns true once animation 1 wraps, so the explosion plays a single time.
                if (sprite.drawAndAdvance(g, x, y)) {
                    sprite.setAnimation(0);
                    state2 = 0;
                    done = true;
                }
                break;
            }
        }
    }

    private void plantBomb(byte tx, byte ty) {
        tileX = tx;
        tileY = ty;
        refresh(false);
        done = false;
        state2 = 1;
    }

    private boolean tryFinish() {
        if (isBombReady()) {
            done = true;
            state2 = 0;
            owner.player.bombCount++;
            return true;
        } else {
            return false;
        }
    }

    public final boolean isBombReady() {
        if (owner.player.tileX == tileX && owner.player.tileY == tileY && !done && state2 == 1) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean canStartPlant() {
        // Returns false whenever done is set, and also while the player still stands on the bomb's
        // tile.
        if ((done && state2 == 0) || done) {
            return false;
        } else if (tileX == owner.player.tileX && tileY == owner.player.tileY) {
            return false;
        } else {
            return true;
        }
    }

    public final  void act() {
        if (done && state2 == 0) {
            owner.player.bombCount--;
            plantBomb(owner.player.tileX, owner.player.tileY);
        } else if (!tryFinish()) {
            activate();
        }
    }

    public final  void update() {
        // render sets drawn. Calling render with a null Graphics steps the animation without
        // drawing, because SpriteData.drawPart skips drawing when the Graphics is null.
        if (!drawn) {
            render(null, 0);
        }
        drawn = false;
    }

}

import javax.microedition.lcdui.Canvas;

/**
 * The canvas the game draws on. The game paints its own soft-key labels ("OK" left, "Back"
 * right), so the canvas takes the whole screen and the phone hands the soft keys to keyPressed
 * as raw key codes (left -6, right -7) instead of placing the commands on them.
 */
public abstract class BaseCanvas extends Canvas
{
    protected BaseCanvas()
    {
        // Every subclass gets full-screen mode here. The game's own soft-key labels depend on it.
        setFullScreenMode(true);
    }
}

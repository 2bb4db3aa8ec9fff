import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil
{
    private static final RectDrawer drawer = new RectDrawer();

    /**
     * One RectDrawer serves every paint; each call points it at the Graphics being painted.
     */
    public static RectDrawer getRenderer(Graphics g)
    {
        // The drawer is shared, so two paints cannot use it at once: each call repoints it at a
        // new Graphics.
        drawer.graphics = g;
        return drawer;
    }
}

import javax.microedition.lcdui.Graphics;

public final class RectDrawer
{
    
    public Graphics graphics;
    
    // Fills the rectangle whose x range is xs[0]..xs[2] and y range is ys[0]..ys[2]
    public final void fillRect(int xs[],int ys[], int pixel)
    {
        graphics.setColor(pixel);
        int width = xs[2] - xs[0];
        int height = ys[2] - ys[0];
        graphics.fillRect(xs[0], ys[0], width, height);
    }
}

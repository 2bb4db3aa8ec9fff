import javax.microedition.lcdui.Graphics;

public final class RectDrawer
{
    
    public Graphics graphics;
    
    // Fills the rectangle whose x range is aSrcPt[0]..aSrcPt[2] and y range is aDstPt[0]..aDstPt[2]
    public final void fillRect(int aSrcPt[],int aDstPt[], int pixel)
    {
        graphics.setColor(pixel);
        int width = aSrcPt[2] - aSrcPt[0];
        int height = aDstPt[2] - aDstPt[0];
        graphics.fillRect(aSrcPt[0], aDstPt[0], width, height);
    }
}

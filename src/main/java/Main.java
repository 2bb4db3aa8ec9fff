/*
 * Starts the game as a MIDlet. The constructor stores the instance and its Display in statics,
 * shows a new GameCanvas and runs it on its own thread. startApp shows that canvas again each time
 * the MIDlet starts or resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    public static Main main;
    
    public static Display dis;
    
    public GameCanvas gameCanvas;
    
    public Main() throws Exception
    {
        dis = Display.getDisplay(this);
        main = this;
                
        gameCanvas = new GameCanvas();
        dis.setCurrent(gameCanvas);
       
        Thread thread = new Thread(gameCanvas);
        thread.start();
    }

    public void startApp()
    {
        dis.setCurrent(gameCanvas);
    }

    public void destroyApp(boolean b)
    {
        try
        {
            notifyDestroyed(); 
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }

    public void pauseApp()
    {
        
    }
    
    public static void Fake(Exception e)
    {
        e.toString();
    }
    

}

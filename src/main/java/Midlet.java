/*
 * Creates the game canvas on the first start, then resumes it each time the application starts and
 * pauses it on pause.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    private TreasureCanvas canvas = null;

    public void startApp()
    {
        if (canvas == null)
        {
            canvas = new TreasureCanvas();
            canvas.start(this);
        }
        canvas.resumeGame();
    }

    public void pauseApp()
    {
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditionalStop)
    {
    }
}

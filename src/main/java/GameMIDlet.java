/*
 * Runs the game as a MIDlet: startApp builds a RaceScreen, starts its thread and shows it, and
 * pauseApp stops that thread. Both destroyApp and shutdown save the player through BaseCanvas,
 * then report the MIDlet destroyed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    public Display display = null;

    private RaceScreen screen = null;

    public final void startApp()
    {
        this.display = Display.getDisplay(this);

        try {
            // The screen is built only once, so a resume after pauseApp reuses it and just
            // restarts its thread.
            if (this.screen == null)
                this.screen = new RaceScreen(this);

            this.screen.startThread();

            this.display.setCurrent(this.screen);
        }
        catch (Exception e)
        {
            // A screen that could not be built or started is reported, and pauseApp skips it.
            this.display.setCurrent(new Alert(null, e.toString(), null, AlertType.ERROR));
        }
    }

    public final void pauseApp()
    {
        if (this.screen != null)
            this.screen.stopThread();
    }

    public final void destroyApp(boolean unconditional)
    {
        shutdown();
    }

    public final void shutdown()
    {
        // Saving comes before notifyDestroyed, since the MIDlet is treated as destroyed once that
        // call is made.
        BaseCanvas.savePlayer();

        notifyDestroyed();
    }
}

/*
 * Starts the game only on the first startApp: it records this MIDlet in Navigator, shows the
 * game's screen and runs the game on its own thread; later resumes do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game, shows it full screen and runs its loop.
 */
public class DCGretzkyMIDlet extends MIDlet
{
  protected void startApp()
  {
    if(Navigator.midlet == null)
    {
      Navigator.midlet = this;
      DCGretzky game = new DCGretzky();
      Display.getDisplay(this).setCurrent(game.screen);
      new Thread(game).start();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}

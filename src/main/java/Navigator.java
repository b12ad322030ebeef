/*
 * Runs the game's frame loop on top of a full-screen GameCanvas. The phone's key and display
 * callbacks on Screen only post pairs into a locked queue, and each pass of run drains that queue
 * on the loop's thread, so onKeyEvent and onEvent never run on the phone's thread. After delivery
 * the loop ticks the session timer, calls update unless paused, and drawFrame paints into Screen's
 * buffer before flushing it. run needs midlet set, and it ends the MIDlet once finished turns
 * true.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas base and its loop. Each frame hands the key presses and display events that
 * arrived to the game, ticks the trial, updates the game, draws it into the off-screen buffer with
 * GameEnv's softkey bar over it, and flushes.
 *
 * The game overrides paint, so the phone shows screen, a plain GameCanvas that holds the buffer:
 * the emulator's flushGraphics repaints through paint, which on the game itself would draw the
 * frame a second time, without the bar.
 */
public abstract class Navigator extends Canvas implements Runnable
{
  // The emulator's codes of the left and right softkeys.
  private static final int LEFT_SOFTKEY = -6;
  private static final int RIGHT_SOFTKEY = -7;
  /**
   * Target frame period: run sleeps whatever is left of it, and always at least 5 ms.
   */
  private static final int FRAME_MS = 30;
  /**
   * Set by the constructor to the latest Navigator, which getInstance returns.
   */
  private static Navigator instance;
  static MIDlet midlet;
  /**
   * Checked once per pass of run, so the loop ends after the frame in progress.
   */
  public boolean finished;
  final Screen screen = new Screen();
  // Pairs of key code and type (0 press, 1 release), or of event and -1, in arrival order.
  private final int queue[] = new int[64];
  /**
   * Count of ints in use in queue, always even, and read or written only under this object's lock.
   */
  private int queued;
  // What deliverQueued hands on this frame, taken from queue.
  private final int events[] = new int[64];

  protected Navigator()
  {
    instance = this;
  }

  public static Navigator getInstance()
  {
    return instance;
  }

  /** Hands the link to the phone, which opens it in its browser. */
  public static void open(String url)
  {
    // Any failure of platformRequest is dropped, so a link that cannot open leaves the game as it
    // was.
    try
    {
      midlet.platformRequest(url);
    }
    catch(Exception ex)
    {

    }
  }

  /** Delivers a game event now, on the loop's thread. */
  public void setPhase(int event)
  {
    onEvent(event);
  }

  public abstract void update(int ms);

  public abstract void onKeyEvent(int key, int type);

  public abstract void onEvent(int event);

  public void run()
  {
    // Event 2 reaches the game before the first frame is timed.
    onEvent(2);
    long last = System.currentTimeMillis();
    while(!finished)
    {
      long now = System.currentTimeMillis();
      // Time since the previous pass began, so a slow frame hands the next update a larger step.
      int ms = (int)(now - last);
      last = now;
      deliverQueued();
      // The timer ticks even while paused; only update is skipped.
      GameEnv.getSession().tickTimer(ms);
      if(!GameEnv.paused)
        update(ms);
      drawFrame();
      long spent = System.currentTimeMillis() - now;
      try
      {
        // Sleeps FRAME_MS minus the work time when the work took under 25 ms, else 5 ms. For
        // example, 10 ms of work sleeps 20 ms and 27 ms of work sleeps 5 ms, so the thread always
        // yields.
        Thread.sleep(spent < FRAME_MS - 5 ? FRAME_MS - spent : 5);
      }
      catch(InterruptedException ex)
      {

      }
    }
    midlet.notifyDestroyed();
  }

  /** Draws the game and the softkey bar into the buffer and shows it. */
  final void drawFrame()
  {
    Graphics g = screen.buffer();
    paint(g);
    int width = GameEnv.getWidth();
    int height = GameEnv.getHeight();
    // Resets any clip that paint left, so the bar can be drawn across the full width at the
    // bottom.
    g.setClip(0, 0, width, height);
    // The bar is drawn only when at least one softkey has an id.
    if(GameEnv.softkeyIds[0] != -1 || GameEnv.softkeyIds[1] != -1)
    {
      int barHeight = GameEnv.getBarHeight();
      int y = height - barHeight;
      g.setColor(0x10240f);
      g.fillRect(0, y, width, barHeight);
      g.setColor(0xffffff);
      g.setFont(GameEnv.barFont);
      g.drawString(GameEnv.softkeyLabel(0), 3, y + 2, Graphics.TOP | Graphics.LEFT);
      g.drawString(GameEnv.softkeyLabel(1), width - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
    }
    screen.flushGraphics();
  }

  private synchronized void post(int value, int type)
  {
    // Once the queue holds 32 pairs, further input is dropped until deliverQueued drains it.
    // Checking queued < 64 is enough because the count stays even.
    if(queued < queue.length)
    {
      queue[queued++] = value;
      queue[queued++] = type;
    }
  }

  private void deliverQueued()
  {
    int count;
    // Only the copy happens under the lock, so the phone's thread can post again while the game
    // handles this batch.
    synchronized(this)
    {
      count = queued;
      System.arraycopy(queue, 0, events, 0, count);
      queued = 0;
    }
    for(int i = 0; i < count; i += 2)
    {
      int key = events[i];
      int type = events[i + 1];
      // side is 0 or 1 for the two softkeys and -1 for every other key.
      int side = key == LEFT_SOFTKEY ? 0 : key == RIGHT_SOFTKEY ? 1 : -1;
      if(type == -1)
        onEvent(key);
      else if(side != -1)
      {
        // A softkey acts on press only, as its bound id with type 3. Its release, and a softkey
        // with no id, are ignored.
        if(type == 0 && GameEnv.softkeyIds[side] != -1)
          onKeyEvent(GameEnv.softkeyIds[side], 3);
      } else
      {
        onKeyEvent(key, type);
        // A key action bound to a softkey with GameEnv.setAction presses that softkey too.
        int action = GameEnv.getKeyAction(key);
        if(type == 0 && action != 0)
          for(side = 0; side < 2; side++)
            if(GameEnv.softkeyActions[side] == action && GameEnv.softkeyIds[side] != -1)
              onKeyEvent(GameEnv.softkeyIds[side], 3);
      }
    }
  }

  /** The canvas that the phone shows: the frame buffer, full screen, and the keys and events. */
  final class Screen extends GameCanvas
  {
    Screen()
    {
      // Passing false keeps keyPressed and keyReleased being called, which is how keys reach the
      // queue.
      super(false);
      setFullScreenMode(true);
    }

    Graphics buffer()
    {
      return getGraphics();
    }

    protected void keyPressed(int key)
    {
      post(key, 0);
    }

    protected void keyReleased(int key)
    {
      post(key, 1);
    }

    protected void hideNotify()
    {
      // hideNotify, showNotify and sizeChanged post event codes 0, 1 and 4 with type -1, which
      // deliverQueued hands to onEvent.
      post(0, -1);
    }

    protected void showNotify()
    {
      post(1, -1);
    }

    protected void sizeChanged(int w, int h)
    {
      post(4, -1);
    }
  }
}

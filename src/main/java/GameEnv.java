/*
 * Keeps every service in static fields, so all callers share one state without an instance. Texts
 * load lazily: the first getText picks a language from setting 7, else row 0, and setLanguage
 * replaces the whole table. Softkeys live in three parallel two-slot arrays, left at 0 and right
 * at 1, which setSoftkey writes and setAction and softkeyLabel read. Music players are made ahead
 * by preload and found by id when played; the one last started is kept so stopMusic can halt it.
 * Image and record reads give null on any failure instead of throwing.
 */
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's static services: the screen, texts and languages, the JAD settings, images,
 * records, the softkeys that Navigator draws, key actions, music and the trial session.
 */
public final class GameEnv
{
  /** The languages: name and the music id played while choosing it. Texts are /text/<row>.txt. */
  private static final String languages[][] = {
    {"English", "131091"}, {"Deutsch", "131091"}
  };
  // Label text of each standard softkey id: 0 Select, 1 OK, 2 Yes, 5 Back, 6 Exit, 7 No, 9 Pause,
  // 13 Menu.
  private static final int standardLabels[] = {
    10, 11, 12, -1, -1, 15, 8, 17, -1, 19, -1, -1, -1, 16
  };
  /**
   * Bar height is this font's height plus 4 pixels; GameScreen and Menu leave that much room at
   * the bottom for the softkeys.
   */
  static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static int language = -1;
  /**
   * Integer text id to text; replaced whole by setLanguage.
   */
  private static Hashtable texts = new Hashtable();
  // Left (0) and right (1) softkey: id (-1 = none), label text and the key action that presses it.
  static int softkeyIds[] = {-1, -1};
  private static int softkeyTexts[] = new int[2];
  static int softkeyActions[] = new int[2];
  static boolean paused;
  /**
   * 0 makes playMusic return at once; any other value lets it play.
   */
  private static int musicLevel = 3;
  private static int volumeLevel = 3;
  /**
   * Parallel with players: slot i of players holds the prefetched player for the id in slot i
   * here, or null when that id was -1 or creation failed.
   */
  private static Vector musicIds = new Vector();
  private static Vector players = new Vector();
  private static Player playing;
  private static int spriteIds[] = new int[17];
  private static Image spriteImages[] = new Image[17];
  private static int spriteKinds[] = new int[17];
  private static PopupScreen session;

  private GameEnv()
  {
  }

  public static int getWidth()
  {
    return Navigator.getInstance().screen.getWidth();
  }

  public static int getHeight()
  {
    return Navigator.getInstance().screen.getHeight();
  }

  public static int getBarHeight()
  {
    return barFont.getHeight() + 4;
  }

  /** The text of id in the current language; the language of setting 7, else the first, at first. */
  public static String getText(int id)
  {
    // The setting is trimmed, so " 1" picks row 1; a setting that is not a number throws
    // NumberFormatException out of getText.
    if(language == -1)
    {
      String fixed = getSetting(7);
      setLanguage(fixed != null ? Integer.parseInt(fixed.trim()) : 0);
    }
    String text = (String)texts.get(new Integer(id));
    // A missing id gives "" rather than null, so callers can draw or join the result directly.
    return text != null ? text : "";
  }

  /** Puts args[i] in place of each {i} in fmt. */
  public static String formatText(String fmt, String args[])
  {
    StringBuffer out = new StringBuffer(fmt);
    // Each mark is searched from the buffer's start again after every replacement, so every repeat
    // of {i} is replaced; e.g. "Par {0}" with {"3"} gives "Par 3".
    for(int i = 0; i < args.length; i++)
    {
      String mark = "{" + i + "}";
      int at;
      while((at = out.toString().indexOf(mark)) != -1)
      {
        out.delete(at, at + mark.length());
        out.insert(at, args[i]);
      }
    }
    return out.toString();
  }

  public static String[][] getLanguages()
  {
    return languages;
  }

  public static int getLanguage()
  {
    return language;
  }

  /** Chooses language row i and loads its text table: a line id=text for each text. */
  public static void setLanguage(int i)
  {
    // The index is stored before the file is read, so a missing or broken file leaves an empty or
    // partial table and getText does not retry the load.
    language = i;
    texts = new Hashtable();
    try
    {
      InputStreamReader reader = new InputStreamReader(GameEnv.class.getResourceAsStream("/text/" + i + ".txt"), "UTF-8");
      StringBuffer line = new StringBuffer();
      // '\n' or '\r' ends a line, and the empty line inside a \r\n pair is skipped since only
      // non-empty lines are stored; the final -1 stores a last line with no line end.
      int c;
      do
      {
        c = reader.read();
        if(c != -1 && c != '\n' && c != '\r')
          line.append((char)c);
        else if(line.length() > 0)
        {
          String s = line.toString();
          int at = s.indexOf('=');
          // Splits at the first '=', so "12=a=b" stores id 12 as "a=b". A line without '=' or with
          // a non-numeric id throws, and the catch drops the rest of the file.
          texts.put(new Integer(Integer.parseInt(s.substring(0, at))), s.substring(at + 1));
          line.setLength(0);
        }
      } while(c != -1);
      reader.close();
    }
    catch(Exception ex)
    {

    }
  }

  /** The JAD attribute Setting-n, or null. */
  public static String getSetting(int n)
  {
    return Navigator.midlet.getAppProperty("Setting-" + n);
  }

  public static Image loadImage(int id)
  {
    try
    {
      // Images are /img/<id>.png; a missing or unreadable one gives null, so callers must check.
      return Image.createImage("/img/" + id + ".png");
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  /** The one record of store name, or null when there is none. */
  public static byte[] readRecord(String name)
  {
    try
    {
      // false: a store never written is not created here; opening it fails and null is returned,
      // as it is when record 1 is missing.
      RecordStore store = RecordStore.openRecordStore(name, false);
      try
      {
        return store.getRecord(1);
      }
      finally
      {
        // Closed in finally so the store is released even when getRecord throws.
        store.closeRecordStore();
      }
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  /** Writes record id of store name, adding the store and the record as needed. */
  public static void writeRecord(String name, byte data[], int id)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, true);
      try
      {
        // Fewer than id records means record id is not there yet, so data is appended; e.g. the
        // first write of id 1 adds record 1 and later writes overwrite it.
        if(store.getNumRecords() < id)
          store.addRecord(data, 0, data.length);
        else
          store.setRecord(id, data, 0, data.length);
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch(Exception ex)
    {

    }
  }

  /** Puts softkey id with label textId on the left (position 0) or the right; id -1 clears it. */
  public static void setSoftkey(int id, int textId, Image image, int position)
  {
    int side = position == 0 ? 0 : 1;
    softkeyIds[side] = id;
    softkeyTexts[side] = textId;
    // Replacing a softkey drops the key action bound to its side, so setAction must come after
    // setSoftkey.
    softkeyActions[side] = 0;
  }

  /** Shows standard softkey id with its own label; -1 clears that side. */
  public static void showSoftkey(int id, int position)
  {
    // Ids outside 0 to 13 get label text -1; e.g. id 5 shows text 15.
    setSoftkey(id, id >= 0 && id < standardLabels.length ? standardLabels[id] : -1, null, position);
  }

  /** Binds key action n (0 = none) to softkey id, so that the key presses it too. */
  public static void setAction(int id, int n)
  {
    for(int side = 0; side < 2; side++)
      if(softkeyIds[side] == id)
        softkeyActions[side] = n;
  }

  /** Clears both softkeys. */
  public static void refresh()
  {
    setSoftkey(-1, -1, null, 0);
    setSoftkey(-1, -1, null, 1);
  }

  static String softkeyLabel(int side)
  {
    return softkeyIds[side] == -1 ? "" : getText(softkeyTexts[side]);
  }

  /**
   * Digits, '*' and '#' give their own code; the arrows and fire give the code of the digit that
   * does the same: 50 up, 56 down, 52 left, 54 right, 53 fire.
   */
  public static int getKeyAction(int keyCode)
  {
    // KEY_NUM0 to KEY_NUM9 are the codes of '0' to '9', so this range is exactly the digit keys.
    if((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR
        || keyCode == Canvas.KEY_POUND)
      return keyCode;
    int action = 0;
    try
    {
      // getGameAction throws IllegalArgumentException for codes that are not keys; the empty catch
      // leaves action 0, so such codes give 0.
      action = Navigator.getInstance().screen.getGameAction(keyCode);
    }
    catch(Exception ex)
    {

    }
    switch(action)
    {
      case Canvas.UP:
        return Canvas.KEY_NUM2;
      case Canvas.DOWN:
        return Canvas.KEY_NUM8;
      case Canvas.LEFT:
        return Canvas.KEY_NUM4;
      case Canvas.RIGHT:
        return Canvas.KEY_NUM6;
      case Canvas.FIRE:
        return Canvas.KEY_NUM5;
      default:
        return 0;
    }
  }

  /** Readies the music id in the next slot; -1 leaves the slot unused. */
  public static void preload(int id)
  {
    musicIds.addElement(new Integer(id));
    players.addElement(id == -1 ? null : createPlayer(id));
  }

  private static Player createPlayer(int id)
  {
    try
    {
      Player player = Manager.createPlayer(GameEnv.class.getResourceAsStream("/music/" + id + ".mid"), "audio/midi");
      // Prefetching acquires the player's resources now so start begins sooner; any failure gives
      // null, and playing that id then does nothing.
      player.prefetch();
      return player;
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  /** Plays music id loops times (-1 = forever) while the music is on. */
  public static void playMusic(int id, int loops)
  {
    if(musicLevel == 0)
      return;
    // Integer.equals compares values, so a new Integer finds the preloaded slot; an id never
    // preloaded gets a fresh player on every call.
    int slot = musicIds.indexOf(new Integer(id));
    Player player = slot != -1 ? (Player)players.elementAt(slot) : createPlayer(id);
    if(player == null)
      return;
    try
    {
      player.setLoopCount(loops);
      VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
      if(volume != null)
        volume.setLevel(volumeLevel * 33);
      player.start();
      // Set only after start succeeds; the previous player is not stopped here, which is why
      // setMusic calls stopMusic first.
      playing = player;
    }
    catch(Exception ex)
    {

    }
  }

  public static void stopMusic()
  {
    if(playing != null)
    {
      try
      {
        playing.stop();
      }
      catch(Exception ex)
      {

      }
      playing = null;
    }
  }

  /** Plays music id, looping; channel 0 is the only one. */
  public static void setMusic(int channel, String id)
  {
    stopMusic();
    playMusic(Integer.parseInt(id), -1);
  }

  /** The music level: 3 on, 0 off. */
  public static void setMusicLevel(int level)
  {
    musicLevel = level;
    // Turning the music back on does not restart it; the next playMusic does.
    if(level == 0)
      stopMusic();
  }

  /** The music's volume level, 0 to 3. */
  public static void setVolumeLevel(int level)
  {
    volumeLevel = level;
  }

  /** Draws the loading bar that DCGretzky.setLoadingPercent has just set, now. */
  public static void drawNow()
  {
    Navigator.getInstance().drawFrame();
  }

  public static void registerSprite(int index, int id, Image image, int kind)
  {
    spriteIds[index] = id;
    spriteImages[index] = image;
    spriteKinds[index] = kind;
  }

  /** The trial session, created on first call. */
  public static PopupScreen getSession()
  {
    if(session == null)
      session = new PopupScreen();
    return session;
  }

  public static void setPaused(boolean flag)
  {
    paused = flag;
  }
}

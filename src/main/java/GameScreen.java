/*
 * Plays one hole as a small state machine whose phase and scores sit in the static counters array,
 * so all instances share them. start resets the counters and unloads the hole; advance must then
 * be called until it returns 11 before processInput or draw act. processInput cuts elapsed time
 * into fixed 20 ms steps, each aiming and charging or rolling the ball, until the phase is OVER.
 * Positions are fixed point in 1/256 tile, and aims index a 64-entry sine table that loadAssets
 * must build first.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One hole of mini golf, seen from above. Left and right turn the aim, fire held builds the power
 * and its release shoots; the ball rolls, slows down, bounces off the walls and drops into the cup
 * when it reaches it slowly enough. A hole is /holes/<id>.txt: its par on the first line, then a
 * line of tiles a row: '#' wall, '.' green, ':' sand, '~' water, 'T' tee, 'O' cup.
 */
public class GameScreen
{
  /**
   * [4] 1 while the power is charging, [9] the phase, [23] strokes taken, [30] the hole's score,
   * [48] its top score.
   */
  public static int counters[] = new int[49];
  // Phases in counters[9]: the player may aim and shoot, the ball rolls, the hole is over.
  static final int AIMING = 9;
  static final int ROLLING = 10;
  static final int OVER = 11;
  // Positions and speeds are in 1/256 of a tile; the ball moves once every 20 ms.
  static final int TILE = 256;
  static final int STEP_MS = 20;
  static final int MAX_SPEED = 120;
  static final int RADIUS = 48;
  static final int CUP_RADIUS = 96;
  static final int HOLING_SPEED = 64;
  static final int TURN_MS = 40;
  // The strokes allowed over par; the last one that misses ends the hole with no score.
  static final int STROKES_OVER_PAR = 3;
  private static final int QUARTER_SINES[] = {
    0, 100, 200, 297, 392, 483, 569, 650, 724, 792, 851, 903, 946, 980, 1004, 1019, 1024
  };
  // sines[d] * 1024 for the 64 aims, 0 pointing up and turning clockwise.
  static int sines[];
  /**
   * Flips each row left to right as it loads, so it must be set before the row steps of advance.
   */
  public boolean mirrored;
  public final Preview preview = new Preview();
  private final int left;
  private final int top;
  private final int width;
  private final int height;
  int holeId;
  int playerId;
  int loadStep = 11;
  private Vector rowTexts;
  /**
   * [row][column]; rows may differ in length, and cells off the board count as wall.
   */
  char tiles[][];
  int par;
  int ballX;
  int ballY;
  int speedX;
  int speedY;
  int aim;
  int power;
  private int powerStep;
  int cupX;
  int cupY;
  private int shotX;
  private int shotY;
  private int clock;
  private int turnClock;

  public GameScreen(int x, int y, int w, int h)
  {
    left = x;
    top = y;
    width = w;
    height = h;
  }

  /** What every hole shares: the table of aims. */
  public static void loadAssets()
  {
    sines = new int[64];
    for(int d = 0; d < 64; d++)
    {
      int k = d & 15;
      // Bit 16 picks the rising or falling half of a quarter and d < 32 the sign; e.g. d 20 gives
      // QUARTER_SINES[12] = 946 and d 48 gives -1024. sines[d + 16 & 63] is then the cosine of aim
      // d.
      int sine = (d & 16) == 0 ? QUARTER_SINES[k] : QUARTER_SINES[16 - k];
      sines[d] = d < 32 ? sine : -sine;
    }
  }

  public static void setScene(int phase)
  {
    counters[9] = phase;
  }

  /** Begins loading hole levelId for character playerId; advance does the loading. */
  public void start(int slot, int playerId, int a, int levelId, int b)
  {
    holeId = levelId;
    this.playerId = playerId;
    loadStep = 0;
    tiles = null;
    counters[4] = 0;
    counters[9] = 0;
    counters[23] = 0;
    counters[30] = 0;
    counters[48] = 0;
  }

  /**
   * One loading step a call: the file, nine parts of the rows, then the ball on the tee. Returns
   * the step, 10 for the last, and 11 once the hole is loaded.
   */
  public int advance()
  {
    if(loadStep > 10)
      return 11;
    if(loadStep == 0)
      readHole();
    else if(loadStep < 10)
    {
      // Step s loads rows (s-1)*n/9 up to s*n/9, covering all n rows once; e.g. 12 rows load 1, 1,
      // 2, 1, 1, 2, 1, 1, 2. Under nine rows some steps load none.
      for(int r = (loadStep - 1) * tiles.length / 9; r < loadStep * tiles.length / 9; r++)
      {
        String row = (String)rowTexts.elementAt(r);
        tiles[r] = new char[row.length()];
        for(int c = 0; c < row.length(); c++)
          tiles[r][mirrored ? row.length() - 1 - c : c] = row.charAt(c);
      }
    } else
    {
      placeBall();
    }
    // Returns the step just done, so the placing call returns 10 and the one after it 11.
    return loadStep++;
  }

  private void readHole()
  {
    rowTexts = new Vector();
    StringBuffer line = new StringBuffer();
    try
    {
      // A missing file gives a null stream and an empty row list, and reading par from it then
      // throws out of advance.
      InputStream in = GameScreen.class.getResourceAsStream("/holes/" + holeId + ".txt");
      int c;
      do
      {
        c = in.read();
        if(c != -1 && c != '\n' && c != '\r')
          line.append((char)c);
        else if(line.length() > 0)
        {
          rowTexts.addElement(line.toString());
          line.setLength(0);
        }
      } while(c != -1);
      in.close();
    }
    catch(Exception ex)
    {

    }
    // The first non-empty line is par, e.g. "3"; removing it makes row 0 the first tile line.
    par = Integer.parseInt(((String)rowTexts.elementAt(0)).trim());
    rowTexts.removeElementAt(0);
    tiles = new char[rowTexts.size()][];
  }

  // The ball on the tee, aimed at the cup.
  private void placeBall()
  {
    // With several tees or cups the last in row order is used; with none, the old position stays.
    for(int r = 0; r < tiles.length; r++)
    {
      for(int c = 0; c < tiles[r].length; c++)
      {
        if(tiles[r][c] == 'T')
        {
          ballX = c * TILE + TILE / 2;
          ballY = r * TILE + TILE / 2;
        }
        if(tiles[r][c] == 'O')
        {
          cupX = c * TILE + TILE / 2;
          cupY = r * TILE + TILE / 2;
        }
      }
    }
    int best = Integer.MIN_VALUE;
    for(int d = 0; d < 64; d++)
    {
      // Dot product of the cup's offset with aim d's unit vector (sine, -cosine, as y grows down),
      // largest for the aim nearest the cup; a cup straight above picks d 0.
      int toward = (cupX - ballX) * sines[d] - (cupY - ballY) * sines[d + 16 & 63];
      if(toward > best)
      {
        best = toward;
        aim = d;
      }
    }
    speedX = 0;
    speedY = 0;
    // The score for holing on the first stroke: par 3 gives 60.
    counters[48] = 10 * (par + STROKES_OVER_PAR);
    counters[9] = AIMING;
  }

  /**
   * Aims (0x40 left, 0x80 right), charges while 0x400 is held and shoots on its release, and moves
   * the ball by ms. Returns the phase: 11 once the hole is over.
   */
  public int processInput(int inputMask, int ms)
  {
    if(tiles == null || loadStep <= 10)
      return counters[9];
    clock += ms;
    // E.g. ms 50 runs two steps and keeps 10; every step of one call sees the same inputMask.
    while(clock >= STEP_MS)
    {
      clock -= STEP_MS;
      if(counters[9] == AIMING)
        aimAndCharge(inputMask);
      else if(counters[9] == ROLLING)
        roll();
    }
    return counters[9];
  }

  private void aimAndCharge(int inputMask)
  {
    int turn = ((inputMask & 0x80) != 0 ? 1 : 0) - ((inputMask & 0x40) != 0 ? 1 : 0);
    turnClock = turn == 0 ? 0 : turnClock + STEP_MS;
    // Turns on the first held step, then every TURN_MS: turnClock 20, 60 and 100 pass, 40 and 80
    // do not.
    if(turn != 0 && (turnClock - STEP_MS) % TURN_MS == 0)
      aim = aim + turn & 63;
    if((inputMask & 0x400) != 0)
    {
      // The power climbs to 100 in one second, then falls back and climbs again.
      if(counters[4] == 0)
      {
        counters[4] = 1;
        power = 0;
        powerStep = 2;
      }
      // 2 a step is 50 steps to 100, where the step turns to -2; at 0 it turns back, and a release
      // at 0 takes no stroke.
      power += powerStep;
      if(power >= 100 || power <= 0)
        powerStep = -powerStep;
    } else if(counters[4] == 1)
    {
      counters[4] = 0;
      if(power > 0)
        shoot();
    }
  }

  private void shoot()
  {
    // E.g. power 50 gives speed 60; aim 16 points right, so speedX is 60 and speedY 0 because
    // sines[32] is 0.
    int speed = MAX_SPEED * power / 100;
    speedX = sines[aim] * speed / 1024;
    speedY = -sines[aim + 16 & 63] * speed / 1024;
    shotX = ballX;
    shotY = ballY;
    power = 0;
    counters[23]++;
    counters[9] = ROLLING;
  }

  private void roll()
  {
    // Each axis moves on its own: a wall ahead on x only reverses speedX and cuts it to three
    // quarters, e.g. 40 to -30, so the ball slides along walls.
    if(blocked(ballX + speedX + sign(speedX) * RADIUS, ballY))
      speedX = -speedX * 3 / 4;
    else
      ballX += speedX;
    if(blocked(ballX, ballY + speedY + sign(speedY) * RADIUS))
      speedY = -speedY * 3 / 4;
    else
      ballY += speedY;
    char ground = tileAt(ballX, ballY);
    if(Math.abs(ballX - cupX) < CUP_RADIUS && Math.abs(ballY - cupY) < CUP_RADIUS && Math.abs(speedX) + Math.abs(speedY) < HOLING_SPEED)
    {
      ballX = cupX;
      ballY = cupY;
      // Ten less for each stroke: par 3 holed in 2 gives 10 * (3 + 3 + 1 - 2) = 50.
      counters[30] = 10 * (par + STROKES_OVER_PAR + 1 - counters[23]);
      counters[9] = OVER;
      return;
    }
    if(ground == '~')
    {
      // In the water: the ball goes back to where the stroke was played from.
      ballX = shotX;
      ballY = shotY;
      speedX = 0;
      speedY = 0;
    }
    // Each step takes 1/32 of the speed, or 1/6 on sand, plus one unit that brings small speeds to
    // exactly 0; e.g. 64 off sand becomes 64 - 2 - 1 = 61.
    int friction = ground == ':' ? 6 : 32;
    speedX -= speedX / friction + sign(speedX);
    speedY -= speedY / friction + sign(speedY);
    if(speedX == 0 && speedY == 0)
      counters[9] = counters[23] >= par + STROKES_OVER_PAR ? OVER : AIMING;
  }

  private static int sign(int value)
  {
    return value > 0 ? 1 : value < 0 ? -1 : 0;
  }

  private char tileAt(int x, int y)
  {
    // x and y are checked for negatives, not r and c, since integer division rounds -100 / 256 to
    // 0.
    int r = y / TILE;
    int c = x / TILE;
    if(x < 0 || y < 0 || r >= tiles.length || c >= tiles[r].length)
      return '#';
    return tiles[r][c];
  }

  private boolean blocked(int x, int y)
  {
    return tileAt(x, y) == '#';
  }

  private static int ballColor(int playerId)
  {
    return playerId == 2 ? 0xffa000 : 0xffffff;
  }

  /** The hole, the ball, the aim and the power, with par and strokes above. */
  public void draw(Graphics g)
  {
    g.setColor(0x1b3b1b);
    g.fillRect(left, top, width, height);
    if(tiles == null || loadStep <= 10)
      return;
    // tile is the largest whole pixel size fitting the board between the score line and the
    // softkey bar; e.g. 176 x 208 pixels, 11 by 14 tiles and a 12-pixel font give min(16, 178 /
    // 14) = 12.
    int hud = GameEnv.barFont.getHeight() + 2;
    int tile = Math.min(width / tiles[0].length, (height - hud - GameEnv.getBarHeight()) / tiles.length);
    int x0 = left + (width - tile * tiles[0].length >> 1);
    int y0 = top + hud;
    g.setFont(GameEnv.barFont);
    g.setColor(0xffffff);
    g.drawString(GameEnv.formatText(GameEnv.getText(39), new String[] {"" + par}), left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(GameEnv.formatText(GameEnv.getText(40), new String[] {"" + counters[23]}), left + width - 2, top + 1, Graphics.TOP | Graphics.RIGHT);
    for(int r = 0; r < tiles.length; r++)
    {
      for(int c = 0; c < tiles[r].length; c++)
      {
        char t = tiles[r][c];
        g.setColor(t == '#' ? 0x6d4c41 : t == ':' ? 0xe6d690 : t == '~' ? 0x2196f3 : (r + c & 1) == 0 ? 0x4caf50 : 0x43a047);
        g.fillRect(x0 + c * tile, y0 + r * tile, tile, tile);
      }
    }
    int cup = tile * 2 / 3;
    g.setColor(0);
    g.fillArc(x0 + cupX * tile / TILE - cup / 2, y0 + cupY * tile / TILE - cup / 2, cup, cup, 0, 360);
    g.setColor(0xe53935);
    g.fillRect(x0 + cupX * tile / TILE, y0 + cupY * tile / TILE - tile, 2, tile);
    int bx = x0 + ballX * tile / TILE;
    int by = y0 + ballY * tile / TILE;
    if(counters[9] == AIMING)
    {
      // Dots along the aim, as far as the power reaches.
      g.setColor(0xffffff);
      // Dots reach 2 tiles at no power and 5 at full, e.g. 24 + 18 = 42 pixels for tile 12 at
      // power 50; the + 1 keeps the step positive for tiles under 3 pixels.
      int reach = 2 * tile + 3 * tile * power / 100;
      for(int d = tile / 2; d <= reach; d += tile / 3 + 1)
        g.fillRect(bx + sines[aim] * d / 1024 - 1, by - sines[aim + 16 & 63] * d / 1024 - 1, 2, 2);
      g.setColor(0x202020);
      g.fillRect(x0, top + hud - 3, tiles[0].length * tile, 2);
      g.setColor(0xffeb3b);
      g.fillRect(x0, top + hud - 3, tiles[0].length * tile * power / 100, 2);
    }
    int size = Math.max(4, tile / 2);
    g.setColor(ballColor(playerId));
    g.fillArc(bx - size / 2, by - size / 2, size, size, 0, 360);
    g.setColor(0);
    g.drawArc(bx - size / 2, by - size / 2, size - 1, size - 1, 0, 360);
  }

  /** The character preview: the golfer's ball rolling along a strip into a cup. */
  public final class Preview
  {
    public void draw(int timeMs, int playerId, Graphics g)
    {
      // Uses the outer screen's bounds, and timeMs alone places the ball, which crosses in 2
      // seconds; a 176-pixel screen gives 106 pixels of travel, so 1000 ms puts it 53 along.
      int stripWidth = width * 3 / 4;
      int x = left + (width - stripWidth >> 1);
      int y = top + height - GameEnv.getBarHeight() - 40;
      g.setColor(0x4caf50);
      g.fillRect(x, y, stripWidth, 24);
      g.setColor(0);
      g.fillArc(x + stripWidth - 20, y + 6, 12, 12, 0, 360);
      int travel = stripWidth - 26;
      int ballX = x + 4 + travel * (timeMs % 2000) / 2000;
      g.setColor(ballColor(playerId));
      g.fillArc(ballX, y + 7, 10, 10, 0, 360);
      g.setColor(0);
      g.drawArc(ballX, y + 7, 9, 9, 0, 360);
    }
  }
}

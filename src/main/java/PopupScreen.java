/*
 * Runs a popup with two layouts: state 0 shows a timed notice with the time limit in seconds, and
 * state 1 shows a limit-reached screen. The constructor reads its limits from GameEnv settings and
 * keeps a persisted launch counter. Transitions are never applied at once: the constructor,
 * handleAction and tickTimer write nextState, and updateState applies it through applyPending,
 * which rebuilds the static texts and images via loadScreen. Keys are only recorded by onKeyEvent
 * and acted on in the next updateState, whose nonzero result (3 or 4) tears the screen down.
 * render draws from the shared static data, so it needs a prior successful load.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Display data lives in static fields, so every instance shares one set of texts and images, and
 * reset clears them for all of them.
 */
public final class PopupScreen implements Runnable {
  /**
   * Current screen: -1 means nothing is loaded, 0 and 1 are the two layouts built by loadScreen,
   * and -2 means leave after opening the target, which makes updateState return 4.
   */
  private int state = -1;
  /**
   * Transition requested for the next updateState, with -1 meaning none; setting it to the current
   * state forces a rebuild.
   */
  private int nextState = -1;
  private String menuTarget;
  /**
   * Milliseconds counted by tickTimer while timing is on; timeLimit is the setting in seconds
   * times 1000, and a limit of 0 disables the timer.
   */
  private int elapsed;
  private int timeLimit;
  private boolean timing;
  /**
   * Launches are counted in the one-byte record "pc"; a limit of 0 or an absent setting skips
   * counting.
   */
  private int launchCount;
  private int launchLimit;
  /**
   * Slots 0-2 hold the background, panel and title-bar strips; slot 3 holds the icon chosen by
   * loadScreen.
   */
  private static Image[] images;
  private static String[] lines;
  private static String subtitle;
  private static String title;
  private static String body;
  /**
   * Milliseconds since the last load, used only to time the scrolling body text.
   */
  private static int animTick = 0;
  /**
   * Key code captured by onKeyEvent and consumed by the next updateState once the screen is
   * loaded; -1 means none.
   */
  private int pendingKey = -1;
  private boolean loaded = false;
  private boolean exitRequested = false;
  private static Font titleFont;
  private static Font bodyFont;
  private static DialogBox pendingDialog;

  public PopupScreen() {
    initFonts();
    this.menuTarget = GameEnv.getSetting(10);
    String texto;
    if ((texto = GameEnv.getSetting(11)) != null) {
      // Example: the setting "30" gives a timeLimit of 30000 ms.
      this.timeLimit = Integer.parseInt(texto) * 1000;
    }
    GameEnv.setPaused(false);
    String texto2;
    if ((texto2 = GameEnv.getSetting(12)) != null) {
      this.launchLimit = Integer.parseInt(texto2);
      if (this.launchLimit != 0) {
        byte[] settings;
        // The counter persists across runs; with no record a fresh one-byte array is used, so the
        // first launch stores 1.
        if ((settings = GameEnv.readRecord("pc")) != null) {
          this.launchCount = settings[0];
        } else {
          settings = new byte[1];
        }
        this.launchCount++;
        settings[0] = (byte) this.launchCount;
        GameEnv.writeRecord("pc", settings, 1);
        // The test is strictly greater: with a limit of 3, the fourth launch schedules state 1.
        // Otherwise nextState stays -1 and nothing loads until handleAction picks state 0.
        if (this.launchCount > this.launchLimit) {
          this.nextState = 1;
        }
      }
    }
  }

  /**
   * Returns true only for events 3 and 4, which schedule a transition; 7 starts the timer, 5 and 6
   * stop it, and 2 or unknown events do nothing.
   */
  public final boolean handleAction(int event) {
    switch (event) {
      case 7: {
        this.timing = true;
        break;
      }
      case 2: {
        break;
      }
      case 6: {
        this.timing = false;
        break;
      }
      case 4: {
        this.timing = false;
        openTarget();
        // -2 makes applyPending skip loading, and updateState then returns 4.
        this.nextState = -2;
        return true;
      }
      case 3: {
        // Restarts the timer from zero and rebuilds state 0.
        this.elapsed = 0;
        this.nextState = 0;
        return true;
      }
      case 5: {
        this.timing = false;
        break;
      }
    }
    return false;
  }

  /**
   * Applies any scheduled transition first, so a screen built this tick can already react to a
   * key. Returns 0 to stay, 4 to leave (key 19, key 13 or state -2), or 3 together with an exit
   * request (key 6).
   */
  public final int updateState(int deltaMs) {
    int result = 0;
    applyPending();
    if (this.loaded) {
      advanceAnim(deltaMs);
      if (this.pendingKey != -1) {
        if (this.pendingKey == 19) {
          // Key 19 restarts the timer only when it comes from state 0.
          if (this.state == 0) {
            this.timing = true;
            this.elapsed = 0;
          }
          result = 4;
        } else if (this.pendingKey == 24) {
          openTarget();
          // openTarget clears the softkeys, so the screen is loaded again to show Buy and Menu.
          this.nextState = this.state;
        } else if (this.pendingKey == 13) {
          this.timing = false;
          result = 4;
        } else if (this.pendingKey == 6) {
          this.timing = false;
          result = 3;
          this.exitRequested = true;
        }
      }
      // Keys that arrive while nothing is loaded stay queued until a load succeeds.
      this.pendingKey = -1;
    }
    if (this.state == -2) {
      result = 4;
    }
    if (result != 0) {
      // Leaving drops back to state -1 and frees the shared display data.
      this.state = -1;
      GameEnv.refresh();
      if (this.loaded) {
        reset();
      }
    }
    // exitRequested is never cleared, so every later call also marks the navigator finished.
    if (this.exitRequested) {
      ((Navigator) Navigator.getInstance()).finished = true;
    }
    return result;
  }

  public final void render(Graphics graphics) {
    if (this.loaded) {
      drawDialog(graphics);
    }
  }

  public final void onKeyEvent(int keyCode, int event) {
    // Event 3 passes the key code straight through. Event 0 with action 53 is mapped to the
    // primary softkey of the shown state (19 in state 0, 24 in state 1) and is ignored in other
    // states.
    if (event == 3) {
      this.pendingKey = keyCode;
    } else if (event == 0 && GameEnv.getKeyAction(keyCode) == 53) {
      if (this.state == 0) {
        this.pendingKey = 19;
      } else if (this.state == 1) {
        this.pendingKey = 24;
      }
    }
  }

  @Override
  public final void run() {
  }

  public final void tickTimer(int deltaMs) {
    // Example: with a limit of 30000 and 50 ms ticks, the 601st tick makes elapsed 30050 and
    // switches to state 1.
    if (this.timing && this.timeLimit != 0) {
      this.elapsed += deltaMs;
      if (this.elapsed > this.timeLimit) {
        this.nextState = 1;
        this.elapsed = 0;
        this.timing = false;
        Navigator.getInstance().setPhase(5);
      }
    }
  }

  public final String getLabel() {
    return GameEnv.getText(153);
  }

  /**
   * Draws back to front: the full-screen frame, the wrapped header lines, the panel below them,
   * the title bar near the panel bottom holding the body text, then the title, the optional
   * subtitle and the icon above the bar.
   */
  private final void drawDialog(Graphics gfx) {
    int screenW = GameEnv.getWidth();
    int screenH = GameEnv.getHeight();
    int lineH = titleFont.getHeight();
    gfx.setFont(titleFont);
    // Header height is one title-font line per wrapped line plus 8 pixels; for example, 2 lines of
    // 16 px give 40.
    int topH = (lines != null ? lineH * lines.length : 0) + 8;
    gfx.setColor(0);
    gfx.fillRect(0, 0, screenW, screenH);
    gfx.setColor(5592405);
    drawNineSlice(gfx, images[0], 0, 0, screenW, screenH, Graphics.TOP | Graphics.LEFT);
    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        // Fewer lines start lower: 2 lines of height 16 sit at y 4 and 22, while from 3 lines on
        // the first starts at 0 or above.
        drawText(gfx, lines[i], screenW >> 1, 4 * (3 - lines.length) + i * (4 + lineH - 2), Graphics.TOP | Graphics.HCENTER);
      }
    }
    gfx.setFont(bodyFont);
    // pendingDialog is only ever assigned null, so lineH becomes the body-font height used for the
    // lower text.
    if (pendingDialog == null) {
      lineH = bodyFont.getHeight();
    }
    int dialogW = screenW - 3 * 8;
    drawNineSlice(gfx, images[1], screenW >> 1, topH, dialogW, screenH - topH - GameEnv.getBarHeight(), Graphics.TOP | Graphics.HCENTER);
    int btnW = images[1].getWidth() / 9;
    int dialogH = images[1].getHeight();
    // The title bar's bottom edge sits three quarters of a panel cell above the panel's bottom; a
    // 16 px tall cell puts it 12 px above.
    int dlgY = screenH - GameEnv.getBarHeight() - (dialogH - (dialogH >> 2));
    // The title bar is one and a half panel cells narrower than the panel, which is 15 px with 10
    // px cells.
    int titleW = dialogW - (2 * btnW - (btnW >> 1));
    // The height is the larger of twice the bar strip height and one text line plus 2.
    int titleH = images[2].getHeight() << 1 > lineH + 2 ? images[2].getHeight() << 1 : lineH + 2;
    drawNineSlice(gfx, images[2], screenW >> 1, dlgY, titleW, titleH, Graphics.BOTTOM | Graphics.HCENTER);
    int textW = bodyFont.stringWidth(body);
    // Positive when the body is wider than the bar minus a 4 px margin on each side.
    int overflow = textW - (titleW - 8);
    boolean toRight = false;
    int scrollX = 0;
    int textOffset = titleH - lineH >> 1;
    int textY = dlgY - titleH;
    if (overflow > 0) {
      // Body text too wide: scroll it back and forth inside the title bar
      int ticks = animTick * 8 / 1000;
      toRight = ticks / overflow % 2 == 0;
      if (toRight) {
        scrollX = ticks % overflow;
      } else {
        scrollX = overflow - ticks % overflow;
      }
      // Shift binds weaker than minus, so this centres the clip window of width titleW - 8.
      int clipX = screenW - (titleW - 8) >> 1;
      gfx.setClip(clipX, textY, titleW - 8, titleH);
      drawText(gfx, body, clipX - scrollX, textY + textOffset, Graphics.TOP | Graphics.LEFT);
      // Restores the full-screen clip so the later text isn't cut off.
      gfx.setClip(0, 0, GameEnv.getWidth(), GameEnv.getHeight());
    } else {
      drawText(gfx, body, screenW >> 1, textY + textOffset, Graphics.TOP | Graphics.HCENTER);
    }
    // The title sits one pixel above the bar top, and the subtitle goes one line plus a pixel
    // higher.
    textY--;
    drawText(gfx, title, screenW >> 1, textY, Graphics.BOTTOM | Graphics.HCENTER);
    textY -= lineH + 1;
    if (subtitle != null) {
      gfx.setFont(bodyFont);
      drawText(gfx, subtitle, screenW >> 1, textY, Graphics.BOTTOM | Graphics.HCENTER);
    }
    // The icon is centred between the header bottom and one line above the subtitle's bottom.
    int iconY = topH + (textY - lineH - topH >> 1);
    gfx.drawImage(images[3], screenW >> 1, iconY, Graphics.VCENTER | Graphics.HCENTER);
  }

  /**
   * Sets loaded only when the state-specific part succeeds; a failure there returns early, so
   * render and key handling stay inactive until another transition.
   */
  private void loadScreen(int id) {
    images = new Image[4];
    images[0] = GameEnv.loadImage(196614);
    images[1] = GameEnv.loadImage(196615);
    images[2] = GameEnv.loadImage(196616);
    animTick = 0;
    try {
      // A wrap failure is ignored and leaves lines null, so drawDialog just omits the header.
      lines = wrapText(GameEnv.getText(23), GameEnv.getWidth() - 8);
    } catch (Exception e) {
    }
    try {
      switch (id) {
        case 0: {
          subtitle = null;
          title = GameEnv.getText(144);
          // The limit is shown in whole seconds, so 30000 ms becomes "30".
          body = GameEnv.formatText(GameEnv.getText(143), new String[] { "" + (this.timeLimit / 1000) });
          images[3] = GameEnv.loadImage(196613);
          // These softkey ids match the key codes that updateState checks: 19 and 6 in state 0, 24
          // and 13 in state 1.
          GameEnv.setSoftkey(19, 154, null, 0);
          GameEnv.setSoftkey(6, 8, null, 3);
          GameEnv.setAction(19, 0);
          GameEnv.setAction(6,  0);
          break;
        }
        case 1: {
          subtitle = GameEnv.getText(144);
          title = GameEnv.getText(147);
          body = GameEnv.getText(150);
          images[3] = GameEnv.loadImage(196612);
          GameEnv.setSoftkey(24, 148, null, 0);
          GameEnv.setSoftkey(13, 16, null, 2);
          GameEnv.setAction(24,  0);
          GameEnv.setAction(13, 0);
          break;
        }
        default:
          break;
      }
    } catch (Exception e2) {
      return;
    }
    this.loaded = true;
  }

  /*
   * Draws a frame from a strip of nine tiles: 0-3 corners, 4/5 left/right
   * edges, 6/7 top/bottom edges, 8 centre.
   */
  private void drawNineSlice(Graphics gfx, Image image, int x, int y, int w, int h, int anchor) {
    // A null image draws nothing. The anchor is turned into a top-left corner, the corners are
    // drawn first, and the edges and centre are then tiled between them.
    if (image != null) {
      int drawX = x;
      int drawY = y;
      int cellW = image.getWidth() / 9;
      int cellH = image.getHeight();
      if ((anchor & Graphics.RIGHT) != 0) {
        drawX -= w;
      } else if ((anchor & Graphics.HCENTER) != 0) {
        drawX -= w >> 1;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
        drawY -= h;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
        drawY -= h >> 1;
      }
      // These are the x of the right column and the y of the bottom row of cells; when w or h is
      // under two cells, the corners overlap.
      int rightDrawX = drawX + w - cellW;
      int bottomDrawY = drawY + h - cellH;
      drawTile(gfx, image, drawX, drawY, cellW, cellH, cellW, cellH, 0);
      drawTile(gfx, image, rightDrawX, drawY, cellW, cellH, cellW, cellH, 1);
      drawTile(gfx, image, drawX, bottomDrawY, cellW, cellH, cellW, cellH, 2);
      drawTile(gfx, image, rightDrawX, bottomDrawY, cellW, cellH, cellW, cellH, 3);
      int tileX;
      // Full cells are drawn while a whole one fits before the right column, and fillX is the
      // remainder. Example: x 0, w 55 and cellW 10 put the right column at 45, full cells at 10,
      // 20 and 30, then a 5 px piece at 40.
      for (tileX = drawX + cellW; tileX < rightDrawX - cellW; tileX += cellW) {
        drawTile(gfx, image, tileX, drawY, cellW, cellH, cellW, cellH, 6);
        drawTile(gfx, image, tileX, bottomDrawY, cellW, cellH, cellW, cellH, 7);
      }
      int fillX = rightDrawX - tileX;
      drawTile(gfx, image, tileX, drawY, cellW, cellH, fillX, cellH, 6);
      drawTile(gfx, image, tileX, bottomDrawY, cellW, cellH, fillX, cellH, 7);
      int tileY;
      // Rows between the top and bottom follow the same scheme and reuse fillX for the last centre
      // piece of each row.
      for (tileY = drawY + cellH; tileY < bottomDrawY - cellH; tileY += cellH) {
        tileX = drawX + cellW;
        drawTile(gfx, image, drawX, tileY, cellW, cellH, cellW, cellH, 4);
        drawTile(gfx, image, rightDrawX, tileY, cellW, cellH, cellW, cellH, 5);
        while (tileX < rightDrawX - cellW) {
          drawTile(gfx, image, tileX, tileY, cellW, cellH, cellW, cellH, 8);
          tileX += cellW;
        }
        drawTile(gfx, image, tileX, tileY, cellW, cellH, fillX, cellH, 8);
      }
      tileX = drawX + cellW;
      // The last partial row, fillH2 pixels tall, reaches down to the bottom row.
      int fillH2 = bottomDrawY - tileY;
      drawTile(gfx, image, drawX, tileY, cellW, cellH, cellW, fillH2, 4);
      drawTile(gfx, image, rightDrawX, tileY, cellW, cellH, cellW, fillH2, 5);
      while (tileX < rightDrawX - cellW) {
        drawTile(gfx, image, tileX, tileY, cellW, cellH, cellW, fillH2, 8);
        tileX += cellW;
      }
      drawTile(gfx, image, tileX, tileY, cellW, cellH, fillX, fillH2, 8);
      // drawTile leaves its clip set, so the full-screen clip is restored here.
      gfx.setClip(0, 0, GameEnv.getWidth(), GameEnv.getHeight());
    }
  }

  /**
   * Clips to one tile-sized rectangle (w and h capped at the cell) and draws the whole strip
   * shifted left by col cells, so only column col shows; col 3 with 10 px cells draws the strip at
   * x - 30.
   */
  private static void drawTile(Graphics gfx, Image image, int x, int y, int cellW, int cellH, int w, int h,
      int col) {
    gfx.setClip(x, y, w < cellW ? w : cellW, h < cellH ? h : cellH);
    gfx.drawImage(image, x - col * cellW, y, Graphics.TOP | Graphics.LEFT);
  }

  private static void advanceAnim(int deltaMs) {
    animTick += deltaMs;
  }

  /**
   * Clears the shared static texts and images; loadScreen must rebuild them before render draws
   * again.
   */
  private void reset() {
    this.loaded = false;
    lines = null;
    subtitle = null;
    title = null;
    body = null;
    images = null;
  }

  public final int getNextScreen() {
    return 4;
  }

  /**
   * Applies a transition scheduled elsewhere: the old display data is cleared before the new state
   * loads, and -2 enters the leave state without loading anything.
   */
  private void applyPending() {
    if (this.nextState != -1) {
      reset();
      GameEnv.refresh();
      this.state = this.nextState;
      if (this.nextState != -2) {
        loadScreen(this.state);
      }
      this.nextState = -1;
    }
  }

  /**
   * Hands the configured target to Navigator.open; in state 1, updateState then reloads the
   * screen.
   */
  private void openTarget() {
    GameEnv.refresh();
    Navigator.open(this.menuTarget);
  }

  private static void initFonts() {
    titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    pendingDialog = null;
  }

  private static void drawText(Graphics gfx, String text, int x, int y, int anchor) {
    gfx.drawString(text, x, y, anchor);
  }

  /*
   * Splits text into lines no wider than maxWidth, breaking at spaces,
   * then at '.' or '/', and at literal "\n" markers.
   */
  private static String[] wrapText(String text, int maxWidth) {
    // Fallback break characters, used only when a line has no usable space.
    char[] wrapBreakChars = new char[] { '.', '/' };
    int lineStart = 0;
    int lineEnd = 0;
    int totalLen = text.length();
    // Local list that shadows the static lines field.
    Vector lines = new Vector();
    // Empty text gives one empty line, since the loop below doesn't run.
    if (text.length() == 0) {
      lines.addElement(text);
    }
    while (lineEnd < totalLen) {
      // Each pass handles one segment, up to the next literal backslash-n pair or the end of the
      // text.
      if ((lineEnd = text.indexOf("\\n", lineStart)) == -1) {
        lineEnd = totalLen;
      }
      boolean forceBreak = false;
      while (!forceBreak) {
        int charPos = lineStart;
        int lineWidth = 0;
        int lastSpace = -1;
        // Adds glyph widths until maxWidth is reached or passed, so the last character taken may
        // overflow.
        while (lineWidth < maxWidth && charPos < lineEnd) {
          char ch = text.charAt(charPos);
          lineWidth += bodyFont.charWidth(ch);
          charPos++;
          char next = ' ';
          try {
            next = text.charAt(charPos);
          } catch (Exception overlapping) {
          }
          // A space followed by '!' or '?' is not a break point, which keeps that mark on the line
          // with its word; lastSpace holds the index just after the latest usable space.
          if (ch != ' ' || next == '!' || next == '?') {
            continue;
          }
          lastSpace = charPos;
        }
        int breakPos = charPos;
        // The whole rest of the segment fits, so it is emitted and wrapping moves on to the next
        // segment.
        if (breakPos == lineEnd && lineWidth <= maxWidth) {
          forceBreak = true;
        } else if (lastSpace != -1) {
          // Breaks at the space itself, so the line excludes it.
          breakPos = lastSpace - 1;
        } else {
          // With no space, the overflowing character is dropped, then the line breaks just after
          // the nearest '.' or '/' past lineStart, or mid-word when there is none.
          breakPos--;
          boolean found = false;
          for (int i = breakPos; i > lineStart && !found; i--) {
            char cc = text.charAt(i);
            int j = wrapBreakChars.length;
            while (--j >= 0 && !found) {
              if (cc == wrapBreakChars[j]) {
                breakPos = i + 1;
                found = true;
              }
            }
          }
        }
        lines.addElement(text.substring(lineStart, breakPos));
        if (forceBreak && breakPos < totalLen) {
          // Skips the two characters of the backslash-n marker; a space break skips the space, and
          // a hard break skips nothing.
          lineStart = breakPos + 2;
        } else if (lastSpace != -1) {
          lineStart = breakPos + 1;
        } else
          lineStart = breakPos;
      }
    }
    String[] out = new String[lines.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = (String) lines.elementAt(i);
    }
    return out;
  }
}

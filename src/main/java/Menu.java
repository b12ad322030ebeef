/*
 * Keeps a menu's items in parallel per-slot arrays that setLayout makes, so it must run before
 * items are added. Callers fill slots and set the size, which lays everything out through show,
 * then each frame pass keys to onKey, poll update and draw; draw also pushes the menu's softkeys
 * into GameEnv's bar. Choices never come back from onKey: they wait in pending until update
 * collects them, and a newer one replaces one not yet collected. Heights and wrapped lines are
 * computed in show, so changed items need another show before drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of rows to choose from (kind 0), a text page (kind 1) or a popup box (kind 2), with its
 * heading and its two softkeys. Items sit at their slot index; slots may stay empty. update
 * returns the last choice once: {1, command} for a row or for a softkey given with setOnSelect,
 * {0, 5} for Back and {0, 6} for Exit.
 */
public class Menu
{
  private static final int MARGIN = 4;
  private static final int GAP = 2;
  /**
   * Shared by every menu; after changing it, show must run again or item heights stay stale.
   */
  private static Font font = Font.getDefaultFont();
  private static Font titleFont = font;
  /**
   * Only lists use it; setSelected also scrolls to it, a direct write does not.
   */
  public int selectedIndex;
  // Nonzero: the focus wraps from the last row to the first and back.
  public int wrap = 1;
  public boolean scrollable = true;
  public int panelY;
  public int panelHeight;
  private int kind;
  // Bit 0 centres the text across the panel, bit 1 centres the content down it.
  private int style;
  /**
   * Parallel per-slot arrays, all made by setLayout; an empty slot takes no space.
   */
  private boolean present[];
  private int types[];
  private String texts[];
  private Image icons[][];
  private int commands[];
  private String labels[][];
  private int options[];
  private boolean disabled[];
  /**
   * Wrapped lines of each text item, made by show; itemHeight and drawText read them, so show must
   * run after a text item is added.
   */
  private String lines[][];
  private String footer;
  private Image footerImage;
  /**
   * -1 draws the striped backdrop and framed panel instead.
   */
  private int fillColor = -1;
  private int borderColor;
  private int width;
  private int height;
  /**
   * The inner height that shows items; scroll runs from 0 to contentHeight - viewHeight.
   */
  private int viewHeight;
  private int contentHeight;
  private int scroll;
  // Softkey id on the left (0) and right (1), -1 for none, and the command each sends.
  private int softkeys[] = {-1, -1};
  private int onSelect[] = {-1, -1};
  private int pending[];

  public void setLayout(int kind, int slots, int style)
  {
    this.kind = kind;
    this.style = style;
    // Replaces every array, so all items, options and locks are dropped.
    present = new boolean[slots];
    types = new int[slots];
    texts = new String[slots];
    icons = new Image[slots][];
    commands = new int[slots];
    labels = new String[slots][];
    options = new int[slots];
    disabled = new boolean[slots];
    lines = new String[slots][];
  }

  /** Type 0 is a row that sends command, type 1 a text (null is an empty line). */
  public void addItem(int slot, int type, String text, Image icons[], int command)
  {
    present[slot] = true;
    types[slot] = type;
    texts[slot] = text;
    this.icons[slot] = icons;
    commands[slot] = command;
    labels[slot] = null;
  }

  /** A row that shows one of labels; choosing it steps to the next and sends command. */
  public void addOption(int slot, String text, Image icons[], String labels[], Image labelIcons[], int command)
  {
    addItem(slot, 0, text, icons, command);
    this.labels[slot] = labels;
    options[slot] = 0;
  }

  public int getOption(int slot)
  {
    return options[slot];
  }

  public void setOption(int slot, int value)
  {
    // Not checked: the value must index the slot's labels, which drawRow reads with it.
    options[slot] = value;
  }

  /** 1 locks the row: it shows its third icon and cannot be chosen. 0 unlocks it. */
  public void setItemEnabled(int slot, int value)
  {
    disabled[slot] = value == 1;
  }

  public void setSelected(int slot)
  {
    selectedIndex = slot;
    showSelected();
  }

  public void setFooter(String text, Image image)
  {
    footer = text;
    footerImage = image;
  }

  /** Fills the menu with fill and edges its panel with border, instead of the backdrop. */
  public void setColors(int fill, int border)
  {
    fillColor = fill;
    borderColor = border;
  }

  public void setSize(int w, int h)
  {
    width = w;
    height = h;
    // Lays out at once, so footer and items should be set first or show called again.
    show();
  }

  /** Back to the first row, the top of the page and no choice. */
  public void reset()
  {
    scroll = 0;
    pending = null;
    selectedIndex = 0;
    // In a list, focus goes to the first choosable row; if none comes before the last slot, it
    // stops on the last slot.
    while(kind == 0 && selectedIndex < present.length - 1 && !(present[selectedIndex] && types[selectedIndex] == 0))
      selectedIndex++;
  }

  /** Lays the items out again, after they change. */
  public void show()
  {
    int heading = MARGIN;
    if(footerImage != null)
      heading = footerImage.getHeight() + font.getHeight() + 4;
    else if(footer != null)
      heading = titleFont.getHeight() + 6;
    panelY = kind == 2 ? 0 : heading;
    // E.g. height 208, heading 20 and bar 16 make the panel 208 - 20 - 16 - 4 = 168 and viewHeight
    // 160.
    panelHeight = kind == 2 ? height : height - heading - GameEnv.getBarHeight() - MARGIN;
    viewHeight = panelHeight - 2 * MARGIN;
    contentHeight = 0;
    for(int i = 0; i < present.length; i++)
    {
      if(!present[i])
        continue;
      if(types[i] == 1)
        lines[i] = wrapText(texts[i] != null ? texts[i] : "", width - (kind == 2 ? 2 : 4) * MARGIN);
      contentHeight += itemHeight(i) + GAP;
    }
    showSelected();
  }

  public void setSoftkey(int softkeyId, int side)
  {
    softkeys[side] = softkeyId;
    onSelect[side] = -1;
  }

  /** Softkey softkeyId, shown with setSoftkey, sends {1, command}. */
  public void setOnSelect(int softkeyId, int command)
  {
    for(int side = 0; side < 2; side++)
      if(softkeys[side] == softkeyId)
        onSelect[side] = command;
  }

  /** The last choice, once, or null. */
  public int[] update(int ms)
  {
    int command[] = pending;
    // Cleared on read, so each choice is handed out once.
    pending = null;
    return command;
  }

  /** Up and down move the focus or scroll the page, fire chooses, softkeys (type 3) act. */
  public void onKey(int key, int type)
  {
    if(type == 3)
    {
      pressSoftkey(key);
      return;
    }
    if(type != 0)
      return;
    switch(GameEnv.getKeyAction(key))
    {
      case 50:
        move(-1);
        break;

      case 56:
        move(1);
        break;

      case 53:
        // A list chooses the focused row; a page or popup presses its left softkey.
        if(kind == 0)
          choose();
        else
          pressSoftkey(softkeys[0]);
        break;

      default:
        break;
    }
  }

  private void pressSoftkey(int id)
  {
    for(int side = 0; side < 2; side++)
    {
      if(id == -1 || softkeys[side] != id)
        continue;
      // The first side showing id wins: a setOnSelect command first, else Select (0) chooses the
      // focused row and Back (5) or Exit (6) report {0, id}; other ids do nothing.
      if(onSelect[side] != -1)
        pending = new int[] {1, onSelect[side]};
      else if(id == 0)
        choose();
      else if(id == 5 || id == 6)
        pending = new int[] {0, id};
      return;
    }
  }

  private void choose()
  {
    int slot = selectedIndex;
    // Empty, locked, text and out-of-range slots send nothing.
    if(slot < 0 || slot >= present.length || !present[slot] || disabled[slot] || types[slot] != 0)
      return;
    if(labels[slot] != null)
      options[slot] = (options[slot] + 1) % labels[slot].length;
    pending = new int[] {1, commands[slot]};
  }

  private void move(int step)
  {
    if(kind != 0)
    {
      if(scrollable)
        scroll = Math.max(0, Math.min(scroll + step * font.getHeight(), contentHeight - viewHeight));
      return;
    }
    int slot = selectedIndex;
    // At most one pass over the slots, so a list without a choosable row stops; e.g. 5 slots,
    // focus on 4 and step 1 with wrap land on 0 if it is a row.
    for(int k = 0; k < present.length; k++)
    {
      slot += step;
      if(slot < 0 || slot >= present.length)
      {
        if(wrap == 0)
          return;
        slot = (slot + present.length) % present.length;
      }
      if(present[slot] && types[slot] == 0)
      {
        setSelected(slot);
        return;
      }
    }
  }

  // Scrolls a list so that the focused row shows.
  private void showSelected()
  {
    if(kind != 0 || !scrollable)
      return;
    int top = 0;
    for(int i = 0; i < selectedIndex && i < present.length; i++)
      if(present[i])
        top += itemHeight(i) + GAP;
    if(top < scroll)
      scroll = top;
    if(selectedIndex < present.length && present[selectedIndex] && top + itemHeight(selectedIndex) > scroll + viewHeight)
      scroll = top + itemHeight(selectedIndex) - viewHeight;
  }

  private int itemHeight(int slot)
  {
    Image icon = icons[slot] != null ? icons[slot][0] : null;
    if(types[slot] == 0)
      return Math.max(font.getHeight(), icon != null ? icon.getHeight() : 0) + 6;
    // The first icon and a gap above the wrapped lines.
    return (icon != null ? icon.getHeight() + GAP : 0) + lines[slot].length * font.getHeight();
  }

  /** Draws the menu at x, y and puts its softkeys in GameEnv's bar. */
  public void draw(Graphics g, int x, int y)
  {
    int panelX = x;
    int panelWidth = width;
    if(kind != 2)
    {
      if(fillColor != -1)
      {
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
      } else
      {
        drawBackdrop(g);
      }
      if(footerImage != null)
        g.drawImage(footerImage, x + (width >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
      else if(footer != null)
      {
        g.setFont(titleFont);
        // Black on a plain fill, white on the striped backdrop.
        g.setColor(fillColor != -1 ? 0 : 0xffffff);
        g.drawString(footer, x + (width >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);
      }
      panelX += MARGIN;
      panelWidth -= 2 * MARGIN;
    }
    if(fillColor != -1)
    {
      g.setColor(fillColor);
      g.fillRect(panelX, y + panelY, panelWidth, panelHeight);
      g.setColor(borderColor);
      g.drawRect(panelX, y + panelY, panelWidth - 1, panelHeight - 1);
    } else
    {
      drawPanel(g, panelX, y + panelY, panelWidth, panelHeight, false, false);
    }
    int left = panelX + MARGIN;
    int innerWidth = panelWidth - 2 * MARGIN;
    int top = y + panelY + MARGIN;
    g.setClip(left, top, innerWidth, viewHeight);
    g.setFont(font);
    int itemY = top - scroll;
    // Centred down only while the content fits; otherwise scroll places it.
    if((style & 2) != 0 && contentHeight < viewHeight)
      itemY = top + (viewHeight - contentHeight >> 1);
    for(int i = 0; i < present.length; i++)
    {
      if(!present[i])
        continue;
      int h = itemHeight(i);
      if(types[i] == 0)
        drawRow(g, i, left, itemY, innerWidth, h);
      else
        drawText(g, i, left, itemY, innerWidth);
      itemY += h + GAP;
    }
    // Reset to the whole screen, not to the caller's earlier clip.
    g.setClip(0, 0, GameEnv.getWidth(), GameEnv.getHeight());
    // This also clears any key action bound with GameEnv.setAction, since setSoftkey resets it.
    GameEnv.showSoftkey(softkeys[0], 0);
    GameEnv.showSoftkey(softkeys[1], 1);
  }

  private void drawRow(Graphics g, int slot, int x, int y, int w, int h)
  {
    if(kind == 0 && slot == selectedIndex)
      drawPanel(g, x, y, w, h, true, false);
    int textX = x + 3;
    Image rowIcons[] = icons[slot];
    // Icon 0 normal, 1 focused, 2 locked, with locked taking precedence; a missing one draws no
    // icon and the text starts 3 pixels in.
    int state = disabled[slot] ? 2 : slot == selectedIndex ? 1 : 0;
    if(rowIcons != null && rowIcons.length > state && rowIcons[state] != null)
    {
      g.drawImage(rowIcons[state], textX, y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
      textX += rowIcons[state].getWidth() + 4;
    }
    String text = texts[slot];
    if(labels[slot] != null)
      text += ": " + labels[slot][options[slot]];
    g.setColor(disabled[slot] ? 0x808080 : 0);
    int textY = y + (h - font.getHeight() >> 1);
    if((style & 1) != 0)
      g.drawString(text, x + (w >> 1), textY, Graphics.TOP | Graphics.HCENTER);
    else
      g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
  }

  private void drawText(Graphics g, int slot, int x, int y, int w)
  {
    if(icons[slot] != null && icons[slot][0] != null)
    {
      g.drawImage(icons[slot][0], x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
      y += icons[slot][0].getHeight() + GAP;
    }
    g.setColor(0);
    for(int i = 0; i < lines[slot].length; i++, y += font.getHeight())
    {
      if((style & 1) != 0)
        g.drawString(lines[slot][i], x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
      else
        g.drawString(lines[slot][i], x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Splits text into lines no wider than maxWidth, at spaces and at the two characters \n. */
  private static String[] wrapText(String text, int maxWidth)
  {
    Vector out = new Vector();
    int start = 0;
    while(true)
    {
      // Paragraphs end at the two characters \ and n, not at a newline character.
      int end = text.indexOf("\\n", start);
      String paragraph = text.substring(start, end == -1 ? text.length() : end);
      String line = "";
      // i runs to the length itself so the word after the last space is taken.
      for(int i = 0; i <= paragraph.length();)
      {
        int space = paragraph.indexOf(' ', i);
        if(space == -1)
          space = paragraph.length();
        String word = paragraph.substring(i, space);
        String longer = line.length() == 0 ? word : line + " " + word;
        // A word wider than maxWidth still gets its own line, unsplit.
        if(line.length() > 0 && font.stringWidth(longer) > maxWidth)
        {
          out.addElement(line);
          line = word;
        } else
        {
          line = longer;
        }
        i = space + 1;
      }
      // Every paragraph adds at least one line, so "" gives one empty line.
      out.addElement(line);
      if(end == -1)
        break;
      start = end + 2;
    }
    String result[] = new String[out.size()];
    out.copyInto(result);
    return result;
  }

  /** A framed panel; a highlighted one is warmer. */
  public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean highlighted, boolean flag)
  {
    // Nothing is drawn for an empty or negative size.
    if(w <= 0 || h <= 0)
      return;
    g.setColor(highlighted ? 0xfff1c1 : 0xe3f2e1);
    g.fillRect(x, y, w, h);
    g.setColor(highlighted ? 0xc55834 : 0x41899e);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /** Fills the screen with the fairway's stripes. */
  public static void drawBackdrop(Graphics g)
  {
    int w = GameEnv.getWidth();
    int h = GameEnv.getHeight();
    for(int y = 0; y < h; y += 16)
    {
      // y steps by 16, so y & 16 flips each band.
      g.setColor((y & 16) == 0 ? 0x2e7d32 : 0x388e3c);
      g.fillRect(0, y, w, 16);
    }
  }

  public static void setDefaultFont(Font f)
  {
    font = f;
  }

  public static void setTitleFont(Font f)
  {
    titleFont = f;
  }
}

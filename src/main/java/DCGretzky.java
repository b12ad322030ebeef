/*
 * Drives a level-based game of 99 levels, in 11 worlds of 9, as one state machine. screenState
 * picks what paint draws and what update runs, and changeState does each state's entry work
 * through a helper chosen by the state's range. Key events set bits in inputMask and are also
 * queued raw. update drains that queue into the menu, popup or dialog that owns the state, and the
 * commands those return come back through dispatchCommand and a chain of three handlers. Rounds
 * run on one shared GameScreen in fixed 20 ms steps, and their results update per-level best
 * scores and attempts that are saved to a record and read back at start-up. onEvent(2) must come
 * first: it loads settings and progress and enters loading state 120, where runLoadStep fills the
 * images, the GameScreen and the menus before any menu is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGretzky extends Navigator
{

  private boolean saveLoaded;
  private int languageChoice;
  private static PopupScreen dialog;
  /**
   * Set when the session dialog, state 113, is entered during start-up. If that dialog ends with
   * no target in flags[4], this flag sends play to the sound prompt, state 2, instead of main menu
   * 3.
   */
  private static boolean pendingRestore;
  /**
   * Taken from a session result of 4. buildMenus reads it, so update rebuilds every menu whenever
   * this value flips.
   */
  private static boolean trialMode;
  private int totalScore;
  private int animStep;
  private int lastSelected;
  private String languages[][];
  private boolean soundOn;
  private boolean skipFrame;
  private boolean waitingInput;
  private boolean loading;
  /**
   * State now shown. Values 0 to 19 index menus and 20 and 21 are splash screens. changeState
   * hands 22 to 40 to enterLevelState, 41 to 107 to enterTutorialState and 108 to 132 to
   * enterResetOrLoadState.
   */
  private static int screenState;
  /**
   * State that was live when openPauseMenu ran; command 102 returns to it.
   */
  private static int savedState;
  /**
   * Indexed by a menu state from 0 to 19: the state that the back command (5 or 195) leaves that
   * menu for. Only changeState with remember set fills it.
   */
  private int returnStates[] = new int[20];
  /**
   * Play state saved when the unlock message interrupts a round; command 191 puts it back
   * directly, without rerunning entry work.
   */
  private static int resumeState;
  private static int afterLoadState;
  /**
   * Where loading state 123 goes once game.advance reports step 10: 33 for a normal round, 100 for
   * the tutorial.
   */
  private static int nextState;
  private boolean cheatActive = false;
  /**
   * Each key press shifts the key's low four bits in, so the low 28 bits hold the last seven
   * presses.
   */
  private int cheatCode;
  /**
   * Shared slots. 0 is the music track now playing (-1 for none), 1 is the clock for fixed 20 ms
   * game steps, 2 is the world index that picks level music, and 4 is the state to enter after the
   * session dialog (-1 for none).
   */
  public static int flags[] = new int[5];
  /**
   * Bits for the keys held now. onKeyEvent sets and clears them only in play, tutorial-practice
   * and splash states. changeState and several events zero the mask, so a held key does not carry
   * over into the next screen.
   */
  private static int inputMask;
  private static int prevInputMask;
  private int width;
  private int height;
  /**
   * Milliseconds left on the current splash screen.
   */
  private int timer;
  public static int currentMenu;
  private Menu menus[];
  public static Image images[];
  private Menu popupMenu;
  private int popupX;
  private int popupY;
  private int menuWidth;
  private int menuHeight;
  /**
   * Counts down 350 ms while drawPopup grows the popup from its centre. Until it reaches zero,
   * update does not call popupMenu.update, so the popup returns no command.
   */
  private int introTimer;
  private int popupTimer;
  private Menu dialogMenu;
  /**
   * One entry per level, 99 in all, indexed world * 9 + level. State 28 reads the top bit as
   * game.mirrored and passes the other bits to game.start.
   */
  private static final int levelIds[] = {
    65551, 65552, 65553, 65554, 65555, 65556, 65557, 65558, 65559, 65560, 65561,
    65562, 65563, 65564, 65565, 65566, 65567, 65568, 65569, 65570, 65571, 65572,
    65573, 65574, 65575, 65576, 65577, 65578, 65579, 65580, 65581, 65582, 65583,
    65584, 65585, 65586, 65587, 65588, 65589, 65590, 65591, 65592, 65593, 65594,
    65595, 65596, 65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604, 65605,
    65606, 65607, 65608, 65609, 65610, 65611, 65612, 65613, 65614, 65615, 65616,
    65617, 65618, 65619, 65620, 65621, 65622, 65623, 65624, 65625, 65626, 65627,
    65628, 65629, 65630, 65631, 65632, 65633, 65634, 65635, 65636, 65637, 65638,
    65639, 65640, 65641, 65642, 65643, 65644, 65645, 65646, 65647, 65648, 65649
  };
  /**
   * Best score per level, indexed like levelIds. Only career rounds (gameMode 4) raise it, and it
   * never goes down.
   */
  private short scores[] = new short[levelIds.length];
  /**
   * Last value of GameScreen.counters[48] recorded for each level, in career rounds only.
   */
  private short attempts[] = new short[levelIds.length];
  /**
   * Flat index of the first level not yet cleared in order. Level slot s is open when progress >=
   * s, and world i when progress >= i * 9. Worked: progress 20 opens worlds 0 to 2, and in world 2
   * only its levels 0 to 2.
   */
  private int progress;
  /**
   * True when the last career round cleared the frontier level and so moved progress. Menus 13 and
   * 14 then put the cursor on the newest open entry and clear the flag.
   */
  private boolean improved;
  /**
   * Flat index world * 9 + level of the level being played or reached. It is saved, split back
   * into focusRow and levelFocus on load, and kept at most 98.
   */
  private int level;
  /**
   * 1 for multi-player rounds, 4 for career, 5 for one random open level and 6 for the nine levels
   * of world 0 in a row. Commands 107 or 113, 199, 200 and 201 set these values.
   */
  private int gameMode;
  private int playerCount;
  private int selectingPlayer;
  /**
   * Character id for each player, 1 or 2, indexed by playerIndex. Player select menu 15 and
   * command 107 fill it.
   */
  private int playerIds[] = new int[3];
  private int roundScores[] = new int[3];
  /**
   * Running totals across levels for each player; leader and the winner message compare slots 0
   * and 1.
   */
  private int totalScores[] = new int[3];
  /**
   * Last selected level in each world, used to put the cursor back on menu 14.
   */
  private int levelFocus[] = new int[11];
  private int focusRow;
  private int playerIndex;
  private int worldIndex;
  private int levelIndex;
  /**
   * Which of players 1 and 2 leads on totals; a tie counts as player 1. lastLeader keeps the order
   * from before the round so drawBoard can animate a swap.
   */
  private int leader = 1;
  private int lastLeader = 1;
  private boolean allowUndo;
  /**
   * While true, command 118 starts a level through the tutorial states 128 to 107. Command 174, at
   * the end of the tutorial, clears it.
   */
  private boolean allowRetry;
  private static GameScreen game;
  private int gameClock;
  private boolean skipMusicUpdate = false;
  /**
   * Raw key codes since the last update, paired with queuedActions. queuedCount caps them at 16,
   * and later events are dropped.
   */
  private int queuedKeys[] = new int[16];
  private int queuedActions[] = new int[16];
  private int queuedCount;
  public final int rowLabelIds[] = {
    53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63
  };
  public final int columnLabelIds[] = {
    64, 65, 66, 67, 68, 69, 70, 71, 72
  };
  private Image iconImages[];
  private String playerNames[];
  private String roundLabels[];
  private int randomSeed;
  /**
   * Milliseconds left in the 1500 ms row-swap animation on board state 37.
   */
  private int transitionTimer;
  /**
   * 0 when idle, 1 while the practice key is held, and 2 on the first frame after release; 2
   * completes the tutorial step.
   */
  private int swipeState;
  /**
   * Set to 1 when the last practice step is done; update counts it down and enters state 107 once
   * it reaches zero.
   */
  private int cooldown;
  /**
   * Track ids from initMusicIds. updateMusic uses slot 0 for menus and slots 1 to 4 for worlds.
   */
  private int musicIds[];
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private int idleCounter = 0;
  /**
   * While above 0, paint draws only the loading bar at this percent.
   */
  public static int loadingPercent;
  /**
   * Set by drawPopup while a popup grows: true only over round state 33 or tutorial state 100.
   */
  public static boolean inBoard = false;
  public static boolean resetFlag = false;
  public static boolean needsReload = false;
  public static boolean needsResyncStatic = false;
  public String pendingMsg;
  public int pendingMsgChoices;
  /**
   * Set by onEvent(0) or by the pause key during play. update opens the pause menu in eligible
   * states and then clears it, and updateMusic plays nothing while it is set.
   */
  public boolean pauseRequested;

  /**
   * Zero is raised to 1 because paint draws the bar only while loadingPercent is above 0; values
   * over 100 are cut to 100. It always returns true.
   */
  public static boolean setLoadingPercent(int percent)
  {
    if(percent == 0)
      percent = 1;
    if(percent > 100)
      percent = 100;
    loadingPercent = percent;
    GameEnv.drawNow();
    return true;
  }

  /**
   * Adds the best scores of all 11 worlds × 9 levels into totalScore and returns the sum. With
   * cheats on it returns -1 and leaves totalScore unchanged.
   */
  private int sumScores()
  {
    if(cheatActive)
      return -1;
    int sum = 0;
    for(int j = 0; j < 11; j++)
    {
      for(int k = 0; k < 9; k++)
        sum += scores[j * 9 + k];

    }

    totalScore = sum;
    return totalScore;
  }

  /**
   * Keeps the live state in savedState for command 102, then shows menu 0 by assigning screenState
   * instead of calling changeState, so no entry work runs and returnStates is untouched. The sound
   * option is synced from soundOn. State 0 has no track in updateMusic, so the music stops.
   */
  private void openPauseMenu()
  {
    inputMask = 0;
    savedState = screenState;
    currentMenu = 0;
    menus[currentMenu].reset();
    screenState = 0;
    if(soundOn)
      menus[0].setOption(2, 1);
    else
      menus[0].setOption(2, 0);
    updateMusic();
  }

  /**
   * Leaves for main menu 3. If the session accepts action 5, it goes through session dialog 113
   * instead, with flags[4] = 3, so the dialog also ends on menu 3.
   */
  private void continueGame()
  {
    int state = 3;
    if(dialog != null && dialog.handleAction(5))
    {
      flags[4] = 3;
      state = 113;
    }
    changeState(state, false);
  }

  /**
   * Picks the state after a finished round. Multi-player moves on to the next player's round (28),
   * and to the board (37) once every player has played this level. Modes 4 and 5 go to the board.
   * Mode 6 moves to the next level of the world, and after level index 8 (levelIndex becomes 9)
   * goes back to mode menu 11. Any other mode falls back to state 4.
   */
  private void advanceRound()
  {
    int state = 4;
    if(gameMode == 1)
    {
      playerIndex++;
      if(playerIndex >= playerCount)
        state = 37;
      else
        state = 28;
    }
    if(gameMode == 4 || gameMode == 5)
      state = 37;
    if(gameMode == 6)
    {
      levelIndex++;
      if(levelIndex < 9)
        state = 28;
      else
        state = 11;
    }
    changeState(state, false);
  }

  /**
   * saveLoaded becomes true whenever the record exists, even if reading it fails, or when setting 7
   * is set. Either way the start-up language list is skipped.
   */
  private void loadSettings()
  {
    byte data[];
    if((data = GameEnv.readRecord("DCGSet")) != null)
    {
      try
      {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        if(GameEnv.getLanguages().length > 1)
          GameEnv.setLanguage(dataStream.readInt());
      }
      catch(Exception ex)
      {

      }
      saveLoaded = true;
    }
    if(GameEnv.getSetting(7) != null)
      saveLoaded = true;
  }

  /**
   * The record holds one int only when there is more than one language. Otherwise an empty
   * record is written.
   */
  private static void saveSettings()
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    try
    {
      if(GameEnv.getLanguages().length > 1)
        dataStream.writeInt(GameEnv.getLanguage());
    }
    catch(Exception ex)
    {

    }
    GameEnv.writeRecord("DCGSet", byteStream.toByteArray(), 1);
  }

  /**
   * Reads the progress record in the order saveProgress writes it: two flags, progress, 99 scores,
   * 99 attempts, the total and the level. Both flags default to true and are set back to true if
   * any read fails. Arrays and fields read before a failure keep their new values.
   */
  private void loadProgress()
  {
    allowUndo = true;
    allowRetry = true;
    try
    {
      byte data[];
      if((data = GameEnv.readRecord("DCGGmS")) != null)
      {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        int undoFlag = dataStream.readInt();
        int retryFlag = dataStream.readInt();
        // Stored as 0 for true, so any other value reads as false.
        allowUndo = undoFlag == 0;
        allowRetry = retryFlag == 0;
        progress = dataStream.readInt();
        for(int k = 0; k < scores.length; k++)
          scores[k] = dataStream.readShort();

        for(int l = 0; l < attempts.length; l++)
          attempts[l] = dataStream.readShort();

        totalScore = dataStream.readInt();
        level = dataStream.readInt();
        // Worked: level 22 gives focusRow 2 and levelFocus[2] = 4, so menus 13 and 14 open on that
        // world and that level.
        focusRow = level / 9;
        levelFocus[focusRow] = level % 9;
      }
    }
    catch(Exception ex)
    {
      allowUndo = true;
      allowRetry = true;
    }
  }

  /**
   * Writes nothing while cheats are on, so levels opened by the cheat never reach the record. The
   * field order must match loadProgress.
   */
  private void saveProgress()
  {
    if(this.cheatActive)
      return;
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      // Booleans are stored inverted, as 0 for true and 1 for false.
      dataStream.writeInt(allowUndo ? 0 : 1);
      dataStream.writeInt(allowRetry ? 0 : 1);
      dataStream.writeInt(progress);
      for(int i = 0; i < scores.length; i++)
        dataStream.writeShort(scores[i]);

      for(int j = 0; j < attempts.length; j++)
        dataStream.writeShort(attempts[j]);

      dataStream.writeInt(totalScore);
      dataStream.writeInt(level);
      byte data[] = byteStream.toByteArray();
      dataStream.close();
      byteStream.close();
      GameEnv.writeRecord("DCGGmS", data, 1);
    }
    catch(Exception ex)
    {

    }
  }

  /**
   * Only stores the message; update turns it into a popup on its next call. command is sent when
   * the popup is confirmed.
   */
  public final void setMessage(String text, int command)
  {
    pendingMsg = text;
    pendingMsgChoices = command;
  }

  /**
   * Lays out a one-item text popup docked above the softkey bar, inset 5% from each side. Its
   * height starts at half the screen, is raised to at least four lines of smallFont plus 6, then
   * cut to the height the bar leaves, so the last clamp wins on very short screens. Worked: a 240
   * × 320 screen with a 14 px font gives margin 12, width 216 and height 160, provided the bar is
   * under 160 px.
   */
  private void showPopup(String text, int command)
  {
    int screenWidth = GameEnv.getWidth();
    int screenHeight = GameEnv.getHeight();
    int margin = screenWidth * 5 / 100;
    // The shift binds looser than the plus, so this is (font height + 1) * 4 + 6.
    int minHeight = (smallFont.getHeight() + 1 << 2) + 6;
    menuWidth = screenWidth - margin * 2;
    menuHeight = screenHeight >> 1;
    if(menuHeight < minHeight)
      menuHeight = minHeight;
    if(menuHeight > screenHeight - GameEnv.getBarHeight())
      menuHeight = screenHeight - GameEnv.getBarHeight();
    popupX = margin;
    popupY = screenHeight - menuHeight - GameEnv.getBarHeight();
    popupMenu = new Menu();
    popupMenu.setLayout(2, 1, 1);
    popupMenu.addItem(0, 1, text, null, -1);
    popupMenu.setColors(16777215, 16777215);
    popupMenu.wrap = 0;
    popupMenu.setSize(menuWidth, menuHeight);
    popupMenu.setSoftkey(1, 0);
    popupMenu.reset();
    // Softkey 1 is bound to command, which update passes to dispatchCommand once introTimer has
    // run out.
    popupMenu.setOnSelect(1, command);
    introTimer = 350;
    popupTimer = 2000;
  }

  /**
   * Runs after each career round. Only clearing the frontier level, where the slot equals
   * progress, opens the next one: progress rises by one and level follows it up to 98. Replaying
   * an earlier level sets improved to false. Worked: with progress 13, finishing world 1, level 4
   * gives slot 13, so progress becomes 14.
   */
  private void updateImproved()
  {
    int slot = worldIndex * 9 + levelIndex;
    if(slot == progress)
    {
      progress++;
      if(level < 98)
        level++;
      improved = true;
    } else
    {
      improved = false;
    }
  }

  /**
   * Builds the full-screen panel drawn behind popups and the board. With command >= 0, the first
   * softkey slot shows softkey 1 and selecting it returns command. With a negative command, that
   * slot is set to -1 like the other and no command is bound.
   */
  private void showDialog(String text, int command)
  {
    dialogMenu = new Menu();
    dialogMenu.setLayout(1, 0, 1);
    dialogMenu.setFooter(text, null);
    dialogMenu.setSize(GameEnv.getWidth(), GameEnv.getHeight());
    dialogMenu.setSoftkey(-1, 1);
    if(command >= 0)
    {
      dialogMenu.setSoftkey(1, 0);
      dialogMenu.setOnSelect(1, command);
    } else
    {
      dialogMenu.setSoftkey(-1, 0);
    }
    dialogMenu.reset();
  }

  /**
   * Refreshes the dynamic parts of a screen when changeState enters a state up to 21. It runs
   * after the menu's reset.
   */
  private void initScreenItems()
  {
    switch(screenState)
    {
      case 3:
        return;

      case 4:
        // Syncs the sound option with soundOn, which the pause menu may have changed.
        menus[4].setOption(3, soundOn ? 1 : 0);
        menus[4].show();
        return;

      case 11:
        return;

      case 13:
        // Rebuilds the 11 world rows. Each open world gets a rating icon and passes 0 to
        // setItemEnabled; locked worlds pass 1.
        for(int i = 0; i < 11; i++)
        {
          int scoreSum = 0;
          int attemptSum = 0;
          for(int j = 0; j < 9; j++)
          {
            int slot = i * 9 + j;
            scoreSum += scores[slot];
            attemptSum += attempts[slot];
          }

          int icon = 0;
          // The icon is the world's score per attempt scaled to 0 to 5. For example, 6 points over
          // 9 attempts gives 30 / 9 = 3 and images[124]. With no attempts it stays 0, and results
          // above 5 are held at 5.
          if(attemptSum > 0 && (icon = 5 * scoreSum / attemptSum) > 5)
            icon = 5;
          if(progress >= i * 9)
          {
            Image rowIcons[] = {
              images[121 + icon], images[121 + icon], images[15]
            };
            menus[13].addItem(i, 0, GameEnv.getText(rowLabelIds[i]), rowIcons, 111);
            menus[13].setItemEnabled(i, 0);
            // After the frontier level is cleared, each open row selects itself in turn, so the
            // last open world ends up selected. Otherwise the cursor returns to focusRow.
            if(improved)
              menus[13].setSelected(i);
            else
              menus[13].setSelected(focusRow);
          } else
          {
            menus[13].setItemEnabled(i, 1);
          }
        }

        menus[13].show();
        // Cleared so the next visit restores the remembered cursor instead.
        improved = false;
        return;

      case 14:
        for(int k = 0; k < 9; k++)
        {
          int slot = worldIndex * 9 + k;
          int icon = 0;
          // Same rating as the world rows, but per level and drawn from images[3] to images[8].
          if(attempts[slot] > 0 && (icon = 5 * scores[slot] / attempts[slot]) > 5)
            icon = 5;
          if(progress >= slot)
          {
            Image levelIcons[] = {
              images[3 + icon], images[3 + icon], images[15]
            };
            menus[14].addItem(k, 0, GameEnv.getText(columnLabelIds[k]), levelIcons, 112);
            menus[14].setItemEnabled(k, 0);
            // As with worlds, improved leaves the cursor on the last open level; otherwise on the
            // level last chosen in this world.
            if(improved)
              menus[14].setSelected(k);
            else
              menus[14].setSelected(levelFocus[worldIndex]);
          } else
          {
            menus[14].setItemEnabled(k, 1);
          }
        }

        menus[14].show();
        improved = false;
        return;

      case 15:
      {
        // The footer names the player number being chosen, selectingPlayer + 1.
        String s = GameEnv.formatText(GameEnv.getText(52), new String[] {
          "" + (selectingPlayer + 1)
        });
        menus[15].setFooter(s, null);
        menus[15].show();
        return;
      }

      case 16:
        menus[16].addItem(0, 1, Integer.toString(totalScore), null, -1);
        menus[16].show();
        break;

      case 20:
      case 21:
        // Splash 20 lasts 3000 ms and splash 21 lasts 5000 ms; update counts timer down.
        timer = screenState == 20 ? 3000 : 5000;
        inputMask = 0;
        GameEnv.refresh();
        return;

      default:
        break;
    }
  }

  /**
   * Entry work for states 22 to 40: loading a round, intro messages, results and the board. Most
   * message states only queue text with setMessage, which update turns into a popup.
   */
  private void enterLevelState()
  {
    switch(screenState)
    {
      case 28:
      {
        int slot = worldIndex * 9 + levelIndex;
        GameEnv.refresh();
        // The top bit of the table entry chooses mirroring, and only the lower 31 bits go to
        // game.start as the level id.
        game.mirrored = (levelIds[slot] & 0x80000000) != 0;
        game.start(slot, playerIds[playerIndex], 0, levelIds[slot] & 0x7fffffff, 0);
        loadingPercent = 1;
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundScores[2] = 0;
        // counters[30] is what case 36 of update reads as the round score, so it starts each round
        // at 0.
        GameScreen.counters[30] = 0;
        // flags[2] lets updateMusic pick this world's track.
        flags[2] = worldIndex;
        // Loads through state 123, which moves to the round intro, state 33, when game.advance
        // reaches step 10.
        nextState = 33;
        changeState(123, false);
        return;
      }

      case 32:
        return;

      case 33:
        if(gameMode == 5)
          setMessage(GameEnv.getText(84), 119);
        if(gameMode == 6)
        {
          int challengeTexts[] = {
            73, 74, 75, 76, 77, 78, 79, 80, 81
          };
          setMessage(GameEnv.getText(challengeTexts[levelIndex]), 119);
        }
        if(gameMode == 4)
        {
          int slot = worldIndex * 9 + levelIndex;
          // In career, only the first level of a world, reached for the first time, gets an intro
          // message. Every other level goes straight into play, state 36.
          if(levelIndex == 0 && slot == progress)
          {
            // World 0 has its own text; other worlds get text 89 followed by the world's name.
            String s = worldIndex == 0 ? GameEnv.getText(83) : GameEnv.getText(89) + " " + GameEnv.getText(rowLabelIds[worldIndex]);
            setMessage(s, 119);
          } else
          {
            changeState(36, false);
          }
        }
        if(gameMode == 1)
        {
          String args[] = {
            "" + (playerIndex + 1)
          };
          setMessage(GameEnv.formatText(GameEnv.getText(107), args), 119);
          return;
        }
        break;

      case 34:
      {
        // A counter value of 1 picks text 99. Any other value fills text 101 with that count and
        // the round score. Both confirm with command 121, which leads to state 40.
        if(GameScreen.counters[23] == 1)
        {
          setMessage(GameEnv.getText(99), 121);
          return;
        }
        String args[] = {
          "" + GameScreen.counters[23], "" + GameScreen.counters[30]
        };
        setMessage(GameEnv.formatText(GameEnv.getText(101), args), 121);
        return;
      }

      case 35:
        return;

      case 36:
        // Shows softkey 9; in play states, a key-9 event with action 3 sets pauseRequested.
        GameScreen.counters[9] = 9;
        GameEnv.refresh();
        GameEnv.showSoftkey(9, 0);
        return;

      case 37:
        // A change of leader since the previous board starts the 1500 ms row swap.
        if(leader != lastLeader)
          transitionTimer = 1500;
        showDialog(gameMode == 1 ? GameEnv.getText(105) : GameEnv.getText(104), 122);
        break;

      case 40:
      {
        String message = null;
        // Chooses the end-of-sequence message. Career: the 9th level of a world, cleared for the
        // first time, gives text 88 in world 10 and text 85 otherwise. Multi-player: after the
        // second player's 9th level, a draw or a winner. Mode 6: text 82 after level 9. Each
        // confirms with 125 into advanceRound; with no message, advanceRound runs at once.
        if(gameMode == 4 && levelIndex + 1 == 9 && improved)
        {
          message = worldIndex == 10 ? GameEnv.getText(88) : GameEnv.getText(85);
        } else
        if(gameMode == 1 && levelIndex + 1 == 9 && playerIndex == 1)
        {
          if(totalScores[0] == totalScores[1])
          {
            message = GameEnv.getText(100);
          } else
          {
            // Worked: totals of 30 and 25 name player 1. Equal totals were already handled as a
            // draw.
            int winner = totalScores[0] > totalScores[1] ? 1 : 2;
            message = GameEnv.formatText(GameEnv.getText(103), new String[] {
              Integer.toString(winner)
            });
          }
        } else
        if(gameMode == 6 && levelIndex + 1 == 9)
          message = GameEnv.getText(82);
        if(message != null)
        {
          setMessage(message, 125);
          return;
        }
        advanceRound();
        return;
      }

      default:
        break;
    }
  }

  /**
   * Tutorial chain. Message states 101, 103, 105 and 107 confirm through commands 171 to 174 into
   * practice states 102, 104 and 106, and then into a real round. Each practice state waits in
   * update for its own key.
   */
  private void enterTutorialState()
  {
    switch(screenState)
    {
      case 101:
        setMessage(GameEnv.getText(114), 171);
        return;

      case 102:
      case 104:
      case 106:
        // Practice states show the pause softkey and start with no key held.
        GameEnv.refresh();
        GameEnv.showSoftkey(9, 0);
        swipeState = 0;
        break;

      case 103:
        setMessage(GameEnv.getText(115), 172);
        return;

      case 105:
        setMessage(GameEnv.getText(116), 173);
        return;

      case 107:
        setMessage(GameEnv.getText(117), 174);
        return;

      default:
        break;
    }
  }

  /**
   * Entry work for the reset screen, the loading states and the tutorial start.
   */
  private void enterResetOrLoadState()
  {
    switch(screenState)
    {
      // Wipes all progress and saves the empty record at once, then shows the reset notice over a
      // dialog; confirming (189) goes to menu 4.
      case 114:
        leader = 1;
        lastLeader = leader;
        allowUndo = true;
        allowRetry = true;
        progress = 0;
        improved = false;
        for(int i = 0; i < scores.length; i++)
          scores[i] = 0;

        for(int j = 0; j < attempts.length; j++)
          attempts[j] = 0;

        totalScore = 0;
        level = 0;
        focusRow = 0;
        for(int k = 0; k < levelFocus.length; k++)
          levelFocus[k] = 0;

        saveProgress();
        showDialog(GameEnv.getText(30), -1);
        setMessage(GameEnv.getText(34), 189);
        return;

      // Loading states restart the step counter that runLoadStep and paint use. State 132 also
      // re-arms its one-frame wait, which update uses before starting the round.
      case 120:
      case 121:
      case 130:
        animStep = 0;
        // fall through

      case 132:
        waitingInput = false;
        // fall through

      case 131:
        GameEnv.refresh();
        break;

      // The message waits in pendingMsg until loading ends, because update returns before building
      // popups while game.advance reports a step under 11. Loading then moves to tutorial state
      // 100.
      case 128:
      {
        GameEnv.refresh();
        setMessage(GameEnv.getText(113), 170);
        int slot = worldIndex * 9 + levelIndex;
        game.start(slot, playerIds[playerIndex], 0, levelIds[slot], 0);
        loadingPercent = 1;
        nextState = 100;
        changeState(123, false);
        return;
      }

      default:
        break;
    }
  }

  /**
   * Clears held and queued keys so nothing from the old screen reaches the new one, stores the
   * cursor of a world or level menu being left, runs the entry helper for the new state's range
   * and reselects music. remember only matters for menu states: it stores the old state as where
   * back leads from the new menu.
   */
  private void changeState(int state, boolean remember)
  {
    int previous = screenState;
    inputMask = 0;
    queuedCount = 0;
    screenState = state;
    // The world cursor is always kept; the level cursor only in career, so other modes leave
    // levelFocus alone.
    if(previous == 13)
      focusRow = menus[13].selectedIndex;
    if(previous == 14 && gameMode == 4)
      levelFocus[worldIndex] = menus[14].selectedIndex;
    if(screenState >= 0 && screenState <= 19)
    {
      if(remember)
        returnStates[screenState] = previous;
      // Reset comes before initScreenItems so the items that helper adds stay in place.
      menus[screenState].reset();
    }
    if(screenState <= 21)
      initScreenItems();
    else
    if(screenState >= 22 && screenState <= 40)
      enterLevelState();
    else
    if(screenState >= 41 && screenState <= 107)
      enterTutorialState();
    else
    if(screenState >= 108 && screenState <= 132)
      enterResetOrLoadState();
    updateMusic();
  }

  /**
   * Draws one score panel on the board. player is an id, 1 or 2, that picks the icon, name and
   * label. In multi-player the panel shows the player's name, round label and running total. Other
   * modes show label 86 with this round's score and, below it, label 87 with the level's best
   * score.
   */
  private void drawRow(Graphics g, int style, int player, int x, int y, int w, int h)
  {
    int score = gameMode == 1 ? totalScores[player - 1] : roundScores[0];
    int slot = worldIndex * 9 + levelIndex;
    short best = scores[slot];
    // Style 0 draws the highlighted panel and uses the highlight colour for the divider.
    boolean highlighted = style == 0;
    Menu.drawPanel(g, x, y, w, h, highlighted, false);
    int textX = x + 6;
    int textY = y + 6;
    int iconWidth = 0;
    if(iconImages[player] != null)
    {
      iconWidth = iconImages[player].getWidth();
      g.drawRect(textX - 1, textY - 1, iconWidth + 1, iconImages[player].getHeight() + 1);
      g.drawImage(iconImages[player], textX, textY, Graphics.TOP | Graphics.LEFT);
    }
    g.setFont(smallFont);
    g.setColor(0);
    String prefix = "";
    g.drawString(prefix, textX + iconWidth + x, textY, Graphics.TOP | Graphics.LEFT);
    int labelX = textX + iconWidth + x + smallFont.stringWidth(prefix) + 1;
    g.drawString(gameMode != 1 ? GameEnv.getText(86) : playerNames[player], labelX, textY, Graphics.TOP | Graphics.LEFT);
    int valueX = x + w - 6;
    g.drawString(gameMode != 1 ? Integer.toString(score) : roundLabels[player - 1], valueX, textY, Graphics.TOP | Graphics.RIGHT);
    int lineY = textY + smallFont.getHeight();
    // Mode 6, and mode 5 too, show only the first line; the other modes add a second line and a
    // divider.
    if(gameMode == 6)
      return;
    if(gameMode != 5)
    {
      g.drawString(gameMode != 1 ? GameEnv.getText(87) : GameEnv.getText(86), labelX, lineY + 3, Graphics.TOP | Graphics.LEFT);
      g.drawString(gameMode != 1 ? Integer.toString(best) : Integer.toString(score), valueX, lineY + 3, Graphics.TOP | Graphics.RIGHT);
      int lineX = textX + iconWidth + 3;
      g.setColor(highlighted ? 12932916 : 4295070);
      g.fillRect(lineX, lineY, valueX - lineX, 1);
    }
  }

  /**
   * Lays out one row, or two rows for multi-player, centred on the dialog panel with a gap between
   * them.
   */
  private void drawBoard(Graphics g)
  {
    int w = width;
    int h = height;
    int marginX = w / 20;
    int gap = h / 20;
    int firstPlayer;
    int secondPlayer;
    if(transitionTimer > 0)
    {
      // During the swap, rows keep the old order and slide. Afterwards the current leader is drawn
      // first.
      firstPlayer = lastLeader == 1 ? 1 : 2;
      secondPlayer = lastLeader == 1 ? 2 : 1;
    } else
    {
      firstPlayer = leader == 1 ? 1 : 2;
      secondPlayer = leader == 1 ? 2 : 1;
    }
    int panelHeight = dialogMenu.panelHeight;
    int iconRowHeight = 0;
    if(iconImages[2] != null)
      iconRowHeight = iconImages[2].getHeight() + 12;
    // Rows are tall enough for the player icon or for two text lines, plus 12 px of padding.
    int rowHeight = Math.max(iconRowHeight, (smallFont.getHeight() << 1) + 12);
    int rowWidth = w - (marginX << 1);
    int rowX = marginX;
    // Worked: panelY 20, panelHeight 200, rowHeight 40 and gap 16 give rowY 72. The second row
    // starts at 128, so the gap, from 112 to 128, is centred on 120, the panel's middle.
    int rowY = dialogMenu.panelY + (panelHeight >> 1) - (rowHeight + (gap >> 1));
    if(gameMode == 4 || gameMode == 6 || gameMode == 5)
      drawRow(g, 1, playerIds[0], marginX, rowY, rowWidth, rowHeight);
    if(gameMode == 1)
    {
      if(transitionTimer > 0)
      {
        // Rows swap places while the lead changes
        int shift = (rowHeight + gap) * (1500 - transitionTimer) / 1500;
        // Worked: rowHeight 40 and gap 16 make each row travel 56 px. At transitionTimer 750 each
        // has moved 28 px, so the two rows cross at that moment.
        int firstY = rowY + shift;
        int secondY = rowY + rowHeight + gap - shift;
        drawRow(g, 0, firstPlayer, rowX, firstY, rowWidth, rowHeight);
        drawRow(g, 1, secondPlayer, rowX, secondY, rowWidth, rowHeight);
        return;
      }
      drawRow(g, 0, firstPlayer, rowX, rowY, rowWidth, rowHeight);
      drawRow(g, 1, secondPlayer, rowX, rowY + (rowHeight + gap), rowWidth, rowHeight);
    }
  }

  /**
   * Draws nothing while a message is pending, because update has not built its popup yet. During
   * introTimer an empty panel grows from the popup's centre, for example to half size at
   * introTimer 175.
   */
  private void drawPopup(Graphics g)
  {
    if(pendingMsg != null)
      return;
    if(introTimer > 0)
    {
      int w = menuWidth * (350 - introTimer) / 350;
      int h = menuHeight * (350 - introTimer) / 350;
      int x = popupX + (menuWidth >> 1) - (w >> 1);
      int y = popupY + (menuHeight >> 1) - (h >> 1);
      // inBoard is true only while the popup opens over round state 33 or tutorial state 100.
      if(screenState != 33 && screenState != 100)
        inBoard = false;
      else
        inBoard = true;
      Menu.drawPanel(g, x, y, w, h, false, false);
      return;
    }
    popupMenu.draw(g, popupX, popupY);
  }

  private void tickPopup(int ms)
  {
    if(popupTimer > 0)
      popupTimer -= ms;
  }

  /**
   * Draws game.preview only on player select menu 15, where i is the highlighted item plus 1.
   */
  private void drawOverlay(Graphics g, int i, boolean flag)
  {
    if(screenState == 15 && flag)
      game.preview.draw(gameClock, i, g);
  }

  /**
   * Draws the loading bar at percent of its width. plain draws a white screen with a black outline
   * and fill. Otherwise it draws a backdrop, a three-ring frame and, when images[43] is present
   * outside initGame, that image above the bar, with the two centred as a block.
   */
  private void drawProgressBar(Graphics g, int percent, boolean plain)
  {
    // Worked: a 240 × 320 screen gives barX 45, barWidth 150, barHeight 13 and barY 170, and 50%
    // fills 75 px.
    int barX = (width >> 3) + (width >> 4);
    int barY = (height >> 1) + (height >> 6) + 3 + 2;
    int barWidth = width - (barX << 1);
    int barHeight = (barWidth >> 4) + (barWidth >> 5);
    int filled = percent * barWidth / 100;
    if(!plain)
    {
      Menu.drawBackdrop(g);
      // With the image shown, barY is moved so that image, gap and bar sit centred together on the
      // screen.
      if(images[43] != null && !loading)
      {
        int spacing = height >> 4;
        int total = images[43].getHeight() + barHeight + spacing;
        int logoY = (height >> 1) - (total >> 1);
        barY = (height >> 1) + (total >> 1) - barHeight;
        g.drawImage(images[43], width >> 1, logoY, Graphics.TOP | Graphics.HCENTER);
      }
      g.setColor(1313804);
      g.fillRect(barX - 3 + 1, barY - 3 + 1, barWidth + 6, barHeight + 6);
      g.setColor(16735813);
      g.fillRect(barX, barY, filled, barHeight);
      g.setColor(15408896);
      g.fillRect(barX, barY + 2, filled, barHeight - 3);
      g.setColor(2892378);
      g.drawRect(barX - 3, barY - 3, barWidth + 6 - 1, barHeight + 6 - 1);
      g.setColor(10944511);
      g.drawRect(barX - 3 + 1, barY - 3 + 1, barWidth + 6 - 3, barHeight + 6 - 3);
      g.setColor(8389636);
      g.drawRect(barX - 3 + 2, barY - 3 + 2, barWidth + 6 - 5, barHeight + 6 - 5);
      return;
    }
    // The plain style is used only for the language-list state and for loading state 120.
    g.setColor(16777215);
    g.fillRect(0, 0, width, height);
    g.setColor(0);
    g.drawRect(barX - 2, barY - 2, barWidth + 4 - 1, barHeight + 4 - 1);
    g.fillRect(barX, barY, filled, barHeight);
  }

  public final void paint(Graphics g)
  {
    if(skipFrame)
    {
      skipFrame = false;
      return;
    }
    // State 132 shows only an almost empty bar for its single frame.
    if(screenState == 132)
    {
      drawProgressBar(g, 1, false);
      return;
    }
    if(loadingPercent > 0)
    {
      if(screenState == 1)
        drawProgressBar(g, loadingPercent, true);
      else
        drawProgressBar(g, loadingPercent, false);
      // During initGame the bar stays up between setLoadingPercent calls. Otherwise it is cleared after
      // one frame, and also once it reaches 100.
      if(!loading || loadingPercent == 100)
        loadingPercent = 0;
      return;
    }
    // Nothing is drawn during initGame, in loader state 123, or while a message waits to become a
    // popup.
    if(loading)
      return;
    if(screenState == 123)
      return;
    if(pendingMsg != null)
      return;
    switch(screenState)
    {
      case 20:
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        g.drawImage(images[0], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        return;

      case 21:
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        g.drawImage(images[2], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        g.drawImage(images[43], width >> 1, height - images[43].getHeight() * 6 / 5, Graphics.TOP | Graphics.HCENTER);
        return;

      case 32:
      case 35:
      case 38:
      case 114:
        dialogMenu.draw(g, 0, 0);
        drawPopup(g);
        return;

      case 33:
      case 34:
      case 40:
      case 100:
      case 101:
      case 103:
      case 105:
      case 107:
      case 115:
        game.draw(g);
        drawPopup(g);
        return;

      case 36:
      case 102:
      case 104:
      case 106:
        game.draw(g);
        if(screenState == 102)
        {
          // Bit 10 of the clock switches between the two practice images every 1024 ms.
          int blink = gameClock >> 10 & 1;
          g.drawImage(images[96 + blink], width >> 1, height - (height >> 3), Graphics.BOTTOM | Graphics.HCENTER);
          return;
        }
        if(screenState == 104)
        {
          int blink = gameClock >> 10 & 1;
          g.drawImage(images[100 + blink], width >> 1, height - (height >> 3), Graphics.BOTTOM | Graphics.HCENTER);
          return;
        }
        if(screenState == 106)
        {
          int blink = gameClock >> 10 & 1;
          g.drawImage(images[98 + blink], width >> 1, height - (height >> 3), Graphics.BOTTOM | Graphics.HCENTER);
          return;
        }
        break;

      case 37:
        dialogMenu.draw(g, 0, 0);
        drawBoard(g);
        return;

      case 110:
        return;

      case 111:
        return;

      case 112:
        return;

      case 113:
        dialog.render(g);
        break;

      case 120:
      {
        // runLoadStep has 28 steps, so step 14 shows 50%; a step of -1 shows a full bar.
        int percent = animStep * 100 / 28;
        if(animStep == -1)
          percent = 100;
        drawProgressBar(g, percent, true);
        return;
      }

      case 121:
      case 130:
      {
        int percent = animStep * 100 / 28;
        if(animStep == -1)
          percent = 100;
        drawProgressBar(g, percent, false);
        return;
      }

      case 123:
      {
        // The round loader reports steps up to 10, so each step is worth 10%.
        int percent = animStep * 10;
        if(animStep == -1)
          percent = 100;
        drawProgressBar(g, percent, false);
        return;
      }

      default:
        if(screenState >= 0 && screenState <= 19)
        {
          menus[screenState].draw(g, 0, 0);
          // The trial text gets a dark outline by drawing it at four one-pixel diagonal offsets,
          // then the light text on top.
          if(trialMode && screenState == 3)
          {
            String s = GameEnv.getText(144);
            if(images != null && images[43] != null)
            {
              int centerX = GameEnv.getWidth() >> 1;
              int textY = images[43].getHeight();
              g.setColor(65793);
              g.drawString(s, centerX - 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
              g.drawString(s, centerX - 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
              g.drawString(s, centerX + 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
              g.drawString(s, centerX + 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
              g.setColor(16711422);
              g.drawString(s, centerX, textY, Graphics.TOP | Graphics.HCENTER);
            }
          }
        }
        if(screenState == 15)
        {
          drawOverlay(g, menus[15].selectedIndex + 1, true);
          return;
        }
        break;
    }
  }

  /**
   * Hands each queued raw key event to whatever owns the current state: the popup in message
   * states, dialogMenu on the board, the session dialog in 113, or the menu in states 0 to 19.
   * Play states take movement from inputMask instead, so here they only watch for pause.
   * screenState is read again for each event.
   */
  private void flushQueuedInputs()
  {
    for(int i = 0; i < queuedCount; i++)
    {
      int key = queuedKeys[i];
      int action = queuedActions[i];
      switch(screenState)
      {
        case 32:
        case 33:
        case 34:
        case 35:
        case 38:
        case 40:
        case 100:
        case 101:
        case 103:
        case 105:
        case 107:
        case 114:
        case 115:
          popupMenu.onKey(key, action);
          break;

        case 36:
        case 102:
        case 104:
        case 106:
          // Key 9 with action 3 in a play or practice state asks update to open the pause menu.
          if(action == 3 && key == 9)
            pauseRequested = true;
          break;

        case 37:
          dialogMenu.onKey(key, action);
          break;

        case 110:
        case 111:
        case 112:
          break;

        case 113:
          dialog.onKeyEvent(key, action);
          break;

        default:
          if(screenState >= 0 && screenState <= 19)
          {
            menus[screenState].onKey(key, action);
          }
          break;
      }
      // With cheats on, pressing key 35 sets the round score to 1000 and sends the game to scene
      // 9.
      if(action == 0 && key == 35 && cheatActive && game != null)
      {
        GameScreen.counters[30] = 1000;
        GameScreen.setScene(9);
      }
    }

  }

  /**
   * Sound uses one switch for both channels: level 3 when on, 0 when off. The track is then chosen
   * again.
   */
  private void setSoundEnabled(boolean enabled)
  {
    soundOn = enabled;
    if(enabled)
    {
      GameEnv.setMusicLevel(3);
      GameEnv.setVolumeLevel(3);
    } else
    {
      GameEnv.setMusicLevel(0);
      GameEnv.setVolumeLevel(0);
    }
    updateMusic();
  }

  /**
   * First of three command handlers, which are chained through their default branches; command[1]
   * is the command id. This one handles the language, sound-prompt and reset commands.
   */
  private void handleCommand(int command[])
  {
    switch(command[1])
    {
      // From start-up language list, menu 1: reloads text and menus in the chosen language and
      // saves the choice. It then runs the session dialog if the session asks for it, with
      // pendingRestore sending play to sound prompt 2 afterwards, or goes to 2 directly.
      case 104:
        initGame(menus[1].selectedIndex);
        saveSettings();
        if(dialog.handleAction(2))
        {
          changeState(113, false);
          pendingRestore = true;
          return;
        }
        changeState(2, false);
        return;

      // From the settings language list, menu 6; it returns to menu 4 in the new language.
      case 105:
        languageChoice = menus[6].selectedIndex;
        initGame(languageChoice);
        saveSettings();
        changeState(4, false);
        return;

      case 180:
        // A non-zero option value means sound on.
        if(menus[4].getOption(3) != 0)
        {
          setSoundEnabled(true);
          return;
        }
        setSoundEnabled(false);
        return;

      // Both answers to the sound prompt continue to the first splash screen and save the
      // settings.
      case 181:
        setSoundEnabled(true);
        changeState(20, false);
        saveSettings();
        return;

      case 182:
        setSoundEnabled(false);
        changeState(20, false);
        saveSettings();
        return;

      // Confirmed reset from menu 18 goes to state 114, which clears all progress.
      case 187:
        changeState(114, false);
        return;

      case 189:
        changeState(4, false);
        return;

      // Opens the reset confirmation with remember set, so back returns to the menu that opened
      // it.
      case 198:
        changeState(18, true);
        return;

      default:
        handleNavCommand(command);
        return;
    }
  }

  /**
   * Second handler: resuming from pause, setting up each mode, and moving between the parts of a
   * round.
   */
  private void handleNavCommand(int command[])
  {
    switch(command[1])
    {
      case 102:
      {
        dialog.handleAction(7);
        GameEnv.refresh();
        // Play state 36 is restored by assignment, so enterLevelState does not run again and the
        // round carries on; counters[4] is cleared when it is 1. Tutorial state 100 resets its
        // popup before it is entered again.
        switch(savedState)
        {
          case 36:
            GameEnv.showSoftkey(9, 0);
            screenState = savedState;
            if(GameScreen.counters[4] == 1)
              GameScreen.counters[4] = 0;
            break;

          case 100:
            popupMenu.reset();
            // fall through

          default:
            changeState(savedState, false);
            break;
        }
        updateMusic();
        return;
      }

      case 103:
        continueGame();
        return;

      // Multi-player setup with fixed ids 1 and 2 and all scores cleared, then world list 13 with
      // remember set.
      case 107:
        playerIds[0] = 1;
        playerIds[1] = 2;
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundScores[2] = 0;
        totalScores[0] = 0;
        totalScores[1] = 0;
        totalScores[2] = 0;
        playerCount = 2;
        selectingPlayer = 2;
        gameMode = 1;
        levelIndex = 0;
        playerIndex = 0;
        changeState(13, true);
        return;

      // In multi-player (playerCount > 1), choosing a world starts level levelIndex of that world
      // at once; otherwise the level list opens.
      case 111:
        worldIndex = menus[13].selectedIndex;
        if(playerCount > 1)
        {
          changeState(28, false);
          return;
        }
        changeState(14, true);
        return;

      // Choosing a level also moves level to its flat index before the round loads.
      case 112:
        levelIndex = menus[14].selectedIndex;
        level = worldIndex * 9 + levelIndex;
        changeState(28, false);
        return;

      case 113:
        playerCount = menus[12].selectedIndex + 1;
        selectingPlayer = 0;
        gameMode = 1;
        changeState(15, true);
        return;

      // Single player picks a character on menu 15: the id is the item index plus 1, then the
      // world list opens.
      case 114:
        selectingPlayer = 1;
        playerCount = 1;
        worldIndex = 1;
        levelIndex = 0;
        playerIndex = 0;
        playerIds[selectingPlayer - 1] = menus[15].selectedIndex + 1;
        changeState(13, true);
        return;

      case 117:
        continueGame();
        return;

      // While allowRetry is set, the round starts through the tutorial (128); otherwise directly
      // (28).
      case 118:
        if(allowRetry)
        {
          changeState(128, false);
          return;
        }
        changeState(28, false);
        return;

      // Popup results step through a round: 119 ends the intro into play 36, 120 starts a new
      // round through 132, 121 moves from the result to 40, and 125 moves on to the next round.
      case 119:
        changeState(36, false);
        return;

      case 120:
        changeState(132, false);
        return;

      case 121:
        changeState(40, false);
        return;

      case 123:
        continueGame();
        return;

      case 125:
        advanceRound();
        return;

      case 197:
        changeState(15, true);
        return;

      // Career setup: one player, scores cleared, then character select 15 with remember set.
      case 199:
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundScores[2] = 0;
        totalScores[0] = 0;
        totalScores[1] = 0;
        totalScores[2] = 0;
        playerCount = 1;
        selectingPlayer = 0;
        levelIndex = 0;
        playerIndex = 0;
        gameMode = 4;
        changeState(15, true);
        return;

      case 200:
      {
        playerIds[0] = nextRandom() % 1 + 1;
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundScores[2] = 0;
        totalScores[0] = 0;
        totalScores[1] = 0;
        totalScores[2] = 0;
        playerCount = 1;
        selectingPlayer = 0;
        playerIndex = 0;
        // nextRandom is never negative, so the pick lies in 0..progress, and in 0..98 (the 99
        // holes) once every hole is open. For example, pick 13 gives world 1, level 4.
        int pick = nextRandom() % (progress + 1) % 99;
        worldIndex = pick / 9;
        levelIndex = pick % 9;
        gameMode = 5;
        changeState(28, false);
        return;
      }

      // Mode 6 always starts at world 0, level 0, through the tutorial start, 128. If the session
      // accepts action 3, the session dialog runs first, and flags[4] = 128 makes it continue
      // there.
      case 201:
      {
        playerIds[0] = nextRandom() % 1 + 1;
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundScores[2] = 0;
        totalScores[0] = 0;
        totalScores[1] = 0;
        totalScores[2] = 0;
        playerCount = 1;
        selectingPlayer = 0;
        levelIndex = 0;
        worldIndex = 0;
        playerIndex = 0;
        gameMode = 6;
        if(dialog.handleAction(3))
        {
          flags[4] = 128;
          changeState(113, false);
          return;
        }
        changeState(128, false);
        return;
      }

      default:
        handleMiscCommand(command);
        return;
    }
  }

  /**
   * Third handler: the board result, tutorial steps, resuming after the unlock message, exit,
   * back, pause-menu sound, and plain menu ids.
   */
  private void handleMiscCommand(int command[])
  {
    switch(command[1])
    {
      // After the board (command 122). Career goes to the world list after a world's last level
      // that opened a new one, and to the level list otherwise. Mode 5 goes to mode menu 11.
      // Multi-player starts the next level from player 0, or goes to menu 11 after level 9.
      case 122:
      {
        int state = -1;
        if(gameMode == 4)
        {
          if(levelIndex + 1 == 9)
          {
            if(improved)
              state = 13;
            else
              state = 14;
          } else
          {
            state = 14;
          }
        } else
        if(gameMode == 5)
          state = 11;
        else
        if(gameMode == 1)
        {
          playerIndex = 0;
          levelIndex++;
          // lastLeader catches up after each board, so the next board animates only a new change
          // of lead.
          lastLeader = leader;
          if(levelIndex >= 9)
            state = 11;
          else
            changeState(28, false);
        }
        if(state != -1)
        {
          changeState(state, false);
          return;
        }
        break;
      }

      case 170:
        changeState(101, false);
        return;

      case 171:
        changeState(102, false);
        return;

      case 172:
        changeState(104, false);
        return;

      case 173:
        changeState(106, false);
        return;

      // End of the tutorial: allowRetry is cleared so command 118 starts rounds directly, and the
      // real round starts.
      case 174:
        allowRetry = false;
        changeState(28, false);
        return;

      case 183:
        return;

      case 184:
        return;

      case 185:
        return;

      // After the unlock message, play returns to the interrupted state by assignment, keeping the
      // round as it was.
      case 191:
        inputMask = 0;
        screenState = resumeState;
        GameEnv.refresh();
        GameEnv.showSoftkey(9, 0);
        return;

      case 194:
        Navigator.getInstance().finished = true;
        return;

      // Back from the exit confirmation, menu 19, to the state stored for it.
      case 195:
        changeState(returnStates[screenState], false);
        return;

      // Pause-menu sound toggle; a non-zero option value means on.
      case 196:
        if(menus[0].getOption(2) != 0)
        {
          setSoundEnabled(true);
          return;
        }
        setSoundEnabled(false);
        break;

      // Opens mode menu 11 with remember set, so back returns to the main menu.
      case 202:
        changeState(11, true);
        return;

      // Store item on the trial main menu: action 4 goes to the session, then the session dialog
      // runs.
      case 212:
        dialog.handleAction(4);
        changeState(113, true);
        return;

      default:
        // Ids 0 to 19 open that menu and remember where they came from, for the back command.
        if(command[1] >= 0 && command[1] <= 19)
        {
          changeState(command[1], true);
          return;
        }
        break;
    }
  }

  /**
   * Routes a menu result; null is ignored. Type 1 goes to the handler chain. Otherwise id 5 goes
   * back to returnStates of the current menu, and id 6 opens exit confirmation menu 19.
   */
  private void dispatchCommand(int command[])
  {
    if(command != null)
    {
      if(command[0] == 1)
      {
        handleCommand(command);
        return;
      }
      switch(command[1])
      {
        case 5:
          changeState(returnStates[screenState], false);
          break;

        case 6:
          changeState(19, true);
          return;

        default:
          break;
      }
    }
  }

  /**
   * Runs one frame. i is the frame time in ms, as the timers and gameClock count it. Loading steps
   * and a pending message end the frame early; after them, queued keys are flushed, a pause
   * request is handled, and then the current state's work runs.
   */
  public final void update(int i)
  {
    // State 132 lasts exactly one frame: the first update arms waitingInput and the next starts
    // the round.
    if(screenState == 132)
    {
      if(waitingInput)
        changeState(28, false);
      waitingInput = true;
    }
    switch(screenState)
    {
      case 33:
      case 34:
      case 36:
      case 40:
      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 115:
      case 123:
        // While game.advance reports a step under 11, the level is still loading. The step drives
        // the bar (step 3 gives loadingPercent 31). Music stops at step 1, and step 10 moves to
        // nextState.
        animStep = game.advance();
        if(animStep < 11)
        {
          if(animStep == 1)
          {
            GameEnv.stopMusic();
            flags[0] = -1;
          }
          loadingPercent = animStep * 10 + 1;
          // Keys pressed while a level loads are discarded.
          inputMask = 0;
          if(animStep == 10)
          {
            updateMusic();
            changeState(nextState, false);
          }
          return;
        }
        break;

      default:
        break;
    }
    // A message set during one frame becomes the popup on the next update, and that update does
    // nothing else.
    if(pendingMsg != null)
    {
      showPopup(pendingMsg, pendingMsgChoices);
      pendingMsg = null;
      return;
    }
    gameClock += i;
    prevInputMask = inputMask;
    width = GameEnv.getWidth();
    height = GameEnv.getHeight();
    // Queued events go out before the state's work below, so a menu sees this frame's keys in its
    // update.
    if(queuedCount > 0)
    {
      flushQueuedInputs();
      queuedCount = 0;
    }
    // A pause request opens the pause menu only in gameplay states. updateMusic runs before
    // pauseRequested is cleared, so music stays off while paused.
    if(pauseRequested && screenState != 20 && screenState != 21)
    {
      updateMusic();
      // Splash, loading, reset, session dialog and states 110 to 112 never open the pause menu.
      // Elsewhere the session first gets action 6.
      if(screenState > 19 && screenState != 110 && screenState != 112 && screenState != 114 && screenState != 120 && screenState != 121 && screenState != 130 && screenState != 20 && screenState != 21 && screenState != 111 && screenState != 113)
      {
        dialog.handleAction(6);
        openPauseMenu();
      }
      pauseRequested = false;
    }
    switch(screenState)
    {
      case 20:
      case 21:
        // A splash ends when its timer runs out or when the 0x400 key bit is held; splash 20 leads
        // to 21, and 21 leads to main menu 3.
        if(timer > 0 && (inputMask & 0x400) == 0)
        {
          timer -= i;
          return;
        }
        changeState(screenState == 20 ? 21 : 3, false);
        return;

      case 32:
      case 35:
      case 38:
      case 114:
      {
        // The dialog animates at once, but the popup returns commands only after its grow-in.
        dialogMenu.update(i);
        if(introTimer > 0)
        {
          introTimer -= i;
          return;
        }
        int command[] = popupMenu.update(i);
        tickPopup(i);
        dispatchCommand(command);
        return;
      }

      case 33:
      case 34:
      case 40:
      case 100:
      case 101:
      case 103:
      case 105:
      case 107:
      case 115:
      {
        // The game behind the popup is called with no keys and 0 ms.
        game.processInput(0, 0);
        if(introTimer > 0)
        {
          introTimer -= i;
          return;
        }
        int command[] = popupMenu.update(i);
        tickPopup(i);
        dispatchCommand(command);
        return;
      }

      case 36:
        // Keeps the step clock at most 140 ms behind and 20 ms ahead, so one frame runs at most 7
        // steps. Worked: gameClock 1000 with flags[1] at 700 is raised to 860, then steps at 880
        // through 1000 run 7 times.
        if(flags[1] < gameClock - 140)
          flags[1] = gameClock - 140;
        if(flags[1] > gameClock + 20)
          flags[1] = gameClock + 20;
        // Advance the game in fixed 20 ms steps
        while(flags[1] < gameClock)
        {
          flags[1] += 20;
          // The round ends when processInput returns 11 or when the 0x1000 bit, held only with
          // cheats on, is set.
          if(game.processInput(inputMask, 20) == 11 || (inputMask & 0x1000) != 0)
          {
            inputMask = 0;
            if(screenState == 36)
            {
              int slot = worldIndex * 9 + levelIndex;
              if(gameMode == 4)
              {
                // Attempts and best score are recorded only in career mode (gameMode 4). The
                // best score only ever goes up, and the total is recomputed only when it changes.
                attempts[slot] = (short)GameScreen.counters[48];
                if(scores[slot] < GameScreen.counters[30])
                {
                  scores[slot] = (short)GameScreen.counters[30];
                  sumScores();
                }
                updateImproved();
              }
              // Round and running totals are kept in every mode, indexed by the player who just
              // played.
              roundScores[playerIndex] = GameScreen.counters[30];
              totalScores[playerIndex] += roundScores[playerIndex];
              if(gameMode == 1)
              {
                // The first level fixes lastLeader, so the first board has no swap animation.
                leader = totalScores[0] >= totalScores[1] ? 1 : 2;
                if(levelIndex == 0)
                  lastLeader = leader;
              }
              saveProgress();
              changeState(34, false);
              break;
            }
          }
          // Bit 0x800 lasts only one 20 ms step per press.
          inputMask &= ~0x800;
        }
        // Key sequence that unlocks all levels
        if(screenState == 36 && (cheatCode & 0xfffffff) == 102982519)
        {
          // On a match, cheats turn on, all 99 levels open, and play stops in state 115 with
          // message 118 until command 191 resumes it.
          cheatCode = 0;
          cheatActive = true;
          progress = 99;
          resumeState = screenState;
          screenState = 115;
          setMessage(GameEnv.getText(118), 191);
          return;
        }
        break;

      case 37:
      {
        // The board counts down its swap animation while dialogMenu handles the confirm that leads
        // to command 122.
        int command[] = dialogMenu.update(i);
        if(transitionTimer > 0)
          transitionTimer -= i;
        dispatchCommand(command);
        return;
      }

      case 102:
      case 104:
      case 106:
      {
        // Each practice step keeps only its own keys: 102 keeps 0x40 and 104 keeps 0x80. 106 keeps
        // 0x40, 0x80 and 0x400, but only 0x400 completes it. The game still steps with the masked
        // keys.
        int keyMask;
        if(screenState == 102)
        {
          inputMask &= 0x40;
          keyMask = 64;
        } else
        if(screenState == 104)
        {
          inputMask &= 0x80;
          keyMask = 128;
        } else
        {
          inputMask &= 0x4c0;
          keyMask = 1024;
        }
        // Held gives 1, the first frame after release gives 2, and any other frame gives 0, so the
        // step completes on release after a hold.
        if((inputMask & keyMask) != 0)
          swipeState = 1;
        else
        if(swipeState == 1)
          swipeState = 2;
        else
          swipeState = 0;
        if(flags[1] < gameClock - 140)
          flags[1] = gameClock - 140;
        if(flags[1] > gameClock + 20)
          flags[1] = gameClock + 20;
        while(flags[1] < gameClock)
        {
          flags[1] += 20;
          game.processInput(inputMask, 20);
        }
        // 102 leads to 103 and 104 to 105. 106 sets cooldown to 1, which this same frame's time
        // uses up, so state 107 follows at once whenever i is at least 1.
        if(swipeState > 1)
        {
          if(screenState == 102)
            changeState(103, false);
          else
          if(screenState == 104)
            changeState(105, false);
          else
          {
            swipeState = 0;
            cooldown = 1;
          }
        }
        if(cooldown > 0)
        {
          cooldown -= i;
          if(cooldown <= 0)
          {
            changeState(107, false);
            return;
          }
        }
        break;
      }

      case 110:
        return;

      case 111:
        return;

      case 112:
        return;

      // Any session result other than 0 or 3 ends the dialog. Result 4 turns trial mode on, and
      // the menus are rebuilt if that changed. A target in flags[4] wins; otherwise pendingRestore
      // chooses sound prompt 2 over main menu 3.
      case 113:
      {
        int result;
        if((result = dialog.updateState(i)) != 0 && result != 3)
        {
          boolean wasTrial = trialMode;
          trialMode = result == 4;
          if(trialMode != wasTrial)
            buildMenus();
          if(flags[4] != -1)
          {
            changeState(flags[4], false);
            // Mode menu 11 reached this way goes back to the main menu.
            if(flags[4] == 11)
              returnStates[flags[4]] = 3;
            flags[4] = -1;
          } else
          if(pendingRestore)
            changeState(2, false);
          else
            changeState(3, false);
          pendingRestore = false;
          return;
        }
        break;
      }

      case 120:
      case 121:
      case 130:
        runLoadStep();
        break;

      case 131:
        if(idleCounter < 0)
        {
          idleCounter++;
          return;
        }
        // Reloads with the stored language choice, saves settings and opens menu 4.
        initGame(languageChoice);
        idleCounter = 0;
        saveSettings();
        changeState(4, false);
        return;

      default:
        if(screenState >= 0 && screenState <= 19)
        {
          dispatchCommand(menus[screenState].update(i));
          if(screenState == 1)
          {
            int selected = menus[1].selectedIndex;
            if(lastSelected != selected)
            {
              lastSelected = selected;
              // On the language list, moving the cursor plays the music id stored in column 1 of that
              // entry.
              GameEnv.setMusic(0, languages[lastSelected][1]);
              return;
            }
          }
        }
        break;
    }
  }

  public final void onKeyEvent(int key, int type)
  {
    // Bits are chosen by the key's game action, not its raw code.
    int action = GameEnv.getKeyAction(key);
    int bits = 0;
    switch(action)
    {
      // 0x1000 is produced only with cheats on; in play it ends the round.
      case 35:
        if(cheatActive)
          bits = 4096;
        break;

      case 48:
        bits = 2048;
        break;

      case 49:
        bits = 1;
        break;

      case 50:
        bits = 272;
        break;

      case 51:
        bits = 2;
        break;

      case 52:
        bits = 0x40 | 0x400000;
        break;

      case 53:
        bits = 1024;
        break;

      case 54:
        bits = 0x80 | 0x800000;
        break;

      case 55:
        bits = 4;
        break;

      case 56:
        bits = 544;
        break;

      case 57:
        bits = 8;
        break;

      default:
        break;
    }
    switch(action)
    {
      case 50:
        bits = bits | 0x10 | 0x100;
        break;

      case 52:
        bits = bits | 0x40 | 0x400000;
        break;

      case 53:
        bits |= 0x400;
        break;

      case 54:
        bits = bits | 0x80 | 0x800000;
        break;

      case 56:
        bits = bits | 0x20 | 0x200;
        break;

      default:
        break;
    }
    // Held-bit changes apply only in play, practice and splash states: a press (type 0) sets bits
    // and a release (type 1) clears them. Menus get keys from the queue instead.
    if(screenState == 36 || screenState == 102 || screenState == 104 || screenState == 106 || screenState == 20 || screenState == 21)
    {
      switch(type)
      {
        case 0:
          inputMask |= bits;
          prevInputMask |= bits;
          break;

        case 1:
          inputMask &= ~bits;
          break;

        default:
          break;
      }
    }
    // Every event is queued with its raw key and type, whatever the state.
    if(queuedCount < 16)
    {
      queuedKeys[queuedCount] = key;
      queuedActions[queuedCount] = type;
      queuedCount++;
    }
    if(type == 0)
    {
      // Only presses count, and only the key's low four bits are kept.
      cheatCode <<= 4;
      cheatCode |= key & 0xf;
    }
  }

  // Linear congruential generator
  public final int nextRandom()
  {
    randomSeed = randomSeed * 1664525 + 1013904223;
    // Only the high bits of the new seed are kept, and the mask limits the result to 0 to 65535,
    // so it is never negative even when the shift brings in sign bits.
    randomSeed >>= 16;
    return randomSeed & 0xffff;
  }

  /**
   * Registers the 17 sprite slots, 0 to 16, with GameEnv; only slot 9 comes with a loaded image.
   * It runs at loading step 0 and again in initGame.
   */
  private static void registerSprites()
  {
    GameEnv.registerSprite(0, 3, null, 0);
    GameEnv.registerSprite(1, 2, null, 0);
    GameEnv.registerSprite(2, 4, null, 0);
    GameEnv.registerSprite(3, 5, null, 1);
    GameEnv.registerSprite(4, 6, null, 1);
    GameEnv.registerSprite(5, 7, null, 2);
    GameEnv.registerSprite(6, 8, null, 3);
    GameEnv.registerSprite(7, 9, null, 2);
    GameEnv.registerSprite(8, 10, null, 4);
    GameEnv.registerSprite(9, 11, GameEnv.loadImage(65650), 2);
    GameEnv.registerSprite(10, 12, null, 0);
    GameEnv.registerSprite(11, 13, null, 2);
    GameEnv.registerSprite(12, 15, null, 0);
    GameEnv.registerSprite(13, 16, null, 2);
    GameEnv.registerSprite(14, 17, null, 0);
    GameEnv.registerSprite(15, 18, null, 0);
    GameEnv.registerSprite(16, 19, null, 0);
  }

  private void loadFonts()
  {
    Menu.setDefaultFont(smallFont);
    Menu.setTitleFont(largeFont);
  }

  private void initGame(int choice)
  {
    // Sound is switched off during the reload and restored after. The setLoadingPercent calls move the
    // loading bar.
    int soundOption;
    // Reads the sound option from menu 4, so the menus must exist before this runs.
    if((soundOption = menus[4].getOption(3)) != 0)
      setSoundEnabled(false);
    loading = true;
    GameEnv.refresh();
    setLoadingPercent(10);
    GameEnv.setLanguage(choice);
    setLoadingPercent(30);
    loadFonts();
    setLoadingPercent(40);
    images[43] = GameEnv.loadImage(131072);
    setLoadingPercent(60);
    // The menus are rebuilt so all their text is in the new language.
    buildMenus();
    setLoadingPercent(70);
    setLoadingPercent(80);
    registerSprites();
    setLoadingPercent(100);
    if(soundOption != 0)
      setSoundEnabled(true);
    loading = false;
  }

  /**
   * Builds every menu from the current language's text and the loaded images, replacing the whole
   * array, so cursors and added items start fresh. Each menu's index is the state that shows it.
   * It runs at the end of loading, in initGame and when trialMode flips.
   */
  private void buildMenus()
  {
    Image challengeIcons[] = {
      images[31], images[31]
    };
    Image promptIcons[] = {
      images[1]
    };
    Image moreIcons[] = {
      images[16], images[16]
    };
    Image randomIcons[] = {
      images[17], images[17]
    };
    Image resumeIcons[] = {
      images[18], images[18]
    };
    Image storeIcons[] = {
      images[19], images[19]
    };
    Image idleIcons[] = {
      images[20], images[20]
    };
    Image helpIcons[] = {
      images[21], images[21]
    };
    Image languageIcons[] = {
      images[22], images[22]
    };
    Image versusIcons[] = {
      images[25], images[25]
    };
    Image playIcons[] = {
      images[26], images[26]
    };
    Image settingsIcons[] = {
      images[33], images[33]
    };
    Image careerIcons[] = {
      images[34], images[34]
    };
    Image soundIcons[] = {
      images[35], images[35]
    };
    Image spareIcons[] = {
      images[37], images[37]
    };
    Image resetIcons[] = {
      images[38], images[38]
    };
    Image firstPlayerIcons[] = {
      images[40], images[40], images[15]
    };
    Image secondPlayerIcons[] = {
      images[41], images[41], images[15]
    };
    Image levelIcons[] = {
      images[3], images[3], images[15]
    };
    // Option value 0 shows text 110 and value 1 shows text 109; commands 180 and 196 treat any
    // non-zero value as sound on.
    String onOffLabels[] = {
      GameEnv.getText(110), GameEnv.getText(109)
    };
    menus = null;
    // 21 slots indexed by state. menus[1] and menus[6] stay null unless there is more than one
    // language.
    menus = new Menu[21];
    // The start-up language list exists only with several languages and no setting 7.
    if(GameEnv.getLanguages().length > 1 && GameEnv.getSetting(7) == null)
    {
      languages = GameEnv.getLanguages();
      int count = languages.length;
      menus[1] = new Menu();
      menus[1].setLayout(0, count, 3);
      for(int j = 0; j < count; j++)
      {
        String s = languages[j][0];
        menus[1].addItem(j, 0, s, null, 104);
      }

      menus[1].setColors(16777215, 16777215);
      menus[1].wrap = 0;
      menus[1].scrollable = false;
      menus[1].setSize(GameEnv.getWidth(), GameEnv.getHeight());
      menus[1].setSoftkey(0, 0);
      menus[1].setSoftkey(-1, 1);
    }
    menus[2] = new Menu();
    menus[2].setLayout(1, 2, 3);
    menus[2].addItem(0, 1, null, promptIcons, -1);
    menus[2].addItem(1, 1, GameEnv.getText(26), null, -1);
    menus[2].setColors(16777215, 16777215);
    menus[2].wrap = 0;
    menus[2].scrollable = false;
    menus[2].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[2].setSoftkey(2, 0);
    menus[2].setSoftkey(7, 1);
    menus[2].setOnSelect(2, 181);
    menus[2].setOnSelect(7, 182);
    menus[3] = new Menu();
    menus[3].setLayout(0, 9, 0);
    String label;
    // Main menu, item 0: shown only in trial mode when the session has a label; it sends command
    // 212.
    if(trialMode && (label = dialog.getLabel()) != null)
      menus[3].addItem(0, 0, label, storeIcons, 212);
    // In trial mode, play goes straight to mode 6 (201); otherwise it opens the mode menu (202).
    if(trialMode)
      menus[3].addItem(1, 0, GameEnv.getText(120), playIcons, 201);
    else
      menus[3].addItem(1, 0, GameEnv.getText(27), playIcons, 202);
    menus[3].addItem(3, 0, GameEnv.getText(28), settingsIcons, 4);
    menus[3].addItem(6, 0, GameEnv.getText(29), helpIcons, 5);
    menus[3].addItem(7, 0, GameEnv.getText(38), moreIcons, 10);
    if(images[43] != null)
      menus[3].setFooter(null, images[43]);
    else
      menus[3].setFooter(GameEnv.getText(23), null);
    menus[3].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[3].setSoftkey(0, 0);
    menus[3].setSoftkey(6, 1);
    menus[4] = new Menu();
    menus[4].setLayout(0, 4, 0);
    // Reset is left out in trial mode.
    if(!trialMode)
      menus[4].addItem(0, 0, GameEnv.getText(30), resetIcons, 198);
    if(GameEnv.getLanguages().length > 1)
      menus[4].addItem(2, 0, GameEnv.getText(32), languageIcons, 6);
    menus[4].addOption(3, GameEnv.getText(31), soundIcons, onOffLabels, null, 180);
    menus[4].setFooter(GameEnv.getText(28), null);
    menus[4].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[4].setSoftkey(0, 0);
    menus[4].setSoftkey(5, 1);
    // Score screen; initScreenItems adds the total each time it opens.
    menus[16] = new Menu();
    menus[16].setLayout(1, 1, 0);
    menus[16].setFooter(GameEnv.getText(21), null);
    menus[16].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[16].setSoftkey(5, 1);
    menus[16].wrap = 0;
    if(GameEnv.getLanguages().length > 1)
    {
      String languageRows[][];
      int count = (languageRows = GameEnv.getLanguages()).length;
      menus[6] = new Menu();
      menus[6].setLayout(0, count, 0);
      for(int l = 0; l < count; l++)
      {
        String s = languageRows[l][0];
        menus[6].addItem(l, 0, s, null, 105);
      }

      menus[6].setFooter(GameEnv.getText(32), null);
      menus[6].setSize(GameEnv.getWidth(), GameEnv.getHeight());
      menus[6].setSoftkey(0, 0);
      menus[6].setSoftkey(5, 1);
    }
    // Reset confirmation: softkey 1 sends 187, which wipes progress.
    menus[18] = new Menu();
    menus[18].setLayout(1, 1, 3);
    menus[18].addItem(0, 1, GameEnv.getText(33), null, -1);
    menus[18].setFooter(GameEnv.getText(30), null);
    menus[18].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[18].setSoftkey(1, 0);
    menus[18].setSoftkey(5, 1);
    menus[18].setOnSelect(1, 187);
    menus[18].wrap = 0;
    // Help menu; its items open text pages 7 to 9.
    menus[5] = new Menu();
    menus[5].setLayout(0, 4, 0);
    menus[5].addItem(0, 0, GameEnv.getText(35), helpIcons, 7);
    menus[5].addItem(1, 0, GameEnv.getText(36), helpIcons, 8);
    menus[5].addItem(2, 0, GameEnv.getText(37), helpIcons, 9);
    menus[5].setFooter(GameEnv.getText(29), null);
    menus[5].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[5].setSoftkey(0, 0);
    menus[5].setSoftkey(5, 1);
    menus[7] = new Menu();
    menus[7].setLayout(1, 4, 0);
    menus[7].addItem(0, 1, GameEnv.getText(41), null, -1);
    menus[7].setFooter(GameEnv.getText(35), null);
    menus[7].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[7].setSoftkey(5, 1);
    menus[7].wrap = 0;
    menus[8] = new Menu();
    menus[8].setLayout(1, 4, 0);
    menus[8].addItem(0, 1, GameEnv.getText(42), null, -1);
    menus[8].setFooter(GameEnv.getText(36), null);
    menus[8].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[8].setSoftkey(5, 1);
    menus[8].wrap = 0;
    menus[9] = new Menu();
    menus[9].setLayout(1, 4, 0);
    menus[9].addItem(0, 1, GameEnv.getText(43), null, -1);
    menus[9].setFooter(GameEnv.getText(37), null);
    menus[9].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[9].setSoftkey(5, 1);
    menus[9].wrap = 0;
    menus[10] = new Menu();
    menus[10].setLayout(1, 4, 0);
    menus[10].addItem(0, 1, GameEnv.getText(45), null, -1);
    menus[10].addItem(1, 1, null, null, 2);
    menus[10].addItem(2, 1, GameEnv.getText(46), null, -1);
    menus[10].setFooter(GameEnv.getText(38), null);
    menus[10].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[10].setSoftkey(5, 1);
    menus[10].wrap = 0;
    // Mode menu: career 199, multi-player 107, the nine-level run 201 and a random level 200.
    menus[11] = new Menu();
    menus[11].setLayout(0, 6, 0);
    menus[11].addItem(0, 0, GameEnv.getText(90), careerIcons, 199);
    menus[11].addItem(1, 0, GameEnv.getText(91), versusIcons, 107);
    menus[11].addItem(2, 0, GameEnv.getText(92), challengeIcons, 201);
    menus[11].addItem(3, 0, GameEnv.getText(93), randomIcons, 200);
    menus[11].setFooter(GameEnv.getText(47), null);
    menus[11].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[11].setSoftkey(0, 0);
    menus[11].setSoftkey(5, 1);
    // World list of 11 rows; initScreenItems replaces each row with its rating icon or locks it.
    menus[13] = new Menu();
    menus[13].setLayout(0, 12, 0);
    menus[13].addItem(0, 0, GameEnv.getText(53), levelIcons, 111);
    menus[13].addItem(1, 0, GameEnv.getText(54), levelIcons, 111);
    menus[13].addItem(2, 0, GameEnv.getText(55), levelIcons, 111);
    menus[13].addItem(3, 0, GameEnv.getText(56), levelIcons, 111);
    menus[13].addItem(4, 0, GameEnv.getText(57), levelIcons, 111);
    menus[13].addItem(5, 0, GameEnv.getText(58), levelIcons, 111);
    menus[13].addItem(6, 0, GameEnv.getText(59), levelIcons, 111);
    menus[13].addItem(7, 0, GameEnv.getText(60), levelIcons, 111);
    menus[13].addItem(8, 0, GameEnv.getText(61), levelIcons, 111);
    menus[13].addItem(9, 0, GameEnv.getText(62), levelIcons, 111);
    menus[13].addItem(10, 0, GameEnv.getText(63), levelIcons, 111);
    menus[13].setFooter(GameEnv.getText(50), null);
    menus[13].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[13].setSoftkey(0, 0);
    menus[13].setSoftkey(5, 1);
    menus[14] = new Menu();
    menus[14].setLayout(0, 11, 0);
    menus[14].addItem(0, 0, GameEnv.getText(64), levelIcons, 112);
    menus[14].addItem(1, 0, GameEnv.getText(65), levelIcons, 112);
    menus[14].addItem(2, 0, GameEnv.getText(66), levelIcons, 112);
    menus[14].addItem(3, 0, GameEnv.getText(67), levelIcons, 112);
    menus[14].addItem(4, 0, GameEnv.getText(68), levelIcons, 112);
    menus[14].addItem(5, 0, GameEnv.getText(69), levelIcons, 112);
    menus[14].addItem(6, 0, GameEnv.getText(70), levelIcons, 112);
    menus[14].addItem(7, 0, GameEnv.getText(71), levelIcons, 112);
    menus[14].addItem(8, 0, GameEnv.getText(72), levelIcons, 112);
    menus[14].setFooter(GameEnv.getText(51), null);
    menus[14].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[14].setSoftkey(0, 0);
    menus[14].setSoftkey(5, 1);
    // Character select; both items send 114.
    menus[15] = new Menu();
    menus[15].setLayout(0, 4, 0);
    menus[15].addItem(0, 0, GameEnv.getText(94), firstPlayerIcons, 114);
    menus[15].addItem(1, 0, GameEnv.getText(95), secondPlayerIcons, 114);
    menus[15].setFooter(GameEnv.getText(52), null);
    menus[15].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[15].setSoftkey(0, 0);
    menus[15].setSoftkey(5, 1);
    // Exit confirmation: softkey 2 sends 194, which finishes, and softkey 7 sends 195, which goes
    // back.
    menus[19] = new Menu();
    menus[19].setLayout(1, 1, 3);
    menus[19].addItem(0, 1, GameEnv.getText(25), null, -1);
    menus[19].setFooter(GameEnv.getText(24), null);
    menus[19].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[19].setSoftkey(2, 0);
    menus[19].setSoftkey(7, 1);
    menus[19].setOnSelect(2, 194);
    menus[19].setOnSelect(7, 195);
    menus[19].wrap = 0;
    // Pause menu: resume sends 102, sound sends 196, and softkey 13 sends 103, which leaves the
    // round.
    menus[0] = new Menu();
    menus[0].setLayout(0, 4, 0);
    menus[0].addItem(0, 0, GameEnv.getText(97), resumeIcons, 102);
    menus[0].addOption(2, GameEnv.getText(31), soundIcons, onOffLabels, null, 196);
    menus[0].setFooter(GameEnv.getText(96), null);
    menus[0].setSize(GameEnv.getWidth(), GameEnv.getHeight());
    menus[0].setSoftkey(0, 0);
    menus[0].setSoftkey(13, 1);
    menus[0].setOnSelect(13, 103);
    // Names are indexed by player id, so slot 0 is unused; roundLabels holds the formatted labels
    // for players 1 and 2.
    playerNames = new String[3];
    playerNames[1] = GameEnv.getText(94);
    playerNames[2] = GameEnv.getText(95);
    roundLabels = new String[2];
    for(int j = 0; j < 2; j++)
    {
      String args[] = {
        "" + (j + 1)
      };
      roundLabels[j] = GameEnv.formatText(GameEnv.getText(106), args);
    }

  }

  /**
   * Does one slice of start-up loading per update, chosen by animStep from 0 to 27. Steps 10 to 21
   * and 26 do nothing, which still moves the bar. In state 130 most menu and tutorial images, the
   * GameScreen and the menus are left as they are, and only some images reload.
   */
  private void runLoadStep()
  {
    switch(animStep)
    {
      case 0:
        registerSprites();
        loadFonts();
        break;

      case 1:
        GameScreen.loadAssets();
        // The image array is created once with 127 slots and reused on later loads.
        if(images == null)
          images = new Image[127];
        if(screenState != 130)
        {
          images[0] = GameEnv.loadImage(65652);
          images[2] = GameEnv.loadImage(131073);
          images[1] = GameEnv.loadImage(65653);
          images[3] = GameEnv.loadImage(65656);
          images[4] = GameEnv.loadImage(65657);
        }
        break;

      case 2:
        if(screenState != 130)
        {
          images[5] = GameEnv.loadImage(65658);
          images[6] = GameEnv.loadImage(65659);
          images[7] = GameEnv.loadImage(65660);
          images[8] = GameEnv.loadImage(65661);
        }
        break;

      case 3:
        images[15] = GameEnv.loadImage(65668);
        images[12] = GameEnv.loadImage(65669);
        images[13] = GameEnv.loadImage(65670);
        break;

      case 4:
        images[14] = GameEnv.loadImage(65671);
        if(resetFlag)
          resetFlag = false;
        if(screenState != 130)
        {
          images[16] = GameEnv.loadImage(65672);
          images[17] = GameEnv.loadImage(65673);
          images[18] = GameEnv.loadImage(65674);
          images[19] = GameEnv.loadImage(65675);
        }
        break;

      case 5:
        if(screenState != 130)
        {
          images[20] = GameEnv.loadImage(65676);
          images[21] = GameEnv.loadImage(65677);
          images[22] = GameEnv.loadImage(65678);
          images[23] = GameEnv.loadImage(65679);
          images[24] = GameEnv.loadImage(65680);
        }
        break;

      case 6:
        if(screenState != 130)
        {
          images[25] = GameEnv.loadImage(65681);
          images[26] = GameEnv.loadImage(65682);
        }
        break;

      case 7:
        if(screenState != 130)
        {
          images[31] = GameEnv.loadImage(65683);
          images[32] = GameEnv.loadImage(65684);
          images[33] = GameEnv.loadImage(65685);
          images[34] = GameEnv.loadImage(65686);
          images[35] = GameEnv.loadImage(65687);
          images[36] = GameEnv.loadImage(65689);
        }
        break;

      case 8:
        if(screenState != 130)
        {
          images[37] = GameEnv.loadImage(65690);
          images[38] = GameEnv.loadImage(65691);
        }
        images[40] = GameEnv.loadImage(65692);
        images[41] = GameEnv.loadImage(65693);
        break;

      case 9:
        // needsReload asks for the total to be recomputed from the stored best scores.
        if(needsReload)
        {
          sumScores();
          needsReload = false;
        }
        if(screenState != 130)
          images[43] = GameEnv.loadImage(131072);
        images[121] = GameEnv.loadImage(65662);
        images[122] = GameEnv.loadImage(65663);
        images[123] = GameEnv.loadImage(65664);
        images[124] = GameEnv.loadImage(65665);
        images[125] = GameEnv.loadImage(65666);
        images[126] = GameEnv.loadImage(65667);
        break;

      case 22:
        // needsResyncStatic asks for the progress record to be written again.
        if(needsResyncStatic)
        {
          saveProgress();
          needsResyncStatic = false;
        }
        if(screenState != 130)
        {
          images[96] = GameEnv.loadImage(131076);
          images[97] = GameEnv.loadImage(131077);
          images[98] = GameEnv.loadImage(131078);
          images[99] = GameEnv.loadImage(131079);
          images[100] = GameEnv.loadImage(131080);
          images[101] = GameEnv.loadImage(131081);
        }
        break;

      case 23:
        // These images load only if missing, so a reload keeps the earlier ones.
        if(images[115] == null)
          images[115] = GameEnv.loadImage(131082);
        if(images[116] == null)
          images[116] = GameEnv.loadImage(131083);
        if(images[117] == null)
          images[117] = GameEnv.loadImage(131084);
        if(images[118] == null)
          images[118] = GameEnv.loadImage(131085);
        if(images[119] == null)
          images[119] = GameEnv.loadImage(131086);
        break;

      case 24:
        // The GameScreen is replaced only on a full load, so state 130 keeps the existing one.
        if(screenState != 130)
          game = new GameScreen(0, 0, GameEnv.getWidth(), GameEnv.getHeight());
        break;

      case 25:
        iconImages = new Image[3];
        iconImages[1] = GameEnv.loadImage(65654);
        iconImages[2] = GameEnv.loadImage(65655);
        break;

      case 27:
        // Only the first load (120) preloads the tracks, in the same order as initMusicIds.
        if(screenState == 120)
        {
          GameEnv.preload(131091);
          GameEnv.preload(131092);
          GameEnv.preload(196608);
          GameEnv.preload(196609);
          GameEnv.preload(196610);
          GameEnv.preload(-1);
          GameEnv.preload(-1);
          GameEnv.preload(-1);
          GameEnv.preload(196611);
          GameEnv.preload(-1);
          GameEnv.preload(-1);
          GameEnv.preload(-1);
        }
        // Menus are built last because they need the images loaded in the steps before.
        if(screenState != 130)
          buildMenus();
        break;

      default:
        break;
    }
    animStep++;
    // At the end, 121 and 130 go to afterLoadState with animStep held at 28 so the bar reads 100%.
    // 120 goes to the language list if none was saved, else to the session dialog if it asks, else to
    // the sound prompt.
    if(animStep >= 28)
    {
      if(screenState == 121 || screenState == 130)
      {
        changeState(afterLoadState, false);
        animStep = 28;
        return;
      }
      if(screenState == 120)
      {
        if(GameEnv.getLanguages().length > 1 && !saveLoaded)
        {
          changeState(1, false);
          return;
        }
        if(dialog.handleAction(2))
        {
          changeState(113, false);
          pendingRestore = true;
          return;
        }
        changeState(2, false);
      }
    }
  }

  /**
   * Fills the 12 track slots; updateMusic reads only slots 0 to 4, and -1 marks a slot with no
   * track.
   */
  private void initMusicIds()
  {
    musicIds = new int[12];
    musicIds[0] = 131091;
    musicIds[1] = 131092;
    musicIds[2] = 196608;
    musicIds[3] = 196609;
    musicIds[4] = 196610;
    musicIds[5] = -1;
    musicIds[6] = -1;
    musicIds[7] = -1;
    musicIds[8] = 196611;
    musicIds[9] = -1;
    musicIds[10] = -1;
    musicIds[11] = -1;
  }

  /**
   * Platform events by number: 2 starts the game, 4 re-lays out after a size change, 0 asks for a
   * pause, 1 drops held keys, and 5 opens the session dialog.
   */
  public final void onEvent(int event)
  {
    if(event == 4)
    {
      height = GameEnv.getHeight();
      // Only menus 0 to 19 are resized, the ones buildMenus can create.
      if(menus != null)
      {
        for(int k = 0; k <= 19; k++)
          if(menus[k] != null)
            menus[k].setSize(GameEnv.getWidth(), height);

      }
      if(dialogMenu != null)
        dialogMenu.setSize(GameEnv.getWidth(), height);
      if(popupMenu != null)
      {
        // The popup keeps its width and is docked again above the bar.
        popupMenu.setSize(menuWidth, height >> 1);
        popupY = height - menuHeight - GameEnv.getBarHeight();
      }
      // In play states the game is advanced once and the pause menu opens; a menu state just
      // resets its menu.
      if(screenState > 19 && screenState != 110 && screenState != 112 && screenState != 114 && screenState != 120 && screenState != 121 && screenState != 130 && screenState != 20 && screenState != 21 && screenState != 111)
      {
        game.advance();
        openPauseMenu();
      } else
      if(screenState >= 0 && screenState <= 19)
      {
        menus[screenState].reset();
      }
    }
    if(event == 2)
    {
      // Start-up order: track ids come first so music can play, then settings and progress are
      // read, the random seed is taken from the clock, and the session's next screen decides trial
      // mode before loading state 120 begins.
      flags[4] = -1;
      initMusicIds();
      loadSettings();
      loadProgress();
      randomSeed = (int)System.currentTimeMillis();
      dialog = GameEnv.getSession();
      trialMode = dialog.getNextScreen() == 4;
      changeState(120, false);
    }
    if(event == 0)
    {
      inputMask = 0;
      pauseRequested = true;
    }
    if(event == 1)
    {
      inputMask = 0;
      return;
    }
    if(event == 5)
      changeState(113, true);
  }

  /**
   * Picks a track for the current state: menu music on menus 3 to 18 except 17, world music in
   * round and tutorial states, and none elsewhere. Music restarts only when the track differs from
   * flags[0], so repeated calls leave a playing track running.
   */
  public final void updateMusic()
  {
    int track = -1;
    if(soundOn && !pauseRequested)
    {
      switch(screenState)
      {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 18:
          track = musicIds[0];
          break;

        case 28:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 40:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
          // World music: worlds 0, 3 and 7 use slot 2; 1, 5 and 9 use slot 1; 2, 6 and 10 use slot
          // 3; 4 and 8 use slot 4. For example, world 6 plays musicIds[3].
          switch(flags[2])
          {
            case 0:
            case 3:
            case 7:
              track = musicIds[2];
              break;

            case 1:
            case 5:
            case 9:
              track = musicIds[1];
              break;

            case 2:
            case 6:
            case 10:
              track = musicIds[3];
              break;

            case 4:
            case 8:
              track = musicIds[4];
              break;

            default:
              break;
          }
          break;

        default:
          break;
      }
    }
    // flags[0] is updated with every change, so it always names the track now playing, or -1.
    if(track != flags[0] && !skipMusicUpdate)
    {
      if(track == -1)
      {
        GameEnv.stopMusic();
        flags[0] = -1;
      } else
      {
        GameEnv.stopMusic();
        GameEnv.playMusic(track, -1);
        flags[0] = track;
      }
    }
    skipMusicUpdate = false;
  }
}

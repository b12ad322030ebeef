/*
 * Checks GameEnv's texts, records and key actions in the emulated game through Phone. The language
 * tests choose a row on the first start's list and read the "DCGSet" record that keeps the choice;
 * its fourth byte follows the chosen language. Restarting without clearing records shows that the
 * kept choice skips the list. The other tests call GameEnv methods by reflection on the running
 * game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GameEnvTest
{
  /**
   * Inclusive ranges of text ids that must be non-empty in both languages.
   */
  private static final int USED_TEXTS[][] = {
    {8, 8}, {10, 12}, {15, 17}, {19, 19}, {21, 21}, {23, 38}, {41, 43}, {45, 47}, {50, 97}, {99, 101},
    {103, 107}, {109, 110}, {113, 118}, {120, 120}, {143, 144}, {147, 148}, {150, 150}, {153, 154}
  };

  @Test
  public void secondLanguageShowsLaterScreensInItAndSurvivesARestart() throws Exception
  {
    Phone.start(Phone.JAD, true);
    Phone.waitFor(1);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(2);
    assertEquals("Ton einschalten?", Phone.text(26));
    assertArrayEquals(new byte[] {0, 0, 0, 1}, (byte[])Phone.call("GameEnv", "readRecord", "DCGSet"));
    Phone.start(Phone.JAD, false);
    // A kept language record skips the language list (state 1) and lands on state 2.
    Phone.waitUntil(() -> Phone.state() == 1 || Phone.state() == 2);
    assertEquals(2, Phone.state());
    assertEquals("Ton einschalten?", Phone.text(26));
  }

  @Test
  public void settingsSwitchTheLanguageBackAndTheTextsReload() throws Exception
  {
    Phone.start(Phone.JAD, true);
    Phone.pastFirstScreens(1);
    assertEquals("Einstellungen", Phone.text(28));
    // From the main menu, two downs reach Settings, and each 5 opens the next level, as the waits
    // for states 4 and 6 show.
    Phone.keys("88");
    Phone.keys("5");
    Phone.waitFor(4);
    Phone.keys("5");
    Phone.waitFor(6);
    Phone.press(Phone.FIRE);
    Phone.waitFor(4);
    assertEquals("Settings", Phone.text(28));
    assertArrayEquals(new byte[] {0, 0, 0, 0}, (byte[])Phone.call("GameEnv", "readRecord", "DCGSet"));
  }

  @Test
  public void bothLanguagesHoldEveryTextThatTheGameShows() throws Exception
  {
    Phone.toMainMenu(Phone.JAD);
    // Language 1 is checked first, which leaves the game on language 0 for the formatText checks.
    for(int language = 1; language >= 0; language--)
    {
      Phone.call("GameEnv", "setLanguage", language);
      for(int range[] : USED_TEXTS)
        for(int id = range[0]; id <= range[1]; id++)
          assertNotEquals("text " + id, "", Phone.text(id));
    }
    assertEquals("3 strokes. Score: 30", Phone.call("GameEnv", "formatText", Phone.text(101), new String[] {"3", "30"}));
    // Placeholders are picked by index and may repeat or come out of order: here {1} gives "b"
    // both times.
    assertEquals("b-a-b", Phone.call("GameEnv", "formatText", "{1}-{0}-{1}", new String[] {"a", "b"}));
  }

  @Test
  public void recordsRoundTripAndAnAbsentOneIsNull() throws Exception
  {
    Phone.toMainMenu(Phone.JAD);
    assertNull(Phone.call("GameEnv", "readRecord", "none"));
    Phone.call("GameEnv", "writeRecord", "test", new byte[] {1, 2}, 1);
    // The second write replaces the record rather than adding to it.
    Phone.call("GameEnv", "writeRecord", "test", new byte[] {3}, 1);
    assertArrayEquals(new byte[] {3}, (byte[])Phone.call("GameEnv", "readRecord", "test"));
  }

  @Test
  public void resetAsksFirstThenClearsTheSavedProgress() throws Exception
  {
    Phone.toFullGame();
    Phone.set("DCGretzky", "progress", 20);
    Phone.keys("8");
    Phone.press(Phone.FIRE);
    Phone.waitFor(4);
    Phone.press(Phone.FIRE);
    Phone.waitFor(18);
    Phone.press(Phone.LEFT_SOFTKEY);
    Phone.waitFor(114);
    assertEquals(Phone.text(34), Phone.message());
    Phone.ok(4);
    byte saved[] = (byte[])Phone.call("GameEnv", "readRecord", "DCGGmS");
    // Bytes 8 to 11 of "DCGGmS" hold the progress that the reset sets to zero.
    assertArrayEquals(new byte[] {0, 0, 0, 0}, java.util.Arrays.copyOfRange(saved, 8, 12));
    assertEquals(0, Phone.get("DCGretzky", "progress"));
  }

  @Test
  public void arrowsAndFireActLikeTheirDigitsAndSoftkeyIdsAreNoKeys() throws Exception
  {
    Phone.toMainMenu(Phone.JAD);
    int keys[] = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, '2', '7', '#', '*', 9};
    // Each key's action is the character code of its digit, so UP gives 50 just as '2' does. Key 9
    // has no action and gives 0.
    int actions[] = {50, 56, 52, 54, 53, 50, 55, 35, 42, 0};
    for(int i = 0; i < keys.length; i++)
      assertEquals(actions[i], Phone.call("GameEnv", "getKeyAction", keys[i]));
  }
}

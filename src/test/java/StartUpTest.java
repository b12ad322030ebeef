/*
 * Drives the game through first launch and exit using the Phone helper, which presses keys and
 * waits for numbered states. Along the way it checks the softkey label pairs and the first entry
 * of the language table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest
{
  @Test
  public void firstStartLoadsThenAsksLanguageAndSoundThenShowsSplashesAndMainMenu() throws Exception
  {
    Phone.start(Phone.JAD, true);
    // The wait ends on either state 120 or state 1, whichever shows up first after loading. The
    // following waitFor(1) then requires state 1.
    Phone.waitUntil(() -> Phone.state() == 120 || Phone.state() == 1);
    Phone.waitFor(1);
    assertEquals("English", ((String[][])Phone.call("GameEnv", "getLanguages"))[0][0]);
    assertArrayEquals(new int[] {0, -1}, Phone.softkeys());
    Phone.press(Phone.FIRE);
    Phone.waitFor(2);
    assertArrayEquals(new int[] {2, 7}, Phone.softkeys());
    Phone.press(Phone.LEFT_SOFTKEY);
    Phone.waitFor(20);
    Phone.waitFor(21);
    Phone.press(Phone.FIRE);
    Phone.waitFor(3);
    assertArrayEquals(new int[] {0, 6}, Phone.softkeys());
  }

  @Test
  public void exitAsksFirstAndYesLeavesTheGame() throws Exception
  {
    Phone.toMainMenu(Phone.JAD);
    Phone.press(Phone.RIGHT_SOFTKEY);
    Phone.waitFor(19);
    // A right softkey on state 19 returns to state 3 instead of leaving. Only the later left
    // softkey on state 19 stops the game.
    Phone.press(Phone.RIGHT_SOFTKEY);
    Phone.waitFor(3);
    Phone.press(Phone.RIGHT_SOFTKEY);
    Phone.waitFor(19);
    Phone.press(Phone.LEFT_SOFTKEY);
    Phone.waitUntil(() -> !Phone.running());
    assertFalse(Phone.running());
  }
}

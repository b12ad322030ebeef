/*
 * Runs the game from the trial descriptor and checks the screen in state 113 reached from the
 * second main-menu row. It covers that screen's timed play, the paused clock, exit, the store link
 * and the launch counter kept in the "pc" record. Phone.link holds the URL the game hands on, so
 * tests clear it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialTest
{
  private static final String JAD = "src/test/resources/trial.jad";

  private static void openTrialScreen() throws Exception
  {
    Phone.toMainMenu(JAD);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // Waits on the left softkey label reaching 19 and then asserts state 113 separately.
    Phone.waitUntil(() -> Phone.softkeys()[0] == 19);
    assertEquals(113, Phone.state());
    assertArrayEquals(new int[] {19, 6}, Phone.softkeys());
  }

  @Test
  public void playStartsTheTutorialAndWhenTimeIsUpBuyHandsOnTheLinkAndMenuReturns() throws Exception
  {
    openTrialScreen();
    Phone.press(Phone.FIRE);
    Phone.waitFor(100);
    Phone.waitUntil(() -> Phone.softkeys()[0] == 24);
    assertEquals(113, Phone.state());
    assertArrayEquals(new int[] {24, 13}, Phone.softkeys());
    // Clearing link beforehand means the wait below can only be satisfied by a URL handed on after
    // this press.
    Phone.link = null;
    Phone.press(Phone.LEFT_SOFTKEY);
    Phone.waitUntil(() -> Phone.link != null);
    assertEquals("http://localhost/full-game", Phone.link);
    Phone.waitUntil(() -> Phone.softkeys()[1] == 13);
    Phone.press(Phone.RIGHT_SOFTKEY);
    Phone.waitFor(3);
  }

  @Test
  public void theClockStopsWhilePausedAndGoesOnAfterResume() throws Exception
  {
    openTrialScreen();
    Phone.press(Phone.LEFT_SOFTKEY);
    Phone.waitFor(100);
    Phone.screen("hideNotify");
    Phone.waitFor(0);
    // The game is kept hidden in state 0 for 2.5 seconds. FIRE must then pass through state 100
    // back to 113.
    Thread.sleep(2500);
    assertEquals(0, Phone.state());
    Phone.press(Phone.FIRE);
    Phone.waitFor(100);
    Phone.waitFor(113);
  }

  @Test
  public void exitOnTheTrialScreenClosesTheGame() throws Exception
  {
    openTrialScreen();
    Phone.press(Phone.RIGHT_SOFTKEY);
    Phone.waitUntil(() -> !Phone.running());
  }

  @Test
  public void theStoreRowHandsOnTheLinkAndLaunchesAreCounted() throws Exception
  {
    Phone.toMainMenu(JAD);
    // The "pc" record holds byte 1 after the first launch. The restart below changes it to 2, so
    // each start adds one.
    assertArrayEquals(new byte[] {1}, (byte[])Phone.call("GameEnv", "readRecord", "pc"));
    Phone.link = null;
    Phone.press(Phone.FIRE);
    Phone.waitUntil(() -> Phone.link != null);
    assertEquals("http://localhost/full-game", Phone.link);
    Phone.waitFor(3);
    Phone.start(JAD, false);
    Phone.waitFor(2);
    assertArrayEquals(new byte[] {2}, (byte[])Phone.call("GameEnv", "readRecord", "pc"));
  }
}

/*
 * Plays the trial from the main menu, through its tutorial, into the first challenge hole, then
 * checks scoring, pausing, a key sequence and a resize during play. Every test starts with
 * toFirstChallengeHole, which answers the tutorial's popups with Phone.ok and makes the turn or
 * shot that each step asks for.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest
{
  private static int counter(int index) throws Exception
  {
    return ((int[])Phone.get("GameScreen", "counters"))[index];
  }

  /** From a first start, the trial's Play: the tutorial (100 to 107) then the first challenge hole. */
  private static void toFirstChallengeHole() throws Exception
  {
    Phone.toMainMenu(Phone.JAD);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // The left softkey taking id 19 shows that the next screen is ready for FIRE.
    Phone.waitUntil(() -> Phone.softkeys()[0] == 19);
    Phone.press(Phone.FIRE);
    Phone.waitFor(100);
    Phone.ok(101);
    Phone.ok(102);
    Phone.hold(Phone.LEFT, 200);
    Phone.waitFor(103);
    Phone.ok(104);
    Phone.hold(Phone.RIGHT, 200);
    Phone.waitFor(105);
    Phone.ok(106);
    Phone.hold(Phone.FIRE, 300);
    Phone.waitFor(107);
    // The tutorial's shot counts as one stroke.
    assertEquals(1, counter(23));
    Phone.ok(33);
    assertEquals(Phone.text(73), Phone.message());
    Phone.ok(36);
  }

  @Test
  public void theTutorialLeadsIntoTheChallengeAndAHoleInOneShowsItsResultsThenTheNextHole() throws Exception
  {
    toFirstChallengeHole();
    assertEquals(0, counter(23));
    Phone.hold(Phone.FIRE, 1000);
    Phone.waitFor(34);
    assertEquals(1, counter(23));
    assertEquals(counter(48), counter(30));
    assertEquals(Phone.text(99), Phone.message());
    Phone.ok(33);
    // The hole that follows is level 1.
    assertEquals(1, Phone.get("DCGretzky", "levelIndex"));
  }

  @Test
  public void pauseBySoftkeyOrLostFocusResumesTheSameHoleAndMenuQuits() throws Exception
  {
    toFirstChallengeHole();
    Phone.hold(Phone.FIRE, 200);
    Phone.waitUntil(() -> counter(9) == 9);
    // The left softkey pauses into state 0, and FIRE resumes at state 36 with the stroke count
    // kept.
    Phone.press(Phone.LEFT_SOFTKEY);
    Phone.waitFor(0);
    Phone.press(Phone.FIRE);
    Phone.waitFor(36);
    assertEquals(1, counter(23));
    // hideNotify posts event 0 through Navigator's queue, which also pauses the game; after
    // showNotify, FIRE resumes it.
    Phone.screen("hideNotify");
    Phone.waitFor(0);
    Phone.screen("showNotify");
    Phone.press(Phone.FIRE);
    Phone.waitFor(36);
    assertEquals(1, counter(23));
    Phone.press(Phone.LEFT_SOFTKEY);
    Phone.waitFor(0);
    Phone.press(Phone.RIGHT_SOFTKEY);
    Phone.waitFor(3);
  }

  @Test
  public void theKeySequenceInPlayOpensEveryHole() throws Exception
  {
    toFirstChallengeHole();
    // Typed during play, these digits open all 99 holes and show state 115.
    Phone.keys("6236377");
    Phone.waitFor(115);
    assertEquals(99, Phone.get("DCGretzky", "progress"));
    Phone.ok(36);
  }

  @Test
  public void aResizeInPlayPausesTheGame() throws Exception
  {
    toFirstChallengeHole();
    // sizeChanged posts event 4, which pauses the game into state 0.
    Phone.screen("sizeChanged", 176, 200);
    Phone.waitFor(0);
  }
}

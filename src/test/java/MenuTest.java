/*
 * Walks the emulated game's menus by key and reads each menu's texts, selectedIndex, options and
 * disabled fields by reflection. Phone.menu(n) is read while the game is in state n.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void upAndDownSkipEmptySlotsAndWrapFireChoosesAndBackReturns() throws Exception
  {
    Phone.toMainMenu(Phone.JAD);
    Object main = Phone.menu(3);
    assertEquals("Get the full game", ((String[])Phone.of(main, "texts"))[0]);
    assertEquals("Play the trial", ((String[])Phone.of(main, "texts"))[1]);
    Phone.press(Phone.UP);
    // UP from the first row wraps to row 7, the last filled slot.
    assertEquals(7, Phone.of(main, "selectedIndex"));
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitFor(5);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(8);
    // On state 8 only the right softkey has an id, which is 5.
    assertArrayEquals(new int[] {-1, 5}, Phone.softkeys());
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFTKEY);
    Phone.waitFor(5);
    Phone.press(Phone.RIGHT_SOFTKEY);
    Phone.waitFor(3);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.LEFT_SOFTKEY);
    Phone.waitFor(10);
  }

  @Test
  public void anOptionRowStepsItsValueAndSendsItsCommand() throws Exception
  {
    Phone.toMainMenu(Phone.JAD);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(4);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // Each FIRE on the option row flips soundOn, and options[3] follows with 1 or 0.
    Phone.waitUntil(() -> Boolean.TRUE.equals(Phone.get("DCGretzky", "soundOn")));
    assertEquals(1, ((int[])Phone.of(Phone.menu(4), "options"))[3]);
    Phone.press(Phone.FIRE);
    Phone.waitUntil(() -> Boolean.FALSE.equals(Phone.get("DCGretzky", "soundOn")));
    assertEquals(0, ((int[])Phone.of(Phone.menu(4), "options"))[3]);
  }

  @Test
  public void aLockedRowCannotBeChosen() throws Exception
  {
    Phone.toModes();
    Phone.press(Phone.FIRE);
    Phone.waitFor(15);
    Phone.press(Phone.FIRE);
    Phone.waitFor(13);
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.of(Phone.menu(13), "selectedIndex"));
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT_SOFTKEY);
    // Neither FIRE nor the left softkey leaves state 13 while row 1 is locked; the sleep gives the
    // loop time to react.
    Thread.sleep(200);
    assertEquals(13, Phone.state());
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitFor(14);
  }
}

/*
 * Plays the full game's modes through the emulator: career, versus and a random hole. Each test
 * reaches the modes screen with the trial off, steps through popups with Phone.ok, and plays holes
 * with playHole. playHole holds fire whenever the phase in counters[9] is 9, until the game
 * reaches state 34. Results are read from DCGretzky's fields and from the "DCGGmS" record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The full game's modes, behind the trial: each test turns the trial off itself. */
public class ModesTest
{
  private static int counter(int index) throws Exception
  {
    // Reads the counters of the running game's GameScreen by reflection.
    return ((int[])Phone.get("GameScreen", "counters"))[index];
  }

  /** Plays the hole that is on with shots of the same power until it is over. */
  private static void playHole(int fireMs) throws Exception
  {
    while(true)
    {
      // Phase 9 waits for a shot, and state 34 means the hole is over.
      Phone.waitUntil(() -> counter(9) == 9 || Phone.state() == 34);
      if(Phone.state() == 34)
        return;
      Phone.hold(Phone.FIRE, fireMs);
    }
  }

  @Test
  public void careerPicksAGolferCourseAndHoleThenSavesTheBestScoreAndOpensTheNextHoleForGood() throws Exception
  {
    Phone.toModes();
    Phone.press(Phone.FIRE);
    Phone.waitFor(15);
    Phone.press(Phone.FIRE);
    Phone.waitFor(13);
    Phone.press(Phone.FIRE);
    Phone.waitFor(14);
    // In career, hole 1 starts out locked.
    assertEquals(true, ((boolean[])Phone.of(Phone.menu(14), "disabled"))[1]);
    Phone.press(Phone.FIRE);
    Phone.waitFor(33);
    assertEquals(Phone.text(83), Phone.message());
    Phone.ok(36);
    playHole(1000);
    Phone.ok(37);
    Phone.ok(14);
    assertFalse(((boolean[])Phone.of(Phone.menu(14), "disabled"))[1]);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream((byte[])Phone.call("GameEnv", "readRecord", "DCGGmS")));
    // After 8 bytes, the record holds the progress as an int and then the best score as a short.
    saved.skip(8);
    assertEquals(1, saved.readInt());
    // The saved best score equals counters[48], the hole's top score.
    assertEquals(counter(48), saved.readShort());
    // A restart that keeps records reads back the same progress.
    Phone.start(Phone.JAD, false);
    Phone.waitFor(2);
    assertEquals(1, Phone.get("DCGretzky", "progress"));
  }

  @Test
  public void versusAlternatesThePlayersShowsTheBoardAndNamesTheWinner() throws Exception
  {
    Phone.toModes();
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(13);
    // levelIndex 8 picks the hole that both players play.
    Phone.set("DCGretzky", "levelIndex", 8);
    Phone.press(Phone.FIRE);
    Phone.waitFor(33);
    assertEquals("Player 1, your turn.", Phone.message());
    Phone.ok(36);
    playHole(1000);
    Phone.ok(33);
    assertEquals("Player 2, your turn.", Phone.message());
    Phone.ok(36);
    playHole(100);
    int totals[] = (int[])Phone.get("DCGretzky", "totalScores");
    // On equal totals, player 1 is expected as the leader.
    int winner = totals[0] >= totals[1] ? 1 : 2;
    Phone.ok(40);
    assertEquals(totals[0] == totals[1] ? "It's a draw!" : "Player " + winner + " wins!", Phone.message());
    Phone.ok(37);
    assertEquals(winner, Phone.get("DCGretzky", "leader"));
    Phone.ok(11);
  }

  @Test
  public void aRandomHoleIsPlayedThenTheBoardLeadsBackToTheModes() throws Exception
  {
    Phone.toModes();
    // Three downs reach the random-hole row.
    Phone.keys("888");
    Phone.press(Phone.FIRE);
    Phone.waitFor(33);
    assertEquals(Phone.text(84), Phone.message());
    Phone.ok(36);
    playHole(1000);
    Phone.ok(37);
    Phone.ok(11);
  }

  @Test
  public void withEveryHoleOpenTheRandomPickStaysWithinTheHoles() throws Exception
  {
    Phone.toModes();
    Phone.set("DCGretzky", "progress", 99);
    // Seed 25 makes the pick's draw land on slot 99, one past the last hole.
    Phone.set("DCGretzky", "randomSeed", 25);
    Phone.keys("888");
    Phone.press(Phone.FIRE);
    Phone.waitFor(33);
    // worldIndex * 9 + levelIndex gives the hole's slot, which must be the first hole, 0.
    assertEquals(0, ((Integer)Phone.get("DCGretzky", "worldIndex")).intValue() * 9
        + ((Integer)Phone.get("DCGretzky", "levelIndex")).intValue());
    Phone.ok(36);
  }
}

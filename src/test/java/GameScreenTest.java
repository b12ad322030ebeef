/*
 * Drives GameScreen directly, without the emulator, to check loading, aiming, charging, ball
 * movement and scoring. load starts a hole and calls advance until it returns 11, and run feeds a
 * constant input mask to processInput in 20 ms steps. shoot sets the aim, holds fire, then lets go
 * for 400 steps. State is read from the static counters array: index 9 holds the phase, 23 the
 * strokes, 30 the score and 48 the hole's top score. Ball positions are fixed point, with 256
 * units per tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a hole, played on GameScreen itself in 20 ms steps. */
public class GameScreenTest
{
  /**
   * Bits of the mask passed to processInput.
   */
  private static final int FIRE = 0x400;
  private static final int LEFT = 0x40;
  private static final int RIGHT = 0x80;

  @BeforeClass
  public static void shareAssets()
  {
    // Assets load once for the whole class, and every test then builds new GameScreens on that
    // shared data.
    GameScreen.loadAssets();
  }

  private static GameScreen load(int holeId)
  {
    GameScreen game = new GameScreen(0, 0, 176, 220);
    game.start(0, 1, 0, holeId, 0);
    while(game.advance() < 11)
    {
    }
    return game;
  }

  private static int run(GameScreen game, int mask, int steps)
  {
    int phase = 0;
    for(int i = 0; i < steps; i++)
      phase = game.processInput(mask, 20);
    return phase;
  }

  /** Aims, charges for chargeSteps and lets the ball roll to a stop. */
  private static int shoot(GameScreen game, int aim, int chargeSteps)
  {
    game.aim = aim;
    run(game, FIRE, chargeSteps);
    // 400 steps are 8 s of game time, enough for the ball to come to a stop.
    return run(game, 0, 400);
  }

  @Test
  public void loadingTakesElevenStepsThenTheBallWaitsOnTheTeeAimedAtTheCup()
  {
    GameScreen game = new GameScreen(0, 0, 176, 220);
    game.start(0, 1, 0, 65551, 0);
    for(int step = 0; step <= 10; step++)
    {
      assertEquals(0, GameScreen.counters[9]);
      assertEquals(step, game.advance());
    }
    assertEquals(11, game.advance());
    assertEquals(GameScreen.AIMING, GameScreen.counters[9]);
    // The top score is ten per allowed stroke, so a par of 3 gives 10 * 6 = 60.
    assertEquals(10 * (game.par + 3), GameScreen.counters[48]);
    assertEquals(0, game.aim);
  }

  @Test
  public void everyHoleHasATeeACupThatCanBeReachedAndAPar()
  {
    // Hole ids run from 65551 to 65649, which is 99 holes.
    for(int id = 65551; id <= 65649; id++)
    {
      GameScreen game = load(id);
      char tiles[][] = game.tiles;
      assertTrue(game.par >= 2 && game.par <= 5);
      boolean seen[][] = new boolean[tiles.length][tiles[0].length];
      ArrayDeque<int[]> open = new ArrayDeque<>();
      open.add(new int[] {game.ballY / 256, game.ballX / 256});
      assertEquals('T', tiles[game.ballY / 256][game.ballX / 256]);
      boolean reached = false;
      // A flood fill over four neighbours from the tee, blocked by '#' and '~'. It does no bounds
      // checks, so it relies on those tiles enclosing every map.
      while(!open.isEmpty())
      {
        int at[] = open.poll();
        char t = tiles[at[0]][at[1]];
        if(seen[at[0]][at[1]] || t == '#' || t == '~')
          continue;
        seen[at[0]][at[1]] = true;
        reached |= t == 'O';
        open.add(new int[] {at[0] + 1, at[1]});
        open.add(new int[] {at[0] - 1, at[1]});
        open.add(new int[] {at[0], at[1] + 1});
        open.add(new int[] {at[0], at[1] - 1});
      }
      assertTrue("hole " + id, reached);
    }
  }

  @Test
  public void leftAndRightTurnTheAimAndTheShotFollowsItFurtherWithMorePower()
  {
    GameScreen soft = load(65551);
    run(soft, LEFT, 1);
    // The aim wraps within 64 units, so one LEFT step from 0 gives 63.
    assertEquals(63, soft.aim);
    run(soft, 0, 1);
    // Five RIGHT steps after a frame with no key move the aim from 63, past 0, to 2.
    run(soft, RIGHT, 5);
    assertEquals(2, soft.aim);
    int teeX = soft.ballX;
    int teeY = soft.ballY;
    shoot(soft, 48, 10);
    // Aim 48 sends the ball toward smaller x on the same row, and aim 16 sends it the same
    // distance the mirror way.
    assertTrue(soft.ballX < teeX && soft.ballY == teeY);
    GameScreen hard = load(65551);
    shoot(hard, 48, 20);
    assertTrue(hard.ballX < soft.ballX);
    GameScreen right = load(65551);
    shoot(right, 16, 10);
    assertEquals(teeX - soft.ballX, right.ballX - teeX);
  }

  @Test
  public void chargingIsFlaggedAndAReleaseAfterTheFlagIsClearedShootsNothing()
  {
    GameScreen game = load(65551);
    run(game, FIRE, 10);
    assertEquals(1, GameScreen.counters[4]);
    // Clearing the charge flag before the release means the release shoots nothing.
    GameScreen.counters[4] = 0;
    run(game, 0, 5);
    assertEquals(0, GameScreen.counters[23]);
    assertEquals(GameScreen.AIMING, GameScreen.counters[9]);
  }

  @Test
  public void aWallSendsTheBallBack()
  {
    GameScreen game = load(65551);
    game.aim = 16;
    run(game, FIRE, 50);
    // After a full 50-step charge toward larger x, the ball is already moving back 26 steps later.
    run(game, 0, 26);
    assertTrue(game.speedX < 0);
    assertTrue(game.ballX < 10 * 256);
  }

  @Test
  public void aHoleInOneScoresTheTopScore()
  {
    GameScreen game = load(65551);
    assertEquals(GameScreen.OVER, shoot(game, game.aim, 50));
    assertEquals(1, GameScreen.counters[23]);
    assertEquals(GameScreen.counters[48], GameScreen.counters[30]);
    assertEquals(game.cupX, game.ballX);
  }

  @Test
  public void theHoleEndsWithNoScoreAtTheStrokeLimit()
  {
    GameScreen game = load(65551);
    // par + 3 strokes are allowed. Soft shots at aim 32 stay short of the cup, so the last one
    // ends the hole with a score of 0.
    for(int stroke = 1; stroke < game.par + 3; stroke++)
      assertEquals(GameScreen.AIMING, shoot(game, 32, 3));
    assertEquals(GameScreen.OVER, shoot(game, 32, 3));
    assertEquals(0, GameScreen.counters[30]);
  }

  @Test
  public void waterSendsTheBallBackToWhereTheStrokeWasPlayed()
  {
    // On hole 65587, aim 0 from the tee lands in water: the stroke still counts and the ball goes
    // back to the tee.
    GameScreen game = load(65587);
    int teeX = game.ballX;
    int teeY = game.ballY;
    assertEquals(GameScreen.AIMING, shoot(game, 0, 50));
    assertEquals(1, GameScreen.counters[23]);
    assertEquals(teeX, game.ballX);
    assertEquals(teeY, game.ballY);
  }
}

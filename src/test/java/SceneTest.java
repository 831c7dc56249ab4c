/*
 * Tests level play run in name order on one MIDlet, each relying on the static game state the
 * previous one leaves behind. The first test reaches the second phase of a level and fires one
 * shot. Later tests take an item, force bounce counts with and without a skill bit, step through
 * the results and ranking pages to finish the level, and then replay it. The replay checks that
 * finishing without items leaves the saved stars, state and score unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7, level second phase (screen 1002): shots, items, bounce limit, results and ranking pages,
 * finishLevel, on one started MIDlet. Level 1 is reached from the main menu through the map and
 * the first phase (its own cheat '*' ends the first phase with the balls struck out).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {

   /**
    * Polls GameWorld.ballState for up to ms milliseconds until it equals state.
    */
   static void waitBall(int state, long ms) throws Exception {
      Harness.waitUntil("ball state " + state, ms, () -> GameWorld.ballState == state);
   }

   @Test
   public void a_fireLaunchesOneShotPerLife() throws Exception {
      Harness.newGameWithCheatsToMap();
      Harness.walk(Harness.RIGHT, 1);
      Harness.enterLevelToPhaseTwo();
      // Read before the shot, so once the ball returns to state 0 exactly one life must be gone.
      int lives = GameScene.livesLeft;
      assertEquals(0, GameWorld.ballState);
      // the waiting ball slides along the top; fire launches it while its place is free
      Harness.waitUntil("ball back at the start", 10000, () -> (GameWorld.ball.x >> 16) < 400);
      Harness.press(Harness.FIRE);
      // Any non-zero state counts as launched; the press must change the state before it returns.
      assertTrue(GameWorld.ballState != 0);
      waitBall(0, 15000);
      assertEquals(lives - 1, GameScene.livesLeft);
   }

   @Test
   public void b_itemTouchedAddsToCount() throws Exception {
      // Starts from the phase-two state left by the first test; both counters are read before the
      // take.
      int got = GameWorld.getCollectedCount(), bronze = GameWorld.bronzeCount;
      // Precondition on the level's item table before item 0 is taken.
      assertEquals(1, GameWorld.items[2]);
      Harness.takeItem(0);
      assertEquals(got + 1, GameWorld.getCollectedCount());
      assertEquals(bronze + 1, GameWorld.bronzeCount);
   }

   @Test
   public void c_bounceLimitThreeSkillsAddTwo() throws Exception {
      int lives = GameScene.livesLeft;
      Harness.putBall(240, 100, 2);
      // A count of 3 keeps the ball in state 2, while 4 ends the shot through state 3 back to 0,
      // so without a skill the limit is 3.
      GameWorld.bounceCount = 3;
      Thread.sleep(150);
      assertEquals(2, GameWorld.ballState);
      GameWorld.bounceCount = 4;
      waitBall(3, 2000);
      waitBall(0, 5000);
      // With skill bit 1 set, count 5 still keeps the ball in play and 6 ends it: two extra
      // bounces.
      DCTuxedo.skillMask = 1;
      Harness.putBall(240, 100, 2);
      GameWorld.bounceCount = 5;
      Thread.sleep(150);
      assertEquals(2, GameWorld.ballState);
      GameWorld.bounceCount = 6;
      waitBall(3, 2000);
      // Cleared before the next wait so later tests run without the skill.
      DCTuxedo.skillMask = 0;
      waitBall(0, 5000);
      // Each of the two ended shots costs one life.
      assertEquals(lives - 2, GameScene.livesLeft);
   }

   @Test
   public void d_resultsRankingBackThenFinish() throws Exception {
      // The ranking text uses a literal backslash-n between rows, so this row must read "2: 7"
      // followed by that pair.
      DCTuxedo.levelScores[2] = 7; // another level's kept score
      Harness.endLastShot();
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScenePhase(4, 3000);
      assertTrue(Harness.items(GameWorld.rankPanel)[0].text.contains("2: 7\\n"));
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScenePhase(3, 3000);
      String shown = Harness.items(GameWorld.resultPanel)[0].text;
      int got = GameWorld.getCollectedCount();
      // Uses the game's own formula on the current count, so the test needs at least one star
      // here.
      int stars = GameWorld.computeStars(got, GameWorld.bonusFactor, GameWorld.getCollectTarget());
      assertTrue(stars > 0);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      assertEquals(stars, DCTuxedo.starCount);
      // The level state stores the star count plus one.
      assertEquals(stars + 1, DCTuxedo.levelStates[1]);
      // shown was read before finishing, so it must already end with the score that finishing
      // saved.
      assertTrue(shown.endsWith("\\n" + DCTuxedo.levelScores[1]));
   }

   @Test
   public void e_finishCountsOnlyAnImprovement() throws Exception {
      // Snapshot of the progress the previous test saved.
      int stars = DCTuxedo.starCount, state = DCTuxedo.levelStates[1], score = DCTuxedo.levelScores[1];
      Harness.enterLevelToPhaseTwo();
      Harness.endLastShot();
      // Nothing collected on the replay, so the result cannot improve on the stored one.
      assertEquals(0, GameWorld.getCollectedCount());
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      assertEquals(stars, DCTuxedo.starCount);
      assertEquals(state, DCTuxedo.levelStates[1]);
      assertEquals(score, DCTuxedo.levelScores[1]);
   }
}

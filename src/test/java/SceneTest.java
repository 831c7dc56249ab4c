import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

   /** A condition polled until it holds. */
   abstract static class Until {
      abstract boolean done() throws Exception;

      void await(String what, long ms) throws Exception {
         long end = System.currentTimeMillis() + ms;
         while (!done()) {
            if (System.currentTimeMillis() > end)
               fail(what + " (screen " + DCTuxedo.currentScreen + ", phase " + GameScene.introTimer + ", ball " + GameWorld.ballState + ")");
            Thread.sleep(20);
         }
      }
   }

   static void waitPhase(final int phase, long ms) throws Exception {
      new Until() {
         boolean done() {
            return DCTuxedo.currentScreen == 1002 && GameScene.introTimer == phase;
         }
      }.await("phase " + phase, ms);
   }

   static void waitBall(final int state, long ms) throws Exception {
      new Until() {
         boolean done() {
            return GameWorld.ballState == state;
         }
      }.await("ball state " + state, ms);
   }

   /** Main menu with cheats on, new game, on the map at home. */
   static void newGame() throws Exception {
      Harness.toMainMenu(new String[0]);
      Harness.type("268272842");
      Harness.waitMenu(9, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
      for (int i = 0; i < 20 && MenuTest.panel(2).getSelected() != 2; i++)
         Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
   }

   static void walk(int key) throws Exception {
      Harness.press(key);
      new Until() {
         boolean done() throws Exception {
            return ((Integer) Harness.field("walkDirection")).intValue() == -1;
         }
      }.await("walk", 5000);
   }

   /** From the map: enter the level, end the first phase, wait for play in the second. */
   static void toPhaseTwo() throws Exception {
      Harness.press(Harness.FIRE);
      if (DCTuxedo.currentScreen == 21 || DCTuxedo.levelStates[DCTuxedo.currentLevel] >= 2) {
         Harness.waitScreen(21, 5000);
         Harness.press(Harness.FIRE);
      }
      Harness.waitScreen(1001, 20000);
      Harness.press('*');
      Harness.waitScreen(1002, 20000);
      waitPhase(1, 10000);
   }

   /** Puts the ball at x, y (pixels) in state s, at rest, between two frames. */
   static void put(int x, int y, int s) {
      synchronized (DChocMIDlet.lock) {
         GameWorld.ball.x = x << 16;
         GameWorld.ball.y = y << 16;
         GameWorld.velocityX = GameWorld.velocityY = 0;
         GameWorld.ballState = s;
      }
   }

   /** Takes item i with the ball, as a shot passing it does. */
   static void take(final int i) throws Exception {
      put(GameWorld.items[i * 4], GameWorld.items[i * 4 + 1], 1);
      new Until() {
         boolean done() {
            return GameWorld.items[i * 4 + 3] == 1;
         }
      }.await("item " + i + " taken", 3000);
   }

   /** Ends the shot in flight with no life left: the results page follows. */
   static void lastShot() throws Exception {
      synchronized (DChocMIDlet.lock) {
         GameScene.livesLeft = 0;
         GameWorld.ballState = 2;
         GameWorld.bounceCount = 99;
      }
      waitPhase(3, 10000);
   }

   @Test
   public void a_fireLaunchesOneShotPerLife() throws Exception {
      newGame();
      walk(Harness.RIGHT);
      assertEquals(1, DCTuxedo.currentLevel);
      toPhaseTwo();
      int lives = GameScene.livesLeft;
      assertEquals(0, GameWorld.ballState);
      // the waiting ball slides along the top; fire launches it while its place is free
      new Until() {
         boolean done() {
            return (GameWorld.ball.x >> 16) < 400;
         }
      }.await("ball back at the start", 10000);
      Harness.press(Harness.FIRE);
      assertTrue(GameWorld.ballState != 0);
      waitBall(0, 15000);
      assertEquals(lives - 1, GameScene.livesLeft);
   }

   @Test
   public void b_itemTouchedAddsToCount() throws Exception {
      int got = GameWorld.getCollectedCount(), bronze = GameWorld.bronzeCount;
      assertEquals(1, GameWorld.items[2]);
      take(0);
      assertEquals(got + 1, GameWorld.getCollectedCount());
      assertEquals(bronze + 1, GameWorld.bronzeCount);
   }

   @Test
   public void c_bounceLimitThreeSkillsAddTwo() throws Exception {
      int lives = GameScene.livesLeft;
      put(240, 100, 2);
      GameWorld.bounceCount = 3;
      Thread.sleep(150);
      assertEquals(2, GameWorld.ballState);
      GameWorld.bounceCount = 4;
      waitBall(3, 2000);
      waitBall(0, 5000);
      DCTuxedo.skillMask = 1;
      put(240, 100, 2);
      GameWorld.bounceCount = 5;
      Thread.sleep(150);
      assertEquals(2, GameWorld.ballState);
      GameWorld.bounceCount = 6;
      waitBall(3, 2000);
      DCTuxedo.skillMask = 0;
      waitBall(0, 5000);
      assertEquals(lives - 2, GameScene.livesLeft);
   }

   @Test
   public void d_resultsRankingBackThenFinish() throws Exception {
      lastShot();
      Harness.press(Harness.SOFT_RIGHT);
      waitPhase(4, 3000);
      Harness.press(Harness.SOFT_RIGHT);
      waitPhase(3, 3000);
      int got = GameWorld.getCollectedCount();
      int stars = GameWorld.computeStars(got, GameWorld.bonusFactor, GameWorld.getCollectTarget());
      assertTrue(stars > 0);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      assertEquals(stars, DCTuxedo.starCount);
      assertEquals(stars + 1, DCTuxedo.levelStates[1]);
      assertTrue(DCTuxedo.levelScores[1] >= got * 5);
   }

   @Test
   public void e_finishCountsOnlyAnImprovement() throws Exception {
      int stars = DCTuxedo.starCount, state = DCTuxedo.levelStates[1], score = DCTuxedo.levelScores[1];
      toPhaseTwo();
      lastShot();
      assertEquals(0, GameWorld.getCollectedCount());
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      assertEquals(stars, DCTuxedo.starCount);
      assertEquals(state, DCTuxedo.levelStates[1]);
      assertEquals(score, DCTuxedo.levelScores[1]);
   }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6: the first phase of a level (screen 1001), on one started MIDlet. Balls are struck by
 * fire as a player does: at the serve the club meets the rising ball and knocks it out of the
 * world; 400 ms later it meets the ball at the top and drops it onto the floor (no ball out). On
 * the swinging tee of level 2, fire at the swing's start sends the ball through the low target.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

   static Object level(String name) throws Exception {
      return Harness.field(GameLevel.class, null, name);
   }

   static final Harness.Condition SERVED = () -> GameLevel.state != 1
         || !((Boolean) level("ballHidden")).booleanValue() && !GameLevel.ballStruck && ((Integer) level("holdTimer")).intValue() < 0;

   static final Harness.Condition PLAY = () -> GameLevel.state == 1;

   static final Harness.Condition BALL_END = () -> GameLevel.state != 1 || ((Boolean) level("ballHidden")).booleanValue();

   /** Waits for the first ball served in play. */
   static void firstServe() throws Exception {
      Harness.waitUntil("play", 10000, PLAY);
      Harness.waitUntil("serve", 10000, SERVED);
   }

   /** Plays balls until the phase leaves play: the first `out` at the serve, the rest late. */
   static void play(int out) throws Exception {
      Harness.waitUntil("play", 10000, PLAY);
      for (int i = 0; GameLevel.state == 1; i++) {
         assertTrue("too many balls", i < 30);
         Harness.waitUntil("serve", 10000, SERVED);
         if (GameLevel.state != 1)
            break;
         if (i >= out)
            Thread.sleep(400);
         // on a swinging tee (mode 1) the player waits for the swing's start: the low path
         while (GameLevel.gameMode == 1 && (((Integer) level("phase")).intValue() & 0xff) >= 8)
            Thread.sleep(1);
         Harness.press(Harness.FIRE);
         Harness.waitUntil("ball end", 10000, BALL_END);
      }
   }

   @BeforeClass
   public static void start() throws Exception {
      Harness.toMainMenu(new String[0]);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
   }

   /** The job: a type-2 level played to its end, through pause, results and ranking, to the map. */
   @Test
   public void a_typeTwoLevelScoresThroughFinishLevel() throws Exception {
      DCTuxedo.levelStates[1] = 2; // as after clearing level 1
      Harness.walkToLevel(2);
      Harness.enterLevel();
      assertTrue(DCTuxedo.levelFlag);
      GameWorld.comboTwo = 1; // left over from an earlier second phase
      // command 9 pauses (menu 4); continue returns to the level
      Harness.waitUntil("play", 10000, PLAY);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(1001, 5000);
      assertEquals(1, GameLevel.state);
      play(30);
      Harness.waitUntil("results", 5000, () -> GameLevel.state == 5);
      int got = GameWorld.getCollectedCount();
      assertTrue("no target taken", got > 0);
      Harness.press(Harness.SOFT_RIGHT); // 200: ranking page
      assertEquals(6, GameLevel.state);
      Harness.press(Harness.SOFT_RIGHT); // 5: back to the results
      assertEquals(5, GameLevel.state);
      assertTrue(Harness.items(GameWorld.resultPanel)[0].text.endsWith("\\n" + got * 5));
      int stars = GameWorld.computeStars(got, GameWorld.bonusFactor, GameWorld.getCollectTarget());
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      assertEquals(stars + 1, DCTuxedo.levelStates[2]);
      assertEquals(stars, DCTuxedo.starCount);
      assertEquals(got * 5, DCTuxedo.levelScores[2]);
      assertEquals(got * 5, ((int[][][]) Harness.field(ScoreBoard.class, null, "scores"))[0][0][0]);
   }

   /**
    * Seven shots without a ball out open the notice dialog; retry (202) or fire restarts the level.
    */
   @Test
   public void b_noBallOutDialogRetry() throws Exception {
      Harness.walk(Harness.DOWN, 1);
      Harness.enterLevel();
      firstServe();
      assertEquals(7 - 1, GameLevel.shotsLeft); // seven, one served
      play(0);
      assertEquals(2, GameLevel.state);
      assertEquals(0, GameWorld.hitIndex);
      Harness.press(Harness.SOFT_LEFT);
      assertEquals(0, GameLevel.state);
      firstServe();
      assertEquals(7 - 1, GameLevel.shotsLeft);
      // fire retries as well, and the left soft key pauses again after it
      play(0);
      Harness.press(Harness.FIRE);
      assertEquals(0, GameLevel.state);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(1001, 5000);
   }

   /** Back (203) on the notice dialog returns to the map. */
   @Test
   public void c_dialogBackToMap() throws Exception {
      play(0);
      assertEquals(2, GameLevel.state);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScreen(13, 20000);
   }

   /**
    * Skills add shots; balls out hand over to phase two with as many shots. With skill 16 the
    * second ball takes the bonus item, and each ball that took it launches as a fire shot.
    */
   @Test
   public void d_ballsOutHandOverToPhaseTwo() throws Exception {
      DCTuxedo.skillMask = 2 | 4 | 16; // as learnSkill sets it
      Harness.enterLevel();
      firstServe();
      assertEquals(7 + 2 + 3 - 1, GameLevel.shotsLeft);
      Harness.press(Harness.FIRE);
      Harness.waitUntil("ball end", 10000, BALL_END);
      Harness.waitUntil("serve", 10000, SERVED);
      Harness.press(Harness.FIRE);
      Harness.waitUntil("struck", 3000, () -> GameLevel.ballStruck);
      int taken = GameWorld.hitIndex;
      synchronized (DChocMIDlet.lock) {
         GameWorld.ballSprite.x = GameLevel.itemX << 16;
         GameWorld.ballSprite.y = GameLevel.itemY << 16;
      }
      Harness.waitUntil("ball end", 10000, BALL_END);
      play(2);
      assertEquals(3, GameLevel.state);
      boolean[] fire = GameWorld.hitFlags;
      int shots = GameWorld.hitIndex;
      assertTrue(fire[taken] && shots > taken);
      assertEquals(shots, GameScene.livesLeft);
      Harness.waitScreen(1002, 20000);
      Harness.waitScenePhase(1, 10000);
      for (int i = 0; i < shots; i++) {
         final int left = shots - 1 - i;
         Harness.waitUntil("shot " + i, 10000, () -> GameScene.livesLeft == left && GameWorld.ballState == 0);
         assertEquals("shot " + i, fire[i], GameWorld.fireTrail);
         Harness.putBall(240, 100, 2); // the bounce limit ends the shot
         GameWorld.bounceCount = 99;
      }
   }
}

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: the skill screen (20), the type-3 level with its goal and map intro, and the story
 * screens (6..9), on one started MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillStoryTest {

   /** The text the message box shows. */
   static String message() throws Exception {
      Field f = ListPanel.class.getDeclaredField("title");
      f.setAccessible(true);
      return (String) f.get(Harness.field("messagePanel"));
   }

   @Test
   public void a_starsReachRoundTimeSkillScreenLearns() throws Exception {
      SceneTest.newGame();
      SceneTest.walk(Harness.RIGHT);
      SceneTest.toPhaseTwo();
      DCTuxedo.starCount = 6; // progress as after six stars; the next star reaches 7
      SceneTest.take(0);
      SceneTest.lastShot();
      Harness.press(Harness.FIRE);
      Harness.waitScreen(20, 20000);
      ListPanel list = (ListPanel) Harness.field("menuRoot");
      assertEquals(0, list.getSelected());
      assertEquals(Platform.getText(65), message());
      Harness.press(Harness.DOWN);
      assertEquals(1, list.getSelected());
      assertEquals(Platform.getText(67), message());
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 10000);
      assertEquals(2, DCTuxedo.skillMask);
   }

   @Test
   public void b_typeThreeGoalPansRaisesRankMapIntro() throws Exception {
      DCTuxedo.levelStates[2] = DCTuxedo.levelStates[3] = 2;
      SceneTest.walk(Harness.UP);
      SceneTest.walk(Harness.RIGHT);
      SceneTest.walk(Harness.UP);
      assertEquals(4, DCTuxedo.currentLevel);
      SceneTest.toPhaseTwo();
      assertEquals(Boolean.TRUE, Harness.field("bonusMode"));
      for (int i = 0; i < GameWorld.getCollectTarget(); i++)
         SceneTest.take(i);
      SceneTest.waitPhase(5, 5000);
      SceneTest.waitPhase(3, 15000);
      assertEquals(Math.min(GameWorld.goal.centerX - 120, GameWorld.worldWidth - 240), GameWorld.viewX);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(22, 20000);
      assertEquals(2, DCTuxedo.playerRank);
      assertEquals(5, DCTuxedo.levelStates[4]);
   }

   @Test
   public void c_storyScreensLeadOn() throws Exception {
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 10000);
      Harness.press('7');
      Harness.waitScreen(8, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(7, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      DCTuxedo.starCount = 165;
      Harness.press('7');
      Harness.waitScreen(8, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(9, 10000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScreen(6, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(2, 10000);
      assertEquals(0, DCTuxedo.starCount);
      assertEquals(1, DCTuxedo.playerRank);
   }
}

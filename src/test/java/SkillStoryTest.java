/*
 * Tests in name order on one MIDlet. Level 1 is finished at a seventh star, which opens skill
 * screen 20, and the second skill is chosen. Level 4 is then entered as a bonus level and every
 * item is collected. Finally the story screens are walked through at two star counts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: the skill screen (20), the type-3 level with its goal and map intro, and the story
 * screens (6..9), on one started MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillStoryTest {

   @Test
   public void a_starsReachRoundTimeSkillScreenLearns() throws Exception {
      Harness.newGameWithCheatsToMap();
      Harness.walk(Harness.RIGHT, 1);
      Harness.enterLevelToPhaseTwo();
      DCTuxedo.starCount = 6; // progress as after six stars; the next star reaches 7
      Harness.takeItem(0);
      Harness.endLastShot();
      Harness.press(Harness.FIRE);
      Harness.waitScreen(20, 20000);
      ListPanel list = (ListPanel) Harness.field("menuRoot");
      // The first skill row is selected and shows text 65; DOWN moves to row 1 and text 67.
      assertEquals(0, list.getSelected());
      assertEquals(Platform.getText(65), Harness.messageBoxText());
      Harness.press(Harness.DOWN);
      assertEquals(1, list.getSelected());
      assertEquals(Platform.getText(67), Harness.messageBoxText());
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 10000);
      // Choosing row 1 sets bit 1 of the skill mask.
      assertEquals(2, DCTuxedo.skillMask);
   }

   @Test
   public void b_typeThreeGoalPansRaisesRankMapIntro() throws Exception {
      // Marks levels 2 and 3 with state 2 so the walk can reach level 4.
      DCTuxedo.levelStates[2] = DCTuxedo.levelStates[3] = 2;
      Harness.walkToLevel(4);
      Harness.enterLevelToPhaseTwo();
      assertEquals(Boolean.TRUE, Harness.field("bonusMode"));
      // Takes items 0 up to the target count.
      for (int i = 0; i < GameWorld.getCollectTarget(); i++)
         Harness.takeItem(i);
      Harness.waitScenePhase(5, 5000);
      Harness.waitScenePhase(3, 15000);
      // The view is centred on the goal for a 240-wide screen and capped at the world's right
      // edge: with centerX 1000 and worldWidth 1100 it is min(880, 860) = 860.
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
      // At 165 stars the story path runs through screens 9 and 6 instead of 7.
      DCTuxedo.starCount = 165;
      Harness.press('7');
      Harness.waitScreen(8, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(9, 10000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScreen(6, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(2, 10000);
      // Leaving the last story screen resets stars to 0 and rank to 1.
      assertEquals(0, DCTuxedo.starCount);
      assertEquals(1, DCTuxedo.playerRank);
   }
}

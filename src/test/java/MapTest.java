import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: the world map, on one started MIDlet (methods in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

   @Test
   public void a_newGameIntroMapIntroMap() throws Exception {
      Harness.toMainMenu(new String[0]);
      Harness.chooseRow(2, 2);
      Harness.waitScreen(3, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(22, 10000);
      // a new game has level 1 unopened until the map
      assertEquals(0, DCTuxedo.levelStates[1]);
      Harness.waitScreen(13, 10000);
      assertEquals(1, DCTuxedo.levelStates[1]);
      assertEquals(61, DCTuxedo.currentLevel);
      // the hint in the message box
      assertEquals(Platform.getText(99), Harness.messageBoxText());
      assertTrue(DCTuxedo.messageState != 0);
   }

   /** A neighbour is reached only when this level or the neighbour is cleared. */
   @Test
   public void b_walkByNeighbourRules() throws Exception {
      Harness.walk(Harness.UP, 61);
      Harness.walk(Harness.RIGHT, 1);
      Harness.walk(Harness.UP, 1);
      Harness.walk(Harness.LEFT, 61);
      Harness.walk(Harness.RIGHT, 1);
   }

   @Test
   public void c_pauseMenuContinueQuit() throws Exception {
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 5000);
      Harness.quitMapToMainMenu();
      // with progress, Start leads straight to the map, on the level left
      Harness.chooseRow(2, 2);
      Harness.waitScreen(13, 10000);
      assertEquals(1, DCTuxedo.currentLevel);
   }

   @Test
   public void d_enterLevelAndQuitFromIt() throws Exception {
      Harness.enterLevel();
      assertFalse(DCTuxedo.levelFlag || DCTuxedo.bonusMode);
      Harness.quitLevelToMainMenu();
   }

   @Test
   public void e_cheatsClearAndReplay() throws Exception {
      Harness.turnCheatsOn();
      Harness.chooseRow(2, 2);
      Harness.waitScreen(13, 10000);
      Harness.press('*');
      Harness.waitScreen(13, 10000);
      assertEquals(4, DCTuxedo.levelStates[1]);
      assertEquals(3, DCTuxedo.starCount);
      // clearing level 1 opened level 2, so up now leads there
      assertEquals(1, DCTuxedo.levelStates[2]);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(21, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScreen(13, 5000);
      Harness.walk(Harness.UP, 2);
      Harness.walk(Harness.DOWN, 1);
      Harness.enterLevel(); // through the replay prompt (21)
      assertEquals(1, DCTuxedo.currentLevel);
   }

   /**
    * Arriving on the map saves "g2": the next start brings back level, states and stars; reset
    * progress clears them for the start after. Each start is its own JVM with file record stores.
    */
   @Test
   public void f_progressSurvivesRestartUntilReset() throws Exception {
      java.io.File home = Harness.temporaryUserHome();
      Harness.runInChildJvm(home, "MapTest", "save");
      assertTrue(Harness.runInChildJvm(home, "MapTest", "reset").contains("level 1 states 2 3 1 stars 2"));
      assertTrue(Harness.runInChildJvm(home, "MapTest", "reset").contains("level 61 states 2 0 0 stars 0"));
   }

   /**
    * One start. "save": new game to the map, walk to level 1, which then counts as cleared with two
    * stars (as finishLevel leaves it), quit and Start again to arrive on the map. "reset": prints
    * the progress read at start up, then resets it in Options.
    */
   public static void main(String[] args) throws Exception {
      Harness.toMainMenu("file", new String[0]);
      if (args[0].equals("save")) {
         Harness.newGameToMap();
         Harness.walk(Harness.RIGHT, 1);
         DCTuxedo.levelStates[1] = 3;
         DCTuxedo.starCount = 2;
         Harness.quitMapToMainMenu();
         Harness.chooseRow(2, 2);
         Harness.waitScreen(13, 10000);
      } else {
         byte[] s = DCTuxedo.levelStates;
         System.out.println("level " + DCTuxedo.currentLevel + " states " + s[61] + " " + s[1] + " " + s[2] + " stars " + DCTuxedo.starCount);
         Harness.resetProgressInOptions();
      }
      System.exit(0);
   }
}

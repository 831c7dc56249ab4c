/*
 * Strategy mode tests in name order on one MIDlet. A locked mode opens menu 32. Unlocking walks to
 * level 5 with cheats and buys there. The list then offers five levels; pause and quit lead back
 * to the main menu, and choosing the second entry starts level 2.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: strategy mode (screen 1004), on one started MIDlet (methods in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StrategyTest {

   @Test
   public void a_lockedShowsMenu32() throws Exception {
      Harness.toMainMenu(new String[0]);
      Harness.chooseRow(2, 3);
      Harness.waitMenu(32, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
   }

   /** Unlock bought on level 5 (menu 27) through the paid billing stand-in: two purchases. */
   @Test
   public void b_unlockThroughMenu27() throws Exception {
      Harness.turnCheatsOn();
      Harness.newGameToMap();
      for (int l = 1; l <= 5; l++) {
         Harness.walkToLevel(l);
         if (l < 5) {
            // The cheat ends levels 1 to 4 and returns to screen 13; level 5 is left running for
            // the purchase.
            Harness.press('*');
            Harness.waitScreen(13, 10000);
         }
      }
      Harness.buyAllLevelsThroughMenu27();
      Harness.quitMapToMainMenu();
   }

   @Test
   public void c_listPauseQuitThenPlay() throws Exception {
      Harness.chooseRow(2, 3);
      Harness.waitScreen(1004, 10000);
      Item[] items = Harness.items(GameWorld.shopPanel);
      String listed = "";
      for (int i = 0; i < items.length; i++)
         listed += items[i] == null ? "" : items[i].action + " ";
      assertEquals("1 2 3 4 5 ", listed);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(25, 5000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(2, 10000);
      Harness.chooseRow(2, 3);
      Harness.waitScreen(1004, 10000);
      // DOWN moves to the second entry, so FIRE starts level 2.
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(1001, 10000);
      assertEquals(2, DCTuxedo.currentLevel);
   }
}

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: strategy mode (screen 1004), on one started MIDlet (methods in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StrategyTest {

   @AfterClass
   public static void paidOff() {
      PaymentProvider.answer = -1;
   }

   @Test
   public void a_lockedShowsMenu32() throws Exception {
      Harness.toMainMenu(new String[0]);
      MapTest.choose(3);
      Harness.waitMenu(32, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
   }

   /** Unlock bought on level 5 (menu 27) through the paid billing stand-in: two purchases. */
   @Test
   public void b_unlockThroughMenu27() throws Exception {
      Harness.type("268272842");
      Harness.waitMenu(9, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
      MapTest.choose(2);
      Harness.waitScreen(3, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(22, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 10000);
      int[] keys = {Harness.RIGHT, Harness.UP, Harness.RIGHT, Harness.UP, Harness.RIGHT};
      for (int l = 1; l <= 5; l++) {
         MapTest.walk(keys[l - 1], l);
         if (l < 5) {
            Harness.press('*');
            Harness.waitScreen(13, 10000);
         }
      }
      Harness.press(Harness.FIRE);
      Harness.waitMenu(27, 5000);
      PaymentProvider.answer = 1;
      for (int i = 0; i < 2; i++) {
         Harness.press(Harness.SOFT_LEFT);
         for (long end = System.currentTimeMillis() + 4000; Platform.softKeys[0] == -1 && System.currentTimeMillis() < end;)
            Thread.sleep(50);
      }
      assertEquals(Boolean.TRUE, Harness.field("allLevelsUnlocked"));
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitScreen(13, 10000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
   }

   @Test
   public void c_listPauseQuitThenPlay() throws Exception {
      MapTest.choose(3);
      Harness.waitScreen(1004, 10000);
      java.lang.reflect.Field f = ListPanel.class.getDeclaredField("items");
      f.setAccessible(true);
      Item[] items = (Item[]) f.get(GameWorld.shopPanel);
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
      MapTest.choose(3);
      Harness.waitScreen(1004, 10000);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(1001, 10000);
      assertEquals(2, DCTuxedo.currentLevel);
   }
}

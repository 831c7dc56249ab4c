import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Purchases through the billing stand-in (unpaid: send failed), without FeeMode (two unlock
 * purchases needed). One MIDlet for all methods, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
   static final String SENDING = "\u6b63\u5728\u53d1\u9001.", FAILED = "\u53d1\u9001\u5931\u8d25,\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe\u7f6e.";

   @BeforeClass
   public static void start() throws Exception {
      Harness.toMainMenu(new String[0]);
   }

   @AfterClass
   public static void paidOff() {
      PaymentProvider.answer = -1;
   }

   /** Row 0 text of menu m (a text page: the message shown). */
   static String text(int m) throws Exception {
      java.lang.reflect.Field f = ListPanel.class.getDeclaredField("items");
      f.setAccessible(true);
      Item it = ((Item[]) f.get(((ListPanel[]) Harness.field("panels"))[m]))[0];
      return it == null ? null : it.text;
   }

   static void waitText(int m, String s) throws Exception {
      long end = System.currentTimeMillis() + 4000;
      while (!s.equals(text(m))) {
         if (System.currentTimeMillis() > end)
            fail("menu " + m + " shows " + text(m) + ", expected " + s);
         Thread.sleep(20);
      }
   }

   /** Presses key on the map and waits until the walker stands on level. */
   static void walk(int key, int level) throws Exception {
      Harness.press(key);
      long end = System.currentTimeMillis() + 6000;
      while (((Integer) Harness.field("currentLevel")).intValue() != level || ((Integer) Harness.field("walkDirection")).intValue() != -1) {
         if (System.currentTimeMillis() > end)
            fail("walker on " + Harness.field("currentLevel") + ", expected " + level);
         Thread.sleep(50);
      }
   }

   /** Sends the purchase of menu m (left soft key) and waits for the sending, then the given answer. */
   static void buy(int m, String answer) throws Exception {
      Harness.press(Harness.SOFT_LEFT);
      waitText(m, SENDING);
      waitText(m, answer);
      answered();
   }

   /** Waits for the back command (5) that the payment callback puts up last. */
   static void answered() throws Exception {
      long end = System.currentTimeMillis() + 4000;
      while (Platform.softKeys[0] != 5 && Platform.softKeys[1] != 5) {
         if (System.currentTimeMillis() > end)
            fail("no answer");
         Thread.sleep(20);
      }
   }

   static int paid() throws Exception {
      javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("pay", true);
      int n = rs.getNumRecords() > 0 ? rs.getRecord(1)[0] : 0;
      rs.closeRecordStore();
      return n;
   }

   @Test
   public void a_strategyModeNeedsUnlock() throws Exception {
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(32, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
   }

   @Test
   public void b_levelAboveFourUnpaid() throws Exception {
      Harness.press(Harness.UP);
      assertEquals(2, ((ListPanel[]) Harness.field("panels"))[2].getSelected());
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      // progress as after clearing levels 1 to 4 (paths to level 5 open)
      for (int l = 1; l <= 4; l++)
         DCTuxedo.levelStates[l] = 2;
      walk(Harness.RIGHT, 1);
      walk(Harness.UP, 2);
      walk(Harness.RIGHT, 3);
      walk(Harness.UP, 4);
      walk(Harness.RIGHT, 5);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(27, 5000);
      buy(27, FAILED);
      assertEquals(Boolean.FALSE, Harness.field("allLevelsUnlocked"));
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitScreen(13, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(27, 5000);
   }

   @Test
   public void c_unlockPaidThenLevelFiveOpens() throws Exception {
      PaymentProvider.answer = 1;
      buy(27, Platform.formatText(Platform.getText(5), new String[]{"1"}));
      assertEquals(Boolean.FALSE, Harness.field("allLevelsUnlocked"));
      Harness.press(Harness.SOFT_LEFT);
      // the second one unlocks, and the count is kept in record store "pay" for the next start
      long end = System.currentTimeMillis() + 4000;
      while (paid() != 2 && System.currentTimeMillis() < end)
         Thread.sleep(50);
      assertEquals(2, paid());
      assertEquals(Boolean.TRUE, Harness.field("allLevelsUnlocked"));
      answered();
      PaymentProvider.answer = -1;
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitScreen(13, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(1001, 10000);
   }

   @Test
   public void d_quickPassUnpaid() throws Exception {
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(31, 5000);
      buy(31, FAILED);
      assertFalse(((boolean[]) Harness.field("levelBought"))[5]);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
   }

   @Test
   public void e_quickUpgradeUnpaid() throws Exception {
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(24, 5000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(2, 10000);
      assertEquals(2, ((ListPanel[]) Harness.field("panels"))[2].getSelected());
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(30, 5000);
      int skills = DCTuxedo.skillMask;
      buy(30, FAILED);
      assertEquals(skills, DCTuxedo.skillMask);
      assertEquals(Boolean.FALSE, Harness.field("startupPurchaseDone"));
   }
}

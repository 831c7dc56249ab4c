import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Purchases through the billing stand-in (unpaid: send failed), without FeeMode (two unlock
 * purchases needed). One MIDlet for all methods, in name order. (Strategy mode's lock is
 * StrategyTest.a_lockedShowsMenu32.)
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
      Item it = Harness.items(Harness.panel(m))[0];
      return it == null ? null : it.text;
   }

   static void waitText(int m, String s) throws Exception {
      Harness.waitUntil("menu " + m + " showing " + s, 4000, () -> s.equals(text(m)));
   }

   /** Sends the purchase of menu m (left soft key) and waits for the sending, then the given answer. */
   static void buy(int m, String answer) throws Exception {
      Harness.press(Harness.SOFT_LEFT);
      waitText(m, SENDING);
      waitText(m, answer);
      Harness.waitPaymentAnswer();
   }

   static int paid() throws Exception {
      javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("pay", true);
      int n = rs.getNumRecords() > 0 ? rs.getRecord(1)[0] : 0;
      rs.closeRecordStore();
      return n;
   }

   @Test
   public void b_levelAboveFourUnpaid() throws Exception {
      Harness.startGameOnLevelFive();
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
      Harness.waitUntil("two purchases kept", 4000, () -> paid() == 2);
      assertEquals(Boolean.TRUE, Harness.field("allLevelsUnlocked"));
      Harness.waitPaymentAnswer();
      PaymentProvider.answer = -1;
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitScreen(13, 10000);
      Harness.enterLevel();
   }

   @Test
   public void d_quickPassUnpaid() throws Exception {
      Harness.openFromPauseMenu(3, 31);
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
      assertEquals(2, Harness.panel(2).getSelected());
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 20000);
      Harness.openFromPauseMenu(2, 30);
      int skills = DCTuxedo.skillMask;
      buy(30, FAILED);
      assertEquals(skills, DCTuxedo.skillMask);
      assertEquals(Boolean.FALSE, Harness.field("startupPurchaseDone"));
   }
}

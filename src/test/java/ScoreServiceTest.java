/*
 * Tests in name order on one MIDlet started with FeeMode and a GameCenterUrl property, covering
 * the game centre, community and score upload. An emulator message listener records any URL it
 * reports. The community test swaps the private static scoreUploader by reflection to count
 * openCommunity calls. The last test buys a level, uploads twice and reads the ranking menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game centre, community, score upload and ranking through the score-service stand-in. FeeMode is
 * on (one unlock purchase). One MIDlet for all methods, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreServiceTest {
   static String url;
   static int community;

   @BeforeClass
   public static void start() throws Exception {
      org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
         public void showMessage(int level, String title, String text, Throwable t) {
            if (text.indexOf("http://") >= 0)
               url = text.substring(text.indexOf("http://"));
         }
      });
      Harness.toMainMenu(new String[]{"FeeMode: 1", "GameCenterUrl: http://localhost/gc"});
   }

   @AfterClass
   public static void paidOff() {
      // Restores failing payment answers for any later class in the same JVM.
      PaymentProvider.answer = -1;
   }

   static void waitField(String name, Object value) throws Exception {
      // Compares with equals, so Boolean and Integer values match by value; it waits up to 4 s.
      Harness.waitUntil(name + " " + value, 4000, () -> value.equals(Harness.field(name)));
   }

   @Test
   public void a_gameCentreOpensJadUrl() throws Exception {
      Harness.chooseRow(2, 12);
      Harness.waitUntil("url shown", 3000, () -> url != null);
      assertEquals("http://localhost/gc", url);
   }

   @Test
   public void b_communityOpensThroughUploader() throws Exception {
      // setAccessible lets the test replace the static uploader whatever its declared access.
      java.lang.reflect.Field f = DCTuxedo.class.getDeclaredField("scoreUploader");
      f.setAccessible(true);
      Object real = f.get(null);
      // Constructor arguments are ignored here; only the overridden openCommunity matters.
      f.set(null, new ScoreUploader(null, null, null, 0, 0, 0, 0, null, 0, 0, null) {
         public void openCommunity() {
            community++;
         }
      });
      try {
         Harness.chooseRow(2, 13);
         Thread.sleep(300);
      } finally {
         // Restored in finally so the next test uses the real uploader even if the menu step
         // fails.
         f.set(null, real);
      }
      assertEquals(1, community);
   }

   /** Unlocks and passes level 5 through the paid stand-in, uploads twice, reads the ranking. */
   @Test
   public void c_uploadThenRanking() throws Exception {
      Harness.startGameOnLevelFive();
      DCTuxedo.starCount = 3; // as after clearing levels 1 to 4 with 3 stars
      Harness.buyAllLevelsThroughMenu27(); // one purchase with FeeMode
      Harness.enterLevel();
      Harness.openFromPauseMenu(3, 31);
      // The next payment callback delivers 1 instead of -1; it is reset once the answer has
      // arrived.
      PaymentProvider.answer = 1;
      Harness.press(Harness.SOFT_LEFT);
      waitField("levelPurchased", Boolean.TRUE);
      Harness.waitPaymentAnswer();
      PaymentProvider.answer = -1;
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(28, 5000);
      Harness.press(Harness.SOFT_LEFT);
      // First upload done, at star count 3.
      waitField("messageText", "\u4e0a\u4f20\u6210\u529f!");
      // The second upload is made at 5 stars.
      DCTuxedo.starCount = 5;
      Harness.press(Harness.SOFT_LEFT);
      Harness.press(Harness.SOFT_LEFT);
      // The upload state must pass through 1 and then 2.
      waitField("uploadState", new Integer(1));
      waitField("uploadState", new Integer(2));
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScreen(13, 10000);
      Harness.quitMapToMainMenu();
      Harness.chooseRow(2, 14);
      Harness.waitMenu(29, 5000);
      ListPanel ranking = Harness.panel(29);
      // Two stored uploads, best first: 5 then 3, each with name "-" because no name was given.
      assertEquals("5|-|#|3|-", Harness.items(ranking)[0].text);
      // Painting onto a 240x320 image checks that the ranking renders without throwing.
      ranking.paint(Image.createImage(240, 320).getGraphics());
   }
}

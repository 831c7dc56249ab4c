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
      PaymentProvider.answer = -1;
   }

   static void select(int row) throws Exception {
      for (int i = 0; i < 10 && ((ListPanel[]) Harness.field("panels"))[2].getSelected() != row; i++)
         Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
   }

   static void waitField(String name, Object value) throws Exception {
      long end = System.currentTimeMillis() + 4000;
      while (!value.equals(Harness.field(name))) {
         if (System.currentTimeMillis() > end)
            fail(name + " is " + Harness.field(name) + ", expected " + value);
         Thread.sleep(20);
      }
   }

   @Test
   public void a_gameCentreOpensJadUrl() throws Exception {
      select(12);
      long end = System.currentTimeMillis() + 3000;
      while (url == null && System.currentTimeMillis() < end)
         Thread.sleep(50);
      assertEquals("http://localhost/gc", url);
   }

   @Test
   public void b_communityOpensThroughUploader() throws Exception {
      java.lang.reflect.Field f = DCTuxedo.class.getDeclaredField("scoreUploader");
      f.setAccessible(true);
      Object real = f.get(null);
      f.set(null, new ScoreUploader(null, null, null, 0, 0, 0, 0, null, 0, 0, null) {
         public void openCommunity() {
            community++;
         }
      });
      try {
         select(13);
         Thread.sleep(300);
      } finally {
         f.set(null, real);
      }
      assertEquals(1, community);
   }

   /** Unlocks and passes level 5 through the paid stand-in, uploads twice, reads the ranking. */
   @Test
   public void c_uploadThenRanking() throws Exception {
      select(2);
      Harness.waitScreen(13, 20000);
      // progress as after clearing levels 1 to 4 with 3 stars
      for (int l = 1; l <= 4; l++)
         DCTuxedo.levelStates[l] = 2;
      DCTuxedo.starCount = 3;
      int[] keys = {Harness.RIGHT, Harness.UP, Harness.RIGHT, Harness.UP, Harness.RIGHT};
      for (int l = 0; l < 5; l++) {
         Harness.press(keys[l]);
         Thread.sleep(100);
         waitField("walkDirection", new Integer(-1));
      }
      assertEquals(new Integer(5), Harness.field("currentLevel"));
      Harness.press(Harness.FIRE);
      Harness.waitMenu(27, 5000);
      PaymentProvider.answer = 1;
      Harness.press(Harness.SOFT_LEFT);
      waitField("allLevelsUnlocked", Boolean.TRUE);
      PurchaseTest.answered();
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitScreen(13, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(1001, 10000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(31, 5000);
      Harness.press(Harness.SOFT_LEFT);
      waitField("levelPurchased", Boolean.TRUE);
      PurchaseTest.answered();
      PaymentProvider.answer = -1;
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(28, 5000);
      Harness.press(Harness.SOFT_LEFT);
      waitField("messageText", "\u4e0a\u4f20\u6210\u529f!");
      DCTuxedo.starCount = 5;
      Harness.press(Harness.SOFT_LEFT);
      Harness.press(Harness.SOFT_LEFT);
      waitField("uploadState", new Integer(1));
      waitField("uploadState", new Integer(2));
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScreen(13, 10000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 10000);
      select(14);
      Harness.waitMenu(29, 5000);
      ListPanel ranking = ((ListPanel[]) Harness.field("panels"))[29];
      java.lang.reflect.Field f = ListPanel.class.getDeclaredField("items");
      f.setAccessible(true);
      assertEquals("5|-|#|3|-", ((Item[]) f.get(ranking))[0].text);
      ranking.paint(Image.createImage(240, 320).getGraphics());
   }
}

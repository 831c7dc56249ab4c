import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The trial prompt (screen 18). The launch limit takes three starts, each a child JVM with file
 * record stores under one temporary user.home; the time limit runs in this JVM.
 */
public class TrialTest {
   static String opened;

   static String softKeys() throws Exception {
      Thread.sleep(300);
      return Platform.softKeys[0] + " " + Platform.softKeys[1];
   }

   /** From the reminder: Continue, then splash and sound menu to the main menu. */
   static long continueToMenu() throws Exception {
      Harness.waitScreen(18, 20000);
      assertEquals("1 -1", softKeys());
      Harness.press(Harness.SOFT_LEFT);
      long t = System.currentTimeMillis();
      Harness.splashToMainMenu();
      return t;
   }

   /**
    * One start in a child JVM; prints "TRIAL " and the prompt's soft keys (and whether exit ended
    * the MIDlet from a limit form), or the failure.
    */
   public static void main(String[] args) {
      String result;
      try {
         result = run(args[0]);
      } catch (Throwable e) {
         result = e.toString();
      }
      System.out.println("TRIAL " + result);
      System.exit(0);
   }

   static String run(String mode) throws Exception {
      String result;
      if (mode.equals("seed")) {
         // A record "pc" as 127 launches leave it.
         Harness.start("file", new String[0]);
         Harness.waitScreen(2, 20000);
         Platform.saveRecord("pc", new byte[]{127});
         result = "";
      } else if (mode.equals("launch")) {
         Harness.start("file", new String[]{"Trial-Link: nolink", "Trial-Launches: 2"});
         Harness.waitScreen(18, 20000);
         result = softKeys();
         if (Platform.softKeys[1] == 6) {
            Harness.press(Harness.SOFT_RIGHT);
            result += " " + Harness.waitForExit(5000);
         }
      } else {
         // "load": the time runs out while a level loads (screen 1000).
         Harness.start("memory", new String[]{"Trial-Link: nolink", "Trial-Seconds: 6"});
         long t = continueToMenu();
         Harness.chooseRow(2, 2);
         for (int i = 0; i < 1000 && DCTuxedo.currentScreen != 1000; i++)
            Thread.sleep(5);
         synchronized (DChocMIDlet.lock) {
            Thread.sleep(Math.max(0, t + 6500 - System.currentTimeMillis()));
         }
         Harness.waitScreen(18, 10000);
         result = softKeys();
      }
      return result;
   }

   /** One start in a child JVM with user.home home: its "TRIAL " line. */
   static String child(File home, String mode) throws Exception {
      String result = null;
      for (String line : Harness.runInChildJvm(home, "TrialTest", mode).split("\n"))
         if (line.startsWith("TRIAL "))
            result = line.substring(6);
      return result;
   }

   @Test
   public void launchLimitShowsLimitFormOnThirdStartAndExitEnds() throws Exception {
      File home = Harness.temporaryUserHome();
      assertEquals("1 -1", child(home, "launch"));
      assertEquals("1 -1", child(home, "launch"));
      assertEquals("-1 6 true", child(home, "launch"));
   }

   @Test
   public void launchCountPastOneByteStaysOverLimit() throws Exception {
      File home = Harness.temporaryUserHome();
      child(home, "seed");
      assertEquals("-1 6 true", child(home, "launch"));
      assertEquals("-1 6 true", child(home, "launch"));
   }

   @Test
   public void timeRunningOutWhileLoadingStillShowsPrompt() throws Exception {
      assertEquals("-1 6", child(Harness.temporaryUserHome(), "load"));
   }

   @Test
   public void timeLimitBringsPromptBackAndLinkEnds() throws Exception {
      Harness.start("memory", new String[]{"Trial-Link: http://localhost/buy", "Trial-Seconds: 10"});
      Harness.interceptPlatformRequests(url -> opened = url);
      long t = continueToMenu();
      // The gate's own entry (action 111) is the first one; its Continue returns to the menu.
      Harness.press(Harness.FIRE);
      Harness.waitScreen(18, 5000);
      assertEquals("24 5", softKeys());
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
      Harness.waitScreen(18, 15000);
      assertTrue(System.currentTimeMillis() - t >= 10000);
      assertEquals("24 6", softKeys());
      Harness.press(Harness.SOFT_LEFT);
      assertTrue(Harness.waitForExit(5000));
      assertEquals("http://localhost/buy", opened);
   }
}

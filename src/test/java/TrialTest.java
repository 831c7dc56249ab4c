import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The trial prompt (screen 18). The launch limit takes three starts, each a child JVM with file
 * record stores under one temporary user.home; the time limit runs in this JVM.
 */
public class TrialTest {
   static String opened;

   static void start(String rms, String[] jadLines) throws Exception {
      File jad = File.createTempFile("DCTuxedo", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      out.write("MIDlet-1: DCTuxedo, , DCTuxedo\nMIDlet-Name: DCTuxedo\nMIDlet-Vendor: DCTuxedo\nMIDlet-Version: 1.0.0\n");
      for (int i = 0; i < jadLines.length; i++)
         out.write(jadLines[i] + "\n");
      out.close();
      org.microemu.app.Headless.main(new String[]{"--rms", rms, "--resizableDevice", "240", "320",
            "--appclassloader", "system", "--propertiesjad", jad.getPath(), "DCTuxedo"});
   }

   static String softKeys() throws Exception {
      Thread.sleep(300);
      return Platform.softKeys[0] + " " + Platform.softKeys[1];
   }

   static boolean ended() throws Exception {
      for (int i = 0; i < 100 && !DChocMIDlet.getInstance().exitRequested; i++)
         Thread.sleep(50);
      return DChocMIDlet.getInstance().exitRequested;
   }

   /** From the reminder: Continue, then splash and sound menu to the main menu. */
   static long continueToMenu() throws Exception {
      Harness.waitScreen(18, 20000);
      assertEquals("1 -1", softKeys());
      Harness.press(Harness.SOFT_LEFT);
      long t = System.currentTimeMillis();
      Harness.waitScreen(2, 10000);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(1, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(2, 10000);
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
         start("file", new String[0]);
         Harness.waitScreen(2, 20000);
         Platform.saveRecord("pc", new byte[]{127});
         result = "";
      } else if (mode.equals("launch")) {
         start("file", new String[]{"Trial-Link: nolink", "Trial-Launches: 2"});
         Harness.waitScreen(18, 20000);
         result = softKeys();
         if (Platform.softKeys[1] == 6) {
            Harness.press(Harness.SOFT_RIGHT);
            result += " " + ended();
         }
      } else {
         // "load": the time runs out while a level loads (screen 1000).
         start("memory", new String[]{"Trial-Link: nolink", "Trial-Seconds: 6"});
         long t = continueToMenu();
         ListPanel menu = ((ListPanel[]) Harness.field("panels"))[2];
         for (int i = 0; i < 15 && menu.getSelected() != 2; i++)
            Harness.press(Harness.DOWN);
         Harness.press(Harness.FIRE);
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

   static File home() throws Exception {
      File home = File.createTempFile("home", "");
      home.delete();
      home.mkdir();
      return home;
   }

   static String child(File home, String mode) throws Exception {
      Process p = new ProcessBuilder(new String[]{System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "TrialTest", mode}).redirectErrorStream(true).start();
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line, result = null;
      while ((line = in.readLine()) != null)
         if (line.startsWith("TRIAL "))
            result = line.substring(6);
      p.waitFor();
      return result;
   }

   @Test
   public void launchLimitShowsLimitFormOnThirdStartAndExitEnds() throws Exception {
      File home = home();
      assertEquals("1 -1", child(home, "launch"));
      assertEquals("1 -1", child(home, "launch"));
      assertEquals("-1 6 true", child(home, "launch"));
   }

   @Test
   public void launchCountPastOneByteStaysOverLimit() throws Exception {
      File home = home();
      child(home, "seed");
      assertEquals("-1 6 true", child(home, "launch"));
      assertEquals("-1 6 true", child(home, "launch"));
   }

   @Test
   public void timeRunningOutWhileLoadingStillShowsPrompt() throws Exception {
      assertEquals("-1 6", child(home(), "load"));
   }

   @Test
   public void timeLimitBringsPromptBackAndLinkEnds() throws Exception {
      start("memory", new String[]{"Trial-Link: http://localhost/buy", "Trial-Seconds: 10"});
      final MicroEmulator host = MIDletBridge.getMicroEmulator();
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[]{MicroEmulator.class}, new InvocationHandler() {
               public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                  if (m.getName().equals("platformRequest"))
                     opened = (String) a[0];
                  return m.invoke(host, a);
               }
            }));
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
      assertTrue(ended());
      assertEquals("http://localhost/buy", opened);
   }
}

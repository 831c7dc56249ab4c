import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet in MicroEmulator's headless host inside the test JVM (one JVM per test class)
 * and drives it through its canvas, as the phone does.
 */
public final class Harness {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   /** Extra .jad lines, such as "Tj1Url: http://localhost/a". */
   public static void start(String[] jadLines) throws Exception {
      File jad = File.createTempFile("DCTuxedo", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      out.write("MIDlet-1: DCTuxedo, , DCTuxedo\nMIDlet-Name: DCTuxedo\nMIDlet-Vendor: DCTuxedo\nMIDlet-Version: 1.0.0\n");
      for (int i = 0; i < jadLines.length; i++)
         out.write(jadLines[i] + "\n");
      out.close();
      org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
            "--appclassloader", "system", "--propertiesjad", jad.getPath(), "DCTuxedo"});
   }

   public static void press(int key) throws Exception {
      call("keyPressed", key);
      Thread.sleep(120);
      call("keyReleased", key);
      Thread.sleep(120);
   }

   public static void type(String keys) throws Exception {
      for (int i = 0; i < keys.length(); i++)
         press(keys.charAt(i));
   }

   private static void call(String name, int key) throws Exception {
      Method m = Canvas.class.getDeclaredMethod(name, new Class[]{int.class});
      m.setAccessible(true);
      m.invoke(Platform.canvas, new Object[]{new Integer(key)});
   }

   /** Waits until DCTuxedo.currentScreen is screen; fails after ms. */
   public static void waitScreen(int screen, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (DCTuxedo.currentScreen != screen) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("screen " + DCTuxedo.currentScreen + ", expected " + screen);
         Thread.sleep(50);
      }
      Thread.sleep(300);
   }

   /** The menu shown on screen 0 (DCTuxedo.panels index), -1 for none. */
   public static int menu() throws Exception {
      return ((Integer) field("menuScreen")).intValue();
   }

   public static Object field(String name) throws Exception {
      java.lang.reflect.Field f = DCTuxedo.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   /** Waits until the menu on screen 0 is menu; fails after ms. */
   public static void waitMenu(int menu, long ms) throws Exception {
      waitScreen(0, ms);
      long end = System.currentTimeMillis() + ms;
      while (menu() != menu) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("menu " + menu() + ", expected " + menu);
         Thread.sleep(50);
      }
      Thread.sleep(300);
   }

   /** Starts the MIDlet and goes through the splash and the sound menu to the main menu (2). */
   public static void toMainMenu(String[] jadLines) throws Exception {
      start(jadLines);
      waitScreen(2, 20000);
      press(FIRE);
      press(FIRE);
      waitMenu(1, 10000);
      press(FIRE);
      waitMenu(2, 10000);
   }
}

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Starts the MIDlet in MicroEmulator's headless host inside the test JVM (one JVM per test class)
 * and drives it through its canvas, as the phone does.
 */
public final class Harness {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   /** The map path from home (61) to level 5: the key that walks onto level i + 1. */
   static final int[] PATH_KEYS = {RIGHT, UP, RIGHT, UP, RIGHT};

   /** A condition polled until it holds. */
   public interface Condition {
      boolean holds() throws Exception;
   }

   /** A URL the MIDlet asks the device to open; throwing refuses it. */
   public interface PlatformRequestListener {
      void requested(String url) throws Exception;
   }

   /** Writes a .jad for DCTuxedo with the extra lines, such as "Tj1Url: http://localhost/a". */
   public static File writeJad(String[] jadLines) throws Exception {
      File jad = File.createTempFile("DCTuxedo", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      out.write("MIDlet-1: DCTuxedo, , DCTuxedo\nMIDlet-Name: DCTuxedo\nMIDlet-Vendor: DCTuxedo\nMIDlet-Version: 1.0.0\n");
      for (int i = 0; i < jadLines.length; i++)
         out.write(jadLines[i] + "\n");
      out.close();
      return jad;
   }

   /** Extra .jad lines, such as "Tj1Url: http://localhost/a"; record stores in memory. */
   public static void start(String[] jadLines) throws Exception {
      start("memory", jadLines);
   }

   /** rms: "memory", or "file" for record stores in files under user.home. */
   public static void start(String rms, String[] jadLines) throws Exception {
      org.microemu.app.Headless.main(new String[]{"--rms", rms, "--resizableDevice", "240", "320",
            "--appclassloader", "system", "--propertiesjad", writeJad(jadLines).getPath(), "DCTuxedo"});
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

   /** Polls condition every 5 ms until it holds; fails with what after ms. */
   public static void waitUntil(String what, long ms, Condition condition) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError(what + " (screen " + DCTuxedo.currentScreen + ")");
         Thread.sleep(5);
      }
   }

   /** Waits until DCTuxedo.currentScreen is screen; fails after ms. */
   public static void waitScreen(int screen, long ms) throws Exception {
      waitUntil("expected screen " + screen, ms, () -> DCTuxedo.currentScreen == screen);
      Thread.sleep(300);
   }

   /** The menu shown on screen 0 (DCTuxedo.panels index), -1 for none. */
   public static int menu() throws Exception {
      return intField("menuScreen");
   }

   /** A private static of DCTuxedo. */
   public static Object field(String name) throws Exception {
      return field(DCTuxedo.class, null, name);
   }

   public static int intField(String name) throws Exception {
      return ((Integer) field(name)).intValue();
   }

   /** A private field of target (a static of owner when target is null). */
   public static Object field(Class owner, Object target, String name) throws Exception {
      Field f = owner.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target);
   }

   /** Menu n of DCTuxedo.panels. */
   public static ListPanel panel(int n) throws Exception {
      return ((ListPanel[]) field("panels"))[n];
   }

   public static Item[] items(ListPanel list) throws Exception {
      return (Item[]) field(ListPanel.class, list, "items");
   }

   /** The text the message box shows. */
   public static String messageBoxText() throws Exception {
      return (String) field(ListPanel.class, field("messagePanel"), "title");
   }

   /** Waits until the menu on screen 0 is menu; fails after ms. */
   public static void waitMenu(int menu, long ms) throws Exception {
      waitScreen(0, ms);
      waitUntil("expected menu " + menu, ms, () -> menu() == menu);
      Thread.sleep(300);
   }

   /** Starts the MIDlet and goes through the splash and the sound menu to the main menu (2). */
   public static void toMainMenu(String[] jadLines) throws Exception {
      toMainMenu("memory", jadLines);
   }

   /** As toMainMenu(jadLines), with record stores rms ("memory" or "file"). */
   public static void toMainMenu(String rms, String[] jadLines) throws Exception {
      start(rms, jadLines);
      splashToMainMenu();
   }

   /** From the splash (screen 2) through the sound menu (1) to the main menu (2). */
   public static void splashToMainMenu() throws Exception {
      waitScreen(2, 20000);
      press(FIRE);
      press(FIRE);
      waitMenu(1, 10000);
      press(FIRE);
      waitMenu(2, 10000);
   }

   /** Moves down menu until row is selected (at most one round) and presses fire. */
   public static void chooseRow(int menu, int row) throws Exception {
      for (int i = 0; i < 20 && panel(menu).getSelected() != row; i++)
         press(DOWN);
      press(FIRE);
   }

   /** Main menu: types the cheat code and closes its page, back on the main menu. */
   public static void turnCheatsOn() throws Exception {
      type("268272842");
      waitMenu(9, 5000);
      press(SOFT_RIGHT);
      waitMenu(2, 5000);
   }

   /** Main menu: Start a new game, through the intro (3) and the map intro (22) to the map (13). */
   public static void newGameToMap() throws Exception {
      chooseRow(2, 2);
      waitScreen(3, 10000);
      press(FIRE);
      waitScreen(22, 10000);
      press(FIRE);
      waitScreen(13, 10000);
   }

   /** Main menu: Options, reset progress, confirmed; back on Options (5). */
   public static void resetProgressInOptions() throws Exception {
      chooseRow(2, 4);
      waitMenu(5, 5000);
      chooseRow(5, 6);
      waitMenu(20, 5000);
      press(SOFT_LEFT);
      waitMenu(5, 5000);
   }

   /** Presses key on the map; waits until the walker stands still on level. */
   public static void walk(int key, int level) throws Exception {
      press(key);
      waitUntil("walker standing on " + level, 10000,
            () -> DCTuxedo.currentLevel == level && intField("walkDirection") == -1);
   }

   /** Walks along the map path (home, 1, 2, ... 5) from the walker's level on to level. */
   public static void walkToLevel(int level) throws Exception {
      for (int l = DCTuxedo.currentLevel == 61 ? 1 : DCTuxedo.currentLevel + 1; l <= level; l++)
         walk(PATH_KEYS[l - 1], l);
   }

   /** Main menu: Start to the map, levels 1 to 4 as cleared (paths to level 5 open), walks to level 5. */
   public static void startGameOnLevelFive() throws Exception {
      chooseRow(2, 2);
      waitScreen(13, 20000);
      for (int l = 1; l <= 4; l++)
         DCTuxedo.levelStates[l] = 2;
      walkToLevel(5);
   }

   /** Enters the level under the walker (through the replay prompt, 21, for a cleared level). */
   public static void enterLevel() throws Exception {
      press(FIRE);
      if (DCTuxedo.currentScreen == 21 || DCTuxedo.levelStates[DCTuxedo.currentLevel] >= 2) {
         waitScreen(21, 5000);
         press(FIRE);
      }
      waitScreen(1001, 20000);
   }

   /** Waits for the second phase (screen 1002) in phase (GameScene.phase; 1 play, 3 results). */
   public static void waitScenePhase(int phase, long ms) throws Exception {
      waitUntil("phase " + phase, ms, () -> DCTuxedo.currentScreen == 1002 && GameScene.phase == phase);
   }

   /** Main menu with cheats on, new game, on the map at home. */
   public static void newGameWithCheatsToMap() throws Exception {
      toMainMenu(new String[0]);
      turnCheatsOn();
      chooseRow(2, 2);
      waitScreen(13, 20000);
   }

   /** From the map: enter the level, end the first phase, wait for play in the second. */
   public static void enterLevelToPhaseTwo() throws Exception {
      enterLevel();
      press('*');
      waitScreen(1002, 20000);
      waitScenePhase(1, 10000);
   }

   /** Puts the ball at x, y (pixels) in state s, at rest, between two frames. */
   public static void putBall(int x, int y, int s) {
      synchronized (DChocMIDlet.lock) {
         GameWorld.ball.x = x << 16;
         GameWorld.ball.y = y << 16;
         GameWorld.velocityX = GameWorld.velocityY = 0;
         GameWorld.ballState = s;
      }
   }

   /** Takes item i with the ball, as a shot passing it does. */
   public static void takeItem(int i) throws Exception {
      putBall(GameWorld.items[i * 4], GameWorld.items[i * 4 + 1], 1);
      waitUntil("item " + i + " taken", 3000, () -> GameWorld.items[i * 4 + 3] == 1);
   }

   /** Ends the shot in flight with no life left: the results page follows. */
   public static void endLastShot() throws Exception {
      synchronized (DChocMIDlet.lock) {
         GameScene.livesLeft = 0;
         GameWorld.ballState = 2;
         GameWorld.bounceCount = 99;
      }
      waitScenePhase(3, 10000);
   }

   /** Map: pause menu (4), quit to the main menu. */
   public static void quitMapToMainMenu() throws Exception {
      press(SOFT_LEFT);
      waitMenu(4, 5000);
      press(SOFT_RIGHT);
      waitMenu(2, 10000);
   }

   /** Level: pause menu (4), quit, confirmed (24), to the main menu. */
   public static void quitLevelToMainMenu() throws Exception {
      press(SOFT_LEFT);
      waitMenu(4, 5000);
      press(SOFT_RIGHT);
      waitMenu(24, 5000);
      press(SOFT_LEFT);
      waitMenu(2, 10000);
   }

   /** Opens the pause menu (4), moves rowsDown and opens the entry, menu. */
   public static void openFromPauseMenu(int rowsDown, int menu) throws Exception {
      press(SOFT_LEFT);
      waitMenu(4, 5000);
      for (int i = 0; i < rowsDown; i++)
         press(DOWN);
      press(FIRE);
      waitMenu(menu, 5000);
   }

   /** Waits for the back command (5) that the payment callback puts up last. */
   public static void waitPaymentAnswer() throws Exception {
      waitUntil("no payment answer", 4000, () -> Platform.softKeys[0] == 5 || Platform.softKeys[1] == 5);
   }

   /**
    * Map, on a level above 4: menu 27, bought with PaymentProvider.answer = 1 until all levels are
    * unlocked (two purchases, one with FeeMode), then back on the map. Leaves answer at -1.
    */
   public static void buyAllLevelsThroughMenu27() throws Exception {
      press(FIRE);
      waitMenu(27, 5000);
      PaymentProvider.answer = 1;
      try {
         for (int i = 0; i < 2 && field("allLevelsUnlocked") != Boolean.TRUE; i++) {
            press(SOFT_LEFT);
            waitUntil("purchase sent", 1000, () -> ((PaymentProvider) field("paymentProvider")).isBusy());
            waitPaymentAnswer();
         }
         waitUntil("all levels unlocked", 4000, () -> field("allLevelsUnlocked") == Boolean.TRUE);
      } finally {
         PaymentProvider.answer = -1;
      }
      press(SOFT_LEFT);
      waitScreen(13, 10000);
   }

   /** Waits up to ms for the MIDlet to ask to end; tells whether it did. */
   public static boolean waitForExit(long ms) throws Exception {
      for (long end = System.currentTimeMillis() + ms; !DChocMIDlet.getInstance().exitRequested && System.currentTimeMillis() < end;)
         Thread.sleep(50);
      return DChocMIDlet.getInstance().exitRequested;
   }

   /** Puts a host in front of MicroEmulator's that tells listener each platformRequest first. */
   public static void interceptPlatformRequests(PlatformRequestListener listener) {
      final MicroEmulator host = MIDletBridge.getMicroEmulator();
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[]{MicroEmulator.class}, (p, m, a) -> {
               if (m.getName().equals("platformRequest"))
                  listener.requested((String) a[0]);
               return m.invoke(host, a);
            }));
   }

   /** A new empty directory, a user.home for file record stores. */
   public static File temporaryUserHome() throws Exception {
      File home = File.createTempFile("home", "");
      home.delete();
      home.mkdir();
      return home;
   }

   /**
    * Runs mainClass's main with arg in a child JVM (its own DCTuxedo statics) with user.home home;
    * returns its output and fails unless it exits with 0.
    */
   public static String runInChildJvm(File home, String mainClass, String arg) throws Exception {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), mainClass, arg).redirectErrorStream(true).start();
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      StringBuffer out = new StringBuffer();
      for (String line; (line = in.readLine()) != null;)
         out.append(line).append('\n');
      if (p.waitFor() != 0)
         throw new AssertionError(mainClass + " " + arg + " exited with " + p.exitValue() + ":\n" + out);
      return out.toString();
   }
}

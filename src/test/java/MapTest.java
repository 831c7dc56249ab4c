import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: the world map, on one started MIDlet (methods in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

   static int level() throws Exception {
      return ((Integer) Harness.field("currentLevel")).intValue();
   }

   /** Presses key on the map; waits until the walker stands still on level. */
   static void walk(int key, int level) throws Exception {
      Harness.press(key);
      long end = System.currentTimeMillis() + 6000;
      while (level() != level || ((Integer) Harness.field("walkDirection")).intValue() != -1) {
         if (System.currentTimeMillis() > end)
            fail("walker on " + level() + ", expected " + level);
         Thread.sleep(50);
      }
   }

   /** Main menu: moves to row and presses fire. */
   static void choose(int row) throws Exception {
      for (int i = 0; i < 15 && MenuTest.panel(2).getSelected() != row; i++)
         Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
   }

   @Test
   public void a_newGameIntroMapIntroMap() throws Exception {
      Harness.toMainMenu(new String[0]);
      choose(2);
      Harness.waitScreen(3, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(22, 10000);
      // a new game has level 1 unopened until the map
      assertEquals(0, DCTuxedo.levelStates[1]);
      Harness.waitScreen(13, 10000);
      assertEquals(1, DCTuxedo.levelStates[1]);
      assertEquals(61, level());
      // the hint in the message box
      java.lang.reflect.Field f = ListPanel.class.getDeclaredField("title");
      f.setAccessible(true);
      assertEquals(Platform.getText(99), f.get(Harness.field("messagePanel")));
      assertTrue(DCTuxedo.messageState != 0);
   }

   /** A neighbour is reached only when this level or the neighbour is cleared. */
   @Test
   public void b_walkByNeighbourRules() throws Exception {
      walk(Harness.UP, 61);
      walk(Harness.RIGHT, 1);
      walk(Harness.UP, 1);
      walk(Harness.LEFT, 61);
      walk(Harness.RIGHT, 1);
   }

   @Test
   public void c_pauseMenuContinueQuit() throws Exception {
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(13, 5000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
      // with progress, Start leads straight to the map, on the level left
      choose(2);
      Harness.waitScreen(13, 10000);
      assertEquals(1, level());
   }

   @Test
   public void d_enterLevelAndQuitFromIt() throws Exception {
      Harness.press(Harness.FIRE);
      Harness.waitScreen(1001, 10000);
      assertFalse(DCTuxedo.levelFlag || DCTuxedo.bonusMode);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(4, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(24, 5000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(2, 10000);
   }

   @Test
   public void e_cheatsClearAndReplay() throws Exception {
      Harness.type("268272842");
      Harness.waitMenu(9, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
      choose(2);
      Harness.waitScreen(13, 10000);
      Harness.press('*');
      Harness.waitScreen(13, 10000);
      assertEquals(4, DCTuxedo.levelStates[1]);
      assertEquals(3, DCTuxedo.starCount);
      // clearing level 1 opened level 2, so up now leads there
      assertEquals(1, DCTuxedo.levelStates[2]);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(21, 5000);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitScreen(13, 5000);
      walk(Harness.UP, 2);
      walk(Harness.DOWN, 1);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(21, 5000);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(1001, 10000);
      assertEquals(1, level());
   }

   /**
    * Arriving on the map saves "g2": the next start brings back level, states and stars; reset
    * progress clears them for the start after. Each start is its own JVM with file record stores.
    */
   @Test
   public void f_progressSurvivesRestartUntilReset() throws Exception {
      java.io.File home = java.io.File.createTempFile("home", "");
      home.delete();
      home.mkdir();
      run(home, "save");
      assertTrue(run(home, "reset").contains("level 1 states 2 3 1 stars 2"));
      assertTrue(run(home, "reset").contains("level 61 states 2 0 0 stars 0"));
   }

   static String run(java.io.File home, String mode) throws Exception {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "MapTest", mode).redirectErrorStream(true).start();
      java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
      StringBuffer out = new StringBuffer();
      for (String line; (line = in.readLine()) != null;)
         out.append(line).append('\n');
      p.waitFor();
      return out.toString();
   }

   /**
    * One start. "save": new game to the map, walk to level 1, which then counts as cleared with two
    * stars (as finishLevel leaves it), quit and Start again to arrive on the map. "reset": prints
    * the progress read at start up, then resets it in Options.
    */
   public static void main(String[] args) throws Exception {
      java.io.File jad = java.io.File.createTempFile("DCTuxedo", ".jad");
      jad.deleteOnExit();
      java.io.FileWriter w = new java.io.FileWriter(jad);
      w.write("MIDlet-1: DCTuxedo, , DCTuxedo\nMIDlet-Name: DCTuxedo\nMIDlet-Vendor: DCTuxedo\nMIDlet-Version: 1.0.0\n");
      w.close();
      org.microemu.app.Headless.main(new String[]{"--rms", "file", "--resizableDevice", "240", "320",
            "--appclassloader", "system", "--propertiesjad", jad.getPath(), "DCTuxedo"});
      Harness.waitScreen(2, 20000);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(1, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(2, 10000);
      if (args[0].equals("save")) {
         choose(2);
         Harness.waitScreen(3, 10000);
         Harness.press(Harness.FIRE);
         Harness.waitScreen(22, 10000);
         Harness.press(Harness.FIRE);
         Harness.waitScreen(13, 10000);
         walk(Harness.RIGHT, 1);
         DCTuxedo.levelStates[1] = 3;
         DCTuxedo.starCount = 2;
         Harness.press(Harness.SOFT_LEFT);
         Harness.waitMenu(4, 5000);
         Harness.press(Harness.SOFT_RIGHT);
         Harness.waitMenu(2, 5000);
         choose(2);
         Harness.waitScreen(13, 10000);
      } else {
         byte[] s = DCTuxedo.levelStates;
         System.out.println("level " + level() + " states " + s[61] + " " + s[1] + " " + s[2] + " stars " + DCTuxedo.starCount);
         MenuTest.open(4, 5);
         for (int i = 0; i < 15 && MenuTest.panel(5).getSelected() != 6; i++)
            Harness.press(Harness.DOWN);
         Harness.press(Harness.FIRE);
         Harness.waitMenu(20, 5000);
         Harness.press(Harness.SOFT_LEFT);
         Harness.waitMenu(5, 5000);
      }
      System.exit(0);
   }
}

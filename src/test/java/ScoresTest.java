import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * High scores (screen 15): a first start (a child JVM) finishes three levels; this JVM is the
 * restart, with the same record stores in files under a temporary user.home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {

   /** Starts the MIDlet with file record stores and goes to the main menu, as Harness.toMainMenu. */
   static void start() throws Exception {
      File jad = File.createTempFile("DCTuxedo", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      out.write("MIDlet-1: DCTuxedo, , DCTuxedo\nMIDlet-Name: DCTuxedo\nMIDlet-Vendor: DCTuxedo\nMIDlet-Version: 1.0.0\n");
      out.close();
      org.microemu.app.Headless.main(new String[]{"--rms", "file", "--resizableDevice", "240", "320",
            "--appclassloader", "system", "--propertiesjad", jad.getPath(), "DCTuxedo"});
      Harness.waitScreen(2, 20000);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(1, 10000);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(2, 10000);
   }

   /** The first start: levels 1..3 finished with best scores 10, 20, 30 (totals 10, 30, 60). */
   public static void main(String[] args) {
      try {
         start();
         synchronized (DChocMIDlet.lock) {
            GameScene.livesLeft = 0;
            for (int level = 1; level <= 3; level++) {
               DCTuxedo.currentLevel = level;
               GameWorld.baseScore = level * 10;
               DCTuxedo.finishLevel(1);
            }
         }
         System.exit(0);
      } catch (Throwable e) {
         e.printStackTrace();
         System.exit(1);
      }
   }

   @BeforeClass
   public static void restart() throws Exception {
      File home = File.createTempFile("home", "");
      home.delete();
      home.mkdir();
      Process p = new ProcessBuilder(new String[]{System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "ScoresTest"}).inheritIO().start();
      assertEquals(0, p.waitFor());
      System.setProperty("user.home", home.getPath());
      start();
   }

   static int[] record() throws Exception {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("hs")));
      int[] s = new int[5];
      for (int i = 0; i < 5; i++)
         s[i] = in.readInt();
      return s;
   }

   @Test
   public void a_pageShowsTopFiveAfterRestartAndBackReturns() throws Exception {
      ListPanel menu = ((ListPanel[]) Harness.field("panels"))[2];
      for (int i = 0; i < 15 && menu.getSelected() != 5; i++)
         Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(15, 5000);
      Field f = ScoreBoard.class.getDeclaredField("currentScreen");
      f.setAccessible(true);
      String[] rows = ((ListPanel) f.get(Harness.field("scoreBoard"))).itemLines[0];
      assertArrayEquals(new String[]{"1. 60 ", "2. 30 ", "3. 10 ", "4. 0 ", "5. 0 "}, rows);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
   }

   @Test
   public void b_tieGoesBelowAndMustBeatFifth() throws Exception {
      ScoreBoard board = (ScoreBoard) Harness.field("scoreBoard");
      assertEquals(3, board.insertScore(0, new int[]{30}, ""));
      assertEquals(5, board.insertScore(0, new int[]{5}, ""));
      assertEquals(-1, board.insertScore(0, new int[]{5}, ""));
      assertArrayEquals(new int[]{60, 30, 30, 10, 5}, record());
   }

   @Test
   public void c_resetProgressClearsScores() throws Exception {
      ListPanel[] panels = (ListPanel[]) Harness.field("panels");
      for (int i = 0; i < 15 && panels[2].getSelected() != 4; i++)
         Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(5, 5000);
      for (int i = 0; i < 15 && panels[5].getSelected() != 6; i++)
         Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(20, 5000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(5, 5000);
      assertArrayEquals(new int[5], record());
   }
}

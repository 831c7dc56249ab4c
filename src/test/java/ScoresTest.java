/*
 * Checks that high scores survive a restart. main runs in a child JVM, finishes three levels and
 * writes file record stores. @BeforeClass then points user.home at the same directory and starts
 * again in this JVM. Tests in name order check the page, the insertion rules and reset. record()
 * reads the stored table.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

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

   /** The first start: levels 1..3 finished with best scores 10, 20, 30 (totals 10, 30, 60). */
   public static void main(String[] args) {
      try {
         Harness.toMainMenu("file", new String[0]);
         // Game statics are changed under the MIDlet lock so the game thread sees no half-set
         // level.
         synchronized (DChocMIDlet.lock) {
            GameScene.livesLeft = 0;
            for (int level = 1; level <= 3; level++) {
               DCTuxedo.currentLevel = level;
               GameWorld.baseScore = level * 10;
               DCTuxedo.finishLevel(1);
            }
         }
         // The exit code tells the parent JVM whether the first start succeeded.
         System.exit(0);
      } catch (Throwable e) {
         e.printStackTrace();
         System.exit(1);
      }
   }

   @BeforeClass
   public static void restart() throws Exception {
      File home = Harness.temporaryUserHome();
      Harness.runInChildJvm(home, "ScoresTest", "first");
      // Set after the child run so this start reads the child's record files.
      System.setProperty("user.home", home.getPath());
      Harness.toMainMenu("file", new String[0]);
   }

   static int[] record() throws Exception {
      // The "hs" record is five big-endian ints, best first.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("hs")));
      int[] s = new int[5];
      for (int i = 0; i < 5; i++)
         s[i] = in.readInt();
      return s;
   }

   @Test
   public void a_pageShowsTopFiveAfterRestartAndBackReturns() throws Exception {
      Harness.chooseRow(2, 5);
      Harness.waitScreen(15, 5000);
      String[] rows = ((ListPanel) Harness.field(ScoreBoard.class, Harness.field("scoreBoard"), "currentScreen")).itemLines[0];
      // Each row is rank, dot, score and a trailing space; empty slots show 0.
      assertArrayEquals(new String[]{"1. 60 ", "2. 30 ", "3. 10 ", "4. 0 ", "5. 0 "}, rows);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
   }

   @Test
   public void b_tieGoesBelowAndMustBeatFifth() throws Exception {
      ScoreBoard board = (ScoreBoard) Harness.field("scoreBoard");
      // A tie with 30 goes below the existing 30, at 1-based position 3, pushing 10 and 0 down.
      assertEquals(3, board.insertScore(0, new int[]{30}, ""));
      assertEquals(5, board.insertScore(0, new int[]{5}, ""));
      // 5 only equals the fifth entry, so it is rejected with -1; a score must beat the fifth.
      assertEquals(-1, board.insertScore(0, new int[]{5}, ""));
      assertArrayEquals(new int[]{60, 30, 30, 10, 5}, record());
   }

   @Test
   public void c_resetProgressClearsScores() throws Exception {
      Harness.resetProgressInOptions();
      assertArrayEquals(new int[5], record());
   }
}

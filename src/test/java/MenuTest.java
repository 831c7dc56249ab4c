/*
 * Tests the main menu (menu 2) and its pages through Harness key presses on one MIDlet that is
 * started once, in a_. The methods run in name order, and each one leaves the MIDlet on the main
 * menu, because the next method starts from there. f_ must run last, because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 2: the main menu and its pages, on one started MIDlet (each test ends on the main menu). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   /** Moves down the main menu to row and opens it; fails after one round. */
   static void open(int row, int menu) throws Exception {
      Harness.chooseRow(2, row);
      Harness.waitMenu(menu, 5000);
   }

   static void back(int menu) throws Exception {
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(menu, 5000);
   }

   @Test
   public void a_startReachesMainMenu() throws Exception {
      // The Tj1Url entry makes confirming exit in f_ lead to the link menu (screen 16) rather than
      // ending at once.
      Harness.toMainMenu(new String[]{"Tj1Url: http://localhost/a"});
      assertEquals(2, Harness.menu());
   }

   @Test
   public void b_upDownMoveFireOpens() throws Exception {
      int first = Harness.panel(2).getSelected();
      Harness.press(Harness.DOWN);
      assertNotEquals(first, Harness.panel(2).getSelected());
      Harness.press(Harness.UP);
      assertEquals(first, Harness.panel(2).getSelected());
      open(4, 5);
      back(2);
   }

   @Test
   public void c_optionsVolumeLeftRight() throws Exception {
      open(4, 5);
      // Options open on row 3, the volume row.
      assertEquals(3, Harness.panel(5).getSelected());
      int v = Platform.getVolume();
      Harness.press(Harness.RIGHT);
      assertEquals(v + 1, Harness.panel(5).getValue(3));
      assertEquals(v + 1, Platform.getVolume());
      // The first LEFT undoes the RIGHT and the second goes one below the start, e.g. v=3 goes to
      // 4, then 3, then 2.
      Harness.press(Harness.LEFT);
      Harness.press(Harness.LEFT);
      assertEquals(v - 1, Platform.getVolume());
      back(2);
   }

   @Test
   public void d_helpPagesAndBack() throws Exception {
      open(8, 10);
      // Fire opens help pages 11 to 15 in turn, back returns to menu 10, and DOWN moves to the
      // next row.
      for (int page = 11; page <= 15; page++) {
         Harness.press(Harness.FIRE);
         Harness.waitMenu(page, 5000);
         back(10);
         Harness.press(Harness.DOWN);
      }
      back(2);
   }

   @Test
   public void e_aboutAndBack() throws Exception {
      open(9, 22);
      back(2);
   }

   @Test
   public void f_exitAsksFirst() throws Exception {
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(3, 5000);
      // Backing out of the exit confirmation (menu 3) must leave exitRequested false.
      back(2);
      assertFalse(DChocMIDlet.getInstance().exitRequested);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(3, 5000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitScreen(16, 5000);
      // The link menu after an exit: its left command ends the MIDlet.
      Harness.press(Harness.SOFT_LEFT);
      assertTrue(Harness.waitForExit(5000));
   }
}

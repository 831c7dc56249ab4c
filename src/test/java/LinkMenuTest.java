import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The link menu (screen 16): entries from Tj1Url..Tj3Url, link command, nolink, failed open. (Its
 * way out after the exit confirmation is MenuTest.f_exitAsksFirst.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkMenuTest {
   /** URLs the device was asked to open; one with "fail" in it the device refuses. */
   static final Vector opened = new Vector();

   @BeforeClass
   public static void start() throws Exception {
      Harness.toMainMenu(new String[]{"Tj1Url: http://localhost/one", "Tj2Url: nolink", "Tj3Url: http://localhost/fail"});
      Harness.interceptPlatformRequests(url -> {
         opened.addElement(url);
         if (url.indexOf("fail") >= 0)
            throw new javax.microedition.io.ConnectionNotFoundException();
      });
   }

   /** Main menu: the link entry (104) is row 6. */
   static void open() throws Exception {
      Harness.chooseRow(2, 6);
      Harness.waitScreen(16, 5000);
   }

   static void softKeys(int left, int right) throws Exception {
      Harness.waitUntil("soft keys " + left + "," + right, 3000, () -> Platform.softKeys[0] == left && Platform.softKeys[1] == right);
   }

   /** The first text row of the form the link menu shows. */
   static String shown() throws Exception {
      return ((ListPanel) Harness.field(MainMenu.class, null, "currentMenu")).itemLines[0][0];
   }

   @Test
   public void a_movesOpensLinkAndBackReturns() throws Exception {
      open();
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.RIGHT);
      assertEquals(3, ChoiceForm.selection);
      Harness.press(Harness.RIGHT);
      assertEquals(1, ChoiceForm.selection);
      Harness.press(Harness.FIRE);
      Harness.waitMenu(2, 5000);
      assertEquals("http://localhost/one", opened.lastElement());
      open();
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(2, 5000);
   }

   @Test
   public void b_nolinkShowsBackFormThenSameEntry() throws Exception {
      open();
      Harness.press(Harness.RIGHT);
      int n = opened.size();
      Harness.press(Harness.FIRE);
      softKeys(1, -1);
      assertEquals(Platform.getText(39), shown());
      assertEquals(n, opened.size());
      Harness.press(Harness.SOFT_LEFT);
      softKeys(5, 34);
      assertEquals(2, ChoiceForm.selection);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(2, 5000);
   }

   @Test
   public void c_failedOpenShowsExitForm() throws Exception {
      open();
      Harness.press(Harness.LEFT);
      Harness.press(Harness.FIRE);
      softKeys(1, -1);
      assertEquals(Platform.getText(147), shown());
      assertEquals("http://localhost/fail", opened.lastElement());
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitMenu(2, 5000);
   }

   /** A .jad without Tj2Url: its entry shows the notice, as nolink does. */
   @Test
   public void d_entryWithoutUrlShowsNotice() throws Exception {
      assertTrue(Harness.runInChildJvm(Harness.temporaryUserHome(), "LinkMenuTest", "gap").contains("NOTICE true"));
   }

   /** A .jad without links, or without Tj1Url: after the exit confirmation the MIDlet ends. */
   @Test
   public void e_quitWithoutLinksOrFirstUrlEnds() throws Exception {
      for (String mode : new String[]{"quit", "quitTj2"})
         assertTrue(mode, Harness.runInChildJvm(Harness.temporaryUserHome(), "LinkMenuTest", mode).contains("EXIT true"));
   }

   /** One start in a child JVM with the .jad of mode ("gap", "quit" or "quitTj2"); prints the outcome. */
   public static void main(String[] args) {
      try {
         run(args[0]);
      } catch (Throwable e) {
         System.out.println(e);
      }
      System.exit(0);
   }

   static void run(String mode) throws Exception {
      if (mode.equals("gap")) {
         Harness.toMainMenu(new String[]{"Tj1Url: http://localhost/one", "Tj3Url: http://localhost/three"});
         open();
         Harness.press(Harness.RIGHT);
         Harness.press(Harness.FIRE);
         softKeys(1, -1);
         System.out.println("NOTICE " + shown().equals(Platform.getText(39)));
      } else {
         Harness.toMainMenu(mode.equals("quit") ? new String[0] : new String[]{"Tj2Url: http://localhost/two"});
         Harness.press(Harness.SOFT_RIGHT);
         Harness.waitMenu(3, 5000);
         Harness.press(Harness.SOFT_LEFT);
         System.out.println("EXIT " + Harness.waitForExit(5000));
      }
   }
}

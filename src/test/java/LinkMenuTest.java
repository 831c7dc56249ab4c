import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The link menu (screen 16): entries from Tj1Url..Tj3Url, link command, nolink, failed open, way out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkMenuTest {
   /** URLs the device was asked to open; one with "fail" in it the device refuses. */
   static final Vector opened = new Vector();

   @BeforeClass
   public static void start() throws Exception {
      Harness.toMainMenu(new String[]{"Tj1Url: http://localhost/one", "Tj2Url: nolink", "Tj3Url: http://localhost/fail"});
      final MicroEmulator host = MIDletBridge.getMicroEmulator();
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[]{MicroEmulator.class}, new InvocationHandler() {
               public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                  if (m.getName().equals("platformRequest")) {
                     opened.addElement(a[0]);
                     if (((String) a[0]).indexOf("fail") >= 0)
                        throw new javax.microedition.io.ConnectionNotFoundException();
                  }
                  return m.invoke(host, a);
               }
            }));
   }

   /** Main menu: the link entry (104) is row 6. */
   static void open() throws Exception {
      ListPanel menu = ((ListPanel[]) Harness.field("panels"))[2];
      for (int i = 0; i < 15 && menu.getSelected() != 6; i++)
         Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitScreen(16, 5000);
   }

   static void softKeys(int left, int right) throws Exception {
      long end = System.currentTimeMillis() + 3000;
      while (Platform.softKeys[0] != left || Platform.softKeys[1] != right) {
         if (System.currentTimeMillis() > end)
            fail("soft keys " + Platform.softKeys[0] + "," + Platform.softKeys[1] + ", expected " + left + "," + right);
         Thread.sleep(50);
      }
   }

   /** The first text row of the form the link menu shows. */
   static String shown() throws Exception {
      java.lang.reflect.Field f = MainMenu.class.getDeclaredField("currentMenu");
      f.setAccessible(true);
      return ((ListPanel) f.get(null)).itemLines[0][0];
   }

   @Test
   public void a_movesOpensLinkAndBackReturns() throws Exception {
      open();
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.RIGHT);
      assertEquals(3, ChoiceForm.textTop);
      Harness.press(Harness.RIGHT);
      assertEquals(1, ChoiceForm.textTop);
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
      assertEquals(2, ChoiceForm.textTop);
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

   @Test
   public void d_fromExitConfirmationBackEndsMidlet() throws Exception {
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(3, 5000);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitScreen(16, 5000);
      Harness.press(Harness.SOFT_LEFT);
      long end = System.currentTimeMillis() + 5000;
      while (!DChocMIDlet.getInstance().exitRequested && System.currentTimeMillis() < end)
         Thread.sleep(50);
      assertTrue(DChocMIDlet.getInstance().exitRequested);
   }
}

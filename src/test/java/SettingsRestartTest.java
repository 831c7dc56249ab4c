import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Issue 2: the volume set in Options is still there after a restart. Each start is its own JVM
 * (DCTuxedo's statics would survive in one), with file record stores under a shared temp user.home.
 */
public class SettingsRestartTest {

   @Test
   public void volumeSurvivesRestart() throws Exception {
      File home = Harness.temporaryUserHome();
      assertTrue(Harness.runInChildJvm(home, "SettingsRestartTest", "2").contains("volume 3"));
      assertTrue(Harness.runInChildJvm(home, "SettingsRestartTest", "0").contains("volume 5"));
   }

   /** One start: main menu, Options, prints the volume, presses right that many times, back. */
   public static void main(String[] args) throws Exception {
      Harness.toMainMenu("file", new String[0]);
      Harness.chooseRow(2, 4);
      Harness.waitMenu(5, 5000);
      System.out.println("volume " + Harness.panel(5).getValue(3));
      for (int i = Integer.parseInt(args[0]); i > 0; i--)
         Harness.press(Harness.RIGHT);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
      System.exit(0);
   }
}

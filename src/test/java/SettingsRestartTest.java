import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Issue 2: the volume set in Options is still there after a restart. Each start is its own JVM
 * (DCTuxedo's statics would survive in one), with file record stores under a shared temp user.home.
 */
public class SettingsRestartTest {

   @Test
   public void volumeSurvivesRestart() throws Exception {
      File home = File.createTempFile("home", "");
      home.delete();
      home.mkdir();
      assertTrue(run(home, "2").contains("volume 3"));
      assertTrue(run(home, "0").contains("volume 5"));
   }

   static String run(File home, String rights) throws Exception {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SettingsRestartTest", rights)
            .redirectErrorStream(true).start();
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      StringBuffer out = new StringBuffer();
      for (String line; (line = in.readLine()) != null;)
         out.append(line).append('\n');
      p.waitFor();
      return out.toString();
   }

   /** One start: main menu, Options, prints the volume, presses right that many times, back. */
   public static void main(String[] args) throws Exception {
      File jad = File.createTempFile("DCTuxedo", ".jad");
      jad.deleteOnExit();
      FileWriter w = new FileWriter(jad);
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
      MenuTest.open(4, 5);
      System.out.println("volume " + MenuTest.panel(5).getValue(3));
      for (int i = Integer.parseInt(args[0]); i > 0; i--)
         Harness.press(Harness.RIGHT);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitMenu(2, 5000);
      System.exit(0);
   }
}

/*
 * Parses the UTF-8 text resource into a fresh id-to-text table, then swaps that table into
 * Platform.texts.
 */
import java.util.Hashtable;

// ======================================================
// Preloader.java — Text table loader
//
// Reads /res/text.txt (UTF-8, one "<id>=<text>" a line)
// into the table Platform.getText answers from.
// ======================================================
public final class Preloader {

    public static void load() throws Exception {
        byte[] data = Platform.read("/res/text.txt");
        Hashtable table = new Hashtable();
        String all = new String(data, "UTF-8");
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0)
                end = all.length();
            String line = all.substring(start, end);
            int eq = line.indexOf('=');
            // Lines without '=' or starting with it are skipped; trim also drops a trailing '\r'.
            if (eq > 0)
                table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1).trim());
            start = end + 1;
        }
        // A missing file or a non-numeric id throws before this point, so the old table stays.
        Platform.texts = table;
    }
}

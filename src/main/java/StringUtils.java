import java.util.Vector;

// ======================================================
// StringUtils.java — String helpers
// ======================================================
public final class StringUtils {

    /** The pieces of text between separators; a trailing empty piece is left out. */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int p;
        while ((p = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, p));
            start = p + separator.length();
        }
        if (start < text.length())
            parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}

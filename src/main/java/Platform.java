import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// ======================================================
// Platform.java — Static services
//
// Resources by id (classpath /res/<id>, images /res/<id>.png,
// texts /res/text.txt), record stores, soft-key commands,
// key translation, volume and app properties.
// ======================================================
public final class Platform {

    public static Canvas canvas;
    static GameScreen prompt;
    /** Texts by Integer id, filled by Preloader.load from /res/text.txt. */
    static Hashtable texts = new Hashtable();
    /** The font of the command bar. */
    static TextPainter font;

    // Commands by id: text id, label set over it, image. softKeys holds the id shown per slot.
    static final int[] cmdTexts = new int[256];
    static final String[] cmdLabels = new String[256];
    static final Image[] cmdImages = new Image[256];
    static final int[] softKeys = {-1, -1};

    static int volume = 3;
    static boolean paused;
    private static boolean saveEnabled = true;

    /** App properties by number: the .jad attribute names. */
    private static final String[] PROPERTIES = {null, null, null, null, null, "Tj1Url", null, "Settings", null, null,
            "Trial-Link", "Trial-Seconds", "Trial-Launches"};

    // ===================== RESOURCES =====================

    public static byte[] getData(int id) {
        return read("/res/" + id);
    }

    /** The bytes of a classpath file, or null. */
    static byte[] read(String path) {
        InputStream in = canvas.getClass().getResourceAsStream(path);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream openResource(int id) {
        byte[] data = getData(id);
        return new DataInputStream(new ByteArrayInputStream(data != null ? data : new byte[0]));
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (Exception e) {
            return Image.createRGBImage(new int[256], 16, 16, true);
        }
    }

    public static String getText(int id) {
        String s = (String) texts.get(new Integer(id));
        return s != null ? s : "";
    }

    /** Puts args[i] in place of each "{i}". */
    public static String formatText(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int p;
            while ((p = text.indexOf(key)) >= 0)
                text = text.substring(0, p) + args[i] + text.substring(p + key.length());
        }
        return text;
    }

    // Nothing is cached: every resource is read when asked for.
    public static void releaseCache(int kind) {
    }

    public static void releaseResources() {
        System.gc();
    }

    public static void finishLoading() {
    }

    // ===================== RECORDS =====================

    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        saveRecord(name, data, 1);
    }

    /** Writes record number id of the store; null data deletes the store. */
    public static void saveRecord(String name, byte[] data, int id) {
        if (!saveEnabled)
            return;
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(name);
                return;
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            while (rs.getNumRecords() < id)
                rs.addRecord(null, 0, 0);
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void setSaveEnabled(boolean enabled) {
        saveEnabled = enabled;
    }

    // ===================== COMMANDS =====================

    public static void defineCommand(int id, int textId, Image image, int kind) {
        cmdTexts[id] = textId;
        cmdLabels[id] = null;
        cmdImages[id] = image;
    }

    /** Shows command id on soft key slot (0 left, 1 right), or on the other slot when that one is taken; id -1 clears the slot. */
    public static void addCommand(int id, int slot) {
        if (id >= 0 && softKeys[slot] >= 0 && softKeys[slot] != id)
            slot = 1 - slot;
        softKeys[slot] = id;
    }

    public static void clearCommands() {
        softKeys[0] = softKeys[1] = -1;
    }

    public static void setCommandLabel(int id, String label, Image image) {
        cmdLabels[id] = label;
        cmdImages[id] = image;
    }

    public static void setCommandImage(int id, String label, Image image) {
        setCommandLabel(id, label, image);
    }

    public static int getCommandBarHeight() {
        return (font != null ? font.getTextHeight() : javax.microedition.lcdui.Font.getDefaultFont().getHeight()) + 4;
    }

    public static int getSoftKeyHeight() {
        return getCommandBarHeight();
    }

    public static void setDefaultFont(TextPainter painter) {
        font = painter;
    }

    // ===================== KEYS =====================

    /** Digits, '*' and '#' stay; arrows and fire become '2', '4', '6', '8' and '5'; others 0. */
    public static int translateKey(int key) {
        if (key >= '0' && key <= '9' || key == '*' || key == '#')
            return key;
        try {
            switch (canvas.getGameAction(key)) {
            case Canvas.UP:
                return '2';
            case Canvas.LEFT:
                return '4';
            case Canvas.RIGHT:
                return '6';
            case Canvas.DOWN:
                return '8';
            case Canvas.FIRE:
                return '5';
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /** Drops the keys not yet delivered. */
    public static void clearKeys() {
        synchronized (DChocMIDlet.queue) {
            for (int i = DChocMIDlet.queue.size() - 1; i >= 0; i--)
                if (((int[]) DChocMIDlet.queue.elementAt(i))[1] >= 0)
                    DChocMIDlet.queue.removeElementAt(i);
        }
    }

    // ===================== SOUND =====================

    /** Volume steps 0 (off) to 5. */
    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int v) {
        volume = v;
    }

    /** Sets the playing track's level to step v (20 per step). */
    public static void applyVolume(int v) {
        if (ScreenTransition.player != null)
            ((VolumeControl) ScreenTransition.player.getControl("VolumeControl")).setLevel(v * 20);
    }

    public static void stopAudio() {
        ScreenTransition.stop(true);
    }

    /** While paused no track plays. */
    public static void setPaused(boolean p) {
        paused = p;
        if (p)
            ScreenTransition.stop(false);
    }

    // ===================== DEVICE =====================

    public static String getProperty(int n) {
        return DChocMIDlet.getInstance().getAppProperty(PROPERTIES[n]);
    }

    public static String getLocale() {
        String s = System.getProperty("microedition.locale");
        return s != null ? s : "";
    }

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    // ===================== FACTORIES =====================

    public static ScoreBoard createScoreBoard() {
        return new ScoreBoard();
    }

    /** The trial prompt, also ticked by the loop. */
    public static GameScreen createPromptScreen() {
        return prompt = new TrialGate();
    }
}

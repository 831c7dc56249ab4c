/*
 * Runs the game as a MIDlet around one full-screen canvas and one loop thread. The constructor
 * installs the canvas as Platform.canvas, and the first startApp starts its thread, which runs
 * until exitRequested is set. Each pass of the loop drains the shared queue of events and keys
 * into onEvent and onKey under lock, calls update with the frame's elapsed ms, then repaints and
 * sleeps. Key callbacks and the pause and resume paths add entries to the queue instead of calling
 * the handlers, so the handlers run on the loop thread. The subclass paint also runs under lock,
 * so it never overlaps update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// ======================================================
// DChocMIDlet.java — MIDlet base
//
// Owns the full-screen canvas and the loop thread: queued
// events and keys go to onEvent / onKey, then update and
// paint. Soft keys arrive as onKey(commandId, 3).
// ======================================================
public abstract class DChocMIDlet extends MIDlet {

    /**
     * Set by the constructor; every static helper below reaches the game through it.
     */
    private static DChocMIDlet instance;
    /** Entries {key, type}; type -1 is an event for onEvent. */
    static final Vector queue = new Vector();
    /**
     * Held around event delivery, update and the subclass paint, so painting never sees a
     * half-updated frame.
     */
    static final Object lock = new Object();
    /**
     * Read at the top of each loop pass; once set, the loop finishes its current pass and then
     * shuts the MIDlet down.
     */
    public boolean exitRequested;
    private int frameTime;
    /**
     * Tells the first startApp apart from a resume after pauseApp.
     */
    private boolean started;

    public DChocMIDlet() {
        instance = this;
        Platform.canvas = new View();
    }

    public static DChocMIDlet getInstance() {
        return instance;
    }

    public abstract ListPanel createScreen();

    public abstract void onEvent(int event);

    public abstract void onKey(int key, int type);

    public abstract void update(int elapsed);

    public abstract void paint(Graphics g);

    public abstract String[][] getScoreCategories();

    public abstract String intToString(int value);

    public abstract void resetTimer();

    /**
     * The first call posts event 2 before starting the thread, so it is the first thing onEvent
     * receives. Later calls are resumes: they unpause and post event 1.
     */
    protected void startApp() {
        if (!started) {
            started = true;
            postEvent(2);
            new Thread((View) Platform.canvas).start();
        } else {
            Platform.setPaused(false);
            postEvent(1);
        }
        Display.getDisplay(this).setCurrent(Platform.canvas);
    }

    protected void pauseApp() {
        Platform.setPaused(true);
        postEvent(0);
    }

    /** Also ends the loop, which then calls notifyDestroyed. */
    protected void destroyApp(boolean unconditional) {
        // The loop calls destroyApp(true) again when it ends, so this body runs twice on that path
        // and must tolerate a second call.
        exitRequested = true;
        ScreenTransition.stop(true);
    }

    public final void postEvent(int event) {
        queue.addElement(new int[]{event, -1});
    }

    /** Length in ms of the current frame. */
    public final int getFrameTime() {
        return frameTime;
    }

    /** Delivers every queued event and key now. */
    public static void pollEvents() {
        // Takes one entry at a time while holding the queue's monitor, which is the same monitor
        // Vector's own methods lock, so the check, read and remove cannot interleave with key
        // callbacks adding entries. The handler is called outside that block, and anything it
        // posts is delivered in this same call.
        int[] e;
        while (true) {
            synchronized (queue) {
                if (queue.isEmpty())
                    return;
                e = (int[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            if (e[1] < 0)
                instance.onEvent(e[0]);
            else
                instance.onKey(e[0], e[1]);
        }
    }

    public static void keepAwake() {
        Display.getDisplay(instance).flashBacklight(1000);
    }

    /**
     * Any exception from platformRequest gives false; the boolean that platformRequest returns is
     * ignored.
     */
    public static boolean openUrl(String url) {
        try {
            instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static final class View extends Canvas implements Runnable {

        View() {
            setFullScreenMode(true);
        }

        public void run() {
            long last = System.currentTimeMillis();
            while (!instance.exitRequested) {
                long now = System.currentTimeMillis();
                // The first pass sees about 0 ms; after that, each value is the gap between the
                // starts of two passes.
                instance.frameTime = (int) (now - last);
                last = now;
                // An exception from a handler or update is printed and the loop goes on to paint
                // and sleep.
                try {
                    synchronized (lock) {
                        pollEvents();
                        instance.update(instance.frameTime);
                        // The trial prompt's time limit counts every frame.
                        if (Platform.prompt != null)
                            Platform.prompt.tick(instance.frameTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                repaint();
                // Blocks until paint has run, so each frame is drawn before the sleep.
                serviceRepaints();
                // Aims for 40 ms per pass and sleeps at least 5 ms. A 30 ms pass sleeps 10 ms; a
                // 38 ms pass sleeps 5 ms, not 2 ms.
                long wait = 40 - (System.currentTimeMillis() - now);
                try {
                    Thread.sleep(wait > 5 ? wait : 5);
                } catch (InterruptedException e) {
                }
            }
            instance.destroyApp(true);
            instance.notifyDestroyed();
        }

        protected void paint(Graphics g) {
            synchronized (lock) {
                instance.paint(g);
            }
            // The command bar: each soft key's label (or image) in its bottom corner.
            if (Platform.font == null)
                return;
            // Resets the clip, because the subclass paint may have left it narrowed.
            g.setClip(0, 0, getWidth(), getHeight());
            int h = Platform.getCommandBarHeight();
            for (int slot = 0; slot < 2; slot++) {
                int id = Platform.softKeys[slot];
                if (id < 0)
                    continue;
                String text = Platform.cmdLabels[id];
                if (text == null || text.length() == 0)
                    text = Platform.getText(Platform.cmdTexts[id]);
                Image img = Platform.cmdImages[id];
                // The box is the label width plus 6, or the image width plus 6 if that is wider.
                // Slot 0 sits at the left edge and slot 1 at the right edge.
                int w = Platform.font.textWidth(text) + 6;
                if (img != null && img.getWidth() + 6 > w)
                    w = img.getWidth() + 6;
                int x = slot == 0 ? 0 : getWidth() - w;
                int y = getHeight() - h;
                g.setColor(0xffffff);
                g.fillRect(x, y, w, h);
                g.setColor(0);
                g.drawRect(x, y, w - 1, h - 1);
                if (img != null)
                    g.drawImage(img, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
                Platform.font.drawText(g, text, x + w / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }

        protected void keyPressed(int key) {
            // -6 and -7 are taken as the left and right soft keys. They are queued as the command
            // id of that slot with type 3, and dropped if the slot is empty. Every other key is
            // queued raw with type 0.
            if (key == -6 || key == -7) {
                int id = Platform.softKeys[key == -6 ? 0 : 1];
                if (id >= 0)
                    queue.addElement(new int[]{id, 3});
                return;
            }
            queue.addElement(new int[]{key, 0});
        }

        protected void keyReleased(int key) {
            // Soft key releases are never queued, matching the press path.
            if (key != -6 && key != -7)
                queue.addElement(new int[]{key, 1});
        }

        protected void showNotify() {
            Platform.setPaused(false);
            instance.postEvent(1);
        }

        protected void hideNotify() {
            Platform.setPaused(true);
            instance.postEvent(0);
        }
    }
}

/*
 * Reads a link, a time limit and a launch limit from properties, and counts launches in the record
 * "pc". Calling update lazily builds three forms (reminder, limit reached, and the one shown after
 * key 4), shows the form chosen by state, and turns its commands into continuing, opening the link
 * or closing the application. handleKey and tick change state from outside, and update opens the
 * matching form on its next call. Continuing frees the forms and starts the timer, and tick moves
 * to the limit form once the accumulated time exceeds the limit.
 */
import javax.microedition.lcdui.Graphics;

// ======================================================
// TrialGate.java — Trial reminder screen
//
// Counts launches against a configured limit and shows a
// reminder screen, optionally with a link command.
// ======================================================
public final class TrialGate implements Runnable, GameScreen {

    // ===================== FIELDS =====================

    private ListPanel   currentForm;
    /**
     * Built on the first update and set to null again once play continues, so a later state change
     * rebuilds them.
     */
    private ListPanel[] forms;
    private String link;
    private int    state;        // index into forms
    /**
     * Only tick adds to this and nothing resets it, so time accumulates across every running
     * period.
     */
    private int    elapsed;
    private int    timeLimit;    // time limit in ms
    /**
     * True only between a continue command and a time-out or key 4; tick counts time only while it
     * is true.
     */
    private boolean running;
    private int    plays;
    private int    maxPlays;     // 0 = unlimited
    private boolean linkEnabled;
    private boolean enabled;
    private boolean expired;

    // ===================== CONSTRUCTOR =====================

    public TrialGate() {
        state = 0;

        // Without property 10 the whole gate is disabled: update returns 2 and the other methods
        // do nothing.
        link = Platform.getProperty(10);
        enabled = link != null;
        linkEnabled = !"nolink".equals(link);

        // Time limit in seconds
        String bs;
        // Seconds converted to milliseconds, for example "30" gives 30000; a non-numeric value
        // throws NumberFormatException out of the constructor.
        if ((bs = Platform.getProperty(11)) != null)
            timeLimit = Integer.parseInt(bs) * 1000;

        // Launch limit (0 = unlimited)
        if ((bs = Platform.getProperty(12)) != null) {
            maxPlays = Integer.parseInt(bs);
            if (maxPlays != 0) {
                // Track launch count
                byte[] data = Platform.loadRecord("pc");
                if (data != null)
                    plays = data[0];
                else
                    data = new byte[1];
                // Counts this launch; with maxPlays 3, the fourth launch makes plays 4 and opens
                // the limit-reached form.
                plays++;
                // The count is stored in one signed byte, so it stops at 127.
                data[0] = (byte) Math.min(plays, 127);
                Platform.saveRecord("pc", data, 1);

                if (plays > maxPlays)
                    state = 1;
            }
        }
    }

    // ===================== INPUT =====================

    public final boolean handleKey(int key) {
        if (!enabled) return false;
        // Key 2 returns to the reminder or the limit form, depending on the launch count; key 4
        // stops the timer and selects form 2.
        if (key == 2) {
            Platform.setPaused(false);
            if (plays > maxPlays)
                state = 1;
            else
                state = 0;
            return true;
        }
        if (key == 4) {
            running = false;
            state = 2;
            return true;
        }
        return false;
    }

    // ===================== GAME LOOP =====================

    public final int update(int key) {
        if (!enabled) return 2;
        // Once the application is closing, update returns 0 and does nothing more, so destroyApp
        // is called only once.
        if (expired) return 0;

        int result = 0;

        // Build trial forms on first entry
        if (forms == null) {
            String screen0 = Platform.getText(-2);
            String status;
            if (maxPlays > 0) {
                // The remaining count includes the current launch: maxPlays 5 with plays 2 shows
                // 4.
                String remainingStr = Platform.formatText(Platform.getText(-2), new String[]{"" + (maxPlays - plays + 1)});
                screen0 = screen0 + "\\n" + remainingStr;
                if (plays <= maxPlays)
                    status = Platform.getText(-2);
                else
                    status = Platform.getText(-2);
            } else {
                status = Platform.getText(-2);
            }
            String screen1;
            String screen2;
            if (linkEnabled) {
                // Command 24 is defined only when a link is available; it is the link softkey on
                // forms 1 and 2.
                Platform.defineCommand(24, 48, null, 0);
                screen1 = status + "\\n" + Platform.getText(-2);
                screen2 = Platform.getText(-2);
            } else {
                screen2 = Platform.getText(-2);
                screen1 = status + "\\n" + screen2;
            }
            forms = new ListPanel[3];
            String h = Platform.getText(-2);

            // 0 — reminder
            forms[0] = DChocMIDlet.getInstance().createScreen();
            forms[0].setLayout(1, 2, 0);
            forms[0].setTitle(h, null, 1);
            forms[0].addItem(1, 1, screen0, null, 0);
            forms[0].setSoftkey(1, 0);
            forms[0].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());

            // 1 — limit reached
            forms[1] = DChocMIDlet.getInstance().createScreen();
            forms[1].setLayout(1, 2, 0);
            forms[1].setTitle(h, null, 1);
            forms[1].addItem(1, 1, screen1, null, 0);
            if (linkEnabled)
                forms[1].setSoftkey(24, 0);
            forms[1].setSoftkey(6, 1);
            forms[1].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());

            // 2 — shown after key event 4
            forms[2] = DChocMIDlet.getInstance().createScreen();
            forms[2].setLayout(1, 2, 0);
            forms[2].setTitle(h, null, 1);
            forms[2].addItem(1, 1, screen2, null, 0);
            if (linkEnabled)
                forms[2].setSoftkey(24, 0);
            // Form 2 offers continuing (5) while launches remain and exiting (6) once they run
            // out.
            if (plays > maxPlays)
                forms[2].setSoftkey(6, 1);
            else
                forms[2].setSoftkey(5, 1);
            forms[2].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        }

        // Run current form
        if (currentForm != null && currentForm == forms[state]) {
            int cmd[];
            if ((cmd = currentForm.update(key)) != null) {
                // Commands 1 and 5 both continue, start the timer and report result 4.
                if (cmd[1] == 1) {
                    // Continue → advance to game
                    running = true;
                    result = 4;
                } else if (cmd[1] == 24) {
                    // Open link, then exit
                    DChocMIDlet.openUrl(link);
                    expired = true;
                } else if (cmd[1] == 5) {
                    // Continue (limit not reached)
                    running = true;
                    result = 4;
                } else if (cmd[1] == 6) {
                    // Exit
                    expired = true;
                }
            }
        } else {
            // Switch to appropriate form
            currentForm = forms[state];
            currentForm.open();
        }

        // Advance to game
        if (result != 0) {
            state = 0;
            Platform.releaseResources();
            currentForm = null;
            forms = null;
        }

        // Exit requested — close app
        if (expired) {
            try {
                DChocMIDlet.getInstance().destroyApp(false);
            } catch (Exception e) {
            }
        }

        return result;
    }

    // ===================== RENDERING =====================

    public final void paint(Graphics g) {
        if (!enabled) return;
        if (currentForm != null)
            currentForm.paintAt(g, 0, 0);
    }

    /**
     * Coordinates are passed to the form's handleKey as its two arguments.
     */
    public final void pointer(int px, int py) {
        if (!enabled || expired) return;
        if (currentForm != null)
            currentForm.handleKey(px, py);
    }

    public final void run() {
    }

    // ===================== TIMER =====================

    public final void tick(int delta) {
        // A time limit of 0 means there is no time limit.
        if (!running) return;
        if (timeLimit == 0) return;

        elapsed += delta;
        // Strictly greater: with a limit of 30000 and ticks of 50, the 600th tick reaches exactly
        // 30000 and the 601st triggers.
        if (elapsed > timeLimit) {
            // Time limit reached → show form 1
            state = 1;
            running = false;
            // Event 5 is posted so that the new form 1 is shown through the normal update path.
            DChocMIDlet.getInstance().postEvent(5);
        }
    }

    // ===================== MISC =====================

    public final String getLabel() {
        // Null signals that there is no gate to list.
        if (!enabled) return null;
        return Platform.getText(-2);
    }
}

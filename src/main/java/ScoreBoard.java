import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

// ======================================================
// ScoreBoard.java — High score display
//
// Shows the top 5 scores for each game category.
// Single-screen if only one category,
// multi-screen menu if multiple categories exist.
// ======================================================
public class ScoreBoard {

    // ===================== FIELDS =====================

    private boolean locked;

    // Screen system
    private ListPanel currentScreen;
    private ListPanel[] screens;
    /**
     * Each score entry holds LAST_VALUE_INDEX + 1 ints, which is one.
     */
    private static final int LAST_VALUE_INDEX = 0;
    private static final int NUM_SCORES = 5;
    private int[] nextStates;
    private static String[][] categoryNames; // displayed in menu
    /**
     * Indexed as [category][rank row][value]. Row 5 is a spare used while shifting and is never
     * saved.
     */
    private static int[][][] scores;

    /**
     * [0] category count, [1] ints per entry, [2] shown category, [3] screen index or -7 to leave,
     * [4] rank from the last insert.
     */
    private static int[] state;

    // Inserts a score into the list of the first category.
    // Returns its 1-based rank, or -1 if it did not place.
    public int insertScore(int slot, int[] entry, String name) {
        // Inserting always works on category 0.
        state[2] = 0;

        int category = 0;
        int scoreIndex = 0;
        int newPosition = NUM_SCORES + 1;

        // entry must not be longer than LAST_VALUE_INDEX + 1, or the copy goes out of bounds.
        int[] inserted = new int[LAST_VALUE_INDEX + 1];
        for (int i = 0; i < entry.length; i++)
            inserted[i] = entry[i];

        // A score must strictly beat fifth place, so a tie does not place.
        if (inserted[scoreIndex] > scores[category][NUM_SCORES - 1][scoreIndex]) {
            for (int i = NUM_SCORES - 1; i >= 0; i--) {
                if (inserted[scoreIndex] > scores[category][i][scoreIndex]) {
                    // Moves row references down one place. Example: inserting 35 into 50, 40, 30,
                    // 20, 10 shifts three rows, stores it at row 2 and returns 6 - 3 = 3.
                    scores[category][i + 1] = scores[category][i];
                    newPosition -= 1;
                    if (i == 0) {
                        scores[category][i] = inserted;
                        break;
                    }
                }
                if (inserted[scoreIndex] <= scores[category][i][scoreIndex]) {
                    scores[category][i + 1] = inserted;
                    break;
                }
            }
            saveScores();
        } else {
            newPosition = -1; // didn't make it to the board
        }

        state[4] = newPosition;
        return state[4];
    }

    public boolean enter(int param) {
        locked = false;

        // locked is always false here, so with a single category the board opens straight on the
        // score screen.
        if (state[0] != 1 && !locked)
            state[3] = 0;
        else
            state[3] = 1;
        return true;
    }

    public int update(int timeDelta) {
        DChocMIDlet.pollEvents();
        int r = 0;

        if (screens == null)
            buildScreens();

        // A new screen is filled and activated on its first frame, and input is handled on later
        // frames.
        if (currentScreen != screens[state[3]]) {
            // First time on this screen — initialize it
            currentScreen = screens[state[3]];
            if (state[3] == 1) { // category score screen
                // With one category there is no list to return to, so back leaves the board.
                if (locked || state[0] <= 1)
                    nextStates[1] = -7; // leave the score board
                else
                    nextStates[1] = 0; // back to category list
                currentScreen.setTitle(categoryNames[state[2]][0],
                        null, 1);
                String s = "";
                for (int i = 1; i <= NUM_SCORES; i++) {
                    s += formatScore(state[2], i);
                    if (i < NUM_SCORES)
                        s += "\\n";
                }
                currentScreen.addItem(0, 1, s, null, -1);
                currentScreen.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
            }
            currentScreen.open();
        } else {
            int[] cmd;
            if ((cmd = currentScreen.update(timeDelta)) != null) {
                // cmd[0] is 0 for a command and 1 for a picked item, and cmd[1] is used as the
                // command or category index.
                if (cmd[0] == 0) {
                    if (cmd[1] == 5) {
                        // Go back to previous screen
                        state[3] = nextStates[state[3]];
                        if (state[3] == -7) { // leave the score board
                            r = 1;
                            currentScreen = null;
                            // Dropping the screens makes the next update rebuild them from the
                            // current categories.
                            screens = null;
                        }
                    }
                } else if (cmd[0] == 1) { // selected a category
                    // Open its high score screen
                    if (state[3] == 0) {
                        state[2] = cmd[1];
                        state[3] = 1;
                    }
                }
            }
        }

        return r;
    }

    public void paint(Graphics g) {
        if (currentScreen != null)
            currentScreen.paintAt(g, 0, 0);
    }

    public void pointer(int key, int type) {
        if (currentScreen != null)
            currentScreen.handleKey(key, type);
    }

    public void reset() {
        // Clears ranks 0 to 4 only. The spare row is left as it is.
        for (int i = 0; i < state[0]; i++) {
            for (int j = 0; j < NUM_SCORES; j++) {
                for (int k = 0; k < state[1]; k++) {
                    scores[i][j][k] = 0;
                }
            }
        }
        saveScores();
    }

    public String getTitle() {
        return Platform.getText(38);
    }

    // ===================== CONSTRUCTORS =====================

    public ScoreBoard() {
        state = new int[5];

        state[0] = DChocMIDlet.getInstance().getScoreCategories().length;
        state[1] = LAST_VALUE_INDEX + 1;
        // The category count is fixed here. Saved records hold 5 × 1 ints per category, so a
        // changed count misaligns them.
        scores = new int[state[0]][NUM_SCORES + 1][state[1]];

        loadScores();
    }

    // Formats one line: rank followed by the score value
    private static String formatScore(int category, int rank) {
        String result;
        // Rank 2 produces "2. " followed by the formatted value and a trailing space.
        result = rank + ". ";

        for (int i = 0; i <= LAST_VALUE_INDEX; i++) {
            result += DChocMIDlet.getInstance().intToString(scores[state[2]][rank - 1][i]);

            if (rank != 0) {
                result += " ";
            }
        }

        return result;
    }

    private static void saveScores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream out = new DataOutputStream(baos);
            // Writes 20 big-endian bytes per category, e.g. 60 bytes for 3 categories, in the same
            // order loadScores reads them.
            for (int i = 0; i < state[0]; i++) {
                for (int j = 0; j < NUM_SCORES; j++) {
                    for (int k = 0; k < state[1]; k++) {
                        out.writeInt(scores[i][j][k]);
                    }
                }
            }

            Platform.saveRecord("hs", baos.toByteArray());
            out.close();
            baos.close();
        } catch (Exception e) {
        }
    }

    private static void loadScores() {
        byte[] data;

        try {
            data = Platform.loadRecord("hs");

            // With no record, every score stays 0. A short record stops reading partway, and only
            // the entries already read are kept.
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bais);
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < NUM_SCORES; j++) {
                        for (int k = 0; k < state[1]; k++) {
                            scores[i][j][k] = in.readInt();
                        }
                    }
                }
                in.close();
                bais.close();
            }

        } catch (Exception e) {
        }
    }

    // ===================== SCREEN BUILDER =====================

    public void buildScreens() {
        categoryNames = DChocMIDlet.getInstance().getScoreCategories();

        screens = new ListPanel[2];
        nextStates = new int[2];

        // ───── CATEGORY LIST (screens[0]) ─────
        // Only shown when there are multiple categories
        if (state[0] != 1) {
            screens[0] = DChocMIDlet.getInstance().createScreen();
            nextStates[0] = -7; // back → leave the score board
            screens[0].setLayout(0, state[0], 0);
            screens[0].setTitle(Platform.getText(38),
                    null, 1);
            for (int i = 0; i < state[0]; i++)
                screens[0].addItem(i, 0, categoryNames[i][0],
                        null, i);
            screens[0].setSoftkey(0, 0);
            screens[0].setSoftkey(5, 1);
            screens[0].setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
        }

        // ───── CATEGORY SCORE SCREEN (screens[1]) ─────
        // Shows all top scores for one category
        screens[1] = DChocMIDlet.getInstance().createScreen();
        // The title and text are filled in by update each time this screen opens.
        screens[1].setLayout(1, 1, 0);
        screens[1].setSoftkey(5, 1);
    }
}

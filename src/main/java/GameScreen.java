import javax.microedition.lcdui.Graphics;

// ======================================================
// GameScreen.java — Screen contract
//
// Interface for game screens: input, update, render.
// ======================================================
public interface GameScreen {

    boolean handleKey(int key);

    /**
     * Returns a status code. TrialGate returns 2 when disabled and 4 to start the game.
     */
    int update(int timeDelta);

    void paint(Graphics g);

    void pointer(int px, int py);

    void tick(int timeDelta);

    String getLabel();
}

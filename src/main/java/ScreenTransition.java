import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// ======================================================
// ScreenTransition.java — Music player
//
// Plays one resource track at a time through
// javax.microedition.media, at Platform's volume. A track
// with no resource file plays silence.
// ======================================================
public final class ScreenTransition {

    static Player player;
    private static int track;
    private static boolean playing;

    /**
     * Starts track id (loops -1 plays it endlessly). An endless track that is already playing
     * goes on unless restart is set. False when sound is off or the track cannot play.
     */
    public static boolean play(int id, int loops, boolean restart) {
        if (Platform.volume == 0 || Platform.paused)
            return false;
        if (playing && id == track && loops < 0 && !restart)
            return true;
        stop(id != track);
        try {
            byte[] data;
            if (player == null && (data = Platform.getData(id)) != null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                player.realize();
            }
            track = id;
            if (player != null) {
                player.setLoopCount(loops);
                Platform.applyVolume(Platform.volume);
                player.start();
            }
            playing = true;
            return true;
        } catch (Exception e) {
            stop(true);
            return false;
        }
    }

    /** Stops the track; close also frees the player. */
    public static void stop(boolean close) {
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            if (close)
                player.close();
        }
        if (close) {
            player = null;
            track = 0;
        }
    }
}

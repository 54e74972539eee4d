package unnamed;

import javax.microedition.media.Player;

// The music player that AudioPlayer started, paused while the phone hides the game
public final class Music {
    public static boolean playing;
    static Player player;

    public static void pause(boolean p) {
        // The flag follows the request even when there is no player.
        playing = !p;
        if (player == null) return;
        // A failing stop or start is ignored.
        try {
            if (p) player.stop();
            else player.start();
        } catch (Exception e) {
        }
    }
}

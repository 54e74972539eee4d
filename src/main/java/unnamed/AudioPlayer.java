/*
 * Music files (.mid) stop everything playing and are remembered in track and looping so resume can
 * restart them later. Any other file is a sound effect that replaces only the previous effect. A
 * file that fails to open or play is dropped silently.
 */
package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the .mid music and the .wav sounds of the JAR through the phone's media API
public final class AudioPlayer {
    public String track;
    public boolean looping;
    private Player sound;

    public void play(String file, boolean loop, int mode) {
        boolean music = file.endsWith(".mid");
        if (music) {
            // stop closes both players, so starting music also cuts the current effect and clears
            // Music.playing, which is set again just below.
            stop();
            track = file;
            looping = loop;
            Music.playing = true;
        } else {
            close(sound);
        }
        Player player = null;
        try {
            InputStream in = AudioPlayer.class.getResourceAsStream("/" + file);
            player = Manager.createPlayer(in, music ? "audio/midi" : "audio/x-wav");
            // A loop count of -1 repeats without end.
            if (loop) player.setLoopCount(-1);
            if (music) Music.player = player;
            else sound = player;
            player.start();
        } catch (Exception e) {
            // a phone without sound plays nothing
        }
    }

    /**
     * Restarts a remembered track, for example with play(track, looping, ...); it does nothing
     * when the file is null.
     */
    public void resume(String file, boolean loop, int mode) {
        if (file != null) play(file, loop, mode);
    }

    public void stop() {
        close(Music.player);
        close(sound);
        Music.player = null;
        sound = null;
        Music.playing = false;
    }

    private static void close(Player player) {
        try {
            if (player != null) player.close();
        } catch (Exception e) {
        }
    }
}

/*
 * Plays MIDI sound resources one at a time while sound is switched on. play stops the current
 * sound, then builds a player for the id on first use and keeps it for later plays. stopAll and
 * releaseSounds work on the same current player and cache under the class lock. Any failure inside
 * play, including an id outside the 81 slots, leaves the game silent instead of throwing.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {
    private static boolean soundOn = false;
    // Players by sound resource id, built on first play from the loaded resource.
    private static Player[] players = new Player[81];
    private static Player current = null;

    public static void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stopAll();
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static synchronized void play(int soundId, int loops) {
        if (!soundOn) {
            return;
        }
        stopAll();
        try {
            Player player = players[soundId];
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream((byte[]) Resources.readResource(soundId)), "audio/midi");
                player.realize();
                player.prefetch();
                players[soundId] = player;
            }
            // The loop count may only be set while the player is not started.
            player.setLoopCount(loops);
            // A cached player keeps its position from its last play, so it is rewound to start
            // from the beginning.
            player.setMediaTime(0);
            player.start();
            current = player;
        } catch (Exception e) {
            // No audio device answered: stay silent.
        }
    }

    public static synchronized void stopAll() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception e) {
            }
            // This is cleared even when stop fails, so the next call does not stop that player
            // again.
            current = null;
        }
    }

    public static synchronized void releaseSounds() {
        stopAll();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}

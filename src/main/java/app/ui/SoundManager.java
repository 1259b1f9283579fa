/*
 * Holds MIDI tunes as byte arrays, numbered in load order, and plays one at a time through a
 * single Player shared by the one lazily created instance.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    private static SoundManager instance;
    private final Vector sounds = new Vector();
    public Player player;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final int load(String name) {
        sounds.addElement(ResourceLoader.getInstance().readFile(name));
        // Ids are Vector indexes, assigned from 0 in load order and never reused.
        return sounds.size() - 1;
    }

    public final void play(int id, boolean loop) {
        // Stopping the current tune first keeps at most one player alive.
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sounds.elementAt(id)), "audio/midi");
            // A loop count of -1 repeats the tune until stop is called.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // no player on this phone: the game goes on silently
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // the tune had already ended
            }
            // close releases the player's resources and runs even when stop failed.
            player.close();
            player = null;
        }
    }
}

/*
 * play builds a player from the resolved resource path, realizes and prefetches it, registers it,
 * then starts it. stopAll stops and closes each registered player and empties the list. Any
 * exception in play is swallowed, so a failed start plays nothing.
 */
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * Plays MIDI resources in a loop at AudioManager.musicVolume and keeps every player it starts, so
 * that stopAll can end them.
 */
public final class Sound {
    static final Vector players = new Vector();

    public static void play(String name) {
        try {
            Player player = Manager.createPlayer(Sound.class.getResourceAsStream(ImageTools.resolvePath(name)), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(AudioManager.musicVolume);
            }
            // The player is registered before start, so a player whose start throws is still
            // closed by stopAll.
            players.addElement(player);
            player.start();
        } catch (Exception ex) {
        }
    }

    public static void stopAll() {
        for (int i = 0; i < players.size(); i++) {
            Player player = (Player) players.elementAt(i);
            // A failing stop is ignored so that close and the clearing of the list still run.
            try {
                player.stop();
            } catch (Exception ex) {
            }
            player.close();
        }
        players.removeAllElements();
    }
}

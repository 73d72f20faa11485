/*
 * Plays a named MIDI resource through an MMAPI Player and tracks the active instance in the shared
 * soundPlayer slot of its GameCanvas2. play stops whatever holds the slot, builds a fresh player
 * from the resource bytes and claims the slot. replay rebuilds the player with the stored loop
 * count. release and stopAndDetach both stop and close the player, but only stopAndDetach empties
 * the slot.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {

    protected Player player;
    private GameCanvas2 soundManager;
    private BinaryResource resource;
    private int loops;


    protected MidiPlayer(GameCanvas2 soundManager, String name) {
        this.soundManager = soundManager;
        // A null result makes isMissing true, and play and replay then fail inside their outer
        // catch and start nothing.
        resource = this.soundManager.findEntry(name);
    }

    public boolean isMissing() {
        return resource == null;
    }

    public void play(int loops) {
        try {

            this.loops = loops;

            if (soundManager.soundPlayer != null) {
                soundManager.soundPlayer.stopAndDetach();
            }

            player = Manager.createPlayer(new ByteArrayInputStream(resource.data, 0, resource.getLength()), "audio/midi");
            try {
                player.realize();
            } catch (Exception ex) {
            }

            // Each preparation step has its own catch, so a failure in one still lets the later
            // steps and start run.
            try {
                player.setLoopCount(loops);
            } catch (Exception ex) {
            }
            try {
                player.prefetch();
            } catch (Exception ex) {
            }
            try {
                player.setMediaTime(0);
            } catch (Exception ex) {
            }

            player.start();

            // The slot is set only after start returns, so a failed start leaves it empty after
            // the earlier stopAndDetach.
            soundManager.soundPlayer = this;

        } catch (Throwable t) {
        }
    }

    public void replay() {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(resource.data, 0, resource.getLength()), "audio/midi");
            try {
                player.realize();
            } catch (Exception ex) {
            }

            try {
                player.setLoopCount(loops);
            } catch (Exception ex) {
            }
            try {
                player.prefetch();
            } catch (Exception ex) {
            }
            try {
                player.setMediaTime(0);
            } catch (Exception ex) {
            }

            player.start();
            soundManager.soundPlayer = this;

        } catch (Throwable t) {
        }
    }

    public void release() {
        try {
            player.stop();
            player.close();
            player = null;
        } catch (Throwable t) {
        }
    }

    public void stopAndDetach() {
        try {
            // The slot is cleared first so it is emptied even when player is already null and the
            // stop call throws.
            soundManager.soundPlayer = null;
            player.stop();
            player.close();
            player = null;
        } catch (Throwable t) {
        }
    }


}

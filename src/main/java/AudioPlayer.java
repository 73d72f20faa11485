import javax.microedition.media.Player;

/**
 * Simple audio helper holding a media Player.
 */
public class AudioPlayer {
    protected Player player;
    private GameCanvas2 owner;

    /**
     * Stop playback and release any allocated resources for the managed Player.
     */
    public void closePlayer() {
        // Separate try blocks let close() run even if stop() throws; both clear the owner's
        // musicPlayer reference.
        try {
            player.stop();
            owner.musicPlayer = null;
        } catch (Exception e) {
        }

        try {
            player.close();
            owner.musicPlayer = null;
        } catch (Exception e) {
        }

        this.player = null;
    }

}

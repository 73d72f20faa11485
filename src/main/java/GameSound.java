/**
 * Sound effects (ids 6002-6016, entries S6002... of the pack) and the sound switch, which also
 * starts and stops the music MS01. Effects are heard only while sound is on.
 */
public class GameSound {
    private static GameSound instance;
    private GameScreen state;
    private MidiPlayer[] effects = new MidiPlayer[15];

    private GameSound(GameScreen state) {
        this.state = state;
    }

    public static GameSound getInstance(GameScreen state) {
        if (instance == null) {
            instance = new GameSound(state);
        }
        return instance;
    }

    public void play(int id) {
        if (!state.canvas.musicEnabled || id < 6002 || id > 6016) {
            return;
        }
        if (effects[id - 6002] == null) {
            effects[id - 6002] = state.canvas.loadSound("S" + id);
        }
        if (effects[id - 6002] != null) {
            effects[id - 6002].play(1);
        }
    }

    /** Turns sound on or off, keeps the choice, and starts the music (when music is true) or stops it. */
    public void setEnabled(boolean on, boolean music) {
        state.canvas.musicEnabled = on;
        state.canvas.setExtra(11, on ? 1 : 0);
        state.canvas.saveRecords();
        if (on && music) {
            state.canvas.playSound(0);
        } else {
            state.canvas.stopSound();
        }
    }
}

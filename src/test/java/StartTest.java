/*
 * Starts the game from scratch and checks the canvas state sequence up to the game screen, the
 * English language list, and that exactly one saved record exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashAndLoadingToTheGameScreen() throws Exception {
        Emulator.launch();
        GameCanvas canvas = Emulator.canvas();
        StringBuffer seen = new StringBuffer();
        int[] last = { -1 };
        // Records each change of canvas.state in order; the hook returns false once state 11 is
        // reached.
        Emulator.everyFrame(() -> {
            if (canvas.state != last[0]) {
                last[0] = canvas.state;
                seen.append(last[0]).append(' ');
            }
            return canvas.state != 11;
        });
        Emulator.waitFor("the game screen", () -> canvas.state == 11);
        // The expected sequence is an optional 0, then 1, 2, 4 and 11.
        assertTrue("states " + seen, seen.toString().matches("(0 )?1 2 4 11 "));
        Emulator.waitFor("the language list", () -> canvas.menu != null && canvas.menu.vars[146] == 20);
        assertNotNull(canvas.menu.painter);
        assertEquals("Free play", canvas.getText(IdRemapper.remapPrimary(244)));
        // With createIfNecessary false, the open throws if the store was never created, so this
        // also proves that the store exists.
        RecordStore store = RecordStore.openRecordStore("citybuild", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}

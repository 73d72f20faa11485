import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenuTest {
    private static void select(int item) {
        while (Emulator.screen().cycleTable[Emulator.screen().vars[95]][1] != item) {
            Emulator.press(Emulator.RIGHT);
        }
    }

    @Test
    public void menusLanguageOptionsScoresAndExit() throws Exception {
        Emulator.launch();
        GameCanvas canvas = Emulator.canvas();
        Emulator.waitFor("the language list", () -> Emulator.screen() != null && Emulator.screen().vars[146] == 20);
        Emulator.frames(5);
        // first start: the language list; French reloads the texts and is kept
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        GameScreen screen = Emulator.screen();
        assertEquals("Partie libre", screen.text(244));
        assertEquals(1, canvas.getExtra(1));
        assertEquals(1, canvas.getExtra(2));
        assertEquals(1, screen.pendingCount);
        Emulator.press(Emulator.FIRE);
        assertTrue(canvas.musicEnabled);
        assertEquals(1, canvas.getExtra(11));
        Emulator.restart();
        screen = Emulator.screen();
        canvas = Emulator.canvas();
        assertEquals("the next start skips the language list", 12, screen.vars[146]);
        assertEquals("Partie libre", screen.text(244));
        assertTrue("sound stays on", canvas.musicEnabled);

        // main menu: arrows move, fire enters, the right soft key goes back to the parent row
        Emulator.press(Emulator.FIRE);
        assertEquals(15, screen.vars[146]);
        Emulator.press(Emulator.LEFT);
        assertEquals("wraps to the last item", screen.vars[10] - 1, screen.cycleTable[screen.vars[95]][1]);
        select(2);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("options", 5, screen.pendingCount);
        Emulator.press(Emulator.FIRE);
        assertFalse("sound off", canvas.musicEnabled);
        assertEquals(-1, canvas.playingIndex);
        assertEquals(0, canvas.getExtra(11));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("language list in the options", 7, screen.pendingCount);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals("back to the options", 5, screen.pendingCount);
        assertEquals("Free play", screen.text(244));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, screen.pendingCount);

        // help: a text page scrolling with up and down
        select(3);
        Emulator.press(Emulator.FIRE);
        assertEquals(267, screen.vars[193]);
        assertTrue(screen.vars[43] > screen.vars[25]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, screen.vars[143]);
        Emulator.press(Emulator.UP);
        assertEquals(0, screen.vars[143]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, screen.pendingCount);

        // level scores: the list and their total
        for (int i = 0; i < 10; i++) {
            screen.scores[i] = 100 + i;
        }
        select(4);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertEquals(1045, screen.vars[148]);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, screen.vars[86]);
        Emulator.press(Emulator.SOFT_RIGHT);

        // the demo's Buy item opens the buy screen; Back returns to the menu
        assertTrue(canvas.demoMode);
        select(6);
        Emulator.press(Emulator.FIRE);
        assertEquals(70, canvas.state);
        assertEquals(8, canvas.variant);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu again", () -> Emulator.canvas().state == 11 && Emulator.screen().vars[146] == 15);

        // interrupted and shown again: the same menu row
        select(2);
        Emulator.press(Emulator.FIRE);
        Display.getDisplay(Emulator.midlet).setCurrent(new Form("call"));
        Emulator.midlet.pauseApp();
        Emulator.frames(2);
        Emulator.midlet.startApp();
        Emulator.waitFor("shown again", () -> !Emulator.canvas().paused);
        Emulator.frames(2);
        assertEquals(5, screen.pendingCount);
        Emulator.press(Emulator.SOFT_RIGHT);

        // exit: the quit question, the thank-you page (Buy on the right in the demo), the exit screen
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(9, screen.pendingCount);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, screen.pendingCount);
        assertEquals(1003, screen.vars[36]);
        Emulator.press(Emulator.FIRE);
        assertEquals(69, Emulator.canvas().state);
        Emulator.waitFor("the exit", () -> Emulator.canvas().exiting);
    }
}



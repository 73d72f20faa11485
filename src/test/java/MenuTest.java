/*
 * Walks the menus through emulated key presses: the language choice at first start and its
 * persistence, navigation, help scrolling, the sound switch, score totals, resuming after an
 * interruption and the demo's buy and exit screens. The tests share the static screen and run in
 * name order. Each one ends on the main list (menuRow 0) for the next, and play7 runs before
 * play8. The two restarts replace screen with the new instance. rules checks Controller and
 * SoundManager directly between frames and then restores the main menu set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen screen;

    /**
     * The current menu row is taken from cycleTable at index vars[95]; its element 1 holds the
     * selected value.
     */
    static short[] row() {
        return screen.cycleTable[screen.vars[95]];
    }

    /**
     * Presses RIGHT until the row's value equals item, at most 9 times, then asserts it got there,
     * so an item that takes more steps fails the test.
     */
    static void select(int item) {
        for (int i = 0; i < 9 && row()[1] != item; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(item, row()[1]);
    }

    @Test
    public void play1TheLanguageChosenAtTheFirstStartIsKept() throws Exception {
        Emulator.launch();
        // A vars[146] value of 20 marks the language list; screen() can still be null while the
        // game starts.
        Emulator.waitFor("the language list", () -> Emulator.screen() != null && Emulator.screen().vars[146] == 20);
        Emulator.frames(5);
        // RIGHT then FIRE picks the second language, which stores 1 in extra 2 and switches text
        // 244 to French.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        screen = Emulator.screen();
        assertEquals("Partie libre", screen.text(244));
        assertEquals(1, Emulator.canvas().getExtra(1));
        assertEquals(1, Emulator.canvas().getExtra(2));
        assertEquals("the sound question", 1, screen.menuRow);
        Emulator.press(Emulator.FIRE);
        // After the restart the saved choice must skip straight to the title state 12 and keep the
        // same language.
        Emulator.restart();
        screen = Emulator.screen();
        assertEquals("the next start skips the language list", 12, screen.vars[146]);
        assertEquals("Partie libre", screen.text(244));
        Emulator.press(Emulator.FIRE);
        // Options are item 2; inside them RIGHT and FIRE open the language list (row 7), and LEFT
        // and FIRE choose the first language, which sets extra 2 back to 0.
        select(2);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("the language list of the options", 7, screen.menuRow);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertEquals("back to the options", 5, screen.menuRow);
        assertEquals("Free play", screen.text(244));
        assertEquals(0, Emulator.canvas().getExtra(2));
        // Returns to the main list that play2 expects.
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void play2ArrowsMoveFireEntersBackGoesUp() {
        assertEquals(15, screen.vars[146]);
        assertEquals(0, screen.menuRow);
        select(0);
        // RIGHT moves the selected value from 0 to 1 on the same row.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, row()[1]);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals("campaign: with less than 3 levels, the quick start", 2, screen.menuRow);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, screen.menuRow);
        // Back on the main list asks whether to quit (row 9), and FIRE there answers no.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals("back on the main list: quit?", 9, screen.menuRow);
        Emulator.press(Emulator.FIRE);
        assertEquals("no", 0, screen.menuRow);
    }

    @Test
    public void play3HelpScrollsWithUpAndDown() {
        select(3);
        Emulator.press(Emulator.FIRE);
        // Help shows text 267, and vars[43] must exceed vars[25] so that DOWN and UP can move the
        // scroll position vars[143].
        assertEquals(267, screen.vars[193]);
        assertTrue(screen.vars[43] > screen.vars[25]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, screen.vars[143]);
        Emulator.press(Emulator.UP);
        assertEquals(0, screen.vars[143]);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, screen.menuRow);
    }

    @Test
    public void play4SoundIsSwitchedAndKept() throws Exception {
        assertTrue(Emulator.canvas().musicEnabled);
        select(2);
        // Item 0 of the options toggles music; switching it off must also stop playback, shown by
        // playingIndex -1.
        Emulator.press(Emulator.FIRE);
        select(0);
        Emulator.press(Emulator.FIRE);
        assertFalse(Emulator.canvas().musicEnabled);
        Emulator.waitFor("the music to stop", () -> Emulator.canvas().playingIndex == -1);
        assertEquals(262, row()[2]);
        // The setting must survive a restart; the second toggle turns music back on and track 0
        // plays.
        Emulator.restart();
        screen = Emulator.screen();
        assertFalse("kept across a restart", Emulator.canvas().musicEnabled);
        Emulator.press(Emulator.FIRE);
        select(2);
        Emulator.press(Emulator.FIRE);
        select(0);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.canvas().musicEnabled);
        Emulator.waitFor("the music", () -> Emulator.canvas().playingIndex == 0);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void play5LevelScoresAndTheirTotal() {
        // Scores of 100 to 109 sum to 1000 + 45 = 1045, the total expected in vars[148].
        for (int i = 0; i < 10; i++) {
            screen.scores[i] = 100 + i;
        }
        select(4);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(2);
        assertEquals(1045, screen.vars[148]);
        assertEquals("all ten levels fit", 10, screen.vars[108]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, screen.menuRow);
    }

    @Test
    public void play6AfterAnInterruptionTheSameMenuResumes() {
        select(2);
        Emulator.press(Emulator.FIRE);
        // Swapping the displayable and cycling pauseApp and startApp acts like an incoming call;
        // the options row 5 must still be shown after resuming.
        Display.getDisplay(Emulator.midlet).setCurrent(new Form("call"));
        Emulator.midlet.pauseApp();
        Emulator.frames(2);
        Emulator.midlet.startApp();
        Emulator.waitFor("shown again", () -> !Emulator.canvas().paused);
        Emulator.frames(2);
        assertEquals(5, screen.menuRow);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, screen.menuRow);
    }

    @Test
    public void play8TheDemoOffersToBuyAndExits() {
        // The demo offers a buy screen at item 6, shown as canvas state 70 with variant 8.
        assertTrue(Emulator.canvas().demoMode);
        select(6);
        Emulator.press(Emulator.FIRE);
        assertEquals("the buy screen", 70, Emulator.canvas().state);
        assertEquals(8, Emulator.canvas().variant);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu again", () -> Emulator.canvas().state == 11 && screen.vars[146] == 15);
        // From the quit question (row 9, as in play2), RIGHT and FIRE lead to the thank-you row 4,
        // where vars[36] is 1003 in the demo; FIRE there exits through state 69.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("the thank-you page", 4, screen.menuRow);
        assertEquals("Buy on the right in the demo", 1003, screen.vars[36]);
        Emulator.press(Emulator.FIRE);
        assertEquals("the exit screen", 69, Emulator.canvas().state);
        Emulator.waitFor("the exit", () -> Emulator.canvas().exiting);
    }

    @Test
    public void play7RulesOfTheMenuRows() {
        Emulator.betweenFrames(() -> rules());
    }

    /**
     * Forces menu state 15 and set 1, then drives Controller directly to check the value rules,
     * and finally restores state 15 and set 1 so play8 starts from the main menu.
     */
    static void rules() {
        Controller control = Controller.getInstance(screen);
        SoundManager menus = SoundManager.getInstance(screen);
        screen.vars[146] = 15;
        menus.selectMenuSet(1);
        menus.play(0);
        // From value 0, a step of -1 wraps to vars[10] - 1 and +1 wraps back to 0.
        row()[1] = 0;
        control.adjustValue(row(), -1, 0);
        assertEquals("wraps backwards", screen.vars[10] - 1, row()[1]);
        control.adjustValue(row(), 1, 0);
        assertEquals("wraps forwards", 0, row()[1]);
        // With 3 levels unlocked the selector opens at 3. stepValue takes 3 + 1 round to 1 and
        // resets cursorY to 0, and 1 - 1 goes back to 3, so the range runs from 1 to the unlocked
        // count.
        screen.vars[142] = 3;
        menus.play(1);
        assertEquals("the level selector starts at the last level unlocked", 3, row()[1]);
        control.stepValue(row(), 1, 0);
        assertEquals(1, row()[1]);
        assertEquals(0, screen.cursorY);
        control.stepValue(row(), -1, 0);
        assertEquals(3, row()[1]);
        control.handleBack();
        assertEquals("parent row", 0, screen.menuRow);
        // The pause set (state 9, set 2) hides item 1, so +1 from 0 lands on 2.
        screen.vars[146] = 9;
        menus.selectMenuSet(2);
        menus.play(0);
        row()[1] = 0;
        control.adjustValue(row(), 1, 0);
        assertEquals("the pause list skips its hidden item", 2, row()[1]);
        // On the root row, back clears flags[21] instead of moving to a parent row.
        screen.flags[21] = true;
        control.handleBack();
        assertFalse("back on the root row leaves the menu", screen.flags[21]);
        screen.vars[146] = 20;
        control.handleBack();
        assertEquals("back on the sound question goes to the title", 12, screen.vars[146]);
        screen.vars[146] = 15;
        menus.selectMenuSet(1);
        menus.play(0);
    }
}



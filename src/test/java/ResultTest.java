/*
 * Plays levels to a win or a loss and checks where the result screen leads: the demo's buy screen,
 * the menu after free play, unlocking and saving in the full game, and the campaign's end after
 * the last level. win and lose push the state between frames and then expect result state 14. The
 * tests share the static screen and run in name order, so each leaves either the menu or a running
 * level for the next. The rules tests check the advisor messages, the score formula and the unlock
 * arithmetic directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultTest {
    static GameScreen screen;

    /** The city reaches its target: the week's check ends the level. */
    static void win() {
        Emulator.betweenFrames(() -> {
            screen.flags[40] = false;
            screen.messageCount = 0;
            // With the population vars[224] set to the target vars[85], a single tick must end the
            // level.
            screen.vars[224] = screen.vars[85];
            MapController.getInstance(screen).tick(5000);
        });
        Emulator.waitFor("the result screen", () -> screen.vars[146] == 14);
    }

    /** Deep debt for 32 weeks ends the level. */
    static void lose() {
        Emulator.betweenFrames(() -> {
            // Funds are forced to -5000 before every tick because the tick itself changes them. 34
            // weeks leave room beyond the 32 the rule needs, and the loop stops as soon as the
            // state leaves 9.
            for (int week = 0; week < 34 && screen.vars[146] == 9; week++) {
                screen.funds = -5000;
                MapController.getInstance(screen).tick(5000);
                screen.updateCity(0);
            }
        });
        assertEquals(14, screen.vars[146]);
    }

    @Test
    public void play1InTheDemoAResultOpensTheBuyScreen() {
        Emulator.launch();
        Emulator.toMainMenu();
        screen = Emulator.screen();
        Emulator.playLevel(false);
        win();
        assertTrue("won", screen.flags[73]);
        assertTrue("a score", screen.levelScore > 0);
        Emulator.frames(2);
        Emulator.press(Emulator.FIRE);
        assertEquals("the buy screen", 70, Emulator.canvas().state);
        // A demo win still leaves only one level unlocked.
        assertEquals("no level unlocked", 1, screen.vars[142]);
        Emulator.canvas().variant = 8;
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> screen.vars[146] == 15);
        Emulator.playLevel(false);
        lose();
        assertFalse("lost", screen.flags[73]);
        // A loss in the demo also leads to the buy screen.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(70, Emulator.canvas().state);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> screen.vars[146] == 15);
    }

    @Test
    public void play2AFreePlayResultReturnsToTheMenu() {
        Emulator.playLevel(true);
        lose();
        // In free play, FIRE on the result goes straight back to the menu at canvas state 11.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> screen.vars[146] == 15);
        assertEquals(11, Emulator.canvas().state);
    }

    @Test
    public void play3BehindThePurchaseAWinUnlocksAndIsKept() throws Exception {
        // Acts as the purchased game from here on.
        Emulator.canvas().demoMode = false;
        Emulator.playLevel(false);
        win();
        int score = screen.levelScore;
        Emulator.press(Emulator.FIRE);
        // Winning level index 0 moves on to index 1 and unlocks 2; extra 4 saves that count and
        // extra 20 the score.
        Emulator.waitFor("the next level", () -> screen.vars[146] == 9 && screen.vars[180] == 1);
        assertEquals(2, screen.vars[142]);
        assertEquals(2, Emulator.canvas().getExtra(4));
        assertEquals(score, Emulator.canvas().getExtra(20));
        lose();
        // After a loss, FIRE replays the same level at index 1, while SOFT_RIGHT after the second
        // loss returns to the menu.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the same level again", () -> screen.vars[146] == 9);
        assertEquals(1, screen.vars[180]);
        lose();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu", () -> screen.vars[146] == 15);
        // The restart reloads the saved data: 2 levels unlocked and the score in scores[0].
        Emulator.restart();
        screen = Emulator.screen();
        assertEquals("unlocked after a restart", 2, screen.vars[142]);
        assertEquals(score, screen.scores[0]);
    }

    @Test
    public void play4TheLastLevelEndsTheCampaign() {
        Emulator.canvas().demoMode = false;
        Emulator.press(Emulator.FIRE);
        Emulator.playLevel(false);
        Emulator.betweenFrames(() -> {
            // Makes the running level the tenth, at index 9, with all 10 unlocked, so the win ends
            // the campaign (state 16) and sprite 37 must load before FIRE returns to the menu.
            screen.vars[142] = 10;
            screen.vars[180] = 9;
        });
        win();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the campaign's end", () -> screen.vars[146] == 16);
        Emulator.waitFor("its picture", () -> screen.sprites[37] != null);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the menu", () -> screen.vars[146] == 15);
        assertEquals(10, screen.vars[142]);
    }

    @Test
    public void rulesAdvisorHints() {
        Emulator.playLevel(false);
        Emulator.betweenFrames(() -> {
            screen.messageCount = 0;
            screen.flags[40] = false;
            // Three quarters of the target, for example 225 of 300. flags[76] is set before each
            // updateCity call, and message 290 must be queued only once.
            screen.vars[224] = screen.vars[85] * 3 / 4;
            screen.flags[76] = true;
            screen.updateCity(0);
            assertEquals("three quarters of the target", 290, screen.messages[1]);
            screen.flags[76] = true;
            screen.updateCity(0);
            assertEquals("only once", 1, screen.messageCount);
            // Debt in the week whose value vars[181] is copied into vars[178] brings message 292,
            // and a second call that week adds nothing, leaving 2 messages. Funds are set back to
            // 1000 afterwards.
            screen.funds = -300;
            screen.vars[178] = screen.vars[181];
            screen.flags[76] = true;
            screen.updateCity(0);
            assertEquals("the advisor's week: debt first", 292, screen.messages[6]);
            screen.flags[76] = true;
            screen.updateCity(0);
            assertEquals("not before the next advisor's week", 2, screen.messageCount);
            screen.funds = 1000;
        });
    }

    @Test
    public void rulesScoreAndUnlocking() {
        Emulator.betweenFrames(() -> {
            screen.vars[99] = 50;
            screen.vars[176] = 90;
            screen.vars[182] = 30;
            screen.vars[222] = 40;
            screen.vars[190] = 0;
            screen.vars[185] = 10;
            screen.vars[187] = 5;
            screen.happinessWeight = 2;
            screen.healthWeight = 1;
            screen.educationWeight = 1;
            screen.leisureWeight = 3;
            // Expects 285 = 100 + 100 + 40 + 45 with the given weights, with one term held at the
            // cap of 100.
            assertEquals("bonuses capped at 100", 50 * 2 + 100 + 40 + 15 * 3, MapController.getInstance(screen).computeScore());
            screen.canvas.demoMode = false;
            screen.flags[73] = true;
            screen.vars[142] = 5;
            screen.vars[180] = 1;
            // Winning index 1 with 5 levels unlocked changes nothing, while winning index 6
            // unlocks up to 8, which is index + 2 as in play3.
            GameController.getInstance(screen).handleSelect(false);
            assertEquals("an earlier level unlocks nothing more", 5, screen.vars[142]);
            screen.vars[180] = 6;
            GameController.getInstance(screen).handleSelect(false);
            assertEquals(8, screen.vars[142]);
            screen.vars[146] = 15;
            screen.flags[36] = false;
        });
    }
}


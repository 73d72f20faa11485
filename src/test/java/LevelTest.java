/*
 * Drives one campaign level through the emulator and checks its setup, cursor and scrolling, a
 * month of upkeep and income, moving cars, then free play and the calendar, funds cap and city
 * stage rules. The methods run in name order and share the static screen, so play1 must launch the
 * game and enter the level that the later tests act on. play4 leaves a free-play level running for
 * the rules test. Direct changes to game state run inside betweenFrames callbacks rather than
 * through key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * Set by play1 and reused by every later test in this class.
     */
    static GameScreen screen;

    static short tile(int x, int y) {
        return GameLogic.getInstance(screen).getTile(x, y);
    }

    @Test
    public void play1StartsTheFirstLevelWithItsTownHall() {
        Emulator.launch();
        Emulator.toMainMenu();
        screen = Emulator.screen();
        // A one-element array, because a lambda can only capture effectively final locals; the
        // hook ORs in whether the progress bar condition held on any frame.
        boolean[] bar = new boolean[1];
        Emulator.everyFrame(() -> {
            bar[0] |= screen.flags[24] && screen.vars[110] > 25 && screen.vars[110] < 95;
            // The hook returns false once vars[146] reaches 9, the in-level state that the result
            // tests also wait on.
            return screen.vars[146] != 9;
        });
        Emulator.playLevel(false);
        assertTrue("the progress bar ran", bar[0]);
        // The first level sits at index 0, with a target of 300 and 5000 starting funds.
        assertEquals(0, screen.vars[180]);
        assertEquals(300, screen.vars[85]);
        assertEquals(24, screen.mapWidth);
        assertEquals("town hall", 65, GameLogic.getInstance(screen).getTileClass(13, 12));
        assertEquals(72, tile(13, 12));
        assertEquals(81, tile(14, 13));
        assertEquals(5000, screen.funds);
    }

    @Test
    public void play2TheCursorMovesAndTheMapScrolls() {
        int x = screen.vars[226];
        int scroll = screen.vars[139];
        assertEquals("on the road", 0, screen.vars[36]);
        // One LEFT press lowers the cursor column vars[226] by one and moves it off the road onto
        // open land.
        Emulator.press(Emulator.LEFT);
        assertEquals(x - 1, screen.vars[226]);
        assertEquals("open land", 117, screen.vars[36]);
        // Eight RIGHT presses must make the scroll offset vars[139] drop, while vars[210] plus 24
        // stays within the screen width.
        for (int i = 0; i < 8; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertTrue("scrolled", screen.vars[139] < scroll);
        assertTrue(screen.vars[210] + 24 <= screen.width);
    }

    @Test
    public void play3TimePassesWithUpkeepIncomeAndCars() {
        Emulator.betweenFrames(() -> {
            GameLogic.getInstance(screen).placeUnit(60, 11, 15);
            GameLogic.getInstance(screen).placeUnit(17, 15, 12);
            // Forces 40 people so the income formula below has a known input.
            screen.vars[224] = 40;
            int funds = screen.funds;
            int month = screen.vars[237];
            // Four ticks of 5000 make one month, so the month counter vars[237] must rise by
            // exactly one and funds fall by 5.
            for (int week = 0; week < 4; week++) {
                MapController.getInstance(screen).tick(5000);
            }
            assertEquals(month + 1, screen.vars[237]);
            assertEquals("upkeep of the fire station", funds - 5, screen.funds);
            screen.vars[252] = 160;
            // Read after the first month, since the ticks may have changed the population.
            int people = screen.vars[224];
            for (int week = 0; week < 4; week++) {
                MapController.getInstance(screen).tick(5000);
            }
            // The second month costs 5 more upkeep and pays 10*people/16 in integer division; with
            // 40 people that is 400/16 = 25, so funds end 15 above the starting value.
            assertEquals("income of the people with jobs", funds - 10 + 10 * people / 16, screen.funds);
        });
        Emulator.waitFor("cars", () -> screen.vars[231] > 0);
        // Picks piece slot 0 unless its first byte is -1, otherwise slot 1.
        int car = screen.pieceData[0][0] != -1 ? 0 : 1;
        byte[] before = screen.pieceData[car].clone();
        // A car counts as driving once byte 4 or 5 turns non-zero or position bytes 2 and 3
        // change; those same two bytes are then checked as a road tile.
        Emulator.waitFor("a car drives", () -> screen.pieceData[car][4] != 0 || screen.pieceData[car][5] != 0
                || screen.pieceData[car][2] != before[2] || screen.pieceData[car][3] != before[3]);
        assertTrue("on a road", GameView.getInstance(screen).isRoadAt(screen.pieceData[car][2], screen.pieceData[car][3]));
    }

    @Test
    public void play4FreePlayHasNoTarget() {
        // SOFT_RIGHT opens the pause menu; quitting from it allows a free-play level to be
        // started.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause menu", () -> screen.flags[21] && screen.vars[111] == 2);
        Emulator.quitFromPause();
        Emulator.playLevel(true);
        // Free play uses level index -1, a target of 99999, 2500 funds, and a vars[88] value from
        // 2 to 8.
        assertEquals(-1, screen.vars[180]);
        assertEquals(99999, screen.vars[85]);
        assertEquals(2500, screen.funds);
        assertTrue(screen.vars[88] >= 2 && screen.vars[88] <= 8);
    }

    @Test
    public void rulesCalendarFundsCapAndCityStages() {
        Emulator.betweenFrames(() -> {
            MapController map = MapController.getInstance(screen);
            // December in week 4, so a single tick rolls over to January 2012 and week 1.
            map.updateClock(2011, 12, 4, 0);
            assertEquals(12, screen.vars[237]);
            map.tick(5000);
            assertEquals("new year", 1, screen.vars[237]);
            assertEquals(2012, screen.vars[245]);
            assertEquals(1, screen.weekOfMonth);
            // Funds start 9 below the cap, and large values in vars[224] and vars[252] make one
            // resource update overshoot, so the result must clamp to 99999.
            screen.funds = 99990;
            screen.vars[224] = 5000;
            screen.vars[252] = 5000;
            GameLogic.getInstance(screen).updateResources();
            assertEquals("funds are capped", 99999, screen.funds);
            // 350 still gives stage 0 while 351 gives stage 1, so the thresholds are strict;
            // vars[62] must keep the highest stage seen, 4.
            int[] population = { 350, 351, 801, 1501, 4001 };
            int[] stage = { 0, 1, 2, 3, 4 };
            for (int i = 0; i < population.length; i++) {
                screen.vars[224] = population[i];
                map.updateCityStage();
                assertEquals(stage[i], screen.vars[207]);
            }
            assertEquals("highest stage reached", 4, screen.vars[62]);
        });
    }
}

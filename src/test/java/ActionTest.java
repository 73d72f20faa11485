/*
 * Tests drive one level through key presses in the emulator: building, roads, zones, demolishing,
 * the info box, buying engines, and the pause, options and quit paths, followed by rule checks
 * made by direct calls. The methods run in name order and share the static screen. play1 launches
 * the game. Each later play test starts from the cursor, funds and map left by the test before it.
 * rulesCostsPlacementAndLimits sorts after the play tests, so it starts a fresh level from the
 * main menu reached after play7's quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionTest {
    /**
     * Set by play1 and used by every later test.
     */
    static GameScreen screen;

    static short tile(int x, int y) {
        return GameLogic.getInstance(screen).getTile(x, y);
    }

    static void moveTo(int x, int y) {
        // Columns are read from vars[226] and rows from cursorX; each loop stops after 30 presses,
        // so a stuck cursor fails the assertion instead of hanging.
        for (int i = 0; i < 30 && screen.vars[226] != x; i++) {
            Emulator.press(screen.vars[226] < x ? Emulator.RIGHT : Emulator.LEFT);
        }
        for (int i = 0; i < 30 && screen.cursorX != y; i++) {
            Emulator.press(screen.cursorX < y ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals("cursor", x + "," + y, screen.vars[226] + "," + screen.cursorX);
    }

    /** Opens the action popup and chooses the icon on the side of the given arrow key. */
    static void popup(int side) {
        // Up to three presses, because an advisor message may need to be dismissed before fire
        // opens the popup.
        for (int i = 0; i < 3 && !screen.flags[12]; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue("the popup (an advisor's message may come first)", screen.flags[12]);
        Emulator.press(side);
        Emulator.press(Emulator.FIRE);
    }

    /** In the catalogue: the category, then the item. */
    static void choose(int category, int item) {
        // UP cycles categories and RIGHT cycles items, within fixed bounds, and the assertion
        // reports where the cursor stopped.
        for (int i = 0; i < 9 && screen.vars[55] != category; i++) {
            Emulator.press(Emulator.UP);
        }
        for (int i = 0; i < 30 && screen.vars[71] != item; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals("catalogue", category + "," + item, screen.vars[55] + "," + screen.vars[71]);
    }

    @Test
    public void play1BuildABuilding() {
        Emulator.launch();
        Emulator.toMainMenu();
        screen = Emulator.screen();
        Emulator.playLevel(false);
        moveTo(16, 15);
        popup(Emulator.UP);
        assertTrue("the catalogue", screen.flags[34]);
        choose(7, 53);
        // A locked item shows 80 in vars[193], and fire leaves the catalogue open.
        assertEquals("monument locked", 80, screen.vars[193]);
        Emulator.press(Emulator.FIRE);
        assertTrue("a locked item is not chosen", screen.flags[34]);
        choose(3, 50);
        Emulator.press(Emulator.FIRE);
        assertEquals("placing", 1, screen.mode);
        Emulator.press(Emulator.RIGHT);
        moveTo(12, 16);
        // The invalid spot is refused: fire there keeps placing mode 1.
        assertFalse("not on the road", screen.flags[68]);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, screen.mode);
        moveTo(16, 15);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, screen.mode);
        assertEquals("power plant", 120, tile(16, 15));
        assertEquals(129, tile(17, 16));
        // The game starts with 5000 in funds, so the plant cost 600.
        assertEquals(5000 - 600, screen.funds);
        assertEquals(200, screen.vars[115]);
    }

    @Test
    public void play2LayARoad() {
        // Funds carry over from play1, so only the change is checked.
        int funds = screen.funds;
        moveTo(11, 20);
        popup(Emulator.UP);
        choose(1, 0);
        Emulator.press(Emulator.FIRE);
        assertEquals("road start", 2, screen.mode);
        // A fire press on water does not start the road, and mode stays 2.
        moveTo(2, 20);
        assertFalse("water", screen.flags[68]);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, screen.mode);
        moveTo(11, 20);
        Emulator.press(Emulator.FIRE);
        assertEquals("road end", 3, screen.mode);
        // Four presses from column 11 end the road at column 7; the stretch costs 50.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(2, screen.mode);
        assertEquals(funds - 50, screen.funds);
        assertEquals("west end", 40, tile(7, 20));
        for (int x = 8; x <= 10; x++) {
            assertEquals("west-east", 17, tile(x, 20));
        }
        assertEquals("crossing", 35, tile(12, 20));
        // Soft right leaves road mode back to mode 0.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, screen.mode);
    }

    @Test
    public void play3ZoneAnArea() {
        int funds = screen.funds;
        moveTo(7, 21);
        popup(Emulator.UP);
        choose(1, 49);
        Emulator.press(Emulator.FIRE);
        // The first fire picks the zone item and the second anchors the area, giving mode 3.
        Emulator.press(Emulator.FIRE);
        assertEquals(3, screen.mode);
        // The road laid along row 20 in play2 blocks the area from growing up.
        Emulator.press(Emulator.UP);
        assertEquals("the road stops the area", 21, screen.cursorX);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        // A 3 by 2 area costs 60, which is 10 per cell.
        Emulator.press(Emulator.FIRE);
        for (int x = 7; x <= 9; x++) {
            for (int y = 21; y <= 22; y++) {
                assertEquals("zoned", 53, tile(x, y));
            }
        }
        assertEquals(funds - 60, screen.funds);
        Emulator.press(Emulator.SOFT_RIGHT);
        popup(Emulator.UP);
        choose(0, 17);
        Emulator.press(Emulator.FIRE);
        moveTo(7, 21);
        Emulator.press(Emulator.FIRE);
        assertEquals("cottages on the zone", 132, tile(7, 21));
        // After placing cottages, mode stays 1, ready for another placement.
        assertEquals("houses can be built again and again", 1, screen.mode);
        moveTo(7, 23);
        assertFalse("only on zones", screen.flags[68]);
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void play4DemolishAndTheTownHallStays() {
        moveTo(7, 21);
        popup(Emulator.DOWN);
        // Demolishing the cottages placed in play3 returns the cell to zone tile 53.
        assertEquals("demolished back to the zone", 53, tile(7, 21));
        moveTo(13, 12);
        popup(Emulator.DOWN);
        assertEquals("the town hall stays", 72, tile(13, 12));
        assertTrue("its info instead", screen.flags[62]);
        Emulator.press(Emulator.FIRE);
        assertFalse(screen.flags[62]);
    }

    @Test
    public void play5InfoOverlay() {
        moveTo(20, 5);
        popup(Emulator.DOWN);
        assertTrue(screen.flags[62]);
        // Two frames pass before back so the info box is drawn before it is closed.
        Emulator.frames(2);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(screen.flags[62]);
    }

    @Test
    public void play6BuyAFireEngineAtTheTownHall() {
        moveTo(13, 12);
        popup(Emulator.UP);
        assertTrue(screen.flags[22]);
        int funds = screen.funds;
        // Five fire presses, but the count stops at 4 and vars[193] shows 83.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals("up to the cap", 4, screen.vars[102]);
        assertEquals(funds - 2000, screen.funds);
        assertEquals("the cap", 83, screen.vars[193]);
        // Back first closes the catalogue and returns to the popup; a second back closes the
        // popup.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(screen.flags[34]);
        assertTrue("back to the popup", screen.flags[12]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(screen.flags[12]);
    }

    @Test
    public void play7PauseOptionsResumeAndQuit() {
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the pause menu", () -> screen.flags[21] && screen.vars[111] == 2);
        // Up to four RIGHT presses select item 2 of the pause menu.
        for (int i = 0; i < 4 && screen.cycleTable[screen.vars[95]][1] != 2; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals("options", 3, screen.menuRow);
        boolean sound = Emulator.canvas().musicEnabled;
        // Fire on the options row toggles music; the same toggle is reversed later from the
        // popup's options overlay.
        Emulator.press(Emulator.FIRE);
        assertEquals(!sound, Emulator.canvas().musicEnabled);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse("resumed", screen.flags[21]);
        // The menu rows write cursorY, so after resuming it must equal cursorX again.
        assertEquals("the menu rows left the map cursor as it was", screen.cursorX, screen.cursorY);
        popup(Emulator.RIGHT);
        assertTrue("the options overlay", screen.flags[47]);
        Emulator.press(Emulator.FIRE);
        assertEquals(sound, Emulator.canvas().musicEnabled);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(screen.flags[47]);
        popup(Emulator.LEFT);
        assertTrue(screen.flags[21]);
        Emulator.quitFromPause();
        // After quitting, the map tiles are gone and the first unit slot is empty.
        assertEquals(null, screen.tiles);
        assertEquals(0, screen.unitIds[0]);
    }

    @Test
    public void rulesCostsPlacementAndLimits() {
        // The fresh level's remaining checks run on the event thread between frames, calling
        // GameLogic directly.
        Emulator.playLevel(false);
        Emulator.betweenFrames(() -> {
            GameLogic logic = GameLogic.getInstance(screen);
            int units = screen.vars[50];
            // With 1000 in funds the station leaves 500 and brings 3 engines.
            screen.funds = 1000;
            logic.placeUnit(60, 16, 2);
            assertEquals("fire station", 500, screen.funds);
            assertEquals("its engines", 3, screen.vars[102]);
            // A second station lets advanceCursor move from item 59 to 60, which then reports 81,
            // the limit of two.
            logic.placeUnit(60, 6, 5);
            screen.vars[55] = 5;
            screen.vars[71] = 59;
            GameController.getInstance(screen).advanceCursor(1);
            assertEquals(60, screen.vars[71]);
            assertEquals("at most two", 81, screen.vars[193]);
            logic.removeUnit(16, 2);
            assertEquals(38, logic.getTile(16, 2));
            // Removing a unit gives nothing back, so funds stay at 0.
            assertEquals("no refund", 0, screen.funds);
            logic.placeUnit(60, 16, 2);
            logic.removeUnit(16, 2);
            assertEquals("a unit built where another was demolished counts once", units + 1, screen.vars[50]);
            // soundPlayer is cleared so that only the next play call can set it.
            screen.canvas.soundPlayer = null;
            screen.canvas.musicEnabled = false;
            SoundManager.getInstance(screen).play(6005);
            assertEquals("silent while sound is off", null, screen.canvas.soundPlayer);
            screen.canvas.musicEnabled = true;
            SoundManager.getInstance(screen).play(6005);
            assertTrue("the effect plays", screen.canvas.soundPlayer != null);
            screen.canvas.musicEnabled = false;
            // The placement state is set by hand; only the column and the category change between
            // the three checks.
            screen.mode = 1;
            screen.vars[226] = 18;
            screen.cursorX = 8;
            screen.vars[198] = 2;
            screen.vars[164] = 2;
            screen.vars[55] = 3;
            assertTrue(logic.isValidPlacement());
            screen.vars[226] = 1;
            assertFalse("water under a corner", logic.isValidPlacement());
            screen.vars[226] = 18;
            screen.vars[55] = 0;
            assertFalse("homes need a zone", logic.isValidPlacement());
            screen.mode = 0;
        });
    }
}

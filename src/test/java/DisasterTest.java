/*
 * Tests play campaign level 3 in one running game, in name order with a shared static screen: the
 * intro message, a fire put out by an engine, a quake's damage, and a gas leak closed in time,
 * followed by direct checks of the fire rules. A message counts as shown while flags[40] is set;
 * its text is message[1] and its title message[4]. Each play test after the first starts from the
 * state the previous one left, including the units placed in play2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DisasterTest {
    static GameScreen screen;

    /**
     * A linear search over 512 unit slots; it returns -1 when no unit stands at the cell.
     */
    static int unitAt(int x, int y) {
        for (int i = 0; i < 512; i++) {
            if (screen.unitIds[i] != 0 && screen.unitX[i] == x && screen.unitY[i] == y) {
                return i;
            }
        }
        return -1;
    }

    /** Lets months pass on the city's clock until a message is on screen. */
    static void monthsUntilMessage() {
        Emulator.betweenFrames(() -> {
            // At most 200 ticks of 5000 on the event thread, stopping as soon as a message
            // appears; the wait below then lets that frame finish.
            for (int week = 0; week < 200 && !screen.flags[40]; week++) {
                MapController.getInstance(screen).tick(5000);
            }
        });
        Emulator.waitFor("a message", () -> screen.flags[40]);
    }

    /** Reads (dismisses) the messages on screen until the given one shows. */
    static void awaitMessage(int text) {
        // At most 400 frames; each shown message other than the awaited one is dismissed with
        // fire.
        for (int i = 0; i < 400 && !(screen.flags[40] && screen.message[1] == text); i++) {
            if (screen.flags[40]) {
                Emulator.press(Emulator.FIRE);
            }
            Emulator.frames(1);
        }
        assertEquals(text, screen.message[1]);
    }

    @Test
    public void play1TheIntroMessageShowsAndIsDismissed() {
        Emulator.launch();
        Emulator.toMainMenu();
        screen = Emulator.screen();
        // With three levels unlocked, the main menu opens the level selector at level 3, and the
        // next fire plays it.
        screen.vars[142] = 3;
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals("the level selector, at the last level unlocked", 1, screen.menuRow);
        assertEquals(3, screen.cycleTable[screen.vars[95]][1]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("level 3", () -> screen.vars[146] == 9);
        Emulator.waitFor("the intro", () -> screen.flags[40]);
        assertEquals(236, screen.message[1]);
        Emulator.press(Emulator.FIRE);
        assertFalse(screen.flags[40]);
    }

    @Test
    public void play2AFireIsPutOutByAnEngine() {
        Emulator.betweenFrames(() -> {
            // A fire station and eight factories in two rows give the level's fire something to
            // burn.
            GameLogic.getInstance(screen).placeUnit(60, 16, 15);
            for (int x = 2; x < 10; x += 2) {
                GameLogic.getInstance(screen).placeUnit(55, x, 13);
                GameLogic.getInstance(screen).placeUnit(55, x + 12, 17);
            }
        });
        monthsUntilMessage();
        assertEquals("the warning of the level's fire", 305, screen.message[4]);
        Emulator.press(Emulator.FIRE);
        // The first fire slot holds the index of the burning unit.
        int factory = screen.slotCells[0];
        assertTrue("a factory burns", factory != -1 && (screen.unitFlags[factory] & 1) != 0);
        Emulator.waitFor("the fire's message", () -> screen.flags[40]);
        assertEquals(139, screen.message[1]);
        Emulator.press(Emulator.FIRE);
        assertEquals("the view jumps to the fire", screen.unitX[factory] + "," + screen.unitY[factory],
                screen.vars[226] + "," + screen.cursorX);
        Emulator.press(Emulator.FIRE);
        assertEquals("send an engine", 7, screen.vars[150]);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, screen.vars[102]);
        assertTrue((screen.unitFlags[factory] & 0x20) != 0);
        // The unit's health is recorded so the check below can show that the fire did no more
        // damage once the engine was on its way.
        int health = screen.unitTimers[factory];
        Emulator.waitFor("the fire is out", () -> (screen.unitFlags[factory] & 1) == 0);
        assertEquals(health, screen.unitTimers[factory]);
        assertEquals("the engine is back", 3, screen.vars[102]);
    }

    @Test
    public void play3AQuakeShakesAndDamages() {
        monthsUntilMessage();
        // Up to three earlier messages are skipped to reach the quake's warning.
        for (int i = 0; i < 3 && screen.message[4] != 306; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the next message", () -> screen.flags[40]);
        }
        assertEquals("the warning of the level's quake", 306, screen.message[4]);
        int station = unitAt(16, 15);
        int health = screen.unitTimers[station];
        Emulator.press(Emulator.FIRE);
        assertTrue("shaking", screen.vars[157] >= 0 && screen.shakeY != 0);
        Emulator.betweenFrames(() -> {
            // Every quake cell except the first is cleared, so the station placed in play2 is the
            // only unit hit.
            for (int i = 0; i < screen.vars[155]; i++) {
                screen.quakeCells[i] = i == 0 ? station : -1;
            }
        });
        boolean told = false;
        for (int i = 0; i < 200 && screen.vars[157] != -1; i++) {
            if (screen.flags[40]) {
                told |= screen.message[1] == 140;
                Emulator.press(Emulator.FIRE);
            }
            Emulator.frames(1);
        }
        assertTrue("the quake's message", told);
        // The quake takes exactly 65 from the station's health.
        assertEquals(health - 65, screen.unitTimers[station]);
    }

    @Test
    public void play4AGasLeakIsAnsweredBeforeItExplodes() {
        monthsUntilMessage();
        for (int i = 0; i < 4 && screen.message[4] != 311; i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the next message", () -> screen.flags[40]);
        }
        assertEquals("the warning of the level's gas leak", 311, screen.message[4]);
        Emulator.press(Emulator.FIRE);
        // cursorCells holds the leak's column and row; its first entry becomes -1 once the leak is
        // closed.
        int x = screen.cursorCells[0];
        int y = screen.cursorCells[1];
        assertTrue("under a road", GameLogic.getInstance(screen).isRoadTile(GameLogic.getInstance(screen).getTile(x, y)));
        awaitMessage(138);
        Emulator.press(Emulator.FIRE);
        assertEquals("the view jumps to the leak", x + "," + y, screen.vars[226] + "," + screen.cursorX);
        int engines = screen.vars[102];
        int busy = screen.vars[107];
        Emulator.press(Emulator.FIRE);
        assertEquals("send an engine", 8, screen.vars[150]);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(engines - 1, screen.vars[102]);
        // A running moveTimer shows the leak is counting down; it must be 0 when the leak is
        // closed.
        assertTrue(screen.moveTimer > 0);
        Emulator.waitFor("the leak is closed", () -> screen.cursorCells[0] == -1);
        assertEquals("the engine is back", engines, screen.vars[102]);
        assertEquals("and no longer busy", busy, screen.vars[107]);
        assertEquals("closed before it blew up", 0, screen.moveTimer);
    }

    @Test
    public void rulesFireSpreadsAndEnginesTakeTurns() {
        Emulator.betweenFrames(() -> {
            GameView view = GameView.getInstance(screen);
            GameLogic logic = GameLogic.getInstance(screen);
            view.initSlots();
            logic.placeUnit(62, 21, 15);
            logic.removeUnit(21, 15); // the market is rebuilt where it stood
            logic.placeUnit(61, 19, 15);
            logic.placeUnit(62, 21, 15);
            int shops = unitAt(19, 15);
            int market = unitAt(21, 15);
            assertTrue(view.tryAssignSlot(shops));
            // A unit that is already burning cannot get a second slot.
            assertFalse("no fire on a burning cell", view.tryAssignSlot(shops));
            screen.slotHintTimer = 0;
            // A timer of 3 lets a single tickSlots call burn the shops down.
            screen.unitTimers[shops] = 3;
            view.tickSlots();
            assertEquals("burnt down", 0, screen.unitIds[shops]);
            assertTrue("the fire spreads to the neighbour", (screen.unitFlags[market] & 1) != 0);
            // Fighting the fire at the market takes the only free engine.
            screen.vars[102] = 1;
            view.freezeSlotAt(21, 15);
            assertEquals(0, screen.vars[102]);
            screen.vars[214] = 21;
            screen.cursorY = 15;
            screen.vars[226] = 21;
            screen.cursorX = 15;
            // Both cursor pairs point at the market before the popup opens; the popup flag is
            // cleared afterwards so later code does not find it open.
            logic.openActionPopup();
            assertEquals("already fought", 4, screen.vars[150]);
            screen.flags[12] = false;
        });
    }
}


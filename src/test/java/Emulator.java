import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet `start` in MicroEmulator without a window, as the emulator starts
 * it (descriptor src/main/jad/start.jad, records in memory), and presses its keys. The game loop
 * runs one frame per call on the emulator's event thread; the helpers wait for the game's state or
 * count its frames there, never for a fixed time.
 */
public class Emulator {
    /**
     * The codes passed to keyPressed and keyReleased, and used by press to pick which pressed flag
     * to wait on.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** How long a wait may take before the test fails: a bound on a stuck game, not a pause. */
    static final long TIMEOUT = 60000;

    static start midlet;

    static start launch() {
        // A 240 × 320 device; the jad gives the MIDlet its properties.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
                "src/main/jad/start.jad", "start" });
        midlet = (start) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /**
     * Starts the MIDlet again on a new canvas, as a new start of the game does, keeping the record
     * store; the managers and the language list (static) start anew as in a new JVM.
     */
    static void restart() throws Exception {
        GameCanvas old = midlet.canvas;
        // the old canvas's frame in progress ends first; after this its loop runs no more game code
        betweenFrames(() -> old.running = false);
        // Each of these classes must keep its singleton in a static field named "instance".
        String[] managers = { "Controller", "GameLogic", "GameView", "GameController", "MapController",
                "PieceManager", "SoundManager", "GameSound", "HudManager" };
        for (int i = 0; i < managers.length; i++) {
            Field instance = Class.forName(managers[i]).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The list is static and changed while the game runs, so it is set back as a new JVM would
        // have it.
        GameCanvas.languageCodes = new String[] { "en-GB", "fr-FR", "de-DE", "es-ES", "pt-PT", "it-IT", "pl-PL" };
        midlet.canvas = new GameCanvas();
        midlet.startApp();
        waitFor("the restarted game", () -> screen() != null && screen().vars[146] != 0 && !midlet.canvas.paused);
        frames(5);
    }

    /** From the first start's language list to the main menu: English, no sound. */
    static void toMainMenu() {
        waitFor("the language list", () -> screen() != null && screen().vars[146] == 20);
        frames(5);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitFor("the title", () -> screen().vars[146] == 12);
        press(FIRE);
        waitFor("the main menu", () -> screen().vars[146] == 15);
    }

    /** From the main menu into a level: the first campaign level, or free play (from the quick start). */
    static void playLevel(boolean free) {
        GameScreen screen = screen();
        // Steps until the selected item index, row[1], is 1.
        for (int i = 0; i < 9 && screen.cycleTable[screen.vars[95]][1] != 1; i++) {
            press(RIGHT);
        }
        press(FIRE);
        // the quick start (free play is its item 1), or with three levels unlocked the level selector
        int item = screen.menuRow == 2 ? (free ? 1 : 0) : 1;
        for (int i = 0; i < 11 && screen.cycleTable[screen.vars[95]][1] != item; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the level", () -> screen.vars[146] == 9);
        frames(3);
        if (screen.flags[40]) {
            press(FIRE);
        }
    }

    /** From the open pause menu: Quit, yes, and wait for the main menu. */
    static void quitFromPause() {
        GameScreen screen = screen();
        for (int i = 0; i < 4 && screen.cycleTable[screen.vars[95]][1] != 3; i++) {
            press(RIGHT);
        }
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        waitFor("the main menu", () -> screen.vars[146] == 15);
    }

    /**
     * Runs game code on the emulator's event thread between two frames of the game loop, behind the
     * frame in progress, and waits until it has run; its failure is thrown here.
     */
    static void betweenFrames(Runnable code) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // Only a stuck event thread ends the wait early; a failure there is thrown on the test
            // thread below.
            if (!done.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("timed out waiting for the game's event thread");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /**
     * Runs a check between every two frames of the game loop until it returns false: the loop and the
     * check post themselves in turn on the event thread.
     */
    static void everyFrame(BooleanSupplier check) {
        Display display = Display.getDisplay(midlet);
        display.callSerially(new Runnable() {
            public void run() {
                if (check.getAsBoolean()) {
                    // Posting itself again queues the check behind the next frame, so it runs once
                    // between every two frames.
                    display.callSerially(this);
                }
            }
        });
    }

    static GameCanvas canvas() {
        return midlet.canvas;
    }

    static GameScreen screen() {
        return midlet.canvas.menu;
    }

    /** Waits until the condition holds and the frame that made it true has ended; the time is only a failure bound. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is polled from the test thread every 5 ms, and may see the state while a
        // frame is still running.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
        if (!canvas().exiting) { // an exited MIDlet has no display left
            frames(0);
        }
    }

    /** Waits until the frame in progress and then n more whole frames of the game loop have run. */
    static void frames(int n) {
        // n + 1 rounds: the first only waits for the frame in progress.
        for (int i = 0; i <= n; i++) {
            betweenFrames(() -> { });
        }
    }

    /**
     * Presses and releases a key between two frames, as the device does, then waits until a frame has
     * read it and one more frame has run.
     */
    static void press(int key) {
        GameCanvas canvas = canvas();
        betweenFrames(() -> {
            // Both in one callback, so a frame always sees a press that has already been released.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        });
        // The pressed flag is cleared by the frame that reads the key.
        waitFor("key " + key, () -> !(key == UP ? canvas.upPressed : key == DOWN ? canvas.downPressed
                : key == LEFT ? canvas.leftPressed : key == RIGHT ? canvas.rightPressed
                : key == FIRE ? canvas.firePressed : key == SOFT_LEFT ? canvas.softLeftPressed : canvas.softRightPressed));
        frames(0);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

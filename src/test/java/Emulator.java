import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet `start` in MicroEmulator without a window, as the emulator starts
 * it (descriptor src/main/jad/start.jad, records in memory), and presses its keys.
 */
public class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static start midlet;

    static start launch() {
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/start.jad", "start" });
        midlet = (start) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static GameCanvas canvas() {
        return midlet.canvas;
    }

    static GameScreen screen() {
        return midlet.canvas.menu;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    /** Lets a few frames pass. */
    static void frames(int n) {
        sleep(n * 60L);
    }

    /** Presses and releases a key, then lets the game read it. */
    static void press(int key) {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        frames(4);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

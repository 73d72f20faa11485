package net.rim.device.api.ui;

/**
 * Stand-in for the BlackBerry device API class of the same name. KeyCanvas compares the key of a
 * key code with plain key values (27, 149, 4098); here a key code carries no status bits, so the
 * key is the code itself.
 */
public final class Keypad {
    private Keypad() {
    }

    public static int key(int keycode) {
        return keycode;
    }
}

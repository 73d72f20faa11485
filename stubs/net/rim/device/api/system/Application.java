package net.rim.device.api.system;

/**
 * Stand-in for the BlackBerry device API class of the same name, so that KeyCanvas builds and runs
 * outside a BlackBerry (for example in MicroEmulator). It only keeps the key listeners that are
 * added; no device ever sends BlackBerry key events here.
 */
public class Application {
    private static Application application = new Application();
    private KeyListener[] listeners = new KeyListener[0];

    public static Application getApplication() {
        return application;
    }

    public void addKeyListener(KeyListener listener) {
        KeyListener[] grown = new KeyListener[listeners.length + 1];
        System.arraycopy(listeners, 0, grown, 0, listeners.length);
        grown[listeners.length] = listener;
        listeners = grown;
    }
}

package net.rim.device.api.system;

/**
 * Stand-in for the BlackBerry device API class of the same name, so that KeyCanvas builds and runs
 * outside a BlackBerry (for example in MicroEmulator), where no BlackBerry key events ever come:
 * a key listener added here is never called.
 */
public class Application {
    private static Application application = new Application();

    public static Application getApplication() {
        return application;
    }

    public void addKeyListener(KeyListener listener) {
    }
}

package net.rim.device.api.system;

/**
 * Stand-in for the BlackBerry device API interface of the same name: the key callbacks that
 * KeyCanvas implements.
 */
public interface KeyListener {
    boolean keyChar(char key, int status, int time);

    boolean keyDown(int keycode, int time);

    boolean keyRepeat(int keycode, int time);

    boolean keyStatus(int keycode, int time);

    boolean keyUp(int keycode, int time);
}

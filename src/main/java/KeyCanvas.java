/*
 * Bridges device key events to the MIDP Canvas key callbacks. The constructor registers the canvas
 * as an application-wide key listener, and keyDown and keyUp map three device keys onto keyPressed
 * and keyReleased. Returning true consumes an event, while every other key and callback returns
 * false and leaves it for normal handling.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;

public class KeyCanvas extends Canvas implements KeyListener {

    public KeyCanvas() {
        Application.getApplication().addKeyListener(this);
    }

    protected void paint(Graphics g) {
    }

    public boolean keyChar(char key, int status, int time) {
        return false;
    }

    // device keys are forwarded as the soft key codes -6 and -7
    public boolean keyDown(int keyCode, int time) {

        // Keypad.key strips the status bits so only the key value is compared. 149 and 4098 both
        // become -6, and 27 becomes -7.
        if (Keypad.key(keyCode) == 149) {
            keyPressed(-6);
            return true;
        } else if (Keypad.key(keyCode) == 4098) {
            keyPressed(-6);
            return true;
        } else if (Keypad.key(keyCode) == 27) {
            keyPressed(-7);
            return true;
        }
        return false;
    }

    public boolean keyRepeat(int keyCode, int time) {
        return false;
    }

    public boolean keyStatus(int keyCode, int time) {
        return false;
    }

    public boolean keyUp(int keyCode, int time) {
        // Mirrors keyDown so each forwarded press gets a matching release with the same code.
        if (Keypad.key(keyCode) == 149) {
            keyReleased(-6);
            return true;
        } else if (Keypad.key(keyCode) == 4098) {
            keyReleased(-6);
            return true;
        } else if (Keypad.key(keyCode) == 27) {
            keyReleased(-7);
            return true;
        }
        return false;
    }
}

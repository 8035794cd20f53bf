/*
 * Builds one GameCanvas in the constructor and shows it when the platform calls startApp; the
 * static instance lets quit() destroy and end the MIDlet from elsewhere, then clears it.
 */
package app.font;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static MainMidlet instance = null;

    private GameCanvas canvas = null;

    public MainMidlet() {
        instance = this;

        canvas = new GameCanvas();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}

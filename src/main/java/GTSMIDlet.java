/*
 * Hands the MIDlet lifecycle to one static GameCanvas built in the constructor: start and pause
 * are forwarded to it, and destroy calls GameCanvas.release before notifying the platform.
 */
import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet {
    public static GTSMIDlet instance;
    public static GameCanvas engine;

    public GTSMIDlet() {
        instance = this;
        engine = new GameCanvas();
    }

    public void startApp() {
        engine.start();
    }

    public void pauseApp() {
        engine.pause();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.release();
        notifyDestroyed();
    }
}

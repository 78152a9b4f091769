/*
 * MIDlet entry point that creates the game canvas and shows it on start, after applying an
 * optional server URL. On quit it runs destroyApp before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

    public static GameCanvas mainScreen;
    public static Display display;
    public static iApp instance;

    public iApp() {
        instance = this;
        mainScreen = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        // The .jad's Server-URL points the scene downloads at another server.
        String url = getAppProperty("Server-URL");
        if (url != null) {
            GameCanvas.serverUrl = url;
        }
        display.setCurrent(mainScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.drawTitle();
    }

    public static void quit() {
        // destroyApp is called directly because notifyDestroyed does not invoke it.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}

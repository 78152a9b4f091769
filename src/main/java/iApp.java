import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

    public static MainScreen mainScreen;
    public static Display display;
    public static iApp instance;

    public iApp() {
        instance = this;
        // The screen is built before the display is fetched. startApp shows it on every start or
        // resume.
        mainScreen = new MainScreen();
        display = Display.getDisplay(this);
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(mainScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        MainScreen.drawTitle();
    }

    /**
     * destroyApp runs before notifyDestroyed.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}

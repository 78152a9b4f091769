import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game under MicroEmulator, as the README's start does, through its MIDlet class
 * loader, and reaches the canvas and the other classes of the game by reflection.
 */
class Game {

    static final String[] START = {"--appclasspath", "target/classes", "--propertiesjad", "target/game.jad"};

    Object canvas;
    Class<?> canvasClass;
    ClassLoader loader;

    /** Starts iApp; extra arguments go before its name. */
    static Game start(String... extra) {
        String[] args = new String[START.length + extra.length + 1];
        System.arraycopy(START, 0, args, 0, START.length);
        System.arraycopy(extra, 0, args, START.length, extra.length);
        args[args.length - 1] = "iApp";
        Headless.main(args);
        Game game = new Game();
        game.loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        game.canvasClass = game.type("GameCanvas");
        game.canvas = game.get(game.type("iApp"), null, "mainScreen");
        return game;
    }

    /** Starts the game and opens the title menu. */
    static Game titleMenu(String... extra) {
        Game game = start(extra);
        game.waitFor(101, 10);
        game.music(); // loadMainResources sets the state before the music
        game.key(48);
        game.waitFor(104, 2);
        return game;
    }

    /** Starts a new game from the title menu and waits for free play on the first map. */
    static Game newGame(String... extra) {
        Game game = titleMenu(extra);
        game.key(53);
        game.waitFor(11, 20);
        game.waitForScripts();
        return game;
    }

    /** Waits until no script runs (free play, scriptMode 5). */
    void waitForScripts() {
        if (!waitUntil(() -> getInt("scriptMode") == 5 && state() == 11, 20)) {
            throw new AssertionError("scripts still running in state " + state());
        }
    }

    /** The title music's player, once loadMainResources has made it. */
    Player music() {
        if (!waitUntil(() -> get("bgMusic") != null, 10)) {
            throw new AssertionError("no music in state " + state());
        }
        return (Player) of(get("bgMusic"), "player");
    }

    Object player() {
        return get("player");
    }

    /** The actor with that name on the map; every actor stops walking, so that none wanders into a test. */
    Object actor(String name) {
        Object found = null;
        for (Object actor : (java.util.Vector<?>) get("actors")) {
            set(actor, "canWalk", false);
            if (name.equals(of(actor, "name"))) {
                found = actor;
            }
        }
        return found;
    }

    /** Puts the player's sprite at a tile, facing as it would after a step (facing codes). */
    void placePlayer(int col, int row, int facing) {
        call("placePlayer", col, row);
        set(player(), "direction", (byte) facing);
    }

    /** Walks the player into the bandit, which starts a battle, and waits for the commands. */
    Object meetFoe() {
        Object foe = actor("山贼");
        Game.set(foe, "mapX", 15 * 16);
        Game.set(foe, "mapY", 10 * 16);
        placePlayer(14, 10, 4);
        hold(-4, 200);
        waitFor(19, 3);
        waitForCommands();
        return foe;
    }

    /** Paints frames, as the screen does, until the battle's commands take keys again. */
    void waitForCommands() {
        long end = System.currentTimeMillis() + 15000;
        Object menu;
        while ((menu = get("battleMenu")) == null || !(Boolean) of(menu, "enabled") || (Boolean) get("eventActive")
                || (Boolean) get("specialAttack") || (Boolean) get("inputLocked") || state() != 19) {
            if (System.currentTimeMillis() > end || state() == 11) {
                throw new AssertionError("no commands in state " + state());
            }
            paint();
            pause(60);
        }
    }

    /** Opens the status panel on the map and chooses one of its five entries. */
    void openPanel(int choice) {
        key(-7);
        select(get("statusPanel"), choice);
        key(53);
    }

    /** Stands the player left of an actor, facing it, and presses the action key. */
    Object talkTo(String name) {
        Object actor = actor(name);
        int x = intOf(actor, "mapX");
        int y = intOf(actor, "mapY");
        placePlayer(x / 16 - 1, y / 16, 4);
        key(53);
        pause(200);
        return actor;
    }

    /** Starts the stand-in server of stubs/ on the .jad's port, serving a folder. */
    static Process server(String folder) throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PackServer.java", "8765", folder)
                .inheritIO().start();
        for (int i = 0; i < 200; i++) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 8765)) {
                return server;
            } catch (java.io.IOException e) {
                pause(50);
            }
        }
        server.destroy();
        throw new AssertionError("the stand-in server did not start");
    }

    /** Keeps the test's own scene pack where downloaded packs are kept, and loads that scene. */
    void loadTestScene() throws Exception {
        byte[] pack = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/test-packs/x.pak"));
        RecordStore store = RecordStore.openRecordStore("xpak", true);
        store.addRecord(pack, 0, pack.length);
        store.closeRecordStore();
        call("loadScene", "/x.pak");
    }

    /** Walks onto the first scene's way to the second, and waits for where it leads. */
    void takeExit() {
        actor("");
        placePlayer(16, 6, 4);
        hold(-4, 700);
        waitForScripts();
    }

    /** Moves a list's cursor to a row. */
    void select(Object menu, int row) {
        while ((Integer) invoke(menu, "getSelected") != row) {
            key((Integer) invoke(menu, "getSelected") < row ? -2 : -1);
        }
    }

    Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Class<?> type, Object owner, String name) {
        try {
            return field(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the canvas, static or not. */
    Object get(String name) {
        return get(canvasClass, canvas, name);
    }

    int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** A field of any object of the game. */
    static Object of(Object owner, String name) {
        return get(owner.getClass(), owner, name);
    }

    static int intOf(Object owner, String name) {
        return ((Number) of(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner.getClass(), name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        set(canvas, name, value);
    }

    static Object invoke(Object owner, String name, Object... args) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(owner, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    Object call(String name, Object... args) {
        return invoke(canvas, name, args);
    }

    int state() {
        return getInt("gameState");
    }

    /** Presses and releases a key, as the phone's keypad does. */
    void key(int code) {
        call("keyPressed", code);
        call("keyReleased", code);
        pause(150);
    }

    /** Holds a key for some frames. */
    void hold(int code, int ms) {
        call("keyPressed", code);
        pause(ms);
        call("keyReleased", code);
    }

    void waitFor(int state, int seconds) {
        if (!waitUntil(() -> state() == state, seconds)) {
            throw new AssertionError("state " + state() + ", waited for " + state);
        }
    }

    /** Waits until the game thread has made the check true; false when it is not by then. */
    static boolean waitUntil(java.util.function.BooleanSupplier check, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Paints the canvas into a 176 x 128 image, as the phone would show it. */
    Image paint() {
        Image screen = Image.createImage(176, 128);
        Graphics g = screen.getGraphics();
        call("paint", g);
        return screen;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static byte[] record(String store, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] bytes = rs.getNumRecords() < id ? null : rs.getRecord(id);
            rs.closeRecordStore();
            return bytes;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

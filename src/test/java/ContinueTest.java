/*
 * Checks that continuing from the title menu brings back a saved game after the emulator starts
 * again. continueGame moves the title cursor once, confirms and waits for free play. position
 * joins the player's map and screen coordinates, the map offset and the facing into one string, so
 * one assertion compares where two games stand. The test changes the gold, skills, equipment,
 * items, a script variable and the place, then presses -6 and confirms. A second game started the
 * same way must show every one of those values.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ContinueTest {

    static Game continueGame() {
        Game game = Game.titleMenu("--rms", "file");
        game.key(-4);
        game.key(53);
        game.waitFor(11, 20);
        game.waitForScripts();
        return game;
    }

    static String position(Game game) {
        Object player = game.player();
        return Game.intOf(player, "mapX") + "," + Game.intOf(player, "mapY") + " " + Game.intOf(player, "screenX") + ","
                + Game.intOf(player, "screenY") + " " + game.getInt("mapOffsetX") + "," + game.getInt("mapOffsetY") + " "
                + Game.intOf(player, "direction");
    }

    @Test
    public void continueRestoresTheSavedGameAfterARestart() {
        // A fresh home folder for each run leaves no save from earlier runs, so this first
        // continue starts a new game with 500 gold.
        System.setProperty("user.home", new File("target/home-" + System.nanoTime()).getAbsolutePath());
        // no save yet: a new game starts
        Game game = continueGame();
        assertEquals(500, Game.intOf(game.player(), "money"));
        game.actor("");
        game.placePlayer(9, 5, 4);
        game.hold(-4, 900);
        // 500 plus 277 gives the 777 checked after the restart.
        game.call("addGold", 277, false);
        game.call("learnSkill", (byte) 3, false);
        game.call("addEquip", (byte) 2, false);
        game.call("addItem", 4, false);
        game.call("runScriptLine", "7flag,3");
        String saved = position(game);
        game.key(-6);
        game.key(53);
        game.waitFor(11, 3);
        Game.invoke(game.canvas, "hideNotify");

        Game restarted = continueGame();
        assertEquals(777, Game.intOf(restarted.player(), "money"));
        assertEquals("[0, 1, 2, 5, 6, 4]", restarted.get("inventory").toString());
        assertEquals(2, restarted.getInt("skillCount"));
        assertEquals(3, ((byte[]) restarted.get("skillIds"))[1]);
        assertEquals(2, ((byte[]) restarted.get("equipIds"))[1]);
        assertEquals("/s1.pak", restarted.get("currentScene"));
        assertEquals("/s1.s", restarted.get("currentScriptPath"));
        assertEquals(saved, position(restarted));
        // a variable declared past the base five keeps its saved value when its script declares it again
        restarted.call("runScriptLine", "7flag,0");
        assertEquals(3, restarted.call("getVariableValue", "flag"));
    }
}

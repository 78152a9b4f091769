import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectTest {

    @Test
    public void steppingOntoTheExitRunsItsScriptOncePerEntry() {
        Game game = Game.newGame();
        game.actor("");
        game.placePlayer(16, 6, 4);
        // no server runs here: the download fails and the player is back on the map
        game.hold(-4, 700);
        assertEquals("/go2.s", game.get("scriptPath"));
        assertEquals("/s2.pak", game.get("requestedScene"));
        game.waitFor(27, 3);
        game.waitForScripts();
        assertEquals("/s1.pak", game.get("currentScene"));

        game.set("requestedScene", null);
        game.hold(-4, 200);
        assertNull(game.get("requestedScene"));
        game.hold(-3, 600);
        game.hold(-4, 600);
        assertEquals("/s2.pak", game.get("requestedScene"));

        // a trigger tile that a script names by column and row is the tile the player stands on
        game.call("runScriptLine", "R18,7");
        assertTrue((Boolean) game.call("isTriggerTile", game.call("tileIndex", 18 * 16 + 8, 7 * 16 + 8)));
    }
}

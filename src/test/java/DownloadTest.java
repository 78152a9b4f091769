/*
 * Checks that walking onto the first scene's exit downloads the second scene's pack from the local
 * pack server, keeps it in the record stores, and that a later return to it uses the kept pack
 * without fetching it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class DownloadTest {

    @Test
    public void theSecondSceneIsDownloadedKeptAndLoadedFromTheStoreLater() throws Exception {
        Process server = Game.server("target/server");
        try {
            Game game = Game.newGame();
            assertEquals("http://127.0.0.1:8765/jhxq/RC?", game.get("serverUrl"));
            game.takeExit();
            assertEquals("/s2.pak", game.get("currentScene"));
            assertEquals(12, game.getInt("mapCols"));
            assertNotNull(Game.record("s2pak", 1));
            assertEquals("s2pak", new String(Game.record("PAK", 1)));

            game.hold(-3, 500);
            game.waitForScripts();
            assertEquals("/s1.pak", game.get("currentScene"));
            assertEquals(20, game.getInt("mapCols"));

            game.takeExit();
            assertEquals("/s2.pak", game.get("currentScene"));
            // Each download adds a record to 'PAK', so no second record shows the kept pack was
            // loaded instead.
            assertEquals(null, Game.record("PAK", 2));
        } finally {
            server.destroy();
        }
    }
}

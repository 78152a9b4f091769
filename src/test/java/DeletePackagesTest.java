/*
 * Checks that zero then star on the title menu deletes downloaded scene packs. The first exit
 * downloads the second scene into store s2pak. The system menu's second row leads back to the
 * title, and the two keys empty that store. In a new game the exit downloads the pack again, and
 * its name becomes record 2 of store PAK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class DeletePackagesTest {

    @Test
    public void starOnTheTitleMenuDeletesTheDownloadsSoTheNextVisitDownloadsAgain() throws Exception {
        Process server = Game.server("target/server");
        try {
            Game game = Game.newGame();
            game.takeExit();
            assertNotNull(Game.record("s2pak", 1));
            game.key(-6);
            game.select(game.get("systemMenu"), 1);
            game.key(53);
            game.waitFor(101, 5);
            game.key(48);
            game.key(42);
            assertEquals(null, Game.record("s2pak", 1));

            game.key(53);
            game.waitFor(11, 20);
            game.waitForScripts();
            game.takeExit();
            assertEquals("/s2.pak", game.get("currentScene"));
            assertEquals("s2pak", new String(Game.record("PAK", 2)));
        } finally {
            server.destroy();
        }
    }
}

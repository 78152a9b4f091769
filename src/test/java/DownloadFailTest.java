/*
 * Checks a failed download against a server that serves an empty folder. The exit shows the
 * message and keeps the error text. The first scene stays loaded, and the player can walk left
 * again in free play, state 11.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DownloadFailTest {

    @Test
    public void aMissingPackShowsTheMessageAndReturnsToTheMapOrTheTitle() throws Exception {
        new java.io.File("target/no-packs").mkdirs();
        Process server = Game.server("target/no-packs");
        try {
            Game game = Game.newGame();
            game.takeExit();
            assertEquals("无法下载场景，请稍后再试！", ((String[]) game.get("messageLines"))[0]);
            assertEquals("下载失败：/s2.pak", game.get("loadError"));
            assertEquals("/s1.pak", game.get("currentScene"));
            assertEquals(11, game.state());
            int x = Game.intOf(game.player(), "mapX");
            game.hold(-3, 300);
            assertEquals(true, Game.intOf(game.player(), "mapX") < x);

            // before any map was entered, a failed download leads back to the title
            game.set("currentScriptPath", null);
            game.call("loadScene", "/s2.pak");
            game.waitFor(109, 5);
            game.waitFor(101, 5);
        } finally {
            server.destroy();
        }
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CheatKeysTest {

    @Test
    public void starsThenZeroGiveGoldAndOneRunsTheMissionScript() throws Exception {
        Game game = Game.newGame();
        Object player = game.player();
        for (int i = 0; i < 4; i++) {
            game.key(42);
        }
        game.hold(42, 600);
        game.key(48);
        int gold = Game.intOf(player, "money") - 500;
        assertTrue(gold >= 25 && gold % 5 == 0);
        assertEquals(14, game.state());
        game.waitForScripts();

        // the first scene holds no /MISSIONX.s
        game.key(49);
        assertEquals(500 + gold, Game.intOf(player, "money"));

        // a scene pack of the test's own that holds one, kept where downloaded packs are
        byte[] pack = Files.readAllBytes(Paths.get("target/test-packs/x.pak"));
        RecordStore store = RecordStore.openRecordStore("xpak", true);
        store.addRecord(pack, 0, pack.length);
        store.closeRecordStore();
        game.call("loadScene", "/x.pak");
        Game.invoke(game.canvas, "loadScript", game.get("resourcePack"), "/A.s");
        game.call("setMode", 3);
        game.waitForScripts();
        game.key(42);
        game.key(49);
        game.waitForScripts();
        assertEquals(500 + gold + 1234, Game.intOf(player, "money"));
    }
}

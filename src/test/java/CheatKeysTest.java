/*
 * Checks two cheat key sequences in free play. Four presses of star, a 600 ms hold of star and
 * then zero add gold in steps of five, at least 25, and move the game to state 14. Key one then
 * runs a mission script only when the loaded scene holds one, which here adds 1234 gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // The gold is measured against the 500 a new game starts with.
        int gold = Game.intOf(player, "money") - 500;
        assertTrue(gold >= 25 && gold % 5 == 0);
        assertEquals(14, game.state());
        game.waitForScripts();

        // the first scene holds no /MISSIONX.s
        game.key(49);
        assertEquals(500 + gold, Game.intOf(player, "money"));

        // a scene pack of the test's own that holds one
        game.loadTestScene();
        Game.invoke(game.canvas, "loadScript", game.get("resourcePack"), "/A.s");
        game.call("setMode", 3);
        game.waitForScripts();
        game.key(42);
        game.key(49);
        game.waitForScripts();
        assertEquals(500 + gold + 1234, Game.intOf(player, "money"));
    }
}

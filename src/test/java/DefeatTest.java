/*
 * Checks losing a battle. With 1 hp against a foe of attack 500, one action brings the defeat
 * popup. After the end script the player is back in play with 20 hp, 250 of the 500 gold and no
 * battle menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefeatTest {

    @Test
    public void defeatRunsTheEndScriptAndTheGameGoesOn() {
        Game game = Game.newGame();
        Object foe = game.meetFoe();
        Object player = game.player();
        Game.set(player, "hp", 1);
        Game.set(foe, "attack", 500);
        game.key(53);
        game.waitFor(14, 5);
        assertEquals("你被打败了，休息片刻再上路吧。", ((String[]) game.get("popupLines"))[0]);
        game.waitForScripts();
        assertEquals(20, Game.intOf(player, "hp"));
        assertEquals(250, Game.intOf(player, "money"));
        assertEquals(null, game.get("battleMenu"));
    }
}

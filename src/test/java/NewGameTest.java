/*
 * Checks what a new game starts with. The game passes state 13 on its way to free play, and the
 * player stands at pixel 48,48. The map holds five named actors. There are five items, one skill
 * with id 0 and one piece of equipment. The status panel's chosen entry lists experience, gold,
 * hp, mp, weapon and attack/defence.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLoadsTheMapWithWhatStartGives() {
        Game game = Game.titleMenu();
        game.key(53);
        game.waitFor(13, 5);
        game.waitFor(11, 20);
        game.waitForScripts();
        Object player = game.player();
        assertEquals(48, Game.intOf(player, "mapX"));
        assertEquals(48, Game.intOf(player, "mapY"));
        StringBuilder names = new StringBuilder();
        for (Object actor : (Vector<?>) game.get("actors")) {
            names.append(Game.of(actor, "name")).append(' ');
        }
        assertEquals("勇士 村民 商人 铁匠 山贼 ", names.toString());
        assertEquals("[0, 1, 2, 5, 6]", game.get("inventory").toString());
        assertEquals(1, game.getInt("skillCount"));
        assertEquals(0, ((byte[]) game.get("skillIds"))[0]);
        assertEquals(1, game.getInt("equipCount"));

        game.key(-7);
        assertEquals(16, game.state());
        game.key(53);
        assertEquals(17, game.state());
        assertArrayEquals(new String[] {"经验：0 (1级)", "金钱：500", "生命：200/200", "法力：100/100", "武器：空", "攻/防：30/10"},
                (String[]) Game.of(game.get("statusInfoMenu"), "items"));
    }
}

/*
 * Checks that fleeing a battle sometimes works and sometimes fails. Each round refills hp, moves
 * the battle menu to command 3 and confirms. State 11 counts as an escape, with no battle menu
 * left, and a new battle is started. Any other state counts as a failure, which must show the
 * failure message and cost hp once the foe has struck. The loop stops when both have happened, or
 * after 60 rounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FleeTest {

    @Test
    public void fleeingSucceedsAboutHalfTheTimeElseTheFoeStrikes() {
        Game game = Game.newGame();
        game.meetFoe();
        Object player = game.player();
        Game.set(player, "maxHp", 100000);
        int failures = 0;
        int escapes = 0;
        for (int i = 0; i < 60 && (failures == 0 || escapes == 0); i++) {
            Game.set(player, "hp", 100000);
            while ((Integer) Game.invoke(game.get("battleMenu"), "getSelected") != 3) {
                game.key(-4);
            }
            game.key(53);
            if (game.state() == 11) {
                escapes++;
                assertEquals(null, game.get("battleMenu"));
                game.meetFoe();
            } else {
                failures++;
                assertEquals("撤退失败！", ((String[]) game.get("messageLines"))[0]);
                game.waitForCommands();
                assertTrue(Game.intOf(player, "hp") < 100000);
            }
        }
        assertTrue(failures > 0 && escapes > 0);
    }
}

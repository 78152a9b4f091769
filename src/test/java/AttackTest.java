/*
 * The action key on the battle's first command starts the player's attack. Both damages are known
 * at once, and after the queued commands run, the foe has 120 - dealt and the player 200 - taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest {

    @Test
    public void attackHitsTheFoeThenTheFoeHitsBack() {
        Game game = Game.newGame();
        Object foe = game.meetFoe();
        Object player = game.player();
        game.key(53);
        assertTrue((Boolean) game.get("playerAttacking"));
        int dealt = game.getInt("dealtDamage");
        int taken = game.getInt("takenDamage");
        assertTrue(dealt > 0 && taken > 0);
        // HP changes only once the queued commands have run, so the checks wait for them.
        game.waitForCommands();
        assertEquals(120 - dealt, Game.intOf(foe, "hp"));
        assertEquals(200 - taken, Game.intOf(player, "hp"));
    }
}

/*
 * A healing item used in battle spends the turn: the menus pass through states 25 and 26, then the
 * foe attacks in state 19. A second round with an effect item is refused, leaving the turn and the
 * inventory untouched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleItemTest {

    @Test
    public void anItemSpendsTheTurnAndEffectItemsAreRefused() {
        Game game = Game.newGame();
        Object foe = game.meetFoe();
        Object player = game.player();
        Game.set(player, "hp", 20);
        // Two right presses move the battle cursor from command 0 to command 2.
        game.key(-4);
        game.key(-4);
        game.key(53);
        assertEquals(25, game.state());
        game.key(53);
        assertEquals(26, game.state());
        game.key(53);
        assertEquals(19, game.state());
        assertTrue((Boolean) game.get("enemyAttacking"));
        // 20 + 100 = 120 right after the item, before the foe's hit lands.
        assertEquals(120, Game.intOf(player, "hp"));
        game.waitForCommands();
        assertEquals(120 - game.getInt("takenDamage"), Game.intOf(player, "hp"));
        assertEquals(120, Game.intOf(foe, "hp"));
        // The first entry of the starting bag [0, 1, 2, 5, 6] was used up.
        assertEquals("[1, 2, 5, 6]", game.get("inventory").toString());

        game.key(53);
        game.key(-2);
        game.key(-2);
        game.key(53);
        assertEquals(25, game.state());
        assertEquals("此物品不能在战斗中使用！", ((String[]) game.get("messageLines"))[0]);
        game.key(-2);
        game.key(53);
        game.key(53);
        assertEquals(19, game.state());
        assertEquals("此物品无法使用", ((String[]) game.get("popupLines"))[0]);
        assertEquals("[1, 2, 5, 6]", game.get("inventory").toString());
    }
}

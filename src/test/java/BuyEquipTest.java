/*
 * Buys the 400 sword from the smith, refuses a second purchase for lack of money, backs out
 * through states 33 and 34 to 11, then fills the equipment box to 30 and checks that a full box
 * refuses the sale without taking money.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BuyEquipTest {

    @Test
    public void theSmithSellsItsFirstSwordsAtFullPrice() {
        Game game = Game.newGame();
        Object player = game.player();
        game.talkTo("铁匠");
        assertEquals(33, game.state());
        game.key(53);
        assertEquals(34, game.state());
        Object list = game.get("buyEquipMenu");
        assertArrayEquals(new String[] {"铁剑 - 200钱", "钢剑 - 400钱"}, (String[]) Game.of(list, "items"));
        game.select(list, 1);
        game.key(53);
        game.key(53);
        assertEquals(34, game.state());
        // The 400 sword leaves 100 money.
        assertEquals(100, Game.intOf(player, "money"));
        assertEquals(2, game.getInt("equipCount"));
        // The new piece is the second in the box and has id 1, the second in the shop's list.
        assertEquals(1, ((byte[]) game.get("equipIds"))[1]);

        game.key(53);
        game.key(53);
        assertEquals("金钱不足！", ((String[]) game.get("messageLines"))[0]);
        assertEquals(100, Game.intOf(player, "money"));
        assertEquals(2, game.getInt("equipCount"));
        game.key(-7);
        assertEquals(33, game.state());
        game.key(-7);
        assertEquals(11, game.state());

        // thirty pieces fill the box: the smith takes no money for a piece that does not fit
        for (int i = 2; i < 30; i++) {
            game.call("addEquip", (byte) 0, false);
        }
        Game.set(player, "money", 1000);
        game.talkTo("铁匠");
        game.key(53);
        game.key(53);
        game.key(53);
        assertEquals("装备箱已满！", ((String[]) game.get("popupLines"))[0]);
        assertEquals(30, game.getInt("equipCount"));
        assertEquals(1000, Game.intOf(player, "money"));
    }
}

/*
 * Checks selling an item at the merchant. The list shows each item with its sale price. Choosing
 * row 1 asks in state 23, and confirming pays 75. It removes item 1 from the inventory, and the
 * next item moves up into row 1. The right soft key leaves to state 20.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SellItemTest {

    @Test
    public void sellingPaysHalfThePriceAndRemovesTheItem() {
        Game game = Game.newGame();
        Object player = game.player();
        game.talkTo("商人");
        game.key(-2);
        game.key(53);
        assertEquals(22, game.state());
        Object list = game.get("sellItemMenu");
        assertArrayEquals(new String[] {"活血药 - 22钱", "治疗药 - 75钱", "回神药 - 22钱", "天雷降世 - 500钱", "神火燎原 - 500钱"},
                (String[]) Game.of(list, "items"));
        game.select(list, 1);
        game.key(53);
        assertEquals(23, game.state());
        game.key(53);
        assertEquals(22, game.state());
        assertEquals(575, Game.intOf(player, "money"));
        assertEquals("[0, 2, 5, 6]", game.get("inventory").toString());
        assertEquals("回神药 - 22钱", ((String[]) Game.of(list, "items"))[1]);
        game.key(-7);
        assertEquals(20, game.state());
    }
}

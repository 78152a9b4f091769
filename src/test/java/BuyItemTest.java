/*
 * Buys the 200-point heal at 150, refuses with too little money, backs out to state 11, then fills
 * the bag to 30 and checks that a full bag refuses the sale without taking money.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class BuyItemTest {

    @Test
    public void buyingTakesThePriceRefusesWithoutMoneyAndWithAFullBag() {
        Game game = Game.newGame();
        Object player = game.player();
        game.talkTo("商人");
        assertEquals(20, game.state());
        game.key(53);
        assertEquals(21, game.state());
        Object list = game.get("buyItemMenu");
        game.select(list, 1);
        // Selecting an item shows its description as the list title.
        assertEquals("补200点生命值", Game.of(list, "title"));
        game.key(53);
        assertEquals(23, game.state());
        game.key(53);
        assertEquals(21, game.state());
        assertEquals(350, Game.intOf(player, "money"));
        // The bought item id 1 is appended after the starting [0, 1, 2, 5, 6].
        assertEquals("[0, 1, 2, 5, 6, 1]", game.get("inventory").toString());

        Game.set(player, "money", 100);
        game.key(53);
        game.key(53);
        assertEquals("金钱不足！", ((String[]) game.get("messageLines"))[0]);
        assertEquals(100, Game.intOf(player, "money"));
        // Still the 6 items held before the refused purchase.
        assertEquals(6, ((Vector<?>) game.get("inventory")).size());

        game.key(-7);
        assertEquals(20, game.state());
        game.key(-7);
        assertEquals(11, game.state());

        // 24 calls take the bag from 6 to 30 items.
        for (int i = 6; i < 30; i++) {
            game.call("addItem", 0, false);
        }
        game.talkTo("商人");
        game.key(53);
        game.select(game.get("buyItemMenu"), 0);
        game.key(53);
        game.key(53);
        assertEquals("物品箱已满！", ((String[]) game.get("popupLines"))[0]);
        assertEquals(30, ((Vector<?>) game.get("inventory")).size());
        // Money stays 100, since nothing was bought.
        assertEquals(100, Game.intOf(player, "money"));
    }
}

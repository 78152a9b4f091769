/*
 * Checks selling equipment at the smith. Pieces 1 and 2 are added beside the starting one, and the
 * sword in use is set to row 2. Selling row 0 pays its listed 100. The later pieces move up a row,
 * and the sword index follows piece 2 to row 1. Trying to sell that row shows the in-use message
 * and changes neither gold nor count. The right soft key goes back to state 33.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SellEquipTest {

    @Test
    public void sellingPaysHalfAndThePieceInUseStaysInUse() {
        Game game = Game.newGame();
        Object player = game.player();
        game.call("addEquip", (byte) 1, false);
        game.call("addEquip", (byte) 2, false);
        game.set("equippedSword", 2);
        game.talkTo("铁匠");
        game.key(-2);
        game.key(53);
        assertEquals(35, game.state());
        Object list = game.get("sellEquipMenu");
        assertArrayEquals(new String[] {"铁剑 - 100钱", "钢剑 - 200钱", "白金剑 - 400钱"}, (String[]) Game.of(list, "items"));
        game.key(53);
        game.key(53);
        assertEquals(600, Game.intOf(player, "money"));
        assertEquals(2, game.getInt("equipCount"));
        assertEquals(1, game.getInt("equippedSword"));
        assertEquals(2, ((byte[]) game.get("equipIds"))[1]);

        game.select(list, 1);
        game.key(53);
        game.key(53);
        assertEquals("此装备正在使用中！", ((String[]) game.get("messageLines"))[0]);
        assertEquals(600, Game.intOf(player, "money"));
        assertEquals(2, game.getInt("equipCount"));
        game.key(-7);
        assertEquals(33, game.state());
    }
}

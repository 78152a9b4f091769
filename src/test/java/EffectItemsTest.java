/*
 * Checks the two items that strike every actor on screen. use opens the status panel's second
 * entry, moves the cursor to an item row and confirms twice. The first use runs state 38 with the
 * dragon image, whose frames change the painted pixels. It defeats the actors on screen and gives
 * experience. The second use plays the fire effect in effect mode 2. After a script line changes
 * the map, the item cannot be used and stays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class EffectItemsTest {

    static void use(Game game, int item) {
        game.openPanel(1);
        game.select(game.get("useItemMenu"), item);
        game.key(53);
        game.key(53);
    }

    @Test
    public void thunderAndFireDefeatTheActorsOnScreenWhereTheMapAllowsThem() {
        Game game = Game.newGame();
        Object foe = game.actor("山贼");
        Game.set(foe, "mapX", 6 * 16);
        Game.set(foe, "mapY", 6 * 16);
        Vector<?> actors = (Vector<?>) game.get("actors");
        use(game, 3);
        assertEquals(38, game.state());
        assertNotNull(game.get("dragonImage"));
        int first = Game.pixel(game.paint(), 2, 2);
        assertNotEquals(first, Game.pixel(game.paint(), 2, 2));
        game.waitFor(11, 5);
        // the townsperson, the merchant and the bandit were on screen; the smith was not
        assertEquals(2, actors.size());
        int exp = Game.intOf(game.player(), "exp");
        assertTrue(exp >= 48 && exp < 72);
        assertEquals("经验增加：" + exp, ((String[]) game.get("popupLines"))[0]);
        // Row 3 held item 5, which this use removed, so the next use at row 3 takes item 6.
        assertEquals("[0, 1, 2, 6]", game.get("inventory").toString());

        use(game, 3);
        assertEquals(38, game.state());
        assertNotNull(game.get("fireEffect"));
        assertEquals(2, game.getInt("effectMode"));
        game.paint();
        game.waitFor(11, 5);

        // Item 5 is added back, so row 3 holds it for the use that the changed map refuses.
        game.call("addItem", 5, false);
        game.call("runScriptLine", "3/m1,/t1.i,true");
        use(game, 3);
        assertEquals("此物品无法使用", ((String[]) game.get("popupLines"))[0]);
        assertEquals("[0, 1, 2, 5]", game.get("inventory").toString());
    }
}

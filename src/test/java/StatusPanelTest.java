/*
 * Opens the status panel's four pages in turn on a new game: items, equipment, skills and the
 * system menu. Each page is left with -7 before the next openPanel call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StatusPanelTest {

    @Test
    public void itemsEquipmentSkillsAndSystemFromThePanel() {
        Game game = Game.newGame();
        Object player = game.player();
        // Hit points are lowered to 50 so the item's effect shows: using the first item raises
        // them to 150, a gain of 100.
        Game.set(player, "hp", 50);
        game.openPanel(1);
        assertEquals(24, game.state());
        Object items = game.get("useItemMenu");
        assertArrayEquals(new String[] {"活血药", "治疗药", "回神药", "天雷降世", "神火燎原"}, (String[]) Game.of(items, "items"));
        // The first 53 moves from the list into state 23, and the second uses the item and returns
        // to the list in state 24.
        game.key(53);
        assertEquals(23, game.state());
        game.key(53);
        assertEquals(24, game.state());
        assertEquals(150, Game.intOf(player, "hp"));
        assertEquals("[1, 2, 5, 6]", game.get("inventory").toString());
        game.key(-7);
        ((Vector<?>) game.get("inventory")).removeAllElements();
        game.openPanel(1);
        assertEquals("没有任何物品", Game.of(game.get("useItemMenu"), "title"));
        game.key(-7);

        // Adds equipment 1 so the equipment page has a second entry to switch to.
        game.call("addEquip", (byte) 1, false);
        game.openPanel(2);
        assertEquals(30, game.state());
        game.key(53);
        game.key(53);
        assertEquals(50, Game.intOf(player, "attack"));
        // Choosing the item that is already worn leaves the state at 30 and shows a message
        // instead of equipping it again.
        game.key(53);
        assertEquals(30, game.state());
        assertTrue((Boolean) game.get("messageActive"));
        assertEquals("此装备正在使用中！", ((String[]) game.get("messageLines"))[0]);
        game.key(-2);
        // After -2, two more 53 presses put on equipment 1, and attack goes from 50 to 80.
        game.key(53);
        game.key(53);
        assertEquals(80, Game.intOf(player, "attack"));
        assertEquals(1, game.getInt("equippedSword"));
        game.key(-7);

        game.openPanel(3);
        assertEquals(28, game.state());
        Object skills = game.get("skillListMenu");
        assertArrayEquals(new String[] {"十字斩"}, (String[]) Game.of(skills, "items"));
        // The skill menu's title carries the player's attack and magic figures.
        assertEquals("攻:50 法:-30", Game.of(skills, "title"));
        game.key(-7);

        game.openPanel(4);
        assertEquals(18, game.state());
    }
}

/*
 * A bandit placed 12 pixels right of the player, facing -x, runs into it through canMove, which
 * opens the battle. The painted battle screen is then checked for both sprites, the HP and MP bars
 * and the command cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleStartTest {

    @Test
    public void theFoeWalkingIntoThePlayerStartsTheBattleScreen() {
        Game game = Game.newGame();
        Object foe = game.actor("山贼");
        game.placePlayer(13, 10, 4);
        // 12 pixels right of the player's tile (13, 10), so one step toward -x overlaps it.
        Game.set(foe, "mapX", 13 * 16 + 12);
        Game.set(foe, "mapY", 10 * 16);
        Game.set(foe, "direction", (byte) 2);
        game.call("canMove", foe);
        game.waitFor(19, 3);
        game.waitForCommands();
        assertEquals(foe, game.call("getActor", game.getInt("activeActorId")));

        Image screen = game.paint();
        int backdrop = Game.pixel(screen, 5, 60);
        // Actor.battleX and battleY, 24 and 50, plus a point inside the sprite.
        assertNotEquals(backdrop, Game.pixel(screen, 24 + 8, 50 + 15)); // the foe, left
        // Actor.heroBattleX is 116.
        assertNotEquals(backdrop, Game.pixel(screen, 116 + 8, 50 + 15)); // the player, right
        assertEquals(0xfc0000, Game.pixel(screen, 60, 24) & 0xfcfcf8); // the foe's full HP bar
        assertEquals(0xd81c18, Game.pixel(screen, 100, 110) & 0xf8fcf8); // the player's HP
        assertEquals(0x2850e0, Game.pixel(screen, 100, 119) & 0xf8fcf8); // and MP
        assertEquals(0xf8dc28, Game.pixel(screen, 1, 107) & 0xf8fcf8); // the cursor on the first command
        game.key(-4);
        assertEquals(1, Game.invoke(game.get("battleMenu"), "getSelected"));
        // The cursor moved one 16-pixel cell right, from x 1 to 17.
        assertEquals(0xf8dc28, Game.pixel(game.paint(), 17, 107) & 0xf8fcf8);
    }
}

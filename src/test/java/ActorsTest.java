/*
 * Lets a walking townsperson wander for 60 pauses, checking each sampled position against the
 * map's walkable tiles, then places the bandit and the townsperson two tiles right of the player
 * and checks that chasePlayer turns only the bandit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorsTest {

    @Test
    public void walkersWanderOutsideWallsAndChasersTurnToThePlayer() {
        Game game = Game.newGame();
        Object townsperson = game.actor("村民");
        Object foe = game.actor("山贼");
        game.placePlayer(3, 5, 1);
        Game.set(townsperson, "canWalk", true);
        int x = Game.intOf(townsperson, "mapX");
        int y = Game.intOf(townsperson, "mapY");
        boolean moved = false;
        for (int i = 0; i < 60; i++) {
            Game.pause(50);
            // Samples the point (mapX + 2, mapY + 12) on 16-pixel tiles: mapX 50 and mapY 84 give
            // column 3, row 6.
            int col = (Game.intOf(townsperson, "mapX") + 2) / 16;
            int row = (Game.intOf(townsperson, "mapY") + 12) / 16;
            // The map index is row * 20 + column, for a map 20 tiles wide; example: row 6, column
            // 3 is 123.
            assertTrue(col + "," + row, (Boolean) game.call("isWalkable", row * 20 + col));
            moved |= Game.intOf(townsperson, "mapX") != x || Game.intOf(townsperson, "mapY") != y;
        }
        assertTrue(moved);

        // the bandit (aiLevel 20) two tiles right of the player turns to face -x, toward it
        Game.set(foe, "mapX", 5 * 16);
        Game.set(foe, "mapY", 5 * 16);
        Game.set(foe, "direction", (byte) 1);
        game.call("chasePlayer", foe);
        // Facing code 2 is -x, which turns the bandit toward the player at tile column 3.
        assertEquals(2, Game.intOf(foe, "direction"));
        // the townsperson (aiLevel 0) does not
        Game.set(townsperson, "mapX", 5 * 16);
        Game.set(townsperson, "mapY", 5 * 16);
        Game.set(townsperson, "direction", (byte) 1);
        game.call("chasePlayer", townsperson);
        assertNotEquals(2, Game.intOf(townsperson, "direction"));
    }
}

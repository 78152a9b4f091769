import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

    @Test
    public void walkingScrollsTheMapAndStopsAtWallsActorsAndEdges() {
        Game game = Game.newGame();
        Object player = game.player();
        Object merchant = game.actor("商人");
        game.placePlayer(3, 5, 4);

        game.hold(-4, 600);
        int x = Game.intOf(player, "mapX");
        assertTrue(x > 48);
        // the sprite walks on screen up to the middle (its centre at 88), then the map scrolls
        assertEquals(Math.min(x, 80), Game.intOf(player, "screenX"));
        assertEquals(Math.min(0, 80 - x), game.getInt("mapOffsetX"));
        game.hold(54, 4500);
        // the map scrolled to its right edge (176 - 20 x 16), and the east wall stopped the player
        assertEquals(-144, game.getInt("mapOffsetX"));
        x = Game.intOf(player, "mapX");
        assertTrue(x > 270 && x + 2 + 12 <= 19 * 16);
        game.hold(52, 600);
        assertTrue(Game.intOf(player, "mapX") < x);

        // the merchant at column 10 blocks
        game.placePlayer(8, 2, 4);
        game.hold(-4, 1000);
        int merchantLeft = Game.intOf(merchant, "mapX") + 2;
        x = Game.intOf(player, "mapX");
        assertTrue(x + 2 + 12 <= merchantLeft && x > 8 * 16);

        // half over the wall block at columns 7 and 8, rows 7 and 8: the player slides left around it
        game.placePlayer(3, 5, 1);
        Game.set(player, "mapX", 100);
        Game.set(player, "screenX", 100);
        game.hold(56, 1500);
        assertTrue(Game.intOf(player, "mapX") < 100);
        assertTrue(Game.intOf(player, "mapY") > 7 * 16);
    }

    @Test
    public void aMapNarrowerThanTheScreenDrawsNothingPastItsEdges() throws Exception {
        Game game = Game.newGame();
        game.loadTestScene();
        // two tiles wide, fourteen high, a tile on both layers of each cell
        game.call("runScriptLine", "3/n,/t1.i,false");
        javax.microedition.lcdui.Image screen = game.paint();
        assertTrue(Game.pixel(screen, 24, 24) != 0);
        assertEquals(0, Game.pixel(screen, 100, 60));
    }
}

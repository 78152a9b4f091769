/*
 * Runs script lines against one townsperson and checks the results: it walks two tiles right,
 * turns, holds a pose, carries an overlay image, the player steps one tile, and a touch script
 * opens a shop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ActorScriptTest {

    @Test
    public void scriptLinesMoveTurnPoseAndScriptAnActor() {
        Game game = Game.newGame();
        Object townsperson = game.actor("村民");
        int id = Game.intOf(townsperson, "id");
        Game.set(townsperson, "mapX", 3 * 16);
        Game.set(townsperson, "mapY", 5 * 16);
        game.call("runScriptLine", "c" + id + ",4");
        game.call("runScriptLine", "C" + id + ",true");
        // Moving the actor 'r,2' puts the game in state 36 until the walk ends.
        game.call("runScriptLine", "B" + id + ",r,2");
        assertEquals(36, game.state());
        game.waitFor(11, 3);
        game.call("runScriptLine", "C" + id + ",false");
        // Two tiles right: 48 + 2 * 16 = 80.
        assertEquals(5 * 16, Game.intOf(townsperson, "mapX"));

        game.call("runScriptLine", "A" + id + ",u");
        // Facing code 3 is -y, up on the screen.
        assertEquals(3, Game.intOf(townsperson, "direction"));
        game.call("runScriptLine", "d" + id + ",1");
        game.call("runScriptLine", "b" + id + ",/t1.i,0,-16");
        assertNotNull(Game.of(townsperson, "overlayImage"));
        // Read before painting so the pixel checks can add the same vertical map offset the
        // sprites are drawn with.
        int offset = game.getInt("mapOffsetY");
        javax.microedition.lcdui.Image screen = game.paint();
        assertEquals(0xf8f878, Game.pixel(screen, 5 * 16 + 5, 5 * 16 + offset + 10) & 0xf8fcf8); // pose 1
        assertEquals(0x787880, Game.pixel(screen, 5 * 16 + 16 + 5, 5 * 16 + offset - 8) & 0xf8fcf8); // the overlay: its wall tile

        game.call("runScriptLine", "F" + "r,1");
        game.waitFor(11, 3);
        assertEquals(3 * 16 + 16, Game.intOf(game.player(), "mapX"));

        game.call("runScriptLine", "L" + id + ",/shop1.s");
        game.talkTo("村民");
        // State 20 is the shop state that BuyItemTest reaches by talking to the merchant.
        assertEquals(20, game.state());
    }
}

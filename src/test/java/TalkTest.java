/*
 * Checks that the action key turns a townsperson toward the player and that the dialog pages
 * through its lines. The townsperson and player are put side by side, 53 opens the dialog in state
 * 12, and each key press moves the scroll until the game returns to state 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TalkTest {

    @Test
    public void actionKeyTurnsTheTownspersonAndPagesItsDialog() {
        Game game = Game.newGame();
        Object townsperson = game.actor("村民");
        // Positions are in pixels, 16 per tile: the townsperson stands on tile (6, 3) and the
        // player on (5, 3), its left neighbour.
        Game.set(townsperson, "mapX", 6 * 16);
        Game.set(townsperson, "mapY", 3 * 16);
        Game.set(townsperson, "direction", (byte) 1);
        game.placePlayer(5, 3, 4);
        game.key(53);
        game.waitFor(12, 2);
        assertEquals(2, Game.intOf(townsperson, "direction"));
        assertEquals("村民", game.get("dialogTitle"));
        // the portrait box beside the name: the townsperson's first frame
        assertNotEquals(0xffffff, Game.pixel(game.paint(), 10, 76 - 4 + 12));
        int lines = ((String[]) game.get("dialogLines")).length;
        assertEquals(true, lines > 2);
        for (int i = 0; i < lines && game.state() == 12; i++) {
            assertEquals(i == 0 ? 0 : Math.min(2 * i, lines - 2), game.getInt("dialogScroll"));
            // Both 53 and -2 page the dialog, so the test alternates them.
            game.key(i % 2 == 0 ? 53 : -2);
            Game.waitUntil(() -> !(Boolean) game.get("dialogAdvance"), 2); // run() pages on its next frame
        }
        game.waitFor(11, 2);
    }
}

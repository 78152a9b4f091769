/*
 * Walks the system menu choices on one running game: save, sound, help, a new game from the title,
 * choice 4 and choice 5. choose opens the menu with -6, checks it is in state 18, steps down with
 * 56 once per choice and confirms with 53.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SystemMenuTest {

    static void choose(Game game, int choice) {
        game.key(-6);
        assertEquals(18, game.state());
        for (int i = 0; i < choice; i++) {
            game.key(56);
        }
        game.key(53);
    }

    @Test
    public void saveSoundHelpNewGameAndBackToTheTitle() {
        Game game = Game.newGame();
        choose(game, 0);
        assertEquals(14, game.state());
        // Saving writes record 1 of store "S1" and leaves a popup in state 14, which then gives
        // way to state 11.
        assertNotNull(Game.record("S1", 1));
        game.waitFor(11, 3);

        choose(game, 2);
        assertEquals(0, ((Number) game.get("soundOn")).intValue());
        // The sound item's own text changes to show sound off, as well as the soundOn value.
        assertEquals("音效：关", ((String[]) Game.of(game.get("systemMenu"), "items"))[2]);
        game.key(-7);

        choose(game, 3);
        assertEquals(102, game.state());
        game.key(-7);
        assertEquals(18, game.state());
        game.key(-7);

        choose(game, 1);
        assertEquals(109, game.state());
        game.waitFor(101, 5);
        game.key(48);
        game.key(53);
        game.waitFor(11, 20);
        game.waitForScripts();

        // Money is set to 1 so that reading 500 after choice 4 shows it was reset.
        Game.set(game.player(), "money", 1);
        choose(game, 4);
        game.waitFor(11, 20);
        game.waitForScripts();
        assertEquals(500, Game.intOf(game.player(), "money"));

        choose(game, 5);
        // After choice 5 the static instance field of iApp reads null.
        assertNull(Game.get(game.type("iApp"), null, "instance"));
    }
}

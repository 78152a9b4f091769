/*
 * Wins two fights and checks the victory popup: experience, a level rise with its new skill, and
 * at most one drop. The foe is then either kept for its defeat script's dialog or removed from the
 * actors when it has none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class VictoryTest {

    /**
     * Sets the foe to 1 hit point so one 53 attack wins, then polls up to 100 times, 50 ms apart,
     * for a state-14 popup that mentions gained experience.
     */
    static String[] win(Game game, Object foe) {
        Game.set(foe, "hp", 1);
        game.key(53);
        for (int i = 0; i < 100; i++) {
            String[] popup = (String[]) game.get("popupLines");
            if (game.state() == 14 && popup != null && String.join("\n", popup).contains("经验增加：")) {
                return popup;
            }
            Game.pause(50);
        }
        throw new AssertionError("no victory popup");
    }

    @Test
    public void victoryGivesExpALevelAndOneDropThenRemovesTheFoeOrRunsItsDefeatScript() {
        Game game = Game.newGame();
        Object player = game.player();
        Object foe = game.meetFoe();
        Game.set(foe, "defeatScript", "/talk1.s");
        // With level 4, 250 experience and 100 needed, one win is enough to reach level 5, which
        // the popup's first line reports before the experience line.
        Game.set(player, "level", 4);
        Game.set(player, "exp", 250);
        game.set("expNeeded", 100);
        String[] popup = win(game, foe);
        assertEquals("升级至：5", popup[0]);
        assertTrue(popup[1].startsWith("经验增加："));
        assertTrue(popup.length <= 3);
        assertEquals(5, Game.intOf(player, "level"));
        // Level 5 brings a second skill, whose id is 2.
        assertEquals(2, game.getInt("skillCount"));
        assertEquals(2, ((byte[]) game.get("skillIds"))[1]);
        // The defeat script opens a dialog in state 12 while the foe is still in the actors list;
        // the loop pages it to its end.
        game.waitFor(12, 5);
        assertTrue(((Vector<?>) game.get("actors")).contains(foe));
        while (game.state() == 12) {
            game.key(53);
        }

        // Without a defeat script and at full hit points, the second win's popup starts with the
        // experience line, equal to the change in the player's experience.
        Game.set(foe, "defeatScript", null);
        Game.set(foe, "hp", 120);
        game.meetFoe();
        int exp = Game.intOf(player, "exp");
        popup = win(game, foe);
        assertEquals("经验增加：" + (Game.intOf(player, "exp") - exp), popup[0]);
        game.waitForScripts();
        assertTrue(!((Vector<?>) game.get("actors")).contains(foe));
    }
}

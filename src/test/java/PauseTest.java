/*
 * Checks pausing. hideNotify moves the game to state 40 and stops the music, and the paint draws
 * text in rows 40 to 57. The action key does nothing there. The right soft key returns to free
 * play and starts the music again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

    @Test
    public void hidingPausesAndTheRightSoftKeyResumes() {
        Game game = Game.newGame();
        Player music = game.music();
        Game.invoke(game.canvas, "hideNotify");
        assertEquals(40, game.state());
        assertNotEquals(Player.STARTED, music.getState());
        javax.microedition.lcdui.Image screen = game.paint();
        int white = 0;
        for (int y = 40; y < 58; y++) {
            for (int x = 0; x < 176; x++) {
                // pixel masks off the alpha byte, so any pixel that is not black counts as drawn.
                white += Game.pixel(screen, x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue("the pause text", white > 0);
        game.key(53);
        assertEquals(40, game.state());
        game.key(-7);
        assertEquals(11, game.state());
        Game.waitUntil(() -> music.getState() == Player.STARTED, 2);
        assertEquals(Player.STARTED, music.getState());
    }
}

/*
 * Follows a fresh start: the splash in state 100 with its colour at pixel (88, 64), then state 101
 * within the wait, where the music starts. A press of -2 then opens the title menu in state 104.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class TitleStartTest {

    @Test
    public void splashThenTitleWithMusicThenMenu() {
        Game game = Game.start();
        assertEquals(100, game.state());
        Image splash = game.paint();
        assertEquals(0x283ca0, Game.pixel(splash, 88, 64));
        game.waitFor(101, 10);
        Player music = game.music();
        Game.waitUntil(() -> music.getState() == Player.STARTED, 2);
        assertEquals(Player.STARTED, music.getState());
        game.key(-2);
        assertEquals(104, game.state());
        assertNotEquals(null, game.get("titleMenu"));
    }
}

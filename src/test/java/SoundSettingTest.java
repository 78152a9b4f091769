/*
 * Checks that picking sound off from the title menu stops the music and writes the choice to
 * record store "ST", and that a second start reads it back. The first game turns sound off with
 * choice 3, then turns it on again with -6 and leaves with another -6. A new start follows on the
 * same record files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundSettingTest {

    @Test
    public void soundChoiceIsKeptInSettingsForTheNextStart() {
        // record stores in files, so that a second start reads what the first wrote
        File home = new File("target/home-" + System.nanoTime()).getAbsoluteFile();
        // Each run gets its own folder, named by the nanosecond clock, so one run never reads
        // files another run wrote.
        System.setProperty("user.home", home.getPath());
        Game game = Game.titleMenu("--rms", "file");
        // TitleMenuTest shows that -4 steps the title selection by one, so three presses reach
        // choice 3 before 53 picks it.
        for (int i = 0; i < 3; i++) {
            game.key(-4);
        }
        game.key(53);
        assertEquals(0, ((Number) game.get("soundOn")).intValue());
        assertNotEquals(Player.STARTED, game.music().getState());
        // Picking the choice writes record 1 of store "ST" straight away, and the test fixes its
        // exact bytes.
        assertArrayEquals(new byte[] {1, 0}, Game.record("ST", 1));

        game.key(-6);
        assertEquals(1, ((Number) game.get("soundOn")).intValue());
        Game.waitUntil(() -> game.music().getState() == Player.STARTED, 2);
        assertEquals(Player.STARTED, game.music().getState());
        game.key(-6);
        assertEquals(104, game.state());

        // Calls hideNotify on the canvas, as the platform does when the screen is hidden, before a
        // new game starts.
        Game.invoke(game.canvas, "hideNotify");
        Game restarted = Game.titleMenu("--rms", "file");
        // The new start reports sound off and no playing music, the same as just after the choice
        // made with 53.
        assertEquals(0, ((Number) restarted.get("soundOn")).intValue());
        assertNotEquals(Player.STARTED, restarted.music().getState());
    }
}

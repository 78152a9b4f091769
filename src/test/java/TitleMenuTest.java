/*
 * Checks that each title menu choice shows its own frame, in a colour read at pixel (31, 89), and
 * that the selection wraps around both ways.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMenuTest {

    // the colour of each of menu.i's five frames
    static final int[] FRAMES = {0xc83232, 0x32a03c, 0x3250c8, 0x963caa, 0x6e6e6e};

    @Test
    public void leftAndRightShowEachChoiceByItsFrame() {
        Game game = Game.titleMenu();
        Object menu = game.get("titleMenu");
        for (int i = 1; i <= 5; i++) {
            // Presses alternate 54 and -4, and each steps forward by one, so the fifth press wraps
            // back to 0 (5 % 5).
            game.key(i % 2 == 0 ? 54 : -4);
            assertEquals(i % 5, Game.invoke(menu, "getSelected"));
            assertEquals(FRAMES[i % 5], Game.pixel(game.paint(), 31, 89));
        }
        // -3 steps back from choice 0 and wraps to the last choice, 4.
        game.key(-3);
        assertEquals(4, Game.invoke(menu, "getSelected"));
        assertEquals(FRAMES[4], Game.pixel(game.paint(), 31, 89));
    }
}

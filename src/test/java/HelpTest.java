/*
 * Checks the help screen, opened from the title menu's third row. Every line must fit the
 * 176-pixel width in the small bold system font. Down then 8 move the first row to 2, and the text
 * scrolls 17 pixels per row. Up moves back one row. The right soft key returns to the title with
 * the cursor still on help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpTextScrollsAndGoesBack() {
        Game game = Game.titleMenu();
        game.key(-4);
        game.key(-4);
        game.key(53);
        assertEquals(102, game.state());
        Object help = game.get("helpMenu");
        String[] lines = (String[]) Game.of(help, "items");
        assertTrue(lines.length > 8);
        for (String line : lines) {
            assertTrue(line, Font.getFont(0, 1, 8).stringWidth(line) < 176);
        }
        game.key(-2);
        game.key(56);
        assertEquals(2, Game.intOf(help, "firstRow"));
        Game.waitUntil(() -> Game.intOf(help, "scrollY") == 2 * 17, 2); // update() scrolls 4 px a frame
        assertEquals(2 * 17, Game.intOf(help, "scrollY"));
        game.key(-1);
        assertEquals(1, Game.intOf(help, "firstRow"));
        game.key(-7);
        assertEquals(104, game.state());
        assertEquals(2, Game.invoke(game.get("titleMenu"), "getSelected"));
    }
}

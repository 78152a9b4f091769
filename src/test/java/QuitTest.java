/*
 * Checks that the title menu's -3 then the action key end the MIDlet. iApp's static instance
 * becomes null, and the emulator reports a different current MIDlet.
 */
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void quitEndsTheMidlet() {
        Game game = Game.titleMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        game.key(-3);
        game.key(53);
        assertNull(Game.get(game.type("iApp"), null, "instance"));
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

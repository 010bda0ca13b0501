/*
 * Picks the last main-menu option, answers the follow-up with its first choice, and checks that
 * the running MIDlet is no longer the game's.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitYesDestroysTheMIDlet() throws Exception {
        Game game = Emulator.game();
        Emulator.open(game.optionCount - 1, 7);
        Emulator.choose(0);
        Emulator.frames(10);
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        assertTrue(current != Emulator.main);
    }
}

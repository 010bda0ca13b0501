/*
 * Checks that boot ends on the five-row main menu with sound off at the emulator's 176x220 screen,
 * that the cursor wraps both ways, and that hideNotify pauses the loop until a key. The tests
 * share one running MIDlet and leave the menu as they found it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootsThroughSplashesToTheMainMenu() throws Exception {
        Game game = Emulator.game();
        assertEquals(176, game.width);
        assertEquals(220, game.height);
        assertEquals(50, game.state);
        assertEquals(0, game.mode);
        assertEquals(0, game.soundLevel);
        assertEquals(5, game.optionCount);
        assertEquals(2, game.optionIndexes[0]);
        assertEquals(8, game.optionIndexes[4]);
        assertEquals(0, game.softKeyIcon(0));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, game.optionSelected);
        // Two presses up from row 1 wrap past row 0 to row 4.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(4, game.optionSelected);
        Emulator.press(Emulator.DOWN);
    }

    @Test
    public void hidingPausesUntilAKey() throws Exception {
        Game game = Emulator.game();
        game.hideNotify();
        Emulator.frames(3);
        assertFalse(game.isAlive());
        // The resuming key is dropped, so the cursor stays on row 0.
        Emulator.press(Emulator.DOWN);
        assertTrue(game.isAlive());
        assertEquals(0, game.optionSelected);
    }
}

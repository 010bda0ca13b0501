import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootsThroughSplashesToTheMainMenu() throws Exception {
        Game game = Emulator.game();
        assertEquals(176, game.width);
        assertEquals(220, game.height);
        assertTrue(Emulator.await(91, -1));
        Emulator.press(-5);
        assertTrue(Emulator.await(50, 13));
        Emulator.press(-5);
        assertTrue(Emulator.await(50, 10));
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.await(50, 0));
        assertEquals(0, game.coins);
        assertEquals(5, game.optionCount);
        assertEquals(2, game.optionIndexes[0]);
        assertEquals(8, game.optionIndexes[4]);
        assertEquals(0, game.softKeyIcon(0));
    }
}

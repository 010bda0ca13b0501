/*
 * Drives the menus of the emulated game. Each test opens screens with open and choose, waits with
 * await, and checks public game fields. Each one ends with back calls that retrace the screens it
 * opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void helpTopicOpensAScrollablePage() throws Exception {
        Game game = Emulator.game();
        Emulator.open(1, 2);
        Emulator.choose(2);
        Emulator.await(51, -1);
        assertEquals(4, game.helpTopic);
        // Scrolling only matters when the text is taller than the page, so this is checked before
        // any key is pressed.
        assertTrue(game.textHeight > game.pageHeight);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // Each DOWN moves the page by 9, so two presses give 18 and one UP brings it back to 9.
        assertEquals(2 * 9, game.scrollPosition());
        Emulator.press(Emulator.UP);
        assertEquals(9, game.scrollPosition());
        Emulator.back(2);
        Emulator.back(0);
    }

    @Test
    public void aboutAndKeysOpenTheirPages() throws Exception {
        Game game = Emulator.game();
        Emulator.choose(3);
        Emulator.await(51, -1);
        assertEquals(0, game.helpTopic);
        Emulator.back(0);
        Emulator.open(2, 3);
        Emulator.choose(3);
        Emulator.await(51, -1);
        assertEquals(1, game.helpTopic);
        Emulator.back(3);
        Emulator.back(0);
    }

    @Test
    public void soundAndVibrationToggle() throws Exception {
        Game game = Emulator.game();
        Emulator.open(2, 3);
        Emulator.open(0, 4);
        assertEquals(23, game.optionIndexes[0]);
        assertEquals(25, game.optionIndexes[1]);
        Emulator.press(Emulator.FIRE);
        Emulator.await(50, 4);
        // Fire on the sound row swaps its text index from 23 to 22 and sets soundLevel to 1.
        assertEquals(22, game.optionIndexes[0]);
        assertEquals(1, game.soundLevel);
        Emulator.open(1, 4);
        assertEquals(24, game.optionIndexes[1]);
        assertTrue(game.vibrationOn);
        // Toggling both rows again gives soundLevel 0 and vibration text index 25, which matches
        // the values before the test.
        Emulator.open(0, 4);
        Emulator.open(1, 4);
        assertEquals(0, game.soundLevel);
        assertEquals(25, game.optionIndexes[1]);
        Emulator.back(3);
        Emulator.back(0);
    }

    @Test
    public void languageSwitchLoadsTheGermanTexts() throws Exception {
        Game game = Emulator.game();
        Emulator.open(2, 3);
        Emulator.open(1, 12);
        assertEquals("Deutsch", game.optionText(1));
        Emulator.open(1, 3);
        assertEquals("de", game.localePrefix);
        assertEquals("Ton", game.optionText(0));
        assertEquals("Neues Spiel", game.menuTexts[2]);
        Emulator.open(1, 12);
        Emulator.open(0, 3);
        // Choosing the first language row clears localePrefix and restores the English menu texts.
        assertEquals(null, game.localePrefix);
        assertEquals("New game", game.menuTexts[2]);
        Emulator.back(0);
    }

    @Test
    public void creditsRunUntilSkipped() throws Exception {
        Game game = Emulator.game();
        Emulator.open(2, 3);
        Emulator.choose(2);
        Emulator.await(61, -1);
        // While the credits run, soft key 1 shows icon 6. Twenty frames later text is still on
        // screen, because the credits keep going until they are skipped.
        assertEquals(6, game.softKeyIcon(1));
        Emulator.frames(20);
        assertTrue(game.hasText());
        Emulator.back(3);
        Emulator.back(0);
    }

    @Test
    public void tapsPickRowsAndSoftKeys() throws Exception {
        Game game = Emulator.game();
        // Rows are 11 pixels apart starting at listTop, so listTop + 11 * 2 + 4 lands 4 pixels
        // into row 2.
        Emulator.tap(20, game.listTop + 11 * 2 + 4);
        Emulator.await(50, 3);
        // A tap 5 pixels in from the bottom-right corner lands on the soft-key area, and the await
        // that follows expects 50, 0.
        Emulator.tap(game.width - 5, game.height - 5);
        Emulator.await(50, 0);
        Emulator.tap(20, game.listTop + 11 * 4 + 4);
        Emulator.await(50, 7);
        Emulator.open(1, 0);
    }
}

/*
 * Checks how text is wrapped into a layout array and how the token-replacement helpers fill in
 * values.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTest {

    @Test
    public void layoutWrapsAtSpacesAndBreaksAtNewlines() throws Exception {
        Emulator.game();
        BitmapFont font = new BitmapFont("/font_8x8.cf");
        int[] layout = new int[16];
        String text = "aaa bbb ccc\nd";
        int word = font.stringWidth("aaa bbb");
        GameCanvas.layoutText(font, text, word, layout);
        // layout[2] holds the line count, and each following slot holds a line's end offset. "aaa
        // bbb" ends at 7, "ccc" ends at the newline at 11, and "d" ends at the text's end, 13.
        assertEquals(3, layout[2]);
        assertEquals(7, layout[3]);
        assertEquals(11, layout[4]);
        assertEquals(13, layout[5]);
        assertEquals(word, layout[0]);
        assertEquals(font.linesHeight(3), layout[1]);
        GameCanvas.layoutText(font, "longwordwithoutspaces", 10, layout);
        // A word with no spaces stays on one line even though it is wider than 10.
        assertEquals(1, layout[2]);
    }

    @Test
    public void tokensAreReplaced() {
        assertEquals("3/4 3", GameCanvas.formatTokens("%n%/%m% %n%", new String[] { "%n%", "%m%" }, new int[] { 3, 4 }));
        assertEquals("Best 00000120", GameCanvas.replaceToken("Best %score%", "%score%", "00000120"));
        assertEquals("none", GameCanvas.replaceToken("none", "%score%", "1"));
    }
}

/*
 * Loads a font image and measures each glyph from its opaque pixels, then draws text by copying
 * 8x8 cell regions of that image. The constructor fills the widths table once. setDigits may then
 * change entries in it, and stringWidth and drawString both read the same table, so the measured
 * width always matches the drawn advance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font image of 8x8 cells, 16 a row, for chars 32..255; each glyph is as
 * wide as its pixels.
 */
public class BitmapFont {

    public int lineHeight = 9;
    public int glyphHeight = 8;
    public int spacing;

    private Image image;
    /**
     * One width per char 32..255, indexed by the value index returns.
     */
    private int[] widths = new int[224];

    public BitmapFont(String path) {
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            // A missing or unreadable image makes construction fail, with only the path as the
            // message.
            throw new RuntimeException(path);
        }

        int[] pixels = new int[64];

        for (int c = widths.length; --c >= 0; ) {
            // Cell c sits at column c & 15 and row c >> 4, 8 pixels each; for 'A' (65 - 32 = 33)
            // that gives x 8, y 16.
            image.getRGB(pixels, 0, 8, (c & 15) << 3, (c >> 4) << 3, 8, 8);
            // Width is the rightmost opaque column plus 2, and never less than 4: a last opaque
            // pixel in column 5 gives 7, and a blank cell gives 4.
            widths[c] = 4;

            for (int i = 64; --i >= 0; ) {
                if ((pixels[i] >>> 24) != 0 && (i & 7) + 2 > widths[c]) {
                    widths[c] = (i & 7) + 2;
                }
            }
        }
    }

    private static int index(char c) {
        // Chars outside 32..255 are measured and drawn as '?'.
        return c >= 32 && c <= 255 ? c - 32 : '?' - 32;
    }

    public void setDigits(char[] chars) {
        int widest = 0;

        for (int i = chars.length; --i >= 0; ) {
            widest = Math.max(widest, widths[index(chars[i])]);
        }

        // Every listed char gets the widest width among them, so strings made of these chars take
        // the same width when they have the same length.
        for (int i = chars.length; --i >= 0; widths[index(chars[i])] = widest) {
        }
    }

    public int stringWidth(String text) {
        int w = 0;

        for (int i = text.length(); --i >= 0; ) {
            // Spacing is added after every char, the last one included.
            w += widths[index(text.charAt(i))] + spacing;
        }

        return w;
    }

    public int linesHeight(int lines) {
        return lines * lineHeight;
    }

    public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
        drawString(g, new String(text), x, y, anchor);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Centring shifts left by half the width, rounded down by the shift.
            x -= stringWidth(text) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= glyphHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= glyphHeight >> 1;
        }

        for (int i = 0; i < text.length(); i++) {
            int c = index(text.charAt(i));

            g.drawRegion(image, (c & 15) << 3, (c >> 4) << 3, widths[c], glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += widths[c] + spacing;
        }
    }
}

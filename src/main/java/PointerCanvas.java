/*
 * Turns screen taps into GameCanvas input: taps in the bottom corners become key presses, and
 * other taps store their y while isAlive() holds.
 */
import javax.microedition.lcdui.Display;

public abstract class PointerCanvas extends GameCanvas {

    public PointerCanvas(Display display) {
        super(display);
    }

    public void pointerPressed(int x, int y) {
        // On a 240x320 screen, a tap at (10, 310) sends -6 and a tap at (230, 310) sends -7.
        if (y >= height - 16 && (x < 24 || x >= width - 24)) {
            keyPressed(x < 24 ? -6 : -7);
        } else if (isAlive()) {
            pendingPointer = y;
        }
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }
}

import javax.microedition.lcdui.Display;

public abstract class PointerCanvas extends GameCanvas {

    public PointerCanvas(Display display) {
        super(display);
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }
}

/*
 * Creates one Game on the first start and shows it. Every startApp starts a new thread running
 * that Game, and both pause and destroy call stop on it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private Game game;

    protected void startApp() {
        if (game == null) {
            Display display = Display.getDisplay(this);
            game = new Game(this, display);
            display.setCurrent(game);
        }

        new Thread(game).start();
    }

    protected void pauseApp() {
        game.stop();
    }

    public void destroyApp(boolean unconditional) {
        game.stop();
    }
}

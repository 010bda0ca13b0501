import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet once on MicroEmulator's headless device and drives its
 * Game as a player would: keys, taps and waiting for screens.
 */
public final class Emulator {

    private static Game game;

    public static synchronized Game game() throws Exception {
        if (game == null) {
            GameScreen.baseSpeed = 5;
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "Main" });

            for (int i = 0; i < 500 && game == null; i++) {
                Thread.sleep(20);
                Object midlet = MIDletBridge.getCurrentMIDlet();

                if (midlet != null) {
                    game = (Game) Display.getDisplay((Main) midlet).getCurrent();
                }
            }
        }

        return game;
    }

    public static void press(int code) throws Exception {
        game.keyPressed(code);
        frames(3);
    }

    public static void frames(int count) throws Exception {
        Thread.sleep(count * (GameScreen.baseSpeed + 10));
    }

    /** Waits for the state (and menu mode when mode >= 0); false on time-out. */
    public static boolean await(int state, int mode) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (game.state == state && (mode < 0 || game.mode == mode) && (state != 50 || game.done)) {
                return true;
            }

            Thread.sleep(5);
        }

        return false;
    }
}

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet once on MicroEmulator's headless device and drives its
 * Game as a player would: keys, taps and waiting for screens.
 */
public final class Emulator {

    /**
     * Raw codes for keyPressed. -6 and -7 are matched directly; the rest go through getGameAction.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static Main main;
    public static Game game;

    /** Starts the MIDlet and boots it to the main menu: English, sound off. */
    public static synchronized Game game() throws Exception {
        if (game == null) {
            // Set before the MIDlet starts, so frames last 10 ms and frames() waits to match.
            GameScreen.baseSpeed = 10;
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "Main" });

            // Waits up to 500 × 20 ms = 10 s for the MIDlet and its Game.
            for (int i = 0; i < 500 && game == null; i++) {
                Thread.sleep(20);
                main = (Main) MIDletBridge.getCurrentMIDlet();

                if (main != null) {
                    game = (Game) Display.getDisplay(main).getCurrent();
                }
            }

            // Boot path: the loading state, a key, the language menu with row 0 (default text),
            // then the sound menu with row 1.
            await(91, -1);
            press(FIRE);
            await(50, 13);
            open(0, 10);
            open(1, 0);
        }

        return game;
    }

    public static void press(int code) throws Exception {
        game.keyPressed(code);
        frames(2);
    }

    public static void tap(int x, int y) throws Exception {
        game.pointerPressed(x, y);
        frames(2);
    }

    public static void frames(int count) throws Exception {
        // Each frame waits baseSpeed plus 10 ms of slack for a slow loop.
        Thread.sleep(count * (GameScreen.baseSpeed + 10));
    }

    /** Waits for the state (and the menu mode when mode >= 0, its rows shown). */
    public static void await(int state, int mode) throws Exception {
        // Gives up after 4000 × 5 ms = 20 s.
        for (int i = 0; i < 4000; i++) {
            // Menus ignore keys until done is set, so state 50 also waits for it.
            if (game.state == state && (mode < 0 || game.mode == mode) && (state != 50 || game.done)) {
                return;
            }

            Thread.sleep(5);
        }

        assertTrue("state " + game.state + " mode " + game.mode + ", not " + state + "/" + mode, false);
    }

    /** Moves the menu cursor to the row and picks it. */
    public static void choose(int row) throws Exception {
        // Only moves down, relying on the wrap. It fails after optionCount presses.
        for (int i = 0; game.optionSelected != row; i++) {
            assertTrue("no row " + row, i < game.optionCount);
            press(DOWN);
        }

        press(FIRE);
    }

    /** Picks the row and waits for the menu of that mode. */
    public static void open(int row, int mode) throws Exception {
        choose(row);
        await(50, mode);
    }

    /** Goes back and waits for the menu of that mode. */
    public static void back(int mode) throws Exception {
        press(RIGHT_SOFT);
        await(50, mode);
    }

    /** From the main menu, through zone and stage select, to the stage's first frame of play. */
    public static void startStage(int stage) throws Exception {
        open(0, 5);
        open(stage >> 2, 6);
        choose(stage & 3);
        skipToPlay();
    }

    /** Skips the cutscene, if one plays, and waits for play. */
    public static void skipToPlay() throws Exception {
        if (game.state == 60) {
            skip();
        }

        await(0, -1);
    }

    /** Waits for the skip key and presses it. */
    public static void skip() throws Exception {
        // Icon 6 is what endDialogue needs on the right soft key.
        while (game.softKeyIcon(1) != 6) {
            frames(1);
        }

        press(RIGHT_SOFT);
    }

    /** Plays: taps each lane that holds units and fires there, until the stage ends. */
    public static void play() throws Exception {
        int lanes = GameScreen.laneCounts[game.worldIndex];

        for (int i = 0; game.state == 0; i++) {
            assertTrue("stage not over", i < 3000);

            for (int lane = 0; lane < lanes; lane++) {
                if (game.scene.cost(lane) > 0) {
                    // 4 px below the lane's top, so pickLane's division lands in this lane.
                    tap(game.centerX, game.topMargin + lane * (game.lineHeight / lanes) + 4);

                    // At most three shots per lane each round.
                    for (int shot = 0; shot < 3 && game.scene.cost(lane) > 0; shot++) {
                        press(FIRE);
                    }
                }
            }

            frames(1);
        }
    }

    /** Waits for the results' continue key. */
    public static void awaitContinue() throws Exception {
        await(3, -1);

        // State 3 continues only while the left soft key shows icon 2.
        while (game.softKeyIcon(0) != 2) {
            frames(1);
        }
    }

    /** Leaves the units alone until the game is over, then a key goes to the main menu. */
    public static void lose() throws Exception {
        // Fires nothing, so the units pass and take lives until state 4.
        skipToPlay();
        await(4, -1);
        press(FIRE);
        await(50, 0);
    }
}

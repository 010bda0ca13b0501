/*
 * Builds wave data by hand, loads it into Wave, and steps Wave.update directly. Units are then
 * counted lane by lane on the Backdrop that setUp makes. Every test starts with worldIndex 2 and a
 * fresh board, and tearDown presses Fire and restarts the game state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Wave's rules on a real six-lane board, while the game waits hidden in the
 * main menu.
 */
public class WaveTest {

    private Game game;
    private Backdrop board;

    @Before
    public void setUp() throws Exception {
        game = Emulator.game();
        game.hideNotify();
        Emulator.frames(3);
        game.worldIndex = 2;
        board = new Backdrop(game);
    }

    @After
    public void tearDown() throws Exception {
        Emulator.press(Emulator.FIRE);
        game.restartState();
    }

    /** One wave: count, maxAlive, mode, gap, minLevel, items, one spawn type, lanes. */
    private static byte[] wave(int count, int alive, int mode, int items, int[] lanes) {
        // Lane numbers follow a 13-byte header, so lanes {1, 4} make a 15-byte array. Header bytes
        // not set here stay 0.
        byte[] data = new byte[13 + lanes.length];
        data[0] = (byte) count;
        data[1] = (byte) alive;
        data[2] = (byte) mode;
        data[5] = (byte) items;
        data[9] = 2;
        data[11] = 1;
        data[12] = (byte) lanes.length;

        for (int i = 0; i < lanes.length; i++) {
            data[13 + i] = (byte) lanes[i];
        }

        return data;
    }

    private void update(int times) {
        for (int i = 0; i < times; i++) {
            Wave.update();
        }
    }

    private int units() {
        int units = 0;

        for (int lane = 0; lane < 6; lane++) {
            // cost counts the units in one lane, so summing lanes 0 to 5 covers the whole board.
            units += board.cost(lane);
        }

        return units;
    }

    @Test
    public void eachModeChoosesItsLanes() {
        Wave.load(wave(6, 6, 0, 0, new int[] { 1, 4 }));
        update(40);
        // Mode 0 puts all six units on the listed lanes 1 and 4 and on no other lane.
        assertEquals(6, board.cost(1) + board.cost(4));
        assertEquals(6, units());

        // Each mode gets a fresh Backdrop so units left from the previous mode are not counted.
        board = new Backdrop(game);
        Wave.load(wave(3, 3, 1, 0, new int[] { 0, 2, 5 }));
        update(10);
        // Mode 1 places one unit on each listed lane.
        assertTrue(board.cost(0) == 1 && board.cost(2) == 1 && board.cost(5) == 1);

        board = new Backdrop(game);
        Wave.load(wave(3, 3, 2, 0, new int[] { 3, 1, 5 }));
        update(10);
        // Mode 2 fills lanes in list order, one more lane per update after the first. After ten
        // updates only lane 3 has a unit, then lane 1 follows, then lane 5.
        assertEquals(1, board.cost(3));
        assertEquals(1, units());
        update(1);
        assertEquals(1, board.cost(1));
        update(1);
        assertEquals(1, board.cost(5));

        board = new Backdrop(game);
        board.createActor(0, 0);
        board.createActor(0, 2);
        // Lanes 0 and 2 are already taken, so mode 3 puts its single unit in the free lane 1.
        Wave.load(wave(1, 3, 3, 0, new int[] { 0, 1, 2 }));
        update(10);
        assertEquals(1, board.cost(1));
    }

    @Test
    public void maxAliveHoldsSpawnsBack() {
        Wave.load(wave(5, 2, 0, 0, new int[] { 0 }));
        update(40);
        assertEquals(2, board.cost(0));
        board.fire();
        update(2);
        // maxAlive 2 caps the lane at two units. Once one is fired the gap is refilled, so three
        // of the five units have spawned and two remain.
        assertEquals(2, board.cost(0));
        assertEquals(2, Wave.remaining());
    }

    @Test
    public void removedLanesAreSkipped() {
        Wave.load(wave(2, 3, 1, 0, new int[] { 0, 1, 2 }));
        // Lane 1 is removed before any update, so the two units go to lanes 0 and 2.
        Wave.markRemoved(1);
        update(10);
        assertEquals(0, board.cost(1));
        assertTrue(board.cost(0) == 1 && board.cost(2) == 1);
    }

    @Test
    public void itemsWalkInAfterTheWaveAndItEnds() {
        Wave.load(wave(1, 1, 0, 1, new int[] { 0 }));
        update(10);
        assertEquals(1, board.cost(0));
        assertFalse(Wave.isFinished());
        board.fire();
        assertEquals(0, Wave.remaining());

        // Board updates run until the item appears, at most 500 of them. The i == 0 check forces
        // at least one update even if itemOnBoard was already set.
        for (int i = 0; i < 500 && (i == 0 || !game.itemOnBoard); i++) {
            board.update();
        }

        assertTrue(game.itemOnBoard);
        assertEquals(0, units());
        update(40);
        // The wave was not finished while its unit stood. With no units left and the item on the
        // board, 40 more updates finish it.
        assertTrue(Wave.isFinished());
    }
}

/*
 * Clears stage 0 from a fresh main menu and checks the results screen's award flags and stats. It
 * then lets the next stage be lost to reach the main menu, opens its fifth row and comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AwardTest {

    @Test
    public void clearingAStageCollectsAwards() throws Exception {
        Game game = Emulator.game();
        assertEquals(5, game.optionCount);
        assertEquals(0, game.getCount());
        Emulator.startStage(0);
        Emulator.play();
        Emulator.awaitContinue();
        assertTrue(game.collected);
        assertTrue(game.newAward);
        assertEquals(1, game.statValues[0]);
        assertEquals(game.stageScores[0], game.statValues[8]);
        // Expects one more award when the stage was cleared without losing a life.
        assertEquals(game.noLifeLost ? 2 : 1, game.getCount());

        Emulator.press(Emulator.FIRE);
        Emulator.lose();
        // Row 4 now holds text id 46, which pick() sends to state 52.
        assertEquals(46, game.optionIndexes[4]);
        Emulator.choose(4);
        Emulator.await(52, -1);
        Emulator.frames(3);
        assertEquals(4, game.softKeyIcon(1));
        Emulator.back(0);
    }
}

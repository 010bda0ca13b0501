/*
 * Plays stages through the emulated game: a locked stage, the opening cutscene, stage progress,
 * the pause menu, a lost life and the run to the ending. Progress is read from game.stagesCleared
 * rather than assumed, because clearing a stage raises it for the tests that follow. A running
 * stage is ended with lose().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

    @Test
    public void lockedStageCannotStart() throws Exception {
        Game game = Emulator.game();
        Emulator.open(0, 5);
        Emulator.open(0, 6);
        // Stages 0 through stagesCleared can be played, so stagesCleared + 1 is still locked. The
        // state stays 50 and soft key 0 shows no icon (-1).
        Emulator.choose(game.stagesCleared + 1);
        Emulator.frames(5);
        assertEquals(50, game.state);
        assertEquals(-1, game.softKeyIcon(0));
        Emulator.back(5);
        Emulator.back(0);
    }

    @Test
    public void cutscenePlaysBeforeTheIntro() throws Exception {
        Game game = Emulator.game();
        Emulator.open(0, 5);
        Emulator.open(0, 6);
        Emulator.choose(0);
        Emulator.await(60, -1);
        assertEquals(0, game.scriptId);

        // Frames are stepped one at a time until the cutscene shows text. The two Fire presses
        // after that must leave the text showing.
        while (!game.hasText()) {
            Emulator.frames(1);
        }

        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(game.hasText());
        // The right soft key skips the cutscene, and the game passes through state 2 before play
        // starts in state 0.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await(2, -1);
        Emulator.await(0, -1);
        Emulator.lose();
    }

    @Test
    public void clearingAStageOpensTheNext() throws Exception {
        Game game = Emulator.game();
        int stage = game.stagesCleared;
        Emulator.startStage(stage);
        Emulator.play();
        Emulator.awaitContinue();
        assertEquals(stage + 1, game.stagesCleared);
        // Clearing a stage stores its points in stageScores at that stage's index.
        assertEquals(game.points, game.stageScores[stage]);

        Emulator.press(Emulator.FIRE);
        // A stage number is worldIndex * 4 + levelIndex, so there are four levels per world, and
        // stage 5 is world 1, level 1.
        assertEquals(stage + 1, (game.worldIndex << 2) + game.levelIndex);
        Emulator.lose();
    }

    @Test
    public void pauseContinuesRestartsAndLeaves() throws Exception {
        Game game = Emulator.game();
        Emulator.startStage(0);
        Emulator.back(1);
        Emulator.choose(0);
        Emulator.await(0, -1);
        Emulator.back(1);
        Emulator.open(2, 9);
        Emulator.choose(0);
        Emulator.await(2, -1);
        Emulator.await(0, -1);
        // The scene after the restart is kept so the check below can confirm that continuing from
        // pause reuses the same Backdrop object.
        Backdrop scene = game.scene;
        Emulator.back(1);
        Emulator.open(3, 8);
        Emulator.open(0, 0);
        // The first pause option shows text index 9 here and index 2 again after lose().
        assertEquals(9, game.optionIndexes[0]);
        Emulator.choose(0);
        Emulator.await(0, -1);
        assertTrue(scene == game.scene);
        Emulator.lose();
        assertEquals(2, game.optionIndexes[0]);
    }

    @Test
    public void unitLeftAloneCostsALife() throws Exception {
        Game game = Emulator.game();
        Emulator.startStage(0);
        assertEquals(3, game.lives);

        // With no input the unit is left alone, so frames run until the first of the three lives
        // is lost.
        while (game.lives == 3) {
            Emulator.frames(1);
        }

        // After the life is lost the game is in state 0, noLifeLost is false and Actor.isHidden is
        // set.
        assertTrue(game.state == 0 && !game.noLifeLost && Actor.isHidden);
        Emulator.lose();
    }

    @Test
    public void lastStageEndsInCutsceneAndCredits() throws Exception {
        Game game = Emulator.game();

        Emulator.startStage(game.stagesCleared);

        while (true) {
            Emulator.play();
            Emulator.awaitContinue();
            Emulator.press(Emulator.FIRE);

            // The loop clears stages from the current one until stagesCleared reaches 12, and uses
            // skipToPlay to get into each following stage.
            if (game.stagesCleared == 12) {
                break;
            }

            Emulator.skipToPlay();
        }

        // The last stage leads to cutscene script 7, then to the credits in state 61. Both are
        // skipped, which ends in state 50.
        Emulator.await(60, -1);
        assertEquals(7, game.scriptId);
        Emulator.skip();
        Emulator.await(61, -1);
        Emulator.skip();
        Emulator.await(50, 0);
    }
}

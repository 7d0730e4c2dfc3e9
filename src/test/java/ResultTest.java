/*
 * Plays level 0 from start to exit through the WorldEmu and Emu helpers: the checkpoint, the
 * guard, a step, a cover that may or may not prompt, and a wall. It then checks the result screen
 * in state 6, the score, the best score and the unlocked level count. Finally it follows the
 * one-second key delay into the next level's briefing and on into play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultTest {

    /**
     * The first level played through to its exit zone gives the result screen (score from
     * time, kills, headshots and retries, kept as the level's best); keys do nothing for a second,
     * then any key loads the next level's briefing, where 5 on the last page starts play.
     */
    @Test
    public void exitShowsResultThenNextLevel() throws Exception {
        WorldEmu.startLevel(0);
        Player2 p = WorldEmu.player();
        WorldEmu.passCheckpoint();
        WorldEmu.takeDownGuard();
        // the step: its prompt waits for 2, which also takes the player up (a hop, or a jump from
        // further back that clears the cover's prompt zone too)
        WorldEmu.holdUntil(Emu.RIGHT, () -> WorldEmu.effect(1) != null, 8000);
        Emu.press(Emu.UP);
        // The wait needs both the new height and status 0, so the hop has fully landed before
        // walking on.
        Emu.waitFor(() -> p.posY == 199 && p.status == 0, 3000);
        // the cover: its prompt waits for 8, which ducks; 2 stands up
        WorldEmu.holdUntil(Emu.RIGHT, () -> p.posX >= 700 || WorldEmu.effect(1) != null, 8000);
        // The cover prompt only shows when the run stops in its zone before x 700; otherwise the
        // duck and stand are skipped.
        if (WorldEmu.effect(1) != null) {
            Emu.press(Emu.DOWN);
            Emu.waitFor(() -> p.status == 16, 2000);
            Emu.press(Emu.UP);
            Emu.waitFor(() -> p.status == 0, 2000);
        }
        // the wall: 2 climbs it
        WorldEmu.holdUntil(Emu.RIGHT, () -> p.posX >= 700, 8000);
        Emu.press(Emu.UP);
        Emu.waitFor(() -> p.posY == 151 && p.status == 0, 3000);
        // past the second checkpoint, the script zone (cut at once on this level) puts the player
        // back there; 6 pressed again walks on to the exit
        Emu.down(Emu.RIGHT);
        Emu.waitFor(() -> p.posX > 800, 5000);
        // Seeing x pass 800 and then fall below 790 is how the test tells that the script zone put
        // the player back. RIGHT is released so that the next hold starts a fresh press.
        Emu.waitFor(() -> p.posX < 790, 5000);
        Emu.up(Emu.RIGHT);
        WorldEmu.holdUntil(Emu.RIGHT, () -> Game.stateId != 1, 10000);

        assertEquals(6, Game.stateId);
        assertEquals(1, Game.levelIndex);
        assertEquals("kills", 1, Game.level.killCount);
        // The expected score is computeScore with the level's playTimeMs, 1 kill, no headshots and
        // no retries.
        assertEquals(Game.computeScore(0, Game.playTimeMs, 1, 0, 0), Game.scoreValue);
        assertEquals(Game.scoreValue, Game.bestScores[0]);
        assertEquals("levels unlocked", 2, Game.unlockedLevels);
        Emu.press(Emu.FIRE);
        assertEquals("keys wait a second", 6, Game.stateId);
        // The second press is sent only after more than 1000 ms have passed since lastTimeMark.
        Emu.waitFor(() -> Game.currentTimeMillis() - Game.lastTimeMark > 1000, 2000);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.stateId == 5, 10000);
        assertEquals(1, Game.levelIndex);
        // Up to eight presses page through the briefing; the loop stops as soon as 5 on the last
        // page leaves state 5.
        for (int i = 0; i < 8 && Game.stateId == 5; i++) {
            Emu.press(Emu.FIRE);
        }
        assertEquals(1, Game.stateId);
        assertEquals(Game.hud.lastPage, Game.briefingPage);
    }
}

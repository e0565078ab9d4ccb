/*
 * Drives the options, pause and fee-notice screens by simulated keys, and runs the real game
 * thread once to see MIDlet pause and resume stop and restart its frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsPauseTest extends GameTestBase {

    @Test
    public void optionsSetTheComputerCarsBrakingRange() {
        screen.setState((byte) 3);
        press(DOWN);
        press(FIRE);
        assertEquals(8, screen.state);
        // Right from easy steps to mode 1, hard.
        press(RIGHT);
        assertEquals(1, GameUtil.mode[0]);
        press(RIGHT_SOFT);
        assertEquals(3, screen.state);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        buyCar0();
        startRace(0);
        // With mode 1 the computer car's braking offset is expected within -70..-20, and its
        // finish line at 395 plus that offset.
        assertTrue(screen.yOffset >= -70 && screen.yOffset <= -20);
        assertEquals(350 + 45 + screen.yOffset, screen.rightFinishY);
    }

    @Test
    public void pausedRaceStandsStillUntilFire() {
        newGame();
        buyCar0();
        startRace(0);
        frames(3);
        press(RIGHT_SOFT);
        assertEquals(9, screen.state);
        // The car's position is taken once paused; it must not change while state 9 runs.
        int y = screen.leftY;
        frames(10);
        assertEquals(y, screen.leftY);
        press(FIRE);
        assertEquals(4, screen.state);
        frames(2);
        assertTrue(screen.leftY < y);
    }

    @Test
    public void raceAfterQuittingFromPauseLoadsAndRuns() {
        newGame();
        buyCar0();
        startRace(0);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(3, screen.state);
        assertFalse(screen.ready);
        // Fire picks level select, then continue, which leads to the map.
        press(FIRE);
        press(FIRE);
        assertEquals(5, screen.state);
        startRace(0);
        assertEquals(1, screen.phase);
        runToResult();
        assertEquals(2, screen.phase);
    }

    @Test
    public void feeNoticeOpensFromTheMenuAndClosesOnAKey() {
        screen.setState((byte) 3);
        press(-6);
        assertEquals(15, screen.state);
        press(FIRE);
        assertEquals(3, screen.state);
    }

    @Test
    public void midletPauseStopsTheFramesAndResumeRestartsThem() throws Exception {
        // The real thread ticks frameCounter every 80 ms; stopThread at the end hands the frames
        // back to the test.
        screen.startThread();
        Thread.sleep(300);
        midlet.pauseApp();
        Thread.sleep(200);
        int paused = GameUtil.frameCounter;
        Thread.sleep(400);
        assertEquals(paused, GameUtil.frameCounter);
        midlet.startApp();
        Thread.sleep(400);
        screen.stopThread();
        assertTrue(GameUtil.frameCounter > paused);
    }
}

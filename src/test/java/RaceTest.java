/*
 * Plays the shop, the map and track 0 from a new game, overwriting rightFinishY after the start to
 * fix whether the computer car crashes or slides out first. The money checks trace the save: a
 * fresh 14 less 10 for car 0 is 4, a win adds 2 and a loss takes 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RaceTest extends GameTestBase {

    // The computer car's braking point: at 0 it never brakes and explodes at the wall; at 435 it
    // slides out before a car that braked at the band.
    static final int COMPUTER_CRASHES = 0;
    static final int COMPUTER_SLIDES_OUT_FIRST = 435;

    @Before
    public void freshGameOnTheMap() {
        // Each test begins on the map with the fresh save, which newGame also writes to the store.
        newGame();
    }

    @Test
    public void shopSellsCar0AndRefusesCar4() {
        press(FIRE);
        assertEquals(11, screen.state);
        // Four downs reach car 4, priced 50, which 14 cannot pay; the save stays as it was.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(11, screen.state);
        assertEquals(1, screen.stateFlagB);
        assertArrayEquals(FRESH_SAVE, GameUtil.saveData);
        // The key that moves the cursor also hides the notice; a fifth step wraps to car 0.
        press(DOWN);
        press(FIRE);
        assertEquals(5, screen.state);
        assertEquals(0, GameUtil.saveData[0]);
        assertEquals(4, GameUtil.saveData[1]);
        // Blanked so the check reads the record back from the store.
        GameUtil.saveData = new byte[6];
        BaseCanvas.loadPlayer();
        assertEquals(0, GameUtil.saveData[0]);
    }

    @Test
    public void mapRefusesTrack1WhileLocked() {
        buyCar0();
        // Track 1 needs track 0 cleared, so fire gives the notice and stays on the map.
        press(RIGHT);
        press(FIRE);
        assertEquals(5, screen.state);
        assertArrayEquals(GameUtil.wrapText(GameUtil.getDialogue(3, 0), 9), screen.bossText);
        // The first fire closes the notice; the second asks again and is refused again.
        press(FIRE);
        press(FIRE);
        assertEquals(5, screen.state);
    }

    @Test
    public void track0RunsTalkLoadingAndRace() {
        buyCar0();
        press(FIRE);
        assertEquals(13, screen.state);
        assertArrayEquals(GameUtil.wrapText(GameUtil.getDialogue(0, 0), 9), screen.bossText);
        assertNotNull(screen.bossImage);
        for (int i = 0; i < 10 && screen.state == 13; i++) {
            press(FIRE);
        }
        assertEquals(1, screen.state);
        // 14 frames of loading, then 28 of countdown, before the race phase.
        frames(14);
        assertEquals(4, screen.state);
        frames(28);
        assertEquals(1, screen.phase);
        frames(5);
        // Both cars are above y 1440 after 5 frames of racing.
        assertTrue(screen.leftY < 1440 && screen.rightY < 1440);
    }

    @Test
    public void brakingAtTheBandWinsThenTalkThenMap() {
        buyCar0();
        startRace(0);
        screen.rightFinishY = COMPUTER_CRASHES;
        brakeAtBand();
        // The win turns 4 into 6, and the talk after a win with that money is entry 4.
        assertEquals(2, GameUtil.raceResult);
        assertEquals(6, GameUtil.saveData[1]);
        press(FIRE);
        assertEquals(16, screen.state);
        assertNotNull(screen.bossImage);
        assertArrayEquals(GameUtil.wrapText(GameUtil.getDialogue(0, 4), 9), screen.bossText);
        press(FIRE);
        assertEquals(5, screen.state);
    }

    @Test
    public void lossCostsMoneyAndShowsTheLossTalk() {
        buyCar0();
        startRace(0);
        screen.rightFinishY = COMPUTER_SLIDES_OUT_FIRST;
        brakeAtBand();
        assertEquals(0, GameUtil.raceResult);
        // The loss takes 4 to 3; two fires pass the result to the loss talk, entry 2.
        assertEquals(3, GameUtil.saveData[1]);
        press(FIRE);
        press(FIRE);
        assertArrayEquals(GameUtil.wrapText(GameUtil.getDialogue(0, 2), 9), screen.bossText);
        for (int i = 0; i < 5 && screen.state == 16; i++) {
            press(FIRE);
        }
        assertEquals(5, screen.state);
    }

    @Test
    public void crashTakesTheCarAndLeadsToTheShopWith10000() {
        buyCar0();
        GameUtil.saveData[1] = 12;
        startRace(0);
        // Without a press the player never brakes and crashes, which takes the car.
        screen.rightFinishY = COMPUTER_SLIDES_OUT_FIRST;
        runToResult();
        assertEquals(-1, GameUtil.saveData[0]);
        for (int i = 0; i < 5 && screen.state != 5; i++) {
            press(FIRE);
        }
        assertEquals(5, screen.state);
        // With 12, enough for car 0, the crash ends on the map with the shop under the cursor and
        // the money kept.
        assertEquals(3, screen.selectedIndex);
        assertEquals(12, GameUtil.saveData[1]);
        press(FIRE);
        assertEquals(11, screen.state);
    }

    @Test
    public void crashWithLessThan10000LosesTheGame() {
        buyCar0();
        startRace(0);
        screen.rightFinishY = COMPUTER_SLIDES_OUT_FIRST;
        runToResult();
        // With only 4 left the crash leads to state 14, whose fire returns to the menu with a
        // fresh save.
        for (int i = 0; i < 5 && screen.state != 14; i++) {
            press(FIRE);
        }
        assertEquals(14, screen.state);
        press(FIRE);
        assertEquals(3, screen.state);
        assertArrayEquals(FRESH_SAVE, GameUtil.saveData);
    }

    @Test
    public void winWith8000OpensTrack1AndFinishesTrack0() {
        buyCar0();
        // 6 plus the win's 2 makes 8, enough to finish track 0 (stage 4) and open track 1 (stage
        // 1).
        GameUtil.saveData[1] = 6;
        startRace(0);
        screen.rightFinishY = COMPUTER_CRASHES;
        brakeAtBand();
        for (int i = 0; i < 5 && screen.state != 5; i++) {
            press(FIRE);
        }
        assertEquals(4, GameUtil.saveData[2]);
        assertEquals(1, GameUtil.saveData[3]);
        // A further race on the finished track has no talk and comes back to the map.
        startRace(0);
        screen.rightFinishY = COMPUTER_CRASHES;
        brakeAtBand();
        press(FIRE);
        press(FIRE);
        assertEquals(5, screen.state);
        press(RIGHT);
        press(FIRE);
        assertEquals(13, screen.state);
        // A restart builds the screen again from the save, and track 1 stays open.
        screen = new RaceScreen(midlet);
        screen.setState((byte) 5);
        press(RIGHT);
        press(FIRE);
        assertEquals(13, screen.state);
    }
}

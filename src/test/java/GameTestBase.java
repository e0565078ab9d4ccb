import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet in MicroEmulator's Headless, stops its game thread and drives its
 * RaceScreen frame by frame. Each test class runs in a JVM of its own.
 */
public abstract class GameTestBase {

    static final int FIRE = Canvas.KEY_NUM5;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int RIGHT_SOFT = -7;
    static final byte[] FRESH_SAVE = new byte[]{-1, 14, 0, 0, 0, 0};

    static GameMIDlet midlet;
    static RaceScreen screen;
    static Graphics g;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // The emulator shows the screen that startApp made a moment later.
        for (int i = 0; i < 100 && midlet.display.getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        screen = (RaceScreen) midlet.display.getCurrent();
        screen.stopThread();
        Thread.sleep(300);
        g = Image.createImage(176, 208).getGraphics();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.paint(g);
        }
    }

    // A key pressed for one frame.
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.paint(g);
        screen.keyReleased(keyCode);
    }

    // From the menu, "开始游戏" then "新游戏": the map with the fresh save.
    static void newGame() {
        if (screen.state == 4) {
            // Leaves a race through the pause menu, as a player does.
            press(RIGHT_SOFT);
            press(RIGHT_SOFT);
        }
        screen.setState((byte) 3);
        press(FIRE);
        press(DOWN);
        press(FIRE);
    }

    // From the map with no car: the shop, where fire buys car 0 for 10.
    static void buyCar0() {
        press(FIRE);
        press(FIRE);
    }

    // From the map with a car: the track's talk, the loading screen and the countdown, up to the
    // first frame of the race.
    static void startRace(int track) {
        screen.selectedIndex = track;
        press(FIRE);
        for (int i = 0; i < 20 && screen.state == 13; i++) {
            press(FIRE);
        }
        for (int i = 0; i < 60 && !(screen.state == 4 && screen.phase == 1); i++) {
            frames(1);
        }
    }

    // Presses 5 when the car reaches the white band, then runs the race to its result.
    static void brakeAtBand() {
        for (int i = 0; i < 300 && screen.leftY > screen.leftFinishY + screen.finishHeight; i++) {
            frames(1);
        }
        press(FIRE);
        runToResult();
    }

    static void runToResult() {
        for (int i = 0; i < 300 && screen.phase != 2; i++) {
            frames(1);
        }
    }
}

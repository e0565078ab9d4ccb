/*
 * Checks the start screens, that a new screen reads the stored save, and how keys map to ids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends GameTestBase {

    @Test
    public void splashThenTitleThenMenuOnAKey() {
        assertEquals(6, screen.state);
        // 30 frames of splash; 5 more without a key keep the title.
        frames(30);
        assertEquals(7, screen.state);
        frames(5);
        assertEquals(7, screen.state);
        // Any key, here 1, opens the menu.
        press(Canvas.KEY_NUM1);
        assertEquals(3, screen.state);
    }

    @Test
    public void saveIsReadBackByANewScreen() {
        byte[] saved = new byte[]{2, 33, 4, 1, 0, 0};
        GameUtil.saveData = saved.clone();
        BaseCanvas.savePlayer();
        GameUtil.saveData = FRESH_SAVE.clone();
        // The constructor's loadPlayer puts the stored record back in place of the fresh one.
        new RaceScreen(midlet);
        assertArrayEquals(saved, GameUtil.saveData);
    }

    @Test
    public void keysMapToTheirIds() {
        // getKeyCode gives the device's code for up, whichever key that is; it must set id 10.
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        assertTrue(screen.consumeKey((byte) 10));
        assertFalse(screen.consumeKey((byte) 10));
        // -7 is the right soft key, id 18.
        screen.keyPressed(RIGHT_SOFT);
        assertTrue(screen.consumeKey((byte) 18));
        // 5 is both the digit and fire, the brake, which stays held until it is released.
        screen.keyPressed(FIRE);
        assertTrue(screen.consumeKey((byte) 5));
        screen.clearKeys();
        assertTrue(screen.isKeyHeld((byte) 14));
        screen.keyReleased(FIRE);
        assertFalse(screen.isKeyHeld((byte) 14));
    }
}

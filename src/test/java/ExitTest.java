/*
 * Chooses the menu's third entry, then checks that the MIDlet has ended and that money set just
 * before it was written to the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestBase {

    @Test
    public void menuExitSavesAndEndsTheMidlet() {
        screen.setState((byte) 3);
        press(DOWN);
        press(DOWN);
        GameUtil.saveData[1] = 55;
        press(FIRE);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        GameUtil.saveData = new byte[6];
        BaseCanvas.loadPlayer();
        assertEquals(55, GameUtil.saveData[1]);
    }
}

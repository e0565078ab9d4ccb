import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas: the game thread, the current state, the keys and the saved game.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    public byte state;
    /**
     * Per-state counter, zeroed by setState.
     */
    public byte stateFlagA;
    /**
     * Keys pressed since the last frame, bit 1 << id. RaceScreen zeroes it after every frame.
     */
    public int keyState;
    /**
     * Keys that are down now, bit 1 << id.
     */
    public int heldKeys;

    private Thread thread = null;

    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopThread() {
        thread = null;
    }

    public void run() {
        Thread current = Thread.currentThread();
        // A new startThread makes a new thread, so this one ends even when the game resumed.
        while (thread == current) {
            GameUtil.frameCounter++;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void setState(byte state) {
        this.state = state;
        stateFlagA = 0;
    }

    // Key ids: 0..9 digits, 10 up, 11 down, 12 left, 13 right, 14 fire, 15 *, 16 #, 17 left soft
    // key, 18 right soft key.
    private int keyBits(int keyCode) {
        switch (keyCode) {
            case -6:
                return 1 << 17;
            case -7:
                return 1 << 18;
            case KEY_STAR:
                return 1 << 15;
            case KEY_POUND:
                return 1 << 16;
            case KEY_NUM2:
                return (1 << 2) | (1 << 10);
            case KEY_NUM8:
                return (1 << 8) | (1 << 11);
            case KEY_NUM4:
                return (1 << 4) | (1 << 12);
            case KEY_NUM6:
                return (1 << 6) | (1 << 13);
            case KEY_NUM5:
                return (1 << 5) | (1 << 14);
            default:
                break;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        switch (action) {
            case UP:
                return 1 << 10;
            case DOWN:
                return 1 << 11;
            case LEFT:
                return 1 << 12;
            case RIGHT:
                return 1 << 13;
            case FIRE:
                return 1 << 14;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keyState |= bits;
        heldKeys |= bits;
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~keyBits(keyCode);
    }

    public boolean consumeKey(byte id) {
        if ((keyState & (1 << id)) != 0) {
            keyState &= ~(1 << id);
            return true;
        }
        return false;
    }

    public boolean isKeyHeld(byte id) {
        return ((keyState | heldKeys) & (1 << id)) != 0;
    }

    public void clearKeys() {
        keyState = 0;
    }

    /**
     * Stores GameUtil.saveData as the one record of the store.
     */
    public static void savePlayer() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(GameUtil.saveData, 0, GameUtil.saveData.length);
            } else {
                store.setRecord(1, GameUtil.saveData, 0, GameUtil.saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the saved record back into GameUtil.saveData, when there is one.
     */
    public static void loadPlayer() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                GameUtil.saveData = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }
}

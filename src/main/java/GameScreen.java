/*
 * Draws and drives the menu screens, one method per state: each clears the screen, reads keys
 * through consumeKey, may switch with setState and then draws, so a key acts in the frame it is
 * read. stateFlagA, which setState zeroes, is each screen's cursor or counter, so every screen
 * opens on its first entry. The splash leads to the title and the menu; the menu leads to level
 * select, options or the fee notice; level select leads to the map, and the map to the shop or,
 * through state 13, a track's talk. A new game and a purchase write GameUtil.saveData and save it
 * at once.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens: splash (6), title (7), menu (3), fee notice (15), options (8), level select (12),
 * map (5), shop (11) and pause (9). RaceScreen draws the race and its dialogue.
 */
public abstract class GameScreen extends BaseCanvas {

    /**
     * Asked to shut down when the menu's third entry is chosen.
     */
    private final GameMIDlet midlet;

    public Font font;
    public Image feeImage;
    public Image selectBack;
    public Image shopImage;
    /**
     * Picture of the track's opponent, loaded when the map starts that track's talk.
     */
    public Image bossImage;
    /**
     * Map: one frame per track, and the blinking cursor.
     */
    public AnimSprite mapSprite;
    public AnimSprite cursorSprite;
    /**
     * x, y on the map of tracks 0..2, then the shop.
     */
    public int[][] buttonPositions = new int[][]{
        {40, 56},
        {132, 72},
        {56, 118},
        {124, 130}
    };
    /**
     * Track 0..2, or 3 for the shop on the map.
     */
    public int selectedIndex;
    /**
     * Tracks raced in this session: their talk is skipped.
     */
    public boolean[] trackRaced = new boolean[3];
    /**
     * Tracks won with enough money: track n is open when trackCleared[n - 1].
     */
    public boolean[] trackCleared;
    /**
     * Lines of at most 9 characters for the box: a track's talk, or the notice that a track is not
     * open.
     */
    public String[] bossText;
    public boolean talkDone;
    /**
     * Reset to 0, with talkDone false, each time the map starts a track's talk.
     */
    public int talkIndex;
    /**
     * Index + 2 of the first dialogue line shown.
     */
    public static int dialogueLine;
    /**
     * The shop's short-money flag; setState leaves it as it is, so the map zeroes it before
     * opening the shop.
     */
    public int stateFlagB;
    public int stateFlagC;
    public boolean crashed;
    public boolean loadingDone;
    public boolean ready;

    public GameScreen(GameMIDlet midlet) {
        // The save is read before any screen runs, so a new screen continues from the stored
        // record; the splash comes first.
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        loadPlayer();
        feeImage = GameUtil.loadImage("/fee.png");
        setState((byte) 6);
    }

    /**
     * Drops the map's images before the race loads.
     */
    public void releaseSelect() {
        // The map loads each of these again when it finds it null, so it can be shown again after
        // a race.
        selectBack = null;
        shopImage = null;
        mapSprite = null;
        cursorSprite = null;
    }

    // Up or left moves back, down or right forward, wrapping over count entries.
    private int moveCursor(int index, int count) {
        // A single | consumes both keys; with || a pending left press would be left over after up.
        // Example: index 0 of 3 going back gives (0 + 3 - 1) % 3 = 2; adding count keeps the value
        // from going negative.
        if (consumeKey((byte) 10) | consumeKey((byte) 12)) {
            index = (index + count - 1) % count;
        }
        if (consumeKey((byte) 11) | consumeKey((byte) 13)) {
            index = (index + 1) % count;
        }
        return index;
    }

    private void clearScreen(Graphics g) {
        // The clip is reset first, as a clip left from earlier drawing would limit the fill.
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
    }

    private void drawList(Graphics g, String[] items, int selected, int top) {
        // Entries are 22 pixels apart from top, centred on x 88, yellow for the selected one and
        // white for the rest, outlined in black.
        for (int i = 0; i < items.length; i++) {
            GameUtil.drawText(g, items[i], 88, top + 22 * i, (i == selected) ? 0xFFFF00 : 0xFFFFFF, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    // The white dialogue box of state 13.
    private void drawTextBox(Graphics g, String[] lines) {
        g.setColor(0xFFFFFF);
        g.fillRect(8, 164, 160, 38);
        g.setColor(0x666666);
        g.drawRect(8, 164, 160, 38);
        g.setColor(0);
        g.setClip(8, 164, 160, 38);
        for (int i = 0; i < lines.length; i++) {
            // Line i sits at y 168 + 16i, so the first lines fall inside the 38-pixel box and the
            // clip cuts anything lower.
            g.drawString(lines[i], 10, 174 + 16 * i - 6, Graphics.TOP | Graphics.LEFT);
        }
        // Restored so later drawing is not cut to the box.
        g.setClip(0, 0, 176, 208);
    }

    // State 6: the logo for about 30 frames.
    public void drawSplash(Graphics g) {
        clearScreen(g);
        g.drawImage(GameUtil.loadImage("/logo.png"), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
        // stateFlagA starts at 0 from setState, so the title comes on the 30th frame.
        if (++stateFlagA >= 30) {
            setState((byte) 7);
        }
    }

    // State 7: title until any key.
    public void drawTitle(Graphics g) {
        clearScreen(g);
        g.drawImage(GameUtil.loadImage("/title.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
        // frameCounter grows once per loop of the game thread, so the prompt is shown for 4 frames
        // and hidden for 4.
        if (GameUtil.frameCounter / 4 % 2 == 0) {
            GameUtil.drawText(g, "按任意键继续", 88, 170, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
        }
        // Any key set since the last frame counts; it is not consumed here.
        if (keyState != 0) {
            setState((byte) 3);
        }
    }

    // State 3: the menu; its cursor is stateFlagA.
    public void drawMenu(Graphics g) {
        clearScreen(g);
        stateFlagA = (byte) moveCursor(stateFlagA, 3);
        if (consumeKey((byte) 14)) {
            // Fire picks by cursor: 0 level select, 1 options, 2 shutdown, which returns at once
            // without drawing the list.
            switch (stateFlagA) {
                case 0:
                    setState((byte) 12);
                    break;
                case 1:
                    setState((byte) 8);
                    break;
                default:
                    midlet.shutdown();
                    return;
            }
        } else if (consumeKey((byte) 17)) {
            setState((byte) 15);
        }
        drawList(g, new String[]{"开始游戏", "游戏设置", "退出游戏"}, stateFlagA, 70);
    }

    // State 15: the fee notice until any key.
    public void drawSmsNotice(Graphics g) {
        clearScreen(g);
        // Cut at 9 characters a line, drawn 20 pixels apart from y 40.
        String[] lines = GameUtil.wrapText("本游戏不发送任何短信，也不收取任何费用，可以放心游戏。", 9);
        for (int i = 0; i < lines.length; i++) {
            GameUtil.drawText(g, lines[i], 16, 40 + 20 * i, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (keyState != 0) {
            setState((byte) 3);
        }
    }

    // State 8: the computer car's braking, GameUtil.mode[0].
    public void drawOptions(Graphics g) {
        clearScreen(g);
        // Right or fire steps 0 easy, 1 hard, 2 normal and back to 0; adding 2 mod 3 steps back,
        // so left from 0 gives 2.
        if (consumeKey((byte) 13) | consumeKey((byte) 14)) {
            GameUtil.mode[0] = (byte) ((GameUtil.mode[0] + 1) % 3);
        }
        if (consumeKey((byte) 12)) {
            GameUtil.mode[0] = (byte) ((GameUtil.mode[0] + 2) % 3);
        }
        if (consumeKey((byte) 18)) {
            setState((byte) 3);
        }
        GameUtil.drawText(g, "游戏设置", 88, 40, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
        GameUtil.drawText(g, "难度 < " + new String[]{"简单", "困难", "普通"}[GameUtil.mode[0]] + " >", 88, 92,
                0xFFFF00, 0, Graphics.TOP | Graphics.HCENTER);
    }

    // State 12: continue the loaded save or start a new one; the cursor is stateFlagA.
    public void drawLevelSelect(Graphics g) {
        clearScreen(g);
        stateFlagA = (byte) moveCursor(stateFlagA, 2);
        if (consumeKey((byte) 14)) {
            // Entry 1 starts over: the fresh save, tracks 0..2 unraced and not cleared, written at
            // once; entry 0 keeps the save the constructor loaded.
            if (stateFlagA == 1) {
                GameUtil.saveData = new byte[]{-1, 14, 0, 0, 0, 0};
                for (int i = 0; i < 3; i++) {
                    trackCleared[i] = false;
                    trackRaced[i] = false;
                }
                savePlayer();
            }
            // Either way the map opens with track 0 under the cursor.
            selectedIndex = 0;
            setState((byte) 5);
        } else if (consumeKey((byte) 18)) {
            setState((byte) 3);
        }
        drawList(g, new String[]{"继续游戏", "新游戏"}, stateFlagA, 80);
    }

    // State 5: the map. stateFlagA 1 shows that the track is not open, until the next key.
    public void drawBossSelect(Graphics g) {
        clearScreen(g);
        // Loaded only when null, so the images stay across frames and come back after
        // releaseSelect.
        if (selectBack == null) {
            selectBack = GameUtil.loadImage("/selectback.png");
        }
        if (shopImage == null) {
            shopImage = GameUtil.loadImage("/shop.png");
        }
        if (mapSprite == null) {
            mapSprite = new AnimSprite("/map.png", 3, 24, 10);
        }
        if (cursorSprite == null) {
            cursorSprite = new AnimSprite("/canmap.png", 2, 10, 10);
        }
        // While the notice is up, any key only closes it; the cursor and fire wait for the next
        // frame.
        if (stateFlagA == 1) {
            if (keyState != 0) {
                stateFlagA = 0;
            }
        } else {
            selectedIndex = moveCursor(selectedIndex, 4);
            if (consumeKey((byte) 18)) {
                setState((byte) 3);
            } else if (consumeKey((byte) 14)) {
                // The shop comes first when it is chosen or there is no car, whatever track is
                // under the cursor.
                if (selectedIndex == 3 || GameUtil.saveData[0] == -1) {
                    stateFlagB = 0;
                    setState((byte) 11);
                } else if (selectedIndex > 0 && !trackCleared[selectedIndex - 1]) {
                    bossText = GameUtil.wrapText(GameUtil.getDialogue(3, 0), 9);
                    stateFlagA = 1;
                } else {
                    // selectedIndex * 3 + 1 gives boss1, boss4 or boss7 for tracks 0, 1 and 2.
                    bossImage = GameUtil.loadImage("/boss" + (selectedIndex * 3 + 1) + ".png");
                    talkIndex = 0;
                    bossText = GameUtil.wrapText(GameUtil.getDialogue(selectedIndex, 0), 9);
                    // 2 makes the talk start at dialogue entry 0.
                    dialogueLine = 2;
                    talkDone = false;
                    setState((byte) 13);
                }
            }
        }
        g.drawImage(selectBack, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The shop picture sits 4 left and 10 below its button point, the track frames 10 below
        // theirs, and the cursor on the point itself.
        g.drawImage(shopImage, buttonPositions[3][0] - 4, buttonPositions[3][1] + 10, Graphics.TOP | Graphics.LEFT);
        // Frame i of the map strip is track i.
        for (int i = 0; i < mapSprite.frameCount; i++) {
            mapSprite.drawFrame(i, g, buttonPositions[i][0], buttonPositions[i][1] + 10);
        }
        // draw moves the cursor sprite to its next frame on each call, so with 2 frames it
        // alternates every frame.
        cursorSprite.draw(g, buttonPositions[selectedIndex][0], buttonPositions[selectedIndex][1]);
        // Drawn last, over the map.
        if (stateFlagA == 1) {
            drawTextBox(g, bossText);
        }
    }

    // State 11: the shop; the cursor is stateFlagA, stateFlagB 1 shows that money is short.
    public void drawShop(Graphics g) {
        clearScreen(g);
        // Any key hides the short-money line, so it stays until the next key after a refused buy.
        if (keyState != 0) {
            stateFlagB = 0;
        }
        stateFlagA = (byte) moveCursor(stateFlagA, 5);
        if (consumeKey((byte) 18)) {
            setState((byte) 5);
        } else if (consumeKey((byte) 14)) {
            // Prices are 10..50 in thousands.
            int price = (stateFlagA + 1) * 10;
            // Example: car 0 costs 10 and a fresh save holds 14, leaving 4; car 4 costs 50 and is
            // refused. The car bought replaces any current one.
            if (GameUtil.saveData[1] >= price) {
                GameUtil.saveData[1] -= price;
                GameUtil.saveData[0] = stateFlagA;
                savePlayer();
                selectedIndex = 0;
                setState((byte) 5);
            } else {
                stateFlagB = 1;
            }
        }
        String[] items = new String[5];
        for (int i = 0; i < 5; i++) {
            // Listed prices are price * 1000, to match the money line below.
            items[i] = "车辆" + (i + 1) + "  " + (i + 1) * 10000;
        }
        GameUtil.drawText(g, "车行", 88, 6, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
        drawList(g, items, stateFlagA, 30);
        if (stateFlagB == 1) {
            GameUtil.drawText(g, "金钱不足", 88, 140, 0xFF0000, 0, Graphics.TOP | Graphics.HCENTER);
        }
        // Money is kept in thousands, so 14 is shown as 14000.
        GameUtil.drawText(g, "金钱 " + GameUtil.saveData[1] * 1000, 88, 162, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
        GameUtil.drawText(g, "当前车辆 " + ((GameUtil.saveData[0] < 0) ? "无" : "车辆" + (GameUtil.saveData[0] + 1)), 88, 184,
                0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
    }

    // State 9: fire goes back to the race, the right soft key leaves it for the menu.
    public void drawPause(Graphics g) {
        clearScreen(g);
        if (consumeKey((byte) 14)) {
            setState((byte) 4);
        } else if (consumeKey((byte) 18)) {
            // Both race flags are cleared; OptionsPauseTest checks that a race started after
            // quitting still runs to its result.
            ready = false;
            loadingDone = false;
            setState((byte) 3);
        }
        GameUtil.drawText(g, "暂停", 88, 80, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
        GameUtil.drawText(g, "5键继续  右软键退出", 88, 120, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
    }
}

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared game data (save, setting, counters, dialogue) and drawing helpers.
 */
public final class GameUtil {

    /**
     * [0] the player's car 0..4 or -1 for none, [1] money in thousands (0..99), [2..4] the stage
     * of tracks 0..2 (4 = finished), [5] set by the last track.
     */
    public static byte[] saveData = new byte[]{-1, 14, 0, 0, 0, 0};
    /**
     * [0] the computer car's braking: 0 easy, 1 hard, 2 normal.
     */
    public static byte[] mode = new byte[]{0};
    public static int frameCounter = 0;
    /**
     * 0 lost, 1 draw, 2 won.
     */
    public static byte raceResult = 0;
    /**
     * Talk before the race, one row per track: dialogue entries until 9 ends it.
     */
    public static byte[][] bossTable = new byte[][]{
        {0, 1, 9},
        {0, 1, 9},
        {0, 1, 9}
    };

    /**
     * Rows 0..2 are the tracks: 0 and 1 the talk before the race, 2 after a loss, 3..5 after a
     * win by money band. Row 3 entry 0 says the track is not open yet.
     */
    private static final String[][] DIALOGUE = new String[][]{
        {"新来的？在这条路上比刹车，谁先滑出去谁赢。",
            "看见白色刹车带就按5键，太早太晚都不行！",
            "哈哈，你还差得远呢，回去多练练吧。",
            "运气不错嘛，下次可没这么容易。",
            "有点本事，再赢几场我就服你。",
            "我认输了，去下一条赛道找老大吧。"},
        {"听说你赢了镇上的车手？在我这儿可不算数。",
            "山路弯多，刹车晚一点就撞墙了。",
            "撞墙的滋味不好受吧？钱我收下了。",
            "哼，只是偶然而已。",
            "你的刹车越来越准了。",
            "好吧，最后一条赛道的人在等你。"},
        {"终于来了，我是这里最快的车手。",
            "输了可别哭，赢了就是冠军！",
            "冠军的位置还是我的。",
            "不错，但还不够。",
            "你让我认真起来了。",
            "你才是真正的刹车之王！"},
        {"赛道未开放，先赢前面的赛道。"}
    };

    private static final Random RANDOM = new Random();

    private GameUtil() {
    }

    public static String getDialogue(int track, int n) {
        return DIALOGUE[track][n];
    }

    /**
     * The text cut into lines of at most n characters.
     */
    public static String[] wrapText(String text, int n) {
        String[] lines = new String[(text.length() + n - 1) / n];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.substring(i * n, Math.min(text.length(), (i + 1) * n));
        }
        return lines;
    }

    /**
     * A random int between a and b inclusive, whichever is larger.
     */
    public static int randomRange(int a, int b) {
        int low = Math.min(a, b);
        return low + RANDOM.nextInt(Math.abs(a - b) + 1);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Draws the string one pixel left, right, up and down in outline, then in color.
     */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws every other row of the play area in color.
     */
    public static void drawFade(Graphics g, int color) {
        g.setColor(color);
        for (int y = 0; y < 208; y += 2) {
            g.fillRect(0, y, 176, 1);
        }
    }
}

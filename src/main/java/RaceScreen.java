/*
 * Runs a two-car braking duel on a 176 by 208 screen, plus the screens around it. paint dispatches
 * on super.state to the loader, the race, the boss dialogue, the result dialogue and the lose
 * screen; menus, shop and pause come from GameScreen. The loader (state 1) spreads image loads
 * over frames, then resetRace places both cars and enters state 4. There drawPhase runs the light
 * countdown, steps both cars each frame through updateRace and, once both have finished, scores
 * the race into GameUtil.saveData. A key then opens drawResults (state 16), which pages boss text
 * and routes to state 5 or to the lose screen, state 14. GameUtil.saveData is shared by all of it:
 * [0] the car, [1] a money count, [3..5] cleared flags, and [selectedIndex + 2] a per-track stage
 * whose value 4 skips boss text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Track y grows downward. Cars start at y 1440 and move toward smaller y, with a wall line at y
 * 45, and a car's screen y is its track y minus scrollY. Once a car is fully braked it slides
 * toward smaller x.
 */
public final class RaceScreen extends GameScreen {

    /**
     * Random shift, in pixels, added to the computer's braking point. Positive values make it
     * brake earlier and stop farther from the wall; negative values make it brake later.
     */
    public int yOffset;
    /**
     * Frames of the light countdown, running 0 to 26 while phase is 3, with nine frames per light.
     */
    public int countdown = 0;
    /**
     * Lifetime of the lose screen. drawLose shows the screen while this is above 0 and lowers it
     * by one on every second frame, so 40 lasts about 80 frames.
     */
    public byte loseTimer = 0;
    /**
     * Explosion frames left for the left car [0] and the right car [1]. While a car is in state 2,
     * drawCars draws the burst and counts this down once per paint.
     */
    public byte[] burstTimers = new byte[2];

    // Scroll & track geometry
    public byte playerCar;
    /**
     * Road section drawn lowest on screen; drawRoadSection also draws the section above it.
     * updateScroll keeps this at scrollY / 208 + 1.
     */
    public byte screenIndex;
    /**
     * Track y of the top screen edge. It starts at 1248 and falls as the left car moves up the
     * track.
     */
    public int scrollY;
    /**
     * Left car state: 0 speeding up, 1 braking with a growing step, 2 crashed into the wall, 3
     * braking at the full step while sliding sideways. rightState uses the same values.
     */
    public byte leftState;
    public byte rightState;
    /**
     * leftY and rightY are track y, while leftX and rightX are screen x.
     */
    public int leftY;
    public int leftX;
    public int rightY;
    public int rightX;
    /**
     * Left car rows, picked by playerCar (0..4). Columns: [0] starting forward and sideways
     * speed, [1] top speed, [2] acceleration per frame and the largest braking step, [3] first
     * braking step, [4] growth of the braking step per frame. Speeds are in hundredths of a pixel
     * per frame: 1500 moves the car 15 px.
     */
    public final int[][] playerCarParams = new int[][]{
        {0, 1500, 60, 16, 2},
        {0, 1600, 50, 10, 2},
        {0, 1700, 56, 12, 2},
        {0, 1800, 60, 15, 2},
        {0, 2000, 70, 20, 4}
    };
    /**
     * Computer car rows, picked by selectedIndex 0..2, with the same columns and units as
     * playerCarParams.
     */
    public final int[][] carParams = new int[][]{
        {0, 1600, 56, 10, 2},
        {0, 1700, 56, 12, 2},
        {0, 1800, 60, 15, 2}
    };
    /**
     * Sideways speed, in hundredths of a pixel per frame. It grows only in state 3, and each frame
     * it moves leftX by leftSpeed / 100.
     */
    public int leftSpeed;
    /**
     * Forward speed, in hundredths of a pixel per frame. Each frame leftY drops by leftVelocity /
     * 100 pixels, truncated toward zero.
     */
    public int leftVelocity;
    /**
     * Top speed (column 1), which caps both leftVelocity and leftSpeed.
     */
    public int leftTrackLength;
    /**
     * Column 2. It is the gain per frame while speeding up or sliding, and the cap on the braking
     * step.
     */
    public int leftGearStep;
    /**
     * Current braking step. It starts at column 3 and grows by leftAccelStep each frame of state
     * 1.
     */
    public int leftAccel;
    public int leftAccelStep;
    /**
     * The right car's fields mirror the left car's, filled from carParams.
     */
    public int rightSpeed;
    public int rightVelocity;
    public int rightTrackLength;
    public int rightGearStep;
    public int rightAccel;
    public int rightAccelStep;
    public int leftFinishY;
    /**
     * Height of the white strip in pixels.
     */
    public int finishHeight;
    /**
     * Track y at which the computer car starts braking.
     */
    public int rightFinishY;
    /**
     * Once set, updateLeftCar skips the car entirely and stateFlagB stays at the value it left
     * there.
     */
    public boolean leftDone;
    public boolean rightDone;

    /**
     * Race phase: 0 waits for a key, 3 runs the lights, 1 races, 2 shows the result.
     */
    public byte phase;

    /**
     * Indexed [row][column]. Row 0 is the player, drawn from column playerCar; row 1 is the
     * computer, drawn from column selectedIndex + 1. drawCars uses this set in state 0,
     * zcarSprites in state 1 and hcarSprites in state 3.
     */
    public AnimSprite[][] carSprites = new AnimSprite[2][5];
    public AnimSprite[][] zcarSprites = new AnimSprite[2][5];
    public AnimSprite[][] hcarSprites = new AnimSprite[2][5];
    public AnimSprite burstSprite = null;
    /**
     * Red, yellow and green start lights, lit one after another by drawCountdown.
     */
    public AnimSprite[] lightSprites = new AnimSprite[3];
    public Image[] backImages = new Image[2];
    public Image[] roadImages = new Image[2];
    /**
     * Indexed by GameUtil.raceResult: 0 loss, 1 draw, 2 win.
     */
    public Image[] resultImages = new Image[3];
    /**
     * [0] is drawn above the player car, [1] above the computer car.
     */
    public Image[] playerIcons = new Image[2];

    public RaceScreen(GameMIDlet midlet) {
        super(midlet);
        // One entry per track, indexed by selectedIndex 0..2.
        trackCleared = new boolean[3];

        phase = 0;
        // Takes the cleared flags of all three tracks from the loaded save, where saveData[3..5]
        // are set when they are, and clears the raced flags; super.trackRaced needs at least
        // three entries.
        for (int i = 0; i < trackCleared.length; i++) {
            trackCleared[i] = GameUtil.saveData[i + 3] != 0;
            super.trackRaced[i] = false;
        }

    }

    /**
     * Called for every frame. It draws the screen for super.state inside the 176 by 208 game area,
     * then blacks out any display area beyond it. An exception ends only that frame's drawing.
     * keyState is cleared in finally, so a pending key is seen by this paint and then dropped.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(super.font);
            // Clips each handler to the game area.
            g.setClip(0, 0, 176, 208);
            switch (super.state) {
                case 1:
                    this.drawLoading(g);
                    break;
                case 3:
                    super.drawMenu(g);
                    // Resets the clip so the fee image can be drawn with its bottom 4 px above the
                    // bottom edge.
                    g.setClip(0, 0, 176, 208);
                    if (super.feeImage != null) {
                        g.drawImage(super.feeImage, 0, 208 - super.feeImage.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 4:
                    this.drawPhase(g);
                    break;
                case 5:
                    super.drawBossSelect(g);
                    break;
                case 6:
                    super.drawSplash(g);
                    break;
                case 7:
                    super.drawTitle(g);
                    break;
                case 8:
                    super.drawOptions(g);
                    break;
                case 9:
                    super.drawPause(g);
                    break;
                case 11:
                    super.drawShop(g);
                    break;
                case 12:
                    super.drawLevelSelect(g);
                    break;
                case 13:
                    this.drawBossTalk(g);
                    break;
                case 14:
                    this.drawLose(g);
                    break;
                case 15:
                    super.drawSmsNotice(g);
                    break;
                case 16:
                    this.drawResults(g);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        } finally {
            super.keyState = 0;
        }
        // Fills the strip right of x 176 and the strip below y 208. On a display of exactly 176 by
        // 208 both rectangles have zero size.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(176, 0, getWidth() - 176, getHeight());
        g.fillRect(0, 208, 176, getHeight() - 208);
    }

    // Resets the race state for a new run
    private void resetRace() {
        // The player's car from persisted saveData[0]
        playerCar = GameUtil.saveData[0];

        // Resets everything for a new race. playerCar must be 0..4, since it picks a playerCarParams
        // row and the left car's sprite column.
        burstTimers[1] = burstTimers[0] = 0;
        // The lose screen timer is armed here, since drawResults may go to state 14 straight from
        // this race.
        loseTimer = 40;
        // 192 px above the start y of 1440, so the cars begin low on the screen.
        scrollY = 1248;
        screenIndex = 6;
        // A value of 0 means the car is not finished; drawPhase ends the race only when both flags
        // are nonzero.
        super.stateFlagB = 0;
        super.stateFlagC = 0;
        // The countdown restarts at frame 0.
        setPhase((byte) 3);
        //Left car start position
        leftY = 1440;
        // leftX 70 and rightX 110 put the cars in side-by-side lanes.
        leftX = 70;
        //Right car start position
        rightY = 1440;
        rightX = 110;
        //Left car parameters from the player's car table
        leftSpeed = playerCarParams[playerCar][0];
        // Column 0 is 0 in every row, so both cars start at rest with no sideways motion.
        leftVelocity = playerCarParams[playerCar][0];
        leftTrackLength = playerCarParams[playerCar][1];
        leftGearStep = playerCarParams[playerCar][2];
        leftAccel = playerCarParams[playerCar][3];
        leftAccelStep = playerCarParams[playerCar][4];
        //Right car parameters from selected level
        rightSpeed = carParams[super.selectedIndex][0];
        // selectedIndex must be 0..2 here, as carParams has three rows.
        rightVelocity = carParams[super.selectedIndex][0];
        rightTrackLength = carParams[super.selectedIndex][1];
        rightGearStep = carParams[super.selectedIndex][2];
        rightAccel = carParams[super.selectedIndex][3];
        rightAccelStep = carParams[super.selectedIndex][4];
        //Random braking offset based on mode
        switch (GameUtil.mode[0]) {
            // GameUtil.mode[0] picks the bounds. Any other value keeps the yOffset from the
            // previous race.
            case 0:
                yOffset = GameUtil.randomRange(-30, 80);
                break;
            case 1:
                yOffset = GameUtil.randomRange(-20, -70);
                break;
            case 2:
                yOffset = GameUtil.randomRange(-10, -60);
                break;
            default:
                break;
        }
        //Left finish line from the left car's braking distance
        leftFinishY = leftBrakingDistance() + 45;
        //Right car's braking point from its braking distance
        rightFinishY = rightBrakingDistance() + 45 + yOffset;
        finishHeight = 20;
        leftState = 0;
        rightState = 0;
        leftDone = false;
        rightDone = false;
        // crashed is set only when the left car hits the wall.
        super.crashed = false;
        // Road and background images depend on selectedIndex, so they are reloaded for each race.
        loadRoadImages();
    }

    //Unload race images
    private void unloadRaceImages() {
        // Drops every image loaded by loadSprites so memory can be reclaimed before the next
        // screen loads. The road images stay until loadRoadImages replaces them.
        this.burstSprite = null;
        this.lightSprites[0] = null;
        this.lightSprites[1] = null;
        this.lightSprites[2] = null;
        for (int i = 0; i < resultImages.length; i++) {
            resultImages[i] = null;
        }
        //unload car sprite
        for (int i = 0; i < carSprites.length; i++) {
            carSprites[i][1] = null;
            carSprites[i][2] = null;
            carSprites[i][3] = null;

            zcarSprites[i][1] = null;
            zcarSprites[i][2] = null;
            zcarSprites[i][3] = null;

            hcarSprites[i][1] = null;
            hcarSprites[i][2] = null;
            hcarSprites[i][3] = null;
        }
        // Row 0 is the only row that has columns 0 and 4 loaded.
        carSprites[0][0] = null;
        carSprites[0][4] = null;

        zcarSprites[0][0] = null;
        zcarSprites[0][4] = null;

        hcarSprites[0][0] = null;
        hcarSprites[0][4] = null;
        playerIcons[0] = null;
        playerIcons[1] = null;
        System.gc();
    }

    //Load one group of race images per step; step 12 marks loading done
    private void loadSprites(int step) {

        // Called once per paint from drawLoading with a rising step, so loading is spread over
        // frames and the progress bar moves. Steps 5..11 load nothing; step 12 sets loadingDone,
        // and the next paint starts the race.
        switch (step) {
            case 0://image16x16
                burstSprite = new AnimSprite("/burst.png", 4, 16, 16);
                return;
            case 1://image6x6
                lightSprites[0] = new AnimSprite("/red.png", 3, 6, 6);
                lightSprites[1] = new AnimSprite("/yellow.png", 3, 6, 6);
                lightSprites[2] = new AnimSprite("/green.png", 3, 6, 6);
                return;
            case 2://result
                for (int i = 0; i < 3; i++) {
                    resultImages[i] = GameUtil.loadImage(new StringBuffer("/result").append(i).append(".png").toString());
                }
                return;
            case 3://Car
                for (int i = 0; i < 2; i++) {
                    // Rows 0 and 1, columns 1..3, come from names built as car + row + column, for
                    // example /car01.png.
                    carSprites[i][1] = new AnimSprite(new StringBuffer("/car").append(i).append("1.png").toString(), 1, 10, 16);
                    carSprites[i][2] = new AnimSprite(new StringBuffer("/car").append(i).append("2.png").toString(), 1, 10, 16);
                    carSprites[i][3] = new AnimSprite(new StringBuffer("/car").append(i).append("3.png").toString(), 1, 9, 18);

                    zcarSprites[i][1] = new AnimSprite(new StringBuffer("/zcar").append(i).append("1.png").toString(), 1, 16, 16);
                    zcarSprites[i][2] = new AnimSprite(new StringBuffer("/zcar").append(i).append("2.png").toString(), 1, 16, 16);
                    zcarSprites[i][3] = new AnimSprite(new StringBuffer("/zcar").append(i).append("3.png").toString(), 1, 18, 17);

                    hcarSprites[i][1] = new AnimSprite(new StringBuffer("/hcar").append(i).append("1.png").toString(), 1, 16, 10);
                    hcarSprites[i][2] = new AnimSprite(new StringBuffer("/hcar").append(i).append("2.png").toString(), 1, 17, 10);
                    hcarSprites[i][3] = new AnimSprite(new StringBuffer("/hcar").append(i).append("3.png").toString(), 1, 18, 9);
                }
                // Only the left car uses columns 0 and 4, which it reaches when playerCar is 0 or
                // 4.
                carSprites[0][0] = new AnimSprite("/car00.png", 1, 10, 16);
                carSprites[0][4] = new AnimSprite("/car04.png", 1, 11, 19);

                zcarSprites[0][0] = new AnimSprite("/zcar00.png", 1, 16, 16);
                zcarSprites[0][4] = new AnimSprite("/zcar04.png", 1, 18, 18);

                hcarSprites[0][0] = new AnimSprite("/hcar00.png", 1, 16, 10);
                hcarSprites[0][4] = new AnimSprite("/hcar04.png", 1, 19, 10);
                return;
            case 4://Player Icon
                playerIcons[0] = GameUtil.loadImage("/1p.png");
                playerIcons[1] = GameUtil.loadImage("/cpu.png");
                return;
            case 12:
                super.loadingDone = true;
                break;
            default:
                break;
        }
    }

    //Load the backImages and roadImages based on selectedIndex
    private void loadRoadImages() {
        //Free previous backImages&roadImages
        for (int i = 0; i < backImages.length; i++) {
            backImages[i] = null;
        }
        for (int i = 0; i < roadImages.length; i++) {
            roadImages[i] = null;
        }
        // Tracks 0 and 1 share /road10.png. Any other selectedIndex leaves both road images null.
        switch (super.selectedIndex) {
            case 0:
                roadImages[0] = GameUtil.loadImage("/road10.png");
                roadImages[1] = GameUtil.loadImage("/road11.png");
                break;
            case 1:
                roadImages[0] = GameUtil.loadImage("/road10.png");
                roadImages[1] = GameUtil.loadImage("/road21.png");
                break;
            case 2:
                roadImages[0] = GameUtil.loadImage("/road30.png");
                roadImages[1] = GameUtil.loadImage("/road31.png");
                break;
            default:
                break;
        }
        //Load the current level's backImages based on selected level's index
        for (int i = 0; i < backImages.length; i++) {
            // Example: track 2 loads /back30.png and /back31.png.
            backImages[i] = GameUtil.loadImage(new StringBuffer("/back").append(super.selectedIndex + 1).append(i).append(".png").toString());
        }
    }

    //State 1: loading screen
    private void drawLoading(Graphics g) {

        // Runs one loading step per frame. Once step 12 has set loadingDone, the race is reset
        // and state 4 starts.
        if (super.loadingDone) {
            // stateFlagA is reset so the next loader pass starts again at step 0.
            super.stateFlagA = 0;
            resetRace();
            super.ready = true;
            setState((byte) 4);
        } else {
            // The boss portrait is dropped while the race images load.
            super.bossImage = null;
            // The step passed is the value before the increment, so steps run 0, 1, 2 and so on,
            // one per frame. Step 12 arrives on the thirteenth frame, and the race starts on the
            // frame after that.
            loadSprites(super.stateFlagA++);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0x0FFFF0);
            g.drawString("白色刹车带处按5键刹车", 88, 104, Graphics.TOP | Graphics.HCENTER);
            //ProgressBar
            g.setColor(0xFFFFFF);
            // The bar width is 46 + 10 * min(stateFlagA, 10): 56 after the first step and 146 from
            // step 10 on. The second bar is one pixel longer at each end but only 2 px high, which
            // notches the corners.
            g.fillRect(15, 175, (super.stateFlagA > 10 ? 10 : super.stateFlagA) * 10 + 46, 4);
            g.fillRect(14, 176, (super.stateFlagA > 10 ? 10 : super.stateFlagA) * 10 + 48, 2);
            GameUtil.drawText(g, "读取中", 22, 155, 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Returns true only when key 18 was consumed and the state has switched to pause, state 9.
     * drawPhase then skips that frame. With no key pending it returns false without touching the
     * keys.
     */
    private boolean checkPause() {

        if (super.keyState == 0) {
            return false;
        }
        boolean consumed = false;

        if (consumeKey((byte) 18)) {
            setState((byte) 9);
            consumed = true;
        }
        return consumed;
    }

    /**
     * Entering phase 3 restarts the countdown from 0; other phases only store the value.
     */
    private void setPhase(byte phase) {
        this.phase = phase;
        switch (this.phase) {
            case 3:
                countdown = 0;
                break;
            default:
                break;
        }
    }

    /*###############################
        CORE GAME FLOW
     ###############################*/

    private void drawLose(Graphics g) {

        // Leaves on any key or when the timer reaches 0. GameUtil.saveData is replaced with a new
        // six-entry record (car -1, money 14, the rest 0), saved, and play returns to state 3.
        if ((super.keyState != 0) || (loseTimer == 0)) {
            super.ready = false;
            GameUtil.saveData = new byte[]{-1, 14, 0, 0, 0, 0};
            savePlayer();
            setState((byte) 3);
        }
        // The text shows while the timer is positive. The key prompt shows only while the timer is
        // above 10, so the last stretch shows the message alone.
        if (loseTimer > 0) {
            GameUtil.drawFade(g, 0);
            GameUtil.drawText(g, "你失败了", 88, 104, 0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (loseTimer > 10) {
            GameUtil.drawText(g, "按任意键继续", 88, 188, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
        }
        // Checking GameUtil.frameCounter parity makes the timer fall at half the frame rate.
        if (GameUtil.frameCounter % 2 == 0) {
            loseTimer--;
        }
    }

    // Braking distance of the left car
    private int leftBrakingDistance() {
        // Models the two braking stages updateLeftCar runs from top speed. First, steps of
        // leftAccel + leftAccelStep * i; then constant steps of leftGearStep. It sums the speed
        // after each step and divides by 100 to get pixels. Row 0 (1500, 60, 16, 2): 22 growing
        // steps bring the speed to 642 and sum to 24904. Then 10 steps of 60 add 3120, and 28024 /
        // 100 = 280.
        int d1 = 0;
        int d2 = 0;
        int speed = leftTrackLength;
        // leftAccelStep must not be 0 or this divides by zero; every table row has 2 or 4. The
        // byte loop counters would wrap past 127, far above any row's count.
        int steps = (leftGearStep - leftAccel) / leftAccelStep;
        for (byte i = 1; i <= steps; i++) {
            speed -= leftAccel + leftAccelStep * i;
            d1 += speed;
        }
        // Speed left over below one full step is dropped from the sum.
        int m = speed / leftGearStep;
        for (byte i = 1; i <= m; i++) {
            speed -= leftGearStep;
            d2 += speed;
        }
        return (d1 + d2) / 100;
    }

    // Braking distance of the right car
    private int rightBrakingDistance() {
        // Same computation on the right car's fields. For selectedIndex 0 (1600, 56, 10, 2): 23
        // growing steps leave 818 and sum to 29440. Then 14 steps of 56 add 5572, and the result
        // is 350.
        int d1 = 0;
        int d2 = 0;
        int speed = rightTrackLength;
        int steps = (rightGearStep - rightAccel) / rightAccelStep;
        for (byte i = 1; i <= steps; i++) {
            speed -= rightAccel + rightAccelStep * i;
            d1 += speed;
        }
        int m = speed / rightGearStep;
        for (byte i = 1; i <= m; i++) {
            speed -= rightGearStep;
            d2 += speed;
        }
        return (d1 + d2) / 100;
    }

    /**
     * One race frame. It reads the brake key and the computer's trigger, then moves both cars,
     * then scrolls after the left car. Braking can start only from state 0; after that the key and
     * the trigger are ignored.
     */
    private void updateRace() {
        // Left car starts braking on key press
        switch (leftState) {
            case 0:
                // Braking starts wherever the car is when key 14 is held, whether or not it is on
                // the white strip.
                if (isKeyHeld((byte) 14)) {
                    leftState = 1;
                }
                break;
            default:
                break;
        }
        // Right car starts braking at its braking point
        switch (rightState) {
            case 0:
                if (rightY <= rightFinishY) {
                    rightState = 1;
                }
                break;
            default:
                break;
        }
        updateLeftCar();
        updateRightCar();
        updateScroll();
    }

    // Auto-scroll camera based on the left car's position
    private void updateScroll() {
        // While scrollY is above 20, the camera follows the left car so its track y stays at least
        // 104 px below the top edge, the middle of the screen. After that, the view moves 2 px per
        // frame toward track y 0. Example: at the start leftY - scrollY is 192, so scrolling
        // begins once leftY reaches 1352.
        if (scrollY > 20) {
            if (leftY - scrollY <= 104) {
                scrollY = leftY - 104;
            }
        } else if (scrollY > 0) {
            scrollY -= 2;
        }
        // Example: scrollY 300 gives section 2, drawn at y 116, with section 1 above it at y -92,
        // so the two sections cover the screen.
        screenIndex = (byte) (scrollY / 208 + 1);
    }

    /**
     * Advances the left car by one frame: speed changes by state, then the forward and sideways
     * moves, then the wall and lane checks that can finish it. Finishing sets leftDone, and every
     * later call does nothing.
     */
    private void updateLeftCar() {
        if (!leftDone) {
            switch (leftState) {
                case 0:
                    // The test adds one more step, so the speed snaps to the top one step early.
                    // Row 0 goes 60, 120, ..., 1380, and on the 24th frame 1440 becomes 1500
                    // because 1440 + 60 reaches 1500.
                    if ((leftVelocity += leftGearStep) + leftGearStep >= leftTrackLength) {
                        leftVelocity = leftTrackLength;
                    }
                    break;
                case 1:
                    //Braking grows each frame until it reaches the maximum
                    if ((leftAccel += leftAccelStep) + leftAccelStep >= leftGearStep) {
                        leftAccel = leftGearStep;
                        leftState = 3;
                    }
                    // Row 0: the step goes 18, 20, ... On the 21st frame 58 + 2 reaches 60, so the
                    // step becomes 60 and the car enters state 3. That frame still subtracts the
                    // step.
                    leftVelocity -= leftAccel;
                    break;
                case 3:
                    // The sideways speed grows by leftGearStep per frame up to the top speed,
                    // moving the car toward smaller x.
                    if ((leftSpeed += leftGearStep) + leftGearStep >= leftTrackLength) {
                        leftSpeed = leftTrackLength;
                    }
                    // The test looks at the speed before this frame's subtraction, so the speed
                    // can dip below 0 for one frame. Example: 30 - 60 = -30 moves the car 0 px
                    // after truncating division, and the next frame sets the speed to 0.
                    if ((leftVelocity -= leftAccel) + leftAccel <= 0) {
                        leftVelocity = 0;
                    }
                    // Counts frames spent at or left of x 0 while the car is unfinished. In
                    // drawPhase a positive count ranks above a finished car's -2.
                    if (leftX <= 0) {
                        super.stateFlagB++;
                    }
                    break;
                default:
                    break;
            }
            //update leftCar
            if ((leftY -= (leftVelocity / 100)) <= 45) {
                leftY = 45;
                switch (leftState) {
                    case 0:
                    case 1:
                        //Burst if crash wall
                        burstTimers[0] = (byte) (burstSprite.frameCount << 1);
                        leftState = 2;
                        // crashed makes drawPhase skip the money loss and sends drawResults to
                        // its crash branch.
                        super.crashed = true;
                        // The stored car in saveData[0] becomes -1.
                        GameUtil.saveData[0] = -1;
                        super.stateFlagB = -1;
                        break;
                    default:
                        break;
                }
                leftDone = true;
            }
            // A car that slides under x 48 while still below track y 128 is held at 48 and
            // finished. Above y 128 it can keep sliding toward the left edge.
            if ((leftX -= (leftSpeed / 100)) < 48 && leftY > 128) {
                leftX = 48;
                leftDone = true;
            }
            // Any finish, crash or not, leaves stateFlagB at -2.
            if (leftDone) {
                super.stateFlagB = -2;
            }
        }
    }

    /**
     * Mirror of updateLeftCar for the computer car, using stateFlagC and without setting crashed.
     */
    private void updateRightCar() {
        // rightFinishY, not a key, has moved this car into state 1; the physics here use the right
        // car's fields.
        if (!rightDone) {
            switch (rightState) {
                case 0:
                    if ((rightVelocity += rightGearStep) + rightGearStep >= rightTrackLength) {
                        rightVelocity = rightTrackLength;
                    }
                    break;
                case 1:
                    //Braking grows each frame until it reaches the maximum
                    if ((rightAccel += rightAccelStep) + rightAccelStep >= rightGearStep) {
                        rightAccel = rightGearStep;
                        rightState = 3;
                    }
                    rightVelocity -= rightAccel;
                    break;
                case 3:
                    if ((rightSpeed += rightGearStep) + rightGearStep >= rightTrackLength) {
                        rightSpeed = rightTrackLength;
                    }
                    if ((rightVelocity -= rightAccel) + rightAccel <= 0) {
                        rightVelocity = 0;
                    }
                    if (rightX <= 0) {
                        super.stateFlagC++;
                    }
                    break;
                default:
                    break;
            }
            //update rightCar
            if ((rightY -= (rightVelocity / 100)) <= 45) {
                rightY = 45;
                switch (rightState) {
                    case 0:
                    case 1:
                        //Burst if crash wall
                        burstTimers[1] = (byte) (burstSprite.frameCount << 1);
                        rightState = 2;
                        super.stateFlagC = -1;
                        break;
                    default:
                        break;
                }
                rightDone = true;
            }
            // The same lane stop at x 48 below track y 128 as for the left car.
            if ((rightX -= (rightSpeed / 100)) < 48 && rightY > 128) {
                rightX = 48;
                rightDone = true;
            }
            if (rightDone) {
                super.stateFlagC = -2;
            }
        }
    }

    // Draw background and cars
    private void drawScene(Graphics g) {
        // The background goes first so the cars and icons draw over it.
        drawBackground(g);
        drawCars(g);
    }

    // Draw background
    private void drawBackground(Graphics g) {
        // Track 2 has a grey ground; the other tracks have a blue-grey one.
        g.setColor((super.selectedIndex == 2) ? 0x666666 : 0x485871);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        // The white strip is drawn before the road sections, which are drawn over it.
        g.fillRect(0, leftFinishY - scrollY, 176, finishHeight);
        // Draws the current section and the one above it; together they span the screen for any
        // scrollY.
        drawRoadSection(g, screenIndex);
        drawRoadSection(g, (byte) (screenIndex - 1));
    }

    // Draw road and trees for current screen
    private void drawRoadSection(Graphics g, byte section) {
        // Section 0 and below draw roadImages[1], the top end of the track, in place of the
        // background and road.
        int y = section * 208 - scrollY;
        if (section < 1) {
            g.drawImage(roadImages[1], 0, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(backImages[0], 176, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(backImages[1], 0, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(roadImages[0], 0, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Draw both cars relative to camera
    private void drawCars(Graphics g) {
        // The left car uses sprite column playerCar and the right car selectedIndex + 1. State 2
        // shows the explosion only while its timer runs; the timer counts paint frames.
        switch (leftState) {
            case 0:
                carSprites[0][playerCar].draw(g, leftX, leftY - scrollY);
                break;
            case 1:
                zcarSprites[0][playerCar].draw(g, leftX, leftY - scrollY);
                break;
            case 2:
                if (this.burstTimers[0] > 0) {
                    this.burstSprite.draw(g, leftX, leftY - scrollY);
                    this.burstTimers[0]--;
                }
                break;
            case 3:
                hcarSprites[0][playerCar].draw(g, leftX, leftY - scrollY);
                break;
            default:
                break;
        }
        switch (rightState) {
            case 0:
                carSprites[1][super.selectedIndex + 1].draw(g, rightX, rightY - scrollY);
                break;
            case 1:
                zcarSprites[1][super.selectedIndex + 1].draw(g, rightX, rightY - scrollY);
                break;
            case 2:
                if (this.burstTimers[1] > 0) {
                    this.burstSprite.draw(g, rightX, rightY - scrollY);
                    this.burstTimers[1]--;
                }
                break;
            case 3:
                hcarSprites[1][super.selectedIndex + 1].draw(g, rightX, rightY - scrollY);
                break;
            default:
                break;
        }
        g.setClip(0, 0, 176, 208);
        //Player Icon
        g.drawImage(playerIcons[0], leftX - 14, leftY - scrollY - 40, Graphics.TOP | Graphics.LEFT);
        //Computer Icon, kept on screen
        int offset = 0;
        // Example: rightY - scrollY = 300 gives 260, past the bottom, so the icon is pinned at 208
        // minus its height. An icon above the top edge is pinned at 0.
        if ((offset = (rightY - scrollY - 40)) <= 0) {
            offset = 0;
        } else if (offset >= 208) {
            offset = 208 - playerIcons[1].getHeight();
        }
        g.drawImage(playerIcons[1], rightX - 14, offset, Graphics.TOP | Graphics.LEFT);
    }

    // Phases: 0 waiting for a key, 3 countdown, 1 racing, 2 result
    private void drawPhase(Graphics g) {
        // A pause skips this frame's drawing, updating and clearKeys. In every other frame the
        // scene and countdown are drawn first.
        if (checkPause()) {
            return;
        }

        drawScene(g);
        // drawCountdown draws only in phase 3 and starts the race when its count runs out.
        drawCountdown(g);

        switch (phase) {
            case 0:
                // resetRace goes to phase 3, so phase 0 is reached only if something else sets it;
                // a key there restarts the countdown.
                if (super.keyState != 0) {
                    setPhase((byte) 3);
                }
                GameUtil.drawText(g, "按任意键开始", 88, 104, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                updateRace();
                // The race ends on the first frame both flags are nonzero. The higher flag wins,
                // and equal nonzero flags draw; for example, an edge count of 3 against -2 is a
                // win for the left car.
                if (super.stateFlagB != 0 && super.stateFlagC != 0) {
                    setPhase((byte) 2);
                    super.trackRaced[super.selectedIndex] = true;
                    // dialogueLine set to 2 makes the dialogue start at its first line (index
                    // dialogueLine - 2).
                    GameScreen.dialogueLine = 2;

                    //Left car lost
                    if (super.stateFlagB < super.stateFlagC) {
                        GameUtil.raceResult = 0;
                    } //Draw
                    else if ((super.stateFlagB == super.stateFlagC) && (super.stateFlagB != 0)) {
                        GameUtil.raceResult = 1;
                    } //Left car won
                    else if (super.stateFlagB > super.stateFlagC) {
                        GameUtil.raceResult = 2;
                    }
                    // Money in saveData[1] changes once per race here. A loss without a crash
                    // costs 1 on track 0 and 2 on tracks 1 and 2, floored at 0. The amounts shown
                    // in phase 2 are these units times 1000.
                    switch (GameUtil.raceResult) {
                        case 0:
                            if (!super.crashed) {
                                switch (super.selectedIndex) {
                                    case 0:
                                        if (GameUtil.saveData[1] >= 1) {
                                            GameUtil.saveData[1]--;
                                        } else {
                                            GameUtil.saveData[1] = 0;
                                        }
                                        break;
                                    case 1:
                                        if (GameUtil.saveData[1] >= 2) {
                                            GameUtil.saveData[1] -= 2;
                                        } else {
                                            GameUtil.saveData[1] = 0;
                                        }
                                        break;
                                    case 2:
                                        if (GameUtil.saveData[1] >= 2) {
                                            GameUtil.saveData[1] -= 2;
                                        } else {
                                            GameUtil.saveData[1] = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 2:
                            // A win adds 2 on track 0 and 4 otherwise. The clear check uses the
                            // money before the win is added: 8 on track 0 clears it, and the money
                            // then becomes 10.
                            switch (super.selectedIndex) {
                                case 0:
                                    if (GameUtil.saveData[1] >= 8) {
                                        if (GameUtil.saveData[3] == 0) {
                                            GameUtil.saveData[3] = 1;
                                        }
                                        trackCleared[super.selectedIndex] = true;
                                    }
                                    GameUtil.saveData[1] += 2;
                                    break;
                                case 1:
                                    if (GameUtil.saveData[1] >= 12) {
                                        if (GameUtil.saveData[4] == 0) {
                                            GameUtil.saveData[4] = 1;
                                        }
                                        trackCleared[super.selectedIndex] = true;
                                    }
                                    GameUtil.saveData[1] += 4;
                                    break;
                                case 2:
                                    if (GameUtil.saveData[1] >= 20) {
                                        if (GameUtil.saveData[5] == 0) {
                                            GameUtil.saveData[5] = -1;
                                        }
                                        trackCleared[super.selectedIndex] = true;
                                    }
                                    GameUtil.saveData[1] += 4;
                                    break;
                                default:
                                    break;
                            }
                            // Capped at 99 after a win; the largest win, 99 + 4, still fits in a
                            // byte before the cap.
                            if (GameUtil.saveData[1] >= 99) {
                                GameUtil.saveData[1] = 99;
                            }
                            break;
                        default:
                            break;
                    }
                    // This runs for any result. Unless the track's stage is 4, it picks boss
                    // dialogue 3, 4 or 5 by money band and raises the stage to 1, 2 or 3, never
                    // lowering it. Bands are: track 0 under 5, 5 to 7, 8 up; track 1 under 10, 10
                    // to 11, 12 up; track 2 under 15, 15 to 19, 20 up. Example: track 0 with money
                    // 6 picks dialogue 4 and stage 2.
                    if (GameUtil.saveData[super.selectedIndex + 2] != 4) {
                        switch (super.selectedIndex) {
                            case 0:
                                if (GameUtil.saveData[1] < 5) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 3), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 0) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 1;
                                    }
                                } else if (GameUtil.saveData[1] >= 5 && GameUtil.saveData[1] < 8) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 4), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 1) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 2;
                                    }
                                } else if (GameUtil.saveData[1] >= 8) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 5), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 2) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 3;
                                    }
                                }
                                break;
                            case 1:
                                if (GameUtil.saveData[1] < 10) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 3), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 0) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 1;
                                    }
                                } else if (GameUtil.saveData[1] >= 10 && GameUtil.saveData[1] < 12) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 4), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 1) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 2;
                                    }
                                } else if (GameUtil.saveData[1] >= 12) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 5), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 2) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 3;
                                    }
                                }
                                break;
                            case 2:
                                if (GameUtil.saveData[1] < 15) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 3), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 0) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 1;
                                    }
                                } else if (GameUtil.saveData[1] >= 15 && GameUtil.saveData[1] < 20) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 4), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 1) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 2;
                                    }
                                } else if (GameUtil.saveData[1] >= 20) {
                                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 5), 9);
                                    if (GameUtil.saveData[super.selectedIndex + 2] <= 2) {
                                        GameUtil.saveData[super.selectedIndex + 2] = 3;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 2://結果表示
                g.setClip(0, 0, 176, 208);
                // The result image index equals raceResult. A loss or a win also shows the money
                // change, centred under it.
                if (GameUtil.raceResult == 0) {
                    g.drawImage(resultImages[GameUtil.raceResult], 88, 104, Graphics.TOP | Graphics.HCENTER);
                    switch (super.selectedIndex) {
                        case 0:
                            // Centred by hand: x is 88 minus half the string width, drawn with a
                            // LEFT anchor.
                            g.drawString("损失金钱1000", (88 - g.getFont().stringWidth("损失金钱1000") / 2), 154, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            g.drawString("损失金钱2000", (88 - g.getFont().stringWidth("损失金钱2000") / 2), 154, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawString("损失金钱2000", (88 - g.getFont().stringWidth("损失金钱2000") / 2), 154, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                } else if (GameUtil.raceResult == 2) {
                    g.drawImage(resultImages[GameUtil.raceResult], 88, 104, Graphics.TOP | Graphics.HCENTER);
                    switch (super.selectedIndex) {
                        case 0:
                            g.drawString("赢取金钱2000", (88 - g.getFont().stringWidth("赢取金钱2000") / 2), 154, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 1:
                            g.drawString("赢取金钱4000", (88 - g.getFont().stringWidth("赢取金钱4000") / 2), 154, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawString("赢取金钱4000", (88 - g.getFont().stringWidth("赢取金钱4000") / 2), 154, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                } else if (GameUtil.raceResult == 1) {
                    g.drawImage(resultImages[GameUtil.raceResult], 88, 104, Graphics.TOP | Graphics.HCENTER);
                }
                // A key unloads the race images, switches to result state 16 and loads the
                // portrait for the track's stage. That is boss1 to boss3 for track 0, boss4 to
                // boss6 for track 1 and boss7 to boss9 for track 2, so the number is 3 * track +
                // stage. Stage 0 or 4 loads nothing and leaves bossImage as it was.
                if (super.keyState != 0) {
                    unloadRaceImages();
                    setState((byte) 16);
                    System.gc();
                    switch (super.selectedIndex) {
                        case 0:
                            if (GameUtil.saveData[super.selectedIndex + 2] == 1) {
                                super.bossImage = GameUtil.loadImage("/boss1.png");
                            } else if (GameUtil.saveData[super.selectedIndex + 2] == 2) {
                                super.bossImage = GameUtil.loadImage("/boss2.png");
                            } else if (GameUtil.saveData[super.selectedIndex + 2] == 3) {
                                super.bossImage = GameUtil.loadImage("/boss3.png");
                            }
                            break;
                        case 1:
                            if (GameUtil.saveData[super.selectedIndex + 2] == 1) {
                                super.bossImage = GameUtil.loadImage("/boss4.png");
                            } else if (GameUtil.saveData[super.selectedIndex + 2] == 2) {
                                super.bossImage = GameUtil.loadImage("/boss5.png");
                            } else if (GameUtil.saveData[super.selectedIndex + 2] == 3) {
                                super.bossImage = GameUtil.loadImage("/boss6.png");
                            }
                            break;
                        case 2:
                            if (GameUtil.saveData[super.selectedIndex + 2] == 1) {
                                super.bossImage = GameUtil.loadImage("/boss7.png");
                            } else if (GameUtil.saveData[super.selectedIndex + 2] == 2) {
                                super.bossImage = GameUtil.loadImage("/boss8.png");
                            } else if (GameUtil.saveData[super.selectedIndex + 2] == 3) {
                                super.bossImage = GameUtil.loadImage("/boss9.png");
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Runs on every unpaused frame of state 4, after the phase logic has read keyState.
        clearKeys();
    }

    //Start lights countdown
    private void drawCountdown(Graphics g) {
        // The clip limits the lights to a 12 px band starting at y 92.
        g.setClip(0, 92, 176, 12);
        switch (phase) {
            case 3:
                // countdown / 9 picks the lit light, and (countdown mod 9) / 3 picks its frame
                // 0..2; the other lights show frame 0. Example: countdown 13 shows yellow at frame
                // 1.
                switch (countdown / 9) {
                    case 0:
                        lightSprites[0].drawFrame(countdown / 3, g, 76, 104);
                        lightSprites[1].drawFrame(0, g, 88, 104);
                        lightSprites[2].drawFrame(0, g, 100, 104);
                        break;
                    case 1:
                        lightSprites[0].drawFrame(0, g, 76, 104);
                        lightSprites[1].drawFrame((countdown - 9) / 3, g, 88, 104);
                        lightSprites[2].drawFrame(0, g, 100, 104);
                        break;
                    case 2:
                        lightSprites[0].drawFrame(0, g, 76, 104);
                        lightSprites[1].drawFrame(0, g, 88, 104);
                        lightSprites[2].drawFrame((countdown - 18) / 3, g, 100, 104);
                        break;
                    default:
                        break;
                }
                // After 27 frames, nine per light, the race starts.
                if (++countdown >= 27) {
                    setPhase((byte) 1);
                }
                break;
            default:
                break;
        }
    }

    /*###############################
        RESULT  STATE
     ###############################*/
    //State 13
    private void drawBossTalk(Graphics g) {
        // Boss dialogue before a race. Each key shows the next two lines; after the last page, the
        // code decides whether the race starts (talkDone) or more dialogue follows.
        g.drawImage(super.selectBack, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Redraws the track select screen behind the dialogue: the shop image by button 3, one
        // mapSprite frame per button and the cursor on the selected track.
        g.drawImage(super.shopImage, super.buttonPositions[3][0] - 4, super.buttonPositions[3][1] + 10, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < super.mapSprite.frameCount; i++) {
            super.mapSprite.drawFrame(i, g, super.buttonPositions[i][0], super.buttonPositions[i][1] + 10);
        }
        super.cursorSprite.draw(g, super.buttonPositions[super.selectedIndex][0], super.buttonPositions[super.selectedIndex][1]);
        g.setClip(0, 0, 176, 208);
        g.drawImage(super.bossImage, 12, 0, Graphics.TOP | Graphics.LEFT);
        if (super.keyState != 0) {
            // dialogueLine - 2 is the first line shown; the 38 px box fits two 16 px lines.
            if (!trackCleared[super.selectedIndex] && GameScreen.dialogueLine < super.bossText.length) {
                GameScreen.dialogueLine += 2;
            } else {
                GameScreen.dialogueLine = 2;
                // A cleared track ends the talk at once and starts the race.
                if (trackCleared[super.selectedIndex]) {
                    super.bossText = null;
                    super.talkDone = true;
                } else if ((super.selectedIndex == 0) || ((super.selectedIndex > 0) && trackCleared[super.selectedIndex - 1])) {
                    // A track already raced in this session starts without more talk.
                    if (super.trackRaced[super.selectedIndex]) {
                        super.talkDone = true;
                        super.bossText = null;
                    } else if (GameUtil.bossTable[super.selectedIndex][++super.talkIndex] == 9) {
                        super.bossText = null;
                        super.talkDone = true;
                    } else {
                        super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, super.talkIndex), 9);
                    }
                } else if (!trackCleared[super.selectedIndex]) {
                    // A locked track shows dialogue 0 of group 3 again each time its pages run
                    // out.
                    super.bossText = GameUtil.wrapText(GameUtil.getDialogue(3, 0), 9);
                }

                // Ending the talk frees the select screen and the race images and goes to the
                // loader, state 1, which then starts the race.
                if (super.talkDone) {
                    releaseSelect();
                    unloadRaceImages();
                    setState((byte) 1);
                }
            }

        }
        g.setColor(0xFFFFFF);
        g.fillRect(8, 164, 160, 38);
        g.setColor(0x666666);
        g.drawRect(8, 164, 160, 38);
        g.setColor(0);
        g.setClip(8, 164, 160, 38);
        // Draws from line dialogueLine - 2 at 16 px spacing; the clip keeps the text inside the
        // box.
        for (int i = 0; (i + GameScreen.dialogueLine - 2 < super.bossText.length); i++) {
            g.drawString(super.bossText[i + GameScreen.dialogueLine - 2], 10, 174 + 16 * i - 6, Graphics.TOP | Graphics.LEFT);
        }
    }

    //State 16
    private void drawResults(Graphics g) {
        // Result dialogue. A loss rebuilds dialogue 2 every frame, a win shows the bossText set in
        // drawPhase, and a draw without a crash saves and leaves for state 5 at once; a draw after
        // a crash is resolved below, at once too. Keys page through the text, then the last page
        // decides where to go.
        super.loadingDone = false;
        // loadingDone is cleared so the next loader pass runs its steps again. selectBack is
        // loaded only when it is null.
        if (super.selectBack == null) {
            System.gc();
            super.selectBack = GameUtil.loadImage("/selectback.png");
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(super.selectBack, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (GameUtil.raceResult == 0) {
            if (GameUtil.saveData[super.selectedIndex + 2] != 4) {
                g.drawImage(super.bossImage, 12, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.fillRect(8, 164, 160, 38);
                g.setColor(0x666666);
                g.drawRect(8, 164, 160, 38);

                g.setColor(0);
                g.setClip(8, 164, 160, 38);
                super.bossText = GameUtil.wrapText(GameUtil.getDialogue(super.selectedIndex, 2), 9);
                for (int i = 0; (i + GameScreen.dialogueLine - 2 < super.bossText.length); i++) {
                    g.drawString(super.bossText[i + GameScreen.dialogueLine - 2], 10, 174 + 16 * i - 6, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (GameUtil.raceResult == 2) {
            if (GameUtil.saveData[super.selectedIndex + 2] != 4) {
                g.drawImage(super.bossImage, 12, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
                g.fillRect(8, 164, 160, 38);
                g.setColor(0x666666);
                g.drawRect(8, 164, 160, 38);

                g.setColor(0);
                g.setClip(8, 164, 160, 38);
                for (int i = 0; (i + GameScreen.dialogueLine - 2 < super.bossText.length); i++) {
                    g.drawString(super.bossText[i + GameScreen.dialogueLine - 2], 10, 174 + 16 * i - 6, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (GameUtil.raceResult == 1 && !super.crashed) {
            savePlayer();
            unloadRaceImages();
            setState((byte) 5);
        }
        if (super.keyState != 0 || (GameUtil.raceResult == 1 && super.crashed)) {
            // raceResult 1 and a finished stage (4) are tested first, so bossText is not read for
            // a draw, nor on a finished track, where it is null. Both skip the paging.
            if ((GameUtil.raceResult == 1) || (GameUtil.saveData[super.selectedIndex + 2] == 4) || !(GameScreen.dialogueLine < super.bossText.length)) {
                // Paging restarts at the first line for whatever dialogue comes next.
                GameScreen.dialogueLine = 2;
                switch (GameUtil.raceResult) {
                    case 0:
                        // A crash with money under 10 goes to the lose screen with a fresh
                        // 40-frame timer. Otherwise the game saves, sets selectedIndex to 3 and
                        // goes to state 5.
                        if (super.crashed) {
                            if (GameUtil.saveData[1] < 10) {
                                loseTimer = 40;
                                unloadRaceImages();
                                setState((byte) 14);
                            } else {
                                savePlayer();
                                super.selectedIndex = 3;
                                unloadRaceImages();
                                setState((byte) 5);
                            }
                        } else {
                            savePlayer();
                            unloadRaceImages();
                            setState((byte) 5);
                        }
                        break;
                    case 1:
                        if (super.crashed) {
                            if (GameUtil.saveData[1] < 10) {
                                loseTimer = 40;
                                unloadRaceImages();
                                setState((byte) 14);
                            } else {
                                // A crashed draw with money of 10 or more also sets the track's
                                // stage to 4 before saving.
                                GameUtil.saveData[super.selectedIndex + 2] = 4;
                                savePlayer();
                                super.selectedIndex = 3;
                                unloadRaceImages();
                                setState((byte) 5);
                            }
                        } else {
                            savePlayer();
                            unloadRaceImages();
                            setState((byte) 5);
                        }
                        break;
                    case 2:
                        // The clear check runs again, now on the money after the win. Example:
                        // track 0 at 6 before a win reaches 8 here, so it is cleared now, although
                        // drawPhase's check saw 6. Clearing also sets the stage to 4.
                        switch (super.selectedIndex) {
                            case 0:
                                if (GameUtil.saveData[1] >= 8) {
                                    if (GameUtil.saveData[3] == 0) {
                                        GameUtil.saveData[3] = 1;
                                    }
                                    GameUtil.saveData[super.selectedIndex + 2] = 4;
                                    trackCleared[super.selectedIndex] = true;
                                }
                                break;
                            case 1:
                                if (GameUtil.saveData[1] >= 12) {
                                    if (GameUtil.saveData[4] == 0) {
                                        GameUtil.saveData[4] = 1;
                                    }
                                    GameUtil.saveData[super.selectedIndex + 2] = 4;
                                    trackCleared[super.selectedIndex] = true;
                                }
                                break;
                            case 2:
                                if (GameUtil.saveData[1] >= 20) {
                                    if (GameUtil.saveData[5] == 0) {
                                        GameUtil.saveData[5] = -1;
                                    }
                                    GameUtil.saveData[super.selectedIndex + 2] = 4;
                                    trackCleared[super.selectedIndex] = true;
                                }
                                break;
                            default:
                                break;
                        }
                        savePlayer();
                        unloadRaceImages();
                        setState((byte) 5);
                        break;
                    default:
                        break;
                }
            } else {
                // Not yet at the last page, so two more lines are shown.
                GameScreen.dialogueLine += 2;
            }
        }
        clearKeys();
    }
}

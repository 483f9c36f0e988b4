import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    private static int fadeAlpha;
    private static int cellHeight;
    private static int barStep2;
    private static int cellWidth;
    private static int cellPadding;
    private static boolean bossFlag;
    private static boolean debugOverlay;
    static byte fontIndex;
    static byte screenMode;
    private static int[][] cellTable;
    private static byte phase;
    private static byte subPhase;
    private static byte animStep;
    private static boolean paused;
    private static boolean hasStoredFile;
    private static boolean soundAvailable = true;
    private static boolean vibrationAvailable = true;
    private static int[] bgImageNames;
    private static int[] cellOrder;
    private static int[] textDataNames;
    private static int[] extraNameCodes;
    private static int[] creditsImageName;
    private static String lastMessage;
    private static int minSize;
    private static int mmFlag;
    private static int slashFlag;
    private static int scrollX;
    private static int scrollY;
    static boolean redrawNeeded;
    static boolean bufferReady;
    private static boolean blocked;
    private static boolean exitFlag;
    static boolean loadingScreen;
    private static boolean drawFrame;
    static boolean inputLocked;
    private static boolean menuDirty;
    private static boolean levelDirty;
    private static boolean startCancelled;
    static boolean gameOver2;
    private static boolean bannerOn;
    private static boolean hintShown;
    private static boolean bonusShown;
    public static boolean fadeEnabled;
    private static boolean menuLocked;
    private static boolean actionRequested;
    private static int digitSpacing;
    private static byte[][] optionsMenuData;
    public static boolean isBusy;
    private static int selectedLevel;
    private static int menuMargin;
    private static boolean hasMatches;
    static int frameCounter;
    private static int[][][] levelLayouts;
    static TextFont[] fonts;
    static Image extraScreenImage;
    private static Font systemFont;
    private Graphics graphics;
    private static boolean autoplay;
    static int scrollOffset;
    private static boolean isLandscape;
    private static int screenHeight;
    private static int canvasMidY;
    private static int[] maxTurns;
    private static long[] levelTimes;
    private static int[][] pathPoints;
    static int[] cellFlags;
    private static int cursorY2;
    private static int[] minuteDigits;
    private static int[] colWidths;
    private static int[] idolIds;
    static int pendingAction;
    private int[] frameNames;
    private static int levelCount;
    private Image loadingImage;
    static Image listImage;
    static Image[] selImages;
    private short loadProgress = -1;
    private static int[] levelCellCounts;
    private static int bonusBase;
    static int levelCount2;
    private static int[] difficultyLevels;
    public static boolean menuRunning;
    private static int maxTextWidth;
    private static byte[][] mainMenuData;
    private static Image creditsImage;
    static byte difficulty;
    public static byte gameState;
    private static int comboStep;
    static Image footerImage2;
    private static int[] imageHeights;
    private static int[] imageWidths;
    private static Image[] helpImages;
    private static int selectedLevelInGroup;
    private static int selectedGroup;
    static int buttonHeight;
    static Image[] digitImages;
    private static int buttonWidth;
    public static boolean debugMode;
    public static int savedState;
    static short[] heightTable;
    static short[] spriteOffsetY;
    private static short[] spriteWidths;
    private static short[] spriteOffsetX;
    private static byte[] cornerIndex;
    private static short[] spriteX;
    private static short[] spriteY;
    public static String[][] labels2;
    private boolean hasTutorial;
    private boolean tutorialDone;
    private static long lastFrameTime;
    private static int lastSlot;
    private static String[][] messageTable;
    static boolean exitRequested2;
    private static boolean keyHeld;
    static boolean actionPending;
    private static boolean keyChanged;
    public static boolean vibrate;
    private static int screenWidth;
    private static int centerX;
    private static int canvasTop;

    /**
     * Opens the in-game options over the current frame; the whole method runs with isBusy set, and
     * pendingAction is cleared on the way out so a key pressed while the menu was open is dropped.
     */
    private static void showOptionsMenu() {
        isBusy = true;

        // The option shows savedState in tens only while debugMode is set; otherwise it starts at
        // 0.
        optionsMenuData[1][2] = (byte) (debugMode ? savedState / 10 : 0);
        // Here 0 means the banner is on and 1 means off.
        optionsMenuData[18][2] = (byte) (bannerOn ? 0 : 1);

        int[] anchors = new int[]{-1};
        optionsMenuData[0] = insertByte(optionsMenuData[0], 2, anchors);

        // Options the device cannot back are taken out before drawing, so they never appear.
        if (!soundAvailable) {
            optionsMenuData[13] = removeValue(optionsMenuData[13], 1);
        }

        if (!vibrationAvailable) {
            optionsMenuData[13] = removeValue(optionsMenuData[13], 18);
        }

        // Item 14 is removed from the first row every time this menu opens.
        optionsMenuData[0] = removeValue(optionsMenuData[0], 14);

        int lineHeight = fonts[0].lineHeight();

        // Rows take the footer image height when it loaded, else two text lines.
        int itemHeight = footerImage2 != null ? footerImage2.getHeight() : lineHeight + lineHeight;
        int itemOffset = 0;

        if (bannerOn) {
            itemOffset = lineHeight;
        }

        int panelWidth;

        // Width is the widest label plus menuMargin on each side, then clamped to at most
        // screenWidth and at least centerX. For example, 150 + 2*10 = 170 on a 240-wide screen
        // with centerX 120 stays 170, giving panelX 35.
        if ((panelWidth = maxTextWidth + (menuMargin << 1)) > screenWidth) {
            panelWidth = screenWidth;
        } else if (panelWidth < centerX) {
            panelWidth = centerX;
        }

        int panelX = centerX - (panelWidth >> 1);
        int panelHeight = canvasMidY + (screenHeight >> 3);
        // Shift binds looser than subtraction, so this is (screenHeight - panelHeight -
        // buttonHeight) / 2.
        int panelY = screenHeight - panelHeight - buttonHeight >> 1;

        Resources.drawPanel(optionsMenuData, labels2[2],
                panelX, panelY, panelWidth, panelHeight, itemHeight, itemOffset, true);

        boolean again = true;

        int skipped = 0;

        // the menu is polled once; actions that leave the game skip the autoplay reset
        while (again) {
            // again is cleared before the switch, so each continue ends the loop but skips the
            // autoplay = true below; choices 4 and 5 therefore leave autoplay false.
            byte choice = Resources.pollKey();
            again = false;

            switch (choice) {
                case 3:
                    autoplay = true;
                    startNewGame();
                    continue;
                case 4:
                    restartLevel();
                    menuRunning = true;
                    autoplay = false;
                    saveState((byte) 3);
                    releaseResources();
                    continue;
                case 5:
                    restartLevel();
                    autoplay = false;
                    exitFlag = true;
                    // Quitting saves state 3 before state 0, and both are saved before resources
                    // are released.
                    saveState((byte) 3);
                    saveState((byte) 0);
                    releaseResources();
                    continue;
                case 15:
                    gameOver2 = true;
                    break;
                default:
                    break;
            }

            autoplay = true;
        }

        // Cursor and slot go back to -1 once the menu closes.
        cursorY2 = -1;
        lastSlot = -1;

        Resources.endFrame();

        isBusy = false;
        pendingAction = 0;
    }

    private void runIntroLoop() {
        blocked = true;

        int viewWidth;

        // The view is square on the shorter screen side; for example, 240x320 gives 240.
        if ((viewWidth = screenWidth) > screenHeight) {
            viewWidth = screenHeight;
        }

        Resources.viewHeight = viewWidth;

        int lineHeight = Resources.fonts[0].lineHeight();

        // Leaves one line height of margin on each side of the label.
        Resources.labelWidth = viewWidth - (lineHeight << 1);
        Resources.labelVisible = true;
        Resources.label = Resources.archive.createLabel(new StringBuffer().append(labels2[5][1]).append(labels2[5][4]).append(labels2[5][3]).toString(),
                Resources.fonts[0], Resources.labelWidth, true);
        Resources.layoutRows();

        Resources.rowBottom = (Resources.rowHeight = Resources.baseRow) + (lineHeight << 1);
        // Centres the label block, then sets leftX and topY one line height outside it.
        Resources.originX = screenWidth - Resources.labelWidth >> 1;
        Resources.originY = screenHeight - Resources.rowHeight >> 1;
        Resources.leftX = Resources.originX - lineHeight;
        Resources.topY = Resources.originY - lineHeight;

        resetFrameFlags();
        pendingAction = 0;

        while (blocked) {
            // Exceptions, including an interrupted sleep, are ignored; only the keys below end the
            // loop.
            try {
                repaintFrame();

                switch (pendingAction) {
                    // These keys have no break and fall into the sleep, so the last frame still
                    // waits 50 ms. 53 is Canvas.KEY_NUM5.
                    case -6:
                    case -5:
                    case 53:
                        blocked = false;
                        pendingAction = 0;
                    default:
                        Thread.sleep(50L);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A positive step fades from 255 down, and a negative one from 0 up; each frame lasts at least
     * 50 ms. A step of 0 never leaves the 0..255 range, so it must be nonzero. For example, step
     * 51 draws 204, 153, 102, 51, 0 and -51: six frames, about 300 ms.
     */
    private final void fadeScreen(int step) {
        if (!fadeEnabled) {
            return;
        }

        if (step > 0) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        while (fadeAlpha >= 0 && fadeAlpha <= 255) {
            lastFrameTime = System.currentTimeMillis();

            fadeAlpha -= step;

            repaintFrame();

            long now;
            if ((now = System.currentTimeMillis()) - lastFrameTime < 50L) {
                try {
                    Thread.sleep(50L - (now - lastFrameTime));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads the menu assets behind a loading bar, then polls the main menu until menuRunning is
     * cleared.
     */
    private void runMenuLoop() {
        menuRunning = true;
        GameClock.setPaused(true);
        pendingAction = 0;

        resetFrameFlags();

        loadingScreen = true;
        gameState = 5;
        // The bar is sized for 10 steps, and the step(1) calls below add up to exactly ten; keep
        // them in sync when adding loads.
        Resources.showLoading(10, 0, canvasTop, screenWidth, 2, labels2[0][6]);
        Resources.step(1);

        loadMenuImage();

        Resources.step(1);
        Resources.step(1);
        Resources.step(1);

        if (helpImages == null) {
            helpImages = new Image[2];

            imageWidths = new int[2];
            imageHeights = new int[2];

            // For r0 the stored size is half the width, and for r1 half the height.
            for (int index = 0; index < 2; index++) {
                try {
                    helpImages[index] = Resources.loadImage(new StringBuffer().append("r").append(index).toString());
                } catch (OutOfMemoryError e) {
                }

                // If either image is missing, all three arrays are dropped together, so a non-null
                // helpImages always has both sizes.
                if (helpImages[index] == null) {
                    helpImages = null;
                    imageWidths = null;
                    imageHeights = null;
                    break;
                }

                switch (index) {
                    case 0:
                        imageWidths[index] = helpImages[index].getWidth() >> 1;
                        imageHeights[index] = helpImages[index].getHeight();
                        break;
                    case 1:
                        imageWidths[index] = helpImages[index].getWidth();
                        imageHeights[index] = helpImages[index].getHeight() >> 1;
                        break;
                    default:
                        break;
                }
            }
        }

        Resources.step(1);
        Resources.step(1);
        Resources.step(1);
        Resources.step(1);

        // A failed load leaves null and is retried the next time the menu opens.
        if (creditsImage == null) {
            try {
                creditsImage = Resources.loadImage(Resources.nameOf(creditsImageName));
            } catch (OutOfMemoryError e) {
            }
        }

        Resources.step(1);
        loadFrameImage();
        Resources.step(1);

        gameState = 1;

        Resources.finishDraw();

        loadingScreen = false;

        mainMenuData[8][2] = (byte) (debugMode ? savedState / 10 : 0);
        // Vibrate and banner store 0 for on; inputLocked stores 1 for on.
        mainMenuData[9][2] = (byte) (vibrate ? 0 : 1);
        mainMenuData[33][2] = (byte) (inputLocked ? 1 : 0);
        mainMenuData[37][2] = (byte) (bannerOn ? 0 : 1);

        if (!soundAvailable) {
            mainMenuData[1] = removeValue(mainMenuData[1], 8);
        }

        if (!vibrationAvailable) {
            mainMenuData[1] = removeValue(mainMenuData[1], 9);
        }

        // Without a stored file the locked option is hidden, so the flag is cleared too rather
        // than left set with no way to change it.
        if (!hasStoredFile) {
            inputLocked = false;
            mainMenuData[1] = removeValue(mainMenuData[1], 33);
        }

        if (hasMatches) {
            int[] anchors = new int[]{18, 43};

            mainMenuData[0] = insertByte(mainMenuData[0], 27, anchors);
        } else {
            mainMenuData[0] = removeValue(mainMenuData[0], 27);
        }

        // This must follow the item 27 step, since 28 names 27 among its anchors.
        if (lastMessage != null) {
            int[] anchors = new int[]{18, 43, 27};

            mainMenuData[0] = insertByte(mainMenuData[0], 28, anchors);
        }

        boolean canContinue;

        // Continue is offered when the flag is stored or more than one level is reached; then row
        // 0 gets 11 and loses 18, and option 25 is added. Otherwise 18 replaces 11.
        if (!(canContinue = Resources.hasFlag("NLJEW_con") || levelCount > 1)) {
            int[] anchors = new int[]{-1};

            mainMenuData[0] = insertByte(mainMenuData[0], 18, anchors);

            mainMenuData[0] = removeValue(mainMenuData[0], 11);
        } else {
            int[] anchors = new int[]{-1};

            mainMenuData[0] = insertByte(mainMenuData[0], 11, anchors);

            int[] optionAnchors = new int[]{8, 33, 9, 21};

            mainMenuData[1] = insertByte(mainMenuData[1], 25, optionAnchors);
            mainMenuData[0] = removeValue(mainMenuData[0], 18);
        }

        if (hasTutorial) {
            int[] anchors = new int[]{11, 18, 43, 27, 28, 6};

            if (tutorialDone) {
                mainMenuData[0] = insertByte(mainMenuData[0], 29, anchors);
            } else {
                mainMenuData[0] = insertByte(mainMenuData[0], 15, anchors);
            }
        }

        int lineHeight = fonts[fontIndex].lineHeight();
        int itemHeight = footerImage2 != null ? footerImage2.getHeight() : lineHeight + lineHeight;
        int itemOffset = 0;

        if (bannerOn) itemOffset = lineHeight;

        // The panel is inset a sixth of the width on each side; for example, width 240 gives x 40
        // and width 160. Its height leaves three button heights.
        int panelX = screenWidth / 3 >> 1;
        int panelWidth = screenWidth - (panelX << 1);
        int panelHeight = screenHeight - (buttonHeight << 1) - buttonHeight;
        int panelY = screenHeight - panelHeight >> 1;

        Resources.drawPanel(mainMenuData, labels2[1], panelX, panelY, panelWidth, panelHeight, itemHeight, itemOffset, false);

        while (true) {
            if (menuRunning) {
                switch (Resources.pollKey()) {
                    case 11: {
                        loadState((byte) 3);

                        int previous;
                        // Maps the global selectedLevel to a group and an index within it. For
                        // example, idolIds {10,10} and level 13 give group 1, index 3. A level
                        // past the last group leaves both fields unchanged.
                        int remaining = previous = selectedLevel;

                        for (int group = 0; group < idolIds.length; group++) {
                            if (remaining < idolIds[group]) {
                                selectedGroup = group;
                                selectedLevelInGroup = remaining;

                                break;
                            }

                            remaining -= idolIds[group];
                        }

                        resetCellsForMenu();

                        if (!startCancelled) {
                            menuRunning = false;
                            autoplay = true;

                            // startLevel(true) is used only when the newly picked level equals the
                            // one selected before.
                            if ((selectedLevel = totalDuration()) == previous) {
                                startLevel(true);
                            } else {
                                startLevel(false);
                            }
                        }
                        break;
                    }
                    case 12: {
                        restartLevel();

                        gameState = 10;

                        resumeGame();

                        int gap;
                        // The gap is a quarter of the button height, at least 2 pixels.
                        if ((gap = buttonHeight >> 2) < 2) {
                            gap = 2;
                        }

                        int textWidth = screenWidth;

                        int textTop = Resources.fonts[fontIndex].lineHeight() << 1;

                        // Text starts below the selection header image when it is loaded, else two
                        // lines down.
                        if (selImages != null && selImages[1] != null) {
                            textTop = selImages[1].getHeight() + gap;
                        }

                        int textHeight = screenHeight - textTop - buttonHeight - gap;

                        String name = "h";

                        // With the banner on, the help text is read from "h1" instead of "h".
                        if (bannerOn) name = new StringBuffer().append(name).append("1").toString();

                        Resources.showBackdrop(name, 0, textTop, textWidth, textHeight, true, false, true, 256, true, false);
                        Resources.flush();
                        Resources.clear();

                        // Both images are dropped once the screen closes.
                        listImage = null;
                        selImages = null;

                        gameState = 1;
                        break;
                    }
                    case 13: {
                        restartLevel();

                        bufferReady = true;
                        gameState = 10;

                        resumeGame();

                        int gap;
                        if ((gap = buttonHeight >> 2) < 2) {
                            gap = 2;
                        }

                        int textWidth = screenWidth;

                        int textTop = Resources.fonts[fontIndex].lineHeight() << 1;

                        if (selImages != null && selImages[1] != null) {
                            textTop = selImages[1].getHeight() + gap;
                        }

                        int textHeight = screenHeight - textTop - buttonHeight - gap;

                        Resources.showBackdrop(Resources.nameOf(textDataNames), 0, textTop, textWidth, textHeight, true, false, true, 256, true, false);
                        Resources.flush();
                        if (Resources.buttonStates[0]) bossFlag = true;
                        if (Resources.buttonStates[1]) debugOverlay = true;

                        Resources.clear();

                        listImage = null;
                        selImages = null;

                        gameState = 1;
                        bufferReady = false;
                        break;
                    }
                    case 14:
                        autoplay = false;
                        menuRunning = false;
                        exitFlag = true;
                        saveState((byte) 0);
                        break;
                    case 15:
                    case 38:
                        HighScores.layoutScreen(0, screenHeight);
                        HighScores.showNameEntry(null);

                        resetFrameFlags();

                        pendingAction = 0;
                        break;
                    case 18:
                        actionRequested = true;

                        if (Resources.hasFlag("NLJEW_con") || levelCount > 1) {
                            runTitleScreen();
                        }

                        // A new game starts only if actionRequested is still set after the title
                        // screen.
                        if (actionRequested) {
                            mainMenuData[1] = removeValue(mainMenuData[1], 25);

                            resetGame();

                            menuRunning = false;
                            autoplay = true;
                            selectedLevel = 0;
                            startLevel(false);
                        }
                        break;
                    case 22: {
                        byte previousState = gameState;

                        // Draws one frame in state 11 and restores the state at once; the
                        // one-second sleep keeps that frame on screen.
                        gameState = 11;

                        NET_Lizard.game.repaintFrame();

                        gameState = previousState;

                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }

                        // After the reset, option 25 goes away and row 0 offers item 18 again.
                        mainMenuData[1] = removeValue(mainMenuData[1], 25);

                        int[] anchors = new int[]{-1};

                        mainMenuData[0] = insertByte(mainMenuData[0], 18, anchors);

                        Resources.nextState = 1;

                        Resources.repaint();

                        resetGame();
                        break;
                    }
                    case 27:
                        openSubMenu();
                        break;
                    case 28:
                        try {
                            // Opens lastMessage on the platform; if that throws, the text is shown
                            // in a message instead, and a failure there is ignored.
                            NET_Lizard.midlet.platformRequest(lastMessage);
                        } catch (Exception e) {
                            try {
                                HighScores.showMessage(null, new StringBuffer().append(HighScores.tables[9][0]).append(lastMessage).toString());
                            } catch (Exception e2) {
                            }
                        }
                        break;
                    case 29:
                        loadExtraScreen();

                        showExtraScreen();

                        extraScreenImage = null;
                        break;
                    case 43:
                        resetCellsForMenu();

                        if (!startCancelled) {
                            menuRunning = false;

                            autoplay = true;

                            startLevel(false);
                        }
                        break;
                    default:
                        // Any other choice leaves the menu with autoplay off.
                        autoplay = false;
                        menuRunning = false;
                        break;
                }
            } else {
                break;
            }
        }

        Resources.endFrame();
    }

    private void loadResources() {
        this.loadProgress = 0;

        try {
            loadingImage = Resources.loadImage(Resources.nameOf(frameNames));
        } catch (Exception e) {
        }

        long lastTick = System.currentTimeMillis();

        // Steps are paced at 4000 / (screenWidth / 4) ms; width 240 gives 60 steps of 66 ms. A
        // width below 4 makes the divisor zero. Setup lives in steps 0 to 9, so a width below 40
        // never reaches the later ones.
        int stepTime = 4000 / ((screenWidth >> 2) - this.loadProgress);

        // one loading step per frame, spread over about four seconds
        while (this.loadProgress < screenWidth >> 2) {
            switch (this.loadProgress) {
                case 0: {
                    int offset = 0;

                    byte[] data;

                    int count;

                    // Each sprite record is 7 bytes; trailing bytes short of a full record are
                    // ignored.
                    spriteWidths = new short[count = (data = Resources.archive.readBytes(Resources.nameOf(cellOrder), -1)).length / 7];
                    spriteOffsetX = new short[count];
                    spriteOffsetY = new short[count];
                    heightTable = new short[count];
                    spriteX = new short[count];
                    spriteY = new short[count];
                    cornerIndex = new byte[count];

                    for (int index = 0; index < count; index++) {
                        // The first four fields are unsigned, the next two signed, and the last is
                        // kept as a raw byte.
                        spriteWidths[index] = (short) (data[offset++] & 0xff);
                        spriteOffsetX[index] = (short) (data[offset++] & 0xff);
                        spriteOffsetY[index] = (short) (data[offset++] & 0xff);
                        heightTable[index] = (short) (data[offset++] & 0xff);
                        spriteX[index] = (short) data[offset++];
                        spriteY[index] = (short) data[offset++];
                        cornerIndex[index] = data[offset++];
                    }

                    // Record 1's third value picks the size class: 48 gives 3, 32 gives 0, 24
                    // gives 1, anything else 2. This needs at least two records, and only 48 and
                    // 32 set drawFrame.
                    if (spriteOffsetY[1] == 48) {
                        difficulty = 3;
                        drawFrame = true;
                    } else if (spriteOffsetY[1] == 32) {
                        difficulty = 0;
                        drawFrame = true;
                    } else if (spriteOffsetY[1] == 24) {
                        difficulty = 1;
                    } else {
                        difficulty = 2;
                    }

                    int groups = idolIds.length;
                    int total = 0;

                    for (int group = 0; group < groups; group++) {
                        total += idolIds[group];
                    }

                    levelCount2 = total;
                    cellFlags = new int[total];
                    comboStep = 5;
                    levelCellCounts = new int[levelCount2];

                    for (int level = 0; level < levelCount2; level++) {
                        // Gives 4, 3, 2 for the first levels, then 2 from level 2 on.
                        levelCellCounts[level] = 4 - level;

                        if (levelCellCounts[level] < 2) levelCellCounts[level] = 2;
                    }

                    difficultyLevels = new int[levelCount2];

                    for (int level = 0; level < levelCount2; level++) {
                        // The level index, capped at 3.
                        difficultyLevels[level] = level;

                        if (difficultyLevels[level] > 3) {
                            difficultyLevels[level] = 3;
                        }
                    }

                    maxTurns = new int[levelCount2];

                    for (int level = 0; level < levelCount2; level++) {
                        // Gives 5, 10, 15..., capped at bonusBase.
                        maxTurns[level] = 5 * (level + 1);

                        if (maxTurns[level] > bonusBase) {
                            maxTurns[level] = bonusBase;
                        }
                    }

                    levelTimes = new long[levelCount2];
                    // Each later level adds 90000 through level 4, then 60000. For example, level
                    // 1 is 270999, level 4 is 540999 and level 5 is 600999.
                    levelTimes[0] = 180999L;

                    for (int level = 1; level < levelCount2; level++) {
                        levelTimes[level] = levelTimes[level - 1];
                        if (level < 5) {
                            levelTimes[level] += 90000L;
                        } else {
                            levelTimes[level] += 60000L;
                        }
                    }

                    pathPoints = new int[levelCount2][3];

                    int inGroup = 0;
                    int group = 0;

                    for (int level = 0; level < levelCount2; level++) {
                        // inGroup counts within a group, while the thresholds use the global
                        // level. For example, level 3 in group 1 gets 400, 700, 1000. Groups past
                        // 2 keep zeros.
                        if (inGroup >= idolIds[group]) {
                            inGroup -= idolIds[group];
                            group++;
                        }

                        switch (group) {
                            case 0:
                                pathPoints[level][0] = 100 * (level + 1);
                                pathPoints[level][1] = pathPoints[level][0] + 100;
                                pathPoints[level][2] = pathPoints[level][0] + 200;

                                break;
                            case 1:
                                pathPoints[level][0] = 100 * (level + 1);
                                pathPoints[level][1] = pathPoints[level][0] + 300;
                                pathPoints[level][2] = pathPoints[level][0] + 600;

                                break;
                            case 2:
                                pathPoints[level][0] = 100 * (level + 1);
                                pathPoints[level][1] = pathPoints[level][0] + 500;
                                pathPoints[level][2] = pathPoints[level][0] + 1000;

                                break;
                            default:
                                break;
                        }

                        inGroup++;
                    }

                    switch (difficulty) {
                        case 0:
                            // Only size class 3 uses -4.
                            digitSpacing = -2;
                            break;
                        case 1:
                            digitSpacing = -2;
                            break;
                        case 2:
                            digitSpacing = -2;
                            break;
                        case 3:
                            digitSpacing = -4;
                            break;
                        default:
                            break;
                    }

                    break;
                }
                case 1:
                    // Attaches only once, even if loading runs again.
                    if (Cleanup.host == null) Cleanup.attach(NET_Lizard.game);

                    loadState((byte) 0);

                    break;
                case 2: {
                    int lineHeight = fonts[0].lineHeight();

                    colWidths = new int[2];
                    minuteDigits = new int[2];

                    buttonWidth = screenWidth / 3;
                    buttonHeight = lineHeight + (lineHeight >> 1);
                    minSize = 6;

                    // Cell size comes from the same record 1 that set difficulty; padding and step
                    // are a third of it. For example, 32 gives 10.
                    cellWidth = spriteOffsetY[1];
                    cellHeight = heightTable[1];
                    cellPadding = cellWidth / 3;
                    barStep2 = cellHeight / 3;

                    break;
                }
                case 3:
                    digitImages = new Image[2];

                    for (int index = 0; index < 2; index++) {
                        try {
                            digitImages[index] = Resources.loadImage(new StringBuffer().append(Resources.nameOf(bgImageNames)).append(index).toString());
                        } catch (OutOfMemoryError e) {
                        }
                    }

                    // When the first digit image loads, the button size follows it and overrides
                    // step 2's font-based size, so step 2 must stay before step 3.
                    if (digitImages != null && digitImages[0] != null) {
                        buttonWidth = digitImages[0].getWidth();
                        buttonHeight = digitImages[0].getHeight();
                    }

                    break;
                case 4:
                    mmFlag = findResource("/mm");
                    slashFlag = findResource("/");

                    // hasStoredFile later decides whether the menu shows the locked option.
                    hasStoredFile = mmFlag != 0;

                    // Sound is off only when none of the three sources exist.
                    if (Resources.archive.sizeOf("/mm.mid") <= 0 && slashFlag == 0 && mmFlag == 0) {
                        soundAvailable = false;
                    } else {
                        soundAvailable = true;
                    }

                    break;
                case 5:
                    try {
                        footerImage2 = Resources.loadImage("pu");
                    } catch (OutOfMemoryError e) {
                    }

                    break;
                case 7:
                    loadState((byte) 1);

                    break;
                case 8:
                    // Runs after step 7's loadState, so it sees savedState as left there.
                    Cleanup.stateValue = savedState;

                    Cleanup.refresh();

                    break;
                case 9:
                    Resources.reset();
                    messageTable = Resources.archive.loadTable("tut");
                    break;
                default:
                    break;
            }

            repaintFrame();

            try {
                Thread.sleep(7L);
            } catch (Exception e) {
            }

            this.loadProgress++;

            long now;

            if ((now = System.currentTimeMillis()) - lastTick < stepTime) {
                try {
                    Thread.sleep(stepTime - (now - lastTick));
                } catch (Exception e) {
                }
            }

            lastTick = now;
        }

        // Marks loading finished; the splash image is released.
        this.loadProgress = (short) screenWidth;

        loadingImage = null;
    }

    public final void repaintFrame() {
        GameCanvas self = this;

        // Key feedback fires only when the device is not matched and an action or exit is pending:
        // sound 77 for exit, 36 otherwise. The flags are cleared even with vibrate off, so nothing
        // carries over.
        if (!isDeviceMatched() &&
                (actionPending || exitRequested2)) {
            int sound = 36;

            if (exitRequested2) {
                sound = 77;
            }

            if (vibrate) {
                try {
                    Cleanup.applyFlags(sound);
                } catch (Exception e) {
                }
            }

            keyChanged = false;
            exitRequested2 = false;
            keyHeld = false;
            actionPending = false;
        }

        // Orientation is recomputed before every paint.
        isLandscape = screenWidth > screenHeight;

        repaint();

        // serviceRepaints returns only after the paint, so callers may change state right after,
        // as the state 11 frame does.
        serviceRepaints();
    }
}

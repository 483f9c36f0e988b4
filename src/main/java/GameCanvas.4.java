import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen for the board, loading and level messages. Nearly all state is static, so every
 * instance shares one game. Image loaders catch OutOfMemoryError and leave null slots, so drawing
 * code has to accept missing images.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    private static int cellHeight;
    private static int viewLeft;
    private static int cellWidth;
    private static int viewTop;
    private static boolean hasFocus;
    private static boolean repaintPending;
    private static int[][] grid;
    private static int boardHeight;
    private static int rowCount;
    private static int columnCount;
    private static int boardWidth;
    private static int boardX;
    private static int boardY;
    private static byte comboLevelSlot;
    private static byte comboTimerSlot;
    private static byte comboScoreSlot;
    private static boolean swapInProgress;
    private static boolean hintShown;
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled;
    private static boolean firstStart = true;
    private static int[] scoreDigits;
    private static int[] tilePrefixCode;
    private static int[] primarySuffixCode;
    private static int[] fallbackSuffixCode;
    private static String statusText;
    private static int hintDelay;
    private static int levelImageCount;
    private static int bonusScore;
    private static int totemCount;
    private static int levelTarget;
    private static int sparkleFrameCount;
    private static int timeLeft;
    static boolean running;
    private static int cursorFrameCount;
    private static int movesCount;
    private static int[][] tileGroups;
    static Image askImage;
    private static boolean piecesMoving;
    private static boolean barReady;
    static boolean messageShowing;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static boolean bonusActive;
    private static boolean shuffling;
    private static boolean levelEnding;
    static boolean tutorialPending;
    private static boolean levelLost;
    private static boolean animationPaused;
    private static boolean scrollIntro;
    private static boolean endMessageShown;
    private static int[][] pieces;
    private static int[] pendingSwap;
    private static int[][] animationSequences;
    private static int[] animationFrames;
    private static int animationTick;
    private static int animationSubTick;
    private static int cursorFrame;
    private static int idolShadowIndex;
    private static int blinkPhase;
    private static int comboHeight;
    private static Image comboImage1;
    private static int comboFrameWidth;
    private static Image comboImage;
    private static int cufruHeight;
    private static Image cufruImage;
    private static int cufruFrameWidth;
    private static int selectedLevel;
    private static Image[] cursorImages;
    private static int cursorColumn;
    private static int cursorX;
    private static int cursorRow;
    private static int cursorY;
    private static int cursorTick;
    private static boolean demoMode;
    private static int blinkTile;
    static TextFont[] fonts;
    static Image frameImage;
    private Graphics offscreenGraphics;
    private static int panelHeight;
    private static int canvasMidY;
    private static int currentScore;
    static int[] levelScores;
    private static int targetScore;
    private static int barWidth;
    private static int levelStage;
    private static int[] imagesPerLevel;
    private static Image[] infoFrameImages;
    private static int totalLevelImageHeight;
    private static Image[] levelImages;
    private static Image[] idolImages;
    private static int[] idolHeights;
    private static int[] idolWidths;
    private static Image[] idolShadowImages;
    private static int levelImageOffset;
    private static Image[] levelIconImages;
    private static int[] levelIconHeights;
    private static int maxLevelIconHeight;
    private static int[] levelIconWidths;
    private static int maxLevelImageWidth;
    private static int sparkleHeight;
    private static Image sparkleImage;
    private static int sparkleFrameWidth;
    static int pressedKey;
    static boolean trackingKeys;
    static boolean keyWasReleased;
    private static int unlockedLevels;
    static Image listImage;
    static Image[] listEndImages;
    static int[] listEndWidths;
    static int listScrollStep;
    private static int demoLevelLimit;
    static int levelCount;
    private static int barSegmentCount;
    static Image backdropImage;
    private static byte comboDuration;
    private static int[][] comboPopups;
    public static byte gameState;
    private static Image[] barImages;
    private static int selectorSpacing;
    private static Image[] selectorImages;
    private static int selectorHeight;
    private static int selectorWidth;
    private static int selStarsFrameCount;
    private static Image selectionStarsImage;
    private static int selStarsHeight;
    private static int selStarsFrameWidth;
    private static Image[] selectionImages;
    private static int selectionHeight;
    private static int selectionWidth;
    private static int maxIdolHeight;
    static Image shadowImage;
    private static boolean tutorialDone;
    private static Image[] tileImages;
    private static byte[] tileMap;
    private static Image[] starImages;
    private static int starMaxHeight;
    private static int starMaxWidth;
    public static String[][] labels2;
    private static long nextBlinkTime;
    private static long messageDuration;
    static long messageEndTime;
    private static long messageTimer;
    private static Image[] totemAnimImages;
    private static int[] totemAnimHeights;
    private static int[] totemAnimWidths;
    private static Image[] totemBaseImages;
    private static int[] totemBaseHeights;
    private static int maxTotemBaseHeight;
    private static int[] totemBaseWidths;
    private static int maxTotemBaseWidth;
    static Image[] totemImages;
    private static int[] totemHeights;
    private static int maxTotemHeight;
    private static int[] totemWidths;
    private static int maxTotemWidth;
    private static int screenWidth;
    private static int barSegmentWidth;

    /**
     * Releases are ignored while a popup or overlay is up. In key-tracking mode a release clears
     * the held key instead of raising keyWasReleased.
     */
    protected final void keyReleased(int keyCode) {
        if (Popup.isVisible()) {
            return;
        }
        if (Overlay.isActive()) {
            return;
        }
        if (trackingKeys) {
            pressedKey = 0;
            return;
        }
        keyWasReleased = true;
    }

    /**
     * Loads two star frames and keeps the largest width and height. The maxima are never reset
     * here, so they only grow. Running out of memory drops the whole array.
     */
    private static void loadStarImages() {
        String prefix = "star";
        starImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                starImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {
                starImages = null;
                return;
            }
            if (starImages[i] != null) {
                if (starMaxWidth < starImages[i].getWidth()) {
                    starMaxWidth = starImages[i].getWidth();
                }
                if (starMaxHeight < starImages[i].getHeight()) {
                    starMaxHeight = starImages[i].getHeight();
                }
            }
        }
    }

    /**
     * The cursor is all or nothing: if any of the four frames fails, cursorImages becomes null.
     */
    private static void loadCursorImages() {
        cursorImages = new Image[4];
        boolean complete = true;
        for (int i = 0; i < cursorImages.length; i++) {
            try {
                cursorImages[i] = Resources.loadImage(new StringBuffer().append("cur").append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (cursorImages[i] == null) {
                complete = false;
            }
        }
        if (!complete) {
            cursorImages = null;
        }
    }

    /**
     * Tries the primary suffix, then the fallback one. If prepareImage runs out of memory, the
     * unprepared image is kept.
     */
    private static void loadFrameImage() {
        String prefix = "f";
        try {
            frameImage = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(primarySuffixCode)).toString());
            if (frameImage == null) {
                frameImage = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(fallbackSuffixCode)).toString());
            }
            try {
                frameImage = prepareImage(frameImage);
            } catch (OutOfMemoryError e) {}
        } catch (OutOfMemoryError e) {}
    }

    /**
     * Clamps the level to the last one and refuses levels at or past the demo limit before any
     * state is reset. It then loads the level while advancing the progress bar.
     */
    private static void runLoadingSequence(boolean keepState) {
        if (selectedLevel >= levelCount) {
            selectedLevel = levelCount - 1;
        }
        if (demoMode && selectedLevel >= demoLevelLimit) {
            refuseLevel();
            return;
        }
        // Playing a level counts as unlocking it, so unlockedLevels ends up at least selectedLevel
        // + 1.
        if (unlockedLevels <= selectedLevel) {
            unlockedLevels = selectedLevel + 1;
        }
        setPhase((byte) 0);
        resetLevel();
        resetBoardState();
        int progressSteps = 45;
        loadTileGroup(5);
        if (backdropImage == null) {
            loadMenuImage();
        }
        gameState = 5;
        int barH = fonts[0].getHeight();
        // The bar is half the screen wide and centred, because the shift binds after the
        // subtraction. On a 240 pixel screen it is 120 wide at x 60.
        int barW = screenWidth >> 1;
        Resources.startProgress(progressSteps, screenWidth - barW >> 1, canvasMidY, barW, barH, labels2[0][6]);
        // These 25 steps fill part of the bar before any further loading is done.
        for (int i = 0; i < 25; i++) {
            Resources.advanceProgress(1);
        }
        if (keepState) {
            loadState((byte) 3);
        }
        loadTileGroup(2);
        Resources.advanceProgress(1);
        loadFrameImage();
        Resources.advanceProgress(1);
        prepareLevel();
        Resources.advanceProgress(1);
        layoutBoard();
        Resources.advanceProgress(1);
        resetCells();
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        try {
            askImage = Resources.loadImage("ask");
        } catch (OutOfMemoryError e) {}
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        try {
            cufruImage = Resources.loadImage("cufru");
        } catch (OutOfMemoryError e) {}
        if (cufruImage != null) {
            // The strip holds 12 frames side by side, so a 120 pixel image gives 10 pixel frames.
            // If the image fails, the previous sizes stay.
            cufruFrameWidth = cufruImage.getWidth() / 12;
            cufruHeight = cufruImage.getHeight();
        }
        Resources.advanceProgress(1);
        try {
            comboImage1 = Resources.loadImage("combo1");
        } catch (OutOfMemoryError e) {}
        if (comboImage1 != null) {
            // The strip holds 13 frames side by side.
            comboFrameWidth = comboImage1.getWidth() / 13;
            comboHeight = comboImage1.getHeight();
        }
        try {
            comboImage = Resources.loadImage("combo");
        } catch (OutOfMemoryError e) {}
        Resources.advanceProgress(1);
        loadTotmImages();
        totemBaseImages = new Image[totemCount];
        totemBaseWidths = new int[totemCount];
        totemBaseHeights = new int[totemCount];
        for (int i = 0; i < totemBaseImages.length; i++) {
            try {
                totemBaseImages[i] = Resources.loadImage(new StringBuffer().append("totb").append(i).toString());
            } catch (OutOfMemoryError e) {}
            // Base images are all or nothing: the first missing one nulls the array. The size
            // arrays stay allocated, holding zeros.
            if (totemBaseImages[i] == null) {
                totemBaseImages = null;
                break;
            }
        }
        if (totemBaseImages != null) {
            for (int i = 0; i < totemBaseImages.length; i++) {
                if (totemBaseImages[i] != null) {
                    // Each base strip holds three frames.
                    totemBaseWidths[i] = totemBaseImages[i].getWidth() / 3;
                    totemBaseHeights[i] = totemBaseImages[i].getHeight();
                    if (maxTotemBaseHeight < totemBaseHeights[i]) {
                        maxTotemBaseHeight = totemBaseHeights[i];
                    }
                    if (maxTotemBaseWidth < totemBaseWidths[i]) {
                        maxTotemBaseWidth = totemBaseWidths[i];
                    }
                }
            }
        }
        totemAnimImages = new Image[totemCount];
        totemAnimWidths = new int[totemCount];
        totemAnimHeights = new int[totemCount];
        for (int i = 0; i < totemAnimImages.length; i++) {
            try {
                totemAnimImages[i] = Resources.loadImage(new StringBuffer().append("tota").append(i).toString());
            } catch (OutOfMemoryError e) {}
            // Unlike the bases, a single missing animation image is allowed and leaves zero sizes.
            if (totemAnimImages[i] != null) {
                // Each animation strip holds four frames.
                totemAnimWidths[i] = totemAnimImages[i].getWidth() / 4;
                totemAnimHeights[i] = totemAnimImages[i].getHeight();
            }
        }
        Resources.advanceProgress(1);
        loadCursorImages();
        // The cursor starts on the middle cell, e.g. column 4 of 8 and row 3 of 7.
        cursorColumn = columnCount >> 1;
        cursorRow = rowCount >> 1;
        updateBoardOffsets();
        Resources.advanceProgress(1);
        generateLevelData();
        initSlots();
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        // State is loaded again after generateLevelData and initSlots, so the stored values are
        // what remain after those run.
        if (keepState) {
            loadState((byte) 3);
        }
        // This is read after the state load, so a saved tutorialDone counts.
        tutorialPending = !tutorialDone;
        loadBarImage();
        Resources.advanceProgress(1);
        try {
            sparkleImage = Resources.loadImage("iskru");
        } catch (OutOfMemoryError e) {}
        if (sparkleImage != null) {
            // sparkleFrameCount must be non-zero before this runs.
            sparkleFrameWidth = sparkleImage.getWidth() / sparkleFrameCount;
            sparkleHeight = sparkleImage.getHeight();
        }
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.finishLoading();
        Cleanup.collect();
        processInput(Resources.randomBetween(0, 2) + 7);
        gameState = 2;
        // keep the loading screen up for a short moment
        long now = System.currentTimeMillis();
        long wakeTime = now + 100L;
        if (now < wakeTime) {
            try {
                Thread.sleep(wakeTime - now);
            } catch (Exception e) {}
        }
    }

    private static void loadInfoImages() {
        infoFrameImages = new Image[2];
        for (int i = 0; i < infoFrameImages.length; i++) {
            String prefix = new StringBuffer().append("if").append(i).toString();
            try {
                // Each info frame tries the primary suffix, then the fallback. An out-of-memory
                // error in prepareImage keeps the unprepared image.
                infoFrameImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(primarySuffixCode)).toString());
                if (infoFrameImages[i] == null) {
                    infoFrameImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(fallbackSuffixCode)).toString());
                }
                try {
                    Image image = prepareImage(infoFrameImages[i]);
                    infoFrameImages[i] = image;
                } catch (OutOfMemoryError e) {}
            } catch (OutOfMemoryError e) {}
        }
    }

    /**
     * Images are named by world and index with no separator, e.g. world 2, image 3 is "i23".
     * Missing images are left out of the height total and the width maximum.
     */
    private static void loadLevelImages() {
        int world = currentWorld();
        levelImageCount = imagesPerLevel[world];
        levelStage = currentStage();
        levelImages = new Image[levelImageCount];
        totalLevelImageHeight = 0;
        maxLevelImageWidth = 0;
        for (int i = 0; i < levelImageCount; i++) {
            try {
                levelImages[i] = Resources.loadImage(new StringBuffer().append("i").append(world).append("").append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (levelImages[i] != null) {
                if (maxLevelImageWidth < levelImages[i].getWidth()) {
                    maxLevelImageWidth = levelImages[i].getWidth();
                }
                totalLevelImageHeight += levelImages[i].getHeight();
            }
        }
        loadIdolImages();
        loadLevelIconImages();
    }

    private static void loadIdolImages() {
        int length = imagesPerLevel.length;
        idolImages = new Image[length];
        idolWidths = new int[length];
        idolHeights = new int[length];
        for (int i = 0; i < length; i++) {
            try {
                idolImages[i] = Resources.loadImage(new StringBuffer().append("idol").append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (idolImages[i] != null) {
                idolWidths[i] = idolImages[i].getWidth();
                idolHeights[i] = idolImages[i].getHeight();
                // maxIdolHeight is not reset here, so it also keeps the largest height from any
                // earlier load.
                if (maxIdolHeight < idolHeights[i]) {
                    maxIdolHeight = idolHeights[i];
                }
            }
        }
    }

    /**
     * Running out of memory drops the array. The shadow index is reset to -1 on every call.
     */
    private static void loadIdolShadowImages() {
        idolShadowImages = new Image[3];
        for (int i = 0; i < idolShadowImages.length; i++) {
            String name = new StringBuffer().append("sh_id").append(i).toString();
            try {
                idolShadowImages[i] = Resources.loadImage(name);
            } catch (OutOfMemoryError e) {
                idolShadowImages = null;
                break;
            }
        }
        idolShadowIndex = -1;
    }

    /**
     * With both info frames, the offset starts at the panel height minus the second frame's
     * height. Otherwise the images are centred: a 200 pixel panel and 120 pixels of images give
     * 120 + 40 = 160. Heights of stages already passed are then subtracted.
     */
    private static void computeLevelImageOffset() {
        levelImageOffset = 0;
        int offset;
        if (infoFrameImages != null && infoFrameImages[0] != null && infoFrameImages[1] != null) {
            offset = panelHeight - infoFrameImages[1].getHeight();
        } else {
            offset = totalLevelImageHeight + (panelHeight - totalLevelImageHeight >> 1);
        }
        // Every image below levelStage must be loaded, or getHeight is called on null.
        for (int i = 0; i < levelStage; i++) {
            offset -= levelImages[i].getHeight();
        }
        levelImageOffset = offset;
        // Without the scroll intro the offset is always 0.
        if (!scrollIntro) {
            levelImageOffset = 0;
            System.currentTimeMillis();
        }
    }

    private static void loadLevelIconImages() {
        int length = imagesPerLevel.length;
        levelIconImages = new Image[length];
        levelIconWidths = new int[length];
        levelIconHeights = new int[length];
        for (int i = 0; i < length; i++) {
            try {
                levelIconImages[i] = Resources.loadImage(new StringBuffer().append("is").append(i).toString());
            } catch (OutOfMemoryError e) {
                levelIconImages = null;
                return;
            }
            if (levelIconImages[i] != null) {
                // Each icon strip holds two frames.
                levelIconWidths[i] = levelIconImages[i].getWidth() / 2;
                levelIconHeights[i] = levelIconImages[i].getHeight();
                if (maxLevelIconHeight < levelIconHeights[i]) {
                    maxLevelIconHeight = levelIconHeights[i];
                }
            }
        }
    }

    private static void loadListImages() {
        String prefix = "lst";
        try {
            listImage = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(primarySuffixCode)).toString());
        } catch (OutOfMemoryError e) {}
        if (listImage == null) {
            try {
                listImage = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(fallbackSuffixCode)).toString());
            } catch (OutOfMemoryError e) {}
        }
        listEndImages = new Image[2];
        listEndWidths = new int[2];
        for (int i = 0; i < listEndImages.length; i++) {
            try {
                listEndImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (listEndImages[i] != null) {
                listEndWidths[i] = listEndImages[i].getWidth();
            }
        }
        // The step is a sixteenth of the screen width, at least 1, so 176 pixels give 11.
        if ((listScrollStep = screenWidth >> 4) < 1) {
            listScrollStep = 1;
        }
    }

    private static void loadMenuImage() {
        // The image is loaded once, and later calls keep the existing one.
        if (backdropImage != null) {
            return;
        }
        String prefix = "menu";
        try {
            backdropImage = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(primarySuffixCode)).toString());
            if (backdropImage == null) {
                backdropImage = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(fallbackSuffixCode)).toString());
            }
            try {
                backdropImage = prepareImage(backdropImage);
            } catch (OutOfMemoryError e) {}
        } catch (OutOfMemoryError e) {}
    }

    private static void loadBarImage() {
        barImages = new Image[2];
        for (int i = 0; i < barImages.length; i++) {
            try {
                barImages[i] = Resources.loadImage(new StringBuffer().append("pol").append(i).toString());
            } catch (OutOfMemoryError e) {
                barImages = null;
                break;
            }
        }
        // The bar is marked ready only when both images loaded.
        if (barImages != null && barImages[0] != null && barImages[1] != null) {
            barReady = true;
            barSegmentCount = 30;
            // The width aims at about 30 segments. The count is then recomputed so that segments
            // fit strictly inside barWidth. With barWidth 90 the width is 3, and the loop stops at
            // 29 segments covering 87 pixels.
            if ((barSegmentWidth = barWidth / barSegmentCount) < 1) {
                barSegmentWidth = 1;
            }
            int filled = 0;
            barSegmentCount = 0;
            while (filled + barSegmentWidth < barWidth) {
                filled += barSegmentWidth;
                barSegmentCount++;
            }
        }
    }

    private static void loadSelectorImages() {
        String prefix = "selp";
        selectorImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                selectorImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (selectorImages[i] != null) {
                if (selectorWidth < selectorImages[i].getWidth()) {
                    selectorWidth = selectorImages[i].getWidth();
                }
                if (selectorHeight < selectorImages[i].getHeight()) {
                    selectorHeight = selectorImages[i].getHeight();
                }
            }
        }
        // Selector spacing equals the tallest selector frame.
        selectorSpacing = selectorHeight;
    }

    private static void loadSelectionStars() {
        String name = "sel_stars";
        try {
            selectionStarsImage = Resources.loadImage(name);
        } catch (OutOfMemoryError e) {}
        if (selectionStarsImage != null) {
            // selStarsFrameCount must be non-zero before this runs.
            selStarsFrameWidth = selectionStarsImage.getWidth() / selStarsFrameCount;
            selStarsHeight = selectionStarsImage.getHeight();
        }
    }

    private static void loadSelectionImages() {
        String prefix = "sels";
        selectionImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                selectionImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (selectionImages[i] != null) {
                if (selectionWidth < selectionImages[i].getWidth()) {
                    selectionWidth = selectionImages[i].getWidth();
                }
                if (selectionHeight < selectionImages[i].getHeight()) {
                    selectionHeight = selectionImages[i].getHeight();
                }
            }
        }
    }

    private static void loadShadowImage() {
        try {
            shadowImage = Resources.loadImage("shad");
        } catch (OutOfMemoryError e) {}
    }

    // frees the tile images not in the group and loads the missing ones
    private static void loadTileGroup(int group) {
        // The group's indices must be ascending and below 40. For group {2, 5, 9}, slots 0, 1, 3,
        // 4, 6 to 8 and 10 to 39 are freed. Group images already loaded are kept.
        int index = 0;
        if (tileImages == null) {
            tileImages = new Image[40];
        }
        int[] tiles = tileGroups[group];
        int length = tiles.length;
        // An empty group returns before anything is freed.
        if (length <= 0) {
            return;
        }
        for (; index < length; index++) {
            for (int i = index == 0 ? 0 : tiles[index - 1] + 1; i < tiles[index]; i++) {
                tileImages[i] = null;
            }
        }
        for (int i = tiles[index - 1] + 1; i < 40; i++) {
            tileImages[i] = null;
        }
        for (int i = 0; i < length; i++) {
            if (tileImages[tiles[i]] == null) {
                int tile = tiles[i];
                if (tileImages == null) {
                    tileImages = new Image[40];
                }
                // Only Exception is caught here. An OutOfMemoryError is not an Exception, so it
                // reaches the caller. Tile names always use the fallback suffix.
                try {
                    tileImages[tile] = Resources.loadImage(new StringBuffer().append(Resources.toText(tilePrefixCode)).append(tile).append(Resources.toText(fallbackSuffixCode)).toString());
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Totem images are all or nothing, and the maximum sizes only grow.
     */
    private static void loadTotmImages() {
        totemImages = new Image[totemCount];
        totemWidths = new int[totemCount];
        totemHeights = new int[totemCount];
        for (int i = 0; i < totemImages.length; i++) {
            try {
                totemImages[i] = Resources.loadImage(new StringBuffer().append("totm").append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (totemImages[i] == null) {
                totemImages = null;
                break;
            }
        }
        if (totemImages == null) {
            return;
        }
        for (int i = 0; i < totemImages.length; i++) {
            if (totemImages[i] != null) {
                totemWidths[i] = totemImages[i].getWidth();
                totemHeights[i] = totemImages[i].getHeight();
                if (maxTotemHeight < totemHeights[i]) {
                    maxTotemHeight = totemHeights[i];
                }
                if (maxTotemWidth < totemWidths[i]) {
                    maxTotemWidth = totemWidths[i];
                }
            }
        }
    }

    /**
     * A blink runs phases 1 to 4, one per call, then returns to 0. A new blink starts when
     * nextBlinkTime is negative or past. The next one is then set 1000 to 4000 ms ahead by
     * randomBetween. Nothing starts if the tile at tileMap[106] is not loaded.
     */
    private static void updateBlink() {
        if (blinkPhase > 0 && ++blinkPhase > 4) {
            blinkPhase = 0;
        }
        if (tileImages[tileMap[106]] != null && (nextBlinkTime < 0L || nextBlinkTime < System.currentTimeMillis())) {
            nextBlinkTime = System.currentTimeMillis() + Resources.randomBetween(1000, 4000);
            blinkPhase = 1;
        }
        if (blinkPhase == 0) {
            blinkTile = 4;
            return;
        }
        // Phases 1 to 4 give tiles 106 to 109, e.g. phase 3 gives 108. At rest the tile is 4.
        blinkTile = 106 + blinkPhase - 1;
    }

    /**
     * Slot 5 is a delay during which a piece does not move. After it, the offsets in slots 3 and 4
     * shrink by Resources.fraction(value, 2) each call and snap to 0 once within snapDistance.
     * Nothing changes while animationPaused is set.
     */
    static void updatePieces() {
        if (animationPaused) {
            return;
        }
        piecesMoving = false;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                int piece = grid[row][col];
                int[] data = pieces[piece];
                if (data[5] > 0) {
                    piecesMoving = true;
                    data[5]--;
                } else {
                    if (data[3] != 0) {
                        piecesMoving = true;
                        data[3] -= Resources.fraction(data[3], 2);
                        if (data[3] < Resources.snapDistance && data[3] > -Resources.snapDistance) {
                            data[3] = 0;
                        }
                    }
                    if (data[4] != 0) {
                        piecesMoving = true;
                        data[4] -= Resources.fraction(data[4], 2);
                        if (data[4] < Resources.snapDistance && data[4] > -Resources.snapDistance) {
                            data[4] = 0;
                        }
                    }
                }
            }
        }
        // pendingSwap holds the column and row of the first piece, then the column and row of the
        // second. It is checked only once every piece is still, and equal cells mean no swap is
        // pending.
        if (!piecesMoving && pendingSwap != null && (pendingSwap[0] != pendingSwap[2] || pendingSwap[1] != pendingSwap[3])) {
            // a swap that made no match is undone
            if (!hasMatchAt(pendingSwap[0], pendingSwap[1], false) && !hasMatchAt(pendingSwap[2], pendingSwap[3], false)) {
                // The undo swap starts new motion, so piecesMoving is set for updateMovingState.
                piecesMoving = true;
                swapPieces(grid[pendingSwap[1]][pendingSwap[0]], grid[pendingSwap[3]][pendingSwap[2]], true);
            }
            // Zeroing makes both cells equal, so the swap is not checked again.
            pendingSwap[0] = 0;
            pendingSwap[1] = 0;
            pendingSwap[2] = 0;
            pendingSwap[3] = 0;
        }
        updateMovingState(piecesMoving);
    }

    /**
     * The frame array is allocated on the first call. Each sequence shows the tick modulo its
     * length, and the tick advances every second call. A three-frame sequence at tick 7 shows
     * frame 1. Every sequence must be non-empty.
     */
    static void advanceAnimations() {
        if (animationFrames == null) {
            animationFrames = new int[animationSequences.length];
        }
        for (int i = animationFrames.length - 1; i >= 0; i--) {
            animationFrames[i] = animationTick % animationSequences[i].length;
        }
        if (++animationSubTick >= 2) {
            animationSubTick = 0;
            animationTick++;
        }
    }

    private static void updateBoardOffsets() {
        // Cursor frames advance every fourth call and wrap at cursorFrameCount.
        if (++cursorTick >= 4) {
            cursorTick = 0;
            if (++cursorFrame >= cursorFrameCount) {
                cursorFrame = 0;
            }
        }
        // The cursor's pixel position comes from its cell: boardX 10, column 3 and cellWidth 20
        // give 70.
        cursorX = boardX + cursorColumn * cellWidth;
        cursorY = boardY + cursorRow * cellWidth;
    }

    /**
     * With targetInfo, the target is shown only while the score is below it. Otherwise the end
     * message shows once, guarded by endMessageShown. It appears only after the target is reached
     * and all pieces have stopped, and not while the level is ending.
     */
    private static void showLevelMessage(boolean targetInfo) {
        if (targetInfo) {
            if (currentScore >= targetScore) {
                return;
            }
        } else {
            if (levelEnding) {
                return;
            }
            if (piecesMoving) {
                return;
            }
            if (endMessageShown) {
                return;
            }
            if (currentScore < targetScore) {
                return;
            }
            endMessageShown = true;
        }
        messageShowing = true;
        messageTimer = 0L;
        byte previousState = gameState;
        // gameState is 10 while the message runs and is restored afterwards.
        gameState = 10;
        // The box is the board inset by half a cell on each side. A 160 pixel board with 20 pixel
        // cells gives a 140 pixel box at boardX + 10.
        int width = boardWidth - cellWidth;
        int x = boardX + (boardWidth - width >> 1);
        int height = boardHeight - cellHeight;
        int y = boardY + (boardHeight - height >> 1);
        messageEndTime = System.currentTimeMillis() + messageDuration;
        String text;
        if (targetInfo) {
            text = new StringBuffer().append(labels2[13][0]).append(targetScore).append(labels2[13][1]).toString();
        } else {
            String head = labels2[13][2];
            if (levelLost) {
                text = new StringBuffer().append(head).append(labels2[13][4]).toString();
            } else {
                text = new StringBuffer().append(head).append(labels2[13][3]).toString();
            }
        }
        Resources.showText(text, x, y, width, height, true, true, true, 256, false, true);
        Resources.runText();
        Resources.restoreScreen();
        messageShowing = false;
        gameState = previousState;
    }

    /**
     * A non-zero slot 0 marks a popup as live. When its timer runs out, a popup with a level above
     * 1 restarts for comboDuration at level 0 if comboImage is loaded. Otherwise it is cleared.
     */
    static void updateComboPopups() {
        if (comboPopups == null) {
            return;
        }
        for (int i = comboPopups.length - 1; i >= 0; i--) {
            if (comboPopups[i][0] != 0) {
                comboPopups[i][comboTimerSlot]--;
                if (comboPopups[i][comboTimerSlot] <= 0) {
                    if (comboPopups[i][comboLevelSlot] > 1 && comboImage != null) {
                        comboPopups[i][comboLevelSlot] = 0;
                        comboPopups[i][comboTimerSlot] = comboDuration;
                    } else {
                        comboPopups[i][comboTimerSlot] = 0;
                        comboPopups[i][0] = 0;
                    }
                }
            }
        }
    }
}

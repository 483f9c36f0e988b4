import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable
{

    private static int cellHeight;
    private static int cellWidth;
    private static boolean gameOver3;
    static byte fontIndex;
    static byte colorIndex;
    private static int[][] cellGrid;

    // -- Grid dimensions -----------------------------------------------
    private static int rows;
    private static int cols;

    // -- Offsets / positions -------------------------------------------
    private static int boardX;
    private static int boardY;

    private static byte cursorStyle;
    private static byte ySlot;
    private static boolean hasStoredFile;

    private static boolean fullScreen;

    private static int[] cellIdsA;

    private static int[] cellIdsB;
    private static int cellLength;

    private static int randomRange;

    private static int slotCount;
    private static int lives;
    private static int colCount;

    static boolean isLoading;

    private static int itemCount;

    static boolean bufferReady;
    static boolean inputLocked;
    private static boolean blockedInput;

    private static boolean autoplay;
    private static boolean flashFlag;
    private static boolean exitRequested;
    private static boolean bossFlag;
    private static boolean auxFlag;
    private static boolean actionRequested;
    private static int[][] cellData;

    private static byte[][] levelData;

    private static int screenHeight;
    private static long[] levelTimes;

    private static int[] idolIds;
    private static Image[] footerImages;
    private static Image[] fontImages;
    static int pendingAction;
    public static int frameDelay;

    private static int levelCount;
    static Image backdropImage;

    private static boolean paused;
    private static boolean ignoreTouch;

    public static byte gameState;
    static boolean drawPending;
    static boolean inputBusy;

    static boolean menuReady;
    static Image footerImage2;

    private static boolean pointerReleased;

    private static int selectArrowHeight;

    private static Image arrowImage;
    private static int arrowWidth;

    private static Image[] cellImages;

    private static int hitWidth;
    private static int hitHeight;

    private static int hitOffset;

    private static int[][] cellPositionsX;
    private static int[][] cellPositionsY;

    private static int sectionGap;

    private static int bonusBase;

    private static int bonusCount2;

    private static int footerHeight;

    private static Image[] hoverImages;
    private static int listTop;
    private static int itemHeight;
    private static int itemWidth;
    private static int itemX;

    private static int itemY;

    private static Image animatedImage;
    private static Image[] counterImages;
    private static int headerHeight;
    private static int footerOffset;

    private static int contentTop;

    private static int contentGap;

    private static int arrowInset;

    private static int blinkTick;
    private static int selectionState;
    private static int toggleTick;

    private static int counterValue;

    private static int scrollDir;

    private static int scrollDelay;
    private static int scrollCooldown;

    private static long minFrameTime;

    private static int scrollOffset;
    static int buttonHeight;

    private static int[] drawOrder;

    public static boolean debugMode;

    private static int hideCount;

    public static String[][] labels2;

    private static long pressStartTime;
    private static long releaseTime;

    private int deviceMatch;

    static boolean actionPending;

    private static int dialogWidth2;
    private static int screenWidth;
    private static int centerX;

    private static int pointerX;

    static int bonusTotal;
    static int pointerY;
    static int dragStartY;

    /**
     * Selection screen loop: lays out a grid of seven selectable cells,
     * then handles navigation and confirm/back keys until the player
     * leaves the screen.
     */
    private void runMainLoop()
    {
        int e;
        gameState = 6;
        ResetGameFlags();
        backdropImage = null;
        loadIconImages();
        autoplay = true;
        flashFlag = true;
        String selPrefix = "sel";
        cellImages = new Image[4];
        for (e = 0; e < 4; e++)
        {
            try
            {
                // A failed load on low memory leaves the entry null; such entries are skipped
                // below and do not affect the cell size.
                cellImages[e] = Resources.loadImage(selPrefix + e);
            }
            catch (OutOfMemoryError oome)
            {
            }
            if (cellImages[e] != null)
            {
                // hitOffset and hitHeight only ever grow here, keeping the largest image size
                // seen.
                if (hitOffset < cellImages[e].getWidth())
                {
                    hitOffset = cellImages[e].getWidth();
                }
                if (hitHeight < cellImages[e].getHeight())
                {
                    hitHeight = cellImages[e].getHeight();
                }
            }
        }
        cellPositionsX = new int[slotCount][];
        cellPositionsY = new int[slotCount][];
        // The gap between cells is a quarter of the widest cell image. For example, cells 40 wide
        // give a gap of 10 and a block width of 3*40 + 4*10 = 160.
        hitWidth = hitOffset >> 2;
        itemWidth = (hitOffset * 3) + (hitWidth * 4);
        itemHeight = (hitHeight * 3) + (hitWidth * 4);
        itemX = (screenWidth - itemWidth) >> 1;
        itemY = screenHeight >> 2;
        // Top row centre is one gap plus half a cell height down. Height 40 and gap 10 give 30.
        int y0 = hitWidth + (hitHeight >> 1);
        // Positions are cell centres, symmetric about centerX. With centerX 120, gap 10 and cell
        // 40, the two-cell rows sit at 95 and 145. The three-cell row sits at 70, 120 and 170.
        int x0 = (centerX - (hitWidth >> 1)) - (hitOffset >> 1);
        int x2 = ((centerX - hitWidth) - (hitOffset >> 1)) - (hitOffset >> 1);
        int c;
        // Rows of 2, 3 and 2 cells, centred horizontally
        for (c = 0; c < slotCount; c++)
        {
            // All seven slots 0..6 are written below, so every idolIds entry must be at least 7 or
            // this throws.
            int i = idolIds[c];
            cellPositionsX[c] = new int[i];
            cellPositionsY[c] = new int[i];
            cellPositionsX[c][0] = x0;
            cellPositionsY[c][0] = y0;
            cellPositionsX[c][1] = x0 + hitOffset + hitWidth;
            cellPositionsY[c][1] = y0;
            cellPositionsX[c][2] = x2;
            cellPositionsY[c][2] = y0 + hitHeight + hitWidth;
            cellPositionsX[c][3] = x2 + hitOffset + hitWidth;
            cellPositionsY[c][3] = y0 + hitHeight + hitWidth;
            cellPositionsX[c][4] = x2 + hitOffset + hitWidth + hitOffset + hitWidth;
            cellPositionsY[c][4] = y0 + hitHeight + hitWidth;
            cellPositionsX[c][5] = x0;
            cellPositionsY[c][5] = y0 + hitHeight + hitWidth + hitHeight + hitWidth;
            cellPositionsX[c][6] = x0 + hitOffset + hitWidth;
            cellPositionsY[c][6] = y0 + hitHeight + hitWidth + hitHeight + hitWidth;
        }
        loadIdolImages();
        footerOffset = Resources.fonts[1].lineHeight() + 4;
        if (footerImage2 != null && footerOffset < footerImage2.getHeight())
        {
            footerOffset = footerImage2.getHeight();
        }
        loadSelectorImages();
        // Spread the free vertical space evenly, dropping optional parts if it does not fit
        e = (((((screenHeight - buttonHeight) - headerHeight) - footerOffset) - itemHeight) - footerHeight);
        c = 5;
        if (e < 0)
        {
            e = (((screenHeight - buttonHeight) - headerHeight) - footerOffset) - itemHeight;
            autoplay = false;
            c--;
        }
        if (e < 0)
        {
            e = (((screenHeight - buttonHeight) - footerOffset) - itemHeight) - buttonHeight;
            flashFlag = false;
            c--;
        }
        // Integer division leaves the remainder pixels unused at the bottom.
        contentGap = e / c;
        sectionGap = contentGap;
        if (flashFlag)
        {
            contentTop = headerHeight + contentGap + sectionGap;
        }
        else
        {
            contentTop = buttonHeight + sectionGap;
        }
        itemY = (contentTop + footerOffset) + sectionGap;
        listTop = (screenHeight - buttonHeight) - sectionGap - footerHeight;
        loadSelsImages();
        String arrowName = "sel_arr";
        try
        {
            // On low memory the arrow stays null and its sizes keep their previous values.
            arrowImage = Resources.loadImage(arrowName);
        }
        catch (OutOfMemoryError oome)
        {
        }
        if (arrowImage != null)
        {
            arrowWidth = arrowImage.getWidth() >> 1;
            selectArrowHeight = arrowImage.getHeight();
        }
        loadSelStarsImage();
        setFade(1);
        // A page scroll starts at screenWidth and drops by screenWidth/8 per frame (at least 1).
        // It therefore lasts about eight frames; with width 240 that is 30 per frame.
        scrollDelay = screenWidth;
        selectionState = 0;
        counterValue = getTotalStars();
        boolean z = true;
        pendingAction = 0;
        while (z)
        {
            try
            {
                // selectionState flips every third frame; arrowInset below alternates between 0
                // and 2 on the same period.
                toggleTick++;
                if (toggleTick >= 3)
                {
                    toggleTick = 0;
                    selectionState = selectionState == 0 ? 1 : 0;
                }
                if (scrollCooldown > 0)
                {
                    c = screenWidth >> 3;
                    if (c < 1)
                    {
                        c = 1;
                    }
                    scrollCooldown -= c;
                }
                blinkTick++;
                if (blinkTick >= 3)
                {
                    blinkTick = 0;
                    if (arrowInset == 0)
                    {
                        arrowInset = 2;
                    }
                    else
                    {
                        arrowInset = 0;
                    }
                }
                repaintFrame();
                switch (pendingAction)
                {
                    case -7:
                    case 35:
                        exitRequested = true;
                        z = false;
                        pendingAction = 0;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        // Keys pressed while a page scroll is running are dropped, not queued,
                        // because pendingAction is cleared either way.
                        if (scrollCooldown <= 0)
                        {
                            // Confirm leaves the screen only in this case. Otherwise it sets
                            // actionPending and the loop keeps running.
                            if ((totalDuration() < levelCount) || gameOver3)
                            {
                                exitRequested = false;
                                z = false;
                            }
                            else
                            {
                                actionPending = true;
                                pendingAction = 0;
                            }
                            pendingAction = 0;
                            break;
                        }
                        pendingAction = 0;
                        break;
                    case -4:
                    case 54:
                        if (scrollCooldown <= 0)
                        {
                            // Slots form rows {0,1}, {2,3,4}, {5,6}. Moving right steps within the
                            // row. From a rightmost slot (1, 4, 6) it turns to the next page,
                            // landing on the leftmost slot of the same row.
                            switch (bonusBase)
                            {
                                case 0:
                                case 2:
                                case 3:
                                case 5:
                                    bonusBase++;
                                    break;
                                default:
                                    // Right edge reached: move on to the next page
                                    bonusCount2++;
                                    // On the last page the move is clamped and no scroll starts.
                                    if (bonusCount2 >= idolIds.length)
                                    {
                                        bonusCount2 = idolIds.length - 1;
                                    }
                                    else
                                    {
                                        switch (bonusBase)
                                        {
                                            case 1:
                                                bonusBase = 0;
                                                break;
                                            case 4:
                                                bonusBase = 2;
                                                break;
                                            case 6:
                                                bonusBase = 5;
                                                break;
                                            default:
                                        }
                                        scrollCooldown = scrollDelay;
                                        scrollDir = -1;
                                    }
                                    pendingAction = 0;
                                    break;
                            }
                            pendingAction = 0;
                            break;
                        }
                        pendingAction = 0;
                        break;
                    case -3:
                    case 52:
                        if (scrollCooldown <= 0)
                        {
                            // Mirror of the right move. From a leftmost slot (0, 2, 5) it turns to
                            // the previous page, landing on the rightmost slot of the same row.
                            // Page 0 is clamped.
                            switch (bonusBase)
                            {
                                case 1:
                                case 3:
                                case 4:
                                case 6:
                                    bonusBase--;
                                    break;
                                default:
                                    // Left edge reached: move back to the previous page
                                    bonusCount2--;
                                    if (bonusCount2 < 0)
                                    {
                                        bonusCount2 = 0;
                                    }
                                    else
                                    {
                                        switch (bonusBase)
                                        {
                                            case 0:
                                                bonusBase = 1;
                                                break;
                                            case 2:
                                                bonusBase = 4;
                                                break;
                                            case 5:
                                                bonusBase = 6;
                                                break;
                                            default:
                                        }
                                        scrollCooldown = scrollDelay;
                                        scrollDir = 1;
                                    }
                                    pendingAction = 0;
                                    break;
                            }
                            pendingAction = 0;
                            break;
                        }
                        pendingAction = 0;
                        break;
                    case -2:
                    case 56:
                        if (scrollCooldown <= 0)
                        {
                            // Moving down maps 0→2, 1→3, 2→5 and 3 or 4→6. The bottom row stays
                            // put.
                            switch (bonusBase)
                            {
                                case 0:
                                    bonusBase = 2;
                                    break;
                                case 1:
                                    bonusBase = 3;
                                    break;
                                case 2:
                                    bonusBase = 5;
                                    break;
                                case 3:
                                case 4:
                                    bonusBase = 6;
                                    break;
                                default:
                            }
                            pendingAction = 0;
                            break;
                        }
                        pendingAction = 0;
                        break;
                    case -1:
                    case 50:
                        if (scrollCooldown <= 0)
                        {
                            // Moving up maps 2→0, 3 or 4→1, 5→2 and 6→3. The top row stays put.
                            switch (bonusBase)
                            {
                                case 2:
                                    bonusBase = 0;
                                    break;
                                case 3:
                                case 4:
                                    bonusBase = 1;
                                    break;
                                case 5:
                                    bonusBase = 2;
                                    break;
                                case 6:
                                    bonusBase = 3;
                                    break;
                                default:
                            }
                            pendingAction = 0;
                            break;
                        }
                        pendingAction = 0;
                        break;
                    default:
                }
                // Exceptions from painting or sleeping are swallowed so the loop keeps running
                // until a key ends it.
                Thread.sleep(minFrameTime);
            }
            catch (Exception exc)
            {
            }
        }
        // Screen images are released before the menu image is loaded, so both sets are not held at
        // once.
        footerImages = null;
        cellImages = null;
        hoverImages = null;
        fontImages = null;
        arrowImage = null;
        counterImages = null;
        animatedImage = null;
        loadMenuImage();
        gameState = 1;
    }

    /**
     * Clears the state of the cell at (column, row), gives it a random kind
     * and places it at the centre of its grid slot.
     */
    private static void initSprite(int column, int row)
    {
        int s;
        // Both arrays are sized from cols*rows on first use only; later changes to the grid size
        // do not resize them.
        if (cellData == null)
        {
            cellData = new int[(cols * rows)][cellLength];
        }
        if (drawOrder == null)
        {
            drawOrder = new int[(cols * rows)];
        }
        // cellGrid maps a grid slot to its entry in cellData, so stored values must be below
        // cols*rows.
        s = cellGrid[row][column];
        int[] p = cellData[s];
        int a = p.length - 1;
        // Every field is cleared before the kind and position are set, so no state carries over
        // from the previous occupant.
        while (a >= 0)
        {
            p[a] = 0;
            a--;
        }
        p[0] = Resources.randomInt(1, randomRange);
        p[1] = (boardX + (cellWidth >> 1)) + (column * cellWidth);
        p[2] = (boardY + (cellHeight >> 1)) + (row * cellWidth);
    }

    public static void setLevel(int level)
    {
        SoundPlayer.level = level;
        SoundPlayer.applyLevel();
    }

    public final void showNotify()
    {
        paused = false;
        // Only a count of exactly 1 is advanced; other values are left as they are.
        if (hideCount == 1)
        {
            hideCount++;
        }
        try
        {
            repaintFrame();
        }
        catch (Exception exc)
        {
        }
    }

    public static void reset()
    {
        SoundPlayer.clear();
    }

    /**
     * Plays entry {@code action} through the player, loading it first when
     * needed; does nothing while locked, paused or hidden.
     */
    private static void processInput(int action)
    {
        int i;
        if (inputLocked)
        {
            return;
        }
        i = action;
        // Entries at or above frameDelay are ignored.
        if (action < frameDelay)
        {
            i = action;
            if (!paused)
            {
                if (hideCount == 0)
                {
                    if (debugMode)
                    {
                        // The table is loaded lazily on first use. If entry i has no name and i >=
                        // 8, the entry eight below is played instead. This fallback is checked
                        // only on that loading call.
                        if (SoundPlayer.table == null)
                        {
                            restartLevel();
                            if (SoundPlayer.names != null && i >= 8 && SoundPlayer.names[i] == null)
                            {
                                i -= 8;
                            }
                            SoundPlayer.load(NET_Lizard.instance);
                        }
                        SoundPlayer.show(i);
                    }
                }
            }
        }
    }

    /**
     * Checks once whether the device name contains "Fly" and caches the result.
     */
    private boolean isDeviceMatched()
    {
        // The search runs only while deviceMatch is negative; it is then set to 0 or 1 so later
        // calls return the cached result.
        if (deviceMatch < 0)
        {
            deviceMatch = 0;
            String deviceId = "Fly";
            String userAgent = "Samsung_D600_240x320";
            boolean match = false;
            if (userAgent.length() >= deviceId.length())
            {
                int j = 0;
                for (int i = 0; i < userAgent.length() && j < deviceId.length(); i++)
                {
                    char c1 = userAgent.charAt(i);
                    char c2 = deviceId.charAt(j);
                    int ignoreCase = 0;
                    boolean eq = false;
                    if (c1 == c2)
                    {
                        eq = true;
                    }
                    else if (ignoreCase != 0)
                    {
                        if (c1 >= 'A' && c1 <= 'Z' && c2 >= 'a' && c2 <= 'z' && (c1 - 'A') == (c2 - 'a'))
                        {
                            eq = true;
                        }
                        else if (c1 >= 'a' && c1 <= 'z' && c2 >= 'A' && c2 <= 'Z' && (c1 - 'a') == (c2 - 'A'))
                        {
                            eq = true;
                        }
                        else if (c1 >= '\u0410' && c1 <= '\u042f' && c2 >= '\u0430' && c2 <= '\u044f'
                                && (c1 - '\u0410') == (c2 - '\u0430'))
                        {
                            eq = true;
                        }
                        else if (c1 >= '\u0430' && c1 <= '\u044f' && c2 >= '\u0410' && c2 <= '\u042f'
                                && (c1 - '\u0430') == (c2 - '\u0410'))
                        {
                            eq = true;
                        }
                    }
                    if (eq)
                    {
                        j++;
                        if (j >= deviceId.length())
                        {
                            match = true;
                            break;
                        }
                    }
                    else
                    {
                        j = 0;
                    }
                }
            }
            if (match)
            {
                deviceMatch = 1;
            }
        }
        return deviceMatch > 0;
    }

    static final boolean isPointerInside(int x, int y, int w, int h)
    {
        // Rectangles are half-open: x and y are inside, x + w and y + h are not. The test only
        // holds while isLoading is set.
        return isLoading && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /**
     * A tap: pressed and released inside the rectangle, moved at most 10 pixels
     * and released within 410 ms.
     */
    static final boolean isDragged(int x, int y, int w, int h)
    {
        // Both the press point (bonusTotal, dragStartY) and the current point must lie inside.
        // menuReady is only set on release.
        if (!menuReady || bonusTotal < x || bonusTotal >= x + w || dragStartY < y || dragStartY >= y + h)
        {
            return false;
        }
        if (pointerX < x || pointerX >= x + w || pointerY < y || pointerY >= y + h)
        {
            return false;
        }
        // The limit is per axis, not a distance. A press at (100,50) released at (108,59) passes;
        // released at (111,50) it fails.
        if (Math.abs(pointerX - bonusTotal) > 10 || Math.abs(pointerY - dragStartY) > 10)
        {
            return false;
        }
        return (releaseTime - pressStartTime) <= 410L;
    }

    static final boolean isHeldIn(int x, int y, int w, int h)
    {
        // True while the press that started inside the rectangle is still held, wherever the
        // pointer is now.
        return isLoading && inputBusy && bonusTotal >= x && bonusTotal < x + w && dragStartY >= y && dragStartY < y + h;
    }

    /**
     * Records pointer press, drag and release; the y coordinate is kept on
     * screen by adjusting the scroll offset.
     */
    private static final void onPointer(int x, int y, boolean pressed, boolean released, boolean hasPosition)
    {
        if (pressed || hasPosition)
        {
            // A drag with no recorded press is treated as a fresh press, so the start point and
            // time are always set.
            if (!drawPending)
            {
                pressed = true;
            }
            drawPending = true;
            pointerX = x;
            pointerY = y + scrollOffset;
            // The offset is shifted so the pointer lands on row 0. Example: y 5 with offset -20
            // gives -15; the offset becomes -5 and pointerY 0.
            if (pointerY < 0)
            {
                scrollOffset -= pointerY;
                pointerY = y + scrollOffset;
            }
            try
            {
                int maxY = screenHeight - 1;
                // Clamped to the last screen row; skipped while screenHeight is not yet above 1.
                if (maxY > 0 && pointerY > maxY)
                {
                    scrollOffset -= pointerY - maxY;
                    pointerY = y + scrollOffset;
                }
            }
            catch (Exception exc)
            {
            }
            if (pressed)
            {
                isLoading = true;
                ignoreTouch = false;
                pointerReleased = false;
                inputBusy = true;
            }
            if (pressed)
            {
                bonusTotal = pointerX;
                dragStartY = pointerY;
                pressStartTime = System.currentTimeMillis();
            }
            tryPollNetwork();
        }
        if (released)
        {
            menuReady = true;
            releaseTime = System.currentTimeMillis();
            // A release flagged to be ignored clears isLoading instead of reporting a release.
            if (ignoreTouch)
            {
                isLoading = false;
            }
            else
            {
                pointerReleased = true;
            }
        }
    }

    /**
     * Shows a message text and waits until the player confirms or backs out;
     * the choice is kept in actionRequested.
     */
    private void runTitleScreen()
    {
        gameState = 16;
        ResetGameFlags();
        pendingAction = 0;
        // The text is wrapped to the screen width less four widths of "0". For example, 240 less
        // 4*8 gives 208.
        dialogWidth2 = screenWidth - (Resources.fonts[0].measureWidth("0") << 2);
        Resources.labelImage = Resources.layouts.build(labels2[9][0], Resources.fonts[0], dialogWidth2, true);
        boolean running = true;
        while (running)
        {
            try
            {
                repaintFrame();
                switch (pendingAction)
                {
                    case -7:
                    case 35:
                        actionRequested = false;
                        running = false;
                        pendingAction = 0;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        actionRequested = true;
                        running = false;
                        pendingAction = 0;
                        break;
                    default:
                }
                // Polls at 50 ms per frame, independent of minFrameTime.
                Thread.sleep(50L);
            }
            catch (Exception exc)
            {
            }
        }
        gameState = 1;
    }

}

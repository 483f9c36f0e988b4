import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing helpers (soft keys, sprites, slots, dialogs, fades), board and HUD layout, level
// bookkeeping, time formatting and key handling. Members called here but declared elsewhere
// in the class:
//   static void drawBackground2(Graphics graphics)
//   static void resetFrameFlags()
//   static boolean updateBoard(boolean flag)
//   static void initSprite(int column, int row)
//   static void tryPollNetwork()
public final class GameCanvas extends BaseCanvas
  implements Runnable
{
  private static int timerValue;
  private static int cellHeight;
  private static int counterValue;
  private static int cellWidth;
  private static int offsetValue;
  static byte fontIndex;
  static byte fontStyle;
  private static int[][] cellGrid;
  private static int boardHeight;
  private static int rowCount;
  private static int columnCount;
  private static int areaWidth;
  private static int boardX;
  private static int boardY;
  private static byte menuMode;
  private static byte menuCursor;
  static final int[] valueTable;
  private static int[] indexTable;
  private static int slotCount;
  static boolean boardBusy;
  private static int[][] pathGrid;
  private static boolean layoutFrozen;
  private static boolean blockedInput;
  public static boolean demoMode;
  private static int[][] cellData;
  private static int dropStep;
  private static int[][] animationFrames;
  private static int[] frameIndices;
  private static byte[][] levelData;
  public static boolean isBusy;
  private static int letterSpacing;
  private static Image textImage;
  private static int charWidth;
  private static int selectedIndex;
  static int menuIndex;
  private static int[][][] layerGrids;
  static BitmapFont[] fonts;
  private static int fadeSteps;
  private static int fadeAlpha;
  private static boolean gameRunning;
  private static boolean isLandscape;
  private static int screenHeight;
  private static long[] levelTimes;
  private static int[][] starThresholds;
  static int[] cellFlags;
  private static long bestScore;
  private static int[][] edgeBuffer;
  private static int dateWidth;
  private static int itemPadding;
  private static int cellPad;
  private static int barWidth;
  private static int panelSlack;
  private static int barX;
  private static int slotOffset;
  private static int maxScroll;
  private static int labelOffset;
  private static int lastCursor;
  private static int[] minuteDigits;
  private static int[] colWidths;
  private static int[] idolIds;
  static int pendingAction;
  private static int[] keyHistory;
  static boolean keyHandled;
  private static int[][] cellBuffer;
  private static int[] levelCellCounts;
  private static int levelNumber;
  static int levelCount2;
  public static boolean musicPlaying;
  private static boolean paused;
  public static byte gameState;
  static int bestScore2;
  private static int bonusBase;
  private static int bonusCount2;
  static int buttonHeight;
  static Image[] digitImages;
  private static int buttonWidth;
  private static int hideCount;
  static short[] spriteHeights;
  static short[] spriteWidths;
  private static short[] spriteOffsetX;
  private static short[] spriteOffsetY;
  private static Image[] spriteSheets;
  private static byte[] spriteSheetIndex;
  private static short[] spriteAnchorX;
  private static short[] spriteAnchorY;
  public static String[][] labels2;
  static Thread thread;
  private static long lastTick2;
  private static int highlightedSlot;
  private static int slotCount2;
  private static Image[] slotHighlightImages;
  private static int[] slotHeights;
  private static int slotY;
  private static int[] slotFrameWidths;
  private static int slotWidth;
  static Image[] slotImages;
  private static int[] slotImageHeights;
  private static int slotBaseHeight;
  private static int[] slotWidths;
  private static int slotBaseWidth;
  private static int[] slotPosX;
  private static int[] slotPosY;
  private static int highlightFrame;
  private static int slotShift;
  private static int lastSlot;
  private static int slotEnd;
  private static int slotCenterX;
  private static int slotCenterY;
  static boolean actionPending;
  private static int dialogWidth;
  private static int screenWidth;

  static void drawSoftKeys(Graphics paramGraphics, String paramString, String paramString2, int paramInt)
  {
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
    BitmapFont localb = fonts[fontIndex];
    if (paramString != null)
    {
      // Width is the text plus half a font height of padding on each side.
      int j = localb.stringWidth(paramString) + localb.getHeight();
      if (!drawTiledBar(paramGraphics, 0, 0, screenHeight - buttonHeight, j, buttonHeight))
      {
        paramGraphics.setColor(paramInt);
        paramGraphics.fillRect(0, screenHeight - buttonHeight, j, buttonHeight);
      }
      localb.drawString(paramGraphics, paramString, j >> 1, screenHeight - buttonHeight + (buttonHeight >> 1), 3);
      // The tap area is buttonWidth wide, independent of the drawn width j.
      if (isDragged(0, screenHeight - buttonHeight, buttonWidth, buttonHeight))
      {
        pendingAction = -6;
        actionPending = true;
      }
    }
    if (paramString2 != null)
    {
      int i = localb.stringWidth(paramString2) + localb.getHeight();
      if (!drawTiledBar(paramGraphics, 1, screenWidth - i, screenHeight - buttonHeight, i, buttonHeight))
      {
        paramGraphics.setColor(paramInt);
        paramGraphics.fillRect(screenWidth - i, screenHeight - buttonHeight, i, buttonHeight);
      }
      localb.drawString(paramGraphics, paramString2, screenWidth - (i >> 1), screenHeight - buttonHeight + (buttonHeight >> 1), 3);
      if (isDragged(screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight))
      {
        pendingAction = -7;
        actionPending = true;
      }
    }
  }

  public static void drawSprite(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramInt1 == 0) {
      return;
    }
    if (spriteSheetIndex[paramInt1] < 0) {
      return;
    }
    if (spriteSheets[spriteSheetIndex[paramInt1]] == null) {
      return;
    }
    int i5 = paramGraphics.getClipX();
    int n = paramGraphics.getClipY();
    int k = paramGraphics.getClipWidth();
    int m = paramGraphics.getClipHeight();
    int i = paramInt2 + spriteAnchorX[paramInt1];
    int j = paramInt3 + spriteAnchorY[paramInt1];
    int i4 = spriteWidths[paramInt1];
    int i3 = spriteHeights[paramInt1];
    int i7 = i;
    int i6 = j;
    // Rejects sprites fully off screen; the clip test below handles partial overlap.
    if ((i >= screenWidth) || (j >= screenHeight) || (i + i4 < 0) || (j + i3 < 0)) {
      return;
    }
    // Intersect the sprite rectangle with the current clip
    if (i7 < i5)
    {
      // Example: sprite at x=-5, width 20, clip starting at 0 gives x=0, width 15.
      i4 -= i5 - i7;
      i7 = i5;
    }
    if (i6 < n)
    {
      i3 -= n - i6;
      i6 = n;
    }
    if (i7 + i4 > i5 + k)
    {
      i4 = i5 + k - i7;
    }
    if (i6 + i3 > n + m)
    {
      i3 = n + m - i6;
    }
    if ((i4 > 0) && (i3 > 0))
    {
      paramGraphics.setClip(i7, i6, i4, i3);
      // The whole sheet is drawn offset so that the clip exposes only this sprite's frame. The
      // caller's clip is restored afterwards.
      paramGraphics.drawImage(spriteSheets[spriteSheetIndex[paramInt1]], i - spriteOffsetX[paramInt1], j - spriteOffsetY[paramInt1], 20);
    }
    paramGraphics.setClip(i5, n, k, m);
  }

  private static void drawSlots(Graphics paramGraphics)
  {
    if ((slotImages == null) || (slotCount2 <= 0)) {
      return;
    }
    int i = 0;
    int n = 0;
    if (isLandscape) {
      // The shift moves the slots along x in landscape and along y in portrait.
      i = slotShift;
    } else {
      n = slotShift;
    }
    for (int j = 0; j < slotCount2; j++) {
      // highlightedSlot is 1-based, and 0 means none. The highlighted slot is skipped here and
      // drawn from its frame strip below.
      if (highlightedSlot != j + 1)
      {
        int k = slotPosX[j] + i;
        int m = slotPosY[j] + n;
        paramGraphics.drawImage(slotImages[j], k, m, 33);
      }
    }
    if ((highlightedSlot > 0) && (slotHighlightImages != null))
    {
      int j = highlightedSlot - 1;
      int i2 = 0;
      // Frame offset is highlightFrame times the frame width. Example: frame 2 of width 30 shifts
      // the strip 60 left.
      for (int i1 = 0; i1 < highlightFrame; i1++) {
        i2 += slotFrameWidths[j];
      }
      int i3 = slotPosX[j] - (slotFrameWidths[j] >> 1) + i;
      int i4 = slotPosY[j] - slotHeights[j] + n;
      paramGraphics.setClip(i3, i4, slotFrameWidths[j], slotHeights[j]);
      paramGraphics.drawImage(slotHighlightImages[j], i3 - i2, i4, 20);
    }
    // Resets to the full screen, not to the caller's clip.
    paramGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  static void restartLevel()
  {
    byte b1 = gameState;
    gameState = 12;
    // Paints synchronously with state 12 and then puts the previous state back.
    NET_Lizard.screen.repaintNow();
    gameState = b1;
  }

  private static void drawMenu2(Graphics paramGraphics)
  {
    drawBackground2(paramGraphics);
    int i = dialogWidth;
    int j = Resources.fonts[0].lineSpacing;
    int k = Resources.fonts[0].getHeight();
    int m = k + j;
    // Margin is a quarter of the horizontal slack. Example: screen 240, dialog 200 gives 10 around
    // a panel starting at x=20.
    int n = screenWidth - i >> 2;
    int i2 = 0;
    int i1 = Resources.dialogLines.length;
    for (int i4 = 0; i4 < i1; i4++) {
      i2 += m;
    }
    i2 -= j;
    int i5 = screenWidth - i >> 1;
    // Centred vertically in the area above the soft-key bar.
    int i6 = screenHeight - buttonHeight - i2 >> 1;
    BaseCanvas.drawPanel(paramGraphics, i5 - n, i6 - n, i + (n << 1), i2 + (n << 1));
    int i7 = i6 + (k >> 1);
    for (int i8 = 0; i8 < i1; i8++)
    {
      Resources.fonts[0].drawString(paramGraphics, Resources.dialogLines[i8], i5, i7, 6);
      i7 += m;
    }
    if (isDragged(0, 0, screenWidth, screenHeight))
    {
      // A tap anywhere acts as the '5' key (53).
      pendingAction = 53;
      actionPending = true;
    }
    drawSoftKeys(paramGraphics, labels2[0][2], labels2[0][3], 12380645);
  }

  private static boolean drawTiledBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    // Returning false tells drawSoftKeys to fall back to a plain filled rectangle.
    if ((digitImages == null) || (digitImages[paramInt1] == null)) {
      return false;
    }
    int i = paramGraphics.getClipX();
    int j = paramGraphics.getClipY();
    int k = paramGraphics.getClipWidth();
    int m = paramGraphics.getClipHeight();
    // digitImages[paramInt1] is a strip of three equal parts (left cap, middle, right cap), each a
    // third of buttonWidth wide.
    int i1 = buttonWidth / 3;
    int i2 = paramInt2 + paramInt4;
    int n = paramInt2 + i1;
    int i3 = paramInt2 + paramInt4 - i1;
    // Middle section is tiled, then the left and right caps are drawn
    for (int i5 = n; i5 < i3; i5 += i1) {
      // The last middle tile is clipped so it stops where the right cap begins.
      if (i5 + i1 >= i3) {
        paramGraphics.setClip(i5, paramInt3, i3 - i5, paramInt5);
      } else {
        paramGraphics.setClip(i5, paramInt3, i1, paramInt5);
      }
      // Shifted left by one part so only the middle third of the strip shows through the clip.
      paramGraphics.drawImage(digitImages[paramInt1], i5 - i1, paramInt3, 20);
    }
    paramGraphics.setClip(paramInt2, paramInt3, i1, paramInt5);
    paramGraphics.drawImage(digitImages[paramInt1], paramInt2, paramInt3, 20);
    paramGraphics.setClip(i2 - i1, paramInt3, i1, paramInt5);
    // Shifted left by two parts so the right-cap third lands in the last tile-width of the bar.
    // Example: x=0, width 100, buttonWidth 60 gives parts of 20, middle tiles at 20, 40 and 60,
    // right cap at 80.
    paramGraphics.drawImage(digitImages[paramInt1], i2 - i1 - (i1 << 1), paramInt3, 20);
    paramGraphics.setClip(i, j, k, m);
    return true;
  }

  static void drawFade(Graphics paramGraphics)
  {
    // Alpha 7 or less is skipped.
    if (fadeAlpha > 7) {
      fillRectClipped(paramGraphics, 0, 0, screenWidth, screenHeight, 0xFFFFFF, fadeAlpha);
    }
    if ((fadeSteps > 0) && (fadeAlpha > 0))
    {
      // A step runs from 255 down by 30 per call: 9 calls to go negative (255 to 15, then -15).
      // The alpha then reloads to 255 for the next step, and the last step ends at 0.
      fadeAlpha -= 30;
      if (fadeAlpha < 0)
      {
        fadeAlpha = 255;
        fadeSteps -= 1;
        if (fadeSteps <= 0)
        {
          fadeSteps = 0;
          fadeAlpha = 0;
        }
      }
    }
  }

  static void fillRectClipped(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    // Only demo mode blends with alpha; otherwise the rectangle is filled opaque and paramInt6 has
    // no effect.
    if (demoMode)
    {
      BaseCanvas.fillAlphaRect(paramGraphics, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6);
      return;
    }
    int i = paramGraphics.getClipX();
    int j = paramGraphics.getClipY();
    int k = paramGraphics.getClipWidth();
    int m = paramGraphics.getClipHeight();
    paramGraphics.setColor(paramInt5);
    paramGraphics.setClip(paramInt1, paramInt2, paramInt3, paramInt4);
    paramGraphics.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);
    paramGraphics.setClip(i, j, k, m);
  }

  private static void resumeGame()
  {
    musicPlaying = false;
    gameRunning = true;
    KeyRouter.resume();
  }

  private static void startNewGame2()
  {
    setFade(1);
    HighScoreScreen.layoutScreen(0, screenHeight);
    HighScoreScreen.download(null);
    resetFrameFlags();
    pendingAction = 0;
  }

  public final void showAndStart()
  {
    // The thread starts after the canvas is shown; Thread.start throws if called a second time.
    Display.getDisplay(NET_Lizard.instance).setCurrent(this);
    thread.start();
  }

  private static int getTotalStars()
  {
    int i = 0;
    for (int j = 0; j < levelCount2; j++) {
      i += getStars(j);
    }
    return i;
  }

  private static int countTracks(String paramString)
  {
    int i = 0;
    // Counts consecutively numbered tracks in any of the four formats and stops at the first
    // missing number.
    while ((Resources.loader.getResourceSize(paramString + i + ".mid") > 0) || (Resources.loader.getResourceSize(paramString + i + ".amr") > 0) || (Resources.loader.getResourceSize(paramString + i + ".mp3") > 0) || (Resources.loader.getResourceSize(paramString + i + ".wav") > 0)) {
      i++;
    }
    return i;
  }

  static int getValue(int paramInt)
  {
    int i = 0;
    switch (paramInt)
    {
    case 31: 
      // Ids 31 to 35 return the current frame of animations 0 to 4; any other id gives 0.
      i = animationFrames[0][frameIndices[0]];
      break;
    case 32: 
      i = animationFrames[1][frameIndices[1]];
      break;
    case 33: 
      i = animationFrames[2][frameIndices[2]];
      break;
    case 34: 
      i = animationFrames[3][frameIndices[3]];
      break;
    case 35: 
      i = animationFrames[4][frameIndices[4]];
    }
    return i;
  }

  private static int measureText(String paramString)
  {
    if (paramString == null) {
      return 0;
    }
    int i = paramString.length();
    if (i <= 0) {
      return 0;
    }
    int j = 0;
    for (int k = 0; k < i; k++) {
      // Fixed-width bitmap text: n * (charWidth + letterSpacing) minus one spacing. Example:
      // "00:00" at width 8, spacing 1 is 44.
      j += charWidth + letterSpacing;
    }
    return j - letterSpacing;
  }

  static int getLevelPosition()
  {
    int i = selectedIndex;
    int j = getLevelIndex();
    for (int k = 0; k < j; k++) {
      i -= idolIds[k];
    }
    // Position inside the group, clamped to its last entry. Example above: 2.
    if (i >= idolIds[j]) {
      i = idolIds[j] - 1;
    }
    return i;
  }

  static int getLevelIndex()
  {
    // idolIds holds the size of each group. Example {5,5,5}: selectedIndex 7 falls in group 1.
    // Indexes past the end clamp to the last group.
    int i = selectedIndex + 1;
    for (int j = 0; j < idolIds.length; j++)
    {
      if (i <= idolIds[j]) {
        return j;
      }
      i -= idolIds[j];
    }
    return idolIds.length - 1;
  }

  static int getLevelDuration(int paramInt)
  {
    return idolIds[paramInt];
  }

  private static int getStars(int paramInt)
  {
    // Thresholds are checked highest first, so each row needs three ascending entries.
    if (cellFlags[paramInt] >= starThresholds[paramInt][2]) {
      return 3;
    }
    if (cellFlags[paramInt] >= starThresholds[paramInt][1]) {
      return 2;
    }
    if (cellFlags[paramInt] >= starThresholds[paramInt][0]) {
      return 1;
    }
    return 0;
  }

  private static int[] randomCell()
  {
    int i = Resources.random(0, columnCount - 1);
    int j = Resources.random(0, rowCount - 1);
    return new int[] { i, j };
  }

  private static int totalDuration()
  {
    int i = 0;
    for (int j = 0; j < bonusCount2; j++) {
      i += idolIds[j];
    }
    return i + bonusBase;
  }

  // Formats milliseconds as mm:ss
  private static String formatTime(long paramLong)
  {
    // Hours are dropped: 3725000 ms gives "02:05". The digits go through shared static arrays,
    // which need at least 2 entries each.
    int i = (int)(paramLong / 1000L);
    int j = i % 60;
    int k = i - j;
    k %= 3600;
    int m = k / 60;
    minuteDigits[1] = (m % 10);
    minuteDigits[0] = (m / 10);
    colWidths[1] = (j % 10);
    colWidths[0] = (j / 10);
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(minuteDigits[0]);
    localStringBuffer.append(minuteDigits[1]);
    localStringBuffer.append(":");
    localStringBuffer.append(colWidths[0]);
    localStringBuffer.append(colWidths[1]);
    return localStringBuffer.toString();
  }

  public final void hideNotify()
  {
    paused = true;
    hideCount = 1;
    Cleanup.release();
    // Automatic pause applies only while a game runs, input is not blocked, the state is not 14
    // and KeyRouter is closed.
    if ((gameRunning) && (!blockedInput) && (gameState != 14))
    {
      lastTick2 = 0L;
      if (!KeyRouter.isOpen())
      {
        isBusy = true;
        gameRunning = false;
      }
    }
  }

  static final String emptyString()
  {
    return "";
  }

  static final int getScore()
  {
    return bestScore2;
  }

  private static void resetCells()
  {
    cellData = null;
    for (int i = 0; i < rowCount; i++) {
      for (int j = 0; j < columnCount; j++) {
        initSprite(j, i);
      }
    }
  }

  private static void layoutHud(boolean paramBoolean)
  {
    int i = Resources.fonts[0].getHeight();
    if (!paramBoolean)
    {
      // First pass, before the board size is known: cellPad is the taller HUD sprite plus a
      // quarter of the font height above and below. Example: font 16, sprite 20 gives 28.
      slotOffset = 0;
      short j = spriteHeights[8];
      if ((!isLandscape) && (j < spriteHeights[6])) {
        j = spriteHeights[6];
      }
      itemPadding = (i >> 2);
      cellPad = (j + (itemPadding << 1));
      return;
    }
    barX = boardX;
    panelSlack = areaWidth;
    String str = levelNumber + "/" + levelNumber;
    if (textImage != null) {
      dateWidth = measureText(str);
    } else {
      dateWidth = Resources.fonts[0].stringWidth(str);
    }
    short s = spriteWidths[3];
    if (s <= 0) {
      s = 3;
    }
    // Bar width is what remains after sprite 3 (3 if it has no width) and the "n/n" text.
    barWidth = (panelSlack - s - dateWidth);
    if (isLandscape)
    {
      barWidth = panelSlack;
      barX = screenWidth - barWidth >> 1;
    }
  }

  private static void prepareLevel()
  {
    if (layoutFrozen) {
      return;
    }
    // Four buffer rows per cell of the selected level.
    cellBuffer = new int[levelCellCounts[selectedIndex] << 2][5];
    bestScore = levelTimes[selectedIndex];
    slotCount2 = getLevelIndex();
    // The slot count is the group index, plus one from the third position of a group on, capped at
    // slotCount.
    if (getLevelPosition() + 1 >= 3) {
      slotCount2 += 1;
    }
    if (slotCount2 > slotCount) {
      slotCount2 = slotCount;
    }
  }

  private static void layoutBoard()
  {
    layoutHud(false);
    columnCount = 7;
    rowCount = 7;
    areaWidth = (columnCount * cellWidth);
    boardHeight = (rowCount * cellHeight);
    boardX = (screenWidth - areaWidth >> 1);
    boardY = (0 + cellPad);
    if (isLandscape)
    {
      boardY = (screenHeight - boardHeight - 1);
      int i = 0;
      int j = i + cellPad;
      // Shrink the top padding when the HUD does not fit above the board
      if (j + 1 > boardY - 1)
      {
        // Space left after the sprite height is split evenly into new top and bottom padding; if
        // none is left, cellPad is squeezed to the space available.
        int k = boardY - 1 - (cellPad - (itemPadding << 1));
        if (k > 0)
        {
          int m = k >> 1;
          cellPad -= (itemPadding << 1);
          itemPadding = m;
          cellPad += (itemPadding << 1);
        }
        else
        {
          cellPad = (boardY - 3);
        }
      }
    }
    layoutHud(true);
    cellGrid = new int[rowCount][columnCount];
    int i1 = 0;
    for (int n = 0; n < rowCount; n++) {
      for (int i2 = 0; i2 < columnCount; i2++) {
        // Cells are numbered row-major: row 2, column 3 on the 7-wide board is 17.
        cellGrid[n][i2] = (i1++);
      }
    }
    // 2 * (columns - 1) * rows entries: 84 for 7x7.
    edgeBuffer = new int[(columnCount - 1) * rowCount << 1][8];
  }

  private static void shuffleBoard()
  {
    // Run board updates until updateBoard reports nothing left to do before the cells are placed
    // for the entry animation.
    do
    {
    } while (updateBoard(false));
    for (int j = 0; j < rowCount; j++) {
      for (int k = 0; k < columnCount; k++)
      {
        int m = cellGrid[j][k];
        // Lift every cell one board height (fixed point) so it starts above the board.
        cellData[m][4] -= Resources.toFixed(boardHeight);
      }
    }
    int n = 0;
    int j = 0;
    int i1;
    // Pick one of the entry animations for the cells
    switch (i1 = Resources.random(0, 6))
    {
    case 0: 
      // Cell field 5 is the start delay; each successive row or column waits dropStep longer. Case
      // 0 goes rows bottom to top, case 1 columns left to right, case 2 columns right to left.
      for (int k = rowCount - 1; k >= 0; k--)
      {
        for (int i3 = 0; i3 < columnCount; i3++)
        {
          int i4 = cellGrid[k][i3];
          cellData[i4][5] = j;
        }
        j += dropStep;
      }
      break;
    case 1: 
      for (int i3 = 0; i3 < columnCount; i3++)
      {
        for (int k = rowCount - 1; k >= 0; k--)
        {
          int i4 = cellGrid[k][i3];
          cellData[i4][5] = j;
        }
        j += dropStep;
      }
      break;
    case 2: 
      for (int i3 = columnCount - 1; i3 >= 0; i3--)
      {
        for (int k = rowCount - 1; k >= 0; k--)
        {
          int i4 = cellGrid[k][i3];
          cellData[i4][5] = j;
        }
        j += dropStep;
      }
      break;
    case 3: 
      for (int k = rowCount - 1; k >= 0; k--)
      {
        for (int i3 = 0; i3 < columnCount; i3++)
        {
          int i4 = cellGrid[k][i3];
          cellData[i4][5] = j;
          // Cases 3 to 5 slide rows in sideways; field 4 is zeroed, discarding the upward lift.
          cellData[i4][3] = (-Resources.toFixed(areaWidth));
          cellData[i4][4] = 0;
        }
        j += dropStep;
      }
      break;
    case 4: 
      for (int k = rowCount - 1; k >= 0; k--)
      {
        for (int i3 = 0; i3 < columnCount; i3++)
        {
          int i4 = cellGrid[k][i3];
          cellData[i4][5] = j;
          cellData[i4][3] = Resources.toFixed(areaWidth);
          cellData[i4][4] = 0;
        }
        j += dropStep;
      }
      break;
    case 5: 
      for (int k = rowCount - 1; k >= 0; k--)
      {
        // n becomes 1 on the bottom row, so that row enters from the left and the rows above
        // alternate sides.
        n++;
        if (n >= 2) {
          n = 0;
        }
        for (int i3 = 0; i3 < columnCount; i3++)
        {
          int i4 = cellGrid[k][i3];
          cellData[i4][5] = j;
          if (n == 0) {
            cellData[i4][3] = Resources.toFixed(areaWidth);
          } else {
            cellData[i4][3] = (-Resources.toFixed(areaWidth));
          }
          cellData[i4][4] = 0;
        }
        j += dropStep;
      }
      break;
    case 6: 
      for (int k = rowCount - 1; k >= 0; k--) {
        for (int i3 = 0; i3 < columnCount; i3++)
        {
          int i4 = cellGrid[k][i3];
          // Case 6 scatters cells randomly within a board size, with no staggered delay set.
          cellData[i4][3] = Resources.toFixed(Resources.random(-areaWidth, areaWidth));
          cellData[i4][4] = Resources.toFixed(Resources.random(-boardHeight, boardHeight));
        }
      }
    }
  }

  private static void layoutSlots()
  {
    if (isLandscape)
    {
      int i = boardX + areaWidth;
      int j = screenWidth - i;
      int k = 0;
      int m;
      if (slotHighlightImages != null) {
        m = slotWidth;
      } else {
        m = slotBaseWidth;
      }
      int n = j - m;
      int i1 = n >> 1;
      slotCenterX = (i + i1 + (m >> 1));
      // slotShift starts at margin plus strip size, which pushes the slots past the screen edge.
      // Example portrait: height 320, board ending at 280, slot height 30 gives margin 5,
      // slotCenterY 315, shift 35.
      slotShift = (slotEnd = i1 + m);
      lastSlot = -1;
    }
    else
    {
      int i = boardY + boardHeight;
      int j = screenHeight - i;
      int k = 0;
      int m;
      if (slotHighlightImages != null) {
        m = slotY;
      } else {
        m = slotBaseHeight;
      }
      int n = j - m;
      int i1 = n >> 1;
      slotCenterY = (screenHeight - i1);
      slotShift = (slotEnd = i1 + m);
      lastSlot = -1;
    }
    if (textImage != null) {
      maxScroll = measureText("00:00");
    } else {
      maxScroll = Resources.fonts[0].stringWidth("00:00");
    }
    // Reserved width is the widest of the "00:00" time text and sprites 4 and 5. In portrait it is
    // kept free on both sides of the slots.
    if (maxScroll < spriteWidths[5]) {
      maxScroll = spriteWidths[5];
    }
    if (maxScroll < spriteWidths[4]) {
      maxScroll = spriteWidths[4];
    }
    labelOffset = maxScroll;
    lastCursor = -1;
    // Arrays are sized for slotCount even though only slotCount2 entries are laid out.
    slotPosX = new int[slotCount];
    slotPosY = new int[slotCount];
    if (slotCount2 <= 0) {
      return;
    }
    if (isLandscape)
    {
      int i = screenHeight;
      int j = 0;
      for (int k = 0; k < slotCount2; k++) {
        j += slotImageHeights[k];
      }
      // Equal gaps: free space split into count + 1 parts. Example: 160 free, two slots of 40
      // gives gaps of 26.
      int m = (i - j) / (slotCount2 + 1);
      int i1 = slotCenterX;
      int i2 = m;
      for (int k = 0; k < slotCount2; k++)
      {
        // Y is the slot's bottom edge, since drawSlots anchors slot images bottom-centre (33).
        slotPosY[k] = (i2 + slotImageHeights[k]);
        slotPosX[k] = i1;
        i2 += m + slotImageHeights[k];
      }
    }
    else
    {
      int i = screenWidth - (maxScroll << 1);
      int j = 0;
      for (int k = 0; k < slotCount2; k++) {
        j += slotWidths[k];
      }
      int i2 = (i - j) / (slotCount2 + 1);
      int i1 = maxScroll + i2;
      int i3 = slotCenterY;
      for (int k = 0; k < slotCount2; k++)
      {
        slotPosX[k] = (i1 + (slotWidths[k] >> 1));
        slotPosY[k] = i3;
        i1 += i2 + slotWidths[k];
      }
    }
  }

  private static void setFade(int paramInt)
  {
    // A fade runs only in demo mode: one step starting fully opaque.
    if (demoMode)
    {
      fadeSteps = 1;
      fadeAlpha = 255;
    }
    else
    {
      fadeSteps = 0;
      fadeAlpha = 0;
    }
  }

  protected final void keyPressed(int paramInt)
  {
    int k = paramInt;
    int i = k;
    tryPollNetwork();
    // KeyRouter and then HighScoreScreen get the key first; if either consumes it, no pending
    // action is recorded.
    if (KeyRouter.handleKey(i)) {
      return;
    }
    if (HighScoreScreen.startAction(i)) {
      return;
    }
    switch (gameState)
    {
    case 10: 
      long l;
      if ((l = System.currentTimeMillis()) > 1000L) {
        // Sliding window: drop the oldest key, append the newest at the end.
        for (k = 0; k < keyHistory.length - 1; k++) {
          keyHistory[k] = keyHistory[(k + 1)];
        }
        keyHistory[(keyHistory.length - 1)] = i;
      }
      // Key sequence '#' followed by a digit code selects a cheat, confirmed with '5'
      Resources.cheatState = 0;
      // Only history slot 1 selects the cheat: once it holds '2', '7', '8' or '9' the state
      // becomes 10 to 13 and slots 2 and 3 are no longer checked, so any keys may fill them. '2'
      // maps to cheat 0, '7' to 1, '8' to 2, '9' to 3.
      for (k = 0; k < keyHistory.length; k++) {
        switch (k)
        {
        case 0: 
          if (keyHistory[k] == 35) {
            Resources.cheatState = 1;
          }
          break;
        case 1: 
        case 2: 
        case 3: 
          if (Resources.cheatState == 1) {
            switch (keyHistory[k])
            {
            case 50: 
              Resources.cheatState = 10;
              break;
            case 55: 
              Resources.cheatState = 11;
              break;
            case 56: 
              Resources.cheatState = 12;
              break;
            case 57: 
              Resources.cheatState = 13;
              break;
            default: 
              Resources.cheatState = 0;
            }
          }
          break;
        case 4: 
          // This slot checks the key just pressed (53 is the '5' key), not keyHistory[4], so the
          // sequence only lines up when keyHistory has length 5.
          if ((Resources.cheatState >= 10) && (i == 53)) {
            Resources.cheats[(Resources.cheatState - 10)] = true;Resources.cheatState = 0;
          }
          break;
        }
      }
      break;
    }
    // Every key not consumed above ends up here, including the ones fed to the cheat history, for
    // the game loop to pick up.
    pendingAction = i;
    keyHandled = false;
  }
}

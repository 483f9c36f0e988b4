import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the board, HUD, level summary and menu. Its draw methods also hit-test pointer input,
 * so taps are resolved against the positions drawn in the same frame. All state is static.
 */
public final class GameCanvas extends BaseCanvas implements Runnable
{
    private static int cellHeight;
    private static int cursorArmHeight;
    private static int cellWidth;
    private static int cursorArmWidth;
    static byte fontIndex;
    static byte altFontIndex;
    private static int[][] gridData;
    private static int boardHeight;
    private static int rowCount;
    private static int columnCount;
    private static int areaWidth;
    private static int boardX;
    private static int boardY;
    private static byte gameMode;
    private static byte gameSubMode;
    private static byte levelType;
    private static int[] counterTable;
    private static int[] thresholdTable;
    private static int[] bonusTable;
    private static int menuPartCount;
    static Image leftSoftkeyImage;
    private static boolean timeBarEnabled;
    private static boolean cursorActive;
    static boolean swapInProgress;
    private static boolean hintActive;
    private static boolean overlayShown;
    static boolean boardBusy;
    private static boolean loaded;
    static boolean summaryHidden;
    private static boolean wireframeGrid;
    private static boolean barAnimating;
    private static boolean levelFinished;
    static boolean dialogShown;
    static boolean bonusShown;
    private static boolean leftSoftkeyVisible;
    static boolean tutorialShown;
    private static boolean lastPartVisible;
    public static boolean dimBackground;
    private static boolean effectActive;
    private static int[][] gems;
    private static int cursorFrame;
    private static int hintIndex;
    private static int menuAnimFrame;
    private static int barSteps;
    private static int rightSoftkeyBlink;
    private static int timeIconBlink;
    private static int effectAlpha;
    private static int barImageFrame;
    private static int bounceTick;
    public static boolean paused;
    private static int hudBottomSpace;
    private static int levelIndex;
    private static Image[] cursorImages;
    private static int cursorColumn;
    private static int cursorX;
    private static int cursorRow;
    private static int cursorY;
    private static int hudMargin;
    private static int effectOrder;
    private static int scoreIconSprite;
    private static int timeIconSprite;
    static BitmapFont[] dialogFonts;
    static Image bgImage;
    private static boolean landscape;
    private static int screenHeight;
    private static int collected;
    private static int[] levelTargets;
    private static long[] levelTimes;
    private static int score;
    private static long timeLeft;
    private static int[][] hintMoves;
    private static int hintDelay;
    private static int progressWidth;
    private static int topBarHeight;
    private static int timeBarFill;
    private static int timeBarWidth;
    private static int topBarWidth;
    private static int timeBarX;
    private static int progressFlash;
    private static int hudSlide;
    private static int menuPartIndex;
    private static int[] stageSizes;
    private static Image[] footerImages;
    private static int footerOffset;
    private static int menuHeight;
    private static Image[] menuParts;
    private static Image[] menuAnimImages;
    private static int menuPartGap;
    private static int fadeAlpha;
    private static int barImageHeight;
    private static Image barImage;
    private static int barImageFrameWidth;
    private static boolean cursorHidden;
    static int pendingKey;
    private static int[][] particles;
    private static int progressBlink;
    private static int loadingFrame;
    private static int borderWidth;
    static byte difficulty;
    private static int scoreStep;
    private static Image[] barParts;
    private static int panelPadding;
    private static int panelHeight;
    private static int panelLineHeight;
    private static int panelWidth;
    private static int shownScore;
    static int headerHeight;
    private static int[] gemOrder;
    static short[] spriteHeights;
    static short[] spriteWidths;
    private static Image[] spriteImages;
    private static byte[] spriteImageIndex;
    public static String[][] texts;
    private static long nextTickDelay;
    static long nextTickTime;
    static boolean exitRequested;
    static boolean actionPending;
    private static int screenWidth;
    private static int centerX;
    private static int barStepWidth;
    private static int dragOriginX;
    static int pointerX;
    static int dragOriginY;
    static int pointerY;

    private static void drawSprites(Graphics graphics)
    {
        if (particles == null)
        {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < particles.length; index++)
        {
            int[] particle = particles[index];
            // Type 0 marks an unused slot. Type 1 draws sprite 41, and each sprite is centred on
            // its position.
            if (particle[0] != 0)
            {
                int x = particle[1] + Common.toPixels(particle[3]);
                int y = particle[2] + Common.toPixels(particle[4]);
                int sprite = 41 + particle[0] - 1;
                drawSprite(graphics, sprite, x - (spriteWidths[sprite] >> 1), y - (spriteHeights[sprite] >> 1));
            }
        }
    }

    static void drawBackground(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A flat fill first, so the screen is covered even when bgImage is missing or smaller.
        graphics.setColor(14084);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (bgImage != null)
        {
            graphics.drawImage(bgImage, 0, 0, 20);
        }
    }

    static void drawBoard(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        int effectColor = 2175757;
        // a positive order draws the effect below the grid, a negative one above it
        if (effectActive && effectOrder > 0)
        {
            fillAlpha(graphics, boardX, boardY, areaWidth, boardHeight, effectColor, effectAlpha);
        }
        // The grid is drawn only when no effect runs or the order is negative. A positive order
        // shows the fill instead of the grid, and an active effect with order 0 draws neither.
        if (!effectActive || effectOrder < 0)
        {
            if (wireframeGrid)
            {
                fillAlpha(graphics, boardX, boardY, areaWidth, boardHeight, 2175757, 224);
            }
            int row = 0;
            int cellY = boardY;
            while (row < rowCount)
            {
                int column = 0;
                int cellX = boardX;
                while (column < columnCount)
                {
                    if (wireframeGrid)
                    {
                        graphics.setColor(3756318);
                        graphics.drawRect(cellX, cellY, cellWidth - 1, cellHeight - 1);
                    }
                    else if (spriteImages[spriteImageIndex[1]] == null)
                    {
                        graphics.setColor(3756318);
                        graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
                        graphics.setColor(2175757);
                        graphics.fillRect(cellX + 1, cellY + 1, cellWidth - 2, cellHeight - 2);
                    }
                    else
                    {
                        drawSprite(graphics, 1, cellX, cellY);
                    }
                    // Taps are accepted only when no pause, dialog, summary, tutorial, bonus, swap
                    // or busy board blocks input. The same flag set gates the swipe and the cursor
                    // below.
                    if (!paused && !dialogShown && !levelFinished && !tutorialShown && !bonusShown && !swapInProgress
                            && !boardBusy && pressedIn(cellX, cellY, cellWidth, cellHeight))
                    {
                        actionPending = true;
                        if (cursorActive)
                        {
                            // tapping a neighbour of the selected cell swaps the two
                            boolean swapped = false;
                            // At most one of these four tests can match, since each needs a
                            // different neighbour. A diagonal cell, a distant cell or the selected
                            // cell itself only moves the selection.
                            if (column - 1 == cursorColumn && row == cursorRow)
                            {
                                swapWith(-1, 0);
                                swapped = true;
                            }
                            if (column + 1 == cursorColumn && row == cursorRow)
                            {
                                swapWith(1, 0);
                                swapped = true;
                            }
                            if (column == cursorColumn && row - 1 == cursorRow)
                            {
                                swapWith(0, -1);
                                swapped = true;
                            }
                            if (column == cursorColumn && row + 1 == cursorRow)
                            {
                                swapWith(0, 1);
                                swapped = true;
                            }
                            if (!swapped)
                            {
                                cursorColumn = column;
                                cursorRow = row;
                            }
                        }
                        else
                        {
                            cursorActive = true;
                            cursorColumn = column;
                            cursorRow = row;
                        }
                    }
                    column++;
                    cellX += cellWidth;
                }
                row++;
                cellY += cellHeight;
            }
        }
        if (effectActive && effectOrder < 0)
        {
            fillAlpha(graphics, boardX, boardY, areaWidth, boardHeight, effectColor, effectAlpha);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16766720);
        graphics.drawRect(boardX - 1, boardY - 1, areaWidth + 1, boardHeight + 1);
        // swipe over the board swaps the selected gem
        if (!paused && !dialogShown && !levelFinished && !tutorialShown && !bonusShown && !swapInProgress && !boardBusy
                && cursorActive && draggedIn(boardX, boardY, areaWidth, boardHeight))
        {
            // The deltas are origin minus pointer, so a positive deltaX means the pointer moved
            // left and swaps with the cell at -1.
            int deltaX = dragOriginX - pointerX;
            int deltaY = dragOriginY - pointerY;
            // Only the dominant axis counts, and the drag must pass a full cell size before any
            // swap.
            if (Common.abs(deltaX) > Common.abs(deltaY))
            {
                if (deltaX > 0 && deltaX > cellWidth && cursorColumn < columnCount)
                {
                    swapWith(-1, 0);
                }
                if (deltaX < 0 && deltaX < -cellWidth && cursorColumn > 0)
                {
                    swapWith(1, 0);
                }
            }
            else
            {
                if (deltaY > 0 && deltaY > cellHeight && cursorRow < rowCount)
                {
                    swapWith(0, -1);
                }
                if (deltaY < 0 && deltaY < -cellHeight && cursorRow > 0)
                {
                    swapWith(0, 1);
                }
            }
        }
        if (hintActive && hintDelay == 0)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(65280);
            int[] hint = hintMoves[hintIndex];
            graphics.fillRect(hint[4], hint[5], cellWidth, cellHeight);
            graphics.fillRect(hint[6], hint[7], cellWidth, cellHeight);
        }
        if (!effectActive)
        {
            // Clipping to the board hides any part of a gem positioned outside it.
            graphics.setClip(boardX, boardY, areaWidth, boardHeight);
            // Gems are drawn in gemOrder sequence, and every entry must be a valid index into
            // gems.
            int count = gemOrder.length;
            for (int index = 0; index < count; index++)
            {
                int gemIndex = gemOrder[index];
                int[] gem = gems[gemIndex];
                int x = gem[1] + Common.toPixels(gem[3]);
                int y = gem[2] + Common.toPixels(gem[4]);
                // Gem type 1 maps to sprite 13, or to sprite 22 when gem[6] is set. Type 0 is
                // skipped below.
                int sprite = gem[0] - 1;
                if (gem[6] != 0)
                {
                    sprite += 22;
                }
                else
                {
                    sprite += 13;
                }
                // A gem[7] value of 31 hides the base sprite, but its overlay is still drawn.
                if (gem[0] != 0 && gem[7] != 31)
                {
                    drawSprite(graphics, sprite, x - (spriteWidths[sprite] >> 1), y - (spriteHeights[sprite] >> 1));
                }
                if (gem[7] != 0)
                {
                    int overlay = specialSprite(gem[7]);
                    // Overlay 34 is lifted 2 px at difficulty 0 and 3 px at difficulty 3.
                    if (gem[7] == 34)
                    {
                        switch (difficulty)
                        {
                            case 0:
                                y -= 2;
                                break;
                            case 3:
                                y -= 3;
                                break;
                            default:
                                break;
                        }
                    }
                    drawSprite(graphics, overlay, x - (spriteWidths[overlay] >> 1), y - (spriteHeights[overlay] >> 1));
                }
                if (gem[8] != 0)
                {
                    // For example, gem[9] = 50 and gem[8] = 2 select sprite 51.
                    int mark = gem[9] + gem[8] - 1;
                    drawSprite(graphics, mark, x - (spriteWidths[mark] >> 1), y - (spriteHeights[mark] >> 1));
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if (!cursorHidden && (!paused && !dialogShown && !levelFinished && !tutorialShown && !bonusShown
                && !swapInProgress && !boardBusy))
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int inset = 0;
            // Once a cell is selected the inset stays 0. Otherwise cursorFrame moves the cursor
            // and, when images exist, indexes cursorImages, so it must stay below that array's
            // length.
            if (!cursorActive)
            {
                inset = cursorFrame;
            }
            if (cursorImages != null)
            {
                // Anchor 3 (HCENTER|VCENTER) centres the image on the cursor cell.
                graphics.drawImage(cursorImages[inset], cursorX + (cellWidth >> 1), cursorY + (cellHeight >> 1), 3);
            }
            else
            {
                // corner brackets around the cursor cell
                graphics.setColor(16768512);
                graphics.fillRect(cursorX + inset, cursorY + inset, cursorArmWidth, 2);
                graphics.fillRect(cursorX + inset, cursorY + inset, 2, cursorArmHeight);
                graphics.fillRect(cursorX + cellWidth - cursorArmWidth - inset, cursorY + inset, cursorArmWidth, 2);
                graphics.fillRect(cursorX + cellWidth - 2 - inset, cursorY + inset, 2, cursorArmHeight);
                graphics.fillRect(cursorX + inset, cursorY + cellHeight - 2 - inset, cursorArmWidth, 2);
                graphics.fillRect(cursorX + inset, cursorY + cellHeight - cursorArmHeight - inset, 2, cursorArmHeight);
                graphics.fillRect(cursorX + cellWidth - cursorArmWidth - inset, cursorY + cellHeight - 2 - inset,
                        cursorArmWidth, 2);
                graphics.fillRect(cursorX + cellWidth - 2 - inset, cursorY + cellHeight - cursorArmHeight - inset, 2,
                        cursorArmHeight);
                // A 1-pixel black line runs inside each 2-pixel arm.
                graphics.setColor(0);
                graphics.fillRect(cursorX + inset + 1, cursorY + inset + 1, cursorArmWidth - 1, 1);
                graphics.fillRect(cursorX + inset + 1, cursorY + inset + 1, 1, cursorArmHeight - 1);
                graphics.fillRect(cursorX + cellWidth - cursorArmWidth - inset, cursorY + inset + 1, cursorArmWidth - 1,
                        1);
                graphics.fillRect(cursorX + cellWidth - 2 - inset, cursorY + inset + 1, 1, cursorArmHeight - 1);
                graphics.fillRect(cursorX + inset + 1, cursorY + cellHeight - 2 - inset, cursorArmWidth - 1, 1);
                graphics.fillRect(cursorX + inset + 1, cursorY + cellHeight - cursorArmHeight - inset, 1,
                        cursorArmHeight - 1);
                graphics.fillRect(cursorX + cellWidth - cursorArmWidth - inset, cursorY + cellHeight - 2 - inset,
                        cursorArmWidth - 1, 1);
                graphics.fillRect(cursorX + cellWidth - 2 - inset, cursorY + cellHeight - cursorArmHeight - inset, 1,
                        cursorArmHeight - 1);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int panelColor = 2507280;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(panelColor);
        // Centres the bar vertically in the top bar.
        int barY = (topBarHeight - spriteHeights[2]) >> 1;
        graphics.fillRect(timeBarX, barY, timeBarWidth, spriteHeights[2]);
        // Sprites 8 and 9 cap the bar's left and right ends.
        drawSprite(graphics, 8, timeBarX, barY);
        drawSprite(graphics, 9, timeBarX + timeBarWidth - spriteWidths[9], barY);
        graphics.setColor(16766720);
        graphics.drawRect(timeBarX - 1, barY - 1, timeBarWidth + 1, spriteHeights[2] + 1);
        // While the level runs, or when the time bar is off, the bar shows timeBarFill. After the
        // level ends it only shows the drain animation.
        if (!levelFinished || !timeBarEnabled)
        {
            graphics.setClip(timeBarX, barY, timeBarFill, spriteHeights[2]);
            short tileWidth = spriteWidths[2];
            // The loop goes one tile past the fill so the last partial tile still reaches the clip
            // edge.
            for (int tileX = timeBarX; tileX < timeBarX + timeBarFill + tileWidth; tileX += tileWidth)
            {
                drawSprite(graphics, 2, tileX, barY);
            }
        }
        else if (barAnimating)
        {
            short barHeight = spriteHeights[2];
            // One step drains per frame. On reaching 0 the animation stops and the next tick is
            // scheduled a full nextTickDelay from now.
            if (barSteps > 0)
            {
                barSteps--;
            }
            if (barSteps == 0)
            {
                barAnimating = false;
                barSteps = 0;
                nextTickTime = System.currentTimeMillis() + nextTickDelay;
            }
            int fillWidth = 0;
            // fillWidth = barSteps * barStepWidth; for example, 5 steps of 4 px give 20 px.
            for (int step = 0; step < barSteps; step++)
            {
                fillWidth += barStepWidth;
            }
            graphics.setClip(timeBarX, barY, fillWidth, barHeight);
            for (int partX = timeBarX; partX < timeBarX + fillWidth; partX += barParts[0].getWidth())
            {
                graphics.drawImage(barParts[0], partX, barY, 20);
            }
            int endX = timeBarX + fillWidth;
            graphics.setClip(timeBarX, barY, timeBarWidth, barHeight);
            // The end piece sits just past the fill, clipped to the bar.
            graphics.drawImage(barParts[1], endX, barY, 20);
            if (barImage != null)
            {
                int imageX = endX + barParts[1].getWidth();
                // The frame overlaps the end piece by 3 px.
                imageX -= 3;
                int frameOffset = 0;
                // barImage is a horizontal strip of frames. Drawing it frameOffset to the left
                // under a one-frame clip shows a single frame; for example, frame 2 at width 16
                // shifts it 32 px.
                for (int frame = 0; frame < barImageFrame; frame++)
                {
                    frameOffset += barImageFrameWidth;
                }
                int visibleWidth = barImageFrameWidth;
                // The frame is trimmed at the bar's right end and skipped once nothing of it
                // remains.
                if (imageX + visibleWidth > timeBarX + timeBarWidth)
                {
                    visibleWidth = timeBarX + timeBarWidth - imageX;
                }
                if (visibleWidth > 0)
                {
                    graphics.setClip(imageX, 0, visibleWidth, screenHeight);
                    graphics.drawImage(barImage, imageX - frameOffset,
                            barY + (barHeight >> 1) - (barImageHeight >> 1), 20);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!landscape)
        {
            graphics.setColor(panelColor);
            short boxHeight = spriteHeights[6];
            int boxY = (topBarHeight - boxHeight) >> 1;
            // The progress box is right-aligned inside the top bar that starts at timeBarX.
            int boxX = timeBarX + topBarWidth - progressWidth;
            graphics.fillRect(boxX, boxY, progressWidth, boxHeight);
            drawSprite(graphics, 6, boxX, boxY);
            drawSprite(graphics, 7, boxX + progressWidth - spriteWidths[7], boxY);
            // Blink and flash counters alternate per value: a positive even value flashes or
            // hides, an odd value shows normally, and 0 is steady.
            if (progressFlash > 0 && progressFlash % 2 == 0)
            {
                graphics.setColor(4521728);
                graphics.fillRect(boxX, boxY, progressWidth, boxHeight);
            }
            graphics.setColor(16766720);
            // Nested outlines grow outward one pixel per step, giving a borderWidth-thick border.
            for (int border = 1; border <= borderWidth; border++)
            {
                graphics.drawRect(boxX - border, boxY - border, progressWidth + border, boxHeight + border);
            }
            boolean showCount = true;
            if (progressBlink > 0 && progressBlink % 2 == 0)
            {
                showCount = false;
            }
            if (showCount)
            {
                drawHudText(graphics,
                        new StringBuffer().append(collected).append("/").append(levelTargets[levelIndex]).toString(),
                        boxX + (progressWidth >> 1), boxY + (boxHeight >> 1), 3);
            }
            drawSprite(graphics, 3, timeBarX + timeBarWidth, (topBarHeight >> 1) - (spriteHeights[3] >> 1));
        }
        if (landscape)
        {
            if (!levelFinished && !summaryHidden && !overlayShown)
            {
                int fontHeight = Common.fonts[0].getHeight();
                // The landscape HUD is centred in the strip left of the board. The time sits above
                // the board's middle with its icon one line higher, and the score sits below with
                // its text one line lower.
                int hudX = boardX >> 1;
                int lineHeight = spriteHeights[5] + fontHeight;
                int halfLine = lineHeight >> 1;
                int timeSprite = timeIconSprite;
                boolean showTimeIcon = true;
                int centerY = boardY + (boardHeight >> 1);
                int timeY = centerY - (halfLine >> 1);
                // Anchor 33 is HCENTER|BOTTOM.
                drawHudText(graphics, formatTime(timeLeft), hudX - hudSlide, timeY, 33);
                int timeIconY = timeY - lineHeight;
                if (timeIconBlink > 0)
                {
                    showTimeIcon = timeIconBlink % 2 == 0;
                }
                if (showTimeIcon)
                {
                    drawSprite(graphics, timeSprite, hudX - (spriteWidths[timeSprite] >> 1) - hudSlide, timeIconY);
                }
                int scoreY = centerY + (halfLine >> 1);
                int scoreSprite = scoreIconSprite;
                drawSprite(graphics, scoreSprite, hudX - (spriteWidths[scoreSprite] >> 1) - hudSlide, scoreY);
                drawHudText(graphics, new StringBuffer().append("").append(score).toString(), hudX - hudSlide,
                        scoreY + lineHeight, 33);
            }
        }
        else
        {
            if (!levelFinished && !summaryHidden && !overlayShown)
            {
                int fontHeight = Common.fonts[0].getHeight();
                int hudY = boardY + boardHeight + borderWidth + hudMargin;
                int hudX = hudMargin;
                int lineHeight = spriteHeights[5] + fontHeight;
                int timeSprite = timeIconSprite;
                // too little room below the board: drop the icons
                boolean compact = false;
                // When a full icon line does not fit under the board, the line shrinks to half a
                // font height and the icons are dropped.
                if (hudY + lineHeight + (fontHeight >> 1) > screenHeight)
                {
                    lineHeight = fontHeight >> 1;
                    compact = true;
                }
                boolean shifted = false;
                // When the HUD would run off the bottom it is pulled up. The score then moves left
                // by the right softkey icon's width so the two do not overlap.
                if (hudY + lineHeight + (hudBottomSpace >> 1) > screenHeight)
                {
                    hudY = screenHeight - lineHeight - hudBottomSpace + (hudBottomSpace >> 1);
                    shifted = true;
                }
                boolean showTimeIcon = true;
                if (timeIconBlink > 0)
                {
                    showTimeIcon = timeIconBlink % 2 == 0;
                }
                if (showTimeIcon && !compact)
                {
                    drawSprite(graphics, timeSprite, hudX - hudSlide, hudY);
                }
                // Increasing hudSlide pushes the time off the left edge and the score off the
                // right. Anchors 6 and 10 are VCENTER with LEFT and RIGHT.
                drawHudText(graphics, formatTime(timeLeft), hudX - hudSlide, hudY + lineHeight, 6);
                int rightX = screenWidth - 1;
                if (shifted)
                {
                    rightX -= spriteWidths[10];
                }
                int scoreSprite = scoreIconSprite;
                if (!compact)
                {
                    drawSprite(graphics, scoreSprite, rightX - spriteWidths[4] + hudSlide, hudY);
                }
                drawHudText(graphics, new StringBuffer().append("").append(score).toString(), rightX + hudSlide,
                        hudY + lineHeight, 10);
            }
        }
        drawSprites(graphics);
        drawEffects(graphics);
        drawScorePopups(graphics);
        drawComboText(graphics);
        if (levelFinished && !summaryHidden)
        {
            // Once the level is finished a tap anywhere acts as key 53 (KEY_NUM5).
            if (tappedIn(0, 0, screenWidth, screenHeight))
            {
                actionPending = true;
                pendingKey = 53;
            }
            // The summary panel appears only after the bar drain has finished.
            if (!barAnimating)
            {
                int panelX = (screenWidth - panelWidth) >> 1;
                int panelY = (screenHeight - panelHeight) >> 1;
                int fontHeight = dialogFonts[0].getHeight();
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (dimBackground)
                {
                    fillAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, 144);
                }
                drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
                int lineY = panelY + (panelPadding + (panelLineHeight >> 1));
                String title;
                // Running out of time selects the second title string.
                if (timeLeft <= 0L)
                {
                    title = texts[3][1];
                }
                else
                {
                    title = texts[3][0];
                }
                // title bobs up and down over an eight-tick cycle
                int bounce;
                // Offsets for ticks 0 to 7 are 0, 1, 2, 1, 0, -1, -2, -1.
                switch (bounceTick % 8)
                {
                    case 0:
                    case 4:
                        bounce = 0;
                        break;
                    case 1:
                    case 3:
                        bounce = 1;
                        break;
                    case 2:
                        bounce = 2;
                        break;
                    case 5:
                    case 7:
                        bounce = -1;
                        break;
                    case 6:
                        bounce = -2;
                        break;
                    default:
                        bounce = 0;
                        break;
                }
                int titleY = lineY + bounce;
                drawHighlightBar(graphics, centerX, titleY, panelWidth, fontHeight);
                dialogFonts[0].drawString(graphics, title, centerX, titleY, 3);
                // The elapsed-time row appears only when time was left, and shows the level's time
                // minus the remainder; for example, 90 with 30 left shows 60.
                if (timeLeft > 0L)
                {
                    lineY += panelPadding + panelLineHeight;
                    if (spriteImages[spriteImageIndex[5]] != null)
                    {
                        drawSprite(graphics, 5, panelX + panelPadding, lineY - (spriteHeights[5] >> 1));
                    }
                    else
                    {
                        dialogFonts[0].drawString(graphics, texts[3][4], panelX + panelPadding, lineY, 6);
                    }
                    dialogFonts[0].drawString(graphics, formatTime(levelTimes[levelIndex] - timeLeft),
                            panelX + panelWidth - panelPadding, lineY, 10);
                }
                int scoreY = lineY + (panelPadding + panelLineHeight);
                if (spriteImages[spriteImageIndex[4]] != null)
                {
                    drawSprite(graphics, scoreIconSprite, panelX + panelPadding, scoreY - (spriteHeights[4] >> 1));
                }
                else
                {
                    dialogFonts[0].drawString(graphics, texts[3][5], panelX + panelPadding, scoreY, 6);
                }
                // count the shown score up towards the real one
                if (shownScore < score && (shownScore += scoreStep) > score)
                {
                    shownScore = score;
                }
                dialogFonts[0].drawString(graphics, new StringBuffer().append("").append(shownScore).toString(),
                        panelX + panelWidth - panelPadding, scoreY, 10);
                drawSoftkeyLabels(graphics, texts[3][8], null, 12380645);
            }
        }
        drawMessages(graphics);
        // The left softkey is hidden while a hint is showing and during the summary, dialog or
        // overlay.
        if (leftSoftkeyVisible && leftSoftkeyImage != null && (!hintActive || hintDelay != 0) && !levelFinished
                && !dialogShown && !overlayShown)
        {
            // Anchor 36 is LEFT|BOTTOM, pinning the image to the bottom-left corner.
            graphics.drawImage(leftSoftkeyImage, 0, screenHeight, 36);
            // In portrait the touch zone is half the space below the board in height and centerX
            // in width. In landscape it is an eighth of the screen height across the strip left of
            // the board.
            int touchHeight = (screenHeight - (boardY + boardHeight)) >> 1;
            int touchWidth = centerX;
            if (landscape)
            {
                touchHeight = screenHeight >> 3;
                touchWidth = boardX;
            }
            if (tappedIn(0, screenHeight - touchHeight, touchWidth, touchHeight))
            {
                // 48 is KEY_NUM0.
                pendingKey = 48;
                actionPending = true;
            }
        }
        if (!levelFinished && !dialogShown && !overlayShown)
        {
            boolean showIcon = true;
            if (rightSoftkeyBlink > 0)
            {
                showIcon = rightSoftkeyBlink % 2 == 0;
            }
            if (showIcon)
            {
                drawSprite(graphics, 10, screenWidth - spriteWidths[10], screenHeight - spriteHeights[10]);
            }
            int touchHeight = (screenHeight - (boardY + boardHeight)) >> 1;
            int touchWidth = centerX;
            if (landscape)
            {
                touchHeight = screenHeight >> 3;
                touchWidth = boardX;
            }
            // The right-hand touch zone mirrors the left one at the screen's right edge.
            if (tappedIn(screenWidth - touchWidth, screenHeight - touchHeight, touchWidth, touchHeight))
            {
                pendingKey = -7;
                actionPending = true;
            }
        }
    }

    private static void drawMenu(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(5227642);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int top = (screenHeight - menuHeight) >> 1;
        int footerY = drawFooter(graphics, top + menuHeight, true);
        // split the overall level index into stage and level within the stage
        int stage = 0;
        int levelInStage = 0;
        int stageCount = stageSizes.length;
        int remaining = levelIndex;
        for (int index = 0; index < stageCount; index++)
        {
            if (remaining < stageSizes[index])
            {
                stage = index;
                levelInStage = remaining;
                break;
            }
            remaining -= stageSizes[index];
        }
        int digitWidth = Common.fonts[fontIndex].stringWidth("0");
        int headerY = headerHeight >> 1;
        Common.fonts[fontIndex].drawString(graphics,
                new StringBuffer().append(texts[7][0]).append(stage + 1).toString(), centerX, headerY, 3);
        Common.fonts[fontIndex].drawString(graphics,
                new StringBuffer().append(levelInStage + 1).append("/").append(stageSizes[stage]).toString(),
                screenWidth - digitWidth, headerY, 10);
        drawHeaderIcons(graphics, digitWidth, headerY);
        int offset = 0;
        int lastPart = menuPartIndex;
        // The last part is left out until lastPartVisible is set.
        if (!lastPartVisible)
        {
            lastPart--;
        }
        // Parts stack upward from the footer, each with its bottom at footerY - offset, and the
        // gap is inserted beneath the current part.
        for (int part = 0; part <= lastPart; part++)
        {
            if (part == menuPartIndex)
            {
                offset += menuPartGap;
            }
            if (part < menuPartCount && menuParts[part] != null)
            {
                graphics.drawImage(menuParts[part], centerX, footerY - offset, 33);
                offset += menuParts[part].getHeight();
            }
        }
        if (menuAnimImages != null && menuAnimFrame >= 0 && menuAnimImages[menuAnimFrame] != null)
        {
            graphics.drawImage(menuAnimImages[menuAnimFrame], centerX,
                    footerY - offset + menuParts[menuPartIndex].getHeight(), 3);
            // The animation plays once per trigger, and -1 marks it finished.
            if (++menuAnimFrame >= menuAnimImages.length)
            {
                menuAnimFrame = -1;
            }
        }
        drawMenuMarkers(graphics, footerY, lastPart);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The loading indicator shows only while loading and after the gap has closed. It is
        // centred in a loadingSize square in the bottom-right corner.
        if (!loaded && menuPartGap <= 0 && Common.loadingFrames != null)
        {
            graphics.drawImage(Common.loadingFrames[loadingFrame],
                    screenWidth - Common.loadingSize + (Common.loadingSize >> 1),
                    screenHeight - Common.loadingSize + (Common.loadingSize >> 1), 3);
        }
        drawMenuTitle(graphics);
        drawMenuButtons(graphics);
        // A fade of 7 or less is not drawn.
        if (fadeAlpha > 7)
        {
            fillAlpha(graphics, 0, 0, screenWidth, screenHeight, 16777215, fadeAlpha);
        }
        // A tap anywhere on the menu acts as key 53 and requests exit.
        if (tappedIn(0, 0, screenWidth, screenHeight))
        {
            pendingKey = 53;
            exitRequested = true;
        }
    }

    private static int drawFooter(Graphics graphics, int footerY, boolean withOffset)
    {
        // Without both footer images nothing is drawn and footerY is returned as passed.
        if (footerImages != null && footerImages[0] != null && footerImages[1] != null)
        {
            // The returned anchor is the top of the second image and ignores footerOffset, so the
            // offset moves only the drawing.
            int y = footerY = screenHeight - footerImages[1].getHeight();
            if (withOffset)
            {
                y += footerOffset;
            }
            // The first image ends at y and the second starts there, so they meet without a gap.
            graphics.drawImage(footerImages[0], centerX, y, 33);
            graphics.drawImage(footerImages[1], centerX, y, 17);
            drawFooterDecor(graphics);
        }
        return footerY;
    }
}

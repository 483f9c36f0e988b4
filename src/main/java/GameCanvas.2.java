import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance shares the same cursor, timers, images and layout values;
 * the draw methods read and update these fields directly.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {

    // ---- screen & state ----
    public static byte gameState;
    static boolean actionPending;
    static int pendingAction;

    static Image backdropImage;
    static Image backdropImage2;
    static Image footerImage;
    static Image footerImage2;                  // tiled bar background
    static Image extraImage;

    // ---- sprite sizes ----
    static short[] heightTable;                  // sprite heights
    /**
     * Indexed by the same sprite id passed to drawSprite, like heightTable; the frame code reads
     * ids 96 to 104 from both.
     */
    static short[] spriteWidths;                  // sprite widths

    // ---- cursor / navigation ----
    private static int selectedIndex;                   // selected entry
    private static int centerY;
    private static int itemY;
    static int buttonHeight;
    private static int listTop;
    private static int markerSpacing;                      // page marker spacing
    private static int markerHeight;                       // page marker strip height

    // ---- counter icons ----
    private static int counterWidth;
    private static int counterSpacing;
    private static int counterValue;

    // ---- timers ----
    private static int menuTimer;
    private static int dialogOffset;                         // dialog offset
    private static int dialogSpeed;
    private static int blinkCounter;                       // blink counter

    private static int selectionState;

    // ---- animation ----
    private static int animPhaseA;
    private static int animationFrame;                    // animation frame index
    private static int animationTick;                    // animation counter
    private static int frameCount;                    // animation frame count

    private static int clipOffset;
    private static int dialogDir;                         // dialog direction flag

    // ---- geometry ----
    private static int charWidth2;                      // panel padding
    private static int charHeight;                     // panel width
    private static int canvasMidY;

    private static int levelCount;

    private static int animFrame;
    public static String[][] labels2;

    private static boolean hasNewLevel;
    private static boolean hasInfoPanel;                       // info panel visibility
    static byte fontIndex;                         // font (main list)
    static byte fontIndex2;

    // ---- gameplay / input ----
    private static int bonusBase;
    private static int bonusCount2;
    private static int hitHeight;
    private static int hitWidth;
    private static int hitOffset;
    private static byte cursorStyle;
    private static boolean autoplay;
    private static int centerX;                       // screen horizontal center
    private static int screenWidth;                     // screen width
    private static int screenHeight;                    // screen height

    // ---- graphics helpers ----
    private static int starMaxWidth;
    private static int starMaxHeight;
    private static Image[] iconImages;
    private static Image[] fontImages;
    private static Image[] hudImages;
    private static int[] isHalfWidths;
    private static int[] cellWidths;
    private static int isMaxHeight;
    private static int[] idolWidths;
    private static int[] idolHeights;

    // ---- HUD / decorations ----
    private static int slotCount;                       // page count
    private static Image animatedImage;
    private static Image[] counterImages;
    private static Image[] hoverImages;                // paging dots
    private static int animationWidth;                  // animation cell width
    private static int animationHeight;                 // animation cell height
    private static Image comboImage;            // combo text decoration

    // ---- money / rewards ----
    private static int credits;
    private static Image comboImage1;
    private static int comboFrameWidth;
    private static int digitSpacing;
    private static Image[] badgeImages;
    private static int pathPoints[][];
    private static long levelTimes[];
    private static int maxTurns[];
    private static long bestScore;

    private static boolean gameOver3;
    private static int badgeIndex;
    private static Image[] cornerImages;  // panel frame sprites
    /**
     * Indexed by sprite id; a null image at cornerImages[cornerIndex[id]] means that sprite is not
     * loaded, and the drawing falls back to plain fills or text.
     */
    private static byte[] cornerIndex;     // panel frame sprite indices

    // ---- floating text row slots ----
    private static byte defaultSlot;
    private static byte countSlot;
    private static byte fieldSlot;
    private static byte xSlot;
    private static byte ySlot;

    private static int[] cellIdsA;
    private static int[] cellIdsB;
    private static int[] cellIdsC;
    private static int[] cellIdsD;


    static GameFont[] fonts;

    private static int[] idolIds;
    /**
     * Column 0 holds the value, and 0 marks an empty slot. The other columns are addressed through
     * countSlot, xSlot, ySlot and fieldSlot.
     */
    private static int[][] floatingTexts;     // floating texts

    private static Image[] cellImages;
    private static int[][] cellPositionsX;
    private static int[][] cellPositionsY;


    // size
    private static int areaX;
    private static int areaWidth;

    //  information box
    private static void drawInfoBox(Graphics g) {

        if (!hasInfoPanel) {
            return;
        }

        int gh = fonts[0].getLineHeight();
        int gap = fonts[0].lineGap;

        // width
        int w = charHeight;

        // text height plus padding on both sides
        int h = TextLayout.margin + (charWidth2 << 1);

        if (footerImage2 != null && gh < footerImage2.getHeight()) {
            footerImage2.getHeight();
        }

        // badge height
        int vs = 0;
        if (badgeImages != null && badgeImages[badgeIndex] != null) {
            vs = badgeImages[badgeIndex].getHeight();
        }

        // money row height
        int ic = gh;
        // The money row is as tall as the money sprite (id 4) when that sprite is loaded and
        // taller than a line.
        if (cornerImages[cornerIndex[4]] != null && ic < heightTable[4]) {
            ic = heightTable[4];
        }
        // badge and money rows
        if (bestScore > 0L) {
            // The extra rows are the badge, the money row and three gaps: one under the badge, one
            // above the money row and one below it.
            h += vs + ic + (gap << 1) + gap;
        }

        // divided by 2
        dialogSpeed = canvasMidY + (h >> 1);

        int x0 = centerX - (w >> 1);

        // dialog offset animation
        int dy = centerY;
        if (dialogDir > 0) {
            dy += dialogOffset;
        }
        if (dialogDir < 0) {
            dy -= dialogOffset;
        }
        // centered position
        int y0 = dy - (h >> 1);

        drawFramedPanel(g, x0, y0, w, h);

        int y = y0 + charWidth2;

        if (bestScore > 0L) {
            g.drawImage(badgeImages[badgeIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += vs + gap;
        }

        // informative text / content.
        for (int i = 0; i < TextLayout.labelCount; i++) {
            TextLayout.fonts[0].drawText(g, TextLayout.labels[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            // Each label advances y by its labelWidths entry, which serves as that row's height.
            y += TextLayout.labelWidths[i];
        }

        // total money
        if (bestScore > 0L) {
            // This moves y to the centre of the money row. The sprite is drawn half its height
            // above that point, and the text is drawn vertically centred on it.
            y += gap + (ic >> 1);

            if (cornerImages[cornerIndex[4]] != null) {
                drawSprite(g, animFrame, x0 + charWidth2, y - (heightTable[4] >> 1));
            } else {
                fonts[0].drawText(g, labels2[3][5], x0 + charWidth2, y, Graphics.VCENTER | Graphics.LEFT);
            }

            // value
            fonts[0].drawText(g, "" + credits, x0 + w - charWidth2, y, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    private static void drawStatsPanel(Graphics g) {


        if (!hasNewLevel) {
            return;
        }

        int dh = TextLayout.fonts[fontIndex].getLineHeight();
        int w = TextLayout.fonts[fontIndex].measureText("0");

        // row padding: half a line, at least one counter icon high
        int padding = dh >> 1;
        // The padding must fit a counter icon, because the score row draws the icons inside it
        // further down.
        if (counterImages != null && counterImages[1] != null && padding < (counterWidth + 1)) {
            padding = (counterWidth + 1);
        }

        // panel height (padding + 5 rows)
        int dh2 = padding + ((5 * (dh + padding)));

        // row of star icons
        if (hudImages != null && hudImages[0] != null && hudImages[1] != null) {
            dh2 += starMaxHeight + padding;
        } else if (counterImages != null && counterImages[0] != null && counterImages[1] != null) {
            dh2 += counterWidth + padding;
        }

        // height is too large (beyond screen height with margin)
        if (dh2 > (screenHeight - (buttonHeight << 1))) {
            // space left for padding once the fixed rows are taken
            int availableHeight = screenHeight - (buttonHeight << 1) - (dh * 5);
            int count = 0;
            if (hudImages != null && hudImages[0] != null && hudImages[1] != null) {
                availableHeight -= starMaxHeight;
                count = 1;
            }
            // padding width adjustments
            padding = availableHeight / (count + 5 + 1);
            // A padding of at least 1 keeps the rows from touching when the screen is very short.
            if (padding < 1) {
                padding = 1;
            }

            dh2 = padding + ((5 * (dh + padding)));
            if (hudImages != null && hudImages[0] != null && hudImages[1] != null) {
                dh2 += starMaxHeight + padding;
            } else if (counterImages != null && counterImages[0] != null && counterImages[1] != null) {
                dh2 += counterWidth + padding;
            }
        }

        // width: screen width, at most the screen height
        int dw = screenWidth;
        if (dw > screenHeight) {
            dw = screenHeight;
        }

        int x0 = (screenWidth - dw) >> 1;
        dialogSpeed = canvasMidY + (dh2 >> 1);

        // dialog offset animation
        int dy = centerY;
        if (dialogDir > 0) {
            dy += dialogOffset;
        }
        if (dialogDir < 0) {
            dy -= dialogOffset;
        }
        int y0 = dy - (dh2 >> 1);

        drawFramedPanel(g, x0, y0, dw, dh2);

        // (title 0) row1
        int x = 0;
        // Text rows use BOTTOM anchoring, so y is the bottom of the current row. Each row adds
        // padding plus one line height.
        int y = y0 + padding + dh;

        TextLayout.fonts[fontIndex].drawText(g, labels2[12][0], centerX, y, Graphics.BOTTOM | Graphics.HCENTER);

        // row2: score
        y += padding + dh;
        x = dw;
        // With x equal to dw, this evaluates to x0 + w, indenting the labels by the width of one
        // "0". Values are right-aligned with the same inset.
        TextLayout.fonts[fontIndex].drawText(g, labels2[12][1], x0 + (dw - x + w), y, Graphics.LEFT | Graphics.BOTTOM);

        String scoreText = "" + pathPoints[selectedIndex][2];

        TextLayout.fonts[0].drawText(g, scoreText, x0 + dw - w, y, Graphics.RIGHT | Graphics.BOTTOM);

        // counter icons left of the score, when the padding leaves room for them
        if (counterImages != null && counterImages[1] != null && padding >= counterWidth) {
            // value area is right-aligned
            int valueRight = x0 + dw - w;

            // The loop gives three counter spacings, the width of the three-icon row.
            int coinCount = 0;
            for (int i = 0; i < 3; i++) {
                coinCount += counterSpacing;
            }

            int scoreMeasureW = TextLayout.fonts[0].measureText(scoreText);
            // start left of whichever is wider: the icons or the score text
            int chipStartX;
            if (coinCount > scoreMeasureW) {
                chipStartX = valueRight - coinCount;
            } else {
                chipStartX = valueRight - scoreMeasureW;
            }

            for (int i = 0; i < 3; i++) {
                // 0x14 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(counterImages[1], chipStartX, y, 0x14);
                chipStartX += counterSpacing;
            }
        }

        // row3: time
        y += padding + dh;
        TextLayout.fonts[fontIndex].drawText(g, labels2[12][2], x0 + (dw - x + w), y, Graphics.LEFT | Graphics.BOTTOM);

        // This row shows the difference levelTimes[selectedIndex] minus bestScore, formatted by
        // formatTime.
        long timeTaken = levelTimes[selectedIndex] - bestScore;

        TextLayout.fonts[0].drawText(g, formatTime(timeTaken), x0 + dw - w, y, Graphics.RIGHT | Graphics.BOTTOM);

        // row4: turn
        y += padding + dh;
        TextLayout.fonts[fontIndex].drawText(g, labels2[12][3], x0 + (dw - x + w), y, Graphics.LEFT | Graphics.BOTTOM);

        TextLayout.fonts[0].drawText(g, "" + maxTurns[selectedIndex], x0 + dw - w, y, Graphics.RIGHT | Graphics.BOTTOM);

        // row5: money
        y += padding + dh;
        TextLayout.fonts[fontIndex].drawText(g, labels2[12][4], x0 + (dw - x + w), y, Graphics.LEFT | Graphics.BOTTOM);

        TextLayout.fonts[0].drawText(g, "" + credits, x0 + dw - w, y, Graphics.RIGHT | Graphics.BOTTOM);

        // star icons
        if ((hudImages != null && hudImages[0] != null && hudImages[1] != null)
                || (counterImages != null && counterImages[0] != null && counterImages[1] != null)) {
            // prefer the star images, fall back to the counter icons
            int useStars;
            int iconHeight;
            int iconSpacing;
            if (hudImages != null && hudImages[0] != null && hudImages[1] != null) {
                iconHeight = starMaxHeight;
                iconSpacing = starMaxWidth;
                useStars = 1;
            } else {
                iconHeight = counterWidth;
                iconSpacing = counterSpacing;
                useStars = 0;
            }
            // reveal animation: stars appear one by one, then blink
            int coinIdx = animPhaseA >> 2;
            if (coinIdx < 9) {
                animPhaseA++;
            } else {
                coinIdx = -1;
            }
            int coinY = y + padding + (iconHeight >> 1);
            int coinCount =  getStars(selectedIndex);
            int coinX = centerX;
            // This loop body runs once, so the icons start at centerX minus one spacing. Three
            // icons then sit at -1, 0 and +1 spacing, centred on the screen.
            for (int i = 2; i > 0; i -= 2) {
                coinX -= iconSpacing;
            }

            for (int i = 0; i < 3; i++) {
                if (coinIdx >= 0 && (coinIdx <= i || (coinIdx >= 3 && (coinIdx & 1) == 0))) {
                    break;
                }
                // Star images use index 0 for an earned star, while counter icons use index 1 for
                // earned; the swap below handles the difference.
                int pick = (i < coinCount) ? 0 : 1;
                if (useStars == 0) {
                    pick = pick == 0 ? 1 : 0;
                }
                if (useStars != 0) {
                    g.drawImage(hudImages[pick], coinX, coinY, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(counterImages[pick], coinX, coinY, Graphics.VCENTER | Graphics.HCENTER);
                }
                coinX += iconSpacing;
            }
        }

        // softkeys
        drawSoftKeys(g, labels2[0][11], null, 0xBCE9E5);
    }


    private static void drawIconStrip(Graphics g, int mapsX, int mapsY) {

        if (hasNewLevel) {
            return;
        }

        // size
        int col = TextLayout.fonts[0].measureText("0");
        // strip bottom y
        int slotY = screenHeight - col;
        // strip start x
        int slotX = col;

        // If the area ending at mapsX plus isMaxHeight would overlap the strip, the strip's bottom
        // moves to the middle of the space left below that area.
        if (mapsX > slotY - isMaxHeight - col) {
            slotY = mapsX + isMaxHeight + ((screenHeight - mapsX - isMaxHeight) >> 1);
        }


        // This clamps the baseline so the strip's bottom row stays on screen.
        if (slotY > screenHeight) {
            slotY = screenHeight - 1;
        }

        // This local variable hides the slotCount field for the rest of the method.
        int slotCount = countTracks();

        for (int i = 0; i < idolIds.length; i++) {

            if (i < slotCount) {
                g.setClip(slotX, slotY - idolHeights[i], idolWidths[i], idolHeights[i]);
                g.drawImage(fontImages[i], slotX, slotY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // the current entry shows the second half of its image
                int cw = 0;
                // Only reached when i is at least slotCount, so cw is non-zero only for the
                // current entry. That shifts its image left to show the second half.
                if (i <= slotCount) {
                    cw = isHalfWidths[i];
                }
                int ch = cellWidths[i];
                g.setClip(slotX, slotY - ch, isHalfWidths[i], ch);
                if (iconImages != null && iconImages[i] != null) {
                    g.drawImage(iconImages[i], slotX - cw, slotY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            // current entry: progress fill, blinking while blinkCounter > 0
            if (i == slotCount) {
                boolean show = true;
                if (blinkCounter > 0) {
                    // While blinkCounter is positive, the fill shows only on even counts.
                    show = (blinkCounter % 2 == 0);
                }
                if (show) {
                    // The fill height is proportional to mapsY + 1 out of idolIds[i], so
                    // idolIds[i] must be non-zero. Example: height 30, mapsY 4 and idolIds 10 fill
                    // 15 pixels. clipOffset then trims the top of that fill.
                    int ph = (idolHeights[i] * (mapsY + 1)) / idolIds[i];
                    g.setClip(slotX, slotY - ph + clipOffset, idolWidths[i], ph - clipOffset);
                    g.drawImage(fontImages[i], slotX, slotY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            slotX += isHalfWidths[i] + col;
        }
    }

    static void drawBackground2(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(14084);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // background image over the fill, if loaded
        if (backdropImage != null) {
            g.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    private static void drawFloatingTexts(Graphics g) {

        if (floatingTexts == null) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Walking backwards draws lower slots last, so they appear on top.
        for (int i = floatingTexts.length - 1; i >= 0; i--) {

            if (floatingTexts[i][0] == 0) {
                continue;
            }

            // combo display when combo > 1: draw combo_text image + number
            if (floatingTexts[i][countSlot] > 1 && comboImage != null) {
                int twz = floatingTexts[i][xSlot];

                int countInt = floatingTexts[i][countSlot];
                String countStr = countInt + "x";

                int iw = comboImage.getWidth();

                int digitWidth;
                int totalW;
                if (countStr == null) {
                    digitWidth = 0;
                } else {
                    int len = countStr.length();
                    if (len <= 0) {
                        digitWidth = 0;
                    } else {
                        // Digit cells are comboFrameWidth wide with digitSpacing between them, and
                        // there is no spacing after the last one. Example: "3x" with width 8 and
                        // spacing 1 gives 2 * 9 - 1 = 17.
                        digitWidth = (len * (comboFrameWidth + digitSpacing)) - digitSpacing;
                    }
                }
                int gap = (comboFrameWidth + digitSpacing) >> 1;
                totalW = iw + gap + digitWidth;

                // keep the combo inside the play area
                if (twz - (totalW >> 1) < areaX) {
                    twz = areaX + (totalW >> 1);
                }
                if (twz + (totalW >> 1) > (areaX + areaWidth)) {
                    twz = (areaX + areaWidth) - (totalW >> 1);
                }

                int x0 = twz - (totalW >> 1);
                g.drawImage(comboImage, x0, floatingTexts[i][ySlot] - defaultSlot + floatingTexts[i][fieldSlot],
                        Graphics.VCENTER | Graphics.LEFT);

                drawNumber(g, countStr, x0 + (iw + gap), floatingTexts[i][ySlot] - defaultSlot + floatingTexts[i][fieldSlot], Graphics.VCENTER | Graphics.LEFT);
            } else {
                // Positive values get a "+"; negative values already carry their "-".
                String str = floatingTexts[i][0] > 0
                        ? ("+" + floatingTexts[i][0])
                        : ("" + floatingTexts[i][0]);

                // digit images if loaded, otherwise the normal font
                if (comboImage1 != null) {
                    drawNumber(g, str, floatingTexts[i][xSlot], floatingTexts[i][ySlot] - defaultSlot + floatingTexts[i][fieldSlot],
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    TextLayout.fonts[0].drawText(g, str, floatingTexts[i][xSlot], floatingTexts[i][ySlot] - defaultSlot + floatingTexts[i][fieldSlot],
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    static void drawScreenBackground(Graphics g, int x, int y, int width, int height, int mode) {

        g.setClip(0, 0, width, height);

        g.setColor(14084);
        g.fillRect(0, 0, width, height);

        // background image over the fill, if loaded
        if (backdropImage2 != null) {
            g.drawImage(backdropImage2, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // bottom footer: only in game states 4 and 8
        if (footerImage != null) {
            if (gameState == 4 || gameState == 8) {
                g.drawImage(footerImage, centerX, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * A nine-slice frame built from sprites 96 to 104: corners 96, 98, 102 and 104, edges 97, 99,
     * 101 and 103, and centre 100. The caller's clip is saved here and restored at the end.
     */
    static void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        // no frame sprites -> translucent fill
        if (cornerImages[cornerIndex[96]] == null) {
            fillRectClipped(g, x, y, w, h, 0xC8F4EF, 192);
            return;
        }

        int saveX = g.getClipX();
        int saveY = g.getClipY();
        int saveW = g.getClipWidth();
        int saveH = g.getClipHeight();

        // upper left
        if (setClipRect(g, x, y, w >> 1, h >> 1, saveX, saveY, saveW, saveH)) {
            drawSprite(g, 96, x, y);
        }
        // upper right
        if (setClipRect(g, x + (w >> 1), y, w >> 1, h >> 1, saveX, saveY, saveW, saveH)) {
            drawSprite(g, 98, x + w - spriteWidths[98], y);
        }
        // lower left
        if (setClipRect(g, x, y + (h >> 1), w >> 1, h >> 1, saveX, saveY, saveW, saveH)) {
            drawSprite(g, 102, x, y + h - heightTable[102]);
        }
        // lower right
        if (setClipRect(g, x + (w >> 1), y + (h >> 1), w >> 1, h >> 1, saveX, saveY, saveW, saveH)) {
            drawSprite(g, 104, x + w - spriteWidths[104], y + h - heightTable[104]);
        }

        int innerW = w - spriteWidths[96] - spriteWidths[98];
        if (innerW > 0) {
            int startX = x + spriteWidths[96];
            int px;
            // upper horizontal
            if (setClipRect(g, startX, y, innerW, h >> 1, saveX, saveY, saveW, saveH)) {
                // The top edge tiles step by the width of sprite 97, and the bottom edge tiles
                // (103) and centre tiles (100) use the same step. Those sprites must share that
                // width, and it must be positive or this loop never ends.
                for (px = startX; px < startX + innerW; px += spriteWidths[97]) {
                    drawSprite(g, 97, px, y);
                }
                // One more tile after the loop; the clip hides whatever lies past innerW.
                drawSprite(g, 97, px, y);
            }
            // lower horizontal
            if (setClipRect(g, startX, y + (h >> 1), innerW, h >> 1, saveX, saveY, saveW, saveH)) {
                for (px = startX; px < startX + innerW; px += spriteWidths[97]) {
                    drawSprite(g, 103, px, y + h - heightTable[103]);
                }
                drawSprite(g, 103, px, y + h - heightTable[103]);
            }
        }

        int innerH = h - heightTable[96] - heightTable[102];
        if (innerH > 0) {
            int startY = y + heightTable[96];
            int py;
            // left vertical
            if (setClipRect(g, x, startY, w >> 1, innerH, saveX, saveY, saveW, saveH)) {
                // Tiles 99, 101 and 100 all step by the height of sprite 99, which must be
                // positive for the loop to end.
                for (py = startY; py < startY + innerH; py += heightTable[99]) {
                    drawSprite(g, 99, x, py);
                }
                drawSprite(g, 99, x, py);
            }
            // right vertical
            if (setClipRect(g, x + (w >> 1), startY, w >> 1, innerH, saveX, saveY, saveW, saveH)) {
                for (py = startY; py < startY + innerH; py += heightTable[99]) {
                    drawSprite(g, 101, x + w - spriteWidths[101], py);
                }
                drawSprite(g, 101, x + w - spriteWidths[101], py);
            }
        }

        // center fill
        if (innerW > 0 && innerH > 0) {
            int startX = x + spriteWidths[96];
            int startY = y + heightTable[96];
            int cy;
            if (setClipRect(g, startX, startY, innerW, innerH, saveX, saveY, saveW, saveH)) {
                int cx;
                for (cx = startX; cx < startX + innerW; cx += spriteWidths[97]) {
                    int py;
                    for (py = startY; py < startY + innerH; py += heightTable[99]) {
                        drawSprite(g, 100, cx, py);
                    }
                    drawSprite(g, 100, cx, py);
                }
                // This fills the last column, which the outer loop left at cx, the first x past
                // innerW; the clip trims it.
                for (cy = startY; cy < startY + innerH; cy += heightTable[99]) {
                    drawSprite(g, 100, cx, cy);
                }
                drawSprite(g, 100, cx, cy);
            }
        }

        g.setClip(saveX, saveY, saveW, saveH);
    }

    /**
     * A negative menuTimer hides this panel; the timer is not advanced here.
     */
    private static void drawCountPanel(Graphics g) {
        if (menuTimer < 0) {
            return;
        }

        // height = half-line padding + rows; width = full screen
        byte font = fontIndex;
        int dh = fonts[font].getLineHeight();
        int pad = dh >> 1; // padding = half line height
        // The height counts every entry of TextLayout.labels, not labelCount. Example: dh 12 and 3
        // labels give 6 + 18 * 3 = 60.
        int rowCount = TextLayout.labels.length;
        int dh2 = pad + (dh + pad) * rowCount; // total height: top padding + per-row (text+padding)

        int dw = screenWidth; // full screen width
        int x0 = 0;
        int y0 = (screenHeight >> 1) - (dh2 >> 1); // vertically centered

        // background (translucent white)
        fillRectClipped(g, x0, y0, dw, dh2, 0xFFFFFF, 192);

        // text appears once the timer passes 5
        if (menuTimer > 5) {
            int centerX = screenWidth >> 1;
            int y = y0 + pad + (dh >> 1);
            for (int i = 0; i < rowCount; i++) {
                TextLayout.fonts[font].drawText(g, TextLayout.labels[i], centerX, y, Graphics.VCENTER | Graphics.HCENTER);
                y += dh + pad;
            }
        }

        // after 20 ticks, reset the timer
        if (menuTimer > 20) {
            menuTimer = 0;
        }
    }

    /**
     * Returns false when only the translucent box was drawn, and true when the bar image was
     * tiled. An odd width or height loses one pixel to the halving.
     */
    static boolean drawFilledBox(Graphics g, int pathPointX, int y, int width, int height) {


        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // This narrows the current clip to the screen before drawing.
        setClipRect(g, 0, 0, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);

        int left = pathPointX - (width >> 1);
        int right = pathPointX + (width >> 1);
        int top = y - (height >> 1);
        int bottom = y + (height >> 1);
        // no bar image: translucent box only
        if (footerImage2 == null) {
            fillRectClipped(g, left, top, right - left, bottom - top, 0xFFFFFF, 144);
            return false;
        }
        if (footerImage2 != null) {
            int tw = footerImage2.getWidth();
            footerImage2.getHeight();
            // The clip spans only [left, right), so tiles running past right are cut off.
            setClipRect(g, left, 0, right - left, screenHeight, clipX, clipY, clipWidth, clipHeight);
            int x = left;
            while (x < right) {
                g.drawImage(footerImage2, x, y, Graphics.VCENTER | Graphics.LEFT);
                x += tw;
            }
            g.drawImage(footerImage2, x, y, Graphics.VCENTER | Graphics.LEFT); // last tile (may overflow)
        } else {
            fillRectClipped(g, left, top, right - left, bottom - top, 0xFFFFFF, 192);
            g.setColor(8752016);
            g.drawRect(left, top, right - left - 1, bottom - top - 1);
            g.setColor(5790815);
            g.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    private static void drawItemGrid(Graphics g, int firstCol, int gapY) {
        int cols = cellPositionsX[firstCol].length;
        int stage = 0;
        // stage becomes the overall index of this page's first entry: the sum of the entry counts
        // of all earlier pages.
        for (int i = 0; i < firstCol; i++) {
            stage += idolIds[i];
        }
        int row = 0;
        while (row < cols) {
            int x = cellPositionsX[bonusCount2][row] + gapY;
            int y = cellPositionsY[bonusCount2][row] + itemY;

            int imgIdx;
            boolean showStars;
            // Entries from levelCount on use image 0 and show no number, unless gameOver3 is set.
            if ((stage) >= levelCount && !gameOver3) {
                imgIdx = 0;
                showStars = true;
            } else {
                imgIdx = 1;
                showStars = false;
            }
            // Images 2 and 3 are the selected variants of 0 and 1, used only while selectionState
            // is 0.
            if (row == bonusBase && selectionState == 0) {
                imgIdx += 2;
            }
            g.drawImage(cellImages[imgIdx], x, y, Graphics.VCENTER | Graphics.HCENTER);

            // Touches are tested only when gapY is 0, so a page that is offset does not queue
            // action 53. The hit box is padded by hitWidth on each axis.
            if (gapY == 0 && isDragged(x - (hitWidth >> 1), y - (hitWidth >> 1), hitOffset + hitWidth, hitHeight + hitWidth)) {
                pendingAction = 53;
                actionPending = true;
                bonusBase = row;
            }

            if (!showStars) {
                // The number is shown 1-based.
                fonts[1].drawText(g, ((stage) + 1) + "", x, y, Graphics.VCENTER | Graphics.HCENTER);
            }

            int starX = x - counterSpacing;
            int starY = y + (hitHeight >> 1);
            if (counterImages != null && counterImages[0] != null && counterImages[1] != null) {
                int earned = getStars(stage);
                for (int j = 0; j < 3; j++) {
                    int pick = (j < earned) ? 1 : 0;
                    g.drawImage(counterImages[pick], starX, starY, Graphics.VCENTER | Graphics.HCENTER);
                    starX += counterSpacing;
                }
            }

            row += 1;
            stage += 1;
        }
    }

    private static void drawPageMarkers(Graphics g) {
        if (!autoplay) {
            return;
        }

        if (hoverImages != null && hoverImages[0] != null && hoverImages[1] != null) {
            int y = listTop + (markerHeight >> 1);
            int sp = markerSpacing;
            // Example: 5 markers with spacing 10 start at centerX - 20 and end at centerX + 20.
            int x = centerX - (((slotCount) - 1) >> 1) * sp; // markers centered on the screen
            for (int i = 0; i < slotCount; i++) {
                int pick = (i == bonusCount2) ? 1 : 0; // selected marker
                g.drawImage(hoverImages[pick], x, y, Graphics.VCENTER | Graphics.HCENTER);
                x += sp;
            }
        }
    }

    private static void drawAnimatedCounter(Graphics g, int x, int y) {
        if (animatedImage != null) {
            // The animation advances one frame every 2 calls and wraps at frameCount.
            if (++animationTick >= 2) {
                animationTick = 0;
                if (++animationFrame >= frameCount) {
                    animationFrame = 0;
                }
            }
            int offX = 0;
            // Frames sit side by side in one strip. The image is shifted left by frame *
            // animationWidth, and the clip shows one cell.
            for (int i = 0; i < animationFrame; i++) {
                offX += animationWidth;
            }
            g.setClip(x, y - (animationHeight >> 1), animationWidth, animationHeight);
            g.drawImage(animatedImage, x - offX, y - (animationHeight >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            x += animationWidth;
        } else if (counterImages != null && counterImages[1] != null) {
            g.drawImage(counterImages[1], x, y, Graphics.VCENTER | Graphics.LEFT);
            x += counterSpacing;
        }

        // count text after the icon
        g.setClip(0, 0, screenWidth, screenHeight);
        // The gap between the icon and the number is the width of one "0".
        x += TextLayout.fonts[fontIndex].measureText("0");
        TextLayout.fonts[1].drawText(g, "" + counterValue, x, y, Graphics.VCENTER | Graphics.LEFT);
    }
}

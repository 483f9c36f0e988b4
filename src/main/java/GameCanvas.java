/*
 * Runs a timed match-three game on a MIDP canvas. run() loads resources behind a start-up banner,
 * then loops between the intro text, the main menu, the in-game options menu and the play loop;
 * each of these polls pendingAction, updates state and calls repaintFrame once per frame. Key
 * callbacks write pendingAction directly, while pointer callbacks only record positions and times.
 * The draw methods reached from paint() compare those records with what they draw and turn hits
 * into pendingAction or actionPending. The board is a cellGrid of cell ids into cellData records,
 * so swaps, breaks and refills permute ids and set fixed-point offsets that updatePieces eases to
 * zero; updateBoard and updateParticles score and refill once the gems stand still. Won levels
 * feed an idol strip and badge on the results screen, and progress, options and a Continue game go
 * to record stores through saveState and loadState.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the board, HUD, level summary and menu. Its draw methods also hit-test pointer input,
 * so taps are resolved against the positions drawn in the same frame.
 * All state is static, so every instance shares the same cursor, timers, images and layout values;
 * the draw methods read and update these fields directly.
 */
public final class GameCanvas extends BaseCanvas implements Runnable
{
    /**
     * Pixel height of one board cell, copied from the height of sprite 1 during loading;
     * boardHeight, the cursor arms, the hint highlight and every gem centre are derived from it.
     */
    private static int cellHeight;
    /**
     * A third of cellHeight: the length of the vertical arms of the corner brackets that drawBoard
     * paints around the cursor cell when the cursor images did not load.
     */
    private static int cursorArmHeight;
    /**
     * Pixel width of one board cell, the width of sprite 1; the board width, the tap areas of the
     * cells and the swipe threshold in drawBoard all use it.
     */
    private static int cellWidth;
    /**
     * A third of cellWidth, the length of the horizontal arms of the fallback cursor brackets.
     */
    private static int cursorArmWidth;
    /**
     * Index into Resources.fonts of the font for header, soft key and menu text; its digit width
     * also sets margins on the results and selection screens.
     */
    static byte fontIndex;
    /**
     * Kept beside fontIndex as a second font choice; none of the draw methods here read it.
     */
    static byte altFontIndex;
   /**
    * rowCount by columnCount table of cell ids, filled row by row with 0..48 by layoutBoard; each
    * id indexes cellData, so swaps and drops reorder ids here instead of moving records.
    */
   private static int[][] cellGrid;
    /**
     * Board height in pixels, rowCount times cellHeight; the HUD below the board, the idol area
     * and every board-centred panel are placed from it.
     */
    private static int boardHeight;
    // -- Grid dimensions -----------------------------------------------
    private static int rowCount;
    /**
     * Number of board columns, set to 7 by layoutBoard; with rowCount it sizes cellData, drawOrder
     * and the hintMoves table.
     */
    private static int columnCount;
    /**
     * Board width in pixels, columnCount times cellWidth; the time bar, the counter box, popup
     * clamping and the idol layout all measure against it.
     */
    private static int areaWidth;
    // -- Offsets / positions -------------------------------------------
    // size
    private static int boardX;
    /**
     * Top edge of the board in pixels: directly under the top bar in portrait, moved so the board
     * rests on the bottom edge in landscape.
     */
    private static int boardY;
    /**
     * Column of a floatingTexts row holding the combo count; with the other slot indices set in
     * the static block a row reads value, x, base y, timer, combo.
     */
    private static byte countSlot;
   /**
    * Column of a floatingTexts row holding the remaining life in frames; the popup is drawn at
    * base y plus timer minus defaultSlot, so as the timer counts down the text rises.
    */
   private static byte ySlot;
    private static byte levelType;
    private static int[] counterTable;
    private static int[] thresholdTable;
    private static int[] bonusTable;
    /**
     * How many badge parts drawResults may draw; loadBadgeImages sets it to the size of the played
     * group.
     */
    private static int menuPartCount;
    /**
     * Picture drawn in the lower-left corner while bannerOn; a tap in the area under it asks for a
     * hint through action 48.
     */
    static Image leftSoftkeyImage;
    /**
     * Set once both bar images load; the draining bar at the end of a level runs only when this is
     * true.
     */
    private static boolean timeBarEnabled;
    /**
     * True while a gem is picked: a tap on a neighbour, a swipe or a direction key then swaps it
     * instead of only moving the cursor.
     */
    private static boolean cursorActive;
    static boolean swapInProgress;
    private static boolean overlayShown;
    static boolean boardBusy;
    /**
     * While false, the results screen shows the Resources spinner in the lower right once the new
     * badge part has stopped sliding.
     */
    private static boolean loaded;
    /**
     * Set while the best-average panel is open after a won level, so drawBoard hides the HUD and
     * the results panel under it.
     */
    static boolean summaryHidden;
    /**
     * Set by updatePieces whenever any gem is still waiting or easing; the undo of a failed swap,
     * the stuck-board scan and the end-of-level test all wait until it is false.
     */
    private static boolean piecesMoving;
    /**
     * Set while main-menu item 13 shows its text panel; drawBoard then draws outlined cells over a
     * translucent fill instead of cell sprites.
     */
    private static boolean wireframeGrid;
    /**
     * When set, prepareLevel returns without sizing the flight table or resetting the clock and
     * targets.
     */
    private static boolean layoutFrozen;
    /**
     * True while the time bar drains at the end of a level; the results panel appears only after
     * it turns false.
     */
    private static boolean barAnimating;
    /**
     * Keeps runIntroLoop waiting; a confirm key clears it.
     */
    private static boolean blocked;
    /**
     * True only while showLevelMessage has its panel open.
     */
    private static boolean messageShowing;
    /**
     * True while the one-off panel for activeCount is open; board taps, swipes and the cursor are
     * ignored meanwhile.
     */
    static boolean dialogShown;
   /**
    * Set while an idol's introduction panel is open, which blocks board input in drawBoard.
    */
   static boolean busy;
   /**
    * Menu option stored inverted (menu value 0 means on); it shows the hint corner picture and
    * adds a line of offset to menu panels.
    */
   private static boolean bannerOn;
    /**
     * Set while a tutorial panel is open so drawBoard ignores board input.
     */
    static boolean tutorialShown;
   /**
    * Decided when the level ends: true when time was left. It picks the next level over a retry
    * and hides the last badge part when false.
    */
   private static boolean levelWon;
   /**
    * Translucent fills are used only while this is true; run() keeps it only when the display
    * reports more than two alpha levels.
    */
   public static boolean alphaBlending;
    /**
     * While true a board-sized rectangle fades in and out over the board, and the play loop skips
     * gem updates.
     */
    private static boolean effectActive;
   private static int[][] cellData;
    /**
     * Blink frame of the cursor, advanced every fourth updateBoardOffsets call and wrapped at
     * cursorFrameCount; it picks the cursor image or bracket inset while no gem is picked.
     */
    private static int cursorFrame;
    /**
     * Index into hintMoves of the move shown after a hint was bought.
     */
    private static int hintIndex;
    /**
     * Frame of the idol shadow animation on the results screen; -1 means it is not playing.
     */
    private static int menuAnimFrame;
    /**
     * Segments still to drain from the time bar; each drawBoard frame removes one while
     * barAnimating.
     */
    private static int barSteps;
    /**
     * Counted down every third frame; while positive, odd values hide the menu icon so it blinks.
     */
    private static int rightSoftkeyBlink;
    /**
     * Counted down every third frame; while positive, odd values hide the time icon.
     */
    private static int timeIconBlink;
   /**
    * Opacity of the board effect rectangle, raised or lowered by 25 a frame and held between 0 and
    * 255.
    */
   private static int alphaValue;
   private static int sparkleFrame;
    private static int bounceTick;
   /**
    * True while the in-game options menu should open or is open; run() calls showOptionsMenu
    * whenever it is set, and hideNotify sets it to pause play.
    */
   public static boolean isBusy;
    /**
     * Height of the cufru digit strip; drawBoard keeps half of it free below the portrait HUD.
     */
    private static int hudBottomSpace;
    // ---- cursor / navigation ----
   private static int selectedIndex;
    /**
     * Four cursor frames, kept only when all load: frame 0 is shown while a gem is picked,
     * otherwise the blink frame cursorFrame.
     */
    private static Image[] cursorImages;
    /**
     * Cursor column on the board; cursorRow is its row, and updateBoardOffsets turns both into the
     * pixel corner cursorX, cursorY.
     */
    private static int cursorColumn;
    private static int cursorX;
    private static int cursorRow;
    private static int cursorY;
    /**
     * Gap in pixels between the board and the portrait HUD, also the HUD's left inset and part of
     * the options panel width.
     */
    private static int hudMargin;
    /**
     * Phase of the board effect: positive while it fades in below the grid, negative while it
     * fades out above it.
     */
    private static int effectOrder;
    /**
     * Sprite for the score icon: 4 normally, 106 to 109 during a blink chosen by updateBlink.
     */
    private static int scoreIconSprite;
   /**
    * Sprite for the time icon: 5 normally, 110 to 114 while the low-time warning runs.
    */
   private static int hudIconD;
   /**
    * The fonts Resources set up, cached by run().
    */
   static TextFont[] fonts;
    /**
     * Level background drawn by drawBackground; menu item 29 briefly replaces it with the extra
     * screen picture.
     */
    static Image frameImage;
    /**
     * Recomputed on every repaintFrame as width greater than height; layout choices read it.
     */
    private static boolean isLandscape;
    /**
     * Canvas height, read once in run().
     */
    private static int screenHeight;
   /**
    * Target gems delivered to the counter in this level; the level ends once it reaches the
    * level's target.
    */
   private static int gemsCollected;
    /**
     * Target gems needed per level, 5 times the level number capped at maxGemTarget.
     */
    private static int[] gemTargets;
    /**
     * Time limit of each level in milliseconds, filled in loadResources.
     */
    private static long[] levelTimes;
    // ---- money / rewards ----
   private static int credits;
   /**
    * Milliseconds left in the level, reduced by the real elapsed time each frame and clamped at 0;
    * at 0 the level ends as lost.
    */
   private static long timeRemaining;
    /**
     * Moves found by the stuck-board scan: columns and rows of both cells in entries 0 to 3, and
     * the pixel corners of both cells in 4 to 7.
     */
    private static int[][] hintMoves;
    /**
     * Toggled between 0 and 1 every third frame; the hint highlight is drawn only at 0, so it
     * blinks.
     */
    private static int hintDelay;
    /**
     * Width of the counter box: the width of the widest count text, maxGemTarget over
     * maxGemTarget.
     */
    private static int progressWidth;
  /**
   * Height of the top bar holding the time bar and counter box; the board starts under it in
   * portrait.
   */
  private static int topBarHeight;
    /**
     * Filled width of the time bar, proportional to gemsCollected over the level target.
     */
    private static int timeBarFill;
    /**
     * Full width of the time bar in pixels.
     */
    private static int timeBarWidth;
  /**
   * Set equal to areaWidth; the counter box is placed at its right end and target gems fly to its
   * middle.
   */
  private static int panelSlack;
    /**
     * Left edge of the time bar.
     */
    private static int timeBarX;
   /**
    * Set to 8 when a gem reaches the counter, then reduced every third frame; even positive values
    * paint a flash over the counter box.
    */
   private static int flashPhase;
    /**
     * How far the side HUD is slid off screen, between 0 and labelOffset.
     */
    private static int hudSlide;
   /**
    * Position of the played level inside its group; it picks the badge part that slides in on the
    * results screen.
    */
   private static int badgeIndex;
    /**
     * Size of each level group; levels are numbered globally across groups.
     */
    private static int[] groupSizes;
    /**
     * Footer picture in two parts, drawn above and below the footer line on the results screen.
     */
    private static Image[] footerImages;
   /**
    * Extra drop of the footer on the results screen, counted down by one each frame.
    */
   private static int footerShift;
    /**
     * Summed height of the loaded badge parts of the group.
     */
    private static int totalLevelImageHeight;
    /**
     * Badge parts of the played group, stacked upward from the footer on the results screen.
     */
    private static Image[] levelImages;
    /**
     * Three frames of the idol shadow, played once after the new badge part lands.
     */
    private static Image[] idolShadowImages;
   /**
    * Pixels the new badge part still has to drop on the results screen.
    */
   private static int bannerTimer;
   /**
    * Opacity of the white pulse on the results screen after the last level of a group.
    */
   private static int pulseAlpha;
    private static int barImageHeight;
    private static Image sparkleImage;
    private static int barImageFrameWidth;
   /**
    * While true drawBoard hides the cursor; the play loop clears it once no gem moves.
    */
   private static boolean pressedFlag;
   /**
    * The key code or synthetic action waiting to be handled; 0 means none. Key callbacks and hit
    * tests set it, and each loop clears it after acting.
    */
   static int pendingAction;
   /**
    * Flying target gems: kind, counter x and y, and fixed-point offsets that ease to zero as the
    * gem moves from the board to the counter.
    */
   private static int[][] cellBuffer;
    /**
     * Counted down every third frame once the menu icon stops blinking; odd positive values hide
     * the counter text.
     */
    private static int progressBlink;
   private static int spinnerFrame;
    /**
     * Number of one-pixel border rings drawn around the counter box.
     */
    private static int borderWidth;
    /**
     * Size class picked from the width of sprite 1 (48 gives 3, 32 gives 0, 24 gives 1, anything
     * else 2); it sets digit spacing and nudges tile 34.
     */
    static byte difficulty;
    /**
     * How much the shown score rises per frame on the results panel.
     */
    private static int scoreStep;
    /**
     * Two bar pictures: the repeated body and the end cap of the draining bar.
     */
    private static Image[] barImages;
    private static int panelPadding;
    private static int panelHeight;
    private static int panelLineHeight;
    private static int panelWidth;
    /**
     * Score shown on the end-of-level panel, counted up towards credits.
     */
    private static int shownScore;
    /**
     * Height of the header band of the results and selection screens.
     */
    static int headerHeight;
   /**
    * Order in which gems are drawn; rebuilt every frame so breaking gems come last and appear on
    * top.
    */
   private static int[] drawOrder;
    // ---- sprite sizes ----
   static short[] heightTable;
    /**
     * Per-sprite width and, with heightTable, per-sprite height read from the sprite table; used
     * both to draw and to centre sprites.
     */
    static short[] spriteWidths;
    /**
     * Up to 40 sprite sheets; loadTileGroup keeps only the sheets of the current group.
     */
    private static Image[] tileImages;
    /**
     * Indexed by sprite id; a null image at tileImages[spriteTileIndex[id]] means that sprite is not
     * loaded, and the drawing falls back to plain fills or text.
     */
   private static byte[] spriteTileIndex;
   /**
    * Text rows loaded from the strings resource; menus, panels and labels index it by row and
    * entry.
    */
   public static String[][] textTable;
   /**
    * Milliseconds a panel stays locked against confirm keys after it opens.
    */
   private static long dialogDelay;
   /**
    * Time until which confirm keys are ignored in the play and results loops.
    */
   static long dialogEndTime;
   /**
    * Set by a tap on the results screen; repaintFrame turns it into feedback and clears it.
    */
   static boolean exitRequested;
    /**
     * Set by hit tests and some actions to ask repaintFrame for feedback, which clears it.
     */
    static boolean actionPending;
    private static int screenWidth;
    private static int centerX;
    /**
     * Width of one drained bar segment, a thirtieth of the bar width and at least 1.
     */
    private static int barSegmentWidth;
    /**
     * Latest pointer x; pointerY, dragStartX and dragStartY hold the latest y and the press point,
     * all in screen coordinates after the scroll offset.
     */
    private static int pointerX;
    static int dragStartX;
    static int pointerY;
    static int dragStartY;
   /**
    * Shot tracks added for each gem hit by idol 2's bonus.
    */
   private static int tracksPerShot;
   /**
    * Number shown beside the animated star counter, the total of stars earned.
    */
   private static int counterValue;
   /**
    * Set from the second text panel (menu item 13); it lets every level be chosen and shows
    * numbers on locked entries.
    */
   private static boolean allLevelsOpen;
    private static boolean debugOverlay;
    private static byte cursorStyle;
    // ---- HUD / decorations ----
  private static int slotCount;
   /**
    * True when at least one /mm track exists; the sound lock option is offered only then.
    */
   private static boolean hasStoredFile;
    /**
     * False when no track resource was found; the volume option is then removed from the menus.
     */
    private static boolean soundAvailable = true;
   /**
    * Full-screen touch layout; run() keeps it only when the canvas reports pointer events.
    */
   private static boolean fullScreen;
    private static boolean vibrationAvailable = true;
   private static int[] bgImageNames;
    private static int[] scoreDigits;
   private static int[] cellOrderB;
    private static int[] tilePrefixCode;
   private static int[] cellOrder;
    private static int[] primarySuffixCode;
   private static int[] cellIdsA;
    private static int[] fallbackSuffixCode;
    private static int[] textDataNames;
   private static int[] cellIdsC;
    private static int[] extraNameCodes;
    private static int[] cellIdsB;
   private static int[] cellIdsD;
    private static int[] creditsImageName;
   private static int[] cellSizes;
   private static int[] levelData2;
   /**
    * Name code of the strings resource that fills textTable.
    */
   private static int[] levelIndexList;
   private static String siteUrl;
   /**
    * Number of valid entries in hintMoves; a bought hint picks a random one below it.
    */
   private static int hintMoveCount;
    /**
     * Entries per cellData record: 10.
     */
    private static int cellLength;
    private static int levelImageCount;
   /**
    * Reduced by one for each gem that reaches the counter.
    */
   private static int level;
    private static int mmFlag;
    /**
     * Number of gem kinds; kinds run from 1 up to this value.
     */
    private static int randomRange;
    private static int slashFlag;
    /**
     * Number of idols and idol image sets: 3.
     */
    private static int totemCount;
    /**
     * True from a press until the frame that handles the release, or until a swap consumes the
     * touch.
     */
    static boolean pointerDown;
   private static int itemCount;
    private static int sparkleFrameCount;
    private static int timeLeft;
    private static int cursorFrameCount;
    private static int movesCount;
    /**
     * Sprite sheets to keep for each loading group, in ascending order.
     */
    private static int[][] tileGroups;
   /**
    * True while a bought hint is highlighted; a swap, a confirm key or the end of the level clears
    * it.
    */
   private static boolean actionLocked;
   private static boolean exitFlag;
   /**
    * True while the results panel is up; when it slides away hasInfoPanel takes over.
    */
   private static boolean hasNewLevel;
   /**
    * True while the info panel with the level message is up on the results screen.
    */
   private static boolean hasInfoPanel;
    static boolean loadingScreen;
    private static boolean drawFrame;
    static boolean soundLocked;
   /**
    * Set when no move is left; the play loop then shows a message and rebuilds the board.
    */
   static boolean chainFlag;
    private static boolean bonusActive;
    private static boolean startCancelled;
   private static boolean isWon;
    static boolean tutorialPending;
   /**
    * Set when the level ends; direction keys stop and the end panel and bar drain run.
    */
   private static boolean blockedInput;
   /**
    * Whether the page markers fit on the selection screen; runLevelSelect clears it when space is
    * short.
    */
   private static boolean autoplay;
   private static boolean animationPaused;
   /**
    * Whether the header fits on the selection screen.
    */
   private static boolean flashFlag;
    private static boolean scrollIntro;
    private static boolean endMessageShown;
    private static boolean bossFlag;
   /**
    * When true, a new best average opens the score submission.
    */
   static boolean sendScores;
   static boolean helpRequested;
    private static boolean hintShown;
    private static boolean menuLocked;
    /**
     * Result of the confirm screen: true for confirm, false for back.
     */
    private static boolean actionRequested;
   private static boolean moveFlag;
   private static boolean extraFlag;
    /**
     * Columns and rows of the last swap, kept so updatePieces can undo a swap that made no line;
     * all zero means none.
     */
    private static int[] pendingSwap;
  /**
   * Frames of delay added per row or column in the board entry animation.
   */
  private static int dropStep;
   /**
    * Frames of the placed tiles 31 to 35, one array per tile.
    */
   private static int[][] animationFrames;
  /**
   * Current frame of each tile animation, derived from animationTick.
   */
  private static int[] frameIndices;
    private static int animationTick;
   private static int frameCounter;
    private static int counterAnimTick;                    // animation counter
    /**
     * Gap between digit frames of the popup strip; negative values overlap the frames.
     */
    private static int digitSpacing;
    private static int animationSubTick;
    /**
     * Frame of the score icon blink, 1 to 4 while blinking and 0 otherwise.
     */
    private static int blinkPhase;
   /**
    * Frames left for idol 2's shots; when it reaches 0 the tracks are dropped.
    */
   private static int cooldown;
    private static int comboHeight;
    private static Image comboImage1;
   /**
    * Counter 0 to 20 that steps the time icon frames during the low-time warning.
    */
   private static int idleCounter;
    private static int comboFrameWidth;
    private static Image comboImage;
    private static Image cufruImage;
   private static int animTimerA;
    private static int cufruFrameWidth;
   private static int shotCount;
   private static int animTimerD;
    // ---- animation ----
   private static int animPhaseA;
    /**
     * Rows of the in-game options menu, in the format described above mainMenuData.
     */
    private static byte[][] optionsMenuData;
  private static int letterSpacing;
   static int activeCount;
   private static boolean hasBonus;
    private static int cursorTick;
   /**
    * Shot tracks of idol 2, indexed as track, point, then x1, y1, x2, y2 of a jittered pair around
    * the straight path.
    */
   private static int[][][] animFrames;
   /**
    * For each shot: column, row and the pixel centre of the hit cell.
    */
   private static int[][] unitPositions;
   private static Font font;
   private Graphics graphics;
   private static boolean gameRunning;
    /**
     * Vertical correction added to pointer y so that pointer positions stay on screen.
     */
    static int scrollOffset;
  /**
   * Number of white fades still to run; fadeAlpha is the opacity of the current one.
   */
  private static int fadeSteps;
  private static int fadeAlpha;
   /**
    * Half the screen height.
    */
   private static int canvasMidY;
   /**
    * Best score of each level, used for stars and the best average.
    */
   static int[] levelScores;
   /**
    * Three score thresholds of each level for one, two and three stars.
    */
   private static int[][] starThresholds;
    private static int targetScore;
   /**
    * Slide direction of the side HUD: 1 slides it out, -1 back in.
    */
   private static int lastCursor;
   private static int animCounter;
  private static int itemPadding;
   private static int hintCost;
   private static int flashCounter;
  /**
   * Width kept free for the side HUD: the widest of "00:00" and the time and score icons.
   */
  private static int maxScroll;
  /**
   * Distance the side HUD slides out, equal to maxScroll.
   */
  private static int labelOffset;
    private static int[] minuteDigits;
   private static int centerY;
   /**
    * Direction the results panels slide away: -1 up, 1 down, 0 still.
    */
   private static int dialogDir;
   private static boolean dialogAnimating;
   /**
    * Pixels the sliding panel still has to travel.
    */
   private static int dialogOffset;
   /**
    * Distance a results panel slides to leave the screen: half the screen plus half its own
    * height.
    */
   private static int dialogSpeed;
    // ---- geometry ----
   private static int zeroWidth;
   /**
    * Width of the info panel, the shorter screen side.
    */
   private static int infoPanelWidth;
    private static Image[] idolImages;
    private static int[] idolHeights;
    private static int[] secondDigits;
    private static int[] idolWidths;
    private static Image[] levelIconImages;
    private static int[] levelIconHeights;
   /**
    * Remaining blinks of the current idol on the results screen.
    */
   private static int blinkCounter;
    private static int maxLevelIconHeight;
    private static int[] levelIconHalfWidths;
   private static int menuTimerB;
    private static int maxLevelImageWidth;
   private static int pulseCount;
   private static int fadeDirection;
   /**
    * Pixels cut from the top of the current idol's fill; counting it down reveals the new level's
    * share.
    */
   private static int clipOffset;
   /**
    * Set by the play loop at the start of each frame; keyReleased uses it to tell whether the key
    * was already handled.
    */
   static boolean keyHandled;
  /**
   * The last five key codes pressed while a text panel is up.
   */
  private static int[] keyHistory;
    static boolean keyWasReleased;
   /**
    * Number of levels open to play, at least 1.
    */
   private static int levelCount;
    public static int soundCount;
    static Image listImage;
   static Image[] selImages;
    static int[] listEndWidths;
    private int[] frameNames;
   private static int comboCounter;
    /**
     * A sixteenth of the screen width, at least 1.
     */
    static int listScrollStep;
   private static int lastHint;
    /**
     * Levels the demo allows; refuseLevel stops at it.
     */
    private static int demoLevelLimit;
   /**
    * Value of timeRemaining at the last low-time tick.
    */
   private static long lastTickTime;
   /**
    * Sum of groupSizes.
    */
   static int totalLevels;
    /**
     * Number of segments the bar drains in.
     */
    private static int barSegmentCount;
   private static int spinnerTick;
   private static Image bannerImage;
    static Image backdropImage;
    private Image loadingImage;
   private static int bannerHeight;
   private static int bannerWidth;
    /**
     * Loading step of loadResources, drawn as a bar 4 pixels per step; -1 hides the bar.
     */
    private short loadProgress = -1;
    /**
     * Target gems kept on the board for each level.
     */
    private static int[] levelCellCounts;
  /**
   * Upper limit for level targets, and the width template for the counter box.
   */
  private static int maxGemTarget;
    // ---- gameplay / input ----
  private static int pageSlot;
    private static int[] difficultyLevels;
    /**
     * True while the main menu owns the loop; in play it keeps the board hidden behind menus.
     */
    public static boolean menuRunning;
   /**
    * Widest entry of text row 1, used for the options panel width.
    */
   private static int maxTextWidth;
    private static byte[][] mainMenuData;
   static Image creditsImage;
   static Image footerImage;
    // ---- floating text row slots ----
    private static byte defaultSlot;
    /**
     * Popup rows; a row whose value is 0 is free.
     */
    private static int[][] floatingTexts;     // floating texts
  private static boolean paused;
    static boolean ignoreTouch;
    // ---- screen & state ----
   public static byte gameState;
   /**
    * Best average score over the open levels.
    */
   static int bestAverage;
    private static int footerHeight;
    /**
     * Marks that the current touch has already been recorded as pressed.
     */
    static boolean drawPending;
    /**
     * True from a press until the frame that handles its release; it keeps pointerDown set across
     * resetFrameFlags.
     */
    static boolean inputBusy;
    /**
     * Set by a release and cleared at the end of the next paint, so taps are seen during exactly
     * one paint.
     */
    static boolean menuReady;
    /**
     * Bar picture tiled behind menu items and labels; its height sets item heights.
     */
    static Image boxImage;
    private static int[] imageHeights;
    private static int[] imageWidths;
    static boolean pointerReleased;
    private static int selectArrowHeight;
    private static Image arrowImage;
    private static int arrowWidth;
    private static Image[] selectorImages;
    private static Image[] helpImages;
    /**
     * Four level-select cell pictures: 0 locked, 1 open, 2 and 3 their highlighted versions.
     */
    private static Image[] cellImages;
    /**
     * A quarter of the widest cell picture: the gap between cells on a selection page.
     */
    private static int hitWidth;
    /**
     * Height of the tallest cell picture; hitOffset is the widest one's width.
     */
    private static int hitHeight;
    private static int hitOffset;
    /**
     * Pixel centre of each entry of each selection page, before the page offset.
     */
    private static int[][] cellPositionsX;
    private static int[][] cellPositionsY;
    private static int sectionGap;
    private static int selectorHeight;
  /**
   * Page shown on the level select, one per group.
   */
  private static int selectedPage;
    private static int selectorWidth;
    /**
     * y of the page markers on the level select.
     */
    private static int listTop;
    private static int selStarsFrameCount;
    static int buttonHeight;
    /**
     * Height of the seven-cell grid with its gaps; itemWidth is its width.
     */
    private static int itemHeight;
    private static Image selectionStarsImage;
    private static int animationHeight;                 // animation cell height
    private static int itemWidth;
    private static int animationWidth;                  // animation cell width
    private static int itemX;
    private static int itemY;
   private static Image[] counterImages;
    static Image[] softkeyImages;
    private static int footerOffset;
    private static int contentTop;
    private static int contentGap;
    private static int arrowInset;
    private static int blinkTick;
    /**
     * Toggled every three frames; the selected cell is highlighted only at 0, so it blinks.
     */
    private static int selectionState;
    private static int toggleTick;
    // ---- counter icons ----
    private static int counterHeight;
    private static int buttonWidth;
    private static int counterSpacing;
  private static int hideCount;
    /**
     * Side from which the turning page slides in: -1 after a turn right, 1 after a turn left.
     */
    private static int scrollDir;
    private static int maxIdolHeight;
    private static int scrollDelay;
   static Image shadowImage;
    /**
     * Pixels the page slide still has to travel; keys wait until it reaches 0.
     */
    private static int scrollCooldown;
   /**
    * Shortest time of one play-loop frame in milliseconds.
    */
   private static long minFrameTime;
   /**
    * Whether the tutorial was seen, stored with the progress.
    */
   private static boolean hasSaveSlot;
    /**
     * Sound on when the stored volume is above 0.
     */
    public static boolean soundOn;
    public static int soundVolume;
  /**
   * Position of each sprite inside its sheet; spriteX and spriteY are the signed draw offsets.
   */
  private static short[] spriteOffsetX;
  private static short[] spriteOffsetY;
    private static Image[] starImages;
   private boolean initFlag;
    private static int starMaxHeight;
    // ---- graphics helpers ----
    private static int starMaxWidth;
    private static short[] spriteX;
    private static short[] spriteY;
    private boolean hasTutorial;
    private boolean tutorialDone;
  /**
   * Thread that runs run().
   */
  static Thread thread;
   /**
    * Remaining time in milliseconds below which the low-time warning runs.
    */
   private static long lowTimeThreshold;
    /**
     * Time of the next score-icon blink.
     */
    private static long nextBlinkTime;
    private static long lastFrameTime;
   private static long lastTick;
    /**
     * Time of the last press and, with releaseTime, of the last release.
     */
    private static long pressStartTime;
   private static long frameDelta;
    private static long releaseTime;
   private static long updateTime;
   private static long paintTime;
   private static long frameStart;
   private static long frameEnd;
   private static long frameBegin;
   /**
    * One-based idol number whose bonus is armed or flying; 0 means none.
    */
   private static int pendingBonus;
    /**
     * Cached result of isDeviceMatched: above 0 when matched.
     */
    private int deviceMatch;
   /**
    * Phase of the flying bonus sprite, cycled 0 to 3.
    */
   private static int flightPhase;
   /**
    * Column of the target cell of the current idol bonus; selectedRow is its row.
    */
   private static int selectedCol;
   /**
    * Centre of the bonus target cell; hudDx and hudDy are fixed-point offsets from it, starting at
    * the idol and easing to zero.
    */
   private static int hudX;
   private static int hudDx;
   private static int selectedRow;
   private static int hudY;
   private static int hudDy;
   /**
    * Idol slots whose introduction panel was shown.
    */
   private static boolean[] cellRevealed;
   /**
    * Idols open in this level: the group index, plus one from the third level of the group on, at
    * most slotCount.
    */
   private static int openSlotCount;
    private static int maxTotemBaseHeight;
    private static Image[] totemAnimImages;
    private static Image[] totemBaseImages;
    private static int[] totemHeights;
    private static int[] totemAnimHeights;
    private static int[] totemBaseHeights;
  /**
   * Bottom centre of each idol; slotPosY holds the y.
   */
  private static int[] slotPosX;
    private static int[] totemAnimWidths;
    private static int[] totemBaseWidths;
    private static int maxTotemBaseWidth;
    static Image[] totemImages;
  private static int[] slotPosY;
   static int activeUnit;
    private static int maxTotemHeight;
    private static int[] totemWidths;
   /**
    * Frame of the armed idol's base animation: 1 and 2 while a bonus or shot runs, 0 otherwise.
    */
   private static int slotHighlightFrame;
    private static int maxTotemWidth;
  /**
   * How far the idols are slid off screen, between 0 and slotEnd.
   */
  private static int slotShift;
   private static int lastSlot;
   /**
    * Tutorial texts, one row per tutorial bit.
    */
   private static String[][] messageTable;
   /**
    * Tutorial bits already shown.
    */
   private static boolean[] cellVisited;
   /**
    * Tutorial bits still to show; the lowest set bit goes first.
    */
   private static int pendingMask;
  private static int slotEnd;
   /**
    * Tile id of the tutorial being shown: bit 0 gives 31.
    */
   static int selectedBit;
  private static int slotCenterX;
   private static int[][] effectGrid;
    private static boolean keyHeld;
  private static int slotCenterY;
    private static boolean keyChanged;
    public static boolean vibrate;
    /**
     * Text width of the confirm screen.
     */
    private static int dialogWidth;
    private static int canvasTop;
    static Image extraImage;
    // ---- timers ----
    private static int menuTimer;
    private static int animationFrame;                    // animation frame index
    private static byte fieldSlot;
    private static byte xSlot;

    /**
     * Draws each target gem in flight (cellBuffer entries with a kind) as sprite 41 plus kind
     * minus one, centred on the counter position plus its remaining offset.
     */
    private static void drawSprites(Graphics graphics)
    {
        if (cellBuffer == null)
        {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < cellBuffer.length; index++)
        {
            int[] particle = cellBuffer[index];
            if (particle[0] != 0)
            {
                int x = particle[1] + Resources.fromFixed(particle[3]);
                int y = particle[2] + Resources.fromFixed(particle[4]);
                // Kinds 1 to 7 map to sprites 41 to 47.
                int sprite = 41 + particle[0] - 1;
                drawSprite(graphics, sprite, x - (spriteWidths[sprite] >> 1), y - (heightTable[sprite] >> 1));
            }
        }
    }

    /**
     * Clears the screen with a fixed colour and draws the level background over it when it loaded.
     */
    static void drawBackground(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(14084);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (frameImage != null)
        {
            graphics.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the board, the gems, the cursor, the top bar, the side HUD, the end-of-level panel and
     * the soft keys, and hit-tests taps and swipes on them. The checks depend on the clip being
     * reset to the screen after each layer.
     */
    static void drawBoard(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        // Colour of the effect rectangle that fades over the board.
        int effectColor = 2175757;
        // a positive order draws the effect below the grid, a negative one above it
        if (effectActive && effectOrder > 0)
        {
            // While fading in, the effect rectangle is painted before the cells.
            fillRectClipped(graphics, boardX, boardY, areaWidth, boardHeight, effectColor, alphaValue);
        }
        // Cells are drawn unless the effect is still fading in.
        if (!effectActive || effectOrder < 0)
        {
            if (wireframeGrid)
            {
                fillRectClipped(graphics, boardX, boardY, areaWidth, boardHeight, 2175757, 224);
            }
            int row = 0;
            int cellY = boardY;
            while (row < rowCount)
            {
                int column = 0;
                int cellX = boardX;
                while (column < columnCount)
                {
                    // In wireframe mode each cell is only outlined.
                    if (wireframeGrid)
                    {
                        graphics.setColor(3756318);
                        graphics.drawRect(cellX, cellY, cellWidth - 1, cellHeight - 1);
                    }
                    else if (tileImages[spriteTileIndex[1]] == null)
                    {
                        // No cell sprite: a framed plain cell made of two fills.
                        graphics.setColor(3756318);
                        graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
                        graphics.setColor(2175757);
                        graphics.fillRect(cellX + 1, cellY + 1, cellWidth - 2, cellHeight - 2);
                    }
                    else
                    {
                        drawSprite(graphics, 1, cellX, cellY);
                    }
                    // Board taps count only when no panel, menu, bonus or swap is busy;
                    // isPointerInside also needs the pointer to be down.
                    if (!isBusy && !dialogShown && !blockedInput && !tutorialShown && !busy && !swapInProgress
                            && !boardBusy && isPointerInside(cellX, cellY, cellWidth, cellHeight))
                    {
                        // Any accepted board tap asks for feedback.
                        actionPending = true;
                        if (cursorActive)
                        {
                            // tapping a neighbour of the selected cell swaps the two
                            boolean swapped = false;
                            // A tap right of the cursor: swapWith(-1, 0) swaps with column
                            // cursorColumn + 1. Example: cursor at column 3, tap on column 4 swaps
                            // 3 and 4.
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
                            // A tap on a cell that is not a neighbour moves the selection there.
                            if (!swapped)
                            {
                                cursorColumn = column;
                                cursorRow = row;
                            }
                        }
                        else
                        {
                            // First tap picks the tapped gem.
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
            fillRectClipped(graphics, boardX, boardY, areaWidth, boardHeight, effectColor, alphaValue);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16766720);
        // Frame around the board.
        graphics.drawRect(boardX - 1, boardY - 1, areaWidth + 1, boardHeight + 1);
        // swipe over the board swaps the selected gem
        if (!isBusy && !dialogShown && !blockedInput && !tutorialShown && !busy && !swapInProgress && !boardBusy
                && cursorActive && isHeldIn(boardX, boardY, areaWidth, boardHeight))
        {
            // The deltas are pointer minus origin, so a positive deltaX means the pointer moved
            // right and swapWith(-1, 0) takes the cell at +1.
            int deltaX = pointerX - dragStartX;
            int deltaY = pointerY - dragStartY;
            // The larger of the two movements decides the swipe axis.
            if (Resources.abs(deltaX) > Resources.abs(deltaY))
            {
                // A swipe must exceed one cell; with cellWidth 32, a drag 40 pixels right swaps
                // with the cell to the right.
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
        // A bought hint lights both cells of the move; hintDelay makes it blink.
        if (actionLocked && hintDelay == 0)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(65280);
            int[] hint = hintMoves[hintIndex];
            graphics.fillRect(hint[4], hint[5], cellWidth, cellHeight);
            graphics.fillRect(hint[6], hint[7], cellWidth, cellHeight);
        }
        if (!effectActive)
        {
            // Gems are clipped to the board so falling ones do not show above it.
            graphics.setClip(boardX, boardY, areaWidth, boardHeight);
            int count = drawOrder.length;
            for (int index = 0; index < count; index++)
            {
                int gemIndex = drawOrder[index];
                int[] gem = cellData[gemIndex];
                int x = gem[1] + Resources.fromFixed(gem[3]);
                int y = gem[2] + Resources.fromFixed(gem[4]);
                // Plain gems use sprites 13 and up, target gems 22 and up; kind 3 plain gives
                // sprite 15.
                int sprite = gem[0] - 1;
                if (gem[6] != 0)
                {
                    sprite += 22;
                }
                else
                {
                    sprite += 13;
                }
                // Tile 31 hides the gem under it.
                if (gem[0] != 0 && gem[7] != 31)
                {
                    drawSprite(graphics, sprite, x - (spriteWidths[sprite] >> 1), y - (heightTable[sprite] >> 1));
                }
                if (gem[7] != 0)
                {
                    // The overlay sprite is the current frame of the placed tile.
                    int overlay = getValue(gem[7]);
                    // Tile 34 is lifted by 2 or 3 pixels in two size classes.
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
                    drawSprite(graphics, overlay, x - (spriteWidths[overlay] >> 1), y - (heightTable[overlay] >> 1));
                }
                // Break frames: activateCell sets base 50 and frame 1, so sprites 50 to 53 play as
                // frame rises to 4.
                if (gem[8] != 0)
                {
                    int mark = gem[9] + gem[8] - 1;
                    drawSprite(graphics, mark, x - (spriteWidths[mark] >> 1), y - (heightTable[mark] >> 1));
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        // The cursor is shown only while the board takes input.
        if (!pressedFlag && (!isBusy && !dialogShown && !blockedInput && !tutorialShown && !busy
                && !swapInProgress && !boardBusy))
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int inset = 0;
            if (!cursorActive)
            {
                // While no gem is picked the cursor blinks through cursorFrame; a picked gem shows
                // frame 0.
                inset = cursorFrame;
            }
            if (cursorImages != null)
            {
                // Cursor images are centred on the cell.
                graphics.drawImage(cursorImages[inset], cursorX + (cellWidth >> 1), cursorY + (cellHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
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
                // Dark inner lines under the bracket arms.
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
        // The time bar is centred vertically in the top bar.
        int barY = (topBarHeight - heightTable[2]) >> 1;
        graphics.fillRect(timeBarX, barY, timeBarWidth, heightTable[2]);
        drawSprite(graphics, 8, timeBarX, barY);
        drawSprite(graphics, 9, timeBarX + timeBarWidth - spriteWidths[9], barY);
        graphics.setColor(16766720);
        graphics.drawRect(timeBarX - 1, barY - 1, timeBarWidth + 1, heightTable[2] + 1);
        // The normal fill is drawn during play, and also at the end when the bar images are
        // missing.
        if (!blockedInput || !timeBarEnabled)
        {
            graphics.setClip(timeBarX, barY, timeBarFill, heightTable[2]);
            short tileWidth = spriteWidths[2];
            // The fill sprite is repeated across the clipped fill width.
            for (int tileX = timeBarX; tileX < timeBarX + timeBarFill + tileWidth; tileX += tileWidth)
            {
                drawSprite(graphics, 2, tileX, barY);
            }
        }
        else if (barAnimating)
        {
            short barHeight = heightTable[2];
            if (barSteps > 0)
            {
                // Each frame drains one segment; at 0 the animation stops and confirm keys are
                // locked again for dialogDelay.
                barSteps--;
            }
            if (barSteps == 0)
            {
                barAnimating = false;
                barSteps = 0;
                dialogEndTime = System.currentTimeMillis() + dialogDelay;
            }
            int fillWidth = 0;
            // Drained width is barSteps times barSegmentWidth; 33 steps of 6 pixels give 198.
            for (int step = 0; step < barSteps; step++)
            {
                fillWidth += barSegmentWidth;
            }
            graphics.setClip(timeBarX, barY, fillWidth, barHeight);
            // The bar body is repeated up to the current end.
            for (int partX = timeBarX; partX < timeBarX + fillWidth; partX += barImages[0].getWidth())
            {
                graphics.drawImage(barImages[0], partX, barY, Graphics.TOP | Graphics.LEFT);
            }
            int endX = timeBarX + fillWidth;
            graphics.setClip(timeBarX, barY, timeBarWidth, barHeight);
            graphics.drawImage(barImages[1], endX, barY, Graphics.TOP | Graphics.LEFT);
            // The sparkle strip sits 3 pixels before the end cap's right edge and shows frame
            // sparkleFrame, clipped to the bar.
            if (sparkleImage != null)
            {
                int imageX = endX + barImages[1].getWidth();
                imageX -= 3;
                int frameOffset = 0;
                for (int frame = 0; frame < sparkleFrame; frame++)
                {
                    frameOffset += barImageFrameWidth;
                }
                int visibleWidth = barImageFrameWidth;
                if (imageX + visibleWidth > timeBarX + timeBarWidth)
                {
                    visibleWidth = timeBarX + timeBarWidth - imageX;
                }
                if (visibleWidth > 0)
                {
                    graphics.setClip(imageX, 0, visibleWidth, screenHeight);
                    graphics.drawImage(sparkleImage, imageX - frameOffset,
                            barY + (barHeight >> 1) - (barImageHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Portrait only: the counter box at the right end of the board's width.
        if (!isLandscape)
        {
            graphics.setColor(panelColor);
            short boxHeight = heightTable[6];
            int boxY = (topBarHeight - boxHeight) >> 1;
            // The box ends where the board ends: timeBarX plus areaWidth.
            int boxX = timeBarX + panelSlack - progressWidth;
            graphics.fillRect(boxX, boxY, progressWidth, boxHeight);
            drawSprite(graphics, 6, boxX, boxY);
            drawSprite(graphics, 7, boxX + progressWidth - spriteWidths[7], boxY);
            // Flash after a gem arrives.
            if (flashPhase > 0 && flashPhase % 2 == 0)
            {
                graphics.setColor(4521728);
                graphics.fillRect(boxX, boxY, progressWidth, boxHeight);
            }
            graphics.setColor(16766720);
            for (int border = 1; border <= borderWidth; border++)
            {
                graphics.drawRect(boxX - border, boxY - border, progressWidth + (border << 1) - 1, boxHeight + (border << 1) - 1);
            }
            boolean showCount = true;
            // Counter text blinks while progressBlink runs.
            if (progressBlink > 0 && progressBlink % 2 == 0)
            {
                showCount = false;
            }
            if (showCount)
            {
                drawHudText(graphics,
                        new StringBuffer().append(gemsCollected).append("/").append(gemTargets[selectedIndex]).toString(),
                        boxX + (progressWidth >> 1), boxY + (boxHeight >> 1), 3);
            }
            // Sprite 3 sits between the bar and the counter box.
            drawSprite(graphics, 3, timeBarX + timeBarWidth, (topBarHeight >> 1) - (heightTable[3] >> 1));
        }
        // While lastCursor and lastSlot are 1 (a panel or the menu is up) the HUD slides out to
        // labelOffset and the idols to slotEnd, two pixels a frame; at -1 they slide back in.
        if ((hudSlide += lastCursor << 1) < 0 || hudSlide > labelOffset)
        {
            hudSlide = lastCursor < 0 ? 0 : labelOffset;
        }
        if ((slotShift += lastSlot << 1) < 0 || slotShift > slotEnd)
        {
            slotShift = lastSlot < 0 ? 0 : slotEnd;
        }
        // Landscape: time and score stack in the left margin, centred on the board's middle.
        if (isLandscape)
        {
            if (!blockedInput && !summaryHidden && !overlayShown)
            {
                int fontHeight = Resources.fonts[0].getHeight();
                // Middle of the left margin.
                int hudX = boardX >> 1;
                int lineHeight = heightTable[5] + fontHeight;
                int halfLine = lineHeight >> 1;
                int timeSprite = hudIconD;
                boolean showTimeIcon = true;
                int centerY = boardY + (boardHeight >> 1);
                int timeY = centerY - (halfLine >> 1);
                drawHudText(graphics, formatTime(timeRemaining), hudX - hudSlide, timeY, 33);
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
                drawHudText(graphics, new StringBuffer().append("").append(credits).toString(), hudX - hudSlide,
                        scoreY + lineHeight, 33);
            }
        }
        else
        {
            // Portrait: time at the left and score at the right under the board.
            if (!blockedInput && !summaryHidden && !overlayShown)
            {
                int fontHeight = Resources.fonts[0].getHeight();
                int hudY = boardY + boardHeight + borderWidth + hudMargin;
                int hudX = hudMargin;
                int lineHeight = heightTable[5] + fontHeight;
                int timeSprite = hudIconD;
                // too little room below the board: drop the icons
                boolean compact = false;
                // Too little room for icons: only text is drawn, half a line apart.
                if (hudY + lineHeight + (fontHeight >> 1) > screenHeight)
                {
                    lineHeight = fontHeight >> 1;
                    compact = true;
                }
                boolean shifted = false;
                // Still no room: the HUD is pulled up so half of hudBottomSpace stays free.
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
                drawHudText(graphics, formatTime(timeRemaining), hudX - hudSlide, hudY + lineHeight, 6);
                int rightX = screenWidth - 1;
                if (shifted)
                {
                    // When pulled up, the score moves left of the menu icon.
                    rightX -= spriteWidths[10];
                }
                int scoreSprite = scoreIconSprite;
                if (!compact)
                {
                    drawSprite(graphics, scoreSprite, rightX - spriteWidths[4] + hudSlide, hudY);
                }
                drawHudText(graphics, new StringBuffer().append("").append(credits).toString(), rightX + hudSlide,
                        hudY + lineHeight, 10);
            }
        }
        drawSprites(graphics);
        drawEffects(graphics);
        drawFloatingTexts(graphics);
        drawComboText(graphics);
        // End-of-level state: a tap anywhere counts as confirm.
        if (blockedInput && !summaryHidden)
        {
            if (isTapped(0, 0, screenWidth, screenHeight))
            {
                actionPending = true;
                pendingAction = 53;
            }
            // The panel waits for the bar to finish draining.
            if (!barAnimating)
            {
                int panelX = (screenWidth - panelWidth) >> 1;
                int panelY = (screenHeight - panelHeight) >> 1;
                int fontHeight = fonts[0].getHeight();
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (alphaBlending)
                {
                    // Screen darkened behind the panel.
                    fillRectClipped(graphics, 0, 0, screenWidth, screenHeight, 0, 144);
                }
                drawFramedPanel(graphics, panelX, panelY, panelWidth, panelHeight);
                int lineY = panelY + (panelPadding + (panelLineHeight >> 1));
                String title;
                // Title for time out or for a finished target.
                if (timeRemaining <= 0L)
                {
                    title = textTable[3][1];
                }
                else
                {
                    title = textTable[3][0];
                }
                // title bobs up and down over an eight-tick cycle
                int bounce;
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
                drawFilledBox(graphics, centerX, titleY, panelWidth, fontHeight);
                fonts[0].drawText(graphics, title, centerX, titleY, Graphics.HCENTER | Graphics.VCENTER);
                // The time row only appears when time was left.
                if (timeRemaining > 0L)
                {
                    lineY += panelPadding + panelLineHeight;
                    if (tileImages[spriteTileIndex[5]] != null)
                    {
                        drawSprite(graphics, 5, panelX + panelPadding, lineY - (heightTable[5] >> 1));
                    }
                    else
                    {
                        fonts[0].drawText(graphics, textTable[3][4], panelX + panelPadding, lineY, Graphics.VCENTER | Graphics.LEFT);
                    }
                    // Time used: the limit minus what is left.
                    fonts[0].drawText(graphics, formatTime(levelTimes[selectedIndex] - timeRemaining),
                            panelX + panelWidth - panelPadding, lineY, Graphics.VCENTER | Graphics.RIGHT);
                }
                int scoreY = lineY + (panelPadding + panelLineHeight);
                // Score row: icon if loaded, text label otherwise.
                if (tileImages[spriteTileIndex[4]] != null)
                {
                    drawSprite(graphics, scoreIconSprite, panelX + panelPadding, scoreY - (heightTable[4] >> 1));
                }
                else
                {
                    fonts[0].drawText(graphics, textTable[3][5], panelX + panelPadding, scoreY, Graphics.VCENTER | Graphics.LEFT);
                }
                // count the shown score up towards the real one
                if (shownScore < credits && (shownScore += scoreStep) > credits)
                {
                    shownScore = credits;
                }
                fonts[0].drawText(graphics, new StringBuffer().append("").append(shownScore).toString(),
                        panelX + panelWidth - panelPadding, scoreY, Graphics.VCENTER | Graphics.RIGHT);
                // The panel's confirm soft key.
                drawSoftKeys(graphics, textTable[3][8], null, 12380645);
            }
        }
        drawMessages(graphics);
        // Hint corner: hidden while a hint shows, a panel is open or the level is over.
        if (bannerOn && leftSoftkeyImage != null && (!actionLocked || hintDelay != 0) && !blockedInput
                && !dialogShown && !overlayShown)
        {
            graphics.drawImage(leftSoftkeyImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            // The tap area is half the height under the board and half the screen wide; in
            // landscape it is an eighth of the height and the left margin.
            int touchHeight = (screenHeight - (boardY + boardHeight)) >> 1;
            int touchWidth = centerX;
            if (isLandscape)
            {
                touchHeight = screenHeight >> 3;
                touchWidth = boardX;
            }
            // A tap there asks for a hint.
            if (isTapped(0, screenHeight - touchHeight, touchWidth, touchHeight))
            {
                pendingAction = 48;
                actionPending = true;
            }
        }
        // Menu icon in the lower right, with the matching tap area.
        if (!blockedInput && !dialogShown && !overlayShown)
        {
            boolean showIcon = true;
            if (rightSoftkeyBlink > 0)
            {
                showIcon = rightSoftkeyBlink % 2 == 0;
            }
            if (showIcon)
            {
                drawSprite(graphics, 10, screenWidth - spriteWidths[10], screenHeight - heightTable[10]);
            }
            int touchHeight = (screenHeight - (boardY + boardHeight)) >> 1;
            int touchWidth = centerX;
            if (isLandscape)
            {
                touchHeight = screenHeight >> 3;
                touchWidth = boardX;
            }
            if (isTapped(screenWidth - touchWidth, screenHeight - touchHeight, touchWidth, touchHeight))
            {
                // The same action as the right soft key, opening the options menu.
                pendingAction = -7;
                actionPending = true;
            }
        }
    }

    /**
     * Results screen after a won level: header with group and level, the badge stack on the
     * footer, the idol strip, the panels and a white pulse. A tap anywhere confirms.
     */
    private static void drawResults(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(5227642);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The badge stack is centred vertically when no footer picture exists.
        int top = (screenHeight - totalLevelImageHeight) >> 1;
        int footerY = drawFooter(graphics, top + totalLevelImageHeight, true);
        // split the overall level index into stage and level within the stage
        int stage = 0;
        int levelInStage = 0;
        int stageCount = groupSizes.length;
        int remaining = selectedIndex;
        for (int index = 0; index < stageCount; index++)
        {
            // Example with groups {7,7,7}: index 9 gives group 1, level 2.
            if (remaining < groupSizes[index])
            {
                stage = index;
                levelInStage = remaining;
                break;
            }
            remaining -= groupSizes[index];
        }
        // Width of "0" in the header font, used as margin.
        int digitWidth = Resources.fonts[fontIndex].stringWidth("0");
        int headerY = headerHeight >> 1;
        Resources.fonts[fontIndex].drawText(graphics,
                new StringBuffer().append(textTable[7][0]).append(stage + 1).toString(), centerX, headerY, Graphics.HCENTER | Graphics.VCENTER);
        Resources.fonts[fontIndex].drawText(graphics,
                new StringBuffer().append(levelInStage + 1).append("/").append(groupSizes[stage]).toString(),
                screenWidth - digitWidth, headerY, Graphics.VCENTER | Graphics.RIGHT);
        drawHeaderIcons(graphics, digitWidth, headerY);
        // offset climbs as parts are stacked upward from the footer.
        int offset = 0;
        int lastPart = badgeIndex;
        // Without a win the played level's part is not shown.
        if (!levelWon)
        {
            lastPart--;
        }
        for (int part = 0; part <= lastPart; part++)
        {
            if (part == badgeIndex)
            {
                // The new part rides bannerTimer pixels higher and drops into place as it runs
                // down.
                offset += bannerTimer;
            }
            if (part < menuPartCount && levelImages[part] != null)
            {
                graphics.drawImage(levelImages[part], centerX, footerY - offset, Graphics.BOTTOM | Graphics.HCENTER);
                offset += levelImages[part].getHeight();
            }
        }
        // The shadow animation plays once under the new part, then menuAnimFrame returns to -1.
        if (idolShadowImages != null && menuAnimFrame >= 0 && idolShadowImages[menuAnimFrame] != null
                && levelImages[badgeIndex] != null)
        {
            graphics.drawImage(idolShadowImages[menuAnimFrame], centerX,
                    footerY - offset + levelImages[badgeIndex].getHeight(), Graphics.HCENTER | Graphics.VCENTER);
            if (++menuAnimFrame >= idolShadowImages.length)
            {
                menuAnimFrame = -1;
            }
        }
        drawMenuMarkers(graphics, footerY, lastPart);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A spinner shows once the slide has ended, while loaded is false.
        if (!loaded && bannerTimer <= 0 && Resources.spinnerFrames != null)
        {
            graphics.drawImage(Resources.spinnerFrames[spinnerFrame],
                    screenWidth - Resources.loadingSize + (Resources.loadingSize >> 1),
                    screenHeight - Resources.loadingSize + (Resources.loadingSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        drawMenuTitle(graphics);
        drawMenuButtons(graphics);
        // Values of 7 or less are not painted.
        if (pulseAlpha > 7)
        {
            fillRectClipped(graphics, 0, 0, screenWidth, screenHeight, 16777215, pulseAlpha);
        }
        // A tap sets confirm and asks for exit feedback.
        if (isTapped(0, 0, screenWidth, screenHeight))
        {
            pendingAction = 53;
            exitRequested = true;
        }
    }

    /**
     * Draws the two-part footer and returns its line: the top of the lower part, or the footerY
     * passed in when the parts are missing.
     */
    private static int drawFooter(Graphics graphics, int footerY, boolean withOffset)
    {
        if (footerImages != null && footerImages[0] != null && footerImages[1] != null)
        {
            // The footer line sits where the lower part fits above the bottom; footerShift only
            // moves the drawing.
            int y = footerY = screenHeight - footerImages[1].getHeight();
            if (withOffset)
            {
                y += footerShift;
            }
            graphics.drawImage(footerImages[0], centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(footerImages[1], centerX, y, Graphics.TOP | Graphics.HCENTER);
            drawFooterDecor(graphics);
        }
        return footerY;
    }

    //  information box
    private static void drawInfoBox(Graphics g) {

        if (!hasInfoPanel) {
            return;
        }

        // Line height and gap of the panel font.
        int gh = fonts[0].getHeight();
        int gap = fonts[0].lineSpacing;

        // width
        int w = infoPanelWidth;

        // text height plus padding on both sides
        int h = Resources.margin + (zeroWidth << 1);

        if (boxImage != null && gh < boxImage.getHeight()) {
            boxImage.getHeight();
        }

        // badge height
        int vs = 0;
        if (levelImages != null && levelImages[badgeIndex] != null) {
            vs = levelImages[badgeIndex].getHeight();
        }

        // money row height
        int ic = gh;
        // Money row is as tall as the score icon when that is taller than the text.
        if (tileImages[spriteTileIndex[4]] != null && ic < heightTable[4]) {
            ic = heightTable[4];
        }
        // badge and money rows
        if (timeRemaining > 0L) {
            // Badge row, money row and the gaps around them, only when time was left.
            h += vs + ic + (gap << 1) + gap;
        }

        // divided by 2
        dialogSpeed = canvasMidY + (h >> 1);

        // The info panel is centred on centerY, which moves while it slides away.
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

        int y = y0 + zeroWidth;

        if (timeRemaining > 0L) {
            if (levelImages != null && levelImages[badgeIndex] != null) {
                g.drawImage(levelImages[badgeIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += vs + gap;
        }

        // informative text / content.
        for (int i = 0; i < Resources.labelCount; i++) {
            // Each wrapped label line is drawn and y moves down by its stored height.
            Resources.fonts[0].drawText(g, Resources.labels[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += Resources.labelWidths[i];
        }

        // total money
        if (timeRemaining > 0L) {
            y += gap + (ic >> 1);

            if (tileImages[spriteTileIndex[4]] != null) {
                drawSprite(g, scoreIconSprite, x0 + zeroWidth, y - (heightTable[4] >> 1));
            } else {
                fonts[0].drawText(g, textTable[3][5], x0 + zeroWidth, y, Graphics.VCENTER | Graphics.LEFT);
            }

            // value
            fonts[0].drawText(g, "" + credits, x0 + w - zeroWidth, y, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    private static void drawStatsPanel(Graphics g) {


        if (!hasNewLevel) {
            return;
        }

        // Height and digit width of the header font.
        int dh = Resources.fonts[fontIndex].getHeight();
        int w = Resources.fonts[fontIndex].stringWidth("0");

        // row padding: half a line, at least one counter icon high
        int padding = dh >> 1;
        // Rows are spaced at least one counter icon apart when the icons load.
        if (counterImages != null && counterImages[1] != null && padding < (counterHeight + 1)) {
            padding = (counterHeight + 1);
        }

        // panel height (padding + 5 rows)
        int dh2 = padding + ((5 * (dh + padding)));

        // row of star icons
        if (starImages != null && starImages[0] != null && starImages[1] != null) {
            dh2 += starMaxHeight + padding;
        } else if (counterImages != null && counterImages[0] != null && counterImages[1] != null) {
            dh2 += counterHeight + padding;
        }

        // height is too large (beyond screen height with margin)
        if (dh2 > (screenHeight - (buttonHeight << 1))) {
            // space left for padding once the fixed rows are taken
            int availableHeight = screenHeight - (buttonHeight << 1) - (dh * 5);
            int count = 0;
            if (starImages != null && starImages[0] != null && starImages[1] != null) {
                availableHeight -= starMaxHeight;
                count = 1;
            }
            // padding width adjustments
            padding = availableHeight / (count + 5 + 1);
            if (padding < 1) {
                padding = 1;
            }

            dh2 = padding + ((5 * (dh + padding)));
            if (starImages != null && starImages[0] != null && starImages[1] != null) {
                dh2 += starMaxHeight + padding;
            } else if (counterImages != null && counterImages[0] != null && counterImages[1] != null) {
                dh2 += counterHeight + padding;
            }
        }

        // width: screen width, at most the screen height
        int dw = screenWidth;
        // At most a square panel.
        if (dw > screenHeight) {
            dw = screenHeight;
        }

        int x0 = (screenWidth - dw) >> 1;
        // Sliding distance: half the screen plus half the panel.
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
        int y = y0 + padding + dh;

        Resources.fonts[fontIndex].drawText(g, textTable[12][0], centerX, y, Graphics.BOTTOM | Graphics.HCENTER);

        // row2: score
        y += padding + dh;
        // With x equal to dw, labels start one digit width in from the left edge.
        x = dw;
        Resources.fonts[fontIndex].drawText(g, textTable[12][1], x0 + (dw - x + w), y, Graphics.LEFT | Graphics.BOTTOM);

        // Row 2 shows the three-star threshold.
        String scoreText = "" + starThresholds[selectedIndex][2];

        Resources.fonts[0].drawText(g, scoreText, x0 + dw - w, y, Graphics.RIGHT | Graphics.BOTTOM);

        // counter icons left of the score, when the padding leaves room for them
        if (counterImages != null && counterImages[1] != null && padding >= counterHeight) {
            // value area is right-aligned
            int valueRight = x0 + dw - w;

            // Three icons take three counter spacings.
            int coinCount = 0;
            for (int i = 0; i < 3; i++) {
                coinCount += counterSpacing;
            }

            int scoreMeasureW = Resources.fonts[0].stringWidth(scoreText);
            // start left of whichever is wider: the icons or the score text
            int chipStartX;
            if (coinCount > scoreMeasureW) {
                chipStartX = valueRight - coinCount;
            } else {
                chipStartX = valueRight - scoreMeasureW;
            }

            for (int i = 0; i < 3; i++) {
                g.drawImage(counterImages[1], chipStartX, y, 0x14);
                chipStartX += counterSpacing;
            }
        }

        // row3: time
        y += padding + dh;
        Resources.fonts[fontIndex].drawText(g, textTable[12][2], x0 + (dw - x + w), y, Graphics.LEFT | Graphics.BOTTOM);

        // This row shows the difference levelTimes[selectedIndex] minus timeRemaining, formatted by
        // formatTime.
        long timeTaken = levelTimes[selectedIndex] - timeRemaining;

        Resources.fonts[0].drawText(g, formatTime(timeTaken), x0 + dw - w, y, Graphics.RIGHT | Graphics.BOTTOM);

        // row4: turn
        y += padding + dh;
        Resources.fonts[fontIndex].drawText(g, textTable[12][3], x0 + (dw - x + w), y, Graphics.LEFT | Graphics.BOTTOM);

        Resources.fonts[0].drawText(g, "" + gemTargets[selectedIndex], x0 + dw - w, y, Graphics.RIGHT | Graphics.BOTTOM);

        // row5: money
        y += padding + dh;
        Resources.fonts[fontIndex].drawText(g, textTable[12][4], x0 + (dw - x + w), y, Graphics.LEFT | Graphics.BOTTOM);

        Resources.fonts[0].drawText(g, "" + credits, x0 + dw - w, y, Graphics.RIGHT | Graphics.BOTTOM);

        // star icons
        if ((starImages != null && starImages[0] != null && starImages[1] != null)
                || (counterImages != null && counterImages[0] != null && counterImages[1] != null)) {
            // prefer the star images, fall back to the counter icons
            int useStars;
            int iconHeight;
            int iconSpacing;
            if (starImages != null && starImages[0] != null && starImages[1] != null) {
                iconHeight = starMaxHeight;
                iconSpacing = starMaxWidth;
                useStars = 1;
            } else {
                iconHeight = counterHeight;
                iconSpacing = counterSpacing;
                useStars = 0;
            }
            // reveal animation: stars appear one by one, then blink
            int coinIdx = animPhaseA >> 2;
            // animPhaseA rises each frame; coinIdx is a quarter of it, and after 9 it stops at -1,
            // which shows all three icons.
            if (coinIdx < 9) {
                animPhaseA++;
            } else {
                coinIdx = -1;
            }
            int coinY = y + padding + (iconHeight >> 1);
            int coinCount =  getStars(selectedIndex);
            int coinX = centerX;
            // One subtraction of the spacing centres three icons spaced iconSpacing apart on
            // centerX.
            for (int i = 2; i > 0; i -= 2) {
                coinX -= iconSpacing;
            }

            for (int i = 0; i < 3; i++) {
                // coinIdx 0 to 2 shows that many icons; from 3 to 8 even values hide all, odd ones
                // show all, so they blink before staying.
                if (coinIdx >= 0 && (coinIdx <= i || (coinIdx >= 3 && (coinIdx & 1) == 0))) {
                    break;
                }
                // Earned icons pick star image 0; the counter icons use the opposite order.
                int pick = (i < coinCount) ? 0 : 1;
                if (useStars == 0) {
                    pick = pick == 0 ? 1 : 0;
                }
                if (useStars != 0) {
                    g.drawImage(starImages[pick], coinX, coinY, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(counterImages[pick], coinX, coinY, Graphics.VCENTER | Graphics.HCENTER);
                }
                coinX += iconSpacing;
            }
        }

        // softkeys
        drawSoftKeys(g, textTable[0][11], null, 0xBCE9E5);
    }


    /**
     * Draws the idol strip along the bottom: full idols for earlier groups, icon halves for later
     * ones, and the current group's idol filled up to its played level. It is skipped while the
     * results panel is open.
     */
    private static void drawIconStrip(Graphics g, int mapsX, int mapsY) {

        if (hasNewLevel) {
            return;
        }

        // size
        int col = Resources.fonts[0].stringWidth("0");
        // strip bottom y
        int slotY = screenHeight - col;
        // strip start x
        int slotX = col;

        if (mapsX > slotY - maxLevelIconHeight - col) {
            slotY = mapsX + maxLevelIconHeight + ((screenHeight - mapsX - maxLevelIconHeight) >> 1);
        }


        if (slotY > screenHeight) {
            slotY = screenHeight - 1;
        }

        // Index of the played level's group.
        int slotCount = getLevelIndex();

        for (int i = 0; i < groupSizes.length; i++) {

            if (i < slotCount) {
                // Earlier groups show their full idol.
                g.setClip(slotX, slotY - idolHeights[i], idolWidths[i], idolHeights[i]);
                g.drawImage(idolImages[i], slotX, slotY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // the current entry shows the second half of its image
                int cw = 0;
                if (i <= slotCount) {
                    cw = levelIconHalfWidths[i];
                }
                int ch = levelIconHeights[i];
                // Only half an icon width is shown; the current group shows the right half, later
                // ones the left half.
                g.setClip(slotX, slotY - ch, levelIconHalfWidths[i], ch);
                if (levelIconImages != null && levelIconImages[i] != null) {
                    g.drawImage(levelIconImages[i], slotX - cw, slotY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            // current entry: progress fill, blinking while blinkCounter > 0
            if (i == slotCount) {
                boolean show = true;
                if (blinkCounter > 0) {
                    show = (blinkCounter % 2 == 0);
                }
                if (show) {
                    // The fill height is proportional to mapsY + 1 out of groupSizes[i], so
                    // groupSizes[i] must be non-zero. Example: height 30, mapsY 4 and groupSizes 10 fill
                    // 15 pixels. clipOffset then trims the top of that fill.
                    int ph = (idolHeights[i] * (mapsY + 1)) / groupSizes[i];
                    g.setClip(slotX, slotY - ph + clipOffset, idolWidths[i], ph - clipOffset);
                    g.drawImage(idolImages[i], slotX, slotY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            // Each entry advances by half the icon width plus a digit width.
            slotX += levelIconHalfWidths[i] + col;
        }
    }

    /**
     * Clears the screen with a fixed colour and draws the menu backdrop over it when loaded.
     */
    static void drawBackdrop(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(14084);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // background image over the fill, if loaded
        if (backdropImage != null) {
            g.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Draws each live popup, newest slots last; combo popups show the combo picture and the count,
     * others a signed value.
     */
    private static void drawFloatingTexts(Graphics g) {

        if (floatingTexts == null) {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        // Rows are drawn from the end so the first slot ends on top.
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
                        // Width of the count in strip frames. Example: "3x" with frame 10 and
                        // spacing -2 gives 2 * 8 + 2 = 18.
                        digitWidth = (len * (comboFrameWidth + digitSpacing)) - digitSpacing;
                    }
                }
                int gap = (comboFrameWidth + digitSpacing) >> 1;
                totalW = iw + gap + digitWidth;

                // keep the combo inside the play area
                if (twz - (totalW >> 1) < boardX) {
                    twz = boardX + (totalW >> 1);
                }
                if (twz + (totalW >> 1) > (boardX + areaWidth)) {
                    twz = (boardX + areaWidth) - (totalW >> 1);
                }

                int x0 = twz - (totalW >> 1);
                g.drawImage(comboImage, x0, floatingTexts[i][ySlot] - defaultSlot + floatingTexts[i][fieldSlot],
                        Graphics.VCENTER | Graphics.LEFT);

                drawNumber(g, countStr, x0 + (iw + gap), floatingTexts[i][ySlot] - defaultSlot + floatingTexts[i][fieldSlot], Graphics.VCENTER | Graphics.LEFT);
            } else {
                // Positive values get a plus sign.
                String str = floatingTexts[i][0] > 0
                        ? ("+" + floatingTexts[i][0])
                        : ("" + floatingTexts[i][0]);

                // digit images if loaded, otherwise the normal font
                if (comboImage1 != null) {
                    drawNumber(g, str, floatingTexts[i][xSlot], floatingTexts[i][ySlot] - defaultSlot + floatingTexts[i][fieldSlot],
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    Resources.fonts[0].drawText(g, str, floatingTexts[i][xSlot], floatingTexts[i][ySlot] - defaultSlot + floatingTexts[i][fieldSlot],
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Fills width by height from the origin and draws the credits picture over it; the footer
     * picture is added in game states 4 and 8.
     */
    static void drawScreenBackground(Graphics g, int x, int y, int width, int height, int mode) {

        g.setClip(0, 0, width, height);

        g.setColor(14084);
        g.fillRect(0, 0, width, height);

        // background image over the fill, if loaded
        if (creditsImage != null) {
            g.drawImage(creditsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        // bottom footer: only in game states 4 and 8
        if (footerImage != null) {
            if (gameState == 4 || gameState == 8) {
                g.drawImage(footerImage, centerX, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws a nine-part frame from sprites 96 to 104: corners, repeated edges and a repeated
     * centre. Each part is clipped to its half of the panel inside the caller's clip, so small
     * panels show half of each corner.
     */
    static void drawFramedPanel(Graphics g, int x, int y, int w, int h) {
        // no frame sprites -> translucent fill
        if (tileImages == null || tileImages[spriteTileIndex[96]] == null) {
            fillRectClipped(g, x, y, w, h, 0xC8F4EF, 192);
            return;
        }

        // The caller's clip is saved and put back at the end.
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

        // Space between the two top corners.
        int innerW = w - spriteWidths[96] - spriteWidths[98];
        if (innerW > 0) {
            int startX = x + spriteWidths[96];
            int px;
            // upper horizontal
            if (setClipRect(g, startX, y, innerW, h >> 1, saveX, saveY, saveW, saveH)) {
                // Edge tiles repeat at the width of sprite 97; the extra tile after the loop
                // covers the last part, cut by the clip.
                for (px = startX; px < startX + innerW; px += spriteWidths[97]) {
                    drawSprite(g, 97, px, y);
                }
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

        // Space between the top and bottom corners.
        int innerH = h - heightTable[96] - heightTable[102];
        if (innerH > 0) {
            int startY = y + heightTable[96];
            int py;
            // left vertical
            if (setClipRect(g, x, startY, w >> 1, innerH, saveX, saveY, saveW, saveH)) {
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
                for (cy = startY; cy < startY + innerH; cy += heightTable[99]) {
                    drawSprite(g, 100, cx, cy);
                }
                drawSprite(g, 100, cx, cy);
            }
        }

        g.setClip(saveX, saveY, saveW, saveH);
    }

    /**
     * Full-width translucent panel of all label lines; text shows once menuTimer passes 5, and
     * after 20 the timer restarts at 0. Nothing is drawn while menuTimer is negative.
     */
    private static void drawCountPanel(Graphics g) {
        if (menuTimer < 0) {
            return;
        }

        // height = half-line padding + rows; width = full screen
        byte font = fontIndex;
        int dh = fonts[font].getHeight();
        int pad = dh >> 1; // padding = half line height
        // The height counts every entry of Resources.labels, not labelCount. Example: dh 12 and 3
        // labels give 6 + 18 * 3 = 60.
        int rowCount = Resources.labels.length;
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
                Resources.fonts[font].drawText(g, Resources.labels[i], centerX, y, Graphics.VCENTER | Graphics.HCENTER);
                y += dh + pad;
            }
        }

        // after 20 ticks, reset the timer
        if (menuTimer > 20) {
            menuTimer = 0;
        }
    }

    /**
     * Draws a bar behind a label, centred on the given point: the box picture repeated across the
     * width, or a translucent box without it. Returns false for the fallback.
     */
    static boolean drawFilledBox(Graphics g, int pathPointX, int y, int width, int height) {


        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // The clip is first widened to the screen inside the saved clip.
        setClipRect(g, 0, 0, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);

        int left = pathPointX - (width >> 1);
        int right = pathPointX + (width >> 1);
        int top = y - (height >> 1);
        int bottom = y + (height >> 1);
        // no bar image: translucent box only
        if (boxImage == null) {
            fillRectClipped(g, left, top, right - left, bottom - top, 0xFFFFFF, 144);
            return false;
        }
        if (boxImage != null) {
            int tw = boxImage.getWidth();
            boxImage.getHeight();
            // The picture is clipped to the box's width but keeps its own height, centred on y.
            setClipRect(g, left, 0, right - left, screenHeight, clipX, clipY, clipWidth, clipHeight);
            int x = left;
            while (x < right) {
                g.drawImage(boxImage, x, y, Graphics.VCENTER | Graphics.LEFT);
                x += tw;
            }
            g.drawImage(boxImage, x, y, Graphics.VCENTER | Graphics.LEFT); // last tile (may overflow)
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

    /**
     * Draws one level-select page of seven entries with their numbers and stars, shifted by the
     * given x offset; taps are accepted only on a page that is not sliding.
     */
    private static void drawItemGrid(Graphics g, int firstCol, int gapY) {
        int cols = cellPositionsX[firstCol].length;
        // stage becomes the global index of the page's first level, then rises per entry.
        int stage = 0;
        for (int i = 0; i < firstCol; i++) {
            stage += groupSizes[i];
        }
        int row = 0;
        while (row < cols) {
            int x = cellPositionsX[firstCol][row] + gapY;
            int y = cellPositionsY[firstCol][row] + itemY;

            int imgIdx;
            boolean showStars;
            // Entries from levelCount on use image 0 and show no number, unless allLevelsOpen is set.
            if ((stage) >= levelCount && !allLevelsOpen) {
                imgIdx = 0;
                showStars = true;
            } else {
                imgIdx = 1;
                showStars = false;
            }
            // The selected entry uses the highlighted picture while the blink shows it.
            if (row == pageSlot && selectionState == 0) {
                imgIdx += 2;
            }
            g.drawImage(cellImages[imgIdx], x, y, Graphics.VCENTER | Graphics.HCENTER);

            // The tap area is the picture grown by a quarter width all round; a tap selects and
            // confirms the entry.
            if (gapY == 0 && isTapped(x - (hitWidth >> 1), y - (hitWidth >> 1), hitOffset + hitWidth, hitHeight + hitWidth)) {
                pendingAction = 53;
                actionPending = true;
                pageSlot = row;
            }

            if (!showStars) {
                fonts[1].drawText(g, ((stage) + 1) + "", x, y, Graphics.VCENTER | Graphics.HCENTER);
            }

            // Three star slots under each entry, filled up to the level's stars.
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

    /**
     * Draws one marker per page, centred, with the current page highlighted; skipped when they do
     * not fit.
     */
    private static void drawPageMarkers(Graphics g) {
        if (!autoplay) {
            return;
        }

        if (selectorImages != null && selectorImages[0] != null && selectorImages[1] != null) {
            int y = listTop + (selectorHeight >> 1);
            int sp = selectorWidth;
            int x = centerX - (((slotCount) - 1) >> 1) * sp; // markers centered on the screen
            for (int i = 0; i < slotCount; i++) {
                int pick = (i == selectedPage) ? 1 : 0; // selected marker
                g.drawImage(selectorImages[pick], x, y, Graphics.VCENTER | Graphics.HCENTER);
                x += sp;
            }
        }
    }

    /**
     * Draws the animated star, or a static counter icon, then the star total a digit width to its
     * right.
     */
    private static void drawAnimatedCounter(Graphics g, int x, int y) {
        if (selectionStarsImage != null) {
            // The star strip advances one frame every second call.
            if (++counterAnimTick >= 2) {
                counterAnimTick = 0;
                if (++animationFrame >= selStarsFrameCount) {
                    animationFrame = 0;
                }
            }
            int offX = 0;
            for (int i = 0; i < animationFrame; i++) {
                offX += animationWidth;
            }
            g.setClip(x, y - (animationHeight >> 1), animationWidth, animationHeight);
            g.drawImage(selectionStarsImage, x - offX, y - (animationHeight >> 1), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            x += animationWidth;
        } else if (counterImages != null && counterImages[1] != null) {
            g.drawImage(counterImages[1], x, y, Graphics.VCENTER | Graphics.LEFT);
            x += counterSpacing;
        }

        // count text after the icon
        g.setClip(0, 0, screenWidth, screenHeight);
        x += Resources.fonts[fontIndex].stringWidth("0");
        Resources.fonts[1].drawText(g, "" + counterValue, x, y, Graphics.VCENTER | Graphics.LEFT);
    }

// Drawing helpers (soft keys, sprites, slots, dialogs, fades), board and HUD layout, level
// bookkeeping, time formatting and key handling.

  static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, int color)
  {
    // Draws the left and right soft keys along the bottom and maps taps on them to actions -6 and
    // -7. Each key is as wide as its text plus one line height.
    g.setClip(0, 0, screenWidth, screenHeight);
    TextFont textFont = fonts[fontIndex];
    if (leftLabel != null)
    {
      int j = textFont.stringWidth(leftLabel) + textFont.getHeight();
      // A colour fill replaces the bar picture when it is missing.
      if (!drawTiledBar(g, 0, 0, screenHeight - buttonHeight, j, buttonHeight))
      {
        g.setColor(color);
        g.fillRect(0, screenHeight - buttonHeight, j, buttonHeight);
      }
      textFont.drawText(g, leftLabel, j >> 1, screenHeight - buttonHeight + (buttonHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
      // The tap area is buttonWidth wide, which may differ from the drawn width.
      if (isTapped(0, screenHeight - buttonHeight, buttonWidth, buttonHeight))
      {
        pendingAction = -6;
        actionPending = true;
      }
    }
    if (rightLabel != null)
    {
      int i = textFont.stringWidth(rightLabel) + textFont.getHeight();
      if (!drawTiledBar(g, 1, screenWidth - i, screenHeight - buttonHeight, i, buttonHeight))
      {
        g.setColor(color);
        g.fillRect(screenWidth - i, screenHeight - buttonHeight, i, buttonHeight);
      }
      textFont.drawText(g, rightLabel, screenWidth - (i >> 1), screenHeight - buttonHeight + (buttonHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
      if (isTapped(screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight))
      {
        pendingAction = -7;
        actionPending = true;
      }
    }
  }

  /**
   * Draws one sprite from its sheet: the sheet is placed so the sprite's area lands at x plus
   * spriteX, and a clip cuts out just that area. Sprite 0, a negative sheet index or a missing
   * sheet draws nothing.
   */
  public static void drawSprite(Graphics g, int sprite, int x, int y)
  {
    if (sprite == 0) {
      return;
    }
    if (spriteTileIndex[sprite] < 0) {
      return;
    }
    if (tileImages[spriteTileIndex[sprite]] == null) {
      return;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int i = x + spriteX[sprite];
    int j = y + spriteY[sprite];
    int i4 = spriteWidths[sprite];
    int i3 = heightTable[sprite];
    int i7 = i;
    int i6 = j;
    // Sprites entirely off screen are skipped.
    if ((i >= screenWidth) || (j >= screenHeight) || (i + i4 < 0) || (j + i3 < 0)) {
      return;
    }
    // Intersect the sprite rectangle with the current clip
    if (i7 < clipX)
    {
      i4 -= clipX - i7;
      i7 = clipX;
    }
    if (i6 < clipY)
    {
      i3 -= clipY - i6;
      i6 = clipY;
    }
    if (i7 + i4 > clipX + clipWidth)
    {
      i4 = clipX + clipWidth - i7;
    }
    if (i6 + i3 > clipY + clipHeight)
    {
      i3 = clipY + clipHeight - i6;
    }
    // Only the part inside the caller's clip is drawn; the clip is restored afterwards.
    if ((i4 > 0) && (i3 > 0))
    {
      g.setClip(i7, i6, i4, i3);
      g.drawImage(tileImages[spriteTileIndex[sprite]], i - spriteOffsetX[sprite], j - spriteOffsetY[sprite], Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws the open idols at their slots, shifted by the slide offset; the armed idol is drawn from
   * its base strip instead, in frame slotHighlightFrame.
   */
  private static void drawSlots(Graphics g)
  {
    if ((totemImages == null) || (openSlotCount <= 0)) {
      return;
    }
    int i = 0;
    int n = 0;
    // Landscape slides along x, portrait along y.
    if (isLandscape) {
      i = slotShift;
    } else {
      n = slotShift;
    }
    for (int j = 0; j < openSlotCount; j++) {
      if (pendingBonus != j + 1)
      {
        int k = slotPosX[j] + i;
        int m = slotPosY[j] + n;
        g.drawImage(totemImages[j], k, m, Graphics.BOTTOM | Graphics.HCENTER);
      }
    }
    if ((pendingBonus > 0) && (totemBaseImages != null))
    {
      int j = pendingBonus - 1;
      int i2 = 0;
      // Each frame of the base strip is one base width further right.
      for (int i1 = 0; i1 < slotHighlightFrame; i1++) {
        i2 += totemBaseWidths[j];
      }
      int i3 = slotPosX[j] - (totemBaseWidths[j] >> 1) + i;
      int i4 = slotPosY[j] - totemBaseHeights[j] + n;
      g.setClip(i3, i4, totemBaseWidths[j], totemBaseHeights[j]);
      g.drawImage(totemBaseImages[j], i3 - i2, i4, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Sets game state 12 for one repaint, which draws the level background, then puts the previous
   * state back.
   */
  static void restartLevel()
  {
    byte b1 = gameState;
    gameState = 12;
    NET_Lizard.game.repaintFrame();
    gameState = b1;
  }

  /**
   * Draws the confirm screen: backdrop, a framed panel of the wrapped text, and two soft keys; a
   * tap anywhere confirms.
   */
  private static void drawConfirmText(Graphics g)
  {
    drawBackdrop(g);
    int i = dialogWidth;
    int j = Resources.fonts[0].lineSpacing;
    int k = Resources.fonts[0].getHeight();
    int m = k + j;
    // Panel margin: a quarter of the space left beside the text.
    int n = screenWidth - i >> 2;
    int i2 = 0;
    int i1 = Resources.labels.length;
    // Text height: one line plus gap per label, minus the last gap.
    for (int i4 = 0; i4 < i1; i4++) {
      i2 += m;
    }
    i2 -= j;
    int i5 = screenWidth - i >> 1;
    // Centred in the space above the soft keys.
    int i6 = screenHeight - buttonHeight - i2 >> 1;
    drawFramedPanel(g, i5 - n, i6 - n, i + (n << 1), i2 + (n << 1));
    int i7 = i6 + (k >> 1);
    for (int i8 = 0; i8 < i1; i8++)
    {
      Resources.fonts[0].drawText(g, Resources.labels[i8], i5, i7, Graphics.VCENTER | Graphics.LEFT);
      i7 += m;
    }
    if (isTapped(0, 0, screenWidth, screenHeight))
    {
      pendingAction = 53;
      actionPending = true;
    }
    drawSoftKeys(g, textTable[0][2], textTable[0][3], 12380645);
  }

  /**
   * Draws a soft key background of width from its three-part picture: the middle part repeated,
   * then both caps. Returns false when that picture is missing, so the caller fills instead.
   */
  private static boolean drawTiledBar(Graphics g, int side, int x, int y, int width, int height)
  {
    if ((softkeyImages == null) || (softkeyImages[side] == null)) {
      return false;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // softkeyImages[side] is a strip of three equal parts (left cap, middle, right cap), each a
    // third of buttonWidth wide.
    int i1 = buttonWidth / 3;
    int i2 = x + width;
    int n = x + i1;
    int i3 = x + width - i1;
    // Middle section is tiled, then the left and right caps are drawn
    for (int i5 = n; i5 < i3; i5 += i1) {
      // The last middle tile is cut where the right cap begins.
      if (i5 + i1 >= i3) {
        g.setClip(i5, y, i3 - i5, height);
      } else {
        g.setClip(i5, y, i1, height);
      }
      g.drawImage(softkeyImages[side], i5 - i1, y, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(x, y, i1, height);
    g.drawImage(softkeyImages[side], x, y, Graphics.TOP | Graphics.LEFT);
    g.setClip(i2 - i1, y, i1, height);
    // The right cap is the last third, so the picture is moved left by two thirds.
    g.drawImage(softkeyImages[side], i2 - i1 - (i1 << 1), y, Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    return true;
  }

  /**
   * Paints a white cover at fadeAlpha and lowers it by 30 a frame. When it drops below 0 one step
   * ends; from 255 a step lasts 9 frames (255 - 9 * 30 = -15).
   */
  static void drawFade(Graphics g)
  {
    if (fadeAlpha > 7) {
      fillRectClipped(g, 0, 0, screenWidth, screenHeight, 0xFFFFFF, fadeAlpha);
    }
    if ((fadeSteps > 0) && (fadeAlpha > 0))
    {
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

  static void fillRectClipped(Graphics g, int x, int y, int width, int height, int color, int alpha)
  {
    // Only a display with alpha blending blends; otherwise the rectangle is filled opaque and
    // alpha has no effect.
    if (alphaBlending)
    {
      BaseCanvas.fillAlphaRect(g, x, y, width, height, color, alpha);
      return;
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setColor(color);
    g.setClip(x, y, width, height);
    g.fillRect(x, y, width, height);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Leaves the menu state and resumes play and the purchase module.
   */
  private static void resumeGame()
  {
    menuRunning = false;
    gameRunning = true;
    KeyRouter.resume();
  }

  /**
   * Starts a fade and opens the score submission of HighScoreScreen, then drops any input left
   * from it.
   */
  private static void openHighScores()
  {
    setFade(1);
    HighScoreScreen.layoutScreen(0, screenHeight);
    HighScoreScreen.open(null);
    resetFrameFlags();
    pendingAction = 0;
  }

  /**
   * Shows this canvas and starts run() on its thread.
   */
  public final void showAndStart()
  {
    Display.getDisplay(NET_Lizard.instance).setCurrent(this);
    thread.start();
  }

  /**
   * Sum of stars over all levels.
   */
  private static int getTotalStars()
  {
    int i = 0;
    for (int j = 0; j < totalLevels; j++) {
      i += getStars(j);
    }
    return i;
  }

  /**
   * Counts track files named prefix plus 0, 1, 2 and so on in any of four sound formats, stopping
   * at the first missing number. Example: /mm0.mid and /mm1.amr give 2.
   */
  private static int countTracks(String prefix)
  {
    int i = 0;
    while ((Resources.loader.getResourceSize(prefix + i + ".mid") > 0) || (Resources.loader.getResourceSize(prefix + i + ".amr") > 0) || (Resources.loader.getResourceSize(prefix + i + ".mp3") > 0) || (Resources.loader.getResourceSize(prefix + i + ".wav") > 0)) {
      i++;
    }
    return i;
  }

  /**
   * Current frame sprite of placed tile 31 to 35; other ids give 0, which drawSprite skips.
   */
  static int getValue(int id)
  {
    int i = 0;
    switch (id)
    {
    case 31: 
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

  /**
   * Width of text drawn with the cufru strip. Example: "12/30" with frame 8 and spacing 1 gives 5
   * * 9 - 1 = 44.
   */
  private static int measureText(String text)
  {
    if (text == null) {
      return 0;
    }
    int i = text.length();
    if (i <= 0) {
      return 0;
    }
    int j = 0;
    for (int k = 0; k < i; k++) {
      j += cufruFrameWidth + letterSpacing;
    }
    return j - letterSpacing;
  }

  /**
   * Position of selectedIndex inside its group, clamped to the group's last entry.
   */
  static int getLevelPosition()
  {
    int i = selectedIndex;
    int j = getLevelIndex();
    for (int k = 0; k < j; k++) {
      i -= groupSizes[k];
    }
    if (i >= groupSizes[j]) {
      i = groupSizes[j] - 1;
    }
    return i;
  }

  static int getLevelIndex()
  {
    // groupSizes holds the size of each group. Example {5,5,5}: selectedIndex 7 falls in group 1.
    // Indexes past the end clamp to the last group.
    int i = selectedIndex + 1;
    for (int j = 0; j < groupSizes.length; j++)
    {
      if (i <= groupSizes[j]) {
        return j;
      }
      i -= groupSizes[j];
    }
    return groupSizes.length - 1;
  }

  static int getGroupSize(int group)
  {
    return groupSizes[group];
  }

  /**
   * Stars for a level's best score. Example: thresholds 100, 200, 300 and score 250 give 2.
   */
  private static int getStars(int index)
  {
    if (levelScores[index] >= starThresholds[index][2]) {
      return 3;
    }
    if (levelScores[index] >= starThresholds[index][1]) {
      return 2;
    }
    if (levelScores[index] >= starThresholds[index][0]) {
      return 1;
    }
    return 0;
  }

  private static int[] randomCell()
  {
    int i = Resources.randomInt(0, columnCount - 1);
    int j = Resources.randomInt(0, rowCount - 1);
    return new int[] { i, j };
  }

  /**
   * Global index of the entry chosen on the selection page. Example: groups of 7, page 1, slot 3
   * gives 10.
   */
  private static int selectedLevelIndex()
  {
    int i = 0;
    for (int j = 0; j < selectedPage; j++) {
      i += groupSizes[j];
    }
    return i + pageSlot;
  }

  // Formats milliseconds as mm:ss
  private static String formatTime(long millis)
  {
    int i = (int)(millis / 1000L);
    int j = i % 60;
    int k = i - j;
    k %= 3600;
    int m = k / 60;
    minuteDigits[1] = (m % 10);
    minuteDigits[0] = (m / 10);
    secondDigits[1] = (j % 10);
    secondDigits[0] = (j / 10);
    StringBuffer text = new StringBuffer();
    text.append(minuteDigits[0]);
    text.append(minuteDigits[1]);
    text.append(":");
    text.append(secondDigits[0]);
    text.append(secondDigits[1]);
    return text.toString();
  }

  /**
   * Platform hide: sounds stop and stay off until the next input after showNotify. During play the
   * clock restarts on return, and play pauses into the options menu unless the purchase module is
   * open.
   */
  public final void hideNotify()
  {
    paused = true;
    hideCount = 1;
    Cleanup.stopSounds();
    if ((gameRunning) && (!blockedInput) && (gameState != 14))
    {
      lastTick = 0L;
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
    return bestAverage;
  }

  /**
   * Clearing cellData makes initSprite allocate new records, then every cell gets a new gem.
   */
  private static void resetCells()
  {
    cellData = null;
    for (int i = 0; i < rowCount; i++) {
      for (int j = 0; j < columnCount; j++) {
        initSprite(j, i);
      }
    }
  }

  /**
   * Sizes the top bar in a first pass and places the time bar and counter box in a second one,
   * after the board size is known.
   */
  private static void layoutHud(boolean boardKnown)
  {
    int i = Resources.fonts[0].getHeight();
    if (!boardKnown)
    {
      // First pass, before the board size is known: topBarHeight is the taller HUD sprite plus a
      // quarter of the font height above and below. Example: font 16, sprite 20 gives 28.
      hudSlide = 0;
      short j = heightTable[8];
      if ((!isLandscape) && (j < heightTable[6])) {
        j = heightTable[6];
      }
      itemPadding = (i >> 2);
      topBarHeight = (j + (itemPadding << 1));
      return;
    }
    timeBarX = boardX;
    panelSlack = areaWidth;
    // The box is wide enough for the longest count, maxGemTarget over itself.
    String str = maxGemTarget + "/" + maxGemTarget;
    if (cufruImage != null) {
      progressWidth = measureText(str);
    } else {
      progressWidth = Resources.fonts[0].stringWidth(str);
    }
    short s = spriteWidths[3];
    // A missing sprite 3 still leaves 3 pixels between bar and box.
    if (s <= 0) {
      s = 3;
    }
    // Bar, separator and box share the board width. Example: board 224, separator 8, box 40 give a
    // bar of 176.
    timeBarWidth = (panelSlack - s - progressWidth);
    if (isLandscape)
    {
      // Landscape shows no box, so the bar spans the board width, centred.
      timeBarWidth = panelSlack;
      timeBarX = screenWidth - timeBarWidth >> 1;
    }
  }

  /**
   * Prepares per-level values: the flight table, the clock, the target and the number of open
   * idols.
   */
  private static void prepareLevel()
  {
    if (layoutFrozen) {
      return;
    }
    // Four flight slots per target gem the level keeps on the board.
    cellBuffer = new int[levelCellCounts[selectedIndex] << 2][5];
    timeRemaining = levelTimes[selectedIndex];
    targetScore = gemTargets[selectedIndex];
    // Example: group 1 and the fourth level of it give 1 + 1 = 2 open idols.
    openSlotCount = getLevelIndex();
    if (getLevelPosition() + 1 >= 3) {
      openSlotCount += 1;
    }
    if (openSlotCount > slotCount) {
      openSlotCount = slotCount;
    }
  }

  /**
   * Lays out the 7 by 7 board under the top bar, centred, and fills cellGrid with ids in row
   * order.
   */
  private static void layoutBoard()
  {
    layoutHud(false);
    columnCount = 7;
    rowCount = 7;
    areaWidth = (columnCount * cellWidth);
    boardHeight = (rowCount * cellHeight);
    // Centred horizontally.
    boardX = (screenWidth - areaWidth >> 1);
    boardY = (0 + topBarHeight);
    if (isLandscape)
    {
      // Landscape: the board rests on the bottom edge and the top bar shrinks to fit above it.
      boardY = (screenHeight - boardHeight - 1);
      int i = 0;
      int j = i + topBarHeight;
      // Shrink the top padding when the HUD does not fit above the board
      if (j + 1 > boardY - 1)
      {
        // Space left after the sprite height is split evenly into new top and bottom padding; if
        // none is left, topBarHeight is squeezed to the space available.
        int k = boardY - 1 - (topBarHeight - (itemPadding << 1));
        if (k > 0)
        {
          int m = k >> 1;
          topBarHeight -= (itemPadding << 1);
          itemPadding = m;
          topBarHeight += (itemPadding << 1);
        }
        else
        {
          topBarHeight = (boardY - 3);
        }
      }
    }
    layoutHud(true);
    cellGrid = new int[rowCount][columnCount];
    int i1 = 0;
    for (int n = 0; n < rowCount; n++) {
      for (int i2 = 0; i2 < columnCount; i2++) {
        cellGrid[n][i2] = (i1++);
      }
    }
    // Room for every horizontal and vertical pair: 2 * 6 * 7 = 84 on a 7 by 7 board.
    hintMoves = new int[(columnCount - 1) * rowCount << 1][8];
  }

  /**
   * Rerolls gems until no line remains, then lifts every gem by the board height and picks one of
   * seven entry animations made of delays and offsets.
   */
  private static void shuffleBoard()
  {
    do
    {
    } while (updateBoard(false));
    // Each gem starts one board height higher and falls in.
    for (int j = 0; j < rowCount; j++) {
      for (int k = 0; k < columnCount; k++)
      {
        int m = cellGrid[j][k];
        cellData[m][4] -= Resources.toFixed(boardHeight);
      }
    }
    int n = 0;
    int j = 0;
    int i1;
    // Pick one of the entry animations for the cells
    switch (i1 = Resources.randomInt(0, 6))
    {
    // Rows enter bottom first, each dropStep frames after the one below.
    case 0: 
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
    // Columns drop from left to right.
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
    // Columns drop from right to left.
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
    // Rows slide in from the left instead of falling.
    case 3: 
      for (int k = rowCount - 1; k >= 0; k--)
      {
        for (int i3 = 0; i3 < columnCount; i3++)
        {
          int i4 = cellGrid[k][i3];
          cellData[i4][5] = j;
          cellData[i4][3] = (-Resources.toFixed(areaWidth));
          cellData[i4][4] = 0;
        }
        j += dropStep;
      }
      break;
    // Rows slide in from the right.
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
    // Rows alternate between the right and the left.
    case 5: 
      for (int k = rowCount - 1; k >= 0; k--)
      {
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
    // Every gem starts at a random offset, without delay.
    case 6: 
      for (int k = rowCount - 1; k >= 0; k--) {
        for (int i3 = 0; i3 < columnCount; i3++)
        {
          int i4 = cellGrid[k][i3];
          cellData[i4][3] = Resources.toFixed(Resources.randomInt(-areaWidth, areaWidth));
          cellData[i4][4] = Resources.toFixed(Resources.randomInt(-boardHeight, boardHeight));
        }
      }
    }
  }

  /**
   * Places the idols beside the board (landscape) or under it (portrait), spaced evenly, and
   * starts them slid out so they slide in. Also sets the width of the side HUD column.
   */
  private static void layoutSlots()
  {
    if (isLandscape)
    {
      int i = boardX + areaWidth;
      int j = screenWidth - i;
      int k = 0;
      int m;
      if (totemBaseImages != null) {
        m = maxTotemBaseWidth;
      } else {
        m = maxTotemWidth;
      }
      int n = j - m;
      int i1 = n >> 1;
      // Landscape: idols centred in the space right of the board.
      slotCenterX = (i + i1 + (m >> 1));
      // The idols start slotEnd away and lastSlot -1 brings them in 2 pixels a frame.
      slotShift = (slotEnd = i1 + m);
      lastSlot = -1;
    }
    else
    {
      int i = boardY + boardHeight;
      int j = screenHeight - i;
      int k = 0;
      int m;
      if (totemBaseImages != null) {
        m = maxTotemBaseHeight;
      } else {
        m = maxTotemHeight;
      }
      int n = j - m;
      int i1 = n >> 1;
      // Portrait: idol bottoms sit above the screen bottom by half the free space.
      slotCenterY = (screenHeight - i1);
      slotShift = (slotEnd = i1 + m);
      lastSlot = -1;
    }
    if (cufruImage != null) {
      maxScroll = measureText("00:00");
    } else {
      maxScroll = Resources.fonts[0].stringWidth("00:00");
    }
    if (maxScroll < spriteWidths[5]) {
      maxScroll = spriteWidths[5];
    }
    if (maxScroll < spriteWidths[4]) {
      maxScroll = spriteWidths[4];
    }
    labelOffset = maxScroll;
    lastCursor = -1;
    // Arrays are sized for slotCount even though only openSlotCount entries are laid out.
    slotPosX = new int[slotCount];
    slotPosY = new int[slotCount];
    if (openSlotCount <= 0) {
      return;
    }
    if (isLandscape)
    {
      int i = screenHeight;
      int j = 0;
      for (int k = 0; k < openSlotCount; k++) {
        j += totemHeights[k];
      }
      // Equal gaps above, between and below. Example: height 240, idols 60 and 70 give (240 - 130)
      // / 3 = 36.
      int m = (i - j) / (openSlotCount + 1);
      int i1 = slotCenterX;
      int i2 = m;
      for (int k = 0; k < openSlotCount; k++)
      {
        slotPosY[k] = (i2 + totemHeights[k]);
        slotPosX[k] = i1;
        i2 += m + totemHeights[k];
      }
    }
    else
    {
      // Portrait leaves the side HUD column free on both sides.
      int i = screenWidth - (maxScroll << 1);
      int j = 0;
      for (int k = 0; k < openSlotCount; k++) {
        j += totemWidths[k];
      }
      int i2 = (i - j) / (openSlotCount + 1);
      int i1 = maxScroll + i2;
      int i3 = slotCenterY;
      for (int k = 0; k < openSlotCount; k++)
      {
        slotPosX[k] = (i1 + (totemWidths[k] >> 1));
        slotPosY[k] = i3;
        i1 += i2 + totemWidths[k];
      }
    }
  }

  private static void setFade(int steps)
  {
    // A fade runs only with alpha blending: one step starting fully opaque.
    if (alphaBlending)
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

  /**
   * Routes a key first to the purchase module and the score screen, then keeps it as pendingAction
   * for the loop that owns the screen.
   */
  protected final void keyPressed(int keyCode)
  {
    int k;
    tryPollNetwork();
    if (KeyRouter.handleKey(keyCode)) {
      return;
    }
    if (HighScoreScreen.startAction(keyCode)) {
      return;
    }
    switch (gameState)
    {
    // Game state 10 (a text panel) records keys for a key sequence.
    case 10: 
      if (System.currentTimeMillis() > 1000L) {
        // The history shifts left and the new key goes last.
        for (k = 0; k < keyHistory.length - 1; k++) {
          keyHistory[k] = keyHistory[(k + 1)];
        }
        keyHistory[(keyHistory.length - 1)] = keyCode;
      }
      // Key sequence '#' followed by a digit code selects a cheat, confirmed with '5'
      Resources.cheatState = 0;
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
          // Only the first entry after 35 decides: 50, 55, 56 or 57 give states 10 to 13, anything
          // else 0.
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
          // The fifth entry must be 53 to switch the chosen flag on.
          if ((Resources.cheatState >= 10) && (keyCode == 53)) {
            Resources.cheats[(Resources.cheatState - 10)] = true;Resources.cheatState = 0;
          }
          break;
        }
      }
      break;
    }
    // keyHandled false tells keyReleased the key has not been through a play frame yet.
    pendingAction = keyCode;
    keyHandled = false;
  }


    /**
     * A release after the play loop has seen the key clears it; an earlier release marks it to be
     * cleared after one frame handles it, so a short press still acts once.
     */
    protected final void keyReleased(int keyCode) {
        if (KeyRouter.isOpen()) {
            return;
        }
        if (HighScoreScreen.endAction()) {
            return;
        }
        if (keyHandled) {
            pendingAction = 0;
            return;
        }
        keyWasReleased = true;
    }

    /**
     * Loads the two star pictures and keeps their largest size; running out of memory drops the
     * set.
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
     * Loads the four cursor frames; the set is kept only when all load.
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
     * Loads the level background under the main suffix, then the fallback suffix.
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
     * Loads a level behind a progress bar: checks the demo limit, resets level state, loads sheets
     * and pictures, lays out and fills the board, restores a saved game when asked, then starts
     * play with the target message.
     */
    private static void runLoadingSequence(boolean keepState) {
        // Indexes past the last level play the last level.
        if (selectedIndex >= totalLevels) {
            selectedIndex = totalLevels - 1;
        }
        // A demo stops before the limit.
        if (hasBonus && selectedIndex >= demoLevelLimit) {
            refuseLevel();
            return;
        }
        // Starting a level opens it.
        if (levelCount <= selectedIndex) {
            levelCount = selectedIndex + 1;
        }
        setFade(0);
        resetLevel();
        resetBoardState();
        int progressSteps = 45;
        loadTileGroup(5);
        if (backdropImage == null) {
            loadMenuImage();
        }
        gameState = 5;
        int barH = fonts[0].getHeight();
        int barW = screenWidth >> 1;
        // Progress bar of 45 steps, half the screen wide, centred.
        Resources.startProgress(progressSteps, screenWidth - barW >> 1, canvasMidY, barW, barH, textTable[0][6]);
        for (int i = 0; i < 25; i++) {
            Resources.advanceProgress(1);
        }
        // The first load sets selectedIndex before the level is prepared; the second, after
        // prepareLevel has reset the clock and target, puts back time, score, gems and gem kinds.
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
            leftSoftkeyImage = Resources.loadImage("ask");
        } catch (OutOfMemoryError e) {}
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        try {
            cufruImage = Resources.loadImage("cufru");
        } catch (OutOfMemoryError e) {}
        if (cufruImage != null) {
            // The cufru strip holds 12 frames: digits, slash and colon.
            cufruFrameWidth = cufruImage.getWidth() / 12;
            hudBottomSpace = cufruImage.getHeight();
        }
        Resources.advanceProgress(1);
        try {
            comboImage1 = Resources.loadImage("combo1");
        } catch (OutOfMemoryError e) {}
        if (comboImage1 != null) {
            // The combo1 strip holds 13 frames: digits, plus, minus and x.
            comboFrameWidth = comboImage1.getWidth() / 13;
            comboHeight = comboImage1.getHeight();
        }
        try {
            comboImage = Resources.loadImage("combo");
        } catch (OutOfMemoryError e) {}
        Resources.advanceProgress(1);
        loadTotmImages();
        // Idol bases are kept only when all load; each has three frames.
        totemBaseImages = new Image[totemCount];
        totemBaseWidths = new int[totemCount];
        totemBaseHeights = new int[totemCount];
        for (int i = 0; i < totemBaseImages.length; i++) {
            try {
                totemBaseImages[i] = Resources.loadImage(new StringBuffer().append("totb").append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (totemBaseImages[i] == null) {
                totemBaseImages = null;
                break;
            }
        }
        if (totemBaseImages != null) {
            for (int i = 0; i < totemBaseImages.length; i++) {
                if (totemBaseImages[i] != null) {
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
            if (totemAnimImages[i] != null) {
                // Idol animations have four frames.
                totemAnimWidths[i] = totemAnimImages[i].getWidth() / 4;
                totemAnimHeights[i] = totemAnimImages[i].getHeight();
            }
        }
        Resources.advanceProgress(1);
        loadCursorImages();
        // The cursor starts in the middle cell, 3 and 3 on a 7 by 7 board.
        cursorColumn = columnCount >> 1;
        cursorRow = rowCount >> 1;
        updateBoardOffsets();
        Resources.advanceProgress(1);
        shuffleBoard();
        layoutSlots();
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        if (keepState) {
            loadState((byte) 3);
        }
        // The tutorial is due until it has been seen once.
        tutorialPending = !hasSaveSlot;
        loadBarImage();
        Resources.advanceProgress(1);
        try {
            sparkleImage = Resources.loadImage("iskru");
        } catch (OutOfMemoryError e) {}
        if (sparkleImage != null) {
            barImageFrameWidth = sparkleImage.getWidth() / sparkleFrameCount;
            barImageHeight = sparkleImage.getHeight();
        }
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.finishLoading();
        Cleanup.collect();
        // One of sounds 7 to 9 starts the level.
        playSound(Resources.randomInt(0, 2) + 7);
        gameState = 2;
        // keep the loading screen up for a short moment
        long now = System.currentTimeMillis();
        // A short 100 ms pause before the target message.
        long wakeTime = now + 100L;
        if (now < wakeTime) {
            try {
                Thread.sleep(wakeTime - now);
            } catch (Exception e) {}
        }
        showLevelMessage(true);
    }

    private static void loadInfoImages() {
        footerImages = new Image[2];
        for (int i = 0; i < footerImages.length; i++) {
            String prefix = new StringBuffer().append("if").append(i).toString();
            try {
                footerImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(primarySuffixCode)).toString());
                if (footerImages[i] == null) {
                    footerImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(Resources.toText(fallbackSuffixCode)).toString());
                }
                try {
                    Image image = prepareImage(footerImages[i]);
                    footerImages[i] = image;
                } catch (OutOfMemoryError e) {}
            } catch (OutOfMemoryError e) {}
        }
    }

    /**
     * Loads the badge parts of the played group (named by group and part) and the idol pictures
     * for the strip.
     */
    private static void loadLevelImages() {
        int world = getLevelIndex();
        levelImageCount = groupSizes[world];
        badgeIndex = getLevelPosition();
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

    /**
     * Loads one idol per group and keeps each size and the tallest height.
     */
    private static void loadIdolImages() {
        int length = groupSizes.length;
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
                if (maxIdolHeight < idolHeights[i]) {
                    maxIdolHeight = idolHeights[i];
                }
            }
        }
    }

    /**
     * Loads three shadow frames; -1 keeps the animation off until the badge lands.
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
        menuAnimFrame = -1;
    }

    /**
     * Sets bannerTimer so the new part starts with its bottom at the screen top: the footer line
     * minus the parts under it.
     */
    private static void computeLevelImageOffset() {
        bannerTimer = 0;
        int offset;
        if (footerImages != null && footerImages[0] != null && footerImages[1] != null) {
            offset = screenHeight - footerImages[1].getHeight();
        } else {
            offset = totalLevelImageHeight + (screenHeight - totalLevelImageHeight >> 1);
        }
        for (int i = 0; i < badgeIndex; i++) {
            offset -= levelImages[i].getHeight();
        }
        bannerTimer = offset;
        // Without the intro slide the part starts in place.
        if (!scrollIntro) {
            bannerTimer = 0;
            System.currentTimeMillis();
        }
    }

    /**
     * Loads one two-half icon per group; only half widths are kept since the strip shows one half.
     */
    private static void loadLevelIconImages() {
        int length = groupSizes.length;
        levelIconImages = new Image[length];
        levelIconHalfWidths = new int[length];
        levelIconHeights = new int[length];
        for (int i = 0; i < length; i++) {
            try {
                levelIconImages[i] = Resources.loadImage(new StringBuffer().append("is").append(i).toString());
            } catch (OutOfMemoryError e) {
                levelIconImages = null;
                return;
            }
            if (levelIconImages[i] != null) {
                levelIconHalfWidths[i] = levelIconImages[i].getWidth() / 2;
                levelIconHeights[i] = levelIconImages[i].getHeight();
                if (maxLevelIconHeight < levelIconHeights[i]) {
                    maxLevelIconHeight = levelIconHeights[i];
                }
            }
        }
    }

    /**
     * Loads the list background and the two header pictures, and sets the list scroll step.
     */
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
        selImages = new Image[2];
        listEndWidths = new int[2];
        for (int i = 0; i < selImages.length; i++) {
            try {
                selImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (selImages[i] != null) {
                listEndWidths[i] = selImages[i].getWidth();
            }
        }
        if ((listScrollStep = screenWidth >> 4) < 1) {
            listScrollStep = 1;
        }
    }

    /**
     * Loads the menu backdrop once.
     */
    private static void loadMenuImage() {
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

    /**
     * Loads the bar pictures and, when both exist, splits the bar into segments of a thirtieth.
     * Example: width 200 gives 6-pixel segments and 33 steps.
     */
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
        if (barImages != null && barImages[0] != null && barImages[1] != null) {
            timeBarEnabled = true;
            barSegmentCount = 30;
            if ((barSegmentWidth = timeBarWidth / barSegmentCount) < 1) {
                barSegmentWidth = 1;
            }
            int filled = 0;
            barSegmentCount = 0;
            // Counts segments that end before the bar's end.
            while (filled + barSegmentWidth < timeBarWidth) {
                filled += barSegmentWidth;
                barSegmentCount++;
            }
        }
    }

    /**
     * Loads the page marker pictures; their height also sets footerHeight.
     */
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
        footerHeight = selectorHeight;
    }

    /**
     * Loads the animated star strip and splits its width into selStarsFrameCount frames.
     */
    private static void loadSelectionStars() {
        String name = "sel_stars";
        try {
            selectionStarsImage = Resources.loadImage(name);
        } catch (OutOfMemoryError e) {}
        if (selectionStarsImage != null) {
            animationWidth = selectionStarsImage.getWidth() / selStarsFrameCount;
            animationHeight = selectionStarsImage.getHeight();
        }
    }

    /**
     * Loads the two counter icons and keeps their largest size.
     */
    private static void loadSelectionImages() {
        String prefix = "sels";
        counterImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            try {
                counterImages[i] = Resources.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError e) {}
            if (counterImages[i] != null) {
                if (counterSpacing < counterImages[i].getWidth()) {
                    counterSpacing = counterImages[i].getWidth();
                }
                if (counterHeight < counterImages[i].getHeight()) {
                    counterHeight = counterImages[i].getHeight();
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
        // tileGroups entries must be ascending, as the freeing loops rely on it. Example: group
        // {0, 1} frees sheets 2 to 39 and loads 0 and 1 if missing.
        int index = 0;
        if (tileImages == null) {
            tileImages = new Image[40];
        }
        int[] tiles = tileGroups[group];
        int length = tiles.length;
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
                try {
                    tileImages[tile] = Resources.loadImage(new StringBuffer().append(Resources.toText(tilePrefixCode)).append(tile).append(Resources.toText(fallbackSuffixCode)).toString());
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Loads one idol picture per slot; the set is dropped when any is missing.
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
     * Steps the score icon blink: four frames, then a pause of 1 to 4 seconds before the next.
     */
    private static void updateBlink() {
        if (blinkPhase > 0 && ++blinkPhase > 4) {
            blinkPhase = 0;
        }
        if (tileImages[spriteTileIndex[106]] != null && (nextBlinkTime < 0L || nextBlinkTime < System.currentTimeMillis())) {
            nextBlinkTime = System.currentTimeMillis() + Resources.randomInt(1000, 4000);
            blinkPhase = 1;
        }
        if (blinkPhase == 0) {
            scoreIconSprite = 4;
            return;
        }
        scoreIconSprite = 106 + blinkPhase - 1;
    }

    /**
     * Slot 5 is a delay during which a piece does not move. After it, the offsets in slots 3 and 4
     * shrink by Resources.ease(value, 2) each call and snap to 0 once within snapDistance.
     * Nothing changes while animationPaused is set.
     */
    static void updatePieces() {
        if (animationPaused) {
            return;
        }
        piecesMoving = false;
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                int piece = cellGrid[row][col];
                int[] data = cellData[piece];
                if (data[5] > 0) {
                    piecesMoving = true;
                    data[5]--;
                } else {
                    if (data[3] != 0) {
                        piecesMoving = true;
                        data[3] -= Resources.ease(data[3], 2);
                        if (data[3] < Resources.minStep && data[3] > -Resources.minStep) {
                            data[3] = 0;
                        }
                    }
                    if (data[4] != 0) {
                        piecesMoving = true;
                        data[4] -= Resources.ease(data[4], 2);
                        if (data[4] < Resources.minStep && data[4] > -Resources.minStep) {
                            data[4] = 0;
                        }
                    }
                }
            }
        }
        // Once all gems rest, a swap recorded in pendingSwap is checked; a swap that made no line
        // is swapped back.
        if (!piecesMoving && pendingSwap != null && (pendingSwap[0] != pendingSwap[2] || pendingSwap[1] != pendingSwap[3])) {
            // a swap that made no match is undone
            if (!hasMatchAt(pendingSwap[0], pendingSwap[1], false) && !hasMatchAt(pendingSwap[2], pendingSwap[3], false)) {
                piecesMoving = true;
                swapPieces(cellGrid[pendingSwap[1]][pendingSwap[0]], cellGrid[pendingSwap[3]][pendingSwap[2]], true);
            }
            pendingSwap[0] = 0;
            pendingSwap[1] = 0;
            pendingSwap[2] = 0;
            pendingSwap[3] = 0;
        }
        updateMovingState(piecesMoving);
    }

    /**
     * Sets each tile animation to animationTick modulo its frame count; the tick rises every
     * second call.
     */
    static void advanceAnimations() {
        if (frameIndices == null) {
            frameIndices = new int[animationFrames.length];
        }
        for (int i = frameIndices.length - 1; i >= 0; i--) {
            frameIndices[i] = animationTick % animationFrames[i].length;
        }
        if (++animationSubTick >= 2) {
            animationSubTick = 0;
            animationTick++;
        }
    }

    /**
     * Advances the cursor blink every fourth call and recomputes the cursor's pixel corner.
     */
    private static void updateBoardOffsets() {
        if (++cursorTick >= 4) {
            cursorTick = 0;
            if (++cursorFrame >= cursorFrameCount) {
                cursorFrame = 0;
            }
        }
        cursorX = boardX + cursorColumn * cellWidth;
        cursorY = boardY + cursorRow * cellHeight;
    }

    /**
     * Shows the target message at level start, or the end message once the target is reached and
     * gems rest; each shows at most once per level.
     */
    private static void showLevelMessage(boolean targetInfo) {
        if (targetInfo) {
            if (gemsCollected >= targetScore) {
                return;
            }
        } else {
            if (isWon) {
                return;
            }
            if (piecesMoving) {
                return;
            }
            if (endMessageShown) {
                return;
            }
            if (gemsCollected < targetScore) {
                return;
            }
            endMessageShown = true;
        }
        messageShowing = true;
        lastTick = 0L;
        // State 10 while the panel is up, then the previous state.
        byte previousState = gameState;
        gameState = 10;
        // The panel is one cell smaller than the board and centred on it.
        int width = areaWidth - cellWidth;
        int x = boardX + (areaWidth - width >> 1);
        int height = boardHeight - cellHeight;
        int y = boardY + (boardHeight - height >> 1);
        dialogEndTime = System.currentTimeMillis() + dialogDelay;
        String text;
        if (targetInfo) {
            text = new StringBuffer().append(textTable[13][0]).append(targetScore).append(textTable[13][1]).toString();
        } else {
            String head = textTable[13][2];
            if (blockedInput) {
                text = new StringBuffer().append(head).append(textTable[13][4]).toString();
            } else {
                text = new StringBuffer().append(head).append(textTable[13][3]).toString();
            }
        }
        Resources.drawPanel(text, x, y, width, height, true, true, true, 256, false, true);
        Resources.flush();
        Resources.reset();
        messageShowing = false;
        gameState = previousState;
    }

    /**
     * Counts every popup's life down. A combo popup that ends gets a second life as a plain value
     * popup; others are freed.
     */
    static void updateComboPopups() {
        if (floatingTexts == null) {
            return;
        }
        for (int i = floatingTexts.length - 1; i >= 0; i--) {
            if (floatingTexts[i][0] != 0) {
                floatingTexts[i][ySlot]--;
                if (floatingTexts[i][ySlot] <= 0) {
                    if (floatingTexts[i][countSlot] > 1 && comboImage != null) {
                        floatingTexts[i][countSlot] = 0;
                        floatingTexts[i][ySlot] = defaultSlot;
                    } else {
                        floatingTexts[i][ySlot] = 0;
                        floatingTexts[i][0] = 0;
                    }
                }
            }
        }
    }


   /**
    * Thread body: start-up, then the main loop that alternates menus and play until exitFlag.
    */
   public final void run() {
      this.initFlag = false;

      exitFlag = false;

      // Screen size is read once here.
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      centerX = screenWidth >> 1;
      canvasMidY = screenHeight >> 1;
      Resources.setup(this, screenWidth, screenHeight);
      fonts = Resources.fonts;
      KeyRouter.setup(this, Resources.fonts[0]);
      // The purchase module reports whether this is the demo.
      hasBonus = KeyRouter.check(hasBonus);
      if (KeyRouter.isExit()) {
         NET_Lizard.quit();
      } else {
         // The site link comes from the application properties when present.
         if (siteUrl == null) {
            try {
               siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {
            }
         }

         if (siteUrl == null) {
            try {
               siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {
            }
         }

         HighScoreScreen.getInstance(this, Resources.fonts[0]);

         // Alpha blending is kept only if the display reports more than two alpha levels. An exception
         // turns it off.
         if (alphaBlending) {
            try {
               alphaBlending = Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2;
            } catch (Exception e) {
               alphaBlending = false;
            }
         }

         // Text row 1's widest entry sets maxTextWidth.
         if ((textTable = Resources.loader.loadStrings(Resources.toText(levelIndexList))) != null) {
            for (int row = 1; row <= 2; ++row) {
               int widest = 0;
               String[] texts = textTable[row];

               for (int k = 0; k < texts.length; ++k) {
                  int width;
                  if ((width = fonts[0].stringWidth(texts[k])) > widest) {
                     widest = width;
                  }
               }

               switch (row) {
                  case 1:
                     maxTextWidth = widest;
                     break;
                  default:
                     break;
               }
            }
         } else {
            NET_Lizard.quit();
            exitFlag = true;
         }

         if (!exitFlag) {
            // State 13 shows the banner during loading.
            gameState = 13;
            try {
               bannerWidth = (bannerImage = Resources.loadImage(Resources.toText(cellIdsA) + Resources.toText(cellSizes))).getWidth();
               bannerHeight = bannerImage.getHeight();
               // The banner is clamped to the screen size.
               bannerWidth = bannerWidth > screenWidth ? screenWidth : bannerWidth;
               bannerHeight = bannerHeight > screenHeight ? screenHeight : bannerHeight;
               // Fade in, run the loading steps, fade out.
               this.fadeScreen(10);
               this.loadResources();
               this.fadeScreen(-10);
               bannerImage = null;
               saveState((byte) 0);
            } catch (Exception e) {
               NET_Lizard.quit();
               exitFlag = true;
            }
         }

         if (exitFlag) return;
         // The touch layout stays only with pointer events.
         if (fullScreen) {
            fullScreen = this.hasPointerEvents();
         }

         if (fullScreen) {
            bannerOn = fullScreen;
         }

         loadImages();
         loadSelectorImages();
         if (soundAvailable) {
            showLoading();
         }

         creditsImage = null;
         footerImage = null;
         // One background frame before the menus.
         restartLevel();
         menuRunning = true;

         while (!exitFlag) {
            // First the intro text; showDialog(1) then sets isBusy so the next pass opens the main
            // menu.
            if (menuRunning) {
               gameState = 1;
               releaseResources();
               showDialog(1);
               runIntroLoop();
            } else if (isBusy) {
               gameState = 1;
               runMenuLoop();
            }

            gameState = 2;

            while (gameRunning) {
               // A purchase finished during play returns to the menu.
               if (hasBonus && KeyRouter.isDone(menuRunning)) {
                  resetFrameFlags();
                  pendingAction = 0;
                  gameRunning = false;
                  menuRunning = true;
                  break;
               }

               // While the purchase module draws, only repaint.
               if (KeyRouter.isBusy()) {
                  this.repaint();
                  this.serviceRepaints();

                  try {
                     Thread.sleep(7L);
                  } catch (Exception e) {
                  }
               } else {
                  frameBegin = System.currentTimeMillis();
                  keyHandled = true;
                  switch (pendingAction) {
                     // Menu key: the HUD and idols slide out and the options menu opens below.
                     case -7:
                     case 35:
                        if (!chainFlag) {
                           if (blockedInput) {
                              pendingAction = 0;
                              break;
                           }
                           lastCursor = 1;
                           lastSlot = 1;
                           lastTick = 0L;
                           isBusy = true;
                           gameRunning = false;
                           pendingAction = 0;
                        }
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // Confirm is ignored while the panel is locked.
                        if (dialogEndTime > System.currentTimeMillis()) {
                           pendingAction = 0;
                           break;
                        }
                        if (blockedInput) {
                           // First confirm skips the drain, the next one the score count-up.
                           if (barSteps > 0) {
                              barSteps = 0;
                              pendingAction = 0;
                              break;
                           }
                           if (shownScore < credits) {
                              shownScore = credits;
                              pendingAction = 0;
                              break;
                           }
                           // A won level keeps its score; the best average is over the open
                           // levels.
                           if (levelWon) {
                              levelScores[selectedIndex] = credits;
                              int total = 0;
                              for (int k = 0; k < levelCount; k++) {
                                 total += levelScores[k];
                              }
                              // Example: scores 300, 500 and 400 over three levels give 400.
                              int average = total / levelCount;
                              if (bestAverage < average) {
                                 bestAverage = average;
                                 byte savedState = gameState;
                                 summaryHidden = true;
                                 gameState = 10;
                                 int margin = fonts[0].stringWidth("0");
                                 int panelW = screenWidth - (margin << 1);
                                 int panelH = screenHeight >> 1;
                                 // A new best average shows a panel and may submit the score.
                                 Resources.drawPanel("tsend", margin, screenHeight - panelH >> 1, panelW, panelH, false, true, false, 128, true, true);
                                 Resources.flush();
                                 Resources.reset();
                                 gameState = savedState;
                                 summaryHidden = false;
                                 if (sendScores) {
                                    // Submission steps repeat for as long as
                                    // HighScoreScreen.lastRank stays 1.
                                    do {
                                       openHighScores();
                                    } while (HighScoreScreen.lastRank == 1);
                                 }
                                 Resources.saveRecord("NLJEW_rec");
                              }
                           }
                           blockedInput = false;
                           if (levelWon) {
                              restartLevel();
                              int next;
                              // The next level opens, clamped to the last.
                              if ((next = selectedIndex + 1) >= totalLevels) {
                                 next = totalLevels - 1;
                              }
                              if (levelCount <= next) {
                                 levelCount = next + 1;
                              }
                              saveState((byte) 0);
                              byte savedState = gameState;
                              releaseResources();
                              loadResultScreen();
                              zeroWidth = Resources.fonts[0].stringWidth("0");
                              // infoPanelWidth is set to the shorter screen side. The text wrap width
                              // is that side minus two widths of "0".
                              infoPanelWidth = screenWidth;
                              if (screenWidth > screenHeight) {
                                 infoPanelWidth = screenHeight;
                              }
                              int slot = getLevelIndex();
                              pulseCount = 3;
                              if (alphaBlending) {
                                 extraFlag = true;
                              } else {
                                 extraFlag = false;
                              }
                              moveFlag = true;
                              fadeDirection = 1;
                              pulseAlpha = 0;
                              // One level's share of the icon height is hidden, then revealed.
                              // Example: height 63 and group 7 give 9.
                              clipOffset = levelIconHeights[slot] / groupSizes[slot];
                              hasNewLevel = true;
                              hasInfoPanel = false;
                              String message;
                              if (levelWon) {
                                 message = textTable[5][0];
                              } else if (timeRemaining <= 0L) {
                                 message = textTable[5][1] + textTable[5][4] + textTable[5][3];
                              } else {
                                 message = textTable[5][1] + (starThresholds[selectedIndex][0] - credits) + textTable[5][2] + textTable[5][3];
                              }
                              Resources.textWrap = true;
                              Resources.textWidth = infoPanelWidth - (zeroWidth << 1);
                              Resources.layoutText(message, false);
                              Resources.commitText();
                              centerY = canvasMidY;
                              dialogAnimating = false;
                              dialogOffset = 0;
                              dialogDir = 0;
                              // Stars shown in the header.
                              counterValue = computeCounter();
                              loadFooterImages();
                              loadBadgeImages();
                              loadFontImages();
                              loadIconImages();
                              loadBannerImages();
                              loadCounterImages();
                              resetFrameFlags();
                              animPhaseA = 0;
                              // State 14 runs the results loop below.
                              gameState = 14;
                              int step;
                              // Badge drops a sixteenth of the screen height per frame.
                              if ((step = screenHeight >> 4) < 1) {
                                 step = 1;
                              }
                              dialogEndTime = System.currentTimeMillis() + dialogDelay;
                              pendingAction = 0;
                              // Results screen runs its own loop until it is dismissed.
                              while (gameState == 14) {
                                 try {
                                    if (++spinnerTick >= 2) {
                                       spinnerTick = 0;
                                       if (++spinnerFrame >= Resources.spinnerFrames.length) {
                                          spinnerFrame = 0;
                                       }
                                    }
                                    advanceAnimations();
                                    updateBlink();
                                    // Order: panels close first, then the badge drops, the idol
                                    // fill grows, and a completed group pulses or blinks.
                                    if (!hasInfoPanel && !hasNewLevel) {
                                       // The footer settles; a tap once everything has landed
                                       // exits.
                                       if (footerShift > 0) {
                                          footerShift--;
                                          if (bannerTimer <= 0) {
                                             exitRequested = true;
                                          }
                                       }
                                       if (bannerTimer > 0) {
                                          if ((bannerTimer -= step) <= 0) {
                                             playSound(4);
                                             bannerTimer = 0;
                                             System.currentTimeMillis();
                                             menuAnimFrame = 0;
                                             // A footer taller than the screen is dropped by at
                                             // most 3 pixels.
                                             if (footerImages != null && footerImages[0] != null && footerImages[1] != null
                                                   && footerImages[0].getHeight() + footerImages[1].getHeight() > screenHeight
                                                   && (footerShift = footerImages[0].getHeight() + footerImages[1].getHeight() - screenHeight) > 3) {
                                                footerShift = 3;
                                             }
                                          }
                                       } else if (clipOffset > 0) {
                                          clipOffset--;
                                       } else {
                                          int currentSlot = getLevelIndex();
                                          // The last level of the group pulses white (with alpha)
                                          // or blinks its idol.
                                          if (badgeIndex >= groupSizes[currentSlot] - 1) {
                                             if (extraFlag) {
                                                // alpha moves 50 per tick between 0 and 255. Each
                                                // return to 0 uses one of pulseCount, so 3 gives
                                                // three pulses before extraFlag drops.
                                                if (fadeDirection < 0 && (pulseAlpha -= 50) < 0) {
                                                   pulseAlpha = 0;
                                                   if (--pulseCount > 0) {
                                                      fadeDirection = 1;
                                                   } else {
                                                      fadeDirection = 0;
                                                      extraFlag = false;
                                                   }
                                                }
                                                if (fadeDirection > 0 && (pulseAlpha += 50) > 255) {
                                                   pulseAlpha = 255;
                                                   fadeDirection = -1;
                                                }
                                             } else {
                                                if (moveFlag) {
                                                   blinkCounter = 8;
                                                   moveFlag = false;
                                                }
                                                if (blinkCounter > 0 && ++menuTimerB >= 3) {
                                                   menuTimerB = 3;
                                                   blinkCounter--;
                                                }
                                             }
                                          }
                                       }
                                    }
                                    // A confirmed panel slides away; the results panel hands over
                                    // to the info panel.
                                    if (dialogAnimating) {
                                       if (dialogOffset > 0) {
                                          int slide;
                                          if ((slide = screenHeight >> 4) < 1) {
                                             slide = 1;
                                          }
                                          dialogOffset -= slide;
                                       } else if (hasNewLevel) {
                                          dialogAnimating = false;
                                          hasNewLevel = false;
                                          hasInfoPanel = true;
                                          centerY = canvasMidY;
                                          dialogOffset = 0;
                                          dialogDir = 0;
                                          dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                       } else {
                                          dialogAnimating = false;
                                          hasInfoPanel = false;
                                       }
                                    }
                                    this.repaintFrame();
                                    switch (pendingAction) {
                                       case -6:
                                       case -5:
                                       case 53:
                                          // Confirm with both panels closed leaves the results
                                          // screen.
                                          if (dialogEndTime <= System.currentTimeMillis()) {
                                             if (!hasInfoPanel && !hasNewLevel) {
                                                gameState = 0;
                                             } else {
                                                if (!dialogAnimating) {
                                                   dialogAnimating = true;
                                                   dialogOffset = dialogSpeed;
                                                   // Panels slide up or down at random.
                                                   if ((dialogDir = Resources.randomInt(0, 1) == 0 ? -1 : 1) < 0) {
                                                      centerY = canvasMidY + dialogSpeed;
                                                   } else {
                                                      centerY = canvasMidY - dialogSpeed;
                                                   }
                                                }
                                                actionPending = true;
                                             }
                                             pendingAction = 0;
                                             actionRequested = false;
                                             break;
                                          }
                                          // falls through while the dialog is still locked
                                       case 51:
                                          pendingAction = 0;
                                          break;
                                       case 49:
                                          pendingAction = 0;
                                          break;
                                       default:
                                          break;
                                    }
                                    Thread.sleep(50L);
                                 } catch (Exception e) {
                                 }
                              }
                              // Result pictures are freed before the next level loads.
                              footerImages = null;
                              levelImages = null;
                              idolImages = null;
                              levelIconImages = null;
                              idolShadowImages = null;
                              counterImages = null;
                              selectionStarsImage = null;
                              starImages = null;
                              gameState = savedState;
                              // The next level; runLoadingSequence clamps it.
                              selectedIndex++;
                           } else {
                              this.handleLevelFailed();
                           }
                           // A lost level loads the same level again.
                           runLoadingSequence(false);
                        } else {
                           // During play confirm picks or drops the gem under the cursor; only a
                           // resting gem can be picked.
                           actionLocked = false;
                           if (cursorActive) {
                              cursorActive = false;
                           } else {
                              int cell = cellGrid[cursorRow][cursorColumn];
                              if (cellData[cell][0] != 0 && cellData[cell][3] == 0 && cellData[cell][4] == 0 && cellData[cell][8] == 0) {
                                 cursorActive = true;
                              }
                           }
                        }
                        pendingAction = 0;
                        break;
                     case -4:
                     case 54:
                        if (!chainFlag && !blockedInput) {
                           // Moving right; at the edge the cursor stays, otherwise a picked gem
                           // moves along.
                           if (++cursorColumn >= columnCount) {
                              cursorColumn = columnCount - 1;
                           } else {
                              moveCursor(1, 0);
                           }
                           pendingAction = 0;
                        }
                        break;
                     case -3:
                     case 52:
                        if (!chainFlag && !blockedInput) {
                           if (--cursorColumn < 0) {
                              cursorColumn = 0;
                           } else {
                              moveCursor(-1, 0);
                           }
                           pendingAction = 0;
                        }
                        break;
                     case -2:
                     case 56:
                        if (!chainFlag && !blockedInput) {
                           if (++cursorRow >= rowCount) {
                              cursorRow = rowCount - 1;
                           } else {
                              moveCursor(0, 1);
                           }
                           pendingAction = 0;
                        }
                        break;
                     case -1:
                     case 50:
                        if (!chainFlag && !blockedInput) {
                           if (--cursorRow < 0) {
                              cursorRow = 0;
                           } else {
                              moveCursor(0, -1);
                           }
                           pendingAction = 0;
                        }
                        break;
                     case 42:
                        pendingAction = 0;
                        break;
                     case 48:
                        if (!actionLocked && hintMoveCount > 0) {
                           refreshSelection(true);
                           int hint = 0;
                           // A random highlight costs hintCost credits. For example, 120
                           // credits and a cost of 50 leave 70. With too few credits only
                           // actionPending is set.
                           if (credits >= hintCost) {
                              credits -= hintCost;
                              addFloatText(1, -hintCost);
                              hintIndex = Resources.randomInt(0, hintMoveCount - 1);
                              actionLocked = true;
                           } else {
                              actionPending = true;
                           }
                        }
                        pendingAction = 0;
                        break;
                     case 49:
                        pendingAction = 0;
                        break;
                     case 51:
                        pendingAction = 0;
                        break;
                     case 55:
                        pendingAction = 0;
                        break;
                     case 57:
                        pendingAction = 0;
                        break;
                     default:
                        break;
                  }

                  // A key released before this frame is cleared after being handled once.
                  if (keyWasReleased) {
                     pendingAction = 0;
                     keyWasReleased = false;
                  }

                  if (isBusy) showOptionsMenu();
                  if (!gameRunning) break;

                  // Nothing updates while the purchase module pauses the game.
                  if (!KeyRouter.isPaused()) {
                     if (!menuRunning && !isBusy) {
                        ++frameCounter;
                        int fading;
                        if (effectActive) {
                           // The board effect fades in 25 a step, then out; gems do not update
                           // meanwhile.
                           if (effectOrder > 0 && (alphaValue += 25) >= 255) {
                              alphaValue = 255;
                              effectOrder = -1;
                           }

                           if (effectOrder < 0 && (alphaValue -= 25) < 0) {
                              alphaValue = 0;
                              effectActive = false;
                           }

                           fading = 1;
                        } else {
                           fading = 0;
                        }

                        if (fading == 0) {
                           // sparkleFrame cycles 0 to sparkleFrameCount - 1.
                           if (++sparkleFrame >= sparkleFrameCount) {
                              sparkleFrame = 0;
                           }

                           updatePieces();

                           int length = drawOrder.length;
                           for (int k = 0; k < length; ++k) {
                              drawOrder[k] = k;
                           }

                           // Cells flagged in column 8 are moved to the end of the draw order.
                           for (int row = 0; row < rowCount; ++row) {
                              for (int col = 0; col < columnCount; ++col) {
                                 int cell = cellGrid[row][col];
                                 if (cellData[cell][8] != 0) {
                                    for (int k = 0; k < length - 1; ++k) {
                                       if (drawOrder[k] == cell) {
                                          int swap = drawOrder[k + 1];
                                          drawOrder[k + 1] = drawOrder[k];
                                          drawOrder[k] = swap;
                                       }
                                    }
                                 }
                              }
                           }

                           if (!blockedInput) {
                              // Once timeRemaining is at or below lowTimeThreshold, playSound(1) fires
                              // whenever timeRemaining has moved more than 1000 ms since the last
                              // call.
                              if (timeRemaining <= lowTimeThreshold && tileImages[spriteTileIndex[110]] != null) {
                                 if (Resources.abs((int) (timeRemaining - lastTickTime)) > 1000) {
                                    lastTickTime = timeRemaining;
                                    playSound(1);
                                 }

                                 // Frames 0 to 20; a fifth step of 4 picks the icon. Example: 9
                                 // gives frame 2 and sprite 111.
                                 if (++idleCounter > 20) {
                                    idleCounter = 0;
                                 }

                                 int frame;
                                 if ((frame = idleCounter / 4) == 0) {
                                    hudIconD = 5;
                                 } else {
                                    hudIconD = frame + 110 - 1;
                                 }
                              } else {
                                 idleCounter = 0;
                                 hudIconD = 5;
                              }

                              updateBlink();
                           }

                           if (!pressedFlag || !piecesMoving) {
                              pressedFlag = false;
                              // Help from the options menu: the help panel over the lower half,
                              // then the tutorial counts as seen.
                              if (helpRequested) {
                                 lastCursor = 1;
                                 lastSlot = 1;
                                 gameState = 10;
                                 int panelHeight = canvasMidY;
                                 isWon = true;
                                 dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                 Resources.drawPanel(Resources.toText(levelData2), 0, screenHeight - panelHeight, screenWidth, panelHeight, true, true, true, 128, true, true);
                                 Resources.flush();
                                 Resources.reset();
                                 creditsImage = null;
                                 gameState = 2;
                                 lastCursor = -1;
                                 lastSlot = -1;
                                 hasSaveSlot = true;
                                 helpRequested = false;
                              }

                              // A one-off message panel while activeCount is set.
                              if (!blockedInput && !piecesMoving && activeCount != 0) {
                                 dialogShown = true;
                                 lastTick = 0L;
                                 byte savedState = gameState;
                                 gameState = 10;
                                 int panelW = areaWidth - cellWidth;
                                 int panelX = boardX + (areaWidth - panelW >> 1);
                                 int panelH = boardHeight - cellHeight;
                                 int panelY = boardY + (boardHeight - panelH >> 1);
                                 dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                 Resources.drawPanel(textTable[11][0], panelX, panelY, panelW, panelH, true, true, true, 256, false, true);
                                 Resources.flush();
                                 Resources.reset();
                                 activeCount = 0;
                                 dialogShown = false;
                                 gameState = savedState;
                              }

                              refreshSelection(false);
                              updateBoardOffsets();
                              refreshBlockFlags();
                              int shown = 0;
                              // No move left: a message, then a new board.
                              if (chainFlag) {
                                 lastTick = 0L;
                                 lastCursor = 1;
                                 lastSlot = 1;
                                 gameState = 10;
                                 int panelW = areaWidth - cellWidth;
                                 int panelX = boardX + (areaWidth - panelW >> 1);
                                 int panelH = boardHeight - cellHeight;
                                 int panelY = boardY + (boardHeight - panelH >> 1);
                                 Resources.drawPanel(textTable[6][0], panelX, panelY, panelW, panelH, true, true, true, 128, false, true);
                                 Resources.flush();
                                 Resources.reset();
                                 gameState = 2;
                                 lastCursor = -1;
                                 lastSlot = -1;
                                 showCounter();
                                 chainFlag = false;
                                 shown = 1;
                              }

                              if (shown == 0) {
                                 if (!blockedInput) {
                                    long elapsed;
                                    // Time restarts after panels without counting the gap.
                                    if (lastTick == 0L) {
                                       elapsed = 0L;
                                       lastTick = System.currentTimeMillis();
                                    } else {
                                       long currentTimeMillis;
                                       elapsed = (currentTimeMillis = System.currentTimeMillis()) - lastTick;
                                       lastTick += elapsed;
                                    }

                                    // timeRemaining counts down in milliseconds and is clamped at 0.
                                    // Reaching 0 ends the level as lost below.
                                    if ((timeRemaining -= elapsed) < 0L) {
                                       timeRemaining = 0L;
                                    }
                                 }

                                 updateComboPopups();

                                 // Entries with a nonzero column 0 ease their offsets (columns 3
                                 // and 4) towards zero and snap within minStep. When both reach
                                 // zero, the entry is freed, gemsCollected rises by one, level drops by
                                 // one and the flash restarts at 8.
                                 for (int k = 0; k < cellBuffer.length; ++k) {
                                    if (cellBuffer[k][0] != 0) {
                                       cellBuffer[k][3] -= Resources.ease(cellBuffer[k][3], 2);
                                       if (cellBuffer[k][3] > -Resources.minStep && cellBuffer[k][3] < Resources.minStep) {
                                          cellBuffer[k][3] = 0;
                                       }

                                       cellBuffer[k][4] -= Resources.ease(cellBuffer[k][4], 2);
                                       if (cellBuffer[k][4] > -Resources.minStep && cellBuffer[k][4] < Resources.minStep) {
                                          cellBuffer[k][4] = 0;
                                       }

                                       if (cellBuffer[k][3] == 0 && cellBuffer[k][4] == 0) {
                                          playSound(5);
                                          cellBuffer[k][0] = 0;
                                          ++gemsCollected;
                                          --level;
                                          flashPhase = 8;
                                       }
                                    }
                                 }

                                 // Effect grid allocated on first use.
                                 if (effectGrid == null) {
                                    effectGrid = new int[32][2];
                                 }

                                 updateParticles();

                                 // The bar is recomputed only while it is not full, and is clamped
                                 // at barWidth. For example, gemsCollected 12, barWidth 100 and target
                                 // 40 give 30.
                                 if (timeBarFill != timeBarWidth && (timeBarFill = gemsCollected * timeBarWidth / gemTargets[selectedIndex]) > timeBarWidth) {
                                    timeBarFill = timeBarWidth;
                                 }

                                 // The board is stuck when it is settled and no pair of cells can be linked.
                                 if (!chainFlag && !piecesMoving) {
                                    scan: {
                                       for (int row = 0; row < rowCount; ++row) {
                                          for (int col = 0; col < columnCount; ++col) {
                                             int cell = cellGrid[row][col];
                                             if (cellData[cell][0] == 0 || cellData[cell][3] != 0 || cellData[cell][4] != 0 || cellData[cell][5] != 0 || cellData[cell][8] != 0) {
                                                break scan;
                                             }
                                          }
                                       }

                                       // hintMoveCount is zeroed before the pair checks. Key 48 later
                                       // picks a random index below it.
                                       hintMoveCount = 0;

                                       // The scan stops at the first move found, so hintMoves then
                                       // holds that move.
                                       for (int row = 0; row < rowCount; ++row) {
                                          for (int col = 0; col < columnCount - 1; ++col) {
                                             if (linkCells(col, row, 1, 0)) {
                                                break scan;
                                             }
                                          }
                                       }

                                       for (int col = 0; col < columnCount; ++col) {
                                          for (int row = 0; row < rowCount - 1; ++row) {
                                             if (linkCells(col, row, 0, 1)) {
                                                break scan;
                                             }
                                          }
                                       }

                                       chainFlag = true;
                                    }
                                 }

                                 // The level ends when the target is met or time runs out, once
                                 // gems rest.
                                 if (!blockedInput && (gemsCollected >= gemTargets[selectedIndex] || timeRemaining <= 0L) && !piecesMoving) {
                                    blockedInput = true;
                                    dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                    actionLocked = false;
                                    shownScore = 0;
                                    int fontHeight;
                                    panelPadding = fontHeight = fonts[0].getHeight();
                                    panelWidth = 0;

                                    // Panel width fits the widest label plus room for a five-digit
                                    // value.
                                    for (int k = 0; k < textTable[3].length; ++k) {
                                       int width = fonts[0].stringWidth(textTable[3][k]);
                                       if (k >= 1) {
                                          width += fonts[0].stringWidth("00000");
                                       }

                                       if (panelWidth < width) {
                                          panelWidth = width;
                                       }
                                    }

                                    panelWidth += panelPadding << 1;
                                    panelLineHeight = fontHeight;
                                    if (fontHeight < heightTable[5]) {
                                       panelLineHeight = heightTable[5];
                                    }

                                    if (panelLineHeight < heightTable[4]) {
                                       panelLineHeight = heightTable[4];
                                    }

                                    int rows = 3;
                                    if (timeRemaining <= 0L) {
                                       rows = 2;
                                    }

                                    // Three rows with time left, two without.
                                    panelHeight = (panelPadding + panelLineHeight) * rows + panelPadding;
                                    if (timeBarEnabled) {
                                       barAnimating = true;
                                       barSteps = barSegmentCount;
                                    }

                                    if (timeRemaining > 0L) {
                                       levelWon = true;
                                       playSound(2);
                                    } else {
                                       levelWon = false;
                                       playSound(3);
                                    }
                                 }

                                 if (!blockedInput && !piecesMoving) {
                                    if (pendingMask != 0) {
                                       tutorialShown = true;
                                       lastTick = 0L;
                                       int bit = 0;

                                       // The lowest pending bit is shown and cleared.
                                       for (int k = 0; k < 32; ++k) {
                                          int mask;
                                          if ((mask = pendingMask & 1 << k) != 0) {
                                             bit = k;
                                             pendingMask &= ~mask;
                                             break;
                                          }
                                       }

                                       int shownBit = bit;
                                       switch (bit) {
                                          case 0:
                                             selectedBit = 31;
                                             break;
                                          case 1:
                                             selectedBit = 32;
                                             break;
                                          case 2:
                                             selectedBit = 33;
                                             break;
                                          case 3:
                                             selectedBit = 34;
                                             break;
                                          case 4:
                                             selectedBit = 35;
                                             break;
                                          default:
                                             break;
                                       }

                                       loadShadowImage();
                                       byte savedState = gameState;
                                       gameState = 10;
                                       int panelW = areaWidth - cellWidth;
                                       int panelX = boardX + (areaWidth - panelW >> 1);
                                       int panelH = boardHeight - cellHeight;
                                       int panelY = boardY + (boardHeight - panelH >> 1);
                                       dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                       Resources.drawPanel(messageTable[bit][0], panelX, panelY, panelW, panelH, true, true, true, 256, false, true);
                                       Resources.flush();
                                       Resources.reset();
                                       cellVisited[bit] = true;
                                       shadowImage = null;
                                       tutorialShown = false;
                                       gameState = savedState;
                                    } else {
                                       tutorialShown = false;
                                    }
                                 }

                                 // Each open idol introduces itself once.
                                 if (!blockedInput && !piecesMoving && pendingMask <= 0) {
                                    busy = false;
                                    int slot = 0;

                                    for (int k = 0; k < openSlotCount; ++k) {
                                       if (!cellRevealed[k]) {
                                          busy = true;
                                          slot = k;
                                          break;
                                       }
                                    }

                                    if (busy) {
                                       lastTick = 0L;
                                       activeUnit = slot;
                                       byte savedState = gameState;
                                       gameState = 10;
                                       int panelW = areaWidth - cellWidth;
                                       int panelX = boardX + (areaWidth - panelW >> 1);
                                       int panelH = boardHeight - cellHeight;
                                       int panelY = boardY + (boardHeight - panelH >> 1);
                                       dialogEndTime = System.currentTimeMillis() + dialogDelay;
                                       Resources.drawPanel(textTable[8][slot], panelX, panelY, panelW, panelH, true, true, true, 256, false, true);
                                       Resources.flush();
                                       Resources.reset();
                                       cellRevealed[slot] = true;
                                       busy = false;
                                       gameState = savedState;
                                    }
                                 }

                                 if (hudDx != 0 || hudDy != 0) {
                                    // The flying bonus eases to its cell, a third of the rest per
                                    // frame.
                                    if ((hudDx -= Resources.ease(hudDx, 3)) >= -Resources.minStep && hudDx <= Resources.minStep) {
                                       hudDx = 0;
                                    }

                                    if ((hudDy -= Resources.ease(hudDy, 3)) >= -Resources.minStep && hudDy <= Resources.minStep) {
                                       hudDy = 0;
                                    }

                                    if (++flightPhase >= 4) {
                                       flightPhase = 0;
                                    }

                                    if (hudDx == 0 && hudDy == 0) {
                                       // On arrival: idol 1 breaks the 3 by 3 square round the
                                       // cell, idol 3 places a tile.
                                       switch (pendingBonus - 1) {
                                          case 0: {
                                             int centerCol = selectedCol;
                                             int centerRow = selectedRow;

                                             for (int col = centerCol - 1; col <= centerCol + 1; ++col) {
                                                if (col >= 0 && col < columnCount) {
                                                   for (int row = centerRow - 1; row <= centerRow + 1; ++row) {
                                                      // Only gems not already breaking are broken.
                                                      if (row >= 0 && row < rowCount && cellData[cellGrid[row][col]][0] > 0) {
                                                         cellData[cellGrid[row][col]][0] = -Resources.abs(cellData[cellGrid[row][col]][0]);
                                                         activateCell(col, row);
                                                      }
                                                   }
                                                }
                                             }
                                             break;
                                          }
                                          case 2: {
                                             placeTile(selectedCol, selectedRow);
                                             break;
                                          }
                                          default:
                                             break;
                                       }
                                       pendingBonus = 0;
                                    }
                                 }

                                 if (lastHint != 0) {
                                    switch (lastHint) {
                                       case 1:
                                          // Lines of 6 or more: idol 3. The first such line arms
                                          // it; a later one while armed fires it.
                                          if (openSlotCount >= 3) {
                                             if (pendingBonus != 3) {
                                                pendingBonus = 3;
                                                break;
                                             }

                                             if (pendingBonus == 3) {
                                                addFloatText(4, 50);
                                                addProgress(50);
                                                playSound(6);
                                                int target = pendingBonus - 1;
                                                int col;
                                                int row;
                                                int cell;
                                                // A random cell without a tile.
                                                do {
                                                   col = Resources.randomInt(0, columnCount - 1);
                                                   row = Resources.randomInt(0, rowCount - 1);
                                                   cell = cellGrid[row][col];
                                                } while (cellData[cell][7] != 0);

                                                int[] picked;
                                                (picked = new int[2])[0] = col;
                                                picked[1] = row;
                                                selectedCol = picked[0];
                                                selectedRow = picked[1];
                                                int destX = slotPosX[target];
                                                int destY = slotPosY[target] - totemHeights[target];
                                                hudX = boardX + selectedCol * cellWidth + (cellWidth >> 1);
                                                hudY = boardY + selectedRow * cellHeight + (cellHeight >> 1);
                                                // The bonus starts at the idol top and flies to the
                                                // cell.
                                                hudDx = Resources.toFixed(destX - hudX);
                                                hudDy = Resources.toFixed(destY - hudY);
                                             }
                                             break;
                                          }

                                          pendingBonus = 0;
                                          break;
                                       case 2:
                                          // Lines of 5: idol 2 fires shots at once at target gems.
                                          if (openSlotCount >= 2) {
                                             if (pendingBonus != 2) {
                                                pendingBonus = 2;
                                                break;
                                             }

                                             if (pendingBonus == 2) {
                                                addFloatText(3, 50);
                                                addProgress(50);
                                                playSound(6);
                                                int target = pendingBonus - 1;
                                                hudX = slotPosX[target];
                                                hudY = slotPosY[target] - maxTotemBaseHeight;
                                                int counted = 0;
                                                shotCount = 0;
                                                cooldown = 10;
                                                if (unitPositions == null) {
                                                   unitPositions = new int[columnCount * rowCount][4];
                                                }

                                                animFrames = null;
                                                for (int row = 0; row < rowCount; ++row) {
                                                   for (int col = 0; col < columnCount; ++col) {
                                                      if (cellData[cellGrid[row][col]][6] != 0) {
                                                         // Every second marked cell is hit by a shot from the HUD.
                                                         if (counted % 2 == 0 && cellData[cellGrid[row][col]][0] > 0) {
                                                            unitPositions[shotCount][0] = col;
                                                            unitPositions[shotCount][1] = row;
                                                            unitPositions[shotCount][2] = boardX + col * cellWidth + (cellWidth >> 1);
                                                            unitPositions[shotCount][3] = boardY + row * cellHeight + (cellHeight >> 1);
                                                            int fromX = hudX;
                                                            int fromY = hudY;
                                                            int toX = unitPositions[shotCount][2];
                                                            int toY = unitPositions[shotCount][3];
                                                            // Each track goes in 10 steps from the idol to the
                                                            // cell, 11 points.
                                                            int stepX = Resources.toFixed(toX - fromX) / 10;
                                                            int stepY = Resources.toFixed(toY - fromY) / 10;
                                                            if (animFrames != null) {
                                                               // Every hit appends tracksPerShot more tracks. Existing
                                                               // tracks are copied point by point into the larger
                                                               // array.
                                                               int[][][] grown = new int[animFrames.length + tracksPerShot][][];

                                                               for (int track = 0; track < animFrames.length; ++track) {
                                                                  grown[track] = new int[animFrames[track].length][];

                                                                  for (int point = 0; point < animFrames[track].length; ++point) {
                                                                     grown[track][point] = new int[animFrames[track][point].length];

                                                                     for (int coord = 0; coord < animFrames[track][point].length; ++coord) {
                                                                        grown[track][point][coord] = animFrames[track][point][coord];
                                                                     }
                                                                  }
                                                               }

                                                               animFrames = grown;
                                                               int total;
                                                               for (int track = (total = grown.length) - tracksPerShot; track < total; ++track) {
                                                                  animFrames[track] = new int[11][4];
                                                               }
                                                            } else {
                                                               animFrames = new int[tracksPerShot][11][4];
                                                            }

                                                            int count = animFrames.length;
                                                            int side;
                                                            // Jitter is a 32nd of the shorter side. Example: 240
                                                            // gives 7.
                                                            if ((side = screenWidth) > screenHeight) {
                                                               side = screenHeight;
                                                            }

                                                            int jitter;
                                                            if ((jitter = side >> 5) < 1) {
                                                               jitter = 1;
                                                            }

                                                            for (int track = count - tracksPerShot; track < count; ++track) {
                                                               int[][] points = animFrames[track];
                                                               int px = Resources.toFixed(fromX);
                                                               int py = Resources.toFixed(fromY);

                                                               for (int point = 0; point < points.length; ++point) {
                                                                  points[point][0] = Resources.fromFixed(px) + Resources.randomInt(-jitter, jitter);
                                                                  points[point][1] = Resources.fromFixed(py) + Resources.randomInt(-jitter, jitter);
                                                                  points[point][2] = Resources.fromFixed(px) + Resources.randomInt(-jitter, jitter);
                                                                  points[point][3] = Resources.fromFixed(py) + Resources.randomInt(-jitter, jitter);
                                                                  px += stepX;
                                                                  py += stepY;
                                                               }
                                                            }

                                                            ++shotCount;
                                                            cellData[cellGrid[row][col]][0] = -Resources.abs(cellData[cellGrid[row][col]][0]);
                                                            activateCell(col, row);
                                                         }

                                                         ++counted;
                                                      }
                                                   }
                                                }

                                                pendingBonus = 0;
                                             }
                                             break;
                                          }

                                          pendingBonus = 0;
                                          break;
                                       case 4:
                                          // Lines of 4: idol 1 flies to a random cell.
                                          if (openSlotCount >= 1) {
                                             if (pendingBonus != 1) {
                                                pendingBonus = 1;
                                                break;
                                             }

                                             if (pendingBonus == 1) {
                                                addFloatText(2, 50);
                                                addProgress(50);
                                                playSound(6);
                                                int target = pendingBonus - 1;
                                                int[] cellPos;
                                                selectedCol = (cellPos = randomCell())[0];
                                                selectedRow = cellPos[1];
                                                int destX = slotPosX[target];
                                                int destY = slotPosY[target];
                                                hudX = boardX + selectedCol * cellWidth + (cellWidth >> 1);
                                                hudY = boardY + selectedRow * cellHeight + (cellHeight >> 1);
                                                hudDx = Resources.toFixed(destX - hudX);
                                                hudDy = Resources.toFixed(destY - hudY);
                                             }
                                             break;
                                          }

                                          pendingBonus = 0;
                                          break;
                                       default:
                                          pendingBonus = 0;
                                          break;
                                    }
                                 }

                                 // The line size is used once.
                                 lastHint = 0;
                                 if (cooldown > 0) {
                                    --cooldown;
                                 }

                                 updateEffects();
                                 // slotHighlightFrame cycles 1, 2 while a cooldown or HUD flight is
                                 // running, and is 0 otherwise.
                                 if (cooldown <= 0 && hudDx == 0 && hudDy == 0) {
                                    slotHighlightFrame = 0;
                                 } else if (++slotHighlightFrame > 2) {
                                    slotHighlightFrame = 1;
                                 }

                                 advanceAnimations();
                                 // HUD blink timers step every third frame.
                                 if (++animTimerA >= 3) {
                                    animTimerA = 0;
                                    --rightSoftkeyBlink;
                                 }

                                 if (++animTimerD >= 3) {
                                    animTimerD = 0;
                                    --timeIconBlink;
                                 }

                                 if (flashPhase > 0 && ++flashCounter >= 3) {
                                    flashCounter = 0;
                                    --flashPhase;
                                 }

                                 if (progressBlink > 0 && rightSoftkeyBlink <= 0 && ++comboCounter >= 3) {
                                    comboCounter = 0;
                                    --progressBlink;
                                 }

                                 // The hint highlight toggles every third frame.
                                 if (++animCounter >= 3) {
                                    animCounter = 0;
                                    hintDelay = hintDelay == 0 ? 1 : 0;
                                 }
                              }
                           }
                        }
                     }

                     // updateTime and paintTime receive the update and paint times, both in
                     // milliseconds. frameDelta is the whole frame.
                     updateTime = (frameStart = System.currentTimeMillis()) - frameBegin;
                     // Paint time is the repaint; frameDelta the whole frame.
                     this.repaintFrame();
                     paintTime = (frameEnd = System.currentTimeMillis()) - frameStart;
                     frameDelta = frameEnd - frameBegin;

                     // Sleeps 7 ms, then pads to minFrameTime. Example: a 20 ms frame waits 20 ms
                     // more, about 47 ms.
                     try {
                        Thread.sleep(7L);
                     } catch (Exception e) {
                     }

                     if (frameDelta < minFrameTime) {
                        try {
                           Thread.sleep(minFrameTime - frameDelta);
                        } catch (Exception e) {
                        }

                        frameDelta = minFrameTime;
                     }
                  }
                  // a pause from hideNotify during the frame opens the in-game menu here
                  if (isBusy) showOptionsMenu();
               }
            }
         }

         // After the loop: sounds stop and the application quits.
         Cleanup.stopSounds();
         NET_Lizard.quit();
      }
   }

    /**
     * Runs the in-game options menu once and applies its choice.
     */
    private static void showOptionsMenu() {
        isBusy = true;

        // The option shows soundVolume in tens only while soundOn is set; otherwise it starts at
        // 0.
        optionsMenuData[1][2] = (byte) (soundOn ? soundVolume / 10 : 0);
        // Option 18 stores the banner setting inverted.
        optionsMenuData[18][2] = (byte) (bannerOn ? 0 : 1);

        int[] anchors = new int[]{-1};
        // Item 2 goes first; it and any unhandled choice resume play.
        optionsMenuData[0] = insertByte(optionsMenuData[0], 2, anchors);

        if (!soundAvailable) {
            optionsMenuData[13] = removeValue(optionsMenuData[13], 1);
        }

        if (!vibrationAvailable) {
            optionsMenuData[13] = removeValue(optionsMenuData[13], 18);
        }

        // Item 14 is removed from this menu.
        optionsMenuData[0] = removeValue(optionsMenuData[0], 14);

        int lineHeight = fonts[0].getHeight();

        int itemHeight = boxImage != null ? boxImage.getHeight() : lineHeight + lineHeight;
        int itemOffset = 0;

        if (bannerOn) {
            itemOffset = lineHeight;
        }

        int panelWidth;

        // The panel is between half the screen and its full width.
        if ((panelWidth = maxTextWidth + (hudMargin << 1)) > screenWidth) {
            panelWidth = screenWidth;
        } else if (panelWidth < centerX) {
            panelWidth = centerX;
        }

        int panelX = centerX - (panelWidth >> 1);
        int panelHeight = canvasMidY + (screenHeight >> 3);
        int panelY = screenHeight - panelHeight - buttonHeight >> 1;

        Resources.drawPanel(optionsMenuData, textTable[2],
                panelX, panelY, panelWidth, panelHeight, itemHeight, itemOffset, true);

        boolean again = true;

        int skipped = 0;

        // the menu is polled once; actions that leave the game skip the autoplay reset
        while (again) {
            byte choice = Resources.pollKey();
            again = false;

            switch (choice) {
                // Item 3 restarts the level.
                case 3:
                    gameRunning = true;
                    startNewGame();
                    continue;
                // Item 4 saves the game for Continue and returns to the main menu.
                case 4:
                    restartLevel();
                    menuRunning = true;
                    gameRunning = false;
                    saveState((byte) 3);
                    releaseResources();
                    continue;
                // Item 5 saves and quits.
                case 5:
                    restartLevel();
                    gameRunning = false;
                    exitFlag = true;
                    saveState((byte) 3);
                    saveState((byte) 0);
                    releaseResources();
                    continue;
                case 15:
                    helpRequested = true;
                    break;
                // Option changes apply and the menu is polled again.
                case 1:
                case 18:
                    soundOn = (soundVolume = optionsMenuData[1][2] * 10) > 0;
                    bannerOn = optionsMenuData[18][2] == 0;
                    applySound();
                    again = true;
                    continue;
                default:
                    break;
            }

            gameRunning = true;
        }

        // The HUD and idols slide back in.
        lastCursor = -1;
        lastSlot = -1;

        Resources.endFrame();

        isBusy = false;
        pendingAction = 0;
    }

    /**
     * Shows the intro text in a panel until a confirm key.
     */
    private void runIntroLoop() {
        blocked = true;

        int viewWidth;

        if ((viewWidth = screenWidth) > screenHeight) {
            viewWidth = screenHeight;
        }

        // The text fits the shorter screen side less two line heights.
        Resources.viewHeight = viewWidth;

        int lineHeight = Resources.fonts[0].getHeight();

        Resources.labelWidth = viewWidth - (lineHeight << 1);
        Resources.labelVisible = true;
        Resources.label = Resources.loader.wrapText(new StringBuffer().append(textTable[5][1]).append(textTable[5][4]).append(textTable[5][3]).toString(),
                Resources.fonts[0], Resources.labelWidth, true);
        Resources.layoutRows();

        Resources.rowBottom = (Resources.rowHeight = Resources.baseRow) + (lineHeight << 1);
        Resources.originX = screenWidth - Resources.labelWidth >> 1;
        Resources.originY = screenHeight - Resources.rowHeight >> 1;
        Resources.leftX = Resources.originX - lineHeight;
        Resources.topY = Resources.originY - lineHeight;

        resetFrameFlags();
        pendingAction = 0;

        while (blocked) {
            try {
                repaintFrame();

                // Confirm ends the loop; every pass sleeps 50 ms.
                switch (pendingAction) {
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
     * Fades the banner from black to clear (positive step) or back, one step per frame of at least
     * 50 ms; step 10 takes 26 frames.
     */
    private final void fadeScreen(int step) {
        if (!alphaBlending) {
            return;
        }

        if (step > 0) {
            screenFade = 255;
        } else {
            screenFade = 0;
        }
        while (screenFade >= 0 && screenFade <= 255) {
            lastFrameTime = System.currentTimeMillis();

            screenFade -= step;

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
     * Loads the menu pictures behind a progress bar, sets the menu rows, and handles choices until
     * the menu closes.
     */
    private void runMenuLoop() {
        menuRunning = true;
        // The purchase module pauses while the menu runs.
        KeyRouter.setPaused(true);
        pendingAction = 0;

        resetFrameFlags();

        loadingScreen = true;
        gameState = 5;
        Resources.startProgress(10, 0, canvasTop, screenWidth, 2, textTable[0][6]);
        Resources.advanceProgress(1);

        loadMenuImage();

        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);

        if (helpImages == null) {
            helpImages = new Image[2];

            imageWidths = new int[2];
            imageHeights = new int[2];

            for (int index = 0; index < 2; index++) {
                try {
                    helpImages[index] = Resources.loadImage(new StringBuffer().append("r").append(index).toString());
                } catch (OutOfMemoryError e) {
                }

                if (helpImages[index] == null) {
                    helpImages = null;
                    imageWidths = null;
                    imageHeights = null;
                    break;
                }

                switch (index) {
                    case 0:
                        // Help picture 0 has two frames side by side, picture 1 two stacked.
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

        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);
        Resources.advanceProgress(1);

        if (creditsImage == null) {
            try {
                creditsImage = Resources.loadImage(Resources.toText(creditsImageName));
            } catch (OutOfMemoryError e) {
            }
        }

        Resources.advanceProgress(1);
        loadFrameImage();
        Resources.advanceProgress(1);

        gameState = 1;

        Resources.finishLoading();

        loadingScreen = false;

        mainMenuData[8][2] = (byte) (soundOn ? soundVolume / 10 : 0);
        // Vibrate and banner store 0 for on; soundLocked stores 1 for on.
        mainMenuData[9][2] = (byte) (vibrate ? 0 : 1);
        mainMenuData[33][2] = (byte) (soundLocked ? 1 : 0);
        mainMenuData[37][2] = (byte) (bannerOn ? 0 : 1);

        if (!soundAvailable) {
            mainMenuData[1] = removeValue(mainMenuData[1], 8);
        }

        if (!vibrationAvailable) {
            mainMenuData[1] = removeValue(mainMenuData[1], 9);
        }

        // Without /mm tracks the sound lock option goes.
        if (!hasStoredFile) {
            soundLocked = false;
            mainMenuData[1] = removeValue(mainMenuData[1], 33);
        }

        // The purchase item shows only in the demo.
        if (hasBonus) {
            int[] anchors = new int[]{18, 43};

            mainMenuData[0] = insertByte(mainMenuData[0], 27, anchors);
        } else {
            mainMenuData[0] = removeValue(mainMenuData[0], 27);
        }

        if (siteUrl != null) {
            int[] anchors = new int[]{18, 43, 27};

            mainMenuData[0] = insertByte(mainMenuData[0], 28, anchors);
        }

        boolean canContinue;

        // Continue appears when a game was saved or a level opened; otherwise New Game.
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

        // Help or tutorial item, after the earlier items.
        if (hasTutorial) {
            int[] anchors = new int[]{11, 18, 43, 27, 28, 6};

            if (tutorialDone) {
                mainMenuData[0] = insertByte(mainMenuData[0], 29, anchors);
            } else {
                mainMenuData[0] = insertByte(mainMenuData[0], 15, anchors);
            }
        }

        int lineHeight = fonts[fontIndex].getHeight();
        int itemHeight = boxImage != null ? boxImage.getHeight() : lineHeight + lineHeight;
        int itemOffset = 0;

        if (bannerOn) itemOffset = lineHeight;

        // The panel is two thirds of the width, centred.
        int panelX = screenWidth / 3 >> 1;
        int panelWidth = screenWidth - (panelX << 1);
        int panelHeight = screenHeight - (buttonHeight << 1) - buttonHeight;
        int panelY = screenHeight - panelHeight >> 1;

        Resources.drawPanel(mainMenuData, textTable[1], panelX, panelY, panelWidth, panelHeight, itemHeight, itemOffset, false);

        while (true) {
            if (menuRunning) {
                switch (Resources.pollKey()) {
                    // Continue: the saved game's level picks the first selection page and slot.
                    case 11: {
                        loadState((byte) 3);

                        int previous;
                        // Maps the global selectedLevel to a group and an index within it. For
                        // example, groupSizes {10,10} and level 13 give group 1, index 3. A level
                        // past the last group leaves both fields unchanged.
                        int remaining = previous = selectedIndex;

                        for (int group = 0; group < groupSizes.length; group++) {
                            if (remaining < groupSizes[group]) {
                                selectedPage = group;
                                pageSlot = remaining;

                                break;
                            }

                            remaining -= groupSizes[group];
                        }

                        runLevelSelect();

                        if (!startCancelled) {
                            menuRunning = false;
                            gameRunning = true;

                            // runLoadingSequence(true) is used only when the newly picked level equals the
                            // one selected before.
                            if ((selectedIndex = selectedLevelIndex()) == previous) {
                                runLoadingSequence(true);
                            } else {
                                runLoadingSequence(false);
                            }
                        }
                        break;
                    }
                    // Item 12: the help text, with "h1" when bannerOn.
                    case 12: {
                        restartLevel();

                        gameState = 10;

                        loadListImages();

                        int gap;
                        if ((gap = buttonHeight >> 2) < 2) {
                            gap = 2;
                        }

                        int textWidth = screenWidth;

                        int textTop = Resources.fonts[fontIndex].getHeight() << 1;

                        if (selImages != null && selImages[1] != null) {
                            textTop = selImages[1].getHeight() + gap;
                        }

                        int textHeight = screenHeight - textTop - buttonHeight - gap;

                        String name = "h";

                        if (bannerOn) name = new StringBuffer().append(name).append("1").toString();

                        Resources.drawPanel(name, 0, textTop, textWidth, textHeight, true, false, true, 256, true, false);
                        Resources.flush();
                        Resources.reset();

                        listImage = null;
                        selImages = null;

                        gameState = 1;
                        break;
                    }
                    // Item 13: a text panel whose two buttons open all levels and the debug
                    // overlay.
                    case 13: {
                        restartLevel();

                        wireframeGrid = true;
                        gameState = 10;

                        loadListImages();

                        int gap;
                        if ((gap = buttonHeight >> 2) < 2) {
                            gap = 2;
                        }

                        int textWidth = screenWidth;

                        int textTop = Resources.fonts[fontIndex].getHeight() << 1;

                        if (selImages != null && selImages[1] != null) {
                            textTop = selImages[1].getHeight() + gap;
                        }

                        int textHeight = screenHeight - textTop - buttonHeight - gap;

                        Resources.drawPanel(Resources.toText(textDataNames), 0, textTop, textWidth, textHeight, true, false, true, 256, true, false);
                        Resources.flush();
                        if (Resources.buttonStates[0]) allLevelsOpen = true;
                        if (Resources.buttonStates[1]) debugOverlay = true;

                        Resources.reset();

                        listImage = null;
                        selImages = null;

                        gameState = 1;
                        wireframeGrid = false;
                        break;
                    }
                    // Item 14: save and exit.
                    case 14:
                        gameRunning = false;
                        menuRunning = false;
                        exitFlag = true;
                        saveState((byte) 0);
                        break;
                    case 15:
                    case 38:
                        HighScoreScreen.layoutScreen(0, screenHeight);
                        HighScoreScreen.showNameEntry(null);

                        resetFrameFlags();

                        pendingAction = 0;
                        break;
                    // New game, after confirmation when progress exists.
                    case 18:
                        actionRequested = true;

                        if (Resources.hasFlag("NLJEW_con") || levelCount > 1) {
                            runConfirmScreen();
                        }

                        if (actionRequested) {
                            mainMenuData[1] = removeValue(mainMenuData[1], 25);

                            resetGame();

                            menuRunning = false;
                            gameRunning = true;
                            selectedIndex = 0;
                            runLoadingSequence(false);
                        }
                        break;
                    // Item 22: progress reset, a frame in state 11, a second's pause, then New
                    // Game again.
                    case 22: {
                        byte previousState = gameState;

                        gameState = 11;

                        NET_Lizard.game.repaintFrame();

                        gameState = previousState;

                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }

                        mainMenuData[1] = removeValue(mainMenuData[1], 25);

                        int[] anchors = new int[]{-1};

                        mainMenuData[0] = insertByte(mainMenuData[0], 18, anchors);

                        Resources.nextState = 1;

                        Resources.repaint();

                        resetGame();
                        break;
                    }
                    // Item 27: the purchase.
                    case 27:
                        openSubMenu();
                        break;
                    // Item 28 opens the site link.
                    case 28:
                        try {
                            // Opens siteUrl on the platform; if that throws, the text is shown
                            // in a message instead, and a failure there is ignored.
                            NET_Lizard.instance.platformRequest(siteUrl);
                        } catch (Exception e) {
                            try {
                                HighScoreScreen.showMessage(null, new StringBuffer().append(HighScoreScreen.tables[9][0]).append(siteUrl).toString());
                            } catch (Exception e2) {
                            }
                        }
                        break;
                    // Item 29: the extra picture until input, then the picture is dropped.
                    case 29:
                        loadExtraScreen();

                        showExtraScreen();

                        frameImage = null;
                        break;
                    // Options change and the menu stays open.
                    case 8:
                    case 9:
                    case 33:
                    case 37:
                        // The options take the changed values and the menu stays open.
                        soundOn = (soundVolume = mainMenuData[8][2] * 10) > 0;
                        vibrate = mainMenuData[9][2] == 0;
                        soundLocked = mainMenuData[33][2] == 1;
                        bannerOn = mainMenuData[37][2] == 0;
                        applySound();
                        break;
                    // Item 43: level select.
                    case 43:
                        runLevelSelect();

                        if (!startCancelled) {
                            menuRunning = false;

                            gameRunning = true;

                            runLoadingSequence(false);
                        }
                        break;
                    // Other choices close the menu without play; run() then opens it again since
                    // isBusy is still set.
                    default:
                        gameRunning = false;
                        menuRunning = false;
                        break;
                }
            } else {
                break;
            }
        }

        Resources.endFrame();
    }

    /**
     * Start-up loading: one step per frame over about four seconds. Example: width 240 gives 60
     * steps of 66 ms; steps past 9 only wait.
     */
    private void loadResources() {
        this.loadProgress = 0;

        try {
            loadingImage = Resources.loadImage(Resources.toText(frameNames));
        } catch (Exception e) {
        }

        long lastTick = System.currentTimeMillis();

        int stepTime = 4000 / ((screenWidth >> 2) - this.loadProgress);

        // one loading step per frame, spread over about four seconds
        while (this.loadProgress < screenWidth >> 2) {
            switch (this.loadProgress) {
                case 0: {
                    int offset = 0;

                    byte[] data;

                    int count;

                    // Seven bytes per sprite: sheet position, width and height (unsigned), then
                    // draw offsets and sheet index (signed).
                    spriteOffsetX = new short[count = (data = Resources.loader.readBytes(Resources.toText(cellOrder), -1)).length / 7];
                    spriteOffsetY = new short[count];
                    spriteWidths = new short[count];
                    heightTable = new short[count];
                    spriteX = new short[count];
                    spriteY = new short[count];
                    spriteTileIndex = new byte[count];

                    for (int index = 0; index < count; index++) {
                        spriteOffsetX[index] = (short) (data[offset++] & 0xff);
                        spriteOffsetY[index] = (short) (data[offset++] & 0xff);
                        spriteWidths[index] = (short) (data[offset++] & 0xff);
                        heightTable[index] = (short) (data[offset++] & 0xff);
                        spriteX[index] = (short) data[offset++];
                        spriteY[index] = (short) data[offset++];
                        spriteTileIndex[index] = data[offset++];
                    }

                    // Size class from the cell sprite width.
                    if (spriteWidths[1] == 48) {
                        difficulty = 3;
                        drawFrame = true;
                    } else if (spriteWidths[1] == 32) {
                        difficulty = 0;
                        drawFrame = true;
                    } else if (spriteWidths[1] == 24) {
                        difficulty = 1;
                    } else {
                        difficulty = 2;
                    }

                    int groups = groupSizes.length;
                    int total = 0;

                    for (int group = 0; group < groups; group++) {
                        total += groupSizes[group];
                    }

                    totalLevels = total;
                    levelScores = new int[total];
                    scoreStep = 5;
                    levelCellCounts = new int[totalLevels];

                    // Target gems kept on the board: 4, 3, then 2 from level 2 on.
                    for (int level = 0; level < totalLevels; level++) {
                        levelCellCounts[level] = 4 - level;

                        if (levelCellCounts[level] < 2) levelCellCounts[level] = 2;
                    }

                    difficultyLevels = new int[totalLevels];

                    for (int level = 0; level < totalLevels; level++) {
                        difficultyLevels[level] = level;

                        if (difficultyLevels[level] > 3) {
                            difficultyLevels[level] = 3;
                        }
                    }

                    gemTargets = new int[totalLevels];

                    for (int level = 0; level < totalLevels; level++) {
                        // Gives 5, 10, 15..., capped at maxGemTarget.
                        gemTargets[level] = 5 * (level + 1);

                        if (gemTargets[level] > maxGemTarget) {
                            gemTargets[level] = maxGemTarget;
                        }
                    }

                    levelTimes = new long[totalLevels];
                    // First level 180999 ms, shown as 03:00; next four add 90 s each, later ones
                    // 60 s.
                    levelTimes[0] = 180999L;

                    for (int level = 1; level < totalLevels; level++) {
                        levelTimes[level] = levelTimes[level - 1];
                        if (level < 5) {
                            levelTimes[level] += 90000L;
                        } else {
                            levelTimes[level] += 60000L;
                        }
                    }

                    starThresholds = new int[totalLevels][3];

                    int inGroup = 0;
                    int group = 0;

                    for (int level = 0; level < totalLevels; level++) {
                        if (inGroup >= groupSizes[group]) {
                            inGroup -= groupSizes[group];
                            group++;
                        }

                        switch (group) {
                            case 0:
                                // Group 0 thresholds: 100 per level number, then +100 and +200.
                                // Example: level 3 gives 400, 500, 600.
                                starThresholds[level][0] = 100 * (level + 1);
                                starThresholds[level][1] = starThresholds[level][0] + 100;
                                starThresholds[level][2] = starThresholds[level][0] + 200;

                                break;
                            case 1:
                                // Group 1 adds 300 and 600. Example: level 7 gives 800, 1100,
                                // 1400.
                                starThresholds[level][0] = 100 * (level + 1);
                                starThresholds[level][1] = starThresholds[level][0] + 300;
                                starThresholds[level][2] = starThresholds[level][0] + 600;

                                break;
                            case 2:
                                starThresholds[level][0] = 100 * (level + 1);
                                starThresholds[level][1] = starThresholds[level][0] + 500;
                                starThresholds[level][2] = starThresholds[level][0] + 1000;

                                break;
                            default:
                                break;
                        }

                        inGroup++;
                    }

                    switch (difficulty) {
                        case 0:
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
                    // Step 1 reads stored progress.
                    if (Cleanup.host == null) Cleanup.attach(NET_Lizard.game);

                    loadState((byte) 0);

                    break;
                case 2: {
                    int lineHeight = fonts[0].getHeight();

                    secondDigits = new int[2];
                    minuteDigits = new int[2];

                    // Default soft key size: a third of the width and one and a half lines.
                    buttonWidth = screenWidth / 3;
                    buttonHeight = lineHeight + (lineHeight >> 1);
                    hintMoveCount = 6;

                    // Cell size comes from sprite 1.
                    cellWidth = spriteWidths[1];
                    cellHeight = heightTable[1];
                    cursorArmWidth = cellWidth / 3;
                    cursorArmHeight = cellHeight / 3;

                    break;
                }
                case 3:
                    softkeyImages = new Image[2];

                    for (int index = 0; index < 2; index++) {
                        try {
                            softkeyImages[index] = Resources.loadImage(new StringBuffer().append(Resources.toText(bgImageNames)).append(index).toString());
                        } catch (OutOfMemoryError e) {
                        }
                    }

                    if (softkeyImages != null && softkeyImages[0] != null) {
                        // Soft key pictures set the button size.
                        buttonWidth = softkeyImages[0].getWidth();
                        buttonHeight = softkeyImages[0].getHeight();
                    }

                    break;
                case 4:
                    // Counts tracks of both name patterns.
                    mmFlag = countTracks("/mm");
                    slashFlag = countTracks("/");

                    hasStoredFile = mmFlag != 0;

                    if (Resources.loader.getResourceSize("/mm.mid") <= 0 && slashFlag == 0 && mmFlag == 0) {
                        soundAvailable = false;
                    } else {
                        soundAvailable = true;
                    }

                    break;
                case 5:
                    try {
                        boxImage = Resources.loadImage("pu");
                    } catch (OutOfMemoryError e) {
                    }

                    break;
                case 7:
                    // Step 7 reads the options.
                    loadState((byte) 1);

                    break;
                case 8:
                    // Runs after step 7's loadState, so it sees soundVolume as left there.
                    Cleanup.volume = soundVolume;

                    Cleanup.applyVolume();

                    break;
                case 9:
                    Resources.reset();
                    // Step 9 loads the tutorial texts.
                    messageTable = Resources.loader.loadStrings("tut");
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

            lastTick = System.currentTimeMillis();
        }

        // The bar is shown full at the end.
        this.loadProgress = (short) screenWidth;

        loadingImage = null;
    }

    /**
     * Gives feedback for a pending action or exit, then repaints and waits for the paint.
     */
    public final void repaintFrame() {
        GameCanvas self = this;

        if (!isDeviceMatched() &&
                (actionPending || exitRequested)) {
            int sound = 36;

            // Exit requests pass 77 to vibrate, other actions 36.
            if (exitRequested) {
                sound = 77;
            }

            if (vibrate) {
                try {
                    Cleanup.vibrate(sound);
                } catch (Exception e) {
                }
            }

            keyChanged = false;
            exitRequested = false;
            keyHeld = false;
            actionPending = false;
        }

        // Orientation is checked every frame.
        isLandscape = screenWidth > screenHeight;

        repaint();

        serviceRepaints();
    }

    /**
     * Selection screen loop: lays out a grid of seven selectable cells,
     * then handles navigation and confirm/back keys until the player
     * leaves the screen.
     */
    private void runLevelSelect()
    {
        // Selection loop: lays out the grid, handles keys until confirm or back, then frees its
        // pictures.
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
                cellImages[e] = Resources.loadImage(selPrefix + e);
            }
            catch (OutOfMemoryError oome)
            {
            }
            if (cellImages[e] != null)
            {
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
        // The gap is a quarter of the widest cell.
        hitWidth = hitOffset >> 2;
        // Three cells and four gaps wide and high.
        itemWidth = (hitOffset * 3) + (hitWidth * 4);
        itemHeight = (hitHeight * 3) + (hitWidth * 4);
        itemX = (screenWidth - itemWidth) >> 1;
        itemY = screenHeight >> 2;
        int y0 = hitWidth + (hitHeight >> 1);
        // Row 0 holds two cells centred on centerX.
        int x0 = (centerX - (hitWidth >> 1)) - (hitOffset >> 1);
        // Row 1 holds three cells; the middle one is on centerX.
        int x2 = ((centerX - hitWidth) - (hitOffset >> 1)) - (hitOffset >> 1);
        int c;
        // Rows of 2, 3 and 2 cells, centred horizontally
        for (c = 0; c < slotCount; c++)
        {
            // All seven slots 0..6 are written below, so every groupSizes entry must be at least 7 or
            // this throws.
            int i = groupSizes[c];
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
        footerOffset = Resources.fonts[1].getHeight() + 4;
        if (boxImage != null && footerOffset < boxImage.getHeight())
        {
            footerOffset = boxImage.getHeight();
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
        // Example: 100 spare pixels over 5 gaps give 20.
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
        // A page slide moves a whole screen width.
        scrollDelay = screenWidth;
        selectionState = 0;
        counterValue = getTotalStars();
        boolean z = true;
        pendingAction = 0;
        while (z)
        {
            try
            {
                toggleTick++;
                if (toggleTick >= 3)
                {
                    toggleTick = 0;
                    // The selected entry blinks.
                    selectionState = selectionState == 0 ? 1 : 0;
                }
                if (scrollCooldown > 0)
                {
                    // Slides move an eighth of the width per frame, so about 8 frames.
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
                        startCancelled = true;
                        z = false;
                        pendingAction = 0;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        if (scrollCooldown <= 0)
                        {
                            // Only open levels start, unless all are open.
                            if ((selectedLevelIndex() < levelCount) || allLevelsOpen)
                            {
                                startCancelled = false;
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
                            // Slots form rows 0-1, 2-3-4 and 5-6; right from a right edge turns
                            // the page.
                            switch (pageSlot)
                            {
                                case 0:
                                case 2:
                                case 3:
                                case 5:
                                    pageSlot++;
                                    break;
                                default:
                                    // Right edge reached: move on to the next page
                                    selectedPage++;
                                    if (selectedPage >= groupSizes.length)
                                    {
                                        selectedPage = groupSizes.length - 1;
                                    }
                                    else
                                    {
                                        // Entering from the left edge of the next page.
                                        switch (pageSlot)
                                        {
                                            case 1:
                                                pageSlot = 0;
                                                break;
                                            case 4:
                                                pageSlot = 2;
                                                break;
                                            case 6:
                                                pageSlot = 5;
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
                            switch (pageSlot)
                            {
                                case 1:
                                case 3:
                                case 4:
                                case 6:
                                    pageSlot--;
                                    break;
                                default:
                                    // Left edge reached: move back to the previous page
                                    selectedPage--;
                                    if (selectedPage < 0)
                                    {
                                        selectedPage = 0;
                                    }
                                    else
                                    {
                                        switch (pageSlot)
                                        {
                                            case 0:
                                                pageSlot = 1;
                                                break;
                                            case 2:
                                                pageSlot = 4;
                                                break;
                                            case 5:
                                                pageSlot = 6;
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
                    // Down moves to the row below.
                    case -2:
                    case 56:
                        if (scrollCooldown <= 0)
                        {
                            switch (pageSlot)
                            {
                                case 0:
                                    pageSlot = 2;
                                    break;
                                case 1:
                                    pageSlot = 3;
                                    break;
                                case 2:
                                    pageSlot = 5;
                                    break;
                                case 3:
                                case 4:
                                    pageSlot = 6;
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
                            switch (pageSlot)
                            {
                                case 2:
                                    pageSlot = 0;
                                    break;
                                case 3:
                                case 4:
                                    pageSlot = 1;
                                    break;
                                case 5:
                                    pageSlot = 2;
                                    break;
                                case 6:
                                    pageSlot = 3;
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
                // The loop runs at minFrameTime per frame.
                Thread.sleep(minFrameTime);
            }
            catch (Exception exc)
            {
            }
        }
        // The menu reads the back key from startCancelled and plays the level picked here.
        if (!startCancelled)
        {
            selectedIndex = selectedLevelIndex();
        }
        footerImages = null;
        cellImages = null;
        selectorImages = null;
        idolImages = null;
        arrowImage = null;
        counterImages = null;
        selectionStarsImage = null;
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
        if (cellData == null)
        {
            // Records and the draw order are made on first use.
            cellData = new int[(columnCount * rowCount)][cellLength];
        }
        if (drawOrder == null)
        {
            drawOrder = new int[(columnCount * rowCount)];
        }
        s = cellGrid[row][column];
        int[] p = cellData[s];
        int a = p.length - 1;
        while (a >= 0)
        {
            p[a] = 0;
            a--;
        }
        // New gem kind from 1 to randomRange.
        p[0] = Resources.randomInt(1, randomRange);
        p[1] = (boardX + (cellWidth >> 1)) + (column * cellWidth);
        p[2] = (boardY + (cellHeight >> 1)) + (row * cellHeight);
    }

    /**
     * Passes the volume to the sound player.
     */
    public static void setLevel(int level)
    {
        SoundPlayer.level = level;
        SoundPlayer.applyLevel();
    }

    /**
     * After hideNotify, hideCount goes to 2; the first input then sets it to 0 so sounds can play.
     */
    public final void showNotify()
    {
        paused = false;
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
    private static void playSound(int action)
    {
        int i;
        if (soundLocked)
        {
            return;
        }
        i = action;
        // Entries at or above soundCount are ignored.
        if (action < soundCount)
        {
            i = action;
            if (!paused)
            {
                // Only after the first input since showing again.
                if (hideCount == 0)
                {
                    if (soundOn)
                    {
                        if (SoundPlayer.table == null)
                        {
                            restartLevel();
                            // With the table being loaded, a missing entry from 8 up falls back 8
                            // entries.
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
        // Looks for a fixed substring in a fixed device string, with exact characters as
        // ignoreCase is 0; when there is no match, repaintFrame vibrates.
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

    /**
     * Whether the pointer is down inside the given rectangle.
     */
    static final boolean isPointerInside(int x, int y, int w, int h)
    {
        // Rectangles are half-open: x and y are inside, x + w and y + h are not. The test only
        // holds while pointerDown is set.
        return pointerDown && pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    /**
     * A tap: pressed and released inside the rectangle, moved at most 10 pixels
     * and released within 410 ms.
     */
    static final boolean isTapped(int x, int y, int w, int h)
    {
        // Both the press point (dragStartX, dragStartY) and the current point must lie inside.
        // menuReady is only set on release.
        if (!menuReady || dragStartX < x || dragStartX >= x + w || dragStartY < y || dragStartY >= y + h)
        {
            return false;
        }
        if (pointerX < x || pointerX >= x + w || pointerY < y || pointerY >= y + h)
        {
            return false;
        }
        // Example: a press at (10, 10) released at (18, 14) within 300 ms is a tap.
        if (Math.abs(pointerX - dragStartX) > 10 || Math.abs(pointerY - dragStartY) > 10)
        {
            return false;
        }
        return (releaseTime - pressStartTime) <= 410L;
    }

    /**
     * True while a touch that started inside is held; the current point may have left.
     */
    static final boolean isHeldIn(int x, int y, int w, int h)
    {
        return pointerDown && inputBusy && dragStartX >= x && dragStartX < x + w && dragStartY >= y && dragStartY < y + h;
    }

    /**
     * Records pointer press, drag and release; the y coordinate is kept on
     * screen by adjusting the scroll offset.
     */
    private static final void onPointer(int x, int y, boolean pressed, boolean released, boolean hasPosition)
    {
        // Press and drag both record the position; the first event of a touch counts as a press.
        if (pressed || hasPosition)
        {
            if (!drawPending)
            {
                pressed = true;
            }
            drawPending = true;
            pointerX = x;
            pointerY = y + scrollOffset;
            // Example: y -5 with offset 0 moves the offset to 5 so pointerY becomes 0; the offset
            // stays for later events.
            if (pointerY < 0)
            {
                scrollOffset -= pointerY;
                pointerY = y + scrollOffset;
            }
            try
            {
                int maxY = screenHeight - 1;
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
                pointerDown = true;
                ignoreTouch = false;
                pointerReleased = false;
                inputBusy = true;
            }
            if (pressed)
            {
                dragStartX = pointerX;
                dragStartY = pointerY;
                pressStartTime = System.currentTimeMillis();
            }
            tryPollNetwork();
        }
        // Release: menuReady lets the next paint check taps.
        if (released)
        {
            menuReady = true;
            releaseTime = System.currentTimeMillis();
            // A release flagged to be ignored clears pointerDown instead of reporting a release.
            if (ignoreTouch)
            {
                pointerDown = false;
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
    private void runConfirmScreen()
    {
        // Confirm screen: shows the wrapped text until confirm or back.
        gameState = 16;
        ResetGameFlags();
        pendingAction = 0;
        // Text width is the screen minus four digit widths.
        dialogWidth = screenWidth - (Resources.fonts[0].stringWidth("0") << 2);
        Resources.label = Resources.loader.wrapText(textTable[9][0], Resources.fonts[0], dialogWidth, true);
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
                Thread.sleep(50L);
            }
            catch (Exception exc)
            {
            }
        }
        gameState = 1;
    }

    // ---- resource names, level tables, settings and menu rows ----
    static
    {
        // Resource names: plain numbers (see Resources.toText); an empty suffix adds nothing.
        levelIndexList = new int[]{1};
        cellIdsA = new int[]{2};
        cellSizes = new int[]{};
        cellOrder = new int[]{4};
        bgImageNames = new int[]{5};
        tilePrefixCode = new int[]{6};
        primarySuffixCode = new int[]{};
        fallbackSuffixCode = new int[]{};
        textDataNames = new int[]{7};
        creditsImageName = new int[]{8};
        levelData2 = new int[]{9};
        // Three groups of seven levels, one page each on the level select.
        groupSizes = new int[]{7, 7, 7};
        // Targets reach 30 at level 6 and stay there.
        maxGemTarget = 30;
        // The demo allows the first group.
        demoLevelLimit = 7;
        // the low-time warning (blinking time icon, a tick each second) over the last ten seconds
        lowTimeThreshold = 10000L;
        // Sound entries 0 to 79 (playSound ignores higher ones).
        soundCount = 80;
        // 40 ms gives at most 25 frames a second.
        minFrameTime = 40L;
        // Panels lock confirm keys for 3 s.
        dialogDelay = 3000L;
        soundOn = true;
        vibrate = true;
        // full-screen touch layout, kept at start-up only when the device reports pointer events
        fullScreen = true;
        // the results screen slides the earned badge part in
        scrollIntro = true;
        // alpha blending, kept at start-up only when the display has more than two alpha levels
        alphaBlending = true;
        // Sprite sheets by loadTileGroup group: sheet 0 holds the frames and buttons, 1 the gems.
        tileGroups = new int[][]{{0}, {0}, {0, 1}, {0}, {0}, {0, 1}};
        // Menu rows (see Resources.drawPanel): a page lists item ids; {-1, count, value,
        // first value label} is a choice; an empty row is an action.
        mainMenuData = new byte[48][];
        for (int i = 0; i < mainMenuData.length; i++)
        {
            mainMenuData[i] = new byte[0];
        }
        // Main menu items; the menu code adds Continue, New Game and others.
        mainMenuData[0] = new byte[]{43, 38, 1, 12, 13, 14};
        mainMenuData[1] = new byte[]{8, 9, 33, 37};
        // Volume: 11 values, 0 to 10, times 10 gives 0 to 100.
        mainMenuData[8] = new byte[]{-1, 11, 0, -1};
        mainMenuData[9] = new byte[]{-1, 2, 0, 44};
        mainMenuData[33] = new byte[]{-1, 2, 0, 46};
        mainMenuData[37] = new byte[]{-1, 2, 0, 44};
        mainMenuData[25] = new byte[]{22};
        optionsMenuData = new byte[21][];
        for (int i = 0; i < optionsMenuData.length; i++)
        {
            optionsMenuData[i] = new byte[0];
        }
        optionsMenuData[0] = new byte[]{3, 13, 4, 5, 14};
        optionsMenuData[13] = new byte[]{1, 18};
        optionsMenuData[1] = new byte[]{-1, 11, 0, -1};
        optionsMenuData[18] = new byte[]{-1, 2, 0, 19};
    }

    /** The start-up fade of fadeScreen, 255 (black) to 0. */
    private static int screenFade;

    /**
     * Full-screen canvas; the thread runs run() once showAndStart starts it.
     */
    GameCanvas()
    {
        setFullScreenMode(true);
        frameNames = new int[]{3};
        hasTutorial = true;
        tutorialDone = true;
        thread = new Thread(this);
    }

    /**
     * Draws the screen of the current gameState; the score table, when open, covers everything,
     * and what Resources shows (loading bar, text panel, menu) is drawn over the screen.
     */
    protected final void paint(Graphics graphics)
    {
        // The score screen, when open, draws everything.
        if (HighScoreScreen.paintScreen(graphics))
        {
            return;
        }
        switch (gameState)
        {
            case 0:
                // nothing is set up before run() starts
                return;
            case 2:
            case 10:
            case 11:
            case 12:
                drawBackground(graphics);
                // the board of the level being played, also behind the in-game menu; none in the main menu
                if (drawOrder != null && !menuRunning)
                {
                    drawBoard(graphics);
                }
                break;
            case 6:
                drawBackdrop(graphics);
                drawLevelSelect(graphics);
                break;
            case 13:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (bannerImage != null)
                {
                    graphics.drawImage(bannerImage, centerX, canvasMidY, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Start-up fade over the banner.
                if (screenFade > 0 && screenFade <= 255)
                {
                    fillRectClipped(graphics, 0, 0, screenWidth, screenHeight, 0, screenFade);
                }
                if (loadProgress >= 0)
                {
                    if (loadingImage != null)
                    {
                        graphics.drawImage(loadingImage, centerX, screenHeight - buttonHeight, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(0, screenHeight - 6, screenWidth - 1, 5);
                    // Loading bar: 4 pixels per step. Example: step 30 fills 120.
                    graphics.fillRect(0, screenHeight - 6, loadProgress << 2, 6);
                }
                break;
            case 14:
                drawResults(graphics);
                break;
            case 16:
                drawConfirmText(graphics);
                break;
            default:
                drawBackdrop(graphics);
                break;
        }
        Resources.paint(graphics);
        drawFade(graphics);
        // the frame that has drawn a release has handled the touch: the pointer is up
        if (menuReady)
        {
            menuReady = false;
            pointerDown = false;
            inputBusy = false;
            drawPending = false;
        }
    }

    protected final void pointerPressed(int x, int y)
    {
        // A press records position and time.
        onPointer(x, y, true, false, true);
    }

    protected final void pointerDragged(int x, int y)
    {
        // A drag updates the position.
        onPointer(x, y, false, false, true);
    }

    protected final void pointerReleased(int x, int y)
    {
        // A release lets the next paint check taps.
        onPointer(x, y, false, true, true);
    }

    /** Clears the key and pointer events that the last frame has handled. */
    static void resetFrameFlags()
    {
        actionPending = false;
        keyWasReleased = false;
        menuReady = false;
        pointerReleased = false;
        // A held touch keeps pointerDown.
        if (!inputBusy)
        {
            pointerDown = false;
        }
    }

    /**
     * Inserts value into row after the last anchor found in it, scanning the anchors from the
     * end; with no anchor present (or anchor -1) it goes first. A value already present is not
     * added again.
     */
    static byte[] insertByte(byte[] row, int value, int[] anchors)
    {
        // Example: row {43, 38, 1}, value 27 and anchors {18, 43}: 43 is found at 0, giving {43,
        // 27, 38, 1}.
        int at = 0;
        for (int i = 0; i < row.length; i++)
        {
            if (row[i] == value)
            {
                return row;
            }
        }
        for (int a = anchors.length - 1; a >= 0 && at == 0; a--)
        {
            for (int i = 0; i < row.length; i++)
            {
                if (row[i] == anchors[a])
                {
                    at = i + 1;
                    break;
                }
            }
        }
        byte[] result = new byte[row.length + 1];
        System.arraycopy(row, 0, result, 0, at);
        result[at] = (byte) value;
        System.arraycopy(row, at, result, at + 1, row.length - at);
        return result;
    }

    /** Returns row without value; row itself when value is not in it. */
    static byte[] removeValue(byte[] row, int value)
    {
        // Only the first match is removed.
        for (int i = 0; i < row.length; i++)
        {
            if (row[i] == value)
            {
                byte[] result = new byte[row.length - 1];
                System.arraycopy(row, 0, result, 0, i);
                System.arraycopy(row, i + 1, result, i, row.length - i - 1);
                return result;
            }
        }
        return row;
    }

    static Image prepareImage(Image image)
    {
        return image;
    }

    /**
     * Clips to the rectangle x, y, w, h inside the saved clip; false when nothing of it is left
     * to draw.
     */
    static boolean setClipRect(Graphics g, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH)
    {
        // Example: box 0 to 100 in a clip 50 to 150 leaves 50 to 100.
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + w, clipX + clipW);
        int bottom = Math.min(y + h, clipY + clipH);
        if (right <= left || bottom <= top)
        {
            return false;
        }
        g.setClip(left, top, right - left, bottom - top);
        return true;
    }

    /** Sets the screen that follows the intro: 1 is the main menu. */
    static void showDialog(int kind)
    {
        // Kind 1 sets isBusy, which sends run() to the main menu.
        menuRunning = false;
        isBusy = kind == 1;
    }

    /**
     * A gem record (cellData row): 0 kind (negative while it breaks, 0 none), 1 and 2 its centre,
     * 3 and 4 the fixed-point offset it eases away, 5 a start delay, 6 the target mark, 7 a placed
     * tile, 8 the break frame and 9 the first break sprite.
     */
    private static final int BREAK_FRAMES = 4;
    /** Lines broken by the current move: 1 for the swap itself, 2 and up for cascades. */
    private static int comboLevel;

    static
    {
        // Records hold 10 entries.
        cellLength = 10;
        // Seven gem kinds: sprites 13 to 19 plain, 22 to 28 targets.
        randomRange = 7;
        // Three idols.
        totemCount = 3;
        // shot tracks per hit of idol 2
        tracksPerShot = 3;
        // the hint's cost in credits
        hintCost = 50;
        // Two frames between rows entering.
        dropStep = 2;
        // a popup lives 20 frames; its row is value, x, y, timer, combo count
        defaultSlot = 20;
        xSlot = 1;
        fieldSlot = 2;
        ySlot = 3;
        countSlot = 4;
        // placed tiles 31 to 35 show one frame each
        animationFrames = new int[][]{{31}, {32}, {33}, {34}, {35}};
        cursorFrameCount = 2;
        sparkleFrameCount = 4;
        borderWidth = 1;
        hudMargin = 2;
        letterSpacing = 1;
    }

    static void loadImages()
    {
        loadTileGroup(0);
    }

    /** Clears the level's score, counters and flags before it loads; the game clock runs again. */
    static void resetLevel()
    {
        // Resuming the purchase module with play.
        isBusy = false;
        KeyRouter.resume();
        credits = 0;
        gemsCollected = 0;
        shownScore = 0;
        timeBarFill = 0;
        comboLevel = 0;
        levelWon = false;
        blockedInput = false;
        actionLocked = false;
        chainFlag = false;
        cursorActive = false;
        endMessageShown = false;
        pendingBonus = 0;
        lastHint = 0;
        hudDx = 0;
        hudDy = 0;
        cooldown = 0;
        animFrames = null;
        lastTick = 0L;
        // Made once, kept across levels.
        if (cellRevealed == null)
        {
            cellRevealed = new boolean[slotCount];
            cellVisited = new boolean[32];
        }
    }

    /** New swap and popup tables for the board. */
    static void resetBoardState()
    {
        // Eight popup slots of five columns.
        pendingSwap = new int[4];
        floatingTexts = new int[8][5];
    }

    /** The cursor's own cell swaps with the one at (cursorColumn - dx, cursorRow - dy). */
    static void swapWith(int dx, int dy)
    {
        int column = cursorColumn - dx;
        int row = cursorRow - dy;
        // Example: cursor at column 6 and dx -1 gives column 7, outside the board, so nothing
        // happens.
        if (column < 0 || column >= columnCount || row < 0 || row >= rowCount)
        {
            return;
        }
        int first = cellGrid[cursorRow][cursorColumn];
        int second = cellGrid[row][column];
        // Both gems must rest.
        if (!isSettled(first) || !isSettled(second))
        {
            return;
        }
        cursorActive = false;
        actionLocked = false;
        comboLevel = 0;
        // a swap uses up the touch that made it
        pointerDown = false;
        // Kept so a swap without a line can be undone.
        pendingSwap[0] = cursorColumn;
        pendingSwap[1] = cursorRow;
        pendingSwap[2] = column;
        pendingSwap[3] = row;
        swapPieces(first, second, true);
    }

    private static boolean isSettled(int cell)
    {
        // Kind positive (not breaking), no offset, no delay, no break frame.
        int[] gem = cellData[cell];
        return gem[0] > 0 && gem[3] == 0 && gem[4] == 0 && gem[5] == 0 && gem[8] == 0;
    }

    /** After the cursor has moved by (dx, dy), a selected gem goes along with it. */
    static void moveCursor(int dx, int dy)
    {
        // The caller has moved the cursor; swapWith(dx, dy) then swaps with the cell it came from.
        // Example: right from 3 to 4 swaps 4 with 3.
        updateBoardOffsets();
        if (cursorActive)
        {
            swapWith(dx, dy);
        }
    }

    /** Exchanges the board places of two gems; animated, each starts from where it was. */
    static void swapPieces(int first, int second, boolean animate)
    {
        // Only ids are swapped in the grid.
        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < columnCount; col++)
            {
                if (cellGrid[row][col] == first)
                {
                    cellGrid[row][col] = second;
                }
                else if (cellGrid[row][col] == second)
                {
                    cellGrid[row][col] = first;
                }
            }
        }
        int[] a = cellData[first];
        int[] b = cellData[second];
        int x = a[1];
        int y = a[2];
        a[1] = b[1];
        a[2] = b[2];
        b[1] = x;
        b[2] = y;
        if (animate)
        {
            // Each gem starts at its old place: its offset is old minus new position.
            a[3] = Resources.toFixed(b[1] - a[1]);
            a[4] = Resources.toFixed(b[2] - a[2]);
            b[3] = -a[3];
            b[4] = -a[4];
        }
    }

    /** Once the gems stand still the lines they make break. */
    static void updateMovingState(boolean moving)
    {
        // Resting gems are checked for lines.
        if (!moving)
        {
            updateBoard(true);
        }
    }

    /** Length of the run of kind through (col, row) along (dx, dy). */
    private static int runLength(int col, int row, int dx, int dy)
    {
        // Example: kinds 2, 2, 2, 5 in a row through column 1 give 3.
        int kind = cellData[cellGrid[row][col]][0];
        int length = 1;
        for (int c = col + dx, r = row + dy; c < columnCount && r < rowCount && cellData[cellGrid[r][c]][0] == kind
                && isSettled(cellGrid[r][c]); c += dx, r += dy)
        {
            length++;
        }
        for (int c = col - dx, r = row - dy; c >= 0 && r >= 0 && cellData[cellGrid[r][c]][0] == kind
                && isSettled(cellGrid[r][c]); c -= dx, r -= dy)
        {
            length++;
        }
        return length;
    }

    /** True when the settled gem at (col, row) stands in a line of three or more. */
    static boolean hasMatchAt(int col, int row, boolean moving)
    {
        if (!isSettled(cellGrid[row][col]))
        {
            return false;
        }
        return runLength(col, row, 1, 0) >= 3 || runLength(col, row, 0, 1) >= 3;
    }

    /**
     * The no-moves scan: true, and the move kept in hintMoves, when swapping (col, row) with its
     * neighbour at (dx, dy) makes a line.
     */
    static boolean linkCells(int col, int row, int dx, int dy)
    {
        // The two kinds are swapped, tested and swapped back.
        int[] a = cellData[cellGrid[row][col]];
        int[] b = cellData[cellGrid[row + dy][col + dx]];
        int kind = a[0];
        a[0] = b[0];
        b[0] = kind;
        boolean linked = hasMatchAt(col, row, false) || hasMatchAt(col + dx, row + dy, false);
        b[0] = a[0];
        a[0] = kind;
        // The move is kept while hintMoves has room.
        if (linked && hintMoveCount < hintMoves.length)
        {
            int[] move = hintMoves[hintMoveCount++];
            move[0] = col;
            move[1] = row;
            move[2] = col + dx;
            move[3] = row + dy;
            move[4] = boardX + col * cellWidth;
            move[5] = boardY + row * cellHeight;
            move[6] = boardX + (col + dx) * cellWidth;
            move[7] = boardY + (row + dy) * cellHeight;
        }
        return linked;
    }

    /**
     * Finds the lines of three or more. While the board is made (remove false) their gems take
     * new kinds; in play they break and are scored, 10 a gem times the cascade depth, and a line
     * of 4, 5 or 6 and more raises idol hint 4, 2 or 1. False when there was no line.
     */
    static boolean updateBoard(boolean remove)
    {
        // One flag per cell in a line.
        boolean[] inLine = new boolean[rowCount * columnCount];
        boolean found = false;
        int longest = 0;
        int points = 0;
        int sumX = 0;
        int sumY = 0;
        int count = 0;
        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < columnCount; col++)
            {
                if (!hasMatchAt(col, row, false))
                {
                    continue;
                }
                found = true;
                inLine[row * columnCount + col] = true;
                // Longest line for the idol bonus.
                int length = Math.max(runLength(col, row, 1, 0), runLength(col, row, 0, 1));
                if (length > longest)
                {
                    longest = length;
                }
            }
        }
        if (!found)
        {
            return false;
        }
        if (remove)
        {
            // Each pass in play is one level deeper.
            comboLevel++;
        }
        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < columnCount; col++)
            {
                if (!inLine[row * columnCount + col])
                {
                    continue;
                }
                int[] gem = cellData[cellGrid[row][col]];
                if (!remove)
                {
                    gem[0] = Resources.randomInt(1, randomRange);
                    continue;
                }
                // Example: a line of three at depth 2 gives 3 * 10 * 2 = 60.
                points += 10 * comboLevel;
                sumX += gem[1];
                sumY += gem[2];
                count++;
                gem[0] = -gem[0];
                activateCell(col, row);
            }
        }
        if (remove)
        {
            credits += points;
            // The popup sits at the middle of the broken gems.
            popup(points, sumX / count, sumY / count, comboLevel);
            playSound(0);
            // Example: a line of 5 gives 2.
            lastHint = longest >= 6 ? 1 : longest == 5 ? 2 : longest == 4 ? 4 : 0;
        }
        return true;
    }

    /** Starts the break of the gem at (col, row); a target gem flies to the counter. */
    static void activateCell(int col, int row)
    {
        // Break runs frames 1 to 4 on sprites 50 up.
        int[] gem = cellData[cellGrid[row][col]];
        gem[8] = 1;
        gem[9] = 50;
        if (gem[6] == 0)
        {
            return;
        }
        gem[6] = 0;
        // The flight ends at the counter box middle.
        int x = timeBarX + panelSlack - (progressWidth >> 1);
        int y = topBarHeight >> 1;
        for (int k = 0; k < cellBuffer.length; k++)
        {
            if (cellBuffer[k][0] == 0)
            {
                cellBuffer[k][0] = Resources.abs(gem[0]);
                cellBuffer[k][1] = x;
                cellBuffer[k][2] = y;
                // Example: a gem at (100, 200) and counter at (180, 15) give offsets -80 and 185.
                cellBuffer[k][3] = Resources.toFixed(gem[1] - x);
                cellBuffer[k][4] = Resources.toFixed(gem[2] - y);
                return;
            }
        }
        // no free flight: the gem counts at once
        gemsCollected++;
    }

    /**
     * Moves the breaking gems on a frame; once none breaks, each column closes up over its
     * empty places and new gems drop in from above.
     */
    static void updateParticles()
    {
        // Break frames advance; after 4 the gem is gone.
        boolean breaking = false;
        boolean empty = false;
        for (int i = 0; i < cellData.length; i++)
        {
            int[] gem = cellData[i];
            if (gem[8] != 0 && ++gem[8] > BREAK_FRAMES)
            {
                gem[8] = 0;
                gem[0] = 0;
            }
            breaking |= gem[8] != 0;
            empty |= gem[0] == 0;
        }
        // Waits until no gem breaks and one place is empty.
        if (breaking || !empty)
        {
            return;
        }
        for (int col = 0; col < columnCount; col++)
        {
            int[] column = new int[rowCount];
            int[] from = new int[rowCount];
            int filled = 0;
            // Survivors from the bottom up.
            for (int row = rowCount - 1; row >= 0; row--)
            {
                if (cellData[cellGrid[row][col]][0] != 0)
                {
                    from[filled] = row;
                    column[filled++] = cellGrid[row][col];
                }
            }
            int fresh = rowCount - filled;
            for (int row = rowCount - 1; row >= 0; row--)
            {
                if (cellData[cellGrid[row][col]][0] == 0)
                {
                    column[filled++] = cellGrid[row][col];
                }
            }
            for (int k = 0; k < rowCount; k++)
            {
                int row = rowCount - 1 - k;
                cellGrid[row][col] = column[k];
                if (k < rowCount - fresh)
                {
                    int[] gem = cellData[column[k]];
                    gem[2] = boardY + (cellHeight >> 1) + row * cellHeight;
                    // Example: from row 2 to row 4 with cells of 30 adds -60, so it falls.
                    gem[4] += Resources.toFixed((from[k] - row) * cellHeight);
                }
                else
                {
                    initSprite(col, row);
                    // New gems start above by the number of empty places.
                    cellData[column[k]][4] = -Resources.toFixed(fresh * cellHeight);
                }
            }
        }
    }

    /** The shots of idol 2 stay on screen until their cooldown has run out. */
    static void updateEffects()
    {
        // Shots vanish with the cooldown.
        if (cooldown <= 0)
        {
            animFrames = null;
        }
    }

    /** Keeps as many target gems on the board as the level asks for. */
    static void refreshBlockFlags()
    {
        // Adds target marks to random resting gems up to the level's count.
        int marked = 0;
        int settled = 0;
        for (int i = 0; i < cellData.length; i++)
        {
            if (cellData[i][6] != 0)
            {
                marked++;
            }
            if (isSettled(i) && cellData[i][6] == 0)
            {
                settled++;
            }
        }
        while (marked < levelCellCounts[selectedIndex] && settled > 0)
        {
            int cell = Resources.randomInt(0, cellData.length - 1);
            if (isSettled(cell) && cellData[cell][6] == 0)
            {
                cellData[cell][6] = 1;
                marked++;
                settled--;
            }
        }
    }

    /** A new hint drops the selection. */
    static void refreshSelection(boolean drop)
    {
        // Only true drops the pick.
        if (drop)
        {
            cursorActive = false;
        }
    }

    /** Idol 1's golden tile: the gem at (col, row) becomes a target gem under tile 31. */
    static void placeTile(int col, int row)
    {
        // Tile 31 hides the gem.
        int[] gem = cellData[cellGrid[row][col]];
        gem[6] = 1;
        gem[7] = 31;
        // the first tile 31 asks for its tutorial message: bit 0, selectedBit 31
        if (!cellVisited[0])
        {
            pendingMask |= 1;
        }
    }

    /** No move left: every gem takes a new kind and the board enters again. */
    static void showCounter()
    {
        // Every gem new, then the board enters.
        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < columnCount; col++)
            {
                initSprite(col, row);
            }
        }
        shuffleBoard();
    }

    /** A popup over the board (kind 1) or over idol slot kind - 2. */
    static void addFloatText(int kind, int value)
    {
        // Kinds 2 to 4 pop over idols 0 to 2, others over the board centre.
        int slot = kind - 2;
        if (slot >= 0 && slotPosX != null && slot < slotPosX.length)
        {
            popup(value, slotPosX[slot], slotPosY[slot], 1);
        }
        else
        {
            popup(value, boardX + (areaWidth >> 1), boardY + (boardHeight >> 1), 1);
        }
    }

    /**
     * Fills the first free popup; none free drops it.
     */
    private static void popup(int value, int x, int y, int combo)
    {
        for (int i = 0; i < floatingTexts.length; i++)
        {
            if (floatingTexts[i][0] == 0)
            {
                floatingTexts[i][0] = value;
                floatingTexts[i][xSlot] = x;
                floatingTexts[i][fieldSlot] = y;
                floatingTexts[i][ySlot] = defaultSlot;
                floatingTexts[i][countSlot] = combo;
                return;
            }
        }
    }

    /**
     * Bonus points.
     */
    static void addProgress(int amount)
    {
        credits += amount;
    }

    /** The time-out message; the level then starts again. */
    final void handleLevelFailed()
    {
        // Time-out message over the board.
        byte savedState = gameState;
        gameState = 10;
        int width = areaWidth - cellWidth;
        int height = boardHeight - cellHeight;
        dialogEndTime = System.currentTimeMillis() + dialogDelay;
        Resources.drawPanel(textTable[13][2] + textTable[13][3], boardX + (areaWidth - width >> 1),
                boardY + (boardHeight - height >> 1), width, height, true, true, true, 256, false, true);
        Resources.flush();
        Resources.reset();
        gameState = savedState;
    }

    /** HUD text: with the "cufru" digit strip (0-9, '/', ':') when it loaded, else the font. */
    static void drawHudText(Graphics graphics, String text, int x, int y, int anchor)
    {
        // HUD text uses font 1 when the strip is missing.
        if (cufruImage == null)
        {
            Resources.fonts[1].drawText(graphics, text, x, y, anchor);
            return;
        }
        drawStrip(graphics, cufruImage, "0123456789/:", cufruFrameWidth, letterSpacing, text, x, y, anchor);
    }

    /** Popup numbers: with the "combo1" digit strip (0-9, '+', '-', 'x') when it loaded. */
    static void drawNumber(Graphics graphics, String text, int x, int y, int anchor)
    {
        // Popup text uses font 0 when the strip is missing.
        if (comboImage1 == null)
        {
            Resources.fonts[0].drawText(graphics, text, x, y, anchor);
            return;
        }
        drawStrip(graphics, comboImage1, "0123456789+-x", comboFrameWidth, digitSpacing, text, x, y, anchor);
    }

    /**
     * Draws text as frames of a strip with anchor handling; unknown characters take space but draw
     * nothing. Example: "12" with frame 10 and spacing -2 is 18 wide.
     */
    private static void drawStrip(Graphics graphics, Image strip, String chars, int frameWidth, int spacing, String text,
            int x, int y, int anchor)
    {
        int width = text.length() * (frameWidth + spacing) - spacing;
        int height = strip.getHeight();
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= width >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= height >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }
        for (int i = 0; i < text.length(); i++, x += frameWidth + spacing)
        {
            int frame = chars.indexOf(text.charAt(i));
            if (frame >= 0)
            {
                graphics.setClip(x, y, frameWidth, height);
                graphics.drawImage(strip, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /** The idols, the flight of an idol's bonus and the shots of idol 2. */
    static void drawEffects(Graphics graphics)
    {
        // Idols, then the flying bonus, then the shots.
        drawSlots(graphics);
        if (hudDx != 0 || hudDy != 0)
        {
            // The flying sprite alternates between 31 and 32.
            int sprite = 31 + flightPhase % 2;
            drawSprite(graphics, sprite, hudX + Resources.fromFixed(hudDx) - (spriteWidths[sprite] >> 1),
                    hudY + Resources.fromFixed(hudDy) - (heightTable[sprite] >> 1));
        }
        if (animFrames != null)
        {
            graphics.setColor(0xFFFFA0);
            for (int track = 0; track < animFrames.length; track++)
            {
                int[][] points = animFrames[track];
                for (int point = 1; point < points.length; point++)
                {
                    // Each segment joins one jittered pair to the next.
                    graphics.drawLine(points[point - 1][0], points[point - 1][1], points[point][2], points[point][3]);
                }
            }
        }
    }

    /** The depth of a running cascade, from the second line on. */
    static void drawComboText(Graphics graphics)
    {
        // From the second pass on.
        if (comboLevel > 1 && piecesMoving)
        {
            drawNumber(graphics, comboLevel + "x", boardX + (areaWidth >> 1), boardY + cellHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Messages over the level; its menu soft key is sprite 10, drawn with the board. */
    static void drawMessages(Graphics graphics)
    {
    }

    static
    {
        // One page of the level select for each group of levels.
        slotCount = groupSizes.length;
        // Frames side by side in the animated star strip "sel_stars".
        selStarsFrameCount = 3;
    }

    /** Record store names by kind: 0 progress, 1 options, 3 the game left for Continue. */
    static String storeName(byte kind)
    {
        // Names of the three record stores.
        switch (kind)
        {
            case 0:
                return "NLJEW_pro";
            case 1:
                return "NLJEW_opt";
            default:
                return "NLJEW_con";
        }
    }

    /**
     * Reads the record of kind into the game. A missing record, or one written for another
     * layout (another number of levels or of board cells), leaves the values as they are; a new
     * player starts with the first level open.
     */
    static void loadState(byte kind)
    {
        try
        {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(storeName(kind), false);
            // Only record 1 is used.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
            switch (kind)
            {
                case 0:
                    // Progress is read only when the level count matches.
                    if (in.readShort() == totalLevels)
                    {
                        int open = in.readShort();
                        int best = in.readInt();
                        boolean tutorialSeen = in.readBoolean();
                        int[] scores = new int[totalLevels];
                        for (int i = 0; i < totalLevels; i++)
                        {
                            scores[i] = in.readInt();
                        }
                        levelCount = open;
                        bestAverage = best;
                        hasSaveSlot = tutorialSeen;
                        levelScores = scores;
                    }
                    break;
                case 1:
                    soundOn = (soundVolume = in.readInt()) > 0;
                    vibrate = in.readBoolean();
                    soundLocked = in.readBoolean();
                    bannerOn = in.readBoolean();
                    break;
                default:
                    // A Continue game outside the levels is ignored.
                    int level = in.readShort();
                    if (level < 0 || level >= totalLevels)
                    {
                        break;
                    }
                    selectedIndex = level;
                    credits = in.readInt();
                    timeRemaining = in.readLong();
                    gemsCollected = in.readInt();
                    // The board is put back only once it is built and has the same size.
                    int cells = in.readShort();
                    // Gem kinds only when the board exists and has the same size.
                    if (cellGrid != null && cellData != null && cells == rowCount * columnCount)
                    {
                        for (int row = 0; row < rowCount; row++)
                        {
                            for (int col = 0; col < columnCount; col++)
                            {
                                cellData[cellGrid[row][col]][0] = in.readByte();
                            }
                        }
                    }
                    break;
            }
        }
        catch (Exception e)
        {
        }
        // At least one level is open.
        if (kind == 0 && levelCount < 1)
        {
            levelCount = 1;
        }
    }

    /** Writes the record of kind; progress (0) is written with the options (1). */
    static void saveState(byte kind)
    {
        try
        {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            switch (kind)
            {
                case 0:
                    out.writeShort(totalLevels);
                    out.writeShort(levelCount);
                    out.writeInt(bestAverage);
                    out.writeBoolean(hasSaveSlot);
                    for (int i = 0; i < totalLevels; i++)
                    {
                        out.writeInt(levelScores[i]);
                    }
                    // Progress also writes the options.
                    saveState((byte) 1);
                    break;
                case 1:
                    out.writeInt(soundVolume);
                    out.writeBoolean(vibrate);
                    out.writeBoolean(soundLocked);
                    out.writeBoolean(bannerOn);
                    break;
                default:
                    out.writeShort(selectedIndex);
                    out.writeInt(credits);
                    out.writeLong(timeRemaining);
                    out.writeInt(gemsCollected);
                    if (cellGrid == null || cellData == null)
                    {
                        out.writeShort(0);
                        break;
                    }
                    out.writeShort(rowCount * columnCount);
                    for (int row = 0; row < rowCount; row++)
                    {
                        for (int col = 0; col < columnCount; col++)
                        {
                            out.writeByte(cellData[cellGrid[row][col]][0]);
                        }
                    }
                    break;
            }
            byte[] data = bytes.toByteArray();
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(storeName(kind), true);
            // Record 1 is replaced or added.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /** Clears the progress (levels, scores, best mean, tutorial) and the game kept for Continue. */
    static void resetGame()
    {
        // Progress back to the start.
        levelCount = 1;
        bestAverage = 0;
        hasSaveSlot = false;
        for (int i = 0; i < totalLevels; i++)
        {
            levelScores[i] = 0;
        }
        selectedIndex = 0;
        selectedPage = 0;
        pageSlot = 0;
        try
        {
            // The Continue game is deleted.
            javax.microedition.rms.RecordStore.deleteRecordStore(storeName((byte) 3));
        }
        catch (Exception e)
        {
        }
        saveState((byte) 0);
    }

    /** Starts a screen with no key, tap or page scroll left over from the one before. */
    static void ResetGameFlags()
    {
        // No input left from the screen before.
        resetFrameFlags();
        pendingAction = 0;
        exitRequested = false;
        scrollCooldown = 0;
        toggleTick = 0;
        blinkTick = 0;
    }

    static void loadSelsImages()
    {
        // Counter icons for the selection screen.
        loadSelectionImages();
    }

    static void loadSelStarsImage()
    {
        // Star strip for the selection screen.
        loadSelectionStars();
    }

    /** The idol strip of the results screen: the idols and their unlit icons. */
    static void loadResultScreen()
    {
        // Idols and icons of the strip.
        loadIdolImages();
        loadLevelIconImages();
    }

    static void loadFooterImages()
    {
        // Footer pictures.
        loadInfoImages();
    }

    /** The stars of the results panel. */
    static void loadFontImages()
    {
        // Stars of the panel.
        loadStarImages();
    }

    /** The star icons and the animated star of the counter. */
    static void loadCounterImages()
    {
        // Icons and star strip of the counter.
        loadSelectionImages();
        loadSelectionStars();
    }

    /** Where the newly earned badge part starts its slide, and the idol shadow shown after it. */
    static void loadBannerImages()
    {
        // Badge slide start and shadow.
        computeLevelImageOffset();
        loadIdolShadowImages();
    }

    /** The parts of the group's badge; the ones up to the played level are shown. */
    static void loadBadgeImages()
    {
        // Badge parts.
        loadLevelImages();
        menuPartCount = levelImageCount;
    }

    /** The header bar images, which set the header height (one and a half lines without them). */
    static void loadIconImages()
    {
        loadListImages();
        int lineHeight = Resources.fonts[fontIndex].getHeight();
        // Header: one and a half lines, or the taller header picture.
        headerHeight = lineHeight + (lineHeight >> 1);
        if (selImages != null && selImages[1] != null && headerHeight < selImages[1].getHeight())
        {
            headerHeight = selImages[1].getHeight();
        }
    }

    /** The results panel, then the info panel over the badge. */
    static void drawMenuTitle(Graphics graphics)
    {
        // Results panel, then info panel.
        drawStatsPanel(graphics);
        drawInfoBox(graphics);
    }

    /** The idol strip under the badge, filled up to lastPart of the group. */
    static void drawMenuMarkers(Graphics graphics, int footerY, int lastPart)
    {
        // The strip filled to lastPart.
        drawIconStrip(graphics, footerY, lastPart);
    }

    /** The soft key that moves on once the results panel is closed. */
    static void drawMenuButtons(Graphics graphics)
    {
        // Only after the results panel closes.
        if (!hasNewLevel)
        {
            drawSoftKeys(graphics, textTable[0][0], null, 0xBCE9E5);
        }
    }

    /** The star counter at the left of the header. */
    static void drawHeaderIcons(Graphics graphics, int x, int y)
    {
        // Star counter in the header.
        drawAnimatedCounter(graphics, x, y);
    }

    /** The number of the level on the pedestal of the footer. */
    static void drawFooterDecor(Graphics graphics)
    {
        // The level number on the footer.
        Resources.fonts[1].drawText(graphics, "" + (selectedIndex + 1), centerX,
                screenHeight - (footerImages[1].getHeight() >> 1) + footerShift, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * The header shows the star total.
     */
    static int computeCounter()
    {
        return getTotalStars();
    }

    /**
     * The level select laid out by runLevelSelect: the group's title in the header, the star
     * counter, the page of seven levels (sliding while a page turns), the arrows to the pages
     * beside it, the page markers and the soft keys. A tap on an arrow turns the page.
     */
    static void drawLevelSelect(Graphics graphics)
    {
        // Header font height.
        int lineHeight = Resources.fonts[fontIndex].getHeight();
        if (flashFlag)
        {
            Resources.fonts[1].drawText(graphics, textTable[7][0] + (selectedPage + 1), centerX, headerHeight >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
        // Counter bar under the header.
        int counterY = contentTop + (footerOffset >> 1);
        drawFilledBox(graphics, centerX, counterY, itemWidth, footerOffset);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawAnimatedCounter(graphics, centerX - lineHeight - (lineHeight >> 1), counterY);
        if (scrollCooldown > 0)
        {
            // The new page slides in from the side it was turned to and pushes the old one out.
            int offset = -scrollDir * scrollCooldown;
            // Example: after a right turn the old page moves from 0 to the left edge while the new
            // one slides in.
            drawItemGrid(graphics, selectedPage + scrollDir, offset + scrollDir * screenWidth);
            drawItemGrid(graphics, selectedPage, offset);
        }
        else
        {
            drawItemGrid(graphics, selectedPage, 0);
        }
        if (arrowImage != null)
        {
            // Arrows centred beside the grid.
            int y = itemY + (itemHeight >> 1) - (selectArrowHeight >> 1);
            int left = itemX - arrowWidth - arrowInset;
            if (left < 0)
            {
                left = 0;
            }
            int right = screenWidth - left - arrowWidth;
            if (selectedPage > 0)
            {
                graphics.setClip(left, y, arrowWidth, selectArrowHeight);
                graphics.drawImage(arrowImage, left, y, Graphics.TOP | Graphics.LEFT);
                // Left arrow: slot 2 is a left edge, so -3 turns back.
                if (isTapped(left, y, arrowWidth, selectArrowHeight))
                {
                    pageSlot = 2;
                    pendingAction = -3;
                }
            }
            if (selectedPage < slotCount - 1)
            {
                graphics.setClip(right, y, arrowWidth, selectArrowHeight);
                graphics.drawImage(arrowImage, right - arrowWidth, y, Graphics.TOP | Graphics.LEFT);
                if (isTapped(right, y, arrowWidth, selectArrowHeight))
                {
                    // Right arrow: slot 4 is a right edge, so -4 turns on.
                    pageSlot = 4;
                    pendingAction = -4;
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        drawPageMarkers(graphics);
        drawSoftKeys(graphics, textTable[0][2], textTable[0][3], 0xBCE9E5);
    }

    static
    {
        // The extra screen's picture; the volume in % before any option is saved; the keys
        // pressed on a text panel (state 10), checked for the cheat sequence.
        extraNameCodes = new int[]{10};
        // Volume starts at 100.
        soundVolume = 100;
        // Five keys are kept.
        keyHistory = new int[5];
    }

    /** The first key or tap after the application is shown again lets sounds play again. */
    static void tryPollNetwork()
    {
        // Input after showing again re-enables sounds.
        if (hideCount == 2)
        {
            hideCount = 0;
        }
    }

    /**
     * Frees memory between screens.
     */
    static void releaseResources()
    {
        Cleanup.collect();
    }

    /** Finds the sound entries when the device has sound. */
    static void showLoading()
    {
        // Sound entries, when sound exists.
        SoundPlayer.load(NET_Lizard.instance);
    }

    /** Restart level (in-game menu): loads the current level again. */
    static void startNewGame()
    {
        // Reloads the current level.
        runLoadingSequence(false);
    }

    /** Applies the volume, sound on and sound lock options and keeps them in the record store. */
    static void applySound()
    {
        // Volume to the player; off or locked stops sounds.
        setLevel(soundVolume);
        if (!soundOn || soundLocked)
        {
            reset();
        }
        saveState((byte) 1);
    }

    /** Shows the extra screen's picture until a key or a tap. */
    static void showExtraScreen()
    {
        // State 12 shows the picture; the board stays hidden while the menu runs.
        byte previous = gameState;
        gameState = 12;
        Resources.resetInput();
        while (pendingAction == 0 && !isTapped(0, 0, screenWidth, screenHeight))
        {
            NET_Lizard.game.repaintFrame();
            try
            {
                Thread.sleep(50L);
            }
            catch (Exception e)
            {
            }
        }
        Resources.resetInput();
        gameState = previous;
    }

    /** Loads the extra screen's picture; the menu drops it once the screen closes. */
    static void loadExtraScreen()
    {
        // Picture for menu item 29.
        try
        {
            frameImage = Resources.loadImage(Resources.toText(extraNameCodes));
        }
        catch (OutOfMemoryError e)
        {
        }
    }

    /**
     * Starts at 1.
     */
    static int currentSlot = 1;

    static Image selectionImage;

    static Image pendingScreen;

    // the score is sent after a won level (run() checks this flag before openHighScores)
    static
    {
        // Scores are sent after a new best.
        sendScores = true;
    }

    /** In place of a missing level background: the menu backdrop. */
    static void drawOverlay(Graphics graphics)
    {
        // Menu backdrop.
        drawBackdrop(graphics);
    }

    /** A border around the screen. */
    static void drawFrame(Graphics graphics)
    {
        // One-pixel border.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    }

    /** The two soft key labels (left, right) on a band of the given colour. */
    static void drawCentered(Graphics graphics, String first, String second, int color)
    {
        // Soft keys on a colour.
        drawSoftKeys(graphics, first, second, color);
    }

    /** The name on line index of the local list: its one line is the player, under the stored name or the default one. */
    static String getName(int index)
    {
        // Stored or default name.
        String name = HighScoreScreen.readStoredName();
        return name != null ? name : getDefaultName();
    }

    /**
     * Default name from the score texts.
     */
    static String getDefaultName()
    {
        return HighScoreScreen.tables[8][0];
    }

    /** A level past the demo's limit is not loaded: its message, then the main menu again. */
    static void refuseLevel()
    {
        // Demo message, then the menu.
        showNotice(textTable[0][13]);
        gameRunning = false;
        menuRunning = true;
        // a level won just before the limit opens none past it
        levelCount = Math.min(levelCount, demoLevelLimit);
        saveState((byte) 0);
    }

    /** Menu item 27: the purchase, asked of the purchase module; the demo stays unless it is bought. */
    static void openSubMenu()
    {
        // Asks the purchase module again.
        hasBonus = KeyRouter.check(hasBonus);
        if (hasBonus)
        {
            showNotice(textTable[0][14]);
        }
    }

    /**
     * A centred panel of half the screen height.
     */
    private static void showNotice(String text)
    {
        int width = screenWidth - (buttonHeight << 1);
        int height = screenHeight >> 1;
        Resources.drawPanel(text, screenWidth - width >> 1, screenHeight - height >> 1, width, height, true, true, true, 256, false, true);
        Resources.flush();
        Resources.reset();
    }
}

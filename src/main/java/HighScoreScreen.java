/*
 * Runs a blocking high-score screen for a MIDP game: an on-screen keyboard for entering a player
 * name, and a scrolling list that shows either a score table or a message. Names are kept in a
 * single-record RecordStore, 64 bytes per game slot. A score is sent by xor-masking and
 * hex-encoding a query, appending it to a URL and reading the HTTP reply, which may itself come
 * back hex encoded. The open, showMessage and showNameEntry entry points prepare state and then
 * call runLoop, which does not return until reset clears the running flag. Key codes arrive
 * through startAction and endAction into shared static fields, runLoop applies them to the
 * keyboard or list, update repaints through the canvas and moves the list, and paintScreen draws
 * whichever layer the shared flags select.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class HighScoreScreen {
  /**
   * Result of classify for the latest request: 0 for a score list, -1 for no reply, other values
   * for the kind of error reply.
   */
  static int lastRank;
  /**
   * Number of game slots with score tabs; update keeps selectedSlot within 0 to slotCount - 1.
   */
  private static int slotCount = 4;
  private static GameCanvas canvas;
  private static int selectedSlot;
  private static int blinkTimer;
  /**
   * Loop flag for runLoop and half of the test in isActive; requestScores and update set it
   * briefly so that paintScreen still draws during a download or a forced repaint.
   */
  private static boolean running = false;
  private static int gap;
  /**
   * Number of extra key cells after the last charset character; with 1, the cell right after the
   * last character is the delete key.
   */
  private int overflow;
  private char[] charset;
  private boolean pointerEnabled;
  private static TextFont titleFont;
  private static TextFont font;
  private static TextFont bodyFont;
  private static GameCanvas displayCanvas;
  private boolean entryMode;
  private static int screenHeight;
  private static int centerY;
  private int cellHeight;
  private int minThumb;
  private int areaHeight;
  private int areaWidth;
  private int lastIndex;
  private TextFont activeFont;
  private int columns;
  private int rows;
  private String title;
  private boolean showing;
  private boolean digitMode;
  /**
   * Name typed on the keyboard; runLoop edits it and paint shows it under the title.
   */
  private static String typedText = "";
  private int firstChar;
  private int cursorCol;
  private int cursorRow;
  /**
   * Key code waiting for runLoop and update, 0 meaning none; values follow MIDP key codes, such as
   * 53 for the numeric 5 key and 35 for '#'.
   */
  private static int pendingKey;
  private static boolean ready = false;
  /**
   * True once runLoop has handled the pending key at least once; a release then cancels the key
   * instead of asking for one more handling.
   */
  private static boolean keyHeld = false;
  /**
   * Set when a key is released before runLoop has handled it, so that runLoop handles it once and
   * then clears it.
   */
  private static boolean pendingRelease = false;
  /**
   * True for a fresh press; it cuts short the repeat wait in runLoop and makes the next wait the
   * longer fastDelay.
   */
  private static boolean quickRepeat = false;
  /**
   * True when the list has no more lines below the panel; update then restarts the scroll.
   */
  private boolean atEnd;
  private int scrollSpeed;
  /**
   * Height of the list panel; the negative start value makes paintScreen use the full screen
   * height until layoutScreen sets it.
   */
  private static int panelHeight = -100;
  private static int panelTop = 0;
  private static String[] names;
  private int scrollStep;
  private int maxScrollSpeed;
  private String message;
  private boolean hasText;
  /**
   * Up to two line indices that match the stored name; paintScreen highlights the line held in the
   * last slot.
   */
  private int[] highlightLines;
  private String[] lines;
  /**
   * Largest score shown; its digit count, 4, also sets the zero-padded width of the score column.
   */
  private static int maxScore = 9999;
  private int maxLength;
  /**
   * Selects the list text in loadLines: 8 for the score table, 9 for the message.
   */
  private int mode;
  /**
   * RecordStore name for the saved player names.
   */
  private static String recordName = "rnms";
  private int lastTouch;
  /**
   * Remaining key repeat wait in units of 3 ms; runLoop counts it down against the clock.
   */
  private static long waitMs = 7L;
  /**
   * Wait after the first handling of a fresh press, 70 units or about 210 ms, before the key
   * starts repeating.
   */
  private static long fastDelay = 70L;
  /**
   * Wait between later repeats, 20 units or about 60 ms.
   */
  private static long normalDelay = 20L;
  /**
   * True while requestScores is downloading; paintScreen then draws only the loading panel.
   */
  private boolean loading = false;
  private boolean keepAlive;
  /**
   * Single instance created by getInstance; the static entry points do nothing while it is null.
   */
  private static HighScoreScreen instance;
  /**
   * Text resource lines: URL parts at 0 to 6 and 10, the keyboard charsets at 7 and 9, and the xor
   * key digits at 8.
   */
  private static String[] strings;
  /**
   * Table resource: slot parameters at 0, reply prefixes at 1 and 2, error messages at 4 and 5,
   * screen labels at 6, slot labels at 7 and list headers at 10.
   */
  static String[][] tables;
  private static Image[] buttonImages;
  private static int buttonHeight;
  private static int buttonWidth;
  private static int buttonGap;
  private static int buttonX;
  private static int buttonY;
  private static Image cursorImage;
  private boolean dirty;
  /**
   * In-memory copy of the single record; the name of slot n starts at byte 64 * n.
   */
  private static byte[] recordData = new byte[256];
  /**
   * First index of lines that paintScreen draws, derived from scrollOffset each frame.
   */
  private int firstLine;
  /**
   * Scroll position of the list in pixels; paintScreen subtracts the panel height from it, so at 0
   * the list starts just below the panel.
   */
  private int scrollOffset;
  private int leftPad;
  private int rightPad;
  private static int screenWidth;
  private static int centerX;
  private int trailPad;
  /**
   * Pixels of the panel opening animation left; loadLines sets it to centerY and paintScreen
   * lowers it each frame.
   */
  private int introTimer;
  private int scrollRange;

  /**
   * Sets default layout and padding, shares one font for all three text roles, records the screen
   * size and centre, then loads the text tables, button images and cursor image; getInstance
   * checks afterwards whether the tables loaded.
   */
  private HighScoreScreen(GameCanvas gameCanvas, TextFont textFont) {
    showing = false;
    digitMode = false;
    areaWidth = screenWidth / 2;
    areaHeight = screenHeight / 2;
    columns = 6;
    rows = 5;
    overflow = 1;
    pointerEnabled = false;
    keepAlive = false;
    entryMode = false;
    dirty = false;
    trailPad = 1;
    rightPad = 3;
    leftPad = 4;
    firstLine = 1;
    atEnd = false;
    minThumb = 2;
    cellHeight = 100;
    scrollRange = 100;
    maxLength = 20;

    displayCanvas = gameCanvas;
    canvas = gameCanvas;
    titleFont = textFont;
    bodyFont = textFont;
    font = textFont;

    // Screen size must be read before the centre values and every later layout that depends on
    // them.
    screenWidth = displayCanvas.getWidth();
    screenHeight = displayCanvas.getHeight();

    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    loadTables();
    loadButtons();
    loadCursor();
  }

  /**
   * Reads the whole HTTP response body into a byte array, or returns null on any exception.
   */
  private static byte[] download(String url) {
    int length = 0;
    byte[] buffer = new byte[2048];
    HttpConnection hc = null;
    InputStream in = null;
    try {
      // Mode 1 is Connector.READ, and the final true asks for timeout exceptions.
      hc = (HttpConnection)Connector.open(url, 1, true);
      in = hc.openInputStream();
      int chr;
      while ((chr = in.read()) != -1) {
        buffer[length] = (byte)chr;
        length++;
        // Grows the buffer by 1024 bytes whenever it fills, so the first 2048-byte buffer becomes
        // 3072 bytes after the 2048th byte.
        if (length >= buffer.length) {
          byte[] old = buffer;
          buffer = new byte[buffer.length + 1024];
          System.arraycopy(old, 0, buffer, 0, old.length);
        }
      }
      in.close();
      hc.close();
      // Copies out only the bytes read; an empty body gives a zero-length array.
      byte[] result = new byte[length];
      System.arraycopy(buffer, 0, result, 0, length);
      return result;
    } catch (Exception ee) {
      // a failed read still releases the stream and the connection
      try { in.close(); } catch (Exception e) {}
      // If opening failed, in and hc may still be null, and those close calls end in their empty
      // catches.
      try { hc.close(); } catch (Exception e) {}
      return null;
    }
  }

  /**
   * Sends the name and score for the current slot and returns the reply text, or null when the
   * download fails.
   */
  private final String requestScores(String name, boolean decodeType, int score, int nextVar) {
    String aAddress = strings[0];

    String aParams = strings[1];
    // decodeType picks the alternative parameter string; name entry passes true and open passes
    // false.
    if (decodeType) {
      aParams = strings[2];
    }
    String aPost = strings[3];
    String aCur = strings[4];
    String aPre = strings[10];
    String aLength = strings[5];
    String aSep = strings[6];

    // The query joins the URL parts from strings, the fixed value 10, the name, the score and
    // tables[0][currentSlot - 1], separated by strings[6]; only the query is hex encoded, and the
    // address prefix is kept as it is.
    aAddress = new StringBuffer().append(aAddress).append(encodeHex(new StringBuffer()
      .append(aParams).append(10).append(aSep).append(aPost).append(name).append(aSep)
      .append(aCur).append(score).append(aSep).append(aLength)
      .append(tables[0][GameCanvas.currentSlot - 1]).append(aSep).append(aPre).append(0)
      .toString())).toString();

    // Setting loading and running makes a repaint during the blocking download draw the loading
    // panel; both are restored afterwards, on success or failure.
    loading = true;
    boolean runningOld = running;
    running = true;

    try {
      byte[] temp = download(aAddress);
      loading = false;
      running = runningOld;

      // A null download makes temp.length throw, which ends in the catch and returns null.
      char[] resultTemp = new char[temp.length];
      for (int i = 0; i < resultTemp.length; ++i) {
        int chr;
        // Bytes are read as unsigned, and values 192 to 255 move up by 848 to chars 1040 to 1103,
        // the inverse of the mapping in encodeHex and saveName.
        if ((chr = temp[i]) < 0) { chr += 256; }
        if (chr >= 192) { chr += 848; }
        resultTemp[i] = (char)chr;
      }
      String result = new String(resultTemp);
      // the reply is hex encoded unless it contains letters beyond 'f' or spaces
      boolean allHex = true;
      // Hex digits keep the flag, letters past f or F and spaces clear it and stop the scan, and
      // other characters leave it unchanged; "3A7F" is decoded while "OK 5" is returned as it
      // came. An empty reply stays flagged and decodes to "".
      for (int i = 0; i < resultTemp.length; ++i) {
        char currentTest = resultTemp[i];
        if ((currentTest >= '0' && currentTest <= '9') || (currentTest >= 'a' && currentTest <= 'f') || (currentTest >= 'A' && currentTest <= 'F')) {
          allHex = true;
        } else
        if ((currentTest > 'f' && currentTest <= 'z') || (currentTest > 'F' && currentTest <= 'Z') || currentTest == ' ') {
          allHex = false;
          break;
        }
      }
      if (allHex) result = decodeHex(result);
      return result;
    } catch (Exception ee) {
      loading = false;
      running = runningOld;
      return null;
    }
  }

  /**
   * Shorthand that sends the game's current score from GameCanvas.getScore.
   */
  private final String requestScores(String name, boolean decodeType) {
    return requestScores(name, decodeType, GameCanvas.getScore(), 0);
  }

  /**
   * Copies the string into charset; a null string keeps the previous charset.
   */
  private final void setCharset(String s) {
    if (s == null) return;
    charset = new char[s.length()];
    for (int i = 0; i < s.length(); ++i) {
      charset[i] = s.charAt(i);
    }
  }

  /**
   * Returns the cached instance while both it and the display canvas are set. Otherwise builds a
   * new one and, if the text or table resources failed to load, stores and returns null so that a
   * later call tries again.
   */
  public static HighScoreScreen getInstance(GameCanvas gc, TextFont tf) {
    if (instance != null && displayCanvas != null) return instance;

    HighScoreScreen inst = new HighScoreScreen(gc, tf);
    if (strings == null || tables == null) {
      inst = null;
    }
    instance = inst;
    return inst;
  }

  /**
   * Loads each table only while it is null; any failure clears both, which getInstance and open
   * check.
   */
  private static void loadTables() {
    try {
      if (strings == null) {
        strings = Resources.loader.wrapText(Resources.loader.resolve("rcd"), font, 10000, false);
      }
      if (tables == null) {
        tables = Resources.loader.loadStrings("rcd1");
      }
    } catch (Exception ee) {
      strings = null;
      tables = null;
    }
  }

  /**
   * Builds the raw text of the score list with '\r' between lines. A line starting with '|' is
   * drawn centred without its marker, and a line of the form "rank. name *score" is drawn in three
   * columns by paintScreen.
   */
  private String buildScoreText() {
    String firstLevel = new StringBuffer()
      .append('\r')
      .append("|").append(tables[6][4])
      .append('\r')
      .toString();
    firstLevel = new StringBuffer()
      .append(firstLevel).append('\r')
      .toString();

    String yourName = "";
    try {
      // The slot label from tables[7] is cut before its first digit found from index 2 on, so
      // "ab3c" becomes "ab"; labels of two characters or fewer are kept whole, and any exception
      // leaves the label as read so far.
      if (tables.length > 7 && tables[7] != null && tables[7].length > 0 && tables[7][0] != null
          && (yourName = new String(tables[7][GameCanvas.currentSlot])).length() > 2) {
        // cut the label at its first digit
        for (int i = 2; i < yourName.length(); ++i) {
          if (yourName.charAt(i) >= '0' && yourName.charAt(i) <= '9') {
            yourName = yourName.substring(0, i);
            break;
          }
        }
      }
    } catch (Exception e) {}
    String text = new StringBuffer().append(firstLevel).append("|").append(yourName).append('\r').append('\r').toString();
    // In entry mode the list is the header, the stored name and the server field for the selected
    // slot, which splitFields has already split into lines.
    if (entryMode) {
      return new StringBuffer().append(text).append("|").append(readStoredName()).append('\r').append('\r').append(names[selectedSlot]).toString();
    }
    // Width budget for a name: the name column from measureLayout less the left padding and two
    // spaces; maxWSmall also leaves room for "...".
    int maxW = centerX;
    try {
      maxW = measureLayout(null, bodyFont, "", 0, 0) - leftPad;
      // leave room for the two spaces before the star
      maxW -= bodyFont.stringWidth("  ");
    } catch (Exception ee) {}
    int maxWSmall = maxW - bodyFont.stringWidth("...");
    int[] scores = new int[1];
    // This local array shadows the static names field; one row, rank 1, is built from the game's
    // own name and score.
    String[] names = new String[scores.length];
    for (int i = 0; i < scores.length; ++i) {
      names[i] = new StringBuffer().append("").append(i + 1).append(". ").toString();
      try { names[i] = new StringBuffer().append(names[i]).append(GameCanvas.getName(i)).toString(); } catch (Exception ee) {}
      if (names[i] != null) {
        int w = 0;
        // A name wider than maxW is cut at the first character whose running width reaches
        // maxWSmall, and "..." is appended.
        if (bodyFont.stringWidth(names[i]) > maxW) {
          for (int j = 0; j < names[i].length(); ++j) {
            w += bodyFont.charWidth(names[i].charAt(j));
            if (w >= maxWSmall) {
              names[i] = new StringBuffer().append(names[i].substring(0, j)).append("...").toString();
              break;
            }
          }
        }
      }
      // Null or empty names fall back to the game's default name and then to "---".
      try { if (names[i] == null || names[i].length() <= 0) names[i] = GameCanvas.getDefaultName(); } catch (Exception ee) {}
      if (names[i] == null || names[i].length() <= 0) names[i] = "---";
      try { scores[i] = GameCanvas.getScore(); } catch (Exception ee) {}
    }
    for (int i = 0; i < scores.length; ++i) {
      String currentName = names[i];
      int currentScore = scores[i];

      // Scores above 9999 are clamped and shorter ones padded with leading zeros, so 42 becomes
      // "0042" and the row reads "1. name *0042".
      if (currentScore > maxScore) {
        currentScore = maxScore;
      }
      // pad the score with leading zeros to the width of the maximum score
      StringBuffer currentScoreSB = new StringBuffer();
      currentScoreSB.append(currentScore);
      int toAdd = Integer.toString(maxScore).length();
      for (int j2 = currentScoreSB.length(); j2 < toAdd; ++j2) {
        currentScoreSB.insert(0, '0');
      }
      String formatted = new StringBuffer().append(currentName).append(" *").append(currentScoreSB.toString()).toString();
      text = new StringBuffer().append(text).append(formatted).append('\r').toString();
      scores[i] = -1;
    }
    return text;
  }

  /**
   * Loads the single record into resultS. The store is opened or created, and if it holds exactly
   * one record that record is read into the buffer; otherwise, or on any error such as a record
   * longer than the buffer, the current buffer is written as the record.
   */
  private static byte[] readRecord(String rs, byte[] resultS, boolean complete) {
    boolean readRecord = false;
    try {
      RecordStore rms = RecordStore.openRecordStore(rs, true);
      if (rms.getNumRecords() == 1) {
        rms.getRecord(1, resultS, 0);
        readRecord = true;
      }
      rms.closeRecordStore();
    } catch (Exception e) {}
    if (!readRecord) {
      writeRecord(rs, resultS);
    }
    return resultS;
  }

  /**
   * Stores resultS as the only record: a store that already holds one is deleted and recreated
   * first, which keeps the one-record layout that readRecord checks for. Errors are ignored.
   */
  private static void writeRecord(String rs, byte[] resultS) {
    try {
      RecordStore rms = RecordStore.openRecordStore(rs, true);
      if (rms.getNumRecords() == 1) {
        rms.closeRecordStore();
        if (RecordStore.listRecordStores() != null) RecordStore.deleteRecordStore(rs);
        rms = RecordStore.openRecordStore(rs, true);
      }
      rms.addRecord(resultS, 0, resultS.length);
      rms.closeRecordStore();
    } catch (Exception e) {}
  }

  /**
   * Deletes the stored names and replaces the buffer with zeros, so readStoredName finds no name
   * and the next readRecord writes the zeroed buffer back.
   */
  static void clearRecords() {
    String rs = recordName;
    try { RecordStore.deleteRecordStore(rs); } catch (Exception e) {}
    if (recordData != null) recordData = new byte[recordData.length];
  }

  /**
   * Clearing running ends runLoop after its current pass; the list text and the key state are
   * dropped with it.
   */
  private final void reset() {
    running = false;
    lines = null;
    hasText = false;
    pendingKey = 0;
    keyHeld = false;
    pendingRelease = false;
  }

  /**
   * Inverse of encodeHex, with its own key digits taken from strings[8] at positions 2 and 3. Each
   * pair of hex digits gives one byte, xored with a key that grows by keyStep after every byte;
   * with key 5 and step 2, "44" gives 0x41 and the next pair is xored with 7. An odd last
   * character is ignored, and non-hex digits count as 0.
   */
  private static String decodeHex(String hex) {
    if (hex.length() <= 0) return "";
    char[] chars = new char[hex.length() >> 1];
    byte xorKey = 0;
    byte keyStep = 1;
    try {
      xorKey = (byte)(strings[8].charAt(2) - '0');
      keyStep = (byte)(strings[8].charAt(3) - '0');
    } catch (Exception e) {}
    for (int i = 0, j = 0; i < chars.length; ++i) {
      // pick up an encoded byte
      char ch = hex.charAt(j++);
      char ch2 = hex.charAt(j++);

      int c = 0;
      if (ch >= '0' && ch <= '9') c = ch - '0';
      if (ch >= 'a' && ch <= 'f') c = ch + 10 - 'a';
      if (ch >= 'A' && ch <= 'F') c = ch + 10 - 'A';
      int c2 = 0;
      if (ch2 >= '0' && ch2 <= '9') c2 = ch2 - '0';
      if (ch2 >= 'a' && ch2 <= 'f') c2 = ch2 + 10 - 'a';
      if (ch2 >= 'A' && ch2 <= 'F') c2 = ch2 + 10 - 'A';
      // undo the rolling xor key
      if ((c = (byte)((byte)((c << 4) + c2) ^ xorKey)) < 0) {
        c += 256;
      }
      chars[i] = (char)c;
      xorKey += keyStep;
      // Decoded bytes 192 to 255 become chars 1040 to 1103, as in requestScores.
      if (chars[i] >= 192) chars[i] += 848;
    }

    return new String(chars);
  }

  /**
   * Indices past the charset give '<', which paint draws as 'C' and runLoop treats as delete.
   */
  private final char keyChar(int index) {
    if (index < charset.length) {
      return charset[index];
    }
    return '<';
  }

  /**
   * Draws the name keyboard: the title and typed name at the top, then a framed grid of keys sized
   * to the area and scrolled so that the cursor row is visible. A touch on a key becomes a select
   * press.
   */
  private final void paint(Graphics g) {
    clearBackground(g);

    // Bottom band reserved for the soft-key bar.
    int keysAndFrameBottom = GameCanvas.buttonHeight;
    try {
      String yourName = tables[6][3];
      String typePrompt = tables[6][2];
      activeFont.stringWidth(yourName);
      activeFont.stringWidth(typePrompt);
      font.stringWidth("0");
      g.setColor(0xB2BAC1);
      GameCanvas.drawCentered(g, typePrompt, yourName, 0xFFFFFF);
    } catch (Exception e) {}

    g.setClip(0, 0, screenWidth, screenHeight);
    int fullAreaWidth = areaWidth;
    int fullAreaHeight = areaHeight;

    int selectedCharBase = firstChar;

    int keyWidth = activeFont.charWidth('\u0429');
    int keyHeight = activeFont.getHeight() - activeFont.ascent + 2;
    ++keyWidth;
    if (screenHeight < 176) ++keyHeight;
    switch (GameCanvas.difficulty) {
     case 2: keyWidth += 2; break;
     default: break;
    }

    // Cells grow to fill the area left after reserving room for three label rows, the frame and
    // the margins, divided among the columns and rows.
    int reservedHeight = keyHeight + keyHeight + keyHeight + 4 + 4;
    int fitWidth = (fullAreaWidth - 8 - keyWidth) / columns;
    int fitHeight = (fullAreaHeight - reservedHeight - keyHeight - 4 - keyHeight) / rows;
    if (keyWidth < fitWidth) keyWidth = fitWidth;
    if (keyHeight < fitHeight) keyHeight = fitHeight;

    int bX = (screenWidth - columns * keyWidth) >> 1;
    int keyWidthCenter = keyWidth >> 1;
    int totalKeyWidthFixed = columns * keyWidth;
    int bBaseHeight = rows * keyHeight;

    // Title first, then the typed text on a filled bar; offset ends just below both, with 2 pixels
    // of spacing.
    int offset = drawLabel(g, title, 2, false) + 2;
    offset = drawLabel(g, typedText, offset, true) + 2;

    g.setClip(0, 0, screenWidth, screenHeight);

    // shrink the number of visible rows when the keyboard does not fit
    int availableHeight = screenHeight - keysAndFrameBottom - offset - 2;
    // Example: height 208, a 20-pixel soft-key band and offset 60 leave 126 pixels; 6 rows of 24
    // pixels need 144, so 5 rows show, the grid is 120 high and rowsFit becomes 25.
    int visibleRows = rows;
    int rowsFit = availableHeight / rows;
    if (rowsFit < keyHeight && availableHeight < bBaseHeight) {
      visibleRows = availableHeight / keyHeight;
      bBaseHeight = visibleRows * keyHeight;
      rowsFit = availableHeight / visibleRows;
    }

    // Spare height grows the keys by up to three pixels, one at a time, while more than one pixel
    // per row is left over.
    if (rowsFit > keyHeight + 1) {
      ++keyHeight;
      if (rowsFit > keyHeight + 1) {
        ++keyHeight;
      }
      if (rowsFit > keyHeight + 1) {
        ++keyHeight;
      }
      bBaseHeight = visibleRows * keyHeight;
    }

    int panelX = bX - keyWidthCenter;
    int panelWidth = totalKeyWidthFixed + (keyWidthCenter + keyWidthCenter);

    // Centres the grid vertically between the labels and the soft-key band.
    int bY = offset + ((screenHeight - offset - keysAndFrameBottom - bBaseHeight) >> 1);

    GameCanvas.drawFramedPanel(g, panelX, bY, panelWidth, bBaseHeight);

    g.setClip(0, 0, screenWidth, screenHeight);

    // scroll the rows so that the cursor row stays visible
    int startRow = 0;
    // The start row moves down until the cursor row is inside the window, by at most four rows;
    // with 3 visible rows and the cursor on row 5, rows 3 to 5 show.
    int per = 0;
    while (++per < 5 && cursorRow > startRow + visibleRows - 1) {
      ++startRow;
    }

    // rowsTop places hidden rows above bY, so the same row arithmetic holds for every row.
    int rowsTop = bY - startRow * keyHeight;
    for (int j = 0; j < rows; ++j) {
      for (int i = 0; i < columns; ++i) {
        if (j >= startRow && j - startRow < visibleRows) {
          int currentX = bX + i * keyWidth;
          int currentY = rowsTop + j * keyHeight;
          // Touching a visible key moves the cursor there and queues key 53 with a release, so
          // runLoop selects that key once.
          if (GameCanvas.isPointerInside(currentX, currentY, keyWidth, keyHeight)) {
            cursorCol = i;
            cursorRow = j;
            pendingKey = 53;
            pendingRelease = true;
            GameCanvas.ignoreTouch = true;
            GameCanvas.pointerDown = false;
          }
          // Without a cursor image the cursor is a two-colour frame, filled white for the frames
          // left on blinkTimer after a character is typed.
          if (i == cursorCol && j == cursorRow) {
            if (cursorImage != null) {
              g.drawImage(cursorImage, currentX + (keyWidth >> 1), currentY + (keyHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else {
              if (blinkTimer > 0) {
                --blinkTimer;
                g.setColor(0xFFFFFF);
                g.fillRect(currentX, currentY, keyWidth - 1, keyHeight - 1);
              }
              g.setColor(0x000000);
              g.drawRect(currentX, currentY, keyWidth - 1, keyHeight - 1);
              g.setColor(0x00FFFF);
              g.drawRect(currentX + 1, currentY + 1, keyWidth - 1 - 2, keyHeight - 1 - 2);
            }
          }

          // selectedCharBase counts every cell, hidden ones included, so it equals row * columns +
          // column.
          char ch = keyChar(selectedCharBase);
          if (ch == '<') {
            ch = 'C';
          }

          font.drawChar(g, ch, currentX + (keyWidth >> 1), currentY + (keyHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        ++selectedCharBase;
        // The inner loop stops once the count passes the last key index, lastIndex + overflow.
        if (selectedCharBase > lastIndex + overflow) {
          break;
        }
      }
    }
  }

  /**
   * Draws one centred label at y and returns the y just below it. The background form uses the
   * soft-key bar height and a filled box; the plain form takes its height from the selected font
   * and draws with Resources.fonts[1].
   */
  private final int drawLabel(Graphics g, String s, int y, boolean useBackground) {
    activeFont.stringWidth(s);
    int labelHeight;
    if (useBackground) {
      labelHeight = GameCanvas.buttonHeight;
      activeFont.stringWidth("W");
      g.setClip(0, 0, screenWidth, screenHeight);
      GameCanvas.drawFilledBox(g, centerX, y + (labelHeight >> 1), screenWidth, labelHeight);
      font.drawText(g, s, centerX, y + (labelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
    } else {
      labelHeight = Resources.fonts[GameCanvas.fontIndex].getHeight();
      Resources.fonts[1].drawText(g, s, centerX, y + (labelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }
    return y + labelHeight;
  }

  /**
   * Prepares the keyboard: picks the charset and title, derives a grid shape from the key count
   * and the area proportions, clears the typed name and cursor, and repaints once through update.
   */
  private final void layout(boolean verbose, String start) {
    // The area is the screen less 4 pixels and a sixteenth, so 176 by 208 gives 161 by 191.
    areaWidth = screenWidth - 4 - (screenWidth >> 4);
    areaHeight = screenHeight - 4 - (screenHeight >> 4);
    activeFont = font;
    digitMode = false;
    showing = true;
    if (digitMode) {
      firstChar = '0';
      lastIndex = '9';
      setCharset(strings[9]);
      title = tables[6][0];
      firstChar = 0;
      lastIndex = firstChar + charset.length - 1;
    } else {
      title = tables[6][1];
      firstChar = 'A';
      lastIndex = 'Z';
      setCharset(strings[7]);
      firstChar = 0;
      lastIndex = firstChar + charset.length - 1;
    }
    // Key count is the charset length plus the overflow keys, and the loop takes its integer
    // square root as the first column count, so 27 keys start at 5 columns.
    int tempIdx = lastIndex - firstChar + overflow + 1;
    // start from a square grid
    int doubVal = 0;
    for (int i = 0; i * i <= tempIdx; ++i) {
      doubVal = i;
    }
    columns = doubVal;
    if (columns < 1) columns = 1;

    int temp2Chars2 = activeFont.charWidth('W') + 2;

    // Columns are capped so that each cell fits a 'W' plus 2 pixels.
    if (columns * temp2Chars2 > areaWidth) columns = areaWidth / temp2Chars2;
    if (columns < 1) columns = 1;
    // Example with 27 keys on a 161 by 191 area: 5 columns and 5 rows scale to 4 and 5, the loop
    // below moves three rows into columns for 7 by 2, and the final loops add rows until every key
    // fits, giving 7 by 4.
    rows = tempIdx / columns;

    // scale the grid to the proportions of the area
    columns = (areaWidth * columns << 1) / (areaWidth + areaHeight);
    rows = (areaHeight * rows << 1) / (areaWidth + areaHeight);

    if (columns < 1) columns = 1;
    if (rows < 1) rows = 1;

    for (int i = 0; i < 3; ++i) {
      if (rows > 1) {
        ++columns;
        --rows;
      }
    }
    while (columns * rows > tempIdx && rows > 1) --rows;
    while (columns * rows < tempIdx) ++rows;

    cursorCol = 0;
    cursorRow = 0;
    typedText = "";

    pendingKey = 0;

    // Paints the keyboard once before runLoop starts.
    update();
  }

  /**
   * Called for a key press; while the screen is active it queues the key for immediate handling
   * and returns true, otherwise it returns false and changes nothing.
   */
  protected static final boolean startAction(int keyCode) {
    if (isActive()) {
      pendingKey = keyCode;
      keyHeld = false;
      waitMs = 0;
      quickRepeat = true;
      ready = true;
      return true;
    }
    return false;
  }

  /**
   * Called for a key release; a key already handled at least once is cancelled, while one not yet
   * handled is marked so that runLoop still handles it once.
   */
  protected static final boolean endAction() {
    if (isActive() && ready) {
      if (keyHeld) {
        pendingKey = 0;
      } else {
        pendingRelease = true;
      }
      waitMs = 0;
      quickRepeat = false;
      return true;
    }
    return false;
  }

  /**
   * Loads the cursor image, trying a second time when the first load gives null or runs out of
   * memory; without it paint draws a rectangle cursor.
   */
  private static void loadCursor() {
    String imgStr = "rec_cur";
    try { cursorImage = Resources.loadImage(imgStr); } catch (OutOfMemoryError ee) {}
    if (cursorImage == null) {
      imgStr = "rec_cur";
      try { cursorImage = Resources.loadImage(imgStr); } catch (OutOfMemoryError ee) {}
    }
  }

  /**
   * Loads six images, rec0 to rec5: 0 and 1 are the normal and selected slot frames and 2 to 5 the
   * slot icons drawn by paintScreen. The button size comes from image 0.
   */
  private static void loadButtons() {
    buttonImages = new Image[6];
    String imgStr = "rec";
    for (int i = 0; i < 6; ++i) {
      try { buttonImages[i] = Resources.loadImage(new StringBuffer().append(imgStr).append(i).toString()); } catch (OutOfMemoryError ee) {}
    }
    if (buttonImages[0] != null) {
      buttonWidth = buttonImages[0].getWidth();
      buttonHeight = buttonImages[0].getHeight();
    }
  }

  // the stored name of each slot takes 64 bytes, zero terminated
  static String readStoredName() {
    // Rereads the record on each call. Slot n's name starts at byte 64 * n, so slot 2 uses bytes
    // 128 to 191, and it ends at its first zero byte or after 64 bytes; a zero first byte gives
    // null.
    int maxLen = 64;
    int startIdx = maxLen + ((GameCanvas.currentSlot - 1) * maxLen);
    byte[] data = recordData = readRecord(recordName, recordData, true);
    int tempInt = maxLen;
    for (int i = 0; i < maxLen; ++i) {
      if (data[startIdx + i] == 0) {
        tempInt = i;
        break;
      }
    }
    if (tempInt <= 0) {
      return null;
    }
    char[] nameChars = new char[tempInt];
    for (int i = 0; i < nameChars.length; ++i) {
      int c;
      // Same byte-to-char mapping as requestScores.
      if ((c = data[startIdx + i]) < 0) c += 256;
      if (c >= 192) c += 848;
      nameChars[i] = (char)c;
    }
    return new String(nameChars);
  }

  /**
   * While the screen is active, paints it and returns true; otherwise returns false and draws
   * nothing. During a download only a loading panel is drawn; otherwise the list, if loaded, and
   * then the keyboard, if showing, are drawn.
   */
  public static boolean paintScreen(Graphics g) {
    if (isActive()) {
      try {
        if (instance.loading) {
          clearBackground(g);
          g.setClip(0, 0, screenWidth, screenHeight);
          int th = titleFont.getHeight();
          GameCanvas.drawFramedPanel(g, th, centerY - th, screenWidth - (th << 1), th << 1);
          titleFont.drawText(g, tables[6][5], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
          return true;
        }
        // Labelled block, so that the opening animation can skip the list drawing and still reach
        // the keyboard drawing below.
        list:
        {
          if (instance.hasText) {
            HighScoreScreen view = instance;

            clearBackground(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            TextFont f = bodyFont;

            try {
              int top = panelTop;
              int h = screenHeight;

              // Panel height comes from layoutScreen and is clipped to end at the screen bottom;
              // cellHeight is the panel less a half-line margin at each end.
              if (panelHeight > 0) h = panelHeight;
              if (panelHeight != 0) {
                if (top + h > screenHeight) h = screenHeight - top;
                int ih = f.getHeight() + 1;
                int ihS = f.getHeight() >> 1;
                int visibleHeight = h;
                view.atEnd = true;
                int lastLine = view.lines.length - 1;
                int margin = ihS + 1;

                view.cellHeight = h - (margin << 1);
                view.scrollRange = view.cellHeight;
                int panelH = h;
                if (g != null) {
                  g.setClip(0, 0, screenWidth, screenHeight);
                  // openH grows as introTimer falls by an eighth of the panel each frame; a
                  // 120-pixel panel opening from introTimer 104 falls by 15 per frame and first
                  // draws the list on the seventh frame.
                  int fullH = panelH;
                  // the panel opens gradually while the intro timer runs down
                  int openH = panelH - view.introTimer;
                  int titleHeight = font.getHeight();
                  int slotHeight = Resources.fonts[GameCanvas.fontIndex].getHeight();
                  // Header and slot label, drawn centred one gap apart at the positions
                  // layoutScreen reserved.
                  Resources.fonts[1].drawText(g, tables[10][0], centerX, gap + (titleHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                  Resources.fonts[1].drawText(g, tables[10][1 + selectedSlot], centerX, gap + titleHeight + gap + (slotHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);

                  // Buttons are drawn only when images 1 to 5 all loaded.
                  if (buttonImages != null && buttonImages[1] != null && buttonImages[2] != null && buttonImages[3] != null && buttonImages[4] != null && buttonImages[5] != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int slot = 0;
                    int xx = buttonX;
                    while (slot < 4) {
                      // selected slot gets the highlighted frame
                      if (slot == selectedSlot) {
                        if (buttonImages[1] != null) g.drawImage(buttonImages[1], xx + (buttonWidth >> 1), buttonY + (buttonHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                      } else if (buttonImages[0] != null) {
                        g.drawImage(buttonImages[0], xx + (buttonWidth >> 1), buttonY + (buttonHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                      }

                      g.drawImage(buttonImages[slot + 2], xx, buttonY, Graphics.LEFT | Graphics.TOP);
                      // Touching another slot sets selectedSlot next to it and queues 52 or 54, so
                      // update steps onto the touched slot and reloads the list; touching slot 3
                      // from slot 0 gives selectedSlot 2 and key 54, which update turns into 3.
                      if (GameCanvas.isPointerInside(xx, buttonY, buttonWidth, buttonHeight) && selectedSlot != slot) {
                        // step next to the touched slot and let the key handling move onto it
                        selectedSlot = slot;
                        if (slot == 0) {
                          selectedSlot = 1;
                          pendingKey = 52;
                        } else {
                          --selectedSlot;
                          pendingKey = 54;
                        }
                      }
                      slot++;
                      xx += buttonGap + buttonWidth;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                  }

                  GameCanvas.drawFramedPanel(g, 2, panelTop + ((h - openH) >> 1), screenWidth - 4, openH);
                  view.introTimer -= fullH >> 3;
                  if (view.introTimer > 0) {
                    break list;
                  }
                  view.introTimer = 0;
                  view.scrollRange = view.cellHeight;
                  view.introTimer = 0;
                }
                int spanH = panelH;
                g.setClip(0, top + margin, screenWidth, h - (margin << 1));

                // Offset less the panel height; at offset 0 the first line sits one panel height
                // below the top, so the list scrolls in from below.
                int i = view.scrollOffset - spanH;

                view.firstLine = 1;
                // Whole lines scrolled past are skipped; with a line height of 12 and i of 30,
                // firstLine becomes 3 and drawing starts 6 pixels above the panel top.
                if (i >= ih) {
                  int scrolledLines = i / ih;
                  i -= scrolledLines * ih;
                  view.firstLine += scrolledLines;
                }

                i = top - i;

                // atEnd stays true when every line has scrolled past and turns false below once a
                // drawn line reaches the panel bottom.
                if (spanH > 0) view.atEnd = view.firstLine >= view.lines.length;

                // The score column fits four of the widest digit or '-' glyph.
                int digits = Integer.toString(maxScore).length();
                int decWidth = 0;
                // widest digit decides the width of the score column
                for (char ch = '0'; ch <= '9'; ++ch) {
                  if (decWidth < f.charWidth(ch)) decWidth = f.charWidth(ch);
                }
                if (decWidth < f.charWidth('-'))
                  decWidth = f.charWidth('-');

                // Right edge of the score column, the width left for names, and the x where names
                // start after "00." and a space.
                int maxScoreWidth = screenWidth - view.leftPad - view.rightPad - view.trailPad - 1;
                int maxItemWidth = maxScoreWidth - decWidth * digits - 2;

                int numberSpacesWidth = f.stringWidth("00.");
                int textStartX = view.leftPad + numberSpacesWidth + f.stringWidth(" ");
                String[] checkCode = {" ", "*"};
                int[] scoreCode = new int[2];
                StringBuffer strBuff = new StringBuffer();

                for (int j = view.firstLine; j < view.lines.length; ++j) {
                  int xLeft = view.leftPad;
                  char firstChar = '\0';
                  try {
                    firstChar = view.lines[j].charAt(0);
                  } catch (Exception ee_) {}
                  boolean nonSpecialCharacter = true;
                  switch (firstChar) {
                    case '/':
                    case '|':
                      nonSpecialCharacter = false;
                      break;
                    default:
                      break;
                  }
                  // The highlight box spans the name and score columns of the matching line.
                  if (view.highlightLines != null && j == view.highlightLines[view.highlightLines.length - 1]) {
                    int rX = xLeft - (view.leftPad >> 1);
                    int recW = maxScoreWidth - xLeft + view.leftPad;

                    if (GameCanvas.selectionImage != null) {
                      GameCanvas.drawFilledBox(g, rX + (recW >> 1), i + (ih >> 1), recW, ih);
                    } else {
                      g.setColor(0xFFFFFF);
                      g.fillRect(rX, i, recW, ih);
                      g.setColor(0x00FF00);
                      g.drawRect(rX, i, recW - 1, ih - 1);
                    }
                  }

                  // The first space and the first '*' split a score row: for "1. Bob *0042" the
                  // rank drawn is "1", the name "Bob" and the score "0042".
                  scoreCode[0] = view.lines[j].indexOf(checkCode[0]);
                  scoreCode[1] = view.lines[j].indexOf(checkCode[1]);

                  if (nonSpecialCharacter) {
                    if (scoreCode[1] >= 0) {
                      // name between the rank and the star, shortened with "..." when too wide
                      strBuff.setLength(0);
                      strBuff.append(view.lines[j].toCharArray(), scoreCode[0] + 1, scoreCode[1] - scoreCode[0] - 2);
                      boolean firstPass = false;
                      // A name wider than its column loses one character on the first pass and
                      // four on later passes, which removes the previous "..." and one more
                      // character before "..." is added again.
                      while (f.stringWidth(strBuff.toString()) > maxItemWidth - textStartX) {
                        int sub = 1;
                        if (firstPass) sub = 4;
                        strBuff.setLength(strBuff.length() - sub);
                        strBuff.append("...");
                        firstPass = true;
                      }
                      int len = view.lines[j].length();
                      f.drawSubstring(g, view.lines[j], 0, scoreCode[0] - 1, xLeft + (numberSpacesWidth >> 1), i + (ih >> 1), Graphics.HCENTER | Graphics.VCENTER);
                      f.drawText(g, strBuff.toString(), textStartX, i + (ih >> 1), Graphics.VCENTER | Graphics.LEFT);
                      f.drawSubstring(g, view.lines[j], scoreCode[1] + 1, len - scoreCode[1] - 1, maxScoreWidth, i + (ih >> 1), Graphics.VCENTER | Graphics.RIGHT);
                    } else {
                      // Lines without '*' are drawn centred as they are.
                      f.drawText(g, view.lines[j], xLeft + ((maxScoreWidth - xLeft) >> 1), i + (ih >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                  } else {
                    // Lines starting with '/' or '|' are centred without their first character.
                    f.drawSubstring(g, view.lines[j], 1, view.lines[j].length() - 1, xLeft + ((maxScoreWidth - xLeft) >> 1), i + (ih >> 1), Graphics.HCENTER | Graphics.VCENTER);
                  }
                  i += ih;
                  // Drawing stops at the panel bottom, which also tells update that the list has
                  // more below.
                  if (i >= panelTop + visibleHeight) {
                    view.atEnd = false;
                    break;
                  }
                }
                g.setClip(0, 0, screenWidth, screenHeight);

                // scroll position indicator
                int barY = panelTop + ((h - view.cellHeight) >> 1);
                // Example: cellHeight 100, a 120-pixel panel and 20 lines of 12 give a list of
                // 228; the thumb of 52 is capped to 12, maxScroll is 348, and offset 174 puts the
                // thumb 44 pixels down.
                int listHeight = lastLine * ih;
                boolean unableToScroll = false;
                if (listHeight <= 0) {
                  listHeight = 1;
                  unableToScroll = true;
                }

                int sbh = view.cellHeight * panelH / listHeight;
                if (sbh > view.cellHeight >> 3) sbh = view.cellHeight >> 3;
                if (sbh < view.minThumb) sbh = view.minThumb;
                if (sbh > view.cellHeight) sbh = view.cellHeight;

                int maxScroll = listHeight - panelH + spanH * 2;
                if (maxScroll <= 0) {
                  maxScroll = 1;
                  unableToScroll = true;
                }

                int scrollbarRange = view.scrollRange - sbh;
                int actualScrollPos = scrollbarRange * view.scrollOffset / maxScroll;

                // A list too short to scroll gets a full-height thumb at the top.
                if (unableToScroll) {
                  sbh = view.cellHeight;
                  actualScrollPos = 0;
                }

                if (actualScrollPos < 0) actualScrollPos = 0;
                if (actualScrollPos > scrollbarRange) actualScrollPos = scrollbarRange;

                if (view.mode != 2) {
                  int rX = screenWidth - view.rightPad - view.trailPad;
                  int tmpBarY = barY;
                  int rW = view.rightPad;
                  int realBarH = sbh;
                  int rH = view.cellHeight;
                  int rcY = barY + actualScrollPos;

                  g.setColor(0xFFB241);
                  g.fillRect(rX + 1, tmpBarY + 1, 1, rH - 2);
                  g.setColor(0xDB8200);
                  g.fillRect(rX + 2, tmpBarY + 1, 1, rH - 2);
                  // slider
                  g.setColor(0xFFFFFF);
                  g.fillRect(rX + 1, rcY, rW - 2, realBarH);
                  // border of the bar
                  g.setColor(0);
                  g.fillRect(rX, tmpBarY + 1, 1, rH - 2);
                  g.fillRect(rX + 3, tmpBarY + 1, 1, rH - 2);
                  g.fillRect(rX + 1, tmpBarY, 2, 1);
                  g.fillRect(rX + 1, tmpBarY + rH - 1, 2, 1);
                }
              }
            } catch (Exception e) {}
          }
        }
        // paint clears the background itself, so a showing keyboard replaces whatever the list
        // code drew.
        if (instance.showing) instance.paint(g);
      } catch (Exception e) {}
      return true;
    }
    return false;
  }

  /**
   * Clears to white, then draws the game's background, the overlay when there is no frame image,
   * and the frame.
   */
  private static void clearBackground(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    GameCanvas.drawBackground(g);
    if (GameCanvas.frameImage == null) GameCanvas.drawOverlay(g);
    GameCanvas.drawFrame(g);
  }

  // width left for a name in the score list
  private final int measureLayout(Graphics extG, TextFont f, String text, int top, int h) {
    text.length();
    int[] availableWidth = {0 + f.stringWidth("00."), screenWidth >> 1};
    availableWidth[0] += f.stringWidth(" ");
    int maxDecWidth = 0;
    for (char ch = '0'; ch <= '9'; ++ch) {
      if (maxDecWidth < f.charWidth(ch)) maxDecWidth = f.charWidth(ch);
    }
    if (maxDecWidth < f.charWidth('-'))
      maxDecWidth = f.charWidth('-');

    // The result is the screen width less the three pads, one pixel, and a score column of four
    // widest-digit widths plus 2.
    int lineScoreWidth = maxDecWidth * Integer.toString(maxScore).length();
    return screenWidth - leftPad - rightPad - trailPad - 1 - lineScoreWidth - 2;
  }

  /**
   * Builds the list from the score text in mode 8 or the message in mode 9. On null, empty or
   * failing text nothing changes; otherwise the text is wrapped into lines, scrolling and key
   * state are reset, the stored name is looked up and the opening animation restarts.
   */
  private void loadLines() {
    boolean failed = false;
    String a = null;
    try {
      if (mode == 8) {
        a = buildScoreText();
      } else if (mode == 9) {
        a = message;
      }
      if (a == null) {
        failed = true;
      } else if (a.length() < 1) {
        failed = true;
      }
    } catch (Exception ee) {
      failed = true;
    }
    if (!failed) {
      // The last wrapText argument is false only for the score table.
      boolean wordWrapped = mode != 8;
      lines = Resources.loader.wrapText(a, bodyFont, screenWidth - 2 * leftPad - rightPad - trailPad - 1, wordWrapped);
      firstLine = 1;
      scrollOffset = 0;
      hasText = true;

      pendingKey = 0;
      keyHeld = false;
      pendingRelease = false;
      // With keyHeld true, the release of the key that opened the list clears that key instead of
      // queuing another handling.
      keyHeld = true;
      pendingRelease = false;
      quickRepeat = false;
      GameCanvas.resetFrameFlags();

      // find the stored name in the list
      highlightLines = null;
      // Each line's name part is compared with the stored name: centred lines use everything after
      // the marker, and score rows use the text from the first non-space after a space up to the
      // space before the last '*', so "1. Bob *0042" gives "Bob". Up to two matching indices are
      // kept, and unused slots stay -1.
      if (mode == 8 && entryMode) {
        try {
          String userName = readStoredName();
          if (userName != null && userName.length() > 0) {
            highlightLines = new int[2];
            for (int i = 0; i < highlightLines.length; ++i) highlightLines[i] = -1;
            int lineCount = 0;
            for (int i = 0; i < lines.length; ++i) {
              String line = lines[i];
              String name = line;
              if (line != null && line.length() > 0) {
                char firstChar = line.charAt(0);
                if (firstChar == '/' || firstChar == '|') {
                  name = line.substring(1, line.length());
                } else {
                  // the name lies between the rank and the star
                  boolean afterSpace = false;
                  int end = line.length();
                  for (int k = line.length() - 1; k >= 0; --k) {
                    if (line.charAt(k) == '*') {
                      end = k;
                      if (k > 0 && line.charAt(k - 1) == ' ') end = k - 1;
                      break;
                    }
                  }
                  for (int k = 0; k < end; ++k) {
                    if (line.charAt(k) == ' ') {
                      afterSpace = true;
                    } else if (afterSpace) {
                      name = line.substring(k, end);
                      break;
                    }
                  }
                }
              }
              boolean eq;
              if (userName != null && name != null) {
                if (userName.length() == name.length()) {
                  eq = true;
                  for (int k = 0; k < userName.length(); ++k) {
                    if (userName.charAt(k) != name.charAt(k)) {
                      eq = false;
                      break;
                    }
                  }
                } else {
                  eq = false;
                }
              } else {
                eq = userName == null && name == null;
              }
              if (eq) {
                highlightLines[lineCount] = i;
                lineCount++;
                if (lineCount >= highlightLines.length) break;
              }
            }
          }
        } catch (Exception e) {}
      }
      // Restarts the opening animation from half the screen height.
      introTimer = centerY;
    }
  }

  /**
   * running is set by runLoop and briefly by requestScores and update.
   */
  private static boolean isActive() {
    return running && instance != null;
  }

  /**
   * One frame: turns touches into key presses, repaints, sleeps up to 64 ms per frame for the
   * keyboard or 47 ms for the list, then, for the list, handles slot keys and moves the scroll
   * position.
   */
  private final void update() {
    try {
      if (GameCanvas.pointerDown) {
        pointerEnabled = true;
      }
      if (pointerEnabled) {
        // Touching the list between the header band and the soft-key band queues key 53, which
        // closes it; on the keyboard, taps on the left and right thirds of the bottom band queue
        // 53 and 35.
        int bottomBand = GameCanvas.buttonHeight + 2;
        int topBand = font.getHeight() + 2;
        int third = screenWidth / 3;
        // touching the list closes it, the lower corners act as the soft keys
        if (hasText && GameCanvas.isPointerInside(0, topBand, screenWidth, screenHeight - bottomBand - topBand)) {
          pendingKey = 53;
          startAction(53);
          GameCanvas.ignoreTouch = true;
        }
        if (!hasText && GameCanvas.isTapped(0, screenHeight - bottomBand, third, bottomBand)) {
          pendingKey = 53;
          startAction(53);
          GameCanvas.ignoreTouch = true;
        }
        if (!hasText && GameCanvas.isTapped(screenWidth - third, screenHeight - bottomBand, third, bottomBand)) {
          pendingKey = 35;
          startAction(35);
          GameCanvas.ignoreTouch = true;
        }
      }
      // A pointer release acts like endAction.
      if (GameCanvas.pointerReleased) {
        if (keyHeld) {
          pendingKey = 0;
        } else {
          pendingRelease = true;
        }
        waitMs = 0L;
        quickRepeat = false;
      }
    } catch (Exception e) {}
    if (canvas != null) {
      try {
        long startTime = System.currentTimeMillis();
        // repaintFrame draws through paintScreen, which needs running set, so running is forced on
        // for the repaint and restored afterwards.
        boolean runningOld = running;
        running = true;
        try {
          canvas.repaintFrame();
        } catch (Exception e) {}
        running = runningOld;
        long elapsed = System.currentTimeMillis() - startTime;
        long frameTime = 64L;
        if (hasText) {
          frameTime = 47L;
        }
        if (elapsed < frameTime) {
          Thread.sleep(frameTime - elapsed);
        }
        if (!hasText) {
          return;
        }
        // scroll speed follows the real frame time
        long frame = System.currentTimeMillis() - startTime;
        // Speeds scale with the measured frame: a 47 ms frame with a 12-pixel font gives a top
        // speed of 11 pixels and an idle step of 1.
        maxScrollSpeed = (int)(frame * bodyFont.getHeight() / 50L);
        scrollStep = (int)(frame * bodyFont.getHeight() / 350);
        if (scrollStep < 1) {
          scrollStep = 1;
        }
        if (scrollStep > bodyFont.getHeight()) {
          scrollStep = bodyFont.getHeight();
        }
        if (maxScrollSpeed < 1) {
          maxScrollSpeed = 1;
        }
        // Keys are ignored while the panel is still opening.
        if (introTimer <= 0) {
          // With no key the target is the idle step, so the list drifts forward on its own.
          int target = scrollStep;
          if (pendingKey != 0) {
            target = 0;
            switch (pendingKey) {
              case -4:
              case 54:
                // Slot keys move selectedSlot within 0 to slotCount - 1 and reload the list only
                // when it changed; they are consumed at once, while scroll keys stay pending until
                // they are released.
                if (++selectedSlot >= slotCount) {
                  selectedSlot = slotCount - 1;
                } else {
                  GameCanvas.ignoreTouch = true;
                  loadLines();
                }
                pendingKey = 0;
                break;
              case -3:
              case 52:
                if (--selectedSlot < 0) {
                  selectedSlot = 0;
                } else {
                  GameCanvas.ignoreTouch = true;
                  loadLines();
                }
                pendingKey = 0;
                break;
              case -2:
              case 56:
                target = maxScrollSpeed;
                break;
              case -1:
              case 50:
                target = -maxScrollSpeed;
                break;
              default:
                break;
            }
          }
          // approach the target speed one step per frame
          if (scrollSpeed != target) {
            // Speed moves toward the target by at most 1 per frame, so going from 0 to 11 takes 11
            // frames.
            int delta = Math.abs(scrollSpeed - target);
            if (delta > 1) {
              delta = 1;
            }
            if (scrollSpeed < target) {
              scrollSpeed += delta;
            } else {
              scrollSpeed -= delta;
            }
          }
          // While input is busy, a pressed pointer records its y, and otherwise the speed becomes
          // the negated y movement since then, without a limit; with no busy input the speed is
          // held within the top speed.
          if (GameCanvas.inputBusy) {
            if (GameCanvas.pointerDown) {
              lastTouch = GameCanvas.pointerY;
            } else {
              scrollSpeed = -(GameCanvas.pointerY - lastTouch);
              lastTouch = GameCanvas.pointerY;
            }
          } else {
            if (scrollSpeed < -maxScrollSpeed) {
              scrollSpeed = -maxScrollSpeed;
            }
            if (scrollSpeed > maxScrollSpeed) {
              scrollSpeed = maxScrollSpeed;
            }
          }
          // Backward movement stops at offset 0.
          if (scrollSpeed < 0) {
            if (scrollOffset > 0) {
              scrollOffset += scrollSpeed;
            }
            if (scrollOffset < 0) {
              scrollOffset = 0;
            }
            return;
          }
          // Forward movement continues until atEnd, then the offset returns to 0 and the list
          // scrolls in from below again.
          if (!atEnd) {
            scrollOffset += scrollSpeed;
            return;
          }
          scrollOffset = 0;
          return;
        }
        return;
      } catch (Exception e) {
        return;
      }
    }
  }

  /**
   * Main loop, run on the caller's thread until reset clears running. Each pass handles a pending
   * key at most once per repeat delay, then calls update for one frame and sleeps 3 ms.
   */
  private void runLoop() {
    pointerEnabled = false;
    running = true;
    pendingKey = 0;
    pendingRelease = false;
    ready = false;
    long last_time = 0L;

    while (running) {
      try {
        if (pendingKey != 0) {
          // key repeat delay counts down in steps of 3 ms
          long timeDiff = System.currentTimeMillis() - last_time;
          // Example: with waitMs 20 (60 ms) and 25 ms since the last handling, 11 units, or 33 ms,
          // of wait remain.
          if (timeDiff >= waitMs * 3L) {
            waitMs = 0L;
          } else {
            waitMs = (waitMs * 3L - timeDiff) / 3L;
          }
          // Only the keyboard waits here, in 3 ms steps, breaking early when the key is cancelled
          // or a new press arrives; the list relies on the frame sleep in update.
          if (!hasText) {
            for (int i = 0; i < waitMs; ++i) {
              try {
                Thread.sleep(3L);
              } catch (Exception e) {}
              if (pendingKey == 0 || quickRepeat) break;
            }
          }
          if (pendingKey != 0) {
            keyHeld = true;
            if (hasText) {
              switch (pendingKey) {
                // On the list, the select, '#' and soft keys close the screen; scroll and slot
                // keys are left for update.
                case -7: case -6: case -5: case 35: case 53:
                  reset();
                  break;
                default:
                  break;
              }
            } else if (showing) {
              boolean movedLeft = false;
              boolean movedRight = false;
              boolean movedUp = false;
              boolean movedDown = false;
              switch (pendingKey) {
                case -4: case 54:
                  cursorCol++;
                  movedRight = true;
                  break;
                case -3: case 52:
                  cursorCol--;
                  movedLeft = true;
                  break;
                case -2: case 56:
                  cursorRow++;
                  movedDown = true;
                  break;
                case -1: case 50:
                  cursorRow--;
                  movedUp = true;
                  break;
                default:
                  break;
              }
              // The cursor wraps at each edge of the grid.
              if (cursorCol < 0) cursorCol = columns - 1;
              if (cursorCol >= columns) cursorCol = 0;
              if (cursorRow < 0) cursorRow = rows - 1;
              if (cursorRow >= rows) cursorRow = 0;
              // total is the key index under the cursor.
              int total = firstChar + cursorCol + columns * cursorRow;
              // the cursor left the keys of the last row
              if (total > lastIndex + overflow) {
                // Example with 27 keys in a 7 by 4 grid, lastIndex 25 and overflow 1: moving right
                // from index 26 reaches 27 and wraps to column 0; moving left from column 0 of row
                // 3 wraps to column 6, past the end, and lands on column 5, the delete key.
                if (movedRight) cursorCol = 0;
                if (movedDown) cursorRow = 0;
                if (movedUp) cursorRow = rows - 2;
                if (movedLeft) cursorCol = lastIndex - firstChar + overflow - columns * (rows - 1);
              }
              // Select keys are 53 and the soft keys -6 and -5.
              if (pendingKey == 53 || pendingKey == -6 || pendingKey == -5) {
                // indices past the charset come back from keyChar as '<', so those keys delete.
                // With overflow 1 this is the single key right after the last character, drawn as
                // 'C'. A space is only accepted once the name has a character
                if (total > lastIndex && keyChar(total) != ' ') {
                  // key past the charset deletes the last character
                  if (typedText != null && typedText.length() > 0) {
                    typedText = typedText.substring(0, typedText.length() - 1);
                  }
                } else if ((!digitMode && typedText.length() > 0) || keyChar(total) != ' ') {
                  int maxWidth = areaWidth;
                  blinkTimer = 2;
                  if (typedText != null && typedText.length() > 0 && (font.stringWidth(new StringBuffer().append(typedText).append("  ").toString()) > maxWidth || typedText.length() >= maxLength)) {
                    typedText = typedText.substring(0, typedText.length() - 1);
                  }
                  typedText = new StringBuffer().append(typedText).append(keyChar(total)).toString();
                }
              }
              // Confirm keys are '#' and -7; trailing spaces are dropped, and a non-empty name
              // hides the keyboard.
              if (pendingKey == -7 || pendingKey == 35) {
                while (typedText.length() > 0 && typedText.charAt(typedText.length() - 1) == ' ') {
                  typedText = typedText.substring(0, typedText.length() - 1);
                }
                if (typedText.length() > 0) {
                  showing = false;
                  pendingKey = 0;
                  // In entry mode the name is sent with the score: a score-list reply saves the
                  // name and shows the table, and any other reply, no reply included, shows the
                  // message from tables[4] for kind 1 or tables[5] otherwise. Outside entry mode
                  // the screen closes.
                  if (entryMode) {
                    String name = typedText;
                    String response = requestScores(name, true);
                    int rank;
                    lastRank = rank = classify(response);
                    if (rank == 0) {
                      saveName(name);
                      names = splitFields(response);
                      entryMode = true;
                      mode = 8;
                      loadLines();
                      update();
                    } else {
                      message = new StringBuffer().append('\r').append(tables[rank == 1 ? 4 : 5][0]).toString();
                      mode = 9;
                      loadLines();
                      update();
                    }
                  } else {
                    reset();
                  }
                }
              }
            }
            // Select and confirm keys are consumed after one handling.
            switch (pendingKey) {
              case -7: case -6: case -5: case 35: case 53:
                pendingKey = 0;
                break;
              default:
                break;
            }
            // Keyboard keys and released keys are cleared; held list keys stay pending for update.
            if (pendingRelease || !hasText) {
              pendingKey = 0;
              pendingRelease = false;
              waitMs = 0L;
            }
          }

          // Sets the wait before the next repeat: 70 units after the first handling of a fresh
          // press, 20 after later ones.
          waitMs = normalDelay;
          if (quickRepeat) {
            quickRepeat = false;
            waitMs = fastDelay;
          }
          last_time = System.currentTimeMillis();
        }
        if (running) {
          update();
        }
        Thread.sleep(3L);
      } catch (Exception extra) {}
    }
    // On exit the canvas's pending screen is cleared and the list dropped.
    GameCanvas.pendingScreen = null;
    lines = null;
    running = false;
  }

  /**
   * Entry point that shows scores for the stored name, or the keyboard when no name is stored,
   * then blocks in runLoop until the screen closes. Resources are reloaded first, and only runLoop
   * runs if the text table failed to load.
   */
  static void open(Image origImage) {
    if (instance == null) return;
    HighScoreScreen view = instance;
    loadTables();
    loadCursor();
    loadButtons();
    if (strings != null) {
      view.entryMode = true;
      String a = "";
      try { a = readStoredName(); } catch (Exception e) {}
      if (a != null && a.length() > 0) {
        String a2 = view.requestScores(a, false);
        int rank;
        lastRank = rank = view.classify(a2);
        if (rank == 0) {
          names = splitFields(a2);
          view.entryMode = true;
          view.mode = 8;
          view.loadLines();
          view.update();
        } else {
          view.message = new StringBuffer().append('\r').append(tables[rank == 1 ? 4 : 5][0]).toString();
          view.mode = 9;
          view.loadLines();
          view.update();
          // A kind-1 error reply also erases the stored name, so the next open starts with the
          // keyboard.
          if (rank == 1) {
            saveName("");
          }
        }
      } else {
        view.layout(false, null);
      }
    }
    instance.runLoop();
  }

  /**
   * Shows the message as a list and blocks until it is closed.
   */
  static void showMessage(Image origImage, String message) {
    if (instance == null) return;

    instance.message = new StringBuffer().append('\r').append(message).toString();
    instance.entryMode = false;
    instance.mode = 9;

    instance.loadLines();
    instance.runLoop();
  }

  /**
   * Shows the score table with the game's own row, without the stored-name highlight, and blocks
   * until it is closed.
   */
  static void showNameEntry(Image image) {
    if (instance == null) return;
    instance.entryMode = false;
    instance.mode = 8;
    instance.loadLines();
    instance.runLoop();
  }

  /**
   * Writes a into the current slot's 64 bytes of the buffer, zero padded, then stores the whole
   * buffer as the record. Chars from 848 up move down by 848, the inverse of readStoredName, and
   * only the first 64 characters fit.
   */
  private static void saveName(String a) {
    int maxLen = 64;
    int startIdx = maxLen + ((GameCanvas.currentSlot - 1) * maxLen);
    String tempName = a;
    byte[] data = recordData;
    for (int i = 0; i < maxLen; ++i) {
      if (i < tempName.length()) {
        int c = tempName.charAt(i);
        if (c >= 848) c -= 848;
        data[startIdx + i] = (byte)c;
      } else {
        data[startIdx + i] = 0;
      }
    }
    recordData = data;
    writeRecord(recordName, recordData);
  }

  /**
   * Lays out the list screen: a header of title and slot label separated by gaps one "0" wide, the
   * list panel, and below it a band sized for the slot buttons when they are taller than the
   * soft-key bar and the selected frame loaded, or for the bar otherwise.
   */
  static final void layoutScreen(int index, int height) {
    gap = font.stringWidth("0");
    int headerHeight = gap + font.getHeight() + gap + Resources.fonts[GameCanvas.fontIndex].getHeight() + gap;
    int top = headerHeight + 0;
    int listHeight = height - (headerHeight + gap);
    // room below the list for the slot buttons or the soft keys
    if (buttonImages != null && buttonImages[1] != null && buttonHeight > GameCanvas.buttonHeight) {
      listHeight -= buttonHeight;
    } else {
      listHeight -= GameCanvas.buttonHeight;
    }
    panelTop = top;
    panelHeight = listHeight;
    instance.leftPad = gap;
    instance.trailPad = gap;
    if (buttonImages != null && buttonImages[0] != null) {
      int width = screenWidth;
      // Four buttons with five equal gaps: width 176 and 32-pixel buttons give a gap of 9 and a
      // first x of 10, centring the spare pixels; buttonY centres the row in the band below the
      // list.
      buttonGap = (width - (buttonWidth << 2)) / 5;
      buttonX = buttonGap + ((width - ((buttonWidth + buttonGap) << 2) - buttonGap) >> 1);
      buttonY = top + listHeight + ((screenHeight - top - listHeight - buttonHeight) >> 1);
    }
  }

  /**
   * Upper-cases ASCII letters only; on an exception, such as null input, it returns the input as
   * it came.
   */
  private static String toUpper(String a) {
    try {
      char[] t = new char[a.length()];
      for (int i = 0; i < t.length; ++i) {
        t[i] = a.charAt(i);
        if (t[i] >= 'a' && t[i] <= 'z') {
          t[i] = (char)(t[i] - 'a' + 'A');
        }
      }
      return new String(t);
    } catch (Exception e) {
      return a;
    }
  }

  /**
   * Xor-masks each char with a rolling key from strings[8] positions 0 and 1 and writes it as two
   * upper-case hex digits. Chars from 848 up move down by 848, and anything still above 255
   * becomes 255; with key 5 and step 2, 'A' (0x41) becomes "44" and the next char uses key 7.
   */
  private static String encodeHex(String s) {
    if (s == null || s.length() <= 0) return "";
    char[] encodedS = new char[s.length() << 1];
    byte xorKey = 0;
    byte keyStep = 1;
    try {
      xorKey = (byte)(strings[8].charAt(0) - '0');
      keyStep = (byte)(strings[8].charAt(1) - '0');
    } catch (Exception e) {}
    for (int i = 0, j = 0; i < s.length(); ++i, ++j) {
      int byteValue = s.charAt(i);
      if (byteValue >= 848) byteValue -= 848;
      if (byteValue > 255) byteValue = 255;

      // xor with a rolling key, then write the byte as two hex digits
      if ((byteValue = (byte)((byte)byteValue ^ xorKey)) < 0) byteValue += 256;
      xorKey += keyStep;
      // Splits the masked byte into its high and low nibbles.
      int b1 = byteValue >> 4;
      byteValue -= b1 << 4;
      if (b1 < 10) {
        encodedS[j] = (char)('0' + b1);
      } else {
        encodedS[j] = (char)('A' + (b1 - 10));
      }
      ++j;
      if (byteValue < 10) {
        encodedS[j] = (char)('0' + byteValue);
      } else {
        encodedS[j] = (char)('A' + (byteValue - 10));
      }
    }
    return new String(encodedS);
  }

  // 0 for a score list, -1 for no reply, otherwise the kind of error reply
  private final int classify(String response) {
    // Compares the upper-cased reply with the prefixes in tables[1]. Prefix 0 means a score list
    // and gives 0. Prefix 1 means an error whose kind starts at the first capital letter after the
    // prefix; it is matched against tables[2] and gives that index plus 1, 10 when none match, or
    // 20 on an exception. A reply matching no prefix also counts as a list.
    try {
      if (response != null && response.length() > 0) {
        String b = toUpper(response);
        String[] responseTable = tables[1];
        for (int behaviorIndex = 0; behaviorIndex < responseTable.length; ++behaviorIndex) {
          String a = responseTable[behaviorIndex];
          boolean equalObjects = true;
          for (int i = 0; i < a.length(); ++i) {
            if (i >= b.length() || b.charAt(i) != a.charAt(i)) {
              equalObjects = false;
              break;
            }
          }
          if (equalObjects) {
            if (behaviorIndex == 0) {
              return 0;
            }
            if (behaviorIndex == 1) {
              try {
                int start = a.length();
                for (int i = a.length(); i < b.length(); ++i) {
                  if (b.charAt(i) >= 'A' && b.charAt(i) <= 'Z') {
                    start = i;
                    break;
                  }
                }
                String[] checks = tables[2];
                for (int j = 0; j < checks.length; ++j) {
                  String s = checks[j];
                  boolean same = true;
                  for (int k = 0; k < s.length(); ++k) {
                    if (k + start >= b.length() || b.charAt(k + start) != s.charAt(k)) {
                      same = false;
                      break;
                    }
                  }
                  if (same) {
                    return j + 1;
                  }
                }
                return 10;
              } catch (Exception e) {
                return 20;
              }
            }
          }
        }
        return 0;
      }
      return -1;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Splits a reply into at most four fields at '+', turning '/' into '\r' line breaks, so "a+b/c"
   * gives "a", "b\rc" and two nulls; a fifth field overflows the array and the result is null.
   */
  private static String[] splitFields(String a) {
    try {
      char[] t = new char[a.length()];
      String[] r = new String[4];
      int start = 0;
      int index = 0;
      for (int i = 0; i < t.length; ++i) {
        t[i] = a.charAt(i);
        if (t[i] == '/') t[i] = '\r';
        if (t[i] == '+') {
          r[index++] = new String(t, start, i - start);
          start = i + 1;
        }
      }
      r[index] = new String(t, start, t.length - start);
      return r;
    } catch (Exception e) {
      return null;
    }
  }
}

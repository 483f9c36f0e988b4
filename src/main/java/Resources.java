import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared services of the game screen: fonts, resources, records, random numbers, fixed point,
 * the loading bar, the intro and result texts, the modal text panel and the modal menu. All
 * state is static; paint(g) draws whatever is showing over the canvas at the end of each frame.
 * Keys are read from GameCanvas.pendingAction (raw MIDP key codes) and cleared after use.
 */
public final class Resources {
    /** Instance through which the resource readers are called. */
    static final Resources loader = new Resources();

    /** 0 the main font (dark), 1 a bold one in a light colour. */
    static TextFont[] fonts;

    private static GameCanvas canvas;
    private static int screenWidth;
    private static int screenHeight;
    private static final Random random = new Random();

    /** Colours of the panels, their border, the soft keys and the loading bar. */
    private static final int PANEL_COLOR = 0xC8F4EF;
    private static final int BORDER_COLOR = 0x585C5F;
    private static final int SOFTKEY_COLOR = 0xBCE9E5;
    private static final int TRACK_COLOR = 0x6E9E99;

    /** A fixed-point offset within this distance (one pixel) snaps to 0. */
    static int minStep = 1 << 8;

    /** Cheat input: the state of the key sequence and the cheats switched on. */
    static int cheatState;
    static boolean[] cheats = new boolean[4];

    /** Hidden buttons of a text panel: keys 1 and 3 set them while it is open. */
    static boolean[] buttonStates = new boolean[2];

    /** Animated busy indicator, drawn by the canvas centred in a loadingSize square. */
    static Image[] spinnerFrames;
    static int loadingSize;

    // ---- text layout: label is set (directly or by layoutText), layoutRows lays it out ----
    /** Lines to lay out. */
    static String[] label;
    /** Laid-out lines, their count and the height of each row. */
    static String[] labels;
    static int labelCount;
    static int[] labelWidths;
    /** Total height of the laid-out lines (margin and baseRow hold the same value). */
    static int margin;
    static int baseRow;
    /** Wrap width and word wrap for layoutText. */
    static int textWidth;
    static boolean textWrap;
    /** Intro box: shown while labelVisible; lines at originX/Y, box at leftX/topY. */
    static boolean labelVisible;
    static int labelWidth;
    static int viewHeight;
    static int rowHeight;
    static int rowBottom;
    static int originX;
    static int originY;
    static int leftX;
    static int topY;

    // ---- loading bar ----
    private static int progressSteps;
    private static int progress;
    private static int barX;
    private static int barY;
    private static int barW;
    private static int barH;
    private static String barLabel;

    // ---- text panel ----
    private static String[] panelLines;
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;
    private static boolean panelSoftKey;
    private static boolean panelFramed;
    private static boolean panelWait;
    private static int panelAlpha;
    private static boolean panelCentered;
    private static int panelFirst;

    // ---- menu ----
    /** Page id the menu shows after repaint(). */
    static int nextState;
    private static byte[][] menuData;
    private static String[] menuLabels;
    private static int menuX;
    private static int menuY;
    private static int menuW;
    private static int menuH;
    private static int itemHeight;
    private static int itemGap;
    private static boolean menuInGame;
    private static boolean menuPolling;
    private static byte[] pageStack = new byte[8];
    private static int depth;
    private static int cursor;
    private static int menuTop;
    private static int menuRows;
    private static int menuShown;
    private static int rowsTop;

    private Resources() {
    }

    /** Creates the fonts and the busy indicator for a screen of this size. */
    static void setup(GameCanvas gameCanvas, int width, int height) {
        canvas = gameCanvas;
        screenWidth = width;
        screenHeight = height;
        fonts = new TextFont[] {
            new TextFont(Font.SIZE_MEDIUM, Font.STYLE_PLAIN, 0x1E2A2A),
            new TextFont(Font.SIZE_MEDIUM, Font.STYLE_BOLD, 0xFFE27A)
        };
        label = new String[0];
        layoutRows();
        int size = fonts[0].getHeight();
        loadingSize = size + (size >> 1);
        spinnerFrames = new Image[8];
        int[] pixels = new int[size * size];
        int radius = size * 3 / 8;
        int dot = size / 6 < 2 ? 2 : size / 6;
        for (int f = 0; f < 8; f++) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0;
            }
            // Eight dots on a circle; the one at f is brightest and the ones behind it fade.
            for (int k = 0; k < 8; k++) {
                int cx = (size >> 1) + (int) (radius * Math.cos(k * Math.PI / 4)) - (dot >> 1);
                int cy = (size >> 1) + (int) (radius * Math.sin(k * Math.PI / 4)) - (dot >> 1);
                int argb = 255 - ((f - k + 8) % 8) * 30 << 24 | 0xFFFFFF;
                for (int y = cy; y < cy + dot; y++) {
                    for (int x = cx; x < cx + dot; x++) {
                        if (x >= 0 && x < size && y >= 0 && y < size) {
                            pixels[y * size + x] = argb;
                        }
                    }
                }
            }
            spinnerFrames[f] = Image.createRGBImage(pixels, size, size, true);
        }
    }

    /** The numbers of codes joined in decimal: {1, 2} gives "12", {} gives "". */
    static String toText(int[] codes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; codes != null && i < codes.length; i++) {
            sb.append(codes[i]);
        }
        return sb.toString();
    }

    /** Image "/" + name + ".png", or null when there is no such resource. */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** True when record store name exists and holds a record. */
    static boolean hasFlag(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            boolean has = store.getNumRecords() > 0;
            store.closeRecordStore();
            return has;
        } catch (Exception e) {
            return false;
        }
    }

    /** Creates record store name with one record, or keeps it when it has one. */
    static void saveRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[] {1}, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Uniform in [min, max], both included; min when max is not above it. */
    static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** Pixels to 24.8 fixed point. */
    static int toFixed(int v) {
        return v << 8;
    }

    /** 24.8 fixed point to pixels. */
    static int fromFixed(int v) {
        return v >> 8;
    }

    /** The step that moves v one k-th of the way to 0; callers subtract it each frame. */
    static int ease(int v, int k) {
        return v / k;
    }

    // ---- resources ----

    /** The bytes of a resource ("/" is added when missing), null when there is none. */
    private static byte[] read(String path) {
        InputStream in = Resources.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** Byte size of a resource ("/" is added when missing), 0 when there is none. */
    int getResourceSize(String path) {
        byte[] data = read(path);
        return data == null ? 0 : data.length;
    }

    /** The bytes of resource "/" + name (length -1: all of them), null when missing. */
    byte[] readBytes(String name, int length) {
        byte[] data = read(name);
        if (data != null && length >= 0 && length < data.length) {
            byte[] head = new byte[length];
            System.arraycopy(data, 0, head, 0, length);
            data = head;
        }
        return data;
    }

    /** The whole UTF-8 text of resource "/" + name, null when missing. */
    String resolve(String name) {
        byte[] data = read(name);
        if (data == null) {
            return null;
        }
        try {
            String text = new String(data, "UTF-8");
            return text.length() > 0 && text.charAt(0) == '\uFEFF' ? text.substring(1) : text;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rows of strings from text resource "/" + name: one string per line, a line "---" starts
     * the next row. Null when the resource is missing.
     */
    String[][] loadStrings(String name) {
        String text = resolve(name);
        if (text == null) {
            return null;
        }
        Vector rows = new Vector();
        Vector row = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
            if (line.equals("---")) {
                rows.addElement(row);
                row = new Vector();
            } else {
                row.addElement(line);
            }
            start = end + 1;
        }
        rows.addElement(row);
        String[][] result = new String[rows.size()][];
        for (int i = 0; i < result.length; i++) {
            row = (Vector) rows.elementAt(i);
            result[i] = new String[row.size()];
            row.copyInto(result[i]);
        }
        return result;
    }

    /**
     * Splits text into lines at '\n', '\r' and "\r\n"; with wrap, long lines are also broken at
     * spaces (inside a word only when it is wider than width) to fit width in font.
     */
    String[] wrapText(String text, TextFont font, int width, boolean wrap) {
        Vector lines = new Vector();
        int n = text == null ? 0 : text.length();
        int start = 0;
        int space = -1;
        int w = 0;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                lines.addElement(text.substring(start, i));
                if (c == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            w += font.charWidth(c);
            if (wrap && w > width && i > start) {
                if (space > start) {
                    lines.addElement(text.substring(start, space));
                    start = space + 1;
                } else {
                    lines.addElement(text.substring(start, i));
                    start = i;
                }
                space = -1;
                w = 0;
                i = start - 1;
            }
        }
        if (start < n) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---- text layout ----

    /** Sets label to the text (or the text resource it names) wrapped to textWidth. */
    static void layoutText(String textOrName, boolean isName) {
        label = loader.wrapText(isName ? loader.resolve(textOrName) : textOrName, fonts[0], textWidth, textWrap);
    }

    /** Lays out label: labels, labelCount, the row heights and the total height. */
    static void layoutRows() {
        labels = label;
        labelCount = labels.length;
        labelWidths = new int[labelCount];
        int step = fonts[0].getHeight() + fonts[0].lineSpacing;
        for (int i = 0; i < labelCount; i++) {
            labelWidths[i] = step;
        }
        baseRow = labelCount > 0 ? labelCount * step - fonts[0].lineSpacing : 0;
        margin = baseRow;
    }

    /** Same as layoutRows. */
    static void commitText() {
        layoutRows();
    }

    /** Drops a pending key or tap. */
    static void resetInput() {
        GameCanvas.pendingAction = 0;
        GameCanvas.menuReady = false;
    }

    /** Returns the pending key and clears it. */
    private static int takeKey() {
        int key = GameCanvas.pendingAction;
        GameCanvas.pendingAction = 0;
        return key;
    }

    private static void sleep() {
        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
        }
    }

    // ---- loading bar ----

    /** Shows a bar of steps steps at x, y, w, h with its label; hides the intro box. */
    static void startProgress(int steps, int x, int y, int w, int h, String text) {
        progressSteps = steps;
        progress = 0;
        barX = x;
        barY = y;
        barW = w;
        barH = h;
        barLabel = text;
        labelVisible = false;
    }

    /** Moves the bar on n steps and repaints. */
    static void advanceProgress(int n) {
        if ((progress += n) > progressSteps) {
            progress = progressSteps;
        }
        canvas.repaintFrame();
    }

    /** Hides the bar. */
    static void finishLoading() {
        progressSteps = 0;
    }

    // ---- text panel ----

    /**
     * Sets up a text panel at x, y, w, h showing textOrName (the text, or with isName the text
     * resource it names), wrapped to the panel. softKey draws an OK soft key, framed a border,
     * waitKey makes flush wait for the player (else flush shows it once), alpha is the
     * background opacity (256 opaque), centered centres the lines in the panel.
     */
    static void drawPanel(String textOrName, int x, int y, int w, int h, boolean softKey, boolean framed,
            boolean waitKey, int alpha, boolean isName, boolean centered) {
        int pad = fonts[0].getHeight() >> 1;
        panelLines = loader.wrapText(isName ? loader.resolve(textOrName) : textOrName, fonts[0], w - (pad << 1), true);
        panelX = x;
        panelY = y;
        panelW = w;
        panelH = h;
        panelSoftKey = softKey;
        panelFramed = framed;
        panelWait = waitKey;
        panelAlpha = alpha;
        panelCentered = centered;
        panelFirst = 0;
    }

    private static int panelRows() {
        int step = fonts[0].getHeight() + fonts[0].lineSpacing;
        int rows = (panelH - fonts[0].getHeight() + fonts[0].lineSpacing) / step;
        return rows < 1 ? 1 : rows;
    }

    /**
     * Runs the panel until the player closes it (5, fire, a soft key, or a tap once the last
     * page shows; a tap before that pages on); 2/8 and up/down scroll. Keys count only after
     * GameCanvas.dialogEndTime. Without waitKey the panel is painted once.
     */
    static void flush() {
        if (panelLines == null) {
            return;
        }
        resetInput();
        boolean open = true;
        while (open) {
            canvas.repaintFrame();
            if (!panelWait) {
                return;
            }
            int key = takeKey();
            int rows = panelRows();
            boolean more = panelFirst + rows < panelLines.length;
            boolean tap = GameCanvas.isTapped(0, 0, screenWidth, screenHeight);
            GameCanvas.menuReady = false;
            if (tap) {
                if (more) {
                    panelFirst += rows;
                } else {
                    key = 53;
                }
            }
            if (System.currentTimeMillis() >= GameCanvas.dialogEndTime) {
                switch (key) {
                    case -5:
                    case -6:
                    case -7:
                    case 53:
                        open = false;
                        break;
                    case -1:
                    case 50:
                        if (panelFirst > 0) {
                            panelFirst--;
                        }
                        break;
                    case -2:
                    case 56:
                        if (more) {
                            panelFirst++;
                        }
                        break;
                    case 49:
                        buttonStates[0] = true;
                        break;
                    case 51:
                        buttonStates[1] = true;
                        break;
                    default:
                        break;
                }
            }
            sleep();
        }
        resetInput();
    }

    /** Clears the text panel and the hidden buttons. */
    static void reset() {
        panelLines = null;
        buttonStates[0] = false;
        buttonStates[1] = false;
    }

    // ---- menu ----

    /**
     * Sets up a menu on the top page of menuData. A row that is null or empty is an action, a
     * row {-1, count, value, firstValueLabel} a choice, any other row a page listing its item
     * ids. Item id's text is labels[id]. Rows are itemHeight high with itemGap between them.
     */
    static void drawPanel(byte[][] data, String[] names, int x, int y, int w, int h, int height, int gap,
            boolean inGame) {
        menuData = data;
        menuLabels = names;
        menuX = x;
        menuY = y;
        menuW = w;
        menuH = h;
        itemHeight = height;
        itemGap = gap;
        menuInGame = inGame;
        depth = 0;
        pageStack[0] = 0;
        cursor = 0;
        menuTop = 0;
        labelVisible = false;
    }

    private static byte[] items() {
        return menuData[pageStack[depth]];
    }

    /** Clamps the cursor and places the visible rows, centred in the menu area. */
    private static void layoutMenu() {
        int n = items().length;
        int step = itemHeight + itemGap;
        if (cursor >= n) {
            cursor = n > 0 ? n - 1 : 0;
        }
        if ((menuRows = (menuH - fonts[0].getHeight() + itemGap) / step) < 1) {
            menuRows = 1;
        }
        if (cursor < menuTop) {
            menuTop = cursor;
        }
        if (cursor >= menuTop + menuRows) {
            menuTop = cursor - menuRows + 1;
        }
        if (menuTop > n - menuRows) {
            menuTop = n - menuRows < 0 ? 0 : n - menuRows;
        }
        menuShown = n - menuTop < menuRows ? n - menuTop : menuRows;
        rowsTop = menuY + (menuH - menuShown * step + itemGap >> 1);
    }

    private static boolean isChoice(byte[] row) {
        return row != null && row.length >= 4 && row[0] == -1;
    }

    private static String itemText(int id) {
        byte[] row = menuData[id];
        if (!isChoice(row)) {
            return menuLabels[id];
        }
        String value = row[3] < 0 ? String.valueOf(row[2] * 10) : menuLabels[row[3] + row[2]];
        return menuLabels[id] + ": " + value;
    }

    /**
     * Runs the menu until an action is chosen or a choice changes, and returns that item's id.
     * 2/8 and up/down move the cursor (wrapping), 5/fire/left soft key choose, 4/6 and
     * left/right change a choice, the right soft key or # goes back a page; a tap on an item
     * chooses it.
     */
    static byte pollKey() {
        resetInput();
        menuPolling = true;
        try {
            while (true) {
                layoutMenu();
                canvas.repaintFrame();
                int key = takeKey();
                byte[] items = items();
                int n = items.length;
                for (int r = 0; r < menuShown; r++) {
                    if (GameCanvas.isTapped(menuX, rowsTop + r * (itemHeight + itemGap), menuW, itemHeight)) {
                        cursor = menuTop + r;
                        key = -5;
                    }
                }
                GameCanvas.menuReady = false;
                byte id = n > 0 ? items[cursor] : 0;
                byte[] row = menuData[id];
                switch (key) {
                    case -1:
                    case 50:
                        if (n > 0) {
                            cursor = (cursor + n - 1) % n;
                        }
                        break;
                    case -2:
                    case 56:
                        if (n > 0) {
                            cursor = (cursor + 1) % n;
                        }
                        break;
                    case -3:
                    case 52:
                    case -4:
                    case 54:
                        if (n > 0 && isChoice(row)) {
                            row[2] = (byte) ((row[2] + (key == -3 || key == 52 ? row[1] - 1 : 1)) % row[1]);
                            return id;
                        }
                        break;
                    case -5:
                    case -6:
                    case 53:
                        if (n == 0) {
                            break;
                        }
                        if (row == null || row.length == 0) {
                            return id;
                        }
                        if (isChoice(row)) {
                            row[2] = (byte) ((row[2] + 1) % row[1]);
                            return id;
                        }
                        if (depth + 1 < pageStack.length) {
                            pageStack[++depth] = id;
                            cursor = 0;
                            menuTop = 0;
                        }
                        break;
                    case -7:
                    case 35:
                        if (depth > 0) {
                            byte page = pageStack[depth--];
                            items = items();
                            cursor = items.length - 1;
                            while (cursor > 0 && items[cursor] != page) {
                                cursor--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                sleep();
            }
        } finally {
            menuPolling = false;
        }
    }

    /** Shows page nextState (going back to it when it is open, else opening it) with the rows as they are now. */
    static void repaint() {
        if (menuData == null) {
            return;
        }
        int d = depth;
        while (d > 0 && pageStack[d] != nextState) {
            d--;
        }
        if (pageStack[d] == nextState) {
            if (d != depth) {
                cursor = 0;
            }
            depth = d;
        } else if (depth + 1 < pageStack.length) {
            pageStack[++depth] = (byte) nextState;
            cursor = 0;
        }
        layoutMenu();
    }

    /** Closes the menu. */
    static void endFrame() {
        menuData = null;
        menuLabels = null;
    }

    // ---- drawing ----

    /** Fills a box with the panel colour at alpha (256 opaque) and, when framed, a border. */
    private static void drawBox(Graphics g, int x, int y, int w, int h, int alpha, boolean framed) {
        if (alpha >= 256) {
            g.setColor(PANEL_COLOR);
            g.fillRect(x, y, w, h);
        } else {
            GameCanvas.fillRectClipped(g, x, y, w, h, PANEL_COLOR, alpha);
        }
        if (framed) {
            g.setColor(BORDER_COLOR);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** Small up or down arrow, its tip at x, y. */
    private static void drawArrow(Graphics g, int x, int y, boolean up) {
        int s = fonts[0].getHeight() >> 2;
        g.setColor(BORDER_COLOR);
        g.fillTriangle(x, y, x - s, up ? y + s : y - s, x + s, up ? y + s : y - s);
    }

    /** Draws what Resources shows now: the intro box, the loading bar, the menu, the text panel. */
    static void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        TextFont font = fonts[0];
        int lineH = font.getHeight();
        int step = lineH + font.lineSpacing;
        // label may have been set directly; lay it out for the canvas
        if (labels != label && label != null) {
            layoutRows();
        }
        if (labelVisible) {
            drawBox(g, leftX, topY, viewHeight, rowBottom, 192, true);
            for (int i = 0; i < label.length; i++) {
                font.drawText(g, label[i], originX + (labelWidth >> 1), originY + i * step, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (progressSteps > 0) {
            g.setColor(TRACK_COLOR);
            g.fillRect(barX, barY, barW, barH);
            g.setColor(0xFFFFFF);
            g.fillRect(barX, barY, barW * progress / progressSteps, barH);
            if (barLabel != null) {
                // on the bar when it is tall enough, else under it in the light font
                if (barH >= lineH) {
                    font.drawText(g, barLabel, barX + (barW >> 1), barY + (barH >> 1), Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    fonts[1].drawText(g, barLabel, barX + (barW >> 1), barY + barH + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (menuPolling && menuData != null) {
            if (menuInGame) {
                GameCanvas.fillRectClipped(g, 0, 0, screenWidth, screenHeight, 0, 128);
            }
            byte[] items = items();
            TextFont itemFont = fonts[GameCanvas.fontIndex];
            int cx = menuX + (menuW >> 1);
            int pad = lineH >> 1;
            int boxH = menuShown * (itemHeight + itemGap) - itemGap + (pad << 1);
            drawBox(g, menuX, rowsTop - pad, menuW, boxH, 192, true);
            for (int r = 0; r < menuShown; r++) {
                int cy = rowsTop + r * (itemHeight + itemGap) + (itemHeight >> 1);
                if (menuTop + r == cursor) {
                    GameCanvas.drawFilledBox(g, cx, cy, menuW, itemHeight);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                itemFont.drawText(g, itemText(items[menuTop + r]), cx, cy, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (menuTop > 0) {
                drawArrow(g, cx, rowsTop - pad + 2, true);
            }
            if (menuTop + menuShown < items.length) {
                drawArrow(g, cx, rowsTop - pad + boxH - 3, false);
            }
            if (depth > 0) {
                GameCanvas.drawSoftKeys(g, null, GameCanvas.textTable[0][3], SOFTKEY_COLOR);
            }
        }
        if (panelLines != null) {
            int pad = lineH >> 1;
            int rows = panelRows();
            int n = panelLines.length;
            drawBox(g, panelX, panelY, panelW, panelH, panelAlpha, panelFramed);
            int y = panelY + pad;
            if (panelCentered && n <= rows) {
                y = panelY + (panelH - n * step + font.lineSpacing >> 1);
            }
            g.setClip(panelX, panelY, panelW, panelH);
            for (int i = panelFirst; i < n && i < panelFirst + rows; i++) {
                if (panelCentered) {
                    font.drawText(g, panelLines[i], panelX + (panelW >> 1), y, Graphics.TOP | Graphics.HCENTER);
                } else {
                    font.drawText(g, panelLines[i], panelX + pad, y, Graphics.TOP | Graphics.LEFT);
                }
                y += step;
            }
            if (panelFirst > 0) {
                drawArrow(g, panelX + panelW - pad, panelY + 2, true);
            }
            if (panelFirst + rows < n) {
                drawArrow(g, panelX + panelW - pad, panelY + panelH - 3, false);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (panelSoftKey) {
                GameCanvas.drawSoftKeys(g, GameCanvas.textTable[0][0], null, SOFTKEY_COLOR);
            }
        }
    }
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font: text is drawn with a MIDP system font in one colour. Anchors take
 * Graphics.VCENTER as well, which centres the line on y.
 */
public final class TextFont {
    private final Font font;
    private final int color;
    /** Extra pixels between two lines of text. */
    int lineSpacing;
    /** Pixels from the top of a line to its baseline. */
    int ascent;

    TextFont(int size, int style, int color) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
        ascent = font.getBaselinePosition();
        lineSpacing = 1;
    }

    int getHeight() {
        return font.getHeight();
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    int charWidth(char c) {
        return font.charWidth(c);
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
            anchor &= ~Graphics.VCENTER;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    void drawChar(Graphics g, char c, int x, int y, int anchor) {
        drawText(g, String.valueOf(c), x, y, anchor);
    }

    void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        drawText(g, s.substring(offset, offset + length), x, y, anchor);
    }
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The Canvas the game screen extends, with its translucent fill. */
public abstract class BaseCanvas extends Canvas {

    /** Fills a rectangle with colour 0xRRGGBB blended over what is drawn, alpha 0 to 255. */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        int argb = (alpha & 0xff) << 24 | color & 0xffffff;
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < h; j++) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}

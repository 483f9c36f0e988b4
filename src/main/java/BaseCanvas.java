import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // an image with alpha blends where drawRGB would not on every device
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }
}

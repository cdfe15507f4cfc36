/*
 * A full-screen canvas that reports a fixed 360x640 virtual size through getWidth and getHeight,
 * while getDeviceWidth and getDeviceHeight still give the real screen size. paint draws nothing
 * here. The static fillAlphaRect blends a translucent rectangle by drawing 4-row strips from the
 * shared rowBuffer. That buffer is kept between calls and refilled only when its length or colour
 * changes. On displays with at most two alpha levels, or if drawing throws, it falls back to an
 * opaque fillRect.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas {
    public GameScreen() {
        setFullScreenMode(true);
    }
    
    public final int getDeviceWidth() {
        return super.getWidth();
    }

    // Fixed virtual screen width
    public int getWidth() {
        return 360;
    }

    public final int getDeviceHeight() {
        return super.getHeight();
    }

    // Fixed virtual screen height
    public int getHeight() {
        return 640;
    }

    public void paint(Graphics g) {}
    
    public static final int identity(int x) {
        return x;
    }
    public static int[] rowBuffer;
    // Fills a rectangle with a translucent color, falling back to an opaque fill
    public static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        // Undo the translation so that x, y and the clip are all in absolute device coordinates;
        // the translation is put back at the end.
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        g.translate(-tx, -ty);//总管一下坐标系，避免各种猪头问题
        x += tx;
        y += ty;
        // 1440 is 360 columns times 4 rows, the strip that drawRGB reads below; a larger existing
        // buffer is kept as it is.
        int bufferLength = 1440;
        if(rowBuffer != null && bufferLength < rowBuffer.length) bufferLength = rowBuffer.length;
        boolean fail = true;
        try {
            // Alpha goes in the top byte, e.g. colour 0x000000 with alpha 0x80 gives 0x80000000;
            // colour's top byte must be zero or the sum carries into alpha.
            int argb = color + (alpha << 24);
            if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
                if (rowBuffer == null || rowBuffer.length != bufferLength
                        || rowBuffer[0] != argb) {
                    if (rowBuffer == null || rowBuffer.length != bufferLength) {
                        if (rowBuffer != null) rowBuffer = null;
                        rowBuffer = new int[bufferLength];
                    }
                    for (int idx = 0; idx < rowBuffer.length; ++idx) {
                        rowBuffer[idx] = argb;
                    }
                }
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                int dx = x;
                int dy = y;
                // Cut the rectangle to the current clip, e.g. x=-10, w=50 with clipX=0 gives dx=0,
                // w=40.
                if (dx < cx) {
                    w -= cx - dx;
                    dx = cx;
                }
                if (dy < cy) {
                    h -= cy - dy;
                    dy = cy;
                }
                if (dx + w > cx + cw) {
                    w = cx + cw - dx;
                }
                if (dy + h > cy + ch) {
                    h = cy + ch - dy;
                }
                // The opaque fill below takes the cut rectangle too.
                x = dx;
                y = dy;
                try {
                    if (w > 0 && h > 0) {
                        g.setClip(dx, dy, w, h);
                        // Each strip is a full 360 pixels wide from column 0; the clip set above
                        // trims it to the rectangle and cuts off any rows of the last strip past
                        // dy+h.
                        for (int row = dy; row < dy + h; row += 4) {
                            g.drawRGB(rowBuffer, 0, 360, 0, row, 360, 4, true);
                        }
                    }
                    // An empty rectangle also counts as success, so nothing is drawn.
                    fail = false;
                } catch (Exception e) {
                }
                g.setClip(cx, cy, cw, ch);
            }
        } catch (Exception ex) {
        }
        // Opaque fallback in the plain colour; the caller's colour is restored afterwards.
        if (fail) {
            try {
                int prevColor = g.getColor();
                g.setColor(color);
                g.fillRect(x, y, w, h);
                g.setColor(prevColor);
            } catch (Exception ex) {
            }
        }
        g.translate(tx, ty);
    }
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The game screen's virtual size and its translucent fill.
public class GameScreenTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        // The worker's frames fill the same static row buffer, so the game is paused and its last
        // frame painted before the tests fill it.
        MIDletBridge.getMIDletAccess(NET_Lizard.instance).pauseApp();
        Thread.sleep(100);
        NET_Lizard.game.engine.serviceRepaints();
    }

    @Test
    public void virtualSizeBesideTheDeviceSize() {
        GameScreen screen = NET_Lizard.game.engine;
        assertEquals(360, screen.getWidth());
        assertEquals(640, screen.getHeight());
        // The headless host's default device, in full screen.
        assertEquals(176, screen.getDeviceWidth());
        assertEquals(220, screen.getDeviceHeight());
    }

    @Test
    public void fillAlphaRectIsTranslucentOrOpaqueWhereTheDisplayCannotBeAskedOrDrawRgbFails() {
        Image image = Image.createImage(360, 20);
        Graphics g = image.getGraphics();
        int[] pixel = new int[1];
        GameScreen.fillAlphaRect(g, 5, 5, 10, 8, 0x123456, 0x80);
        assertEquals(0x80123456, GameScreen.rowBuffer[0]);
        image.getRGB(pixel, 0, 1, 8, 8, 1, 1);
        assertEquals(0x123456, pixel[0] & 0xffffff);

        NET_Lizard midlet = NET_Lizard.instance;
        NET_Lizard.instance = null;
        try {
            GameScreen.fillAlphaRect(g, 20, 0, 10, 4, 0x654321, 0x80);
        } finally {
            NET_Lizard.instance = midlet;
        }
        image.getRGB(pixel, 0, 1, 25, 2, 1, 1);
        assertEquals(0x654321, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 31, 2, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);

        // The host's drawRGB throws where the 360-wide band does not fit a 200-wide image, after
        // writing the first row unclipped; the opaque fill then covers the whole rectangle inside
        // the clip, x 20 to 59, and no more.
        Image narrow = Image.createImage(200, 40);
        Graphics ng = narrow.getGraphics();
        ng.setClip(20, 0, 180, 40);
        GameScreen.fillAlphaRect(ng, 10, 10, 50, 8, 0x0000ff, 100);
        int[] pixels = new int[200 * 40];
        narrow.getRGB(pixels, 0, 200, 0, 0, 200, 40);
        for (int y = 10; y <= 18; y++) {
            for (int x = 19; x <= 60; x++) {
                boolean inside = x >= 20 && x <= 59 && y <= 17;
                if (inside || y > 10) {
                    assertEquals(inside ? 0x0000ff : 0xffffff, pixels[y * 200 + x] & 0xffffff);
                }
            }
        }
    }
}

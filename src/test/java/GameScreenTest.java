import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// C8: the game screen's virtual size and its translucent fill.
public class GameScreenTest {
    @BeforeClass
    public static void start() {
        Host.start();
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
    public void fillAlphaRectIsTranslucentOrOpaqueWhereTheDisplayCannotBeAsked() {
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
    }
}

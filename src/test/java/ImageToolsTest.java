/*
 * Checks ImageTools helpers on classpath resources after Host has started the program, whose
 * Resources.load creates ImageTools.instance and the sine table. It covers image loading, masks,
 * flips, alpha, colour, blur, resizing, text decoding and wrapping, truncated and scrolling text,
 * angles, and resource paths. Images are compared as whole ARGB arrays.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// ImageTools in the started program, on the resources of the classpath.
public class ImageToolsTest {
    // plain.png, a 4x2 image: red, green, blue, white / black, grey, yellow, cyan.
    static final int[] PLAIN = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff,
            0xff000000, 0xff808080, 0xffffff00, 0xff00ffff};

    @BeforeClass
    public static void start() {
        Host.start();
    }

    /**
     * Reads every pixel row by row, so index y * width + x holds pixel (x, y).
     */
    static int[] rgb(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void loadImageReadsPlainXorCodedAndRollingXorCodedData() {
        // The plain, the XOR-coded and the rolling XOR-coded file must all yield the same eight
        // pixels.
        assertArrayEquals(PLAIN, rgb(ImageTools.loadImage("plain.png")));
        assertArrayEquals(PLAIN, rgb(ImageTools.loadImage("coded.png")));
        assertArrayEquals(PLAIN, rgb(ImageTools.loadImage("rolled.png")));
    }

    @Test
    public void aMissingPngIsReadAsJpg() {
        // With no photo.png resource, the JPEG of the same name is read; JPEG is lossy, so each
        // channel may differ by up to 3.
        Image photo = ImageTools.loadImageWithFallback("photo.png");
        assertEquals(8, photo.getWidth());
        int pixel = rgb(photo)[0];
        assertEquals(0x20, pixel >> 16 & 0xff, 3);
        assertEquals(0x60, pixel >> 8 & 0xff, 3);
        assertEquals(0xc0, pixel & 0xff, 3);
    }

    @Test
    public void aMaskOfSlightlyOtherSizeGivesItsBlueAsAlphaOverTheSharedPart() {
        // mask.png is 5x3; its two left columns are blue, the rest black.
        Image masked = ImageTools.loadImageWithMask("plain.png", "mask.png");
        // The result keeps the image's 4x2 size, not the mask's 5x3.
        assertEquals(4, masked.getWidth());
        assertEquals(2, masked.getHeight());
        int[] pixels = rgb(masked);
        // Columns 0 and 1 lie under blue and keep their pixels; columns 2 and 3 lie under black
        // and get alpha 0.
        assertEquals(PLAIN[1], pixels[1]);
        assertEquals(0, pixels[2] >>> 24);
        assertEquals(PLAIN[4], pixels[4]);
        assertEquals(0, pixels[7] >>> 24);
    }

    @Test
    public void getPixelsFlipsAndRegionsAreCut() {
        Image image = ImageTools.loadImage("plain.png");
        assertArrayEquals(PLAIN, ImageTools.getPixels(image, 0, 0, 4, 2, 0, false));
        // Transform 1 reverses the whole array, a half turn; transform 2 reverses each row, a
        // left-right mirror.
        int[] rotated = ImageTools.getPixels(image, 0, 0, 4, 2, 1, false);
        for (int i = 0; i < 8; i++) {
            assertEquals(PLAIN[7 - i], rotated[i]);
        }
        int[] mirrored = ImageTools.getPixels(image, 0, 0, 4, 2, 2, false);
        assertArrayEquals(new int[]{PLAIN[3], PLAIN[2], PLAIN[1], PLAIN[0], PLAIN[7], PLAIN[6], PLAIN[5], PLAIN[4]}, mirrored);

        Image sub = ImageTools.createSubImage(image, 1, 0, 2, 2, 0, false);
        assertArrayEquals(new int[]{PLAIN[1], PLAIN[2], PLAIN[5], PLAIN[6]}, rgb(sub));
        // Cells outside the source stay 0.
        assertArrayEquals(new int[]{PLAIN[7], 0, 0, 0}, ImageTools.copyRegion(PLAIN, 4, 3, 1, 2, 2));

        Image mutable = ImageTools.makeMutableCopy(image);
        assertTrue(mutable.isMutable());
        assertArrayEquals(PLAIN, rgb(mutable));
    }

    @Test
    public void applyAlphaScalesTheSharedPartOfArraysOfDifferentSizes() {
        int[] shorter = new int[2];
        // Only two elements are written: alpha 0xc8 (200) at factor 128 becomes 0x64 (100) and
        // 0xff becomes 0x7f, with RGB unchanged.
        ImageTools.applyAlpha(new int[]{0xc8112233, 0xff445566, 0x10000000}, shorter, 128);
        assertArrayEquals(new int[]{0x64112233, 0x7f445566}, shorter);
        // A factor of 255 keeps full alpha.
        int[] longer = new int[3];
        // The destination's cells beyond the one-element source stay 0.
        ImageTools.applyAlpha(new int[]{0xff010203}, longer, 255);
        assertArrayEquals(new int[]{0xff010203, 0, 0}, longer);
    }

    @Test
    public void colourPercentagesBlurAndScaling() {
        Image image = ImageTools.loadImage("plain.png");
        // Red is raised 10 percent and blue lowered 50: grey becomes red 0x8c and blue 0x40, while
        // white's red stays 0xff.
        int[] changed = rgb(ImageTools.createTransformed(image, 10, 0, -50, false));
        assertEquals(0xffffff80, changed[3]);
        assertEquals(0xff8c8040, changed[5]);

        Image dot = Image.createRGBImage(new int[]{0, 0, 0, 0xffffff, 0, 0, 0}, 7, 1, false);
        int[] blurred = rgb(ImageTools.blur(dot));
        // Pins the blurred value at the left edge and at the former white pixel.
        assertEquals(0xff3f3f3f, blurred[0]);
        assertEquals(0xff242424, blurred[3]);

        // Nearest-neighbour 4x2 to 8x4: the first source column fills three output columns, the
        // last only one; output rows 0 and 1 both repeat source row 0.
        int[] nearest = rgb(ImageTools.transformImageDefault(image, 0, 0, 4, 2, 8, 4, 0, false, false));
        int[] row = {PLAIN[0], PLAIN[0], PLAIN[0], PLAIN[1], PLAIN[1], PLAIN[2], PLAIN[2], PLAIN[3]};
        for (int x = 0; x < 8; x++) {
            assertEquals(row[x], nearest[x]);
            assertEquals(row[x], nearest[8 + x]);
        }
        int[] mirrored = rgb(ImageTools.transformImageDefault(image, 0, 0, 4, 2, 8, 4, 2, false, false));
        assertEquals(PLAIN[3], mirrored[0]);
        assertEquals(PLAIN[0], mirrored[7]);
        // Smooth halving averages neighbours.
        int[] smooth = rgb(ImageTools.transformImageDefault(image, 0, 0, 4, 1, 2, 1, 0, false, true));
        // Red and green average to 0x7f7f00, blue and white to 0x7f7fff.
        assertArrayEquals(new int[]{0xff7f7f00, 0xff7f7fff}, smooth);
        // A smooth scale-up starts on the first source pixel, across and down.
        int[] ramp = {0xff000000, 0xff808080, 0xffffffff};
        int[] rising = {0xff000000, 0xff404040, 0xff808080, 0xffffffff};
        Image across = Image.createRGBImage(ramp, 3, 1, false);
        // The same ramp laid across and laid down must give the same four values, so both
        // directions interpolate alike.
        assertArrayEquals(rising, rgb(ImageTools.transformImageDefault(across, 0, 0, 3, 1, 4, 1, 0, false, true)));
        Image down = Image.createRGBImage(ramp, 1, 3, false);
        assertArrayEquals(rising, rgb(ImageTools.transformImageDefault(down, 0, 0, 1, 3, 1, 4, 0, false, true)));
    }

    @Test
    public void textIsDecodedFromCyrillicUtf16AndXorCodedFiles() {
        ImageTools tools = ImageTools.instance;
        // lang_ru.txt decodes to Cyrillic text with its line breaks kept.
        assertEquals("exit=\u0412\u044b\u0445\u043e\u0434\nlevel=\u0423\u0440\u043e\u0432\u0435\u043d\u044c\n",
                tools.decodeTextSpaces("lang_ru.txt"));
        // utf16_odd.txt ends in a lone byte, which is not a whole unit.
        assertEquals("Hi \u0416", tools.decodeTextSpaces("utf16_odd.txt"));
        assertEquals("key=coded text", tools.decodeTextSpaces("coded.txt"));
        String[][] pairs = tools.splitKeyValues("lang_en.txt");
        assertArrayEquals(new String[]{"exit", "Exit"}, pairs[0]);
        assertArrayEquals(new String[]{"level", "Level"}, pairs[1]);
    }

    @Test
    public void wrapTextBreaksAtSpacesAndCutsLongWords() {
        TextFont font = new TextFont(Font.getDefaultFont(), 1);
        // The width of "one two " with its trailing space holds two words, so the break falls
        // before "three".
        assertArrayEquals(new String[]{"one two", "three"},
                tools().wrapTextDefault("one two three", font, font.stringWidth("one two "), true));
        // "abcdefgh" has no space, so it is cut into pieces no wider than "abc" that join back to
        // the whole word.
        String[] cut = ImageTools.wrapText("abcdefgh", font, font.stringWidth("abc"), true, false, false);
        assertTrue(cut.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < cut.length; i++) {
            assertTrue(font.stringWidth(cut[i]) <= font.stringWidth("abc"));
            joined.append(cut[i]);
        }
        assertEquals("abcdefgh", joined.toString());
    }

    private static ImageTools tools() {
        return ImageTools.instance;
    }

    interface Drawing {
        void draw(Graphics g);
    }

    /**
     * Draws on a 200x20 mutable image, which starts white, clipped to the given width, so drawings
     * compare pixel for pixel.
     */
    private static int[] drawn(int width, Drawing drawing) {
        Image image = Image.createImage(200, 20);
        Graphics g = image.getGraphics();
        g.setClip(0, 0, width, 20);
        drawing.draw(g);
        return rgb(image);
    }

    @Test
    public void drawTruncatedTextFitsCutsWithDotsOrScrolls() {
        final TextFont font = new TextFont(Font.getDefaultFont(), 1);
        final String text = "A long level title";
        final int full = font.stringWidth(text);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; text that fits must match a plain draw.
        assertArrayEquals(drawn(full + 10, g -> font.draw(g, text, 0, 0, 20)),
                drawn(full + 10, g -> ImageTools.drawTruncatedText(g, font, text, 0, 0, full + 10, 20, false, 0, 0, 20)));

        // Room for "A long" and the dots, but not for the space after it.
        final int cut = font.stringWidth("A long") + font.stringWidth("...") - font.spacing + 1;
        // Widths count spacing after each glyph; the last dot's spacing is taken off the room and
        // one pixel added.
        assertArrayEquals(drawn(cut, g -> font.draw(g, "A long...", 0, 0, 20)),
                drawn(cut, g -> ImageTools.drawTruncatedText(g, font, text, 0, 0, cut, 20, false, 0, 0, 20)));

        final int box = full / 2;
        // The scroll step is three quarters of the width of 'A'.
        final int step = font.charWidth('A') * 6 >> 3;
        ImageTools.scrollOffset = step;
        ImageTools.scrollPage = 0;
        assertArrayEquals(drawn(box, g -> font.draw(g, text, -step, 0, 20)),
                drawn(box, g -> ImageTools.drawTruncatedText(g, font, text, 0, 0, box, 20, true, 0, 0, 20)));
        assertEquals(2 * step, ImageTools.scrollOffset);
        Image image = Image.createImage(200, 20);
        while (ImageTools.scrollPage == 0) {
            ImageTools.drawTruncatedText(image.getGraphics(), font, text, 0, 0, box, 20, true, 0, 0, 20);
        }
        // Once the text has left the box it comes back from the right.
        assertEquals(-box, ImageTools.scrollOffset);
    }

    @Test
    public void sineTableRotationAndAngles() {
        assertEquals(0, ImageTools.sinTable[0]);
        // Index 240 holds half of 32768 and index 720 all of it, matching sin 30 and sin 90 at
        // eight entries per degree.
        assertEquals(16384, ImageTools.sinTable[240]);
        assertEquals(32768, ImageTools.sinTable[720]);
        assertEquals(-32768, ImageTools.sinTable[2160]);
        // rotatePoint takes degrees, with 90 pointing up the screen since y grows downward; 540
        // lands where 180 would.
        assertArrayEquals(new int[]{110, 100}, ImageTools.rotatePoint(100, 100, 0, 10));
        assertArrayEquals(new int[]{100, 90}, ImageTools.rotatePoint(100, 100, 90, 10));
        assertArrayEquals(new int[]{90, 100}, ImageTools.rotatePoint(100, 100, 540, 10));
        // computeAngle counts counter-clockwise on screen, so a point up and to the right gives
        // 45, and coinciding points give -1.
        assertEquals(0, ImageTools.computeAngle(0, 0, 10, 0));
        assertEquals(45, ImageTools.computeAngle(0, 0, 10, -10));
        assertEquals(90, ImageTools.computeAngle(0, 0, 0, -10));
        assertEquals(180, ImageTools.computeAngle(0, 0, -10, 0));
        assertEquals(270, ImageTools.computeAngle(0, 0, 0, 10));
        assertEquals(-1, ImageTools.computeAngle(5, 5, 5, 5));
    }

    @Test
    public void resourcePathsSizesReadsAndXor() throws Exception {
        assertEquals("/x.txt", ImageTools.resolvePath("x.txt"));
        assertEquals("/x.txt", ImageTools.resolvePath("/x.txt"));
        // A name with no extension gets the default suffix, the one the sine table's file has.
        assertTrue(ImageTools.resolvePath("sin").startsWith("/sin."));
        // The sine table's resource holds 1440 bytes; a missing resource reports -1.
        assertEquals(1440, tools().getResourceSize("sin"));
        assertEquals(-1, tools().getResourceSize("missing.txt"));
        // readResource returns the file's raw bytes, or null when the resource is absent.
        assertArrayEquals("exit=Exit\nlevel=Level\n".getBytes("ISO-8859-1"), tools().readResource("lang_en.txt", -1));
        assertNull(tools().readResource("missing.txt", -1));
        // The key counts up from its start and wraps at 256.
        assertArrayEquals(new byte[]{(byte) 254, (byte) 254, 2}, ImageTools.xorBytes(new byte[]{0, 1, 2}, 254));
    }
}

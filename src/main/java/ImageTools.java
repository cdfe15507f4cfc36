/*
 * Static image, text, resource and settings helpers for a MIDP game. Images become ARGB arrays
 * through getPixels, which can recover alpha by rendering over black and over white. Blur, crop,
 * flip, scale and color code work on those arrays and rebuild images with createRGBImage, and the
 * blur, crop and transform paths copy the result to a mutable image when the source was mutable.
 * Resources go through resolvePath and readResource, which need the object in instance, so
 * createInstance must run before any loader or initSinTable, and initSinTable must run before
 * rotatePoint or computeAngle. loadData and saveData move settings between GameEngine fields, the
 * shared buffer and a one-record RecordStore.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ImageTools {

    /**
     * Object whose getClass() reads resources for the static loaders loadImage,
     * loadImageWithFallback and initSinTable. It is null until createInstance runs and again after
     * releaseInstance, and those loaders then throw a NullPointerException.
     */
    public static ImageTools instance = null;
    /**
     * Settings record shared by loadData and saveData. Bytes 0 to 15 map to fields in loadSettings
     * and saveSettings, and bytes 3 and 7 are not used there. saveSettings writes byte 15 in the
     * non-legacy layout, so GameEngine.settingsLength must be at least 16.
     */
    public static byte[] buffer;
    /**
     * Stored in settings byte 4. saveSettings writes it only while it is positive, so a zero or
     * negative value leaves the stored byte as it was.
     */
    public static int settingF = 1;
    /**
     * settingG, settingH and settingI live in bytes 0, 9 and 6 of the non-legacy layout. settingI
     * is stored as 0 or 1 and reads back as true for any positive byte.
     */
    public static int settingG = 1;
    public static int settingH = 0;
    public static boolean settingI = true;
    /**
     * Settings byte 8, kept only in the non-legacy layout; resetDefaults sets it to 0.
     */
    public static int modeFlag = 0;
    /**
     * Settings byte 2, stored as 0 or 1 in both layouts. loadSettings treats any positive byte as
     * true.
     */
    public static boolean enabled = true;
    /**
     * loadData reads the RecordStore only while this is true, then clears it, so later loadData
     * calls reuse the bytes already in buffer.
     */
    public static boolean firstLoad = true;
    /**
     * saveData writes buffer to the RecordStore only when this is set, then clears it, so callers
     * set it before each saveData that should persist.
     */
    public static boolean saveOnExit = false;
    public static int bufferSize;
    private static String storeName;
    /**
     * Built by initSinTable with one entry per sinTable entry. Each is 2^31 divided by the sine
     * entry and rounded, which is the reciprocal in 16.16 fixed point, clamped to plus or minus
     * 0x7FFFFFFF, with 524288 where the sine entry is zero.
     */
    public static int[] reciprocalTable;
    /**
     * Packed characters read by decodeString, four per int with the high byte first; readResource
     * passes the decoded text to Class.forName.
     */
    public static int[] encodedName = {1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920};
    /**
     * Packed like encodedName. resolvePath appends its decoded text to paths that contain no dot.
     */
    public static int[] suffixKey = {779120231};
    /**
     * Cached result of supportsAlpha: 0 means not yet tested, 1 means the display blends
     * translucent pixels, and -1 means it does not or the test threw.
     */
    public static int alphaSupportState = 0;
    /**
     * Starting key for xorBytes in loadImage, loadImageWithFallback and decodeText. The key rises
     * by one per byte and wraps from 255 to 0.
     */
    public static int xorKey = 100;
    /**
     * Full cycle of 2880 entries, eight per degree, built by initSinTable from a quarter cycle.
     * 32768 stands for 1.0, so callers multiply and shift right by 15, as rotatePoint does.
     */
    public static int[] sinTable;
    /**
     * initSinTable sets this before it reads the resource, so the tables are built at most once
     * and a failed read is not tried again.
     */
    public static boolean tablesReady = false;
    public static boolean dirty;
    /**
     * Marquee offset in pixels used by drawTruncatedText when scroll is true. It is static, so
     * every scrolling call advances the same offset; scrollPage counts how many times it has
     * restarted.
     */
    public static int scrollOffset = 0;
    public static int scrollPage = 0;

    static {
        // These are read from GameEngine once, when this class initializes. Later changes to those
        // GameEngine fields do not resize buffer or rename the store.
        bufferSize = GameEngine.settingsLength;
        storeName = GameEngine.settingsStoreName;
        enabled = true;
        dirty = false;
        buffer = new byte[bufferSize];
    }

    /**
     * Copies pixels into result with each alpha multiplied by alpha/256 and RGB unchanged. For
     * example, a pixel alpha of 200 with alpha 128 gives 200*128>>8 = 100. A null array on either
     * side makes it return without writing.
     */
    public static final void applyAlpha(int[] pixels, int[] result, int alpha) {
        if (pixels == null || result == null) {
            return;
        }
        // 255 is raised to 256 so full strength keeps alpha exact: 200*256>>8 = 200, whereas
        // 200*255>>8 would give 199.
        if (alpha == 255) {
            alpha = 256;
        }

        int length = pixels.length;
        // The loop runs over the shorter array's length, so arrays of different sizes have the
        // part they share written.
        if (length > result.length) {
            length = result.length;
        }
        for (int i = 0; i < length; i++) {
            int px = pixels[i];
            int a = (px >> 24 & 0xff) * alpha >> 8 & 0xff;
            result[i] = (px & 0xffffff) | a << 24;
        }
    }

    /**
     * Blurs the whole image with radius 3. hasAlpha is false here, so blurRegionAlpha hands the
     * work to the opaque path blurRegionRgb and the result has no alpha.
     */
    public static final Image blur(Image image) {
        System.currentTimeMillis();
        Image out = blurImage(image, 0, 0, image.getWidth(), image.getHeight(), 3, false);
        System.currentTimeMillis();
        return out;
    }

    /**
     * Passes tint -1, so any flattening of translucent pixels in blurRegionAlpha uses the on/off
     * threshold of tintPixel.
     */
    private static Image blurImage(Image img, int offsetX, int offsetY, int regionWidth, int regionHeight, int blurRadius,
            boolean hasAlpha) {
        return blurRegionAlpha(img, offsetX, offsetY, regionWidth, regionHeight, blurRadius, hasAlpha, -1);
    }

    /**
     * Two-pass box blur over a region of an ARGB copy of the image. A running horizontal sum
     * writes into blurred, then a running vertical sum over blurred writes back into srcPixels.
     * Each output is the mean of up to 2*blurRadius+1 pixels centred on it, clipped to the region,
     * so with radius 3 an interior pixel averages 7 and a pixel on the region edge averages 4.
     * Pixels outside the region keep their source values, and the region must lie inside the image
     * because indices are py*width+col.
     */
    private static Image blurRegionAlpha(Image src, int offsetX, int offsetY, int regionWidth, int regionHeight,
            int blurRadius, boolean hasAlpha, int tint) {
        if (!hasAlpha) {
            return blurRegionRgb(src, offsetX, offsetY, regionWidth, regionHeight, blurRadius);
        }

        boolean alphaSupported = false;
        // Mutable MIDP images are fully opaque, so their alpha is not read and the result is built
        // without alpha.
        if (src.isMutable()) {
            hasAlpha = false;
        }
        boolean mutableOut = src.isMutable();
        try {
            // alphaSupported decides below whether translucent results are kept or flattened with
            // tintPixel. An exception during the device test leaves it false.
            if (hasAlpha && supportsAlpha()) {
                alphaSupported = true;
            }
        } catch (Exception ex) {
        }

        int width = src.getWidth();
        int height = src.getHeight();
        int[] srcPixels = null;
        // The whole image is read, not only the region, so row offsets below use the full image
        // width.
        srcPixels = getPixels(src, 0, 0, width, height, 0, hasAlpha);
        int[] blurred = new int[srcPixels.length];
        for (int py = offsetY; py < offsetY + regionHeight; ++py) {
            long sumA, sumR, sumG, sumB;
            int weight = 0;
            sumA = sumR = sumG = sumB = 0;
            // Primes the window with columns offsetX..offsetX+blurRadius. That is the window for
            // the first output column, since no region pixels lie to its left.
            for (int col = offsetX; col <= offsetX + blurRadius; ++col) {
                if (col < offsetX || col >= offsetX + regionWidth) {
                    continue;
                }
                int srcIdx = py * width + col;
                int px = srcPixels[srcIdx];
                sumA += px >> 24 & 0xff;
                sumR += px >> 16 & 0xff;
                sumG += px >> 8 & 0xff;
                sumB += px & 0xff;
                ++weight;
            }
            for (int col = offsetX; col < offsetX + regionWidth; ++col) {
                // Fixed-point reciprocal of the window size, so each channel needs a multiply and
                // shift instead of a division. Weight 7 gives 65536/7 = 9362, and a sum of 7*255 =
                // 1785 becomes 1785*9362>>16 = 254.
                int scale = (1 << 16) / weight;
                int outIdx = py * width + col;
                int a = (int) (sumA * scale >> 16);
                int r = (int) (sumR * scale >> 16);
                int g = (int) (sumG * scale >> 16);
                int b = (int) (sumB * scale >> 16);
                blurred[outIdx] = a << 24 | r << 16 | g << 8 | b;

                // Slides the window one column right. The column leaving on the left is
                // col-blurRadius and the one entering is col+blurRadius+1, each only if it lies
                // inside the region, so weight always equals the number of pixels in the sums.
                int removeCol = col - blurRadius;
                if (removeCol >= offsetX && removeCol < offsetX + regionWidth) {
                    int removeIdx = py * width + removeCol;
                    int px2 = srcPixels[removeIdx];
                    sumA -= px2 >> 24 & 0xff;
                    sumR -= px2 >> 16 & 0xff;
                    sumG -= px2 >> 8 & 0xff;
                    sumB -= px2 & 0xff;
                    --weight;
                }

                int addCol = col + blurRadius + 1;
                if (addCol >= offsetX && addCol < offsetX + regionWidth) {
                    int addIdx = py * width + addCol;
                    int px3 = srcPixels[addIdx];
                    sumA += px3 >> 24 & 0xff;
                    sumR += px3 >> 16 & 0xff;
                    sumG += px3 >> 8 & 0xff;
                    sumB += px3 & 0xff;
                    ++weight;
                }
            }
        }

        // The vertical pass reads the horizontally blurred values from blurred. Together the two
        // passes give a square (2r+1) by (2r+1) average inside the region.
        for (int px = offsetX; px < offsetX + regionWidth; ++px) {
            long sumA, sumR, sumG, sumB;
            int weight = 0;
            sumA = sumR = sumG = sumB = 0;
            for (int py = offsetY; py <= offsetY + blurRadius; ++py) {
                if (py < offsetY || py >= offsetY + regionHeight) {
                    continue;
                }
                int srcIdx = py * width + px;
                int p = blurred[srcIdx];
                sumA += p >> 24 & 0xff;
                sumR += p >> 16 & 0xff;
                sumG += p >> 8 & 0xff;
                sumB += p & 0xff;
                ++weight;
            }
            for (int py = offsetY; py < offsetY + regionHeight; ++py) {
                int scale = (1 << 16) / weight;
                int outIdx = py * width + px;
                int a = (int) (sumA * scale >> 16);
                int r = (int) (sumR * scale >> 16);
                int g = (int) (sumG * scale >> 16);
                int b = (int) (sumB * scale >> 16);
                srcPixels[outIdx] = a << 24 | r << 16 | g << 8 | b;

                int removeRow = py - blurRadius;
                if (removeRow >= offsetY && removeRow < offsetY + regionHeight) {
                    int removeIdx = removeRow * width + px;
                    int p2 = blurred[removeIdx];
                    sumA -= p2 >> 24 & 0xff;
                    sumR -= p2 >> 16 & 0xff;
                    sumG -= p2 >> 8 & 0xff;
                    sumB -= p2 & 0xff;
                    --weight;
                }

                int addRow = py + blurRadius + 1;
                if (addRow >= offsetY && addRow < offsetY + regionHeight) {
                    int addIdx = addRow * width + px;
                    int p3 = blurred[addIdx];
                    sumA += p3 >> 24 & 0xff;
                    sumR += p3 >> 16 & 0xff;
                    sumG += p3 >> 8 & 0xff;
                    sumB += p3 & 0xff;
                    ++weight;
                }
            }
        }

        // without real alpha blending, semi-transparent pixels are flattened
        if (hasAlpha && !alphaSupported) {
            for (int px = offsetX; px < offsetX + regionWidth; ++px) {
                for (int py = offsetY; py < offsetY + regionHeight; ++py) {
                    int pixelIdx = py * width + px;
                    srcPixels[pixelIdx] = tintPixel(srcPixels[pixelIdx], tint);
                }
            }
        }

        Image out = Image.createRGBImage(srcPixels, width, height, hasAlpha);
        srcPixels = null;
        // createRGBImage returns an immutable image, so a mutable source gets a mutable copy back
        // and callers can keep drawing into it.
        if (mutableOut) {
            Image mutable = makeMutableCopy(out);
            out = null;
            return mutable;
        }
        return out;
    }

    /**
     * Opaque form of blurRegionAlpha, with the same two sliding-window passes on red, green and
     * blue only and every output alpha set to 255.
     */
    private static Image blurRegionRgb(Image img, int offsetX, int offsetY, int regionWidth, int regionHeight, int blurRadius) {
        boolean mutableOut = img.isMutable();
        int width = img.getWidth();
        int height = img.getHeight();
        int[] srcPixels = null;
        srcPixels = getPixels(img, 0, 0, width, height, 0, false);
        img = null;

        int[] blurred = new int[srcPixels.length];
        for (int py = offsetY; py < offsetY + regionHeight; ++py) {
            long sumR, sumG, sumB;
            int weight = 0;
            sumR = sumG = sumB = 0;
            for (int col = offsetX; col <= offsetX + blurRadius; ++col) {
                if (col < offsetX || col >= offsetX + regionWidth) {
                    continue;
                }
                int srcIdx = py * width + col;
                int p = srcPixels[srcIdx];
                sumR += p >> 16 & 0xff;
                sumG += p >> 8 & 0xff;
                sumB += p & 0xff;
                ++weight;
            }
            for (int col = offsetX; col < offsetX + regionWidth; ++col) {
                int scale = (1 << 16) / weight;
                int outIdx = py * width + col;
                // Channels are combined as long and then cast, which puts 0xFF in the alpha byte.
                long a = 255L;
                long r = sumR * scale >> 16;
                long g = sumG * scale >> 16;
                long b = sumB * scale >> 16;
                blurred[outIdx] = (int) (a << 24 | r << 16 | g << 8 | b);

                int removeCol = col - blurRadius;
                if (removeCol >= offsetX && removeCol < offsetX + regionWidth) {
                    int removeIdx = py * width + removeCol;
                    int p2 = srcPixels[removeIdx];
                    sumR -= p2 >> 16 & 0xff;
                    sumG -= p2 >> 8 & 0xff;
                    sumB -= p2 & 0xff;
                    --weight;
                }

                int addCol = col + blurRadius + 1;
                if (addCol >= offsetX && addCol < offsetX + regionWidth) {
                    int addIdx = py * width + addCol;
                    int p3 = srcPixels[addIdx];
                    sumR += p3 >> 16 & 0xff;
                    sumG += p3 >> 8 & 0xff;
                    sumB += p3 & 0xff;
                    ++weight;
                }
            }
        }

        for (int px = offsetX; px < offsetX + regionWidth; ++px) {
            long sumR, sumG, sumB;
            int weight = 0;
            sumR = sumG = sumB = 0;
            for (int py = offsetY; py <= offsetY + blurRadius; ++py) {
                if (py < offsetY || py >= offsetY + regionHeight) {
                    continue;
                }
                int srcIdx = py * width + px;
                int p = blurred[srcIdx];
                sumR += p >> 16 & 0xff;
                sumG += p >> 8 & 0xff;
                sumB += p & 0xff;
                ++weight;
            }
            for (int py = offsetY; py < offsetY + regionHeight; ++py) {
                int scale = (1 << 16) / weight;
                int outIdx = py * width + px;
                long a = 255L;
                long r = sumR * scale >> 16;
                long g = sumG * scale >> 16;
                long b = sumB * scale >> 16;
                srcPixels[outIdx] = (int) (a << 24 | r << 16 | g << 8 | b);

                int removeRow = py - blurRadius;
                if (removeRow >= offsetY && removeRow < offsetY + regionHeight) {
                    int removeIdx = removeRow * width + px;
                    int p2 = blurred[removeIdx];
                    sumR -= p2 >> 16 & 0xff;
                    sumG -= p2 >> 8 & 0xff;
                    sumB -= p2 & 0xff;
                    --weight;
                }

                int addRow = py + blurRadius + 1;
                if (addRow >= offsetY && addRow < offsetY + regionHeight) {
                    int addIdx = addRow * width + px;
                    int p3 = blurred[addIdx];
                    sumR += p3 >> 16 & 0xff;
                    sumG += p3 >> 8 & 0xff;
                    sumB += p3 & 0xff;
                    ++weight;
                }
            }
        }

        Image out = Image.createRGBImage(srcPixels, width, height, false);
        srcPixels = null;
        if (mutableOut) {
            Image mutable = makeMutableCopy(out);
            out = null;
            return mutable;
        }
        return out;
    }

    /**
     * Byte as 0..255: -1 becomes 255 and 127 stays 127.
     */
    private static int toUnsigned(byte b) {
        return b < 0 ? 256 + b : b;
    }

    /**
     * Moves a point radius pixels from (px, py) at angle degrees. The sine term is subtracted from
     * y because screen y grows downward: at 90 degrees the table entry is 32768, so newY = py -
     * radius and the point moves up the screen. Angles outside 0..359 are wrapped first, for
     * example -30 becomes 330 and 725 becomes 5. sinTable must already be built by initSinTable.
     */
    public static final int[] rotatePoint(int px, int py, int angle, int radius) {
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }

        int sinOffset = radius * sinTable[angle << 3] >> 15;
        // The cosine is read as the sine 90 degrees further on, wrapping past 360, and <<3 turns
        // degrees into table indices at eight per degree.
        int cosOffset = radius * sinTable[(angle + 90 < 360 ? angle + 90 : angle + 90 - 360) << 3] >> 15;
        int newY = py - sinOffset;
        int newX = px + cosOffset;
        return new int[]{newX, newY};
    }

    /**
     * Default values that loadFromRecordStore encodes into a fresh record when none can be read.
     */
    private static final void resetDefaults() {
        settingG = 1;
        enabled = true;
        settingF = 1;
        GameEngine.hintLevel = GameEngine.maxHintLevel;
        GameEngine.difficulty = 1;
        GameEngine.musicOn = true;
        GameEngine.currentLevel = GameEngine.defaultLevel;
        modeFlag = 0;
        settingH = 0;
        GameEngine.fastMode = false;
    }

    private static void tintPixels(int[] pixels, int extra) {
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = ImageTools.tintPixel(pixels[i], extra);
        }
    }

    /**
     * Flattens one translucent pixel (alpha 1..254) to either fully opaque or fully transparent;
     * alpha 0 and 255 pass unchanged. With extra negative, alpha up to 64 becomes transparent and
     * higher alpha becomes opaque with the same color. Otherwise the color is mixed over the RGB
     * in extra with weight alpha/256, so alpha 128 and red 200 over black give 200*128>>8 = 100.
     * Mixed pixels with alpha below 8 become transparent instead.
     */
    private static int tintPixel(int pixel, int extra) {
        int srcA = pixel >> 24 & 0xff;
        if (srcA > 0 && srcA < 255) {
            if (extra < 0) {
                if (srcA <= 64) {
                    pixel = 0;
                } else {
                    pixel = 0xFF000000 | pixel;
                }
            } else {
                int a = srcA;
                int invA = 256 - a;
                int r = pixel >> 16 & 0xff;
                int g = pixel >> 8 & 0xff;
                int b = pixel & 0xff;
                int er = extra >> 16 & 0xff;
                int eg = extra >> 8 & 0xff;
                int eb = extra & 0xff;
                r = (r * a + er * invA >> 8);
                g = (g * a + eg * invA >> 8);
                b = (b * a + eb * invA >> 8);
                if (a < 8) {
                    pixel = 0;
                } else {
                    pixel = 0xFF000000 | r << 16 | g << 8 | b;
                }
            }
        }
        return pixel;
    }

    /**
     * Returns a new immutable image with each channel changed by a percentage through
     * adjustColors, so rFactor 20 makes red 120 percent of its value. The source image is not
     * changed, and a mutable source does not get a mutable result here.
     */
    public static final Image createTransformed(Image src, int rFactor, int gFactor, int bFactor, boolean hasAlpha) {
        int[] pixels = ImageTools.getPixels(src, 0, 0, src.getWidth(), src.getHeight(), 0, hasAlpha);
        pixels = ImageTools.adjustColors(pixels, rFactor, gFactor, bFactor);
        Image out = Image.createRGBImage(pixels, src.getWidth(), src.getHeight(), hasAlpha);
        pixels = null;
        return out;
    }

    /**
     * Copies a width by height rectangle from (x, y), flipped as readPixelsSafe does for flip 1
     * (180 degrees) and flip 2 (mirrored rows). Alpha is kept only for immutable sources, since
     * mutable ones are opaque, and a mutable source gets a mutable result.
     */
    public static final Image createSubImage(Image src, int x, int y, int width, int height, int flip, boolean hasAlpha) {
        boolean alphaOut = hasAlpha && !src.isMutable();
        boolean mutableOut = src.isMutable();
        Image out = Image.createRGBImage(getPixels(src, x, y, width, height, flip, hasAlpha), width, height, alphaOut);
        if (mutableOut) {
            Image mutable = makeMutableCopy(out);
            out = null;
            return mutable;
        }
        return out;
    }

    /**
     * Reads the resolved resource and decodes it as an image. It tries the bytes as stored, then
     * the bytes masked with xorBytes from xorKey, then the rolling scheme. If readResource returns
     * null, every attempt fails and the last one throws, so a missing file ends in an exception
     * rather than a null result.
     */
    public static final Image loadImage(String path) {
        String resolved = resolvePath(path);
        byte[] data = instance.readResource(resolved, -1);
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            try {
                // xorBytes works in place and returns data itself, so after a failure here data
                // still holds the masked bytes.
                return Image.createImage(xorBytes(data, xorKey), 0, data.length);
            } catch (Exception ex2) {
                // undo the XOR above, then try the rolling scheme behind a 3-byte header
                xorBytes(data, xorKey);
                // The seed data[2]-3 is read before xorRolling changes the array, since Java
                // evaluates arguments before the call. The image is then decoded from offset 3
                // over data.length-3 bytes.
                return Image.createImage(xorRolling(data, data[2] - 3), 3, data.length - 3);
            }
        }
    }

    /**
     * Returns row-major ARGB pixels of a width by height rectangle from (srcX, srcY), flipped by
     * flip, or null when img is null.
     */
    public static final int[] getPixels(Image img, int srcX, int srcY, int width, int height, int flip, boolean hasAlpha) {
        return readPixelsSafe(img, srcX, srcY, width, height, flip, hasAlpha);
    }

    /**
     * Reads the rectangle as ARGB. An immutable image, or one whose size differs from the request,
     * is first drawn at (-srcX, -srcY) onto a new mutable image filled black, and that copy is
     * read. A mutable image of exactly the requested size is read directly, and srcX and srcY are
     * not applied. When alpha is wanted from an immutable image, a second render over white is
     * compared with the first to rebuild alpha and color for each pixel.
     */
    private static int[] readPixels(Image src, int srcX, int srcY, int width, int height, boolean hasAlpha) {
        int w = width;
        int h = height;
        Image renderTarget = src;
        Image maskSource = src;
        int bgBlack = 0xFF000000;
        int bgWhite = -1;
        if (!src.isMutable() || src.getWidth() != w || src.getHeight() != h) {
            renderTarget = Image.createImage(w, h);
            Graphics dc = renderTarget.getGraphics();
            dc.setColor(0);
            dc.fillRect(0, 0, w, h);
            // The black fill is read back so the comparison below uses the value this device
            // reports for black rather than the 0xFF000000 constant; the white fill is read back
            // the same way.
            if (hasAlpha && !src.isMutable()) {
                int[] one = new int[1];
                renderTarget.getRGB(one, 0, 1, 0, 0, 1, 1);
                bgBlack = one[0];
            }
            dc.drawImage(src, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
            if (!hasAlpha || src.isMutable()) {
                maskSource = null;
            }
        }
        int[] pixels = new int[w * h];
        renderTarget.getRGB(pixels, 0, w, 0, 0, w, h);
        if (!hasAlpha || maskSource == null || maskSource.isMutable()) {
            return pixels;
        }
        // render again over white; comparing both renders recovers the alpha channel
        renderTarget = Image.createImage(w, h);
        Graphics dc2 = renderTarget.getGraphics();
        dc2.setColor(0xFFFFFF);
        dc2.fillRect(0, 0, w, h);
        if (hasAlpha) {
            int[] one = new int[1];
            renderTarget.getRGB(one, 0, 1, 0, 0, 1, 1);
            bgWhite = one[0];
        }
        dc2.drawImage(maskSource, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
        int[] mask = new int[w * h];
        renderTarget.getRGB(mask, 0, w, 0, 0, w, h);
        int i = 0;
        while (i < pixels.length) {
            // The same color over both backgrounds means the pixel is opaque. Black over black and
            // white over white means it is fully transparent.
            if (pixels[i] == mask[i]) {
                pixels[i] |= 0xFF000000;
            } else if (pixels[i] == bgBlack && mask[i] == bgWhite) {
                pixels[i] = 0;
            } else {
                // Over black a pixel shows a*C and over white a*C + (1-a)*255, so their difference
                // is (1-a)*255 and alpha is 255 minus the mean channel difference. Each channel is
                // recovered as 255*dr1/(dr1+dr2), since dr1 = a*C and dr2 = a*(255-C).
                // Half-transparent pure red reads (128,0,0) over black and (255,127,127) over
                // white, which gives diff 127, alpha 128 and color (255,0,0).
                int colorA = pixels[i];
                int colorB = mask[i];
                int bgA_r = (bgBlack & 0xFF0000) >> 16;
                int bgA_g = (bgBlack & 0xFF00) >> 8;
                int bgA_b = bgBlack & 0xFF;
                int bgB_r = (bgWhite & 0xFF0000) >> 16;
                int bgB_g = (bgWhite & 0xFF00) >> 8;
                int bgB_b = bgWhite & 0xFF;
                int r1 = (colorA & 0xFF0000) >> 16;
                int g1 = (colorA & 0xFF00) >> 8;
                int b1 = colorA & 0xFF;
                int r2 = (colorB & 0xFF0000) >> 16;
                int g2 = (colorB & 0xFF00) >> 8;
                int b2 = colorB & 0xFF;
                int diff = (Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2)) / 3;
                int dr1 = Math.abs(r1 - bgA_r);
                int dr2 = Math.abs(bgB_r - r2);
                int dg1 = Math.abs(g1 - bgA_g);
                int dg2 = Math.abs(bgB_g - g2);
                int db1 = Math.abs(b1 - bgA_b);
                int db2 = Math.abs(bgB_b - b2);
                // If one channel reads black over black and white over white while another channel
                // differs, dr1+dr2 is 0 and this division throws. readPixelsSafe catches that and
                // falls back to a plain getRGB read.
                int nr = 255 * dr1 / (dr1 + dr2);
                int ng = 255 * dg1 / (dg1 + dg2);
                int nb = 255 * db1 / (db1 + db2);
                int alpha = 255 - diff;
                // Alpha within 3 of either end is snapped to 0 or 255, absorbing rounding in the
                // two renders.
                if (alpha < 3) {
                    alpha = 0;
                }
                if (alpha > 252) {
                    alpha = 255;
                }
                pixels[i] = alpha << 24 | nr << 16 | ng << 8 | nb;
            }
            ++i;
        }
        return pixels;
    }

    /**
     * Catches every Throwable from readPixels, including OutOfMemoryError and the division there,
     * and then reads the pixels with a direct getRGB. The flip is then applied in place, and
     * values other than 1 and 2 leave the pixels as read.
     */
    private static int[] readPixelsSafe(Image src, int srcX, int srcY, int width, int height, int flip, boolean hasAlpha) {
        if (src == null) {
            return null;
        }
        int[] pix = null;
        try {
            pix = readPixels(src, srcX, srcY, width, height, hasAlpha);
        } catch (Exception ex) {
            pix = null;
        } catch (OutOfMemoryError ex) {
            pix = null;
        } catch (Throwable ex) {
            pix = null;
        }
        if (pix == null) {
            // The fallback reads width x height pixels starting at srcX,srcY in the source. This
            // throws if that rectangle lies outside the image.
            pix = new int[width * height];
            src.getRGB(pix, 0, width, srcX, srcY, width, height);
        }
        if (flip == 1) {
            // rotate by 180 degrees
            int mirrorRow = height - 1;
            int lastCol = width - 1;
            // One index walks up from 0 and one walks down from width*height-1, swapping until
            // they meet, which reverses the whole array. For a 2 by 2 image it swaps 0 with 3 and
            // 1 with 2, then stops.
            for (int row = 0; row < height; ++row) {
                int mirrorCol = lastCol;
                for (int col = 0; col < width; ++col) {
                    if (mirrorRow * width + mirrorCol <= row * width + col) {
                        return pix;
                    }
                    int swap = pix[mirrorRow * width + mirrorCol];
                    pix[mirrorRow * width + mirrorCol] = pix[row * width + col];
                    pix[row * width + col] = swap;
                    --mirrorCol;
                }
                --mirrorRow;
            }
        } else if (flip == 2) {
            // mirror horizontally
            int mirrorRow = 0;
            for (int row = 0; row < height; ++row) {
                int mirrorCol = width - 1;
                int swapped = 0;
                // flip 2 reverses each row in place, swapping from both ends until they meet.
                // mirrorRow and row always hold the same row.
                for (int col = 0; col < width && mirrorCol > swapped; ++col) {
                    // With width 5 it swaps columns 0 and 4, then 1 and 3, and stops when
                    // mirrorCol 2 is no longer past swapped 2.
                    int swap = pix[mirrorRow * width + mirrorCol];
                    pix[mirrorRow * width + mirrorCol] = pix[row * width + col];
                    pix[row * width + col] = swap;
                    --mirrorCol;
                    ++swapped;
                }
                ++mirrorRow;
            }
        }
        return pix;
    }

    /**
     * Works like loadImage, but an empty or missing .png is retried as the .jpg with the same base
     * name, so /title.png is retried as /title.jpg. The decode attempts and their order are the
     * same as in loadImage.
     */
    public static final Image loadImageWithFallback(String path) {
        String resolved = resolvePath(path);
        byte[] data = instance.readResource(resolved, -1);
        if ((data == null || data.length <= 0) && resolved.endsWith(".png")) {
            String jpgPath = new StringBuffer().append(resolved.substring(0, resolved.length() - 4)).append(".jpg").toString();
            data = instance.readResource(jpgPath, -1);
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            try {
                return Image.createImage(xorBytes(data, xorKey), 0, data.length);
            } catch (Exception ex2) {
                xorBytes(data, xorKey);
                return Image.createImage(xorRolling(data, data[2] - 3), 3, data.length - 3);
            }
        }
    }

    // The blue channel of the mask image becomes the alpha channel of the color image.
    public static final Image loadImageWithMask(String colorPath, String maskPath) {
        // A mask that fails to load, or whose size is outside the tolerance below, leaves the
        // color image returned as loaded, with no alpha taken from the mask.
        Image image = loadImage(colorPath);
        if (image == null) {
            return image;
        }
        Image mask = null;
        try {
            mask = loadImage(maskPath);
        } catch (Exception ex) {
        }
        // With two or fewer alpha levels, the merged alpha is cut to on or off by tintPixels(-1)
        // at the threshold of 64.
        boolean manyAlphaLevels = false;
        try {
            manyAlphaLevels = Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2;
        } catch (Exception ex) {
        }
        if (mask != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            int maskWidth = mask.getWidth();
            int maskHeight = mask.getHeight();
            // Sizes are accepted when they are equal, within 1 pixel each way, or within a
            // sixteenth (width>>4 horizontally, maskHeight>>4 vertically). A 160-pixel width, for
            // example, allows a 10-pixel difference.
            if (width == maskWidth && height == maskHeight
                    || Math.abs(width - maskWidth) <= 1 && Math.abs(height - maskHeight) <= 1
                    || Math.abs(width - maskWidth) <= width >> 4 && Math.abs(height - maskHeight) <= maskHeight >> 4) {
                int[] pixels = getPixels(image, 0, 0, width, height, 0, false);
                int[] maskPixels = getPixels(mask, 0, 0, maskWidth, maskHeight, 0, false);
                if (width == maskWidth && height == maskHeight) {
                    for (int i = 0; i < pixels.length; i++) {
                        pixels[i] = pixels[i] & 0xffffff | (maskPixels[i] & 0xff) << 24;
                    }
                    if (!manyAlphaLevels) {
                        tintPixels(pixels, -1);
                    }
                    return Image.createRGBImage(pixels, width, height, true);
                }
                // Unequal sizes are cropped to the shared top-left area, and each array is indexed
                // with its own row width.
                int mergedWidth = width;
                int mergedHeight = height;
                if (mergedWidth > maskWidth) {
                    mergedWidth = maskWidth;
                }
                if (mergedHeight > maskHeight) {
                    mergedHeight = maskHeight;
                }
                int[] merged = new int[mergedWidth * mergedHeight];
                for (int y = 0; y < mergedHeight; y++) {
                    for (int x = 0; x < mergedWidth; x++) {
                        merged[y * mergedWidth + x] = pixels[y * width + x] & 0xffffff
                                | (maskPixels[y * maskWidth + x] & 0xff) << 24;
                    }
                }
                if (!manyAlphaLevels) {
                    tintPixels(merged, -1);
                }
                return Image.createRGBImage(merged, mergedWidth, mergedHeight, true);
            }
            return image;
        }
        return image;
    }

    /**
     * Reads 720 big-endian unsigned 16-bit values from the resource named sin (1440 bytes are
     * needed) as the first quarter of the cycle in eighth-degree steps. It appends 65536 as the
     * 90-degree value and halves every entry, rounding half up, so 65535 and 65536 both become
     * 32768. The quarter is then copied forward, backward, negated forward and negated backward to
     * fill 2880 entries, and reciprocalTable is computed from the result.
     */
    public static final void initSinTable() {
        if (tablesReady) {
            return;
        }
        tablesReady = true;
        byte[] raw = instance.readResource("sin", -1);
        int table_size = 720;
        // The extra slot holds the appended 90-degree value.
        int[] entries = new int[table_size + 1];
        int idx = 0;
        for (int i = 0; i < table_size; ++i) {
            entries[i] = toUnsigned(raw[idx]) * 256 + toUnsigned(raw[idx + 1]);
            idx += 2;
        }
        entries[table_size] = 65536;
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i] >= 0) {
                entries[i] = entries[i] + 1;
            } else {
                entries[i] = entries[i] - 1;
            }
            entries[i] = entries[i] >> 1;
        }
        sinTable = new int[table_size * 4];
        reciprocalTable = new int[table_size * 4];
        idx = 0;
        for (int i = 0; i < table_size; ++i) {
            sinTable[i] = entries[idx];
            ++idx;
        }
        int limit = 0x7FFFFFFF;
        // The second quarter runs idx down from 720 to 1, so index 720 holds the peak of 32768 and
        // the values mirror the first quarter. The third and fourth quarters repeat the first two
        // negated.
        for (int i = table_size; i < table_size * 2; ++i) {
            sinTable[i] = entries[idx];
            --idx;
        }
        for (int i = table_size * 2; i < table_size * 3; ++i) {
            sinTable[i] = -entries[idx];
            ++idx;
        }
        for (int i = table_size * 3; i < table_size * 4; ++i) {
            sinTable[i] = -entries[idx];
            --idx;
        }
        // Rounded 2^31/s, where adding half of |s| before dividing rounds to nearest. s = 32768
        // gives (2147483648+16384)/32768 = 65536, which is 1.0 in 16.16.
        for (int i = 0; i < sinTable.length; ++i) {
            long v;
            if (sinTable[i] == 0) {
                v = 524288L;
            } else {
                long neg = 2147483648L;
                v = (neg + (Math.abs(sinTable[i]) >> 1)) / sinTable[i];
            }
            if (v > limit) {
                v = limit;
            }
            if (v < -limit) {
                v = -limit;
            }
            reciprocalTable[i] = (int) v;
        }
    }

    /**
     * Copies an ow by oh window at (ox, oy) out of a row-major array that is width pixels wide.
     * Positions left or right of a row, above row 0, or past the end of src leave 0 in the result.
     * With width 10 and ox = -2, the first two values of every row are 0.
     */
    public static final int[] copyRegion(int[] src, int width, int ox, int oy, int ow, int oh) {
        int[] dest = new int[ow * oh];
        int destIdx = 0;
        for (int j = oy; j < oy + oh; ++j) {
            int srcIdx = j * width + ox;
            for (int i = ox; i < ox + ow; ++i) {
                if (i >= 0 && i < width && j >= 0 && srcIdx < src.length) {
                    dest[destIdx] = src[srcIdx];
                }
                ++srcIdx;
                ++destIdx;
            }
        }
        return dest;
    }

    /**
     * Reads record 1 into buf when the store holds exactly one record; openRecordStore with true
     * creates an empty store if none exists. An empty store, a different record count or any
     * exception, including a record larger than buf, resets the settings to defaults, encodes them
     * into buf and writes that record.
     */
    private static byte[] loadFromRecordStore(String storeName, byte[] buf) {
        boolean ok = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() == 1) {
                rs.getRecord(1, buf, 0);
                ok = true;
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        if (!ok) {
            resetDefaults();
            buf = saveSettings(buf);
            saveToRecordStore(storeName, buf);
        }
        return buf;
    }

    /**
     * Keeps the store at a single record: if one already exists, the whole store is deleted and
     * recreated before buf is added as the new record. Exceptions are swallowed, so the caller
     * cannot tell that a save failed.
     */
    private static void saveToRecordStore(String storeName, byte[] buf) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            if (rs.getNumRecords() == 1) {
                rs.closeRecordStore();
                String[] names = RecordStore.listRecordStores();
                if (names != null) {
                    RecordStore.deleteRecordStore(storeName);
                }
                rs = RecordStore.openRecordStore(storeName, true);
            }
            rs.addRecord(buf, 0, buf.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * XORs each byte with a key that starts at the low byte of seed and rises by one per byte. The
     * key wraps from 127 to -128 as a byte, so it cycles every 256 bytes. The array is changed in
     * place and returned.
     */
    private static final byte[] xorRolling(byte[] data, int seed) {
        int length = data.length;
        byte key = (byte) seed;
        for (int i = 0; i < length; i++) {
            data[i] ^= key;
            key++;
        }
        return data;
    }

    /**
     * Masks data in place with a key that starts at key and rises by one per byte, wrapping from
     * 255 to 0. Starting at 100, byte 0 gets 100, byte 155 gets 255 and byte 156 gets 0. Running
     * it again with the same starting key restores the bytes.
     */
    public static final byte[] xorBytes(byte[] data, int key) {
        int length = data.length;
        for (int i = 0; i < length; i++) {
            data[i] ^= key;
            if (++key > 255) {
                key = 0;
            }
        }
        return data;
    }

    /**
     * Integer division truncating toward zero; a zero b throws ArithmeticException.
     */
    private static int divide(int a, int b) {
        return a / b;
    }

    /**
     * Makes a resource path absolute by prefixing '/', so getResourceAsStream searches from the
     * root instead of this class's package. The decoded suffixKey is appended when the path has no
     * dot anywhere, including in directory names. For example, img/hero becomes /img/hero followed
     * by the suffix, and an empty path becomes / plus the suffix. A null path throws inside the
     * try, and null is returned.
     */
    public static final String resolvePath(String path) {
        try {
            if (path.length() > 0) {
                if (path.charAt(0) != '/') {
                    path = new String(new StringBuffer().append('/').append(path).toString());
                }
            } else {
                path = new String(new StringBuffer().append('/').append(path).toString());
            }
            boolean noExtension = true;
            for (int i = 0; i < path.length(); i++) {
                if (path.charAt(i) == '.') {
                    noExtension = false;
                }
            }
            // paths without an extension get the default suffix
            if (noExtension) {
                path = new StringBuffer().append(path).append(decodeString(suffixKey)).toString();
            }
            return path;
        } catch (Exception ex) {
        }
        return path;
    }

    /**
     * On the first call the record is read from the store, or defaults are written there when no
     * valid record exists. Every call then copies the bytes in buffer into the settings fields
     * with loadSettings.
     */
    public static final void loadData() {
        if (firstLoad) {
            buffer = loadFromRecordStore(storeName, buffer);
            firstLoad = false;
            buffer = loadSettings(buffer);
        } else {
            buffer = loadSettings(buffer);
        }
    }

    /**
     * Encodes the current fields into buffer on every call, but writes the RecordStore only when
     * saveOnExit is set, and then clears that flag.
     */
    public static final void saveData() {
        buffer = saveSettings(buffer);
        if (saveOnExit) {
            saveToRecordStore(storeName, buffer);
        }
        saveOnExit = false;
    }

    /**
     * Counts the bytes of a resource by reading it one byte at a time to the end. size starts at
     * -1 because the final read that returns -1 is also counted, so a 3-byte file gives -1 + 4 =
     * 3. A missing resource or a read error gives -1.
     */
    public final int getResourceSize(String path) {
        path = ImageTools.resolvePath(path);
        int b = 0;
        int size = -1;
        try {
            InputStream fs = this.getClass().getResourceAsStream(path);
            if (fs == null) {
                return -1;
            }
            while (b != -1) {
                b = fs.read();
                ++size;
            }
            fs.close();
            return size;
        } catch (Exception ex) {
            size = -1;
        }
        return size;
    }

    /**
     * Unpacks characters four per int, high byte first, and stops at the first zero byte in the
     * second, third or fourth position, so 0x41420000 yields AB. The first byte of each int is
     * appended without a zero check, and the other three are taken as signed bytes.
     */
    private static String decodeString(int[] words) {
        String result = new String();
        for (int n = 0; n < words.length; ++n) {
            long word = words[n];
            if (word < 0) {
                word += 0x100000000L;
            }
            result += (char) ((word & 0xFF000000L) >> 24);
            int b = (byte) ((word & 0xFF0000L) >> 16);
            if (b == 0) {
                break;
            }
            result += (char) b;
            b = (byte) ((word & 0xFF00L) >> 8);
            if (b == 0) {
                break;
            }
            result += (char) b;
            b = (byte) (word & 0xFFL);
            if (b == 0) {
                break;
            }
            result += (char) b;
        }
        return result;
    }

    /**
     * Reads the text resource at str through decodeTextSpaces, splits it into lines at line breaks
     * only (wrapText with wrapping off), then splits each line at sep. The line end counts as a
     * final separator, so a=b=c gives [a, b, c] and a= gives [a, ""]. A line keeps at most 256
     * segments, and never more than its length, so an empty line yields none. A missing resource
     * makes wrapText return null, and reading its length then throws.
     */
    private String[][] splitPairs(String str, int sep) {
        str = decodeTextSpaces(str);
        String[] str3 = wrapText(str, null, 0, false, false, false);
        String[][] strings = new String[str3.length][];
        for (int pos = 0; pos < strings.length; ++pos) {
            if (str3[pos] == null) {
                continue;
            }
            String s = str3[pos];
            int length = s.length();
            if (length > 256) {
                length = 256;
            }
            String[] temp = new String[length];
            int segCount = 0;
            int segStart = 0;
            for (int i = 0; i <= s.length(); ++i) {
                int c = sep;
                if (i < s.length()) {
                    c = s.charAt(i);
                }
                if (c != sep || segCount >= length) {
                    continue;
                }
                temp[segCount] = s.substring(segStart, i);
                segStart = i + 1;
                ++segCount;
            }
            strings[pos] = new String[segCount];
            System.arraycopy(temp, 0, strings[pos], 0, segCount);
        }
        return strings;
    }

    /**
     * Each line of the resource becomes its '='-separated parts, so speed=5 gives [speed, 5].
     */
    public final String[][] splitKeyValues(String str) {
        return splitPairs(str, '=');
    }

    /**
     * Returns the resolved resource as a byte array of size bytes. A negative size means the
     * length is measured first, which costs a full extra read through getResourceSize. A missing
     * or empty resource gives null.
     */
    public final byte[] readResource(String path, int size) {
        if (size < 0) {
            size = getResourceSize(path);
        }
        path = ImageTools.resolvePath(path);
        if (size <= 0) {
            return null;
        }
        try {
            // probe for an optional class; where it is missing the resource is read the same way,
            // since one plain read may return only part of it
            Class.forName(ImageTools.decodeString(encodedName));
            return readResourceFully(path, size);
        } catch (Exception ex) {
            return readResourceFully(path, size);
        }
    }

    /**
     * Fills a buffer of length bytes with repeated reads, since one read may return fewer bytes
     * than asked. A missing stream returns the zero-filled buffer, and a resource shorter than
     * length leaves the tail as zeros.
     */
    private final byte[] readResourceFully(String file, int length) {
        byte[] data = new byte[length];
        try {
            InputStream stream = this.getClass().getResourceAsStream(file);
            if (stream == null) {
                return data;
            }
            DataInputStream dis = new DataInputStream(stream);
            int totalBytesRead = 0;
            int bytesRead;
            do {
                bytesRead = dis.read(data, totalBytesRead, data.length - totalBytesRead);
                totalBytesRead += bytesRead;
            } while (bytesRead != -1 && totalBytesRead < data.length);
            dis.close();
            return data;
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Decodes a text resource into a String. The whole buffer is first unmasked with xorBytes when
     * its first two bytes match either of two markers, and a little-endian UTF-16 byte-order mark
     * (FF FE) then sends it to decodeUtf16. Otherwise each byte up to the first zero becomes one
     * char, and a leading byte 95 makes decoding start at byte 2. A missing or empty resource
     * gives null.
     */
    private String decodeText(String path, char skipByte) {
        int i;
        int length = getResourceSize(path);
        String out = new String();
        byte[] data = readResource(path, length);
        if (data == null || data.length <= 0) {
            return null;
        }
        if (data.length > 1 && data[0] == 59 && data[1] == 67) {
            data = xorBytes(data, xorKey);
        } else if (data.length > 1 && data[0] == -101 && data[1] == -101) {
            data = xorBytes(data, xorKey);
        }
        int pos = 0;
        if (data.length >= 1 && data[0] == 95) {
            pos = 2;
        }
        if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
            return decodeUtf16(data);
        }
        // len and length are cut at the first zero byte so the text stops there. Without a zero,
        // length stays the resource size and all bytes from pos are used.
        int len = data.length - pos;
        int end = pos + len;
        i = pos;
        while (i < end) {
            if (data[i] == 0) {
                len = i - pos;
                length = i;
                break;
            }
            ++i;
        }
        char[] chars = new char[len];
        for (i = 0; i < len; ++i) {
            int c = data[i + pos];
            if (c < 0) {
                c += 256;
            }
            chars[i] = (char) c;
        }
        i = pos;
        while (i < length) {
            int c = data[i];
            if (c < 0) {
                c = 256 + c;
            }
            if (c == 0) {
                break;
            }
            if (c == skipByte) {
                chars[i - pos] = 32;
            }
            // Bytes below 10, and bytes equal to skipByte, become spaces. Line feed (10) and
            // carriage return (13) are kept for wrapText to break on.
            if (c < 10) {
                chars[i - pos] = 32;
            }
            // single-byte Cyrillic (0xC0-0xFF) to Unicode
            if (c >= 192 && c <= 255) {
                // For example, 192 becomes 1040 and 255 becomes 1103.
                chars[i - pos] = (char) (c + 848);
            }
            ++i;
        }
        try {
            out = new String(chars);
        } catch (Exception ex) {
        }
        return out;
    }

    /**
     * Decodes the resource at path with the space as the skip byte, which leaves spaces as they
     * are.
     */
    public final String decodeTextSpaces(String path) {
        return decodeText(path, ' ');
    }

    // Returns a mutable copy of an immutable image; other images are returned unchanged.
    public static final Image makeMutableCopy(Image img) {
        // The copy is drawn over a black fill, so translucent parts of the source come out blended
        // onto black and fully transparent parts become black. If memory runs out while the copy
        // is created, the original immutable image is returned.
        if (img == null || img.isMutable()) {
            return img;
        }
        Image mutable;
        try {
            mutable = Image.createImage(img.getWidth(), img.getHeight());
            Graphics g = mutable.getGraphics();
            g.setClip(0, 0, img.getWidth(), img.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
            img = null;
        } catch (OutOfMemoryError oome) {
            return img;
        }
        return mutable;
    }

    // Returns {angle in 1/8 degree units, distance}, or {-1, -1} for coincident points.
    private static int[] computeDirection(int x1, int y1, int x2, int y2) {
        // The distance comes from a bitwise integer square root that tries each bit from 32768
        // down and keeps it while the square stays within distSq. (0,0) to (3,4) gives 25 and
        // radius 5, and distSq 8 gives 2.
        int[] result = new int[]{-1, -1};
        int distSq = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        if (distSq < 0) {
            distSq = -distSq;
        }
        int radius = 0;
        int bit = 65536;
        while ((bit >>= 1) > 0) {
            if ((radius + bit) * (radius + bit) <= distSq) {
                radius += bit;
            }
        }
        if (radius == 0) {
            return result;
        }
        result[1] = radius;
        int seg;
        // The angle inside one quadrant is found from the shorter side over the distance, in units
        // of 1/32768, by a binary search in the table. Steps of 512, 256, ..., 1 build an index of
        // at most 720, which is 90 degrees. When |dx| is the shorter side the search compares
        // entries 720 to 1440 using >=, and otherwise it compares entries 0 to 720 using <=.
        if (Math.abs(x2 - x1) < Math.abs(y2 - y1)) {
            int dx = x2 - x1;
            if (dx < 0) {
                dx = -dx;
            }
            int ratio = (dx << 15) / radius;
            seg = 0;
            int step = 1024;
            while ((step >>= 1) > 0) {
                int probe = seg + step;
                if (probe > 720) {
                    probe = 720;
                }
                if (sinTable[probe + 720] >= ratio) {
                    seg += step;
                }
                if (seg > 720) {
                    seg = 720;
                }
            }
        } else {
            int dy = y2 - y1;
            if (dy < 0) {
                dy = -dy;
            }
            int ratio = (dy << 15) / radius;
            seg = 0;
            int step = 1024;
            while ((step >>= 1) > 0) {
                int probe = seg + step;
                if (probe > 720) {
                    probe = 720;
                }
                if (sinTable[probe] <= ratio) {
                    seg += step;
                }
                if (seg > 720) {
                    seg = 720;
                }
            }
        }
        // The quadrant comes from the signs of dx and dy with screen y pointing down. Down-right
        // maps to 2880-seg, down-left to 1440+seg, up-left to 1440-seg, and up-right keeps seg, so
        // angles run counterclockwise as seen on screen, as in rotatePoint.
        if (y2 - y1 >= 0 && x2 - x1 >= 0) {
            seg = 2880 - seg;
        } else if (y2 - y1 >= 0 && x2 - x1 <= 0) {
            seg = 1440 + seg;
        } else if (y2 - y1 <= 0 && x2 - x1 <= 0) {
            seg = 1440 - seg;
        }
        while (seg < 0) {
            seg += 2880;
        }
        while (seg >= 2880) {
            seg -= 2880;
        }
        result[0] = seg;
        return result;
    }

    /**
     * Copies buffer bytes into the settings fields. The legacy layout skips bytes 0, 4, 6, 8, 9,
     * 11 and 12, so those fields keep their values. Booleans are true for any positive byte, and
     * bytes are signed, so a stored value above 127 reads back negative.
     */
    private static final byte[] loadSettings(byte[] data) {
        if (!GameEngine.legacyFormat) {
            settingG = data[0];
            settingF = data[4];
            modeFlag = data[8];
            settingH = data[9];
            GameEngine.difficulty = data[11];
            GameEngine.currentLevel = data[12];
        }
        enabled = data[2] > 0;
        GameEngine.musicOn = data[1] > 0;
        GameEngine.hintLevel = data[5];
        // hintLevel is clamped into 0..maxHintLevel, so a stored 200 reads as -56 and becomes 0.
        if (GameEngine.hintLevel < 0) {
            GameEngine.hintLevel = 0;
        }
        if (GameEngine.hintLevel > GameEngine.maxHintLevel) {
            GameEngine.hintLevel = GameEngine.maxHintLevel;
        }
        if (!GameEngine.legacyFormat) {
            settingI = data[6] > 0;
        }
        GameEngine.fastMode = data[10] > 0;
        AudioManager.musicVolume = data[13];
        GameEngine.hintsOn = data[14] > 0;
        return data;
    }

    /**
     * Crops, scales and flips in one pass. getPixels takes the source rectangle with the flip,
     * resampleDefault scales it to dstWidth by dstHeight, and a smooth result is flattened with
     * tint when the display cannot blend. The source itself is returned when the request covers
     * the whole image with no change.
     */
    private static Image transformImage(Image src, int offsetX, int offsetY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int flip, boolean hasAlpha, boolean smooth, int tint) {
        boolean alphaSupported = false;
        if (src.isMutable()) {
            hasAlpha = false;
        }
        boolean mutableOut = src.isMutable();
        if (offsetX == 0 && offsetY == 0 && dstWidth == srcWidth && dstHeight == srcHeight && flip == 0 && dstWidth == src.getWidth() && dstHeight == src.getHeight()) {
            return src;
        }
        try {
            if (hasAlpha && supportsAlpha()) {
                alphaSupported = true;
            }
        } catch (Exception ex) {
        }
        int[] pixels = getPixels(src, offsetX, offsetY, srcWidth, srcHeight, flip, hasAlpha);
        if (dstWidth != srcWidth || dstHeight != srcHeight) {
            pixels = resampleDefault(pixels, srcWidth, srcHeight, dstWidth, dstHeight, smooth, hasAlpha, true);
        }
        if (hasAlpha && !alphaSupported && smooth) {
            tintPixels(pixels, tint);
        }
        Image out = Image.createRGBImage(pixels, dstWidth, dstHeight, hasAlpha);
        pixels = null;
        if (mutableOut) {
            Image mutable = makeMutableCopy(out);
            out = null;
            return mutable;
        }
        return out;
    }

    /**
     * Uses tint -1, so flattened translucent pixels are cut to on or off at alpha 64.
     */
    public static final Image transformImageDefault(Image src, int offsetX, int offsetY, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int flip, boolean hasAlpha, boolean smooth) {
        return transformImage(src, offsetX, offsetY, srcWidth, srcHeight, dstWidth, dstHeight, flip, hasAlpha, smooth, -1);
    }

    // Scales horizontally first (sw x sh -> dw x sh), then vertically (dw x sh -> dw x dh).
    private static int[] resample(int[] src, int sw, int sh, int dw, int dh, boolean smooth, boolean hasAlpha, boolean keepAlpha, boolean adaptiveEdges) {
        // Each output column x covers source columns lastEnd+1 through end = (x+1)*sw/dw - 1, and
        // the last output column always ends at sw-1. frac keeps the fractional part of
        // (x+1)*sw/dw in 256ths for blending the boundary pixel. Without smooth the pixel at end
        // is taken, so 10 to 4 picks columns 1, 4, 6 and 9. With smooth, spans of three or more,
        // or two starting on a whole pixel, are averaged, and other spans are interpolated between
        // end and the next pixel.
        if (dw == sw && dh == sh) {
            return src;
        }
        if (src == null) {
            return src;
        }
        int edge = 0;
        int edgeFirst = 0;
        int edgeLast = 0;
        int midW = dw;
        int midH = sh;
        int[] strip1;
        if (midW != sw || midH != sh) {
            // The edge threshold for clampAlpha is 15/32 of the smaller size over the larger, in
            // 256ths. Scaling 2 to 4 gives ratio 128 and edge 60, so blend weights within 60 of
            // either end snap to a whole pixel.
            if (adaptiveEdges) {
                int ratio = 256 * midW / sw;
                if (sw < midW) {
                    ratio = 256 * sw / midW;
                }
                edgeFirst = edge = 15 * ratio >> 5;
                edgeLast = edge;
            }
            strip1 = new int[midW * midH];
            for (int row = 0; row < midH; row++) {
                int lastEnd = -1;
                int lastCol = midW - 1;
                int frac = 0;
                for (int x = 0; x < midW; x++) {
                    int end;
                    if ((end = divide((x + 1) * sw, midW) - 1) < 0) {
                        end = 0;
                    }
                    if (x == lastCol) {
                        end = sw - 1;
                    }
                    if (end >= sw) {
                        end = sw - 1;
                    }
                    int span = end - lastEnd;
                    if (smooth) {
                        long sumR = 0L;
                        long sumG = 0L;
                        long sumB = 0L;
                        long sumA = 0L;
                        // Averaging branch. With alpha, each color is weighted by its pixel's
                        // alpha and divided by the alpha total, and alpha is averaged over the
                        // span, so transparent pixels add no color. The first and last pixels of
                        // the span are replaced by blends with their neighbours according to frac.
                        if (span > 1 && (span != 2 || frac <= 0)) {
                            for (int j = lastEnd + 1; j <= end; j++) {
                                int idx = sw * row + j;
                                int pixel = src[idx];
                                if (j == lastEnd + 1 && frac > 0) {
                                    int first = src[idx];
                                    if (j < sw - 1) {
                                        j++;
                                    }
                                    idx = sw * row + j;
                                    pixel = blendColors(first, src[idx], clampAlpha(256, edgeFirst), hasAlpha, keepAlpha);
                                    int weight = 1;
                                    if (hasAlpha) {
                                        weight = pixel >> 24 & 0xff;
                                        sumA += (long) weight;
                                    }
                                    sumR += (long) ((pixel >> 16 & 0xff) * weight);
                                    sumG += (long) ((pixel >> 8 & 0xff) * weight);
                                    sumB += (long) ((pixel & 0xff) * weight);
                                }
                                if (j == end) {
                                    int rem;
                                    frac = rem = divide(256 * (x + 1) * sw, midW) & 0xff;
                                    int last = src[idx];
                                    if (j < sw - 1) {
                                        j++;
                                    }
                                    pixel = blendColors(last, src[sw * row + j], clampAlpha(rem, edgeLast), hasAlpha, keepAlpha);
                                }
                                int weight = 1;
                                if (hasAlpha) {
                                    weight = pixel >> 24 & 0xff;
                                    sumA += (long) weight;
                                }
                                sumR += (long) ((pixel >> 16 & 0xff) * weight);
                                sumG += (long) ((pixel >> 8 & 0xff) * weight);
                                sumB += (long) ((pixel & 0xff) * weight);
                            }
                            if (span == 2 && !hasAlpha) {
                                if (hasAlpha) {
                                    sumA >>= 1;
                                }
                                sumR >>= 1;
                                sumG >>= 1;
                                sumB >>= 1;
                            } else if (span <= 0) {
                                sumA = 0L;
                            } else if (hasAlpha) {
                                if (sumA > 0L) {
                                    sumR /= sumA;
                                    sumG /= sumA;
                                    sumB /= sumA;
                                }
                                sumA /= (long) span;
                            } else {
                                sumR /= (long) span;
                                sumG /= (long) span;
                                sumB /= (long) span;
                            }
                            // keepAlpha keeps the averaged alpha. Otherwise alpha below 128
                            // becomes fully transparent and anything else becomes fully opaque.
                            if (keepAlpha) {
                                strip1[row * midW + x] = (int) (sumA << 24 | sumR << 16 | sumG << 8 | sumB);
                            } else if (sumA < 128L && hasAlpha) {
                                strip1[row * midW + x] = 0;
                            } else {
                                strip1[row * midW + x] = (int) (0xffffffffff000000L | sumR << 16 | sumG << 8 | sumB);
                            }
                        } else {
                            // Interpolation for upscaling, where rem is the fraction of
                            // (x+1)*sw/dw in 256ths. Scaling 2 to 4 gives pixel 0 alone at x=0,
                            // pixel 0 at x=1 (weight 0 toward pixel 1), a 128/256 blend of pixels
                            // 0 and 1 at x=2, and pixel 1 at x=3.
                            int rem;
                            frac = rem = divide(256 * (x + 1) * sw, midW) & 0xff;
                            int next = end;
                            int pixel = src[sw * row + next];
                            // An output that ends before source pixel 0 ends takes pixel 0 alone.
                            if (next < sw - 1 && (x + 1) * sw >= midW) {
                                next++;
                            }
                            strip1[row * midW + x] = blendColors(pixel, src[sw * row + next], clampAlpha(rem, edge), hasAlpha, keepAlpha);
                        }
                    } else {
                        strip1[row * midW + x] = src[row * sw + end];
                    }
                    lastEnd = end;
                }
            }
        } else {
            strip1 = src;
        }
        // When only the width changes, the horizontal result is final. Otherwise the same process
        // runs down each column of strip1, from sh rows to dh rows.
        if (dw == midW && dh == midH) {
            return strip1;
        }
        int[] strip2 = new int[dw * dh];
        // The edge threshold is recomputed from the height ratio for the vertical pass.
        if (adaptiveEdges) {
            int ratio = 256 * midH / dh;
            if (dh < midH) {
                ratio = 256 * dh / midH;
            }
            edgeFirst = edge = 15 * ratio >> 5;
            edgeLast = edge;
        }
        for (int col = 0; col < dw; col++) {
            int lastEnd = -1;
            int lastRow = dh - 1;
            int frac = 0;
            for (int y = 0; y < dh; y++) {
                int end;
                if ((end = divide((y + 1) * midH, dh) - 1) < 0) {
                    end = 0;
                }
                if (y == lastRow) {
                    end = midH - 1;
                }
                if (end >= midH) {
                    end = midH - 1;
                }
                int span = end - lastEnd;
                if (smooth) {
                    long sumR = 0L;
                    long sumG = 0L;
                    long sumB = 0L;
                    long sumA = 0L;
                    if (span > 1 && (span != 2 || frac <= 0)) {
                        for (int j = lastEnd + 1; j <= end; j++) {
                            int idx = midW * j + col;
                            int pixel = strip1[idx];
                            if (j == lastEnd + 1 && frac > 0) {
                                int first = strip1[idx];
                                if (j < midH - 1) {
                                    j++;
                                }
                                idx = midW * j + col;
                                pixel = blendColors(first, strip1[idx], clampAlpha(256, edgeFirst), hasAlpha, keepAlpha);
                                int weight = 1;
                                if (hasAlpha) {
                                    weight = pixel >> 24 & 0xff;
                                    sumA += (long) weight;
                                }
                                sumR += (long) ((pixel >> 16 & 0xff) * weight);
                                sumG += (long) ((pixel >> 8 & 0xff) * weight);
                                sumB += (long) ((pixel & 0xff) * weight);
                            }
                            if (j == end) {
                                int rem;
                                frac = rem = divide(256 * (y + 1) * midH, dh) & 0xff;
                                int last = strip1[idx];
                                if (j < midH - 1) {
                                    j++;
                                }
                                pixel = blendColors(last, strip1[midW * j + col], clampAlpha(rem, edgeLast), hasAlpha, keepAlpha);
                            }
                            int weight = 1;
                            if (hasAlpha) {
                                weight = pixel >> 24 & 0xff;
                                sumA += (long) weight;
                            }
                            sumR += (long) ((pixel >> 16 & 0xff) * weight);
                            sumG += (long) ((pixel >> 8 & 0xff) * weight);
                            sumB += (long) ((pixel & 0xff) * weight);
                        }
                        if (span == 2 && !hasAlpha) {
                            if (hasAlpha) {
                                sumA >>= 1;
                            }
                            sumR >>= 1;
                            sumG >>= 1;
                            sumB >>= 1;
                        } else if (span <= 0) {
                            sumA = 0L;
                        } else if (hasAlpha) {
                            if (sumA > 0L) {
                                sumR /= sumA;
                                sumG /= sumA;
                                sumB /= sumA;
                            }
                            sumA /= (long) span;
                        } else {
                            sumR /= (long) span;
                            sumG /= (long) span;
                            sumB /= (long) span;
                        }
                        if (keepAlpha) {
                            strip2[y * dw + col] = (int) (sumA << 24 | sumR << 16 | sumG << 8 | sumB);
                        } else if (sumA < 128L && hasAlpha) {
                            strip2[y * dw + col] = 0;
                        } else {
                            strip2[y * dw + col] = (int) (0xffffffffff000000L | sumR << 16 | sumG << 8 | sumB);
                        }
                    } else {
                        int rem;
                        frac = rem = divide(256 * (y + 1) * midH, dh) & 0xff;
                        int next = end;
                        int pixel = strip1[midW * next + col];
                        if (next < midH - 1 && (y + 1) * midH >= dh) {
                            next++;
                        }
                        strip2[y * dw + col] = blendColors(pixel, strip1[midW * next + col], clampAlpha(rem, edge), hasAlpha, keepAlpha);
                    }
                } else {
                    strip2[y * dw + col] = strip1[end * midW + col];
                }
                lastEnd = end;
            }
        }
        return strip2;
    }

    /**
     * Always turns on the adaptive edge snapping in resample.
     */
    private static int[] resampleDefault(int[] src, int sw, int sh, int dw, int dh, boolean smooth, boolean hasAlpha, boolean keepAlpha) {
        return resample(src, sw, sh, dw, dh, smooth, hasAlpha, keepAlpha, true);
    }

    /**
     * Snaps a blend weight to 0 when it is at most threshold and to 256 when it is within
     * threshold of 256. With threshold 60, 50 gives 0, 200 gives 256 and 128 stays 128.
     */
    private static int clampAlpha(int value, int threshold) {
        if (value <= threshold) {
            return 0;
        }
        return value >= 256 - threshold ? 256 : value;
    }

    // Splits text into lines no wider than limit; a null font is allowed only when wrap is false.
    public static String[] wrapText(String str, TextFont font, int limit, boolean wrap, boolean removeTrailing, boolean ignoreHash) {
        // Each character adds its font width, or 5 when wrapping is off, to both the line and the
        // current word. A space, an '@', or a '.' not followed by another '.' marks a break point
        // after itself, and an '@' also stops '.' from breaking for the rest of that line. When
        // the line passes limit, it is cut at the last break point and the current word starts the
        // next line.
        if (str == null) {
            return null;
        }
        if (str.length() <= 0) {
            return new String[]{""};
        }
        int length = str.length();
        // There can be no more lines than characters, plus the one that the flush pass adds.
        String[] lines = new String[length + 1];
        int wordWidth = 0;
        int lineWidth = 0;
        int lineChars = 0;
        int lineCount = 0;
        int lineStart = 0;
        int breakPos = 0;
        int nextLineStart = 0;
        boolean wrapping = wrap;
        boolean breakAtDot = true;
        // One extra pass past the end treats the text as ending in a line break, which flushes the
        // last line. With 5-pixel characters and limit 12, the space in ab cd takes the width to
        // 15, so ab is cut (ab with its space when removeTrailing is false), and cd is flushed at
        // the end.
        for (int i = 0; i < length + 1; i++) {
            char cc;
            if (i >= length) {
                cc = '\n';
            } else {
                cc = str.charAt(i);
            }
            char original = cc;
            int charW;
            if (wrapping) {
                charW = font.charWidth(cc);
            } else {
                charW = 5;
            }
            if (cc != '\n' && cc != '\r') {
                lineWidth += charW;
                wordWidth += charW;
            }
            switch (original) {
                case '\n':
                case '\r':
                    // A line break restores width wrapping that '#' turned off, and sets lineWidth
                    // past limit so the check below ends the line here.
                    wrapping = wrap;
                    breakPos = i;
                    lineWidth = limit + 1;
                    wordWidth = 0;
                    if (i < length) {
                        char next;
                        // a CR LF or LF CR pair counts as a single line break
                        if (++i < length && ((next = str.charAt(i)) == '\n' || next == '\r') && next != cc) {
                            i++;
                        }
                        nextLineStart = i;
                        // i is left one before nextLineStart so the loop increment lands on the
                        // first character of the next line, and lineChars below comes out as 0.
                        i--;
                    } else {
                        nextLineStart = length;
                    }
                    cc = '\n';
                    break;
                case '.':
                    if (!breakAtDot || i + 1 < length && original == str.charAt(i + 1)) {
                        break;
                    }
                    // falls through
                case '@':
                    if (original == '@') {
                        breakAtDot = false;
                    }
                    // falls through
                case ' ':
                    breakPos = i + 1;
                    wordWidth = 0;
                    break;
                case '#':
                    // With ignoreHash, a '#' turns off width wrapping until the next line break,
                    // so the rest of that line is cut only at line breaks.
                    if (ignoreHash) {
                        wrapping = false;
                    }
                    break;
                default:
                    break;
            }
            if ((lineWidth > limit && wrapping) || cc == '\n') {
                if (breakPos == lineStart && lineChars > 0) {
                    // no break point on this line: cut inside the word
                    breakPos = lineStart + lineChars;
                    wordWidth = 0;
                    // The part of the word already read moves to the next line, so its width is
                    // measured again to start that line's width.
                    if (i < length && i + 1 > breakPos) {
                        wordWidth = font.stringWidth(str.substring(breakPos, i + 1));
                    }
                }
                if (breakPos > lineStart) {
                    lines[lineCount] = str.substring(lineStart, breakPos);
                } else {
                    lines[lineCount] = "";
                }
                lineStart = breakPos;
                // When the cut fell on a line break, the next line starts after the break
                // characters rather than at them.
                if (breakPos < nextLineStart) {
                    lineStart = nextLineStart;
                }
                breakPos = lineStart;
                lineWidth = wordWidth;
                lineChars = i - breakPos + 1;
                if (removeTrailing && lines[lineCount] != null && lines[lineCount].length() > 0) {
                    while (lines[lineCount].length() > 0 && lines[lineCount].charAt(lines[lineCount].length() - 1) == ' ') {
                        lines[lineCount] = lines[lineCount].substring(0, lines[lineCount].length() - 1);
                    }
                }
                // breakAtDot is reset so an '@' affects only its own line.
                breakAtDot = true;
                lineCount++;
            } else {
                lineChars++;
            }
        }
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        return result;
    }

    /**
     * Wraps at limit with trailing spaces removed and '#' treated as an ordinary character.
     */
    public final String[] wrapTextDefault(String str, TextFont font, int limit, boolean wrap) {
        return wrapText(str, font, limit, wrap, true, false);
    }

    // Draws a translucent test pattern once to find out whether the device blends alpha.
    private static boolean supportsAlpha() {
        // Draws 2 by 2 white pixels at alpha 0x80 over black and reads one back. A blue value from
        // 17 to 223 means the two were blended, and the display must also report more than two
        // alpha levels. The result is cached in alphaSupportState so the test runs once, and an
        // exception from the display query counts as no support.
        if (alphaSupportState == 0) {
            int[] pixels = new int[4];
            for (int i = 0; i < pixels.length; ++i) {
                pixels[i] = 0x80FFFFFF;
            }
            Image asInput = Image.createRGBImage(pixels, 2, 2, true);
            Image asOutput = Image.createImage(2, 2);
            Graphics g = asOutput.getGraphics();
            g.setClip(0, 0, 2, 2);
            g.setColor(0);
            g.fillRect(0, 0, 2, 2);
            g.drawImage(asInput, 0, 0, Graphics.TOP | Graphics.LEFT);
            pixels = new int[4];
            asOutput.getRGB(pixels, 0, 2, 0, 0, 2, 2);
            try {
                if (!((pixels[0] & 0xFF) <= 16) && !((pixels[0] & 0xFF) >= 224) && Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
                    alphaSupportState = 1;
                } else {
                    alphaSupportState = -1;
                }
            } catch (Exception ex) {
                alphaSupportState = -1;
            }
        }
        return alphaSupportState > 0;
    }

    /**
     * Adds rFactor, gFactor and bFactor percent of each channel to itself, clamped to 0..255, in
     * place. Red 200 becomes 100 with rFactor -50 and 255 with rFactor 50. Pixels with alpha 0
     * keep their channels unchanged.
     */
    private static int[] adjustColors(int[] pixels, int rFactor, int gFactor, int bFactor) {
        int length = pixels.length;
        while (length-- > 0) {
            int px = pixels[length];
            int a = px & 0xFF000000;
            int r = (px & 0xFF0000) >> 16;
            if (r < 0) {
                r += 256;
            }
            int g = (px & 0xFF00) >> 8;
            if (g < 0) {
                g += 256;
            }
            int b = px & 0xFF;
            if (b < 0) {
                b += 256;
            }
            int dr = rFactor * r / 100;
            int dg = gFactor * g / 100;
            int db = bFactor * b / 100;
            if (a != 0) {
                if ((r += dr) > 255) {
                    r = 255;
                }
                if (r < 0) {
                    r = 0;
                }
                if ((g += dg) > 255) {
                    g = 255;
                }
                if (g < 0) {
                    g = 0;
                }
                if ((b += db) > 255) {
                    b = 255;
                }
                if (b < 0) {
                    b = 0;
                }
            }
            // Addition joins the fields like OR here, since alpha, red, green and blue occupy
            // separate bytes.
            pixels[length] = a + (r << 16) + (g << 8) + b;
        }
        return pixels;
    }

    /**
     * Decodes little-endian UTF-16, where each pair gives the low byte and then the high byte, so
     * 41 00 is A. A leading FF FE byte-order mark is skipped, decoding stops at the first 00 00
     * pair, and a leading pair of characters _ and & is removed from the result.
     */
    private static String decodeUtf16(byte[] bytes) {
        int count = 0;
        int start = 0;
        if (bytes.length >= 2 && bytes[0] == -1 && bytes[1] == -2) {
            start = 2;
        }
        // Counts whole two-byte units up to the first zero unit. An odd final byte is left out.
        for (int i = start; i + 1 < bytes.length && (bytes[i] != 0 || bytes[i + 1] != 0); i += 2) {
            ++count;
        }
        char[] chars = new char[count];
        int pos = start;
        for (int i = 0; i < count; ++i) {
            int lo = bytes[pos];
            if (lo < 0) {
                lo += 256;
            }
            pos++;
            int hi = bytes[pos];
            if (hi < 0) {
                hi += 256;
            }
            pos++;
            chars[i] = (char) (hi * 256 + lo);
        }
        String out = new String(chars);
        if (out.length() >= 2 && out.charAt(0) == '_' && out.charAt(1) == '&') {
            out = out.substring(2, out.length());
        }
        return out;
    }

    /**
     * Direction from the first point to the second in whole degrees 0..359, counterclockwise on
     * screen. Equal points give -1, since -1>>3 stays -1. sinTable must be built first by
     * initSinTable.
     */
    public static final int computeAngle(int x1, int y1, int x2, int y2) {
        int[] dir = computeDirection(x1, y1, x2, y2);
        int angle = dir[0];
        return angle >> 3;
    }

    /**
     * After this call, the static loaders that use instance throw until createInstance runs again.
     */
    public static final void releaseInstance() {
        instance = null;
    }

    /**
     * The static loaders read resources through this object, so it must exist before loadImage or
     * initSinTable runs.
     */
    public static final void createInstance() {
        instance = new ImageTools();
    }

    /**
     * Linear blend from c1 toward c2 by alpha/256 for each channel, alpha included: 0 returns c1
     * and 256 returns c2. The step is rounded toward c1, so red 0 to 255 at alpha 128 gives
     * 255*128>>8 = 127. Without keepAlpha, a blended alpha below 128 gives a transparent pixel
     * when hasAlpha is set, and any other result is made opaque.
     */
    private static int blendColors(int c1, int c2, int alpha, boolean hasAlpha, boolean keepAlpha) {
        if (c1 == c2) {
            return c1;
        }
        if (alpha == 256) {
            return c2;
        }
        if (alpha == 0) {
            return c1;
        }
        int a1 = c1 >> 24 & 0xff;
        int r1 = c1 >> 16 & 0xff;
        int g1 = c1 >> 8 & 0xff;
        int b1 = c1 & 0xff;
        int a2 = c2 >> 24 & 0xff;
        int r2 = c2 >> 16 & 0xff;
        int g2 = c2 >> 8 & 0xff;
        int b2 = c2 & 0xff;
        int da = a2 - a1;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int ma = da * alpha;
        int mr = dr * alpha;
        int mg = dg * alpha;
        int mb = db * alpha;
        ma = ma < 0 ? a1 - (-ma >> 8) : a1 + (ma >> 8);
        mr = mr < 0 ? r1 - (-mr >> 8) : r1 + (mr >> 8);
        mg = mg < 0 ? g1 - (-mg >> 8) : g1 + (mg >> 8);
        mb = mb < 0 ? b1 - (-mb >> 8) : b1 + (mb >> 8);
        if (ma < 0) {
            ma = 0;
        }
        if (ma > 255) {
            ma = 255;
        }
        if (mr < 0) {
            mr = 0;
        }
        if (mr > 255) {
            mr = 255;
        }
        if (mg < 0) {
            mg = 0;
        }
        if (mg > 255) {
            mg = 255;
        }
        if (mb < 0) {
            mb = 0;
        }
        if (mb > 255) {
            mb = 255;
        }
        if (keepAlpha) {
            return ma << 24 | mr << 16 | mg << 8 | mb;
        }
        if (ma < 128 && hasAlpha) {
            return 0;
        }
        return 0xFF000000 | mr << 16 | mg << 8 | mb;
    }

    /**
     * Draws text clipped to the intersection of (x, y, width, height) with the current clip, then
     * restores the old clip. Text that fits within the width minus 2 is drawn as is. Otherwise it
     * is either cut before the first character at which the running width reaches the width minus
     * the width of the '...' suffix, with the suffix appended, or, when scroll is true, drawn as a
     * marquee at x - scrollOffset.
     */
    public static final void drawTruncatedText(Graphics g, TextFont font, String text, int x, int y, int width, int height,
            boolean scroll, int textX, int textY, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int startX = x;
        int startY = y;
        int drawW = width;
        int drawH = height;
        if (startX < clipX) {
            drawW -= clipX - startX;
            startX = clipX;
        }
        if (startY < clipY) {
            drawH -= clipY - startY;
            startY = clipY;
        }
        if (startX + drawW > clipX + clipW) {
            drawW = clipX + clipW - startX;
        }
        if (startY + drawH > clipY + clipH) {
            drawH = clipY + clipH - startY;
        }
        g.setClip(startX, startY, drawW, drawH);
        String suffix = "...";
        int textW = font.stringWidth(text) - font.spacing;
        int suffixW = font.stringWidth(suffix) - font.spacing;
        // The marquee step is three quarters of the width of 'A', and at least 1, so an 8-pixel A
        // moves the text 6 pixels per call.
        int step = font.charWidth('A') * 6 >> 3;
        if (step < 1) {
            step = 1;
        }
        if (textW <= drawW - 2) {
            font.draw(g, text, textX, textY, anchor);
        } else if (!scroll) {
            String truncated = null;
            int curW = 0;
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                curW += font.charWidth(c);
                if (curW >= drawW - suffixW) {
                    truncated = new StringBuffer().append(text.substring(0, i)).append(suffix).toString();
                    break;
                }
            }
            if (truncated == null) {
                truncated = text;
            }
            font.draw(g, truncated, textX, textY, anchor);
        } else {
            // marquee: shift left each call and restart from the right edge
            font.draw(g, text, x - scrollOffset, textY, Graphics.TOP | Graphics.LEFT);
            scrollOffset += step;
            // Once the text has moved its full width off the left, the offset becomes -drawW so
            // the text re-enters from the right edge of the drawing area. The marquee draws
            // top-left at x and does not use textX or anchor.
            if (scrollOffset >= textW) {
                scrollOffset = -drawW;
                ++scrollPage;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Encodes the settings fields into data in the layout that loadSettings reads, with booleans
     * as 0 or 1, and returns the same array. The legacy layout leaves bytes 0, 4, 6, 8, 9, 11, 12
     * and 15 untouched. Values are cast to byte, so a number above 127 is stored negative.
     */
    private static final byte[] saveSettings(byte[] data) {
        if (!GameEngine.legacyFormat) {
            data[0] = (byte) settingG;
            if (settingF > 0) {
                data[4] = (byte) settingF;
            }
            data[8] = (byte) modeFlag;
            data[9] = (byte) settingH;
            data[11] = GameEngine.difficulty;
            data[12] = GameEngine.currentLevel;
            data[15] = (byte) GameEngine.extraSetting;
        }
        data[1] = 0;
        if (GameEngine.musicOn) {
            data[1] = 1;
        }
        data[2] = 0;
        if (enabled) {
            data[2] = 1;
        }
        data[5] = GameEngine.hintLevel;
        if (!GameEngine.legacyFormat) {
            data[6] = 0;
            if (settingI) {
                data[6] = 1;
            }
        }
        data[10] = 0;
        if (GameEngine.fastMode) {
            data[10] = 1;
        }
        data[13] = (byte) AudioManager.musicVolume;
        data[14] = 0;
        if (GameEngine.hintsOn) {
            data[14] = 1;
        }
        return data;
    }

}

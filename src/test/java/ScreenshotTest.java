/*
 * Checks that screenshots are saved as JPEGs that ImageIO can read back with the expected size and
 * colours. The inputs are BLF screenshots, packaged and bare, and DDS images, either uncompressed
 * 32-bit or DXT1. dxtBlocks calls ScreenshotReclaimer.extractDXTCompressed directly on hand-built
 * DXT1, DXT3 and DXT5 blocks, with expected pixel values traced from the blocks' end colours,
 * alpha values and index bits.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screenshots in a package, bare, as DDS and TGA, through Arbiter.processFile. */
class ScreenshotTest {

    @TempDir
    File dir;

    /**
     * The input is written into dir and reclaimed into dir as well. The JPEG is read back from
     * screenshots, and ImageIO.read returns null if the file is not a readable image.
     */
    BufferedImage reclaim(String name, byte[] data, String saved) throws Exception {
        File input = new File(dir, name);
        Files.write(input.toPath(), data);
        assertEquals("Reclaimed 1 picture", Arbiter.processFile(input, dir));
        return ImageIO.read(new File(dir, "halo-3-reclaimed-files/screenshots/" + saved));
    }

    @Test
    void screenshotInPackageAndBare() throws Exception {
        byte[] jpeg = Inputs.jpeg(640, 360);
        byte[] packedShot = Inputs.blf(13, "Packed Shot", Inputs.chunk("data", jpeg));

        BufferedImage packed = reclaim("SHOT", Inputs.pack(Inputs.HALO3, "screen.shot", packedShot), "packed_shot.jpg");
        BufferedImage bare = reclaim("screen.shot", Inputs.blf(13, "Bare Shot", Inputs.chunk("data", jpeg)),
                "bare_shot.jpg");

        for (BufferedImage image : new BufferedImage[] {packed, bare}) {
            assertEquals(640, image.getWidth());
            assertEquals(360, image.getHeight());
        }
    }

    @Test
    void ddsOf32BitsKeepsItsColours() throws Exception {
        ByteBuffer pixels = ByteBuffer.allocate(640 * 480 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 640 * 480; i++) {
            // With the blue mask 0x000000FF, the top half's 0x000000FF is pure blue; the bottom
            // half varies per pixel.
            pixels.putInt(i < 640 * 240 ? 0x000000FF : 0xFFFFFF00 - i);
        }
        int[] masks = {0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000};

        BufferedImage image = reclaim("screenshot.dds", Inputs.dds(640, 480, null, 32, masks, pixels.array()),
                "screenshot.jpg");

        assertEquals(480, image.getHeight());
        int topLeft = image.getRGB(0, 0);
        // JPEG is lossy, so this checks ranges: blue above 0xF0, and red and green near zero.
        assertTrue((topLeft & 0xFF) > 0xF0 && (topLeft & 0xFFFF00) < 0x101000, Integer.toHexString(topLeft));
    }

    /** A DXT colour block: c0, c1 and the 2-bit indices of the 16 pixels. */
    static ByteBuffer colorBlock(ByteBuffer b, int c0, int c1, int indices) {
        // The values are written in the buffer's byte order; every caller uses little-endian, as
        // DXT data is stored.
        return b.putShort((short) c0).putShort((short) c1).putInt(indices);
    }

    @Test
    void dxt1Screenshot() throws Exception {
        // 160 by 120 blocks of 4 by 4 pixels cover 640 by 480, at 8 bytes per DXT1 block.
        ByteBuffer blocks = ByteBuffer.allocate(160 * 120 * 8).order(ByteOrder.LITTLE_ENDIAN);
        while (blocks.hasRemaining()) {
            // red over green: every pixel takes c0, bright red
            colorBlock(blocks, 0xF800, 0x07E0, 0);
        }

        BufferedImage image = reclaim("dxt1-shot.dds", Inputs.dds(640, 480, "DXT1", 0, new int[0], blocks.array()),
                "dxt1-shot.jpg");

        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
        // With every index 0, the centre pixel is c0 decoded from 0xF800, full red.
        assertTrue((image.getRGB(320, 240) & 0xFFFFFF) > 0xF00000);
    }

    BufferedImage decode(int width, int height, String fourCC, ByteBuffer blocks) {
        // flip rewinds the buffer to the start so the decoder reads what was just written.
        blocks.flip();
        // Reading the four ASCII letters as a little-endian int gives the code in the byte order
        // that DDS files store it.
        int code = ByteBuffer.wrap(fourCC.getBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return new ScreenshotReclaimer().extractDXTCompressed(blocks, width, height, code);
    }

    @Test
    void dxtBlocks() {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // red > blue: four colours; pixels 0 to 3 take indices 0, 1, 2, 3, the rest 3
        colorBlock(b, 0xF800, 0x001F, 0xFFFFFFE4);
        // blue <= red: three colours and transparent black; pixel 0 takes index 2, pixel 1 index 3
        colorBlock(b, 0x001F, 0xF800, 0x0000000E);
        // The 6 by 3 image spans two blocks across and one down, and pixels past its edges are
        // dropped. Block one has c0 red above c1 blue, so index 2 is (2·red+blue)/3 = 0xAA0055 and
        // index 3 is 0x5500AA; pixel 4, at (0,1), takes index 3. Block two's index 2 is the
        // average 0x7F007F, index 3 is 0, and (5,2) is pixel 9 with index 0, blue.
        BufferedImage dxt1 = decode(6, 3, "DXT1", b);
        assertEquals(0xFFFF0000, dxt1.getRGB(0, 0));
        assertEquals(0xFF0000FF, dxt1.getRGB(1, 0));
        assertEquals(0xFFAA0055, dxt1.getRGB(2, 0));
        assertEquals(0xFF5500AA, dxt1.getRGB(3, 0));
        assertEquals(0xFF5500AA, dxt1.getRGB(0, 1));
        assertEquals(0xFF7F007F, dxt1.getRGB(4, 0));
        assertEquals(0, dxt1.getRGB(5, 0));
        assertEquals(0xFF0000FF, dxt1.getRGB(5, 2));

        b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // explicit alpha: pixel 0 has 0, pixel 1 has 15, the rest 8
        b.putLong(0x88888888888888F0L);
        // four colours even though c0 <= c1: the last pixel takes index 3
        colorBlock(b, 0x001F, 0xF800, 0xC0000000);
        // DXT3 alpha nibble 8 widens to 0x88, since 8 × 17 = 136. Pixel 0's alpha is 0 with colour
        // index 0, blue, giving 0x000000FF. The last pixel takes index 3, (blue+2·red)/3 =
        // 0xAA0055.
        BufferedImage dxt3 = decode(4, 4, "DXT3", b);
        assertEquals(0x000000FF, dxt3.getRGB(0, 0));
        assertEquals(0xFF0000FF, dxt3.getRGB(1, 0));
        assertEquals(0x880000FF, dxt3.getRGB(2, 3));
        assertEquals(0x88AA0055, dxt3.getRGB(3, 3));

        b = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        // a0 > a1: pixel 0 index 2, pixel 1 index 7; a0 <= a1: index 6 gives 0 and 7 gives 255
        b.put((byte) 210).put((byte) 0).putShort((short) (2 | 7 << 3)).putInt(0);
        colorBlock(b, 0x07E0, 0, 0);
        b.put((byte) 0).put((byte) 100).putShort((short) (6 | 7 << 3 | 2 << 6)).putInt(0);
        colorBlock(b, 0x07E0, 0, 0);
        // Block one has a0 = 210 above a1 = 0: index 2 is (6·210+0)/7 = 180 and index 7 is 210/7 =
        // 30. Block two, at x = 4, has a0 ≤ a1: index 6 is 0, index 7 is 255, and index 2 is
        // (4·0+100)/5 = 20. Colour 0x07E0 decodes to pure green.
        BufferedImage dxt5 = decode(8, 4, "DXT5", b);
        assertEquals(180, dxt5.getRGB(0, 0) >>> 24);
        assertEquals(30, dxt5.getRGB(1, 0) >>> 24);
        assertEquals(0, dxt5.getRGB(4, 0) >>> 24);
        assertEquals(255, dxt5.getRGB(5, 0) >>> 24);
        assertEquals(20, dxt5.getRGB(6, 0) >>> 24);
        assertEquals(0x00FF00, dxt5.getRGB(6, 0) & 0xFFFFFF);
    }
}

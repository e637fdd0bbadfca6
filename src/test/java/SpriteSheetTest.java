/*
 * Loads one packed sprite file with different flag values in SpriteSheet's first argument and
 * checks frame sizes, sheet offsets, flipped pixels and palette colours. Each pixel is read back
 * as ARGB from the decoded frame images.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Decoding of packed sprite files. test-sprite.hex is an 8x6 sheet that stores mirrored and upside-down
 * checksums: a 3x2 frame at (1, 1), red at its top left and blue elsewhere; an empty frame; a 2x1 frame
 * at (0, 0) whose left pixel is palette index 0.
 */
public class SpriteSheetTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameRunner.start();
    }

    static int pixel(SpriteSheet sheet, int frame, int x, int y) {
        int[] argb = new int[1];
        sheet.frames[frame].getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    @Test
    public void framesAndOffsets() {
        SpriteSheet sheet = new SpriteSheet(0, "/test-sprite.hex");
        assertEquals(8, sheet.width);
        assertEquals(6, sheet.height);
        assertEquals(3, sheet.frames.length);
        // The empty frame decodes to null rather than to an image.
        assertNull(sheet.frames[1]);
        assertEquals(3, sheet.frames[0].getWidth());
        assertEquals(2, sheet.frames[0].getHeight());
        assertEquals(1, sheet.xOffsets[0]);
        assertEquals(1, sheet.yOffsets[0]);
        assertEquals(0xFFFF0000, pixel(sheet, 0, 0, 0));
        assertEquals(0xFF0000FF, pixel(sheet, 0, 1, 0));
        // With flag 0, palette index 0 is fully transparent; with 64 the same pixel is opaque
        // black.
        assertEquals(0, pixel(sheet, 2, 0, 0) >>> 24);
        assertEquals(0xFF000000, pixel(new SpriteSheet(64, "/test-sprite.hex"), 2, 0, 0));
    }

    @Test
    public void mirroredAndUpsideDownLoads() {
        SpriteSheet mirrored = new SpriteSheet(32, "/test-sprite.hex");
        assertEquals(0xFFFF0000, pixel(mirrored, 0, 2, 0));
        // Mirroring moves the frame's x offset from 1 to 8 − 1 − 3 = 4, and its red pixel from x 0
        // to 3 − 1 − 0 = 2.
        assertEquals(4, mirrored.xOffsets[0]);
        assertEquals(1, mirrored.yOffsets[0]);

        SpriteSheet upsideDown = new SpriteSheet(1024, "/test-sprite.hex");
        assertEquals(0xFFFF0000, pixel(upsideDown, 0, 0, 1));
        assertEquals(1, upsideDown.xOffsets[0]);
        // Flipping upside down moves the y offset from 1 to 6 − 1 − 2 = 3, and the red pixel from
        // row 0 to row 1.
        assertEquals(3, upsideDown.yOffsets[0]);

        SpriteSheet both = new SpriteSheet(32 | 1024, "/test-sprite.hex");
        assertEquals(0xFFFF0000, pixel(both, 0, 2, 1));
        // With both flips, (0, 0) shows the original (2, 1), which is blue.
        assertEquals(0xFF0000FF, pixel(both, 0, 0, 0));
    }

    @Test
    public void paletteModes() {
        // Each flag gives the same top-left pixel a different colour; the font and a cached sheet
        // loaded with 512 are checked the same way.
        assertEquals(0xFF252525, pixel(new SpriteSheet(256, "/test-sprite.hex"), 0, 0, 0));
        assertEquals(0xFF376637, pixel(new SpriteSheet(2048, "/test-sprite.hex"), 0, 0, 0));
        assertEquals(0xFFFF5200, pixel(new SpriteSheet(16, "/test-sprite.hex"), 0, 0, 0));
        assertEquals(0xFF00A0FF, pixel(GameMidlet.font, 0, 0, 0));
        assertEquals(0xFFB0B0B0, pixel(SpriteSheet.loadCached("/k13.hex", 512), 0, 0, 0));
    }
}

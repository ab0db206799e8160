/*
 * Tests the colour conversion and the pyramid on plain arrays. They check that every colour on a
 * step-3 grid survives the round trip within one level and that greys sit on the origins. They
 * also check that black trim and each EXIF orientation behave as ColorConverter describes, and
 * that rebuilding a band with unit gains returns it while a detail gain leaves flat areas flat.
 */
package app.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Random;

public class ImagingRulesTest {

    private static float[][][] luv(int height, int width) {
        return ArrayFileUtils.newFloat3D(3, height, width);
    }

    @Test
    public void everyColourComesBackWithinOneLevelAndGreysSitOnTheOrigins() {
        // 86 values per channel at steps of 3 cover 0 to 255. Pixel i has red i / 7396 (86
        // squared), green i / 86 % 86 and blue i % 86, each times 3.
        int[] pix = new int[86 * 86 * 86];
        for (int i = 0; i < pix.length; i++) {
            pix[i] = 0xff000000 | (i / 7396 * 3) << 16 | (i / 86 % 86 * 3) << 8 | i % 86 * 3;
        }
        // The image is laid out 86 wide and 7396 tall, so index i maps to row i / 86 and column i
        // % 86.
        float[][][] luv = luv(86 * 86, 86);
        ColorConverter.argbImageToLuv(pix, luv, 0);
        int[] back = new int[pix.length];
        ColorConverter.luvImageToArgb(back, luv, 1);
        for (int i = 0; i < pix.length; i++) {
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals(pix[i] >> shift & 0xff, back[i] >> shift & 0xff, 1);
            }
            for (int band = 0; band < 3; band++) {
                float value = luv[band][i / 86][i % 86];
                assertTrue(value >= 0f && value <= 1f);
            }
        }
        for (int grey = 0; grey < 86; grey++) {
            // A grey has equal indices on all three axes, so i = g * 7483 = g * 87 * 86 + g, which
            // puts it at row g * 87 and column g.
            assertEquals(0.34187f, luv[1][grey * 87][grey], 0f);
            assertEquals(0.506734f, luv[2][grey * 87][grey], 0f);
        }
    }

    @Test
    public void blackTrimCountsTheDarkestLevelsAsBlack() {
        int[] pix = {0xff323232, 0xff969696, 0xffffffff, 0xff7c7c7c};
        float[][][] trimmed = luv(1, 4), plain = luv(1, 4);
        ColorConverter.argbImageToLuv(pix, trimmed, 50);
        ColorConverter.argbImageToLuv(pix, plain, 0);
        // Level 50 (0x32) sits at the trim and becomes black, while 255 stays white.
        assertEquals(0f, trimmed[0][0][0], 0f);
        assertEquals(1f, trimmed[0][0][2], 1e-6f);
        // (150 - 50) * 255 / 205 is level 124.
        assertEquals(plain[0][0][3], trimmed[0][0][1], 0.002f);
    }

    @Test
    public void eachExifOrientationComesOutUpright() {
        // Where the source's pixels (0, 0) and (1, 0) land in a 3 x 2 image, for orientations 1 to 8.
        int[][] expected = {{0, 0, 1, 0}, {2, 0, 1, 0}, {2, 1, 1, 1}, {0, 1, 1, 1},
                            {0, 0, 0, 1}, {1, 0, 1, 1}, {1, 2, 1, 1}, {0, 2, 0, 1}};
        // Red is at source (0, 0) and blue at (1, 0) of a 3 x 2 image, and the rest is grey.
        int[] pix = {0xffff0000, 0xff0000ff, 0xff808080, 0xff808080, 0xff808080, 0xff808080};
        float[][][] luv = luv(2, 3);
        ColorConverter.argbImageToLuv(pix, luv, 0);
        for (int orientation = 1; orientation <= 8; orientation++) {
            int[] out = new int[6];
            ColorConverter.luvImageToArgb(out, luv, orientation);
            // The output width swaps for orientations 5 to 8, matching the layout luvImageToArgb
            // uses.
            int width = orientation > 4 ? 2 : 3;
            int[] at = expected[orientation - 1];
            assertEquals("orientation " + orientation, 0xffff0000, out[at[1] * width + at[0]]);
            assertEquals("orientation " + orientation, 0xff0000ff, out[at[3] * width + at[2]]);
        }
    }

    @Test
    public void pyramidGivesTheBandBackAndKeepsFlatAreasFlat() {
        Random random = new Random(7);
        for (PolyphaseFilter filter : new PolyphaseFilter[] {PolyphaseFilter.createGaussian(), PolyphaseFilter.createSinc()}) {
            // A 45 x 37 size gives odd sides at several levels, which exercises the round-up in
            // reduce and the size matching in expand.
            float[][][] noisy = luv(45, 37), flat = luv(45, 37);
            for (int y = 0; y < 45; y++) {
                for (int x = 0; x < 37; x++) {
                    noisy[1][y][x] = random.nextFloat();
                    flat[1][y][x] = 0.5f;
                }
            }
            float[][] original = new float[45][];
            for (int y = 0; y < 45; y++) {
                original[y] = noisy[1][y].clone();
            }
            WaveletPyramid pyramid = new WaveletPyramid(noisy, filter);
            pyramid.decomposeChannel(1);
            assertTrue(pyramid.details.size() > 0);
            // With unit gains, reconstruct must undo the decomposition to float precision.
            pyramid.applyTone(1f, 1f);
            pyramid.reconstruct();
            for (int y = 0; y < 45; y++) {
                for (int x = 0; x < 37; x++) {
                    assertEquals(original[y][x], noisy[1][y][x], 1e-5f);
                }
            }

            pyramid = new WaveletPyramid(flat, filter);
            pyramid.decomposeChannel(1);
            // A detail gain of 0.2 would change any nonzero detail, so an unchanged flat band
            // shows that its details are zero.
            pyramid.applyTone(0.2f, 1f);
            pyramid.reconstruct();
            for (float[] row : flat[1]) {
                for (float value : row) {
                    assertEquals(0.5f, value, 1e-5f);
                }
            }
        }
    }
}

/*
 * Turns packed ARGB pixels into three float planes of scaled CIE L*u*v* and back, applying an EXIF
 * orientation on the way out. Going forward, each 8-bit channel is black-trimmed and linearised
 * through a 256-entry table, mixed to XYZ by TO_XYZ, then measured against the white that the same
 * matrix gives. Going back, each step is reversed with TO_RGB and toByte. Both directions share
 * the scale and origin constants, so changing one side alone breaks the round trip.
 */
package app.imaging;

/**
 * Converts ARGB pixels to CIE L*u*v* bands scaled into 0..1 and back. L is L* / 100. u and v are
 * u* and v* (sRGB, D65 white) times SCALE, offset so that every grey lands on (U_ORIGIN, V_ORIGIN).
 */
public class ColorConverter {
    static final double U_ORIGIN = 0.34187, V_ORIGIN = 0.506734;
    // The sRGB gamut spans u* -83..175 and v* -134..107, so this keeps u and v within 0..1.
    static final double SCALE = 0.00376;

    // sRGB to XYZ; each row sums to the D65 white point, so a grey has exactly the white's u', v'.
    static final double[][] TO_XYZ = {
        {0.4124564, 0.3575761, 0.1804375},
        {0.2126729, 0.7151522, 0.0721750},
        {0.0193339, 0.1191920, 0.9503041}};
    static final double[][] TO_RGB = {
        {3.2404542, -1.5371385, -0.4985314},
        {-0.9692660, 1.8760108, 0.0415560},
        {0.0556434, -0.2040259, 1.0572252}};
    /**
     * Each sum is one XYZ component of linear (1, 1, 1), the white that every L*u*v* value is
     * measured against. WHITE_Y comes to 1.0000001.
     */
    static final double WHITE_X = TO_XYZ[0][0] + TO_XYZ[0][1] + TO_XYZ[0][2];
    static final double WHITE_Y = TO_XYZ[1][0] + TO_XYZ[1][1] + TO_XYZ[1][2];
    static final double WHITE_Z = TO_XYZ[2][0] + TO_XYZ[2][1] + TO_XYZ[2][2];
    static final double WHITE_U = 4.0 * WHITE_X / (WHITE_X + 15.0 * WHITE_Y + 3.0 * WHITE_Z);
    static final double WHITE_V = 9.0 * WHITE_Y / (WHITE_X + 15.0 * WHITE_Y + 3.0 * WHITE_Z);
    // Below (6/29)^3 of the white, L* is linear in Y.
    static final double EPSILON = 216.0 / 24389.0, KAPPA = 24389.0 / 27.0;

    /**
     * pix is a width x height ARGB image, row by row; LUV is [3][height][width]. Each channel c
     * first becomes max(0, c - blackTrim) * 255 / (255 - blackTrim).
     */
    public static void argbImageToLuv(int[] pix, float[][][] LUV, int blackTrim) {
        // The table is built once per call, so pow runs 256 times rather than three times per
        // pixel. blackTrim must stay below 255 for the divisor to be positive. With blackTrim 50,
        // levels up to 50 give 0 and level 255 gives 1.
        double[] linear = new double[256];
        for(int c = 0; c < 256; ++c) {
            double trimmed = Math.max(0, c - blackTrim) / (255.0 - blackTrim);
            // Standard sRGB decoding: a linear segment up to 0.04045 and a 2.4 power curve above
            // it.
            linear[c] = trimmed <= 0.04045 ? trimmed / 12.92 : Math.pow((trimmed + 0.055) / 1.055, 2.4);
        }
        // The sizes come from LUV, not from pix, so pix must hold at least height * width pixels
        // laid out at stride width.
        int height = LUV[0].length, width = LUV[0][0].length;
        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                int p = pix[y * width + x];
                // Alpha, in bits 24 to 31, is ignored.
                double r = linear[(p >> 16) & 0xff], g = linear[(p >> 8) & 0xff], b = linear[p & 0xff];
                double X = TO_XYZ[0][0] * r + TO_XYZ[0][1] * g + TO_XYZ[0][2] * b;
                double Y = TO_XYZ[1][0] * r + TO_XYZ[1][1] * g + TO_XYZ[1][2] * b;
                double Z = TO_XYZ[2][0] * r + TO_XYZ[2][1] * g + TO_XYZ[2][2] * b;
                double yr = Y / WHITE_Y;
                // Both pieces give L* 8 at yr = EPSILON, because KAPPA * EPSILON is 8 and 116 *
                // 6/29 - 16 is 8, so there is no jump.
                double L = yr > EPSILON ? 116.0 * Math.cbrt(yr) - 16.0 : KAPPA * yr;
                double u = 0.0, v = 0.0;
                double d = X + 15.0 * Y + 3.0 * Z;
                // Only pure black has d = 0. It keeps u = v = 0 and so lands on the origins
                // without a division by zero.
                if(d > 0.0) {
                    // For any grey with R = G = B, X : Y : Z matches the white, so 4X/d equals
                    // WHITE_U, u* comes out 0 and the stored u is U_ORIGIN.
                    u = 13.0 * L * (4.0 * X / d - WHITE_U);
                    v = 13.0 * L * (9.0 * Y / d - WHITE_V);
                }
                LUV[0][y][x] = (float) (L / 100.0);
                LUV[1][y][x] = (float) (U_ORIGIN + u * SCALE);
                LUV[2][y][x] = (float) (V_ORIGIN + v * SCALE);
            }
        }
    }

    /**
     * The inverse, written into pix as the upright image for the EXIF orientation (1 to 8): w2 x h2,
     * where width and height swap for 5 to 8.
     */
    public static void luvImageToArgb(int[] pix, float[][][] LUV, int orientation) {
        int height = LUV[0].length, width = LUV[0][0].length;
        // The output width for a 3 x 2 source with orientation 6 is 2, so the output is 2 wide and
        // 3 tall. Either way pix needs height * width entries.
        int w2 = orientation > 4 ? height : width;
        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                double L = LUV[0][y][x] * 100.0;
                double r = 0.0, g = 0.0, b = 0.0;
                // An L of 0 or below writes black, which also avoids dividing by 13 L.
                if(L > 0.0) {
                    double up = (LUV[1][y][x] - U_ORIGIN) / SCALE / (13.0 * L) + WHITE_U;
                    double vp = (LUV[2][y][x] - V_ORIGIN) / SCALE / (13.0 * L) + WHITE_V;
                    // This inverts the forward L* curve. The threshold KAPPA * EPSILON is L* 8,
                    // where the two pieces meet.
                    double yr = L > KAPPA * EPSILON ? Math.pow((L + 16.0) / 116.0, 3.0) : L / KAPPA;
                    double Y = yr * WHITE_Y;
                    // X and Z are recovered from Y, u' and v' by inverting u' = 4X/d and v' =
                    // 9Y/d.
                    double X = Y * 9.0 * up / (4.0 * vp);
                    double Z = Y * (12.0 - 3.0 * up - 20.0 * vp) / (4.0 * vp);
                    r = TO_RGB[0][0] * X + TO_RGB[0][1] * Y + TO_RGB[0][2] * Z;
                    g = TO_RGB[1][0] * X + TO_RGB[1][1] * Y + TO_RGB[1][2] * Z;
                    b = TO_RGB[2][0] * X + TO_RGB[2][1] * Y + TO_RGB[2][2] * Z;
                }
                // dx, dy is where source pixel x, y goes so that the image shows upright. For
                // example, orientation 6 in a 3 x 2 image sends source (0, 0) to (2 - 1 - 0, 0) =
                // (1, 0), the top right of the 2-wide output.
                int dx, dy;
                switch(orientation) {
                    case 2: dx = width - 1 - x; dy = y; break;
                    case 3: dx = width - 1 - x; dy = height - 1 - y; break;
                    case 4: dx = x; dy = height - 1 - y; break;
                    case 5: dx = y; dy = x; break;
                    case 6: dx = height - 1 - y; dy = x; break;
                    case 7: dx = height - 1 - y; dy = width - 1 - x; break;
                    case 8: dx = y; dy = width - 1 - x; break;
                    // Orientation 1, and any value outside 2 to 8, copies pixels straight across.
                    default: dx = x; dy = y; break;
                }
                // Alpha is always written as opaque.
                pix[dy * w2 + dx] = 0xff000000 | (toByte(r) << 16) | (toByte(g) << 8) | toByte(b);
            }
        }
    }

    /** Linear light to a gamma-encoded 0..255 level; NaN and negatives give 0. */
    static int toByte(double linear) {
        // The test is written as !(linear > 0) so that NaN, which fails every comparison, also
        // gives 0.
        if(!(linear > 0.0)) {
            return 0;
        }
        double c = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
        // Values above 1 round past 255 and are clamped: linear 1.1 gives about 266, which is
        // stored as 255.
        long level = Math.round(c * 255.0);
        return level > 255 ? 255 : (int) level;
    }
}

/*
 * Builds a Laplacian-style pyramid of one band. Each pass low-passes and halves the level, expands
 * the half back, and keeps the difference as detail; the last half becomes the base. applyTone
 * scales the details and the base, and reconstruct reverses the passes from coarse to fine. The
 * calls go decomposeChannel, then optionally applyTone, then reconstruct. reconstruct empties this
 * state, so each later reconstruct needs a fresh decomposeChannel.
 */
package app.imaging;

import java.util.ArrayList;

/**
 * Splits one band of a [band][row][column] image into detail levels and a coarse base, by halving
 * it with a PolyphaseFilter until it is too short for the filter, and rebuilds it in place.
 */
public class WaveletPyramid {
    float[][][] LUV;
    PolyphaseFilter filter;
    // Expands a half-size level back; its gain of 2 keeps a flat image flat.
    PolyphaseFilter expander;

    int band;
    // Finest first; each is its level less that level's half-size version expanded back.
    ArrayList<float[][]> details = new ArrayList<float[][]>();
    float[][] base;

    public WaveletPyramid(float[][][] LUV, PolyphaseFilter filter) {
        this.LUV = LUV;
        this.filter = filter;
        this.expander = new PolyphaseFilter(filter, 2.0f);
    }

    public void decomposeChannel(int band) {
        this.band = band;
        details.clear();
        // The first level is the band's own array and is read, not copied. It is left untouched
        // until reconstruct writes back into it.
        float[][] level = LUV[band];
        // A side shorter than the filter would have both edges of the kernel cut at once.
        while(level.length >= filter.tapCount && level[0].length >= filter.tapCount) {
            // Because reduce rounds up, a 45-row level halves to 23, then 12, then 6, while both
            // sides stay at least tapCount.
            float[][] half = reduce(level);
            float[][] detail = expand(half, level.length, level[0].length);
            for(int row = 0; row < level.length; ++row) {
                for(int col = 0; col < level[row].length; ++col) {
                    // The detail subtracts the same expand that reconstruct adds back later, so
                    // expanding the half and adding the detail returns the level up to float
                    // rounding, however rough the filter is.
                    detail[row][col] = level[row][col] - detail[row][col];
                }
            }
            details.add(detail);
            level = half;
        }
        // If the band starts shorter than the filter, no detail is made and the base is the band
        // array itself.
        base = level;
    }

    public void applyTone(float detailGain, float baseGain) {
        for(float[][] detail : details) {
            scale(detail, detailGain);
        }
        scale(base, baseGain);
    }

    /** Rebuilds the band from its levels, back into LUV. */
    public void reconstruct() {
        float[][] level = base;
        // Works from the coarsest detail outward, expanding each level to that detail's own size,
        // so odd sizes come back exactly, for example 23 rows to 45.
        for(int i = details.size() - 1; i >= 0; --i) {
            float[][] detail = details.get(i);
            float[][] larger = expand(level, detail.length, detail[0].length);
            for(int row = 0; row < larger.length; ++row) {
                for(int col = 0; col < larger[row].length; ++col) {
                    larger[row][col] += detail[row][col];
                }
            }
            level = larger;
        }
        float[][] target = LUV[band];
        // When no pass ran, level already is the band array, and the copy is skipped.
        if(level != target) {
            for(int row = 0; row < target.length; ++row) {
                System.arraycopy(level[row], 0, target[row], 0, target[row].length);
            }
        }
        details.clear();
        base = null;
    }

    /** Low-passes and halves along rows, then along columns. */
    float[][] reduce(float[][] level) {
        int height = level.length, width = level[0].length;
        // (n + 1) / 2 rounds up, so 37 columns give 19 and no edge column is lost.
        int halfHeight = (height + 1) / 2, halfWidth = (width + 1) / 2;
        float[][] rows = new float[height][halfWidth];
        for(int row = 0; row < height; ++row) {
            filter.analyze(level[row], rows[row], 2);
        }
        float[][] half = new float[halfHeight][halfWidth];
        for(int col = 0; col < halfWidth; ++col) {
            filter.analyzeChannel(rows, height, half, col, 2);
        }
        return half;
    }

    /** Doubles a half-size level back to height x width, along columns, then along rows. */
    float[][] expand(float[][] half, int height, int width) {
        int halfWidth = half[0].length;
        float[][] columns = new float[height][halfWidth];
        for(int col = 0; col < halfWidth; ++col) {
            expander.synthesizeChannel(columns, height, half, col, 2, true);
        }
        float[][] full = new float[height][width];
        for(int row = 0; row < height; ++row) {
            expander.synthesize(full[row], columns[row], 2, true, 1.0f);
        }
        return full;
    }

    static void scale(float[][] level, float gain) {
        for(int row = 0; row < level.length; ++row) {
            PolyphaseFilter.scale(level[row], gain);
        }
    }
}

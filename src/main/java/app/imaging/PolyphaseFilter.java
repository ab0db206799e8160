/*
 * Resamples float signals by an integer factor with one FIR kernel, folding taps that fall outside
 * the array back onto the edge samples. The constructor applies a gain to the taps and precomputes
 * a shortened, mirrored kernel for every pair of start and end cut counts; the two factories build
 * normalized windowed-sinc and Gaussian kernels through it. The synthesize methods scatter each
 * input sample into the output every factor positions, and the analyze methods gather one weighted
 * sum every factor input positions. All four pick the precomputed kernel from how far the window
 * sticks out of the array.
 */
package app.imaging;

public class PolyphaseFilter {
    /**
     * The first tap lands delay samples before the position being produced or consumed, so delay 5
     * with 12 taps puts that position under tap 5; tapCount is the kernel length and is fixed at
     * construction.
     */
    int delay, tapCount;
    /**
     * Kernel with the gain already applied; every table row is built from these values.
     */
    float[] taps;
    // Per-phase kernels indexed by [taps cut at the start][taps cut at the end];
    // cut taps are folded back into the kernel by mirroring.
    float[][][] table;

    /**
     * Reuses another filter's taps and delay; those taps already include that filter's gain, so
     * the new gain multiplies onto it.
     */
    public PolyphaseFilter(PolyphaseFilter  other, float gain) {
        this(other.taps, other.delay, gain);
    }

    public PolyphaseFilter(float[] taps, int delay) {
        this(taps, delay, 1.0f);
    }
    /**
     * Copies the taps with the gain applied, so later changes to the caller's array do not reach
     * the filter, and every table row carries the gain.
     */
    public PolyphaseFilter(float[] taps, int delay, float gain) {
        this.delay = delay;
        this.taps = new float[tapCount = taps.length];
        for(int i = 0; i < tapCount; ++i) {
            this.taps[i] = taps[i] * gain;
        }
        // The innermost arrays are created per row below; combinations that cut away every tap
        // stay null.
        table = new float[tapCount][tapCount][];
        for(int outPhase = 0; outPhase < tapCount; ++outPhase) {
            for(int remainder = 0; remainder < tapCount; ++remainder) {
                // Taps left inside the array: 12 taps with 5 cut at the start and 2 at the end
                // leave a 5-entry row.
                int inputLength = tapCount - outPhase - remainder;
                if(inputLength < 1) {
                    table[outPhase][remainder] = null;
                } else {
                    float[] row = table[outPhase][remainder] = new float[inputLength];
                    for(int j = 0; j < inputLength; ++j) {
                        row[j] = 0.0f;
                    }
                    // Each tap goes to its mirrored position in a period of twice the row length,
                    // which repeats the edge sample: with 4 taps and one cut at each end (row
                    // length 2), tap 0 maps from -1 to 3 and then to 0, and tap 3 maps from 2 to
                    // 1, giving the row [t0+t1, t2+t3].
                    for(int tap = 0; tap < tapCount; ++tap) {
                        int index = mirrorIndex(tap - outPhase, inputLength << 1);
                        // Reflect indices in the second half back into the row
                        if(index >= inputLength) {
                            index = ((inputLength << 1) - 1) - index;
                        }
                        row[index] += this.taps[tap];
                    }
                }
            }
        }
    }

    /**
     * Twelve taps sampled at -5.5 to 5.5; with cutoff 0.25 the argument spans -2.75 to 2.75,
     * inside the width of 3, so no tap is zeroed. The taps are then rescaled to sum to 1, and
     * delay 5 aligns tap 5, the first of the two central taps, with the sample position.
     */
    public static PolyphaseFilter createSinc() {
        float[] taps = new float[12];
        for(int i = 0; i < taps.length; ++i) {
            taps[i] = windowedSinc(i - taps.length / 2f + 0.5f, 0.25f, 3f);
        }
        scale(taps, 1.0f / sum(taps));
        return new PolyphaseFilter(taps, 5);
    }

    /**
     * Thirty taps at -14.5 to 14.5 with width 1.3, normalized to sum 1; the outer taps are near
     * zero since exp(-(14.5/1.3)^2) is tiny, and delay 14 aligns the first central tap with the
     * sample position.
     */
    public static PolyphaseFilter createGaussian() {
        float[] taps = new float[30];
        float width = 1.3f;
        for(int i = 0; i < taps.length; ++i) {
            taps[i] = gaussian(i - taps.length / 2f + 0.5f, width);
        }
        scale(taps, 1.0f / sum(taps));
        return new PolyphaseFilter(taps, 14);
    }

    /**
     * Scales x so the sinc's first zero falls at 1/(2*cutoff) samples, returns 0 beyond width
     * lobes, and multiplies by a sinc stretched by width as a Lanczos-style window; with cutoff
     * 0.25, x = 2 gives value 1 before the PI factor.
     */
    static float windowedSinc(float x, float cutoff, float width) {
        float value = x * (cutoff * 2f);
        if(value >= width || value <= -width) {
            return 0.0f;
        }
        value *= Math.PI;
        return sinc(value) * sinc(value / width);
    }

    // Modulo that always yields a value in [0, length)
    static int mirrorIndex(int i, int length) {
        if(i >= 0) {
            return i % length;
        }

        // Negative inputs wrap from the top: mirrorIndex(-1, 4) is 3, and mirrorIndex(-4, 4) first
        // gives 4 - 0 = 4, which the next check maps to 0; length must be positive.
        i = -i;
        int result = length - (i % length);
        return result != length ? result : 0;
    }

    /**
     * Unnormalized bell exp(-(x/width)^2); createGaussian rescales the taps afterwards.
     */
    private static float gaussian(float x, float width) {
        x /= width;
        return (float) Math.exp(-(x * x));
    }

    static void scale(float[] taps, float weight) {
        for(int i = 0; i < taps.length; ++i) {
            taps[i] *= weight;
        }
    }

    /**
     * Returns 1 at zero, the limit of sin(x)/x, instead of dividing by zero.
     */
    static float sinc(float x) {
        float result = 1.0f;
        if (x != 0.0f) {
            result = (float) (Math.sin(x) / x);
        }
        return result;
    }

    /**
     * Plain float total that the factories divide by to make the taps sum to 1.
     */
    static float sum(float[] taps) {
        float sum = 0.0f;
        for(int i = 0; i < taps.length; ++i) {
            sum += taps[i];
        }
        return sum;
    }

    /**
     * Upsamples src into output: source sample n is multiplied by gain and spread with the kernel
     * over outputs from n*factor - delay on, added to what output holds unless overwrite clears it
     * first. src needs ceil(output.length / factor) entries, and factor must be at least 1 for the
     * position to advance.
     */
    public void synthesize(float[] output, float[] src, int factor, boolean overwrite, float gain) {
        if(overwrite) {
            for(int i = 0; i < output.length; ++i) {
                output[i] = 0.0f;
            }
        }

        int srcIndex = 0;
        int i = 0;
        // Positions whose whole block of factor outputs fits take full weight: with output length
        // 10 and factor 4, limit is 7, so positions 0 and 4 run here and position 8 falls to the
        // half-weight loop below.
        int limit = output.length - factor + 1;
        while(i < limit) {
            int dstTapIndex = 0;
            int srcTapIndex = 0;
            int j = i - delay;
            int k = j + tapCount;

            // The window starts before index 0, so the cut count selects a kernel with the lost
            // taps folded in and writing starts at 0; if every tap is cut, the sample is skipped
            // but srcIndex still advances to stay aligned with i.
            if(j < 0) {
                dstTapIndex = -j;
                j = 0;
                if(dstTapIndex >= tapCount) {
                    i += factor;
                    srcIndex += 1;
                    continue;
                }
            }

            // The window runs past the end, so the overhang picks the end-folded kernel; once the
            // whole window lies past the end no later position can land inside, so the loop stops,
            // and the next loop sees the same position and returns at once.
            if(k > output.length) {
                srcTapIndex = k - output.length;
                if(srcTapIndex >= tapCount) {
                    break;
                }
            }

            // The row length equals the span still in range, so output[j + l] stays inside the
            // array.
            float[] row = table[dstTapIndex][srcTapIndex];
            float value = src[srcIndex] * gain;
            for(int l = 0; l < row.length; ++l) {
                output[j + l] += row[l] * value;
            }

            i += factor;
            srcIndex += 1;
        }

        // Trailing samples contribute at half weight
        limit = output.length;
        while(i < limit) {
            int dstTapIndex = 0;
            int srcTapIndex = 0;
            int j = i - delay;
            int k = j + tapCount;

            if(j < 0) {
                dstTapIndex = -j;
                j = 0;
                if(dstTapIndex >= tapCount) {
                    i += factor;
                    srcIndex += 1;
                    continue;
                }
            }

            if(k > output.length) {
                srcTapIndex = k - output.length;
                if(srcTapIndex >= tapCount) {
                    return;
                }
            }

            float[] row = table[dstTapIndex][srcTapIndex];
            // Same placement as the loop above with the sample halved; position 8 in the earlier
            // example lands here.
            float value = src[srcIndex] * 0.5f * gain;
            for(int l = 0; l < row.length; ++l) {
                output[j + l] += row[l] * value;
            }
            i += factor;
            srcIndex += 1;
        }
    }

    /**
     * Same scatter as synthesize, but on one column of row-per-sample arrays: input[x][channel]
     * feeds output[x][channel], only the first outputWidth rows are touched, and there is no gain.
     * With overwrite only this channel's column is cleared, so other channels keep their values.
     */
    public void synthesizeChannel(float[][] output, int outputWidth, float[][] input,
                                  int channel, int factor, boolean overwrite) {
        int limit = outputWidth - factor + 1;
        if(overwrite) {
            for(int i = 0; i < outputWidth; ++i) {
                output[i][channel] = 0.0f;
            }
        }

        int index = 0;
        int srcX = 0;
        while(index < limit) {
            int dstTapIndex = 0;
            int srcTapIndex = 0;
            int localX = index - delay;
            int dstX = localX + tapCount;

            if(localX < 0) {
                dstTapIndex = -localX;
                localX = 0;
                if(dstTapIndex >= tapCount) {
                    index += factor;
                    srcX += 1;
                    continue;
                }
            }
            if(dstX > outputWidth) {
                srcTapIndex = dstX - outputWidth;
                if(srcTapIndex >= tapCount) {
                    break;
                }
            }

            float[] row = table[dstTapIndex][srcTapIndex];
            float value = input[srcX][channel];
            for(int k = 0; k < row.length; ++k) {
                output[localX + k][channel] += row[k] * value;
            }

            index += factor;
            srcX += 1;
        }

        // Trailing samples contribute at half weight
        limit = outputWidth;
        while(index < limit) {
            int dstTapIndex = 0;
            int srcTapIndex = 0;
            int localX = index - delay;
            int dstX = localX + tapCount;
            if(localX < 0) {
                dstTapIndex = -localX;
                localX = 0;
                if(dstTapIndex >= tapCount) {
                    index += factor;
                    srcX += 1;
                    continue;
                }
            }

            if(dstX > outputWidth) {
                srcTapIndex = dstX - outputWidth;
                if(srcTapIndex >= tapCount) {
                    return;
                }
            }

            float[] row = table[dstTapIndex][srcTapIndex];
            // Half weight for the trailing positions, as in synthesize.
            float value = input[srcX][channel] * 0.5f;
            for(int i = 0; i < row.length; ++i) {
                output[localX + i][channel] += row[i] * value;
            }

            index += factor;
            srcX += 1;
        }
    }

    /**
     * Downsamples input into output: output[n] is the kernel-weighted sum of input from n*factor -
     * delay on, with the folded kernels letting edge samples stand in for missing ones. Output
     * needs ceil(input.length / factor) entries and is overwritten, not accumulated; entries for
     * skipped positions are left as they were, and factor must be at least 1.
     */
    public void analyze(float[] input, float[] output, int factor) {
        int index = 0;

        int dstX = 0;
        while(index < input.length) {
            int dstTapIndex = 0;
            int srcTapIndex = 0;
            int localX = index - delay;
            int srcX = localX + tapCount;

            if(localX < 0) {
                dstTapIndex = -localX;
                localX = 0;
                if(dstTapIndex >= tapCount) {
                    index += factor;
                    dstX += 1;
                    continue;
                }
            }
            if(srcX > input.length) {
                srcTapIndex = srcX - input.length;
                if(srcTapIndex >= tapCount) {
                    // Every later window lies wholly beyond the input, so nothing more is written.
                    return;
                }
            }

            float[] row = table[dstTapIndex][srcTapIndex];
            float sum = 0.0f;
            for(int i = 0; i < row.length; ++i) {
                sum += row[i] * input[localX + i];
            }
            output[dstX] = sum;
            index += factor;
            dstX += 1;
        }
    }

    /**
     * Column version of analyze: reads input[x][channel] for x below inputWidth and writes
     * output[n][channel], leaving other channels untouched.
     */
    public void analyzeChannel(float[][] input, int inputWidth, float[][] output,
                               int channel, int factor) {
        int index = 0;

        int dstX = 0;
        while(index < inputWidth) {
            int dstTapIndex = 0;
            int srcTapIndex = 0;
            int localX = index - delay;
            int srcX = localX + tapCount;

            if(localX < 0) {
                dstTapIndex = -localX;
                localX = 0;
                if(dstTapIndex >= tapCount) {
                    index += factor;
                    dstX += 1;
                    continue;
                }
            }
            if(srcX > inputWidth) {
                srcTapIndex = srcX - inputWidth;
                if(srcTapIndex >= tapCount) {
                    return;
                }
            }

            float[] row = table[dstTapIndex][srcTapIndex];
            float sum = 0.0f;
            for(int i = 0; i < row.length; ++i) {
                sum += row[i] * input[localX + i][channel];
            }
            output[dstX][channel] = sum;

            index += factor;
            dstX += 1;
        }
    }
}

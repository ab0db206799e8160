/*
 * Filters an image on a background thread. run() decodes the source at a power-of-two downscale
 * and converts its pixels to three LUV planes. It can then apply per-band wavelet tone changes and
 * then color adjustments, convert back, and build a new bitmap. The bitmap is either saved as a
 * JPEG and indexed by the media scanner, or kept in result. Progress and status go into volatile
 * fields, and the attached listener is told on the activity's UI thread. An OutOfMemoryError
 * restarts the pipeline at double the downscale, up to 64. cancel() sets a flag and interrupts the
 * worker, and the next progress report throws InterruptedException to unwind.
 */
package org.selvonia.painteresque;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.imaging.ArrayFileUtils;
import app.imaging.ColorConverter;
import app.imaging.PolyphaseFilter;
import app.imaging.WaveletPyramid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageProcessor implements Runnable, DeviceSdkConstants {

    ImageSource source;
    Settings2 settings;

    /**
     * publishProgress clamps this to 0..1. run() sets -1 directly on interruption, and
     * notifyListener treats anything below 0 or at 1 and above as finished.
     */
    volatile float progress = 0f;
    volatile String status = "Ready";

    // set when processing completes; null until then.
    volatile Uri resultUri = null;
    /**
     * Set only when saving is off. The finally block in run() recycles any other bitmap it
     * produced.
     */
    volatile Bitmap result = null; 
    
    /**
     * Assigned at the start of run(). Before that, cancel() can only set the flag, and
     * checkCancelled must not be reached.
     */
    Thread thread;
    volatile Activity activity;
    volatile ProgressListener listener;
    volatile boolean cancelled = false;

    /**
     * Each constructor call takes the next value as its serial, starting at 1.
     */
    private static int instanceCount = 1;
    private int serial;

    private boolean saveResult = true;
    /**
     * Upper bound on the longest image side, used to pick the first downscale. A value of 0 means
     * no limit.
     */
    private int maxSize = 0;

    final Runtime runtime = Runtime.getRuntime();

    /**
     * A previewSize above 0 overrides settings.previewSize. Otherwise the settings value is used,
     * and it may itself be 0, meaning no downscale.
     */
    public ImageProcessor(Settings2 settings, ImageSource source, Activity activity, ProgressListener listener, boolean save, int previewSize) {
        this.serial = instanceCount++;
        this.settings = settings;
        this.source = source;
        this.activity = activity;
        this.listener = listener;
        this.saveResult = save;

        if (previewSize > 0) {
            this.maxSize = previewSize;
        } else {
            this.maxSize = settings.previewSize;
        }
    }

    /**
     * Called from publishProgress, so every progress step is a cancellation point.
     */
    private void checkCancelled() throws InterruptedException {
        if (cancelled || thread.isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Once the job is cancelled, publishProgress throws before touching status, so the error
     * message is dropped and the exception is swallowed here.
     */
    private void reportError(final String errorText) {
        try {
            reportProgress(0.0f, errorText);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Works in place on planes indexed [band][row][col], with values near 0..1 and a fixed origin
     * per band. First each flagged band is reflected, then the chroma pair is rotated, then each
     * band gets its shift and slope curve.
     */
    private void adjustColors(float[][][] LUV) {

        log("Color mangling...");

        // swap Left-Right and/or Up-Down checkboxes, plus 90* and 180* rotations.

        float[] origin = new float[] {
            0.5f,
                0.34187f,
                0.506734f };
        for (int band = 0; band < 3; band++) {
            if (settings.swapFlags[band]) {
                float[][] plane = LUV[band];
                // Reflects about the band's origin, p -> 2*origin - p. For example, L at 0.2
                // becomes 0.8 about 0.5.
                float twice = origin[band] * 2.0f;
                for (int row = 0; row < plane.length; row++) {
                    float[] here = plane[row];
                    for (int col = 0; col < here.length; col++) {
                        here[col] = twice - here[col];
                    }
                }
            }
        }

        // chroma rotation.

        if (settings.rotation != 0f) {
            // rotation is in degrees. The (u, v) offset from the chroma origin is rotated; at 90
            // degrees cos is 0 and sin is 1, so u' = v and v' = -u.
            double rad = settings.rotation * Math.PI / 180.0;
            float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
            float[][] us = LUV[1], vs = LUV[2];
            for (int row = 0; row < us.length; row++) {
                float[] uRow = us[row];
                float[] vRow = vs[row];
                for (int col = 0; col < uRow.length; col++) {
                    float u = uRow[col] - origin[1], v = vRow[col] - origin[2];
                    uRow[col] = origin[1] + cos * u + sin * v;
                    vRow[col] = origin[2] + cos * v - sin * u;
                }
            }
        }

        for (int band = 0; band < 3; band++) {
            final float[] slopes = settings.slopes;
            final float[] shifts = settings.shifts;

            // pre-highlighting

            if (shifts[band] != 0f && slopes[band] > 1f) {
                // The shift goes before the curve only when slope > 1. When slope <= 1 it is added
                // after the curve instead, so each nonzero shift is applied exactly once.
                float[][] plane = LUV[band];
                for (int row = 0; row < plane.length; row++) {
                    float[] here = plane[row];
                    for (int col = 0; col < here.length; col++) {
                        here[col] += shifts[band];
                    }
                }
            }

            // Slopner.

            if (slopes[band] != 1f) {
                float slope = slopes[band];
                // The cap keeps 1 - slope/2 above 0, since the log in gamma would be undefined at
                // slope 2.
                if (slope >= 2.0f) {
                    slope = 1.9799999f;
                }
                float pivot = origin[band], iPivot = 1f / pivot, width = 1f - pivot, iWidth = 1f / width;

                // Slope 1.5 gives log(0.25)/log(0.5) = 2. Slopes between 1 and 2 give a gamma
                // above 1, which steepens the curve around the pivot.
                float gamma = (float) (Math.log(1.0 - slope / 2.0) / Math.log(0.5));

                float[][] plane = LUV[band];
                for (int row = 0; row < plane.length; row++) {
                    float[] here = plane[row];
                    for (int col = 0; col < here.length; col++) {
                        float point = here[col];
                        // Slopes under 1 compress linearly toward the pivot; with pivot 0.5 and
                        // slope 0.5, a value of 0.9 becomes 0.7. Otherwise the S-curve pins values
                        // beyond 0.001 and 0.999 to 0 or 1. With gamma 2 and pivot 0.5, a value of
                        // 0.25 becomes (0.5^2)*0.5 = 0.125.
                        if (slope < 1f) {
                            here[col] = pivot + (point - pivot) * slope;
                        } else if (point < 0.001f) {
                            here[col] = 0f;
                        } else if (point > 0.999f) {
                            here[col] = 1f;
                        } else if (point < pivot) {
                            here[col] = (float) Math.pow(point * iPivot, gamma) * pivot;
                        } else {
                            here[col] = 1f - (float) Math.pow((1f - point) * iWidth, gamma) * width;
                        }
                    }
                }
            }

            // Post-lowlighting.

            if (shifts[band] != 0f && slopes[band] <= 1f) {
                float[][] plane = LUV[band];
                for (int row = 0; row < plane.length; row++) {
                    float[] here = plane[row];
                    for (int col = 0; col < here.length; col++) {
                        here[col] += shifts[band];
                    }
                }
            }
        }
    }

    /**
     * The reason is ignored; this only requests a collection.
     */
    private void collectGarbage(final String reason) {
        System.gc();
    }

    private void log(final String message) {
        logError(message, null);
    }

    /**
     * The body is empty, so every log message and cause is discarded.
     */
    private void logError(final String message, final Throwable cause) {
    }

    /**
     * Skipped once cancelled. activity and listener are copied to locals so a concurrent
     * attachActivity(null, null) cannot clear them between the null check and the post.
     */
    private void notifyListener() {
        if (this.cancelled) {
            return;
        }
        final Activity activity = this.activity;
        final ProgressListener listener = this.listener;

        if (activity != null && listener != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdate();
                }
            });
        }

        // After a final state (progress below 0 or at 1), the activity and listener are dropped,
        // so later reports no longer reach the UI.
        if (progress < 0.0f || progress >= 1.0f) {
            // if we're done, release the activity so the GC can clean it up.
            attachActivity(null, null);
        }

    }

    /**
     * Chooses the smallest power-of-two scale with longest side / scale <= maxSize. For 3000 px
     * and maxSize 800: 3000, then 1500, then 750, so scale is 4. Returns the new bitmap, or null
     * when interrupted or when even scale 64 fails.
     */
    private Bitmap decodeImage(ImageSource source) throws FileNotFoundException, InterruptedException {

        int scale = 1;

        if (maxSize > 0) {
            reportProgress(0.0f, "Getting image size...");

            if (source.hasSize()) {
                int max = source.width > source.height ? source.width : source.height;
                while (max / scale > maxSize) {
                    scale *= 2;
                }
            }
        }

        // progress messages report the size relative to the first attempt
        final int baseScale = scale;

        // scale / baseScale is 1 on the first attempt, so no retry prefix appears then. With base
        // 4, a retry at 8 is shown as 1/2 size.
        for (/*scale*/; scale <= 64; scale *= 2) {

            Bitmap bitmap = null;

            try {
                publishProgress(0.0f, "Loading Image...", scale / baseScale);
                bitmap = source.decodeBitmap(scale);

                int[] pix;
                publishProgress(0.1f, "Gebberizing...", scale / baseScale);
                final int width = bitmap.getWidth(), height = bitmap.getHeight();
                pix = new int[width * height];
                bitmap.getPixels(pix, 0, width, 0, 0, width, height);

                publishProgress(0.15f, "Allocating Wimblebutts...", scale / baseScale);
                // Planes are [3][height][width]. adjustColors treats bands 1 and 2 as the chroma
                // pair.
                float[][][] LUV = ArrayFileUtils.newFloat3D(3, height, width);

                publishProgress(0.2f, "Narrying the Gwembits...", scale / baseScale);
                log("PixLCD.toMatrix()");
                ColorConverter.argbImageToLuv(pix, LUV, settings.blackTrim);

                collectGarbage("Free allocated pix");

                // The wavelet stage runs only if some band's magnitude is not 1. Progress from
                // 0.35 to 0.70 is split evenly among those bands, so two active bands advance
                // 0.175 each.
                if (settings.activeLayers > 0) {
                    publishProgress(0.3f, "Allocating Trees...", scale / baseScale);
                    // normalModel selects the Gaussian filter; otherwise the sinc filter is used.
                    PolyphaseFilter filter = settings.normalModel ?
                            PolyphaseFilter.createGaussian() :
                            PolyphaseFilter.createSinc();

                    WaveletPyramid pyramid = new WaveletPyramid(LUV, filter);

                    float progressLeft = 0.35f;
                    float effectStep = progressLeft / settings.activeLayers;
                    for (int band = 0; band < 3; band++) {
                        // This test matches how Settings2 counts activeLayers, so the steps add up
                        // to exactly 0.70.
                        if (settings.magnitudes[band] == 1f) {
                            continue;
                        }

                        publishProgress(progressLeft, "Looking Forward...", scale / baseScale);
                        log("forward()...");
                        pyramid.decomposeChannel(band);

                        publishProgress(progressLeft + effectStep * 0.33f, "Magic Scrooberizing...", scale / baseScale);
                        log("Painter Effect...");
                        pyramid.applyTone(settings.magnitudes[band], 1f);

                        publishProgress(progressLeft + effectStep * 0.66f, "Looking Backward...", scale / baseScale);
                        log("reverse()...");
                        pyramid.reconstruct();

                        progressLeft += effectStep;
                    }

                    collectGarbage("Free Lanclet--lower layers");
                }

                publishProgress(0.70f, "Color mangling...", scale / baseScale);
                adjustColors(LUV);

                publishProgress(0.75f, "Quick Nip...", scale / baseScale);
                log("Allocate int pixels....");
                pix = new int[width * height];

                publishProgress(0.80f, "Final Render...", scale / baseScale);
                // Orientation is handled during conversion, so pix is already in output layout.
                ColorConverter.luvImageToArgb(pix, LUV, source.orientation);

                collectGarbage("Free upper layers--lcd");

                publishProgress(0.90f, "Allocating Image...", scale / baseScale);

                int w2 = width, h2 = height;
                if (source.orientation > 4) {
                    /* rotated image: we need to "unrotate" by swapping dimensions. */
                    w2 = height;
                    h2 = width;
                }

                log("Create new Bitmap....");
                // The source bitmap is freed before the output is allocated, so both are never
                // held at once. Nulling it keeps the catch block from recycling it again if
                // createBitmap runs out of memory.
                bitmap.recycle();
                bitmap = null;

                collectGarbage("(Belated) Free loaded Bitmap");
                bitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);

                publishProgress(0.92f, "Almost Done...", scale / baseScale);

                log("Set pixels...");
                bitmap.setPixels(pix, 0, w2, 0, 0, w2, h2);

                collectGarbage("Free pix again");

                return bitmap;

            } catch (OutOfMemoryError e) {
                // Falls through to the next loop pass at double the scale.
                log("!!! Ran out of memory.  Trying with smaller scaling. !!!");

                if (bitmap != null) {
                    bitmap.recycle();
                }

                collectGarbage("Catch of OutOfMemoryError");
            } catch (InterruptedException e) {
                // Cancellation ends the job with no retry.
                log("!!! ImageProcessing thread Interrupted !!!");

                if (bitmap != null) {
                    bitmap.recycle();
                }

                collectGarbage("Catch of ThreadInterrupted");
                return null;
            }
        }
        // Reached only when every scale up to 64 ran out of memory.
        return null;
    }

    private void reportProgress(float prog, String stat) throws InterruptedException {
        publishProgress(prog, stat, 1);
    }

    /**
     * Checks for cancellation before changing any state. A scale other than 1 prefixes the status,
     * e.g. "(Out of Mem. Trying 1/2 size)" then a newline and "Loading Image...".
     */
    private void publishProgress(float prog, String stat, int scale) throws InterruptedException {
        checkCancelled();

        if (scale != 1) {
            stat = String.format("(Out of Mem. Trying 1/%d size)\n%s", scale, stat);
        }
        status = stat;

        if (prog < 0f) {
            prog = 0f;
        } else if (prog > 1.0f) {
            prog = 1.0f;
        }
        progress = prog;
        notifyListener();
    }

    /**
     * Calling it again only logs. Detaching first, together with the cancelled check in
     * notifyListener, stops further UI updates.
     */
    public void cancel() {
        if (cancelled) {
            log("Warning: dead ImageProcessor re-killed.");
            return;
        }
        log("Cancelling ImageProcessor via cancel() call.");
        this.cancelled = true;
        attachActivity(null, null);
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Each call starts a new worker thread and returns this for chaining.
     */
    public ImageProcessor start() {
        System.gc();

        new Thread(this).start();
        log("ImageProcessing Thread Started (in background).");

        return this;
    }

    /**
     * Keeps only the text after the last '/' and builds the file name from it. The JPEG is written
     * at quality 95, and a false from compress is treated as an IOException. After a successful
     * write, the media scanner is given the activity as context, and doneTask runs when scanning
     * ends.
     */
    public void saveBitmap(final Bitmap bitmap, String name, final MediaScannerConnection.OnScanCompletedListener doneTask) {
        if (name == null) {
            name = "unnamed";
        }
        String suffix = "ptrsq.jpg";
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        name = ArrayFileUtils.withLastComponent(name, suffix);

        File f = ArrayFileUtils.findPublicFile(name);
        if (f != null) {
            try {
                FileOutputStream save = new FileOutputStream(f);
                boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, save);
                save.close();
                if (!written) {
                    throw new IOException("JPEG not written");
                }
            } catch (IOException e) {
                reportError(String.format("Failed to Save (%s).  Sorry!!!", e.getMessage()));
                return;
            }
            final Activity activity = this.activity;
            if (activity != null) {
                MediaScannerConnection.scanFile(activity,
                        new String[] { f.getPath() }, null,
                        doneTask);
            } else {
                reportError("Image saved, but could not index.");
            }
        } else {
            reportError("Unable to save.  Sdcard full or missing?");
        }
    }

    /**
     * Replaces or, with nulls, detaches the UI target for progress updates.
     */
    public void attachActivity(Activity activity, ProgressListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Recorded so checkCancelled and cancel() can test and interrupt this thread.
        thread = Thread.currentThread();

        Bitmap result = null;
        try {
            result = decodeImage(source);

            if (result == null) {
                reportError("Sorry, unable to process this image.");
            } else {
                if (saveResult) {
                    reportProgress(0.95f, "Saving and Indexing...");

                    // report 100% when the scan file completes.
                    saveBitmap(result, source.displayName, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Runs later, when scanning ends. A null uri means indexing failed.
                            // Interruption from a cancel in the meantime is ignored.
                            ImageProcessor.this.resultUri = uri;

                            if (ImageProcessor.this.resultUri == null) {
                                reportError("Image saved, but indexing failed.");
                            } else {
                                try {
                                    reportProgress(1.0f, "Complete");
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    });
                } else {
                    // keep the bitmap for the caller instead of saving it.
                    this.result = result;
                    reportProgress(1.0f, "Complete");
                }
            }
        } catch (InterruptedException e) {
            log("Background Thread Interrupted. Quitting early.");
            // Set directly, bypassing the clamp, so notifyListener sees a finished state. If
            // cancel() set the flag, that call returns without notifying.
            progress = -1f;
            status = "Aborting...";
            notifyListener();
        } catch (Exception e) {
            log("Background Thread had uncaught Exception. Quitting early.");
            // Any other exception ends the job with a generic failure status.
            reportError("Utter Failure.");
        } finally {
            // Frees the produced bitmap unless it is being kept in this.result. In the save path,
            // compress has already finished writing by then.
            if (result != null && result != this.result) {
                result.recycle();
            }
        }
    }
}

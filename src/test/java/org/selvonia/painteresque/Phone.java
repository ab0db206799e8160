/*
 * Test helpers that stand in for the phone around Painteresque under Robolectric. A run first
 * calls reset, which mounts storage and clears the screen's static fields by reflection; otherwise
 * one test's job or flags would reach the next. photo writes an input JPEG and share starts the
 * screen with it as another app would. idleUntil and runJob then pump the main looper while the
 * background job works and record each dialog message. viewed reads back the file a started viewer
 * would open, using the index kept by the shadow media scanner.
 */
package org.selvonia.painteresque;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the phone's parts in runs: storage, the share, the other apps' side and the looper. */
final class Phone {

    /** Mounts storage and clears the main screen's static state left by an earlier run. */
    static SharedPreferences reset() throws Exception {
        // Storage is marked mounted first, so any storage check the screen makes sees writable
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A job left running by an earlier test is cancelled before its field is nulled, because
        // after that nothing can reach it.
        ImageProcessor running = processor();
        if (running != null) {
            running.cancel();
        }
        // Reference fields get null and the boolean flags false; the null target is valid because
        // these fields are static.
        for (String name : new String[] {"processor", "pendingImage", "lastImage"}) {
            field(name).set(null, null);
        }
        for (String name : new String[] {"awaitingPicker", "showingReady", "fromSettings"}) {
            field(name).set(null, false);
        }
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static ImageProcessor processor() throws Exception {
        return (ImageProcessor) field("processor").get(null);
    }

    /**
     * getDeclaredField also finds private fields, and setAccessible lets them be read and written;
     * renaming a field makes this throw NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field f = Painteresque.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A JPEG photo: fine 1-pixel checks on the left half, a smooth gradient on the right, and a
     * red 8x8 marker in the top-left corner.
     */
    static File photo(String name, int width, int height, int orientation) throws Exception {
        int[] pix = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Gray levels, e.g. width 16 and height 8: at (3,2) the checks give (5%2)*200+30 =
                // 230; at (12,4) the gradient gives 40+150*4/8 = 115, with the multiply done
                // before the integer divide.
                int level = x < width / 2 ? ((x + y) % 2) * 200 + 30 : 40 + 150 * y / height;
                // The marker overrides whichever pattern lies under it, and level*0x010101 copies
                // the level into red, green and blue.
                pix[y * width + x] = x < 8 && y < 8 ? 0xffff0000 : 0xff000000 | level * 0x010101;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pix, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy, so decoded pixels come back near these levels, not exactly equal to
            // them.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // EXIF orientation 1 means upright, so only other values get a tag written into the saved
        // file.
        if (orientation != 1) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    static ActivityController<Painteresque> share(File file) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // setup runs the activity's lifecycle up to resumed before the controller is returned.
        return Robolectric.buildActivity(Painteresque.class, share).setup();
    }

    static CharSequence message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown yet; the latest dialog must be an AlertDialog
        // for the cast to hold.
        return dialog == null ? null : ((ShadowAlertDialog) shadowOf(dialog)).getMessage();
    }

    /** Runs the main looper until done holds, and returns each message the dialog showed. */
    static List<String> idleUntil(BooleanSupplier done) throws Exception {
        List<String> seen = new ArrayList<>();
        // After two minutes the loop ends without failing, so callers must check their own
        // condition on the result.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            // done is read before the idle, so one more idle always runs after it turns true, and
            // the last message posted by the job still gets recorded.
            boolean last = done.getAsBoolean() || System.currentTimeMillis() > end;
            shadowOf(Looper.getMainLooper()).idle();
            CharSequence shown = message();
            // Only consecutive repeats are dropped: messages A, A, B, A are recorded as A, B, A.
            if (shown != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown.toString()))) {
                seen.add(shown.toString());
            }
            if (last) {
                return seen;
            }
            // The pause gives the job's own thread time to run between idles.
            Thread.sleep(10);
        }
    }

    /** Runs the main screen's job to its end: finished, failed or stopped. */
    static List<String> runJob() throws Exception {
        return idleUntil(() -> {
            try {
                ImageProcessor p = processor();
                // Done when there is no processor or its thread has started and ended; a null
                // thread means not yet started, so waiting goes on.
                return p == null || (p.thread != null && !p.thread.isAlive());
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so reflection failures are
                // rethrown unchecked.
                throw new AssertionError(e);
            }
        });
    }

    static void click(Dialog dialog, int button) {
        ((android.app.AlertDialog) dialog).getButton(button).performClick();
        // Idling runs whatever the button's handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The viewer's side: the file behind the URI of a started ACTION_VIEW, or null. */
    static File viewed(Activity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a later call sees
        // the next one, even when this one was not ACTION_VIEW.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || !Intent.ACTION_VIEW.equals(next.getAction())) {
            return null;
        }
        // Only a URI issued by the shadow scanner maps back to a path; any other gives null.
        String path = host.ShadowMediaScannerConnection.pathOf(next.getData());
        return path == null ? null : new File(path);
    }
}

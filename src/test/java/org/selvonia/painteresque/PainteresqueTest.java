package org.selvonia.painteresque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PainteresqueTest {
    /**
     * Set from Phone.reset before each test. Tests write settings here before building an
     * activity.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = Phone.reset();
    }

    /** Checks the picker that the main screen started, and returns its chooser intent. */
    private static Intent picker(Activity activity, boolean localOnly) {
        // Request code 1 belongs to the picker. The started intent is a chooser wrapping the
        // GET_CONTENT request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());
        // The picker opened on start is expected to be local only. The one from the ready dialog,
        // with allowNetworkedIms on, is expected not to be.
        assertEquals(localOnly, inner.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
        return started.intent;
    }

    private static File pick(Activity activity, Uri uri) throws Exception {
        // Delivers the chosen URI as the picker's result, runs the job it starts, and returns the
        // file shown, or null when none was shown.
        shadowOf(activity).receiveResult(picker(activity, true), Activity.RESULT_OK, new Intent().setData(uri));
        Phone.runJob();
        return Phone.viewed(activity);
    }

    @Test
    public void startOpensLocalPickerAndCancelledPickerShowsReady() {
        Activity activity = Robolectric.buildActivity(Painteresque.class).setup().get();
        shadowOf(activity).receiveResult(picker(activity, true), Activity.RESULT_CANCELED, null);
        assertEquals("Ready.", Phone.message().toString());
    }

    @Test
    public void readyDialogButtonsOpenSettingsPickerAndQuit() throws Exception {
        // With autoBrowse off, no picker opens on start, so the ready dialog is the first thing
        // shown. allowNetworkedIms on is why the later picker is not local only.
        prefs.edit().putBoolean("autoBrowse", false).putBoolean("allowNetworkedIms", true).commit();
        ActivityController<Painteresque> controller = Robolectric.buildActivity(Painteresque.class).setup();
        Painteresque activity = controller.get();
        AlertDialog ready = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ready.", Phone.message().toString());
        assertEquals("Settings", ready.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals("New Image", ready.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Quit", ready.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        Phone.click(ready, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The return from Settings runs the whole lifecycle, so the next click goes to the dialog
        // shown after resuming.
        controller.pause().stop().restart().start().resume();

        Phone.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(picker(activity, false), Activity.RESULT_CANCELED, null);
        Phone.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStopsTheRunningJob() throws Exception {
        // The gallery is slow to hand the photo over, so the job is still loading it.
        Gallery.photo = Phone.photo("slow.jpg", 64, 48, 1);
        // A count of 1 makes Gallery.openFile wait, which keeps the job in its loading step.
        Gallery.hold = new CountDownLatch(1);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Activity activity = Robolectric.buildActivity(Painteresque.class).setup().get();
        shadowOf(activity).receiveResult(picker(activity, true), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/7")));
        // The job is captured before cancelling, so its thread can still be watched after the
        // dialog closes.
        ImageProcessor job = Phone.processor();
        Phone.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(job.cancelled);
        assertEquals("Ready.", Phone.message().toString());

        // The latch is never released, so the worker has to end by way of the cancel, and none of
        // its output may reach a viewer.
        Phone.idleUntil(() -> job.thread != null && !job.thread.isAlive());
        assertFalse(job.thread.isAlive());
        assertNull(Phone.viewed(activity));
        assertEquals("Ready.", Phone.message().toString());
    }

    @Test
    public void pickedPhotoIsFilteredSavedIndexedAndViewed() throws Exception {
        File photo = Phone.photo("photo.jpg", 96, 64, 1);
        Activity activity = Robolectric.buildActivity(Painteresque.class).setup().get();
        File saved = pick(activity, Uri.fromFile(photo));

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The saved name replaces the extension, so "photo.jpg" becomes "photo.ptrsq.jpg".
        assertEquals(new File(pictures, "photo.ptrsq.jpg"), saved);
        Bitmap in = BitmapFactory.decodeFile(photo.getPath()), out = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(96, out.getWidth());
        assertEquals(64, out.getHeight());
        // The painter effect flattens the fine checks and leaves the gradient nearly as it was.
        assertTrue(contrast(out, 10) < contrast(in, 10) / 2);
        // Checked at (80, 40), in the right half and away from the columns that contrast samples,
        // within 12 levels.
        assertEquals(grey(in, 80, 40), grey(out, 80, 40), 12);
    }

    @Test
    public void badImagesEndOnErrorsWithoutViewer() throws Exception {
        Activity activity = Robolectric.buildActivity(Painteresque.class).setup().get();
        // A text file with an image name cannot be decoded, so the job must end on an error rather
        // than a picture.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.jpg");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a picture");
        }
        assertNull(pick(activity, Uri.fromFile(text)));
        assertEquals("Utter Failure.", Phone.message().toString());

        // Clicking POSITIVE on the dialog starts a new picker before each further pick.
        Phone.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(pick(activity, null));
        assertEquals("Nil (bogus) image provided", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready.", Phone.message().toString());

        // The gallery has no row for this photo: its cursor comes back empty.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Phone.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(pick(activity, Uri.parse("content://gallery/images/gone")));
        assertEquals("Sorry, unable to open that image", ShadowToast.getTextOfLatestToast());
        // The app must close the cursor it was given, even when the cursor has no row.
        assertTrue(Gallery.served.isClosed());
        assertEquals("Ready.", Phone.message().toString());

        Phone.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // A URI that is neither file nor content gives the same toast as a missing row.
        assertNull(pick(activity, Uri.parse("http://example.invalid/photo.jpg")));
        assertEquals("Sorry, unable to open that image", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready.", Phone.message().toString());

        // With storage reported as removed, the photo itself is fine but saving fails, and that
        // message ends the run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Phone.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(pick(activity, Uri.fromFile(Phone.photo("photo.jpg", 32, 32, 1))));
        assertEquals("Unable to save.  Sdcard full or missing?", Phone.message().toString());
    }

    @Test
    public void sharedPhotoIsFilteredAndAgainUsesNewSettings() throws Exception {
        // The photo is shared rather than picked, so no picker result is involved.
        ActivityController<Painteresque> controller = Phone.share(Phone.photo("shared.jpg", 64, 48, 1));
        List<String> statuses = Phone.runJob();
        File saved = Phone.viewed(controller.get());
        assertEquals("shared.ptrsq.jpg", saved.getName());
        assertTrue(statuses.toString(), statuses.contains("Complete"));
        int before = grey(BitmapFactory.decodeFile(saved.getPath()), 50, 40);

        // Back from the settings screen with the lightness inverted, the user asks for it again.
        prefs.edit().putBoolean("swapL", true).commit();
        controller.pause().stop().restart().start().resume();
        // Clicking NEGATIVE on the dialog after the run filters the shared image again, into the
        // same file.
        Phone.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        Phone.runJob();
        assertEquals(saved, Phone.viewed(controller.get()));
        // With lightness swapped, the grey at (50, 40) must move by more than 40 levels.
        assertNotEquals(before, grey(BitmapFactory.decodeFile(saved.getPath()), 50, 40), 40);
    }

    @Test
    public void sharedContentPhotoWithOnlyItsNameIsFiltered() throws Exception {
        Gallery.photo = Phone.photo("plain.jpg", 64, 48, 1);
        // A count of 0 lets openFile return at once.
        Gallery.hold = new CountDownLatch(0);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/images/plain"));
        Activity activity = Robolectric.buildActivity(Painteresque.class, share).setup().get();
        Phone.runJob();
        File saved = Phone.viewed(activity);
        assertEquals("IMG_8.ptrsq.jpg", saved.getName());
        assertEquals(64, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void exifRotatedPhotoComesOutUpright() throws Exception {
        prefs.edit().putInt("smagL", 0).commit();
        // Stored 64 x 48 with EXIF orientation 6, so the upright output is 48 wide and 64 tall.
        File photo = Phone.photo("turned.jpg", 64, 48, 6);
        Activity activity = Phone.share(photo).get();
        Phone.runJob();
        Bitmap out = BitmapFactory.decodeFile(Phone.viewed(activity).getPath());
        assertEquals(48, out.getWidth());
        assertEquals(64, out.getHeight());
        // Turned 90 degrees clockwise, the stored top-left marker shows at the top right.
        int marker = out.getPixel(44, 3), source = BitmapFactory.decodeFile(photo.getPath()).getPixel(3, 3);
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals((source >> shift) & 0xff, (marker >> shift) & 0xff, 4);
        }
        // By the same mapping, stored (50, 40) lands at (48 - 1 - 40, 50) = (7, 50).
        assertEquals(grey(BitmapFactory.decodeFile(photo.getPath()), 50, 40), grey(out, 7, 50), 4);
    }

    /** The gallery's side of a content: URI: its MediaStore row, and the photo itself. */
    public static class Gallery extends ContentProvider {
        static File photo;
        static CountDownLatch hold;
        /**
         * Holds the last cursor handed out, so a test can check that the app closed it.
         */
        static Cursor served;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if ("plain".equals(uri.getLastPathSegment())) {
                // A plain file sharer answers only the openable columns: here the name.
                MatrixCursor named = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
                named.addRow(new Object[] {"IMG_8.jpg"});
                return named;
            }
            // The three values fit a projection of name, MIME type and orientation, in that order;
            // MatrixCursor.addRow throws for a projection of any other length. The orientation of
            // 90 is what the MediaStore rotation test turns by.
            MatrixCursor row = new MatrixCursor(projection);
            // "gone" gets an empty cursor, like a photo that has no row.
            if (!"gone".equals(uri.getLastPathSegment())) {
                row.addRow(new Object[] {"IMG_7.jpg", "image/jpeg", 90});
            }
            served = row;
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // A count of 1 keeps the caller waiting and a count of 0 lets it through. An
                // interrupt becomes FileNotFoundException, the only checked exception openFile may
                // throw.
                hold.await();
            } catch (InterruptedException e) {
                throw new FileNotFoundException("stopped while waiting");
            }
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedContentPhotoWithMediaStoreRotationComesOutUpright() throws Exception {
        prefs.edit().putInt("smagL", 0).commit();
        Gallery.photo = Phone.photo("stored.jpg", 64, 48, 1);
        Gallery.hold = new CountDownLatch(0);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Activity activity = Robolectric.buildActivity(Painteresque.class).setup().get();
        File saved = pick(activity, Uri.parse("content://gallery/images/7"));
        // The name comes from the gallery row, IMG_7.jpg, not from the photo file.
        assertEquals("IMG_7.ptrsq.jpg", saved.getName());
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        // The row's orientation of 90 turns the 64 x 48 photo upright to 48 x 64.
        assertEquals(48, out.getWidth());
        assertEquals(64, out.getHeight());
        // (44, 3) is where stored (3, 3) lands after the quarter turn. The pixel there must read
        // full red and no green, within 8.
        assertEquals(0xff, out.getPixel(44, 3) >> 16 & 0xff, 8);
        assertEquals(0, out.getPixel(44, 3) >> 8 & 0xff, 8);
    }

    @Test
    public void settingsPreviewFiltersLastImageAndTapFiltersItAgain() throws Exception {
        // previewIconSize 50 sets the preview's width, so the 200 x 100 photo shows at 50 x 25,
        // keeping its 2 : 1 shape.
        prefs.edit().putInt("previewIconSize", 50).commit();
        ActivityController<Painteresque> main = Phone.share(Phone.photo("preview.jpg", 200, 100, 1));
        Phone.runJob();
        assertNotNull(Phone.viewed(main.get()));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        android.widget.ImageView preview = settings.findViewById(R.id.preview_image);
        // Waits until the preview holds a drawable before reading its size.
        Phone.idleUntil(() -> preview.getDrawable() != null);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(50, preview.getLayoutParams().width);
        assertEquals(50, shown.getWidth());
        assertEquals(25, shown.getHeight());

        // Choosing another import setting must produce a new bitmap, which is detected by
        // identity.
        SettingsTest.choose(settings, "import", "Lithograph");
        Phone.idleUntil(() -> ((android.graphics.drawable.BitmapDrawable) preview.getDrawable()).getBitmap() != shown);

        // Tapping the preview closes Settings, and on return the main screen runs the last image
        // again and hands a file to the viewer.
        preview.performClick();
        assertTrue(settings.isFinishing());
        main.pause().stop().restart().start().resume();
        Phone.runJob();
        assertNotNull(Phone.viewed(main.get()));
    }

    /** Mean difference between neighbours over the left half's rows. */
    private static int contrast(Bitmap b, int y) {
        // Sums the neighbour differences from x = 10 while x < width / 2 - 2, then divides by
        // width / 2 - 12 pairs. At width 96 that is x from 10 to 45, which is 36 pairs.
        int sum = 0;
        for (int x = 10; x < b.getWidth() / 2 - 2; x++) {
            sum += Math.abs(grey(b, x, y) - grey(b, x + 1, y));
        }
        return sum / (b.getWidth() / 2 - 12);
    }

    private static int grey(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // A plain mean of red, green and blue, truncated.
        return ((p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff)) / 3;
    }
}

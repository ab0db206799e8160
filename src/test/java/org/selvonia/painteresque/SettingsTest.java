/*
 * Robolectric tests of the Settings screen, driven the way a user would drive it: tapping a
 * preference's row opens its dialog, and an item or button is then picked. The effects are read
 * back through a new Settings2 made from the application context, and also through the rows'
 * summaries. Together the tests cover slider snapping, built-in and saved presets, exporting and
 * refused names, deletion, ordering of presets by use, and the website link. Every test starts
 * from Phone.reset.
 */
package org.selvonia.painteresque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.imaging.UsageTracker;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The returned preferences let a test seed values such as advanced or autosort before the
        // screen is built.
        prefs = Phone.reset();
    }

    private Settings open(boolean advanced) {
        // commit writes synchronously, so the flag is already stored when the new screen reads its
        // preferences.
        prefs.edit().putBoolean("advanced", advanced).commit();
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    /** Taps the preference's row of the screen's list, which opens its dialog. */
    static AlertDialog click(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Adapter items are matched by identity with the Preference, because performItemClick
            // needs the row's position. A preference with no visible row ends in the
            // AssertionError below.
            if (rows.getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                // Assumes the tap opened a dialog; otherwise this returns whatever dialog was
                // shown last.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row for " + key);
    }

    static void choose(PreferenceActivity screen, String key, String value) {
        AlertDialog dialog = click(screen, key);
        // findIndexOfValue turns the value into its entry position, which is the item index in the
        // dialog's list; an unknown value gives -1.
        shadowOf(dialog).clickOnItem(((ListPreference) screen.findPreference(key)).findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void export(Settings screen, String name) {
        // The name is typed after the dialog opens and then confirmed with OK, the same order a
        // user follows.
        AlertDialog dialog = click(screen, "export");
        ((EditTextPreference) screen.findPreference("export")).getEditText().setText(name);
        Phone.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static String[] entries(Settings screen, String key) {
        return Arrays.stream(((ListPreference) screen.findPreference(key)).getEntries())
                .map(CharSequence::toString).toArray(String[]::new);
    }

    private Settings2 filter() {
        return new Settings2(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sliderSnapsByPrecisionAndMarksPresetCustom() {
        Settings screen = open(true);
        choose(screen, "precision", "5");

        AlertDialog slider = click(screen, "rot");
        assertEquals("-180", ((TextView) slider.findViewById(R.id.min_value)).getText().toString());
        assertEquals("180", ((TextView) slider.findViewById(R.id.max_value)).getText().toString());
        ((SeekBar) slider.findViewById(R.id.seek_bar)).setProgress(180 + 23);
        assertEquals("20", ((TextView) slider.findViewById(R.id.current_value)).getText().toString());
        Phone.click(slider, DialogInterface.BUTTON_POSITIVE);

        assertEquals(20f, filter().rotation, 0f);
        // Changing a single value away from the loaded preset switches the preset summary to
        // Custom.
        assertEquals("currently: Custom", screen.findPreference("import").getSummary());
        assertEquals("20", screen.findPreference("rot").getSummary());
    }

    @Test
    public void builtInPresetAppliesItsValues() {
        Settings screen = open(false);
        // With no choice stored, the summary names Painteresque 2.
        assertEquals("currently: Painteresque 2", screen.findPreference("import").getSummary());
        choose(screen, "import", "Mars");
        assertEquals("currently: Mars", screen.findPreference("import").getSummary());
        Settings2 mars = filter();
        assertEquals(0.15f, mars.shifts[1], 1e-6f);
        assertEquals(0.3f, mars.magnitudes[0], 1e-6f);

        choose(screen, "import", "Do Nothing");
        assertEquals(0, filter().activeLayers);
        assertEquals(0f, filter().shifts[1], 0f);
    }

    @Test
    public void savedPresetLoadsBackAndBadNamesOrFilesAreRefused() throws Exception {
        Settings screen = open(true);
        choose(screen, "import", "Rainbow");
        // " My/Look " is stored as "My Look.txt": the name is trimmed and its slash becomes a
        // space.
        export(screen, " My/Look ");
        File saved = new File(screen.getExternalFilesDir("settings"), "My Look.txt");
        assertTrue(saved.isFile());

        choose(screen, "import", "Do Nothing");
        assertEquals(0f, filter().rotation, 0f);
        // The saved file comes back as an import entry under its cleaned name and restores
        // Rainbow's rotation of 120.
        choose(screen, "import", "My Look");
        assertEquals(120f, filter().rotation, 0f);
        assertEquals("120", screen.findPreference("rot").getSummary());
        assertEquals("currently: My Look", screen.findPreference("import").getSummary());

        // A name of only spaces is refused with a toast, and nothing is written.
        export(screen, "  ");
        assertEquals("Invalid name.  Not saved.", ShadowToast.getTextOfLatestToast());

        // Broken.txt is written straight into the folder with just one line, and reading it must
        // fail.
        try (FileWriter writer = new FileWriter(new File(saved.getParentFile(), "Broken.txt"))) {
            writer.write("rot: 7\n");
        }
        export(screen, "Other");
        choose(screen, "import", "Broken");
        assertEquals("ERROR while reading settings", ShadowToast.getTextOfLatestToast());
        // The failed read leaves the earlier values untouched.
        assertEquals(120f, filter().rotation, 0f);
    }

    @Test
    public void deletedPresetLeavesBothListsAndUnshadowsBuiltIn() {
        Settings screen = open(true);
        choose(screen, "import", "Rainbow");
        // A saved preset named like the built-in Mars still gives a single Mars entry, and picking
        // it loads the saved values.
        export(screen, "Mars");
        assertEquals(1, Arrays.stream(entries(screen, "import")).filter("Mars"::equals).count());
        choose(screen, "import", "Mars");
        assertEquals(120f, filter().rotation, 0f);

        // Deleting removes the saved Mars from the delete list only; the import list keeps Mars,
        // which now loads the built-in preset with rotation 0.
        choose(screen, "delete", "Mars");
        assertFalse(Arrays.asList(entries(screen, "delete")).contains("Mars"));
        assertEquals(1, Arrays.stream(entries(screen, "import")).filter("Mars"::equals).count());
        choose(screen, "import", "Mars");
        assertEquals(0f, filter().rotation, 0f);
    }

    @Test
    public void autosortOrdersPresetsByUseAcrossVisits() {
        prefs.edit().putBoolean("autosort", true).commit();
        ActivityController<Settings> first = Robolectric.buildActivity(Settings.class).setup();
        // Mars is used three times and Charcoal once, so Mars must lead and Charcoal follow.
        for (String name : new String[] {"Mars", "Charcoal", "Mars", "Mars"}) {
            choose(first.get(), "import", name);
        }
        // The second screen only sees the counts if they are stored by the time the first screen
        // is destroyed.
        first.pause().stop().destroy();

        Settings again = open(false);
        assertArrayEquals(new String[] {"Mars", "Charcoal", "Painteresque 2"},
                Arrays.copyOf(entries(again, "import"), 3));
    }

    @Test
    public void usageCountsKeepOnlyTheMostUsedNames() {
        UsageTracker counts = new UsageTracker(RuntimeEnvironment.getApplication(), "counts", 0, 2);
        // a is used three times, c twice and b once.
        for (String name : new String[] {"a", "b", "c", "a", "c", "a"}) {
            counts.recordUse(name);
        }
        // save returns null on success.
        assertEquals(null, counts.save());
        UsageTracker loaded = new UsageTracker(RuntimeEnvironment.getApplication(), "counts", 0, 2);
        // After the reload, a and c lead by count, while b falls behind the unused d in input
        // order, so its single use was not kept.
        assertArrayEquals(new String[] {"a", "c", "d", "b"}, loaded.sortByUsage(new String[] {"d", "b", "c", "a"}));
    }

    @Test
    public void websiteOpensTheAppPage() {
        Settings screen = open(false);
        click(screen, "website");
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://app-homepage.example/android/", browser.getDataString());
    }
}

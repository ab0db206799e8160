/*
 * Reads filter settings once, in the constructor, from the default shared preferences into fields
 * that ImageProcessor reads. Stored integer percentages become factors: slopes are 1 + n/100,
 * shifts are n/100, and magnitudes are (100 - n)/100, raised to at least 0.01. activeLayers counts
 * bands whose magnitude is not 1. The read helpers fall back to the default when a stored value
 * has another type. Static tables pair preference keys with type codes, and filter names with raw
 * resources, by index.
 */
package org.selvonia.painteresque;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class Settings2 {

    /**
     * Parallel to prefTypes: the same index describes the same key.
     */
    public static final String[] prefKeys = {
            "retinalModel",
            "swapL", "swapC", "swapD",
            "rot",
            "slopeL", "slopeC", "slopeD",
            "shiftL", "shiftC", "shiftD",
            "smagL", "smagC", "smagD",
            "blacktrim"};

    /**
     * typeFor returns the entry at the matching key's index; both arrays have 15 entries.
     */
    public static final int[] prefTypes = {
            3,
            1, 1, 1,
            2,
            2, 2, 2,
            2, 2, 2,
            2, 2, 2,
            2};

    /**
     * Parallel to filterResources: the same index names the same raw resource, 9 entries each.
     */
    public static final String[] filterNames = {
            "Painteresque 2",
            "Lithograph",
            "Colored Pencil",
            "Charcoal",
            "Rainbow",
            "Mars",
            "Portrait",
            "Painteresque 1",
            "Do Nothing"
    };

    public static final int[] filterResources = {
            R.raw.v2,
            R.raw.lithograph,
            R.raw.colpencil,
            R.raw.charcoal,
            R.raw.rainbow,
            R.raw.mars,
            R.raw.portrait,
            R.raw.orig,
            R.raw.noop
    };

    private SharedPreferences prefs;

    public final boolean[] swapFlags;
    public final float[] slopes;
    public final float[] shifts;
    public final float[] magnitudes;

    /**
     * Parsed from a string preference, so a stored value that is not an integer makes
     * Integer.parseInt throw out of the constructor.
     */
    public int previewSize;
    public final boolean autoBrowse;
    public final boolean allowNetworked;
    public final boolean normalModel;

    public final float rotation;

    final public int blackTrim;

    public final int activeLayers;

    public Settings2(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        swapFlags = new boolean[3];
        slopes = new float[3];
        shifts = new float[3];
        magnitudes = new float[3];

        previewSize = Integer.parseInt(readString("previewSize", "0"));
        autoBrowse = readBoolean("autoBrowse", true);
        allowNetworked = readBoolean("allowNetworkedIms", false);

        // True when the preference is "norm" or unset; it selects the Gaussian filter in
        // ImageProcessor.
        normalModel = readString("retinalModel", "norm").equals("norm");

        swapFlags[0] = readBoolean("swapL", false);
        swapFlags[1] = readBoolean("swapC", false);
        swapFlags[2] = readBoolean("swapD", false);

        // Degrees of chroma rotation applied by adjustColors.
        rotation = readInt("rot", 0);

        blackTrim = readInt("blacktrim", 0);

        // A stored 50 gives slope 1.5; a stored shift of 10 gives 0.1.
        slopes[0] = 1f + 0.01f * readInt("slopeL", 0);
        slopes[1] = 1f + 0.01f * readInt("slopeC", 0);
        slopes[2] = 1f + 0.01f * readInt("slopeD", 0);

        shifts[0] = 0.01f * readInt("shiftL", 0);
        shifts[1] = 0.01f * readInt("shiftC", 0);
        shifts[2] = 0.01f * readInt("shiftD", 0);

        // "Magnitude" is 100 less the stored setting.
        magnitudes[0] = 0.01f * (100 - readInt("smagL", 80));
        magnitudes[1] = 0.01f * (100 - readInt("smagC", 0));
        magnitudes[2] = 0.01f * (100 - readInt("smagD", 0));

        // A stored 100 or more would give 0 or less, so it is raised to 0.01. A stored 0 gives
        // exactly 1.0, so that band is inactive. With the defaults, L is 0.2 and the chroma bands
        // are 1.0, giving activeLayers 1.
        int active = 0;
        for (int i = 0; i < 3; i++) {
            if (magnitudes[i] <= 0f) {
                magnitudes[i] = 0.01f;
            }
            if (magnitudes[i] != 1f) {
                active++;
            }
        }

        activeLayers = active;
    }

    /**
     * A ClassCastException from a value stored under another type yields the default. The same
     * holds for readInt and readString.
     */
    private boolean readBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {

        }
        return defaultValue;
    }

    private int readInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {

        }
        return defaultValue;
    }

    private String readString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (ClassCastException e) {

        }
        return defaultValue;
    }

    /**
     * Linear search over prefKeys. A null or unknown key gives 0.
     */
    public static int typeFor(String key) {
        if (key == null) {
            return 0;
        }
        for (int i = 0; i < prefKeys.length; i++) {
            if (key.equals(prefKeys[i])) {
                return prefTypes[i];
            }
        }
        return 0;
    }
}

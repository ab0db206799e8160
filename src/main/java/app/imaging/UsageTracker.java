/*
 * Keeps a use count per name in memory, seeded at construction from a SharedPreferences file, and
 * uses it to order name arrays most used first. recordUse changes memory only. Nothing reaches
 * storage until save, which rewrites the file with just the maxNames highest counts, so rarely
 * used names drop out over time.
 */
package app.imaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each name is used, kept in an app-private preferences store.
 */
public class UsageTracker {
    private final SharedPreferences store;
    private final int maxNames;
    private final HashMap<String, Integer> counts = new HashMap<String, Integer>();
    /** Most used first. */
    private final Comparator<String> byUsage = new Comparator<String>() {
        public int compare(String a, String b) {
            // A name never recorded counts as 0, so it sorts after every recorded name.
            return count(b) - count(a);
        }
    };

    /** Loads the saved counts of the store storeName, opened with mode. */
    public UsageTracker(Context context, String storeName, int mode, int maxNames) {
        this.store = context.getSharedPreferences(storeName, mode);
        this.maxNames = maxNames;
        for(Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // Entries of other types in the same store are skipped rather than failing the cast.
            if(entry.getValue() instanceof Integer) {
                counts.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
    }

    public void recordUse(String name) {
        counts.put(name, count(name) + 1);
    }

    /** Most used first; equal counts keep their given order. */
    public String[] sortByUsage(String[] names) {
        // A copy is sorted, so the caller's array is left unchanged. Arrays.sort on objects is
        // stable, which is what keeps ties in their input order.
        String[] sorted = names.clone();
        Arrays.sort(sorted, byUsage);
        return sorted;
    }

    /**
     * Writes the counts of the maxNames most used names. Returns null, or a message saying what
     * failed.
     */
    public String save() {
        ArrayList<String> names = new ArrayList<String>(counts.keySet());
        Collections.sort(names, byUsage);
        // The store is cleared first, so that names past the cut, or no longer counted, also leave
        // the file.
        SharedPreferences.Editor editor = store.edit().clear();
        for(int i = 0; i < names.size() && i < maxNames; ++i) {
            editor.putInt(names.get(i), count(names.get(i)));
        }
        return editor.commit() ? null : "Unable to save the usage counts.";
    }

    private int count(String name) {
        Integer count = counts.get(name);
        return count == null ? 0 : count;
    }
}

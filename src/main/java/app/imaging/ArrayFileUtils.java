/*
 * Static helpers for merging and searching name arrays, allocating a [band][row][column] float
 * image, and building an output file name and its place in the shared Pictures folder. None of
 * them keeps state. Each works only on its arguments and, for files, on the device's external
 * storage state.
 */
package app.imaging;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashSet;

/**
 * Static helpers for string arrays, image arrays and output file names.
 */
public class ArrayFileUtils {

    /**
     * The names of a, then those of b that a lacks, each once and in order.
     */
    public static String[] union(String[] a, String[] b) {
        // A LinkedHashSet drops repeats but keeps first-insertion order, so a name found in both
        // arrays stays at its position in a.
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for(String name : a) {
            names.add(name);
        }
        for(String name : b) {
            names.add(name);
        }
        return names.toArray(new String[names.size()]);
    }

    public static boolean containsString(String[] a, String s) {
        return indexOfString(a, s) >= 0;
    }

    /** Returns -1 when s is absent. */
    public static int indexOfString(String[] a, String s) {
        for(int i = 0; i < a.length; ++i) {
            // Every entry of a is dereferenced, so a must hold no nulls. With duplicates the first
            // match wins, and a null s never matches, giving -1.
            if(a[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public static float[][][] newFloat3D(int a, int b, int c) {
        return new float[a][b][c];
    }

    /**
     * Replaces the extension, the part after the last '.', with last, or adds "." + last when
     * there is none. "IMG_1.jpg" with "ptrsq.jpg" gives "IMG_1.ptrsq.jpg".
     */
    public static String withLastComponent(String name, String last) {
        int dot = name.lastIndexOf('.');
        if(dot < 0) {
            return name + "." + last;
        }
        // The dot itself is kept and only the last extension is replaced, so "a.b.jpg" with "png"
        // gives "a.b.png".
        return name.substring(0, dot + 1) + last;
    }

    /**
     * The file of that name in the public Pictures folder, which is made when missing. Returns null
     * when storage isn't mounted or the folder can't be made.
     */
    public static File findPublicFile(String name) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A path that exists as a plain file fails isDirectory, and then mkdirs fails too, so that
        // case also returns null.
        if(dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return null;
        }
        return new File(dir, name);
    }
}

/*
 * Hands out content URIs numbered from 1 for each new path and calls back inside scanFile, where
 * Android's scanner calls back later, asynchronously.
 */
package host;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone's media scanner, part of the host under Robolectric (whose own
 * MediaScannerConnection never calls back). It indexes each path it is given under a content URI
 * of its own numbering and calls back with that URI.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
    private static final Map<String, Uri> index = new LinkedHashMap<String, Uri>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri;
            synchronized (index) {
                uri = index.get(path);
                if (uri == null) {
                    uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            index.size() + 1);
                    index.put(path, uri);
                }
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    /** The indexed path of a URI handed out here, or null: how the viewer finds the file. */
    public static String pathOf(Uri uri) {
        synchronized (index) {
            for (Map.Entry<String, Uri> entry : index.entrySet()) {
                if (entry.getValue().equals(uri)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}

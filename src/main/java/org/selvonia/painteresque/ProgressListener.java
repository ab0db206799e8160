/*
 * Called on the UI thread when ImageProcessor's progress or status changes.
 */
package org.selvonia.painteresque;

interface ProgressListener {
    public void onUpdate();
}

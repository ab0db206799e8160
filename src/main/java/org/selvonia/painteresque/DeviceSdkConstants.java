package org.selvonia.painteresque;

import android.os.Build;

/**
 * Read once from the running device. Implementers use sdkVersion without qualifying it.
 */
interface DeviceSdkConstants {
	/** The SDK level of the running device. */
	static final int sdkVersion = Build.VERSION.SDK_INT;
}

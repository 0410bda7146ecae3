/*
 * Reports whether external storage is mounted for writing and where its root is.
 */
package com.tools;

import android.os.Environment;

/**
 * External storage ("SD card") state and root path.
 */
public class SdCardUtils {

	/** True when external storage is mounted writable. */
	public static boolean isSdCardExist() {
		// A read-only mount counts as absent.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Root directory of external storage, without a trailing "/". */
	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}

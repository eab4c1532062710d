/*
 * Static log helpers under SKBConfig.TAG: d discards its message, i logs info, and e logs errors,
 * adding a stack trace when a throwable is given.
 */
package com.welritra.iDoorCam;

import android.util.Log;

public class SKBLogger {
	// Debug logging is disabled
	public static void d(String logString) {
	}
	
	public static void i(String logString) {
		Log.i(SKBConfig.TAG,logString);
	}
	
	public static void e(String logString, Throwable throwable) {
		if (throwable != null)
			Log.e(SKBConfig.TAG, logString, throwable);
		else
			Log.e(SKBConfig.TAG, logString);
	}
}

/*
 * Shared constants: base addresses for images, media and recordings, a splash delay, dialog
 * identifiers, numeric error codes from the web service and their quoted text forms, and a
 * connection key. Everything here is static and read directly by callers.
 */
package com.welritra.iDoorCam.utils;

public class SKBConstants {

	/**
	 * Not final, so these base addresses can be reassigned at runtime and every later reader sees
	 * the new value.
	 */
	public static String IMAGE_BASE_URL = "https://webservice.doorcam.example/userimages/";

	public static String MEDIA_BASE_URL = "https://media-store.example/clips/";

	public final static int CC3X_SPLASH_DELAY = 1500;	// 1.5 seconds

	public final static String WIFI_DEVICE_NAME = "PelvoVik";

	/**
	 * Ends with a slash, so a file name can be appended directly.
	 */
	public final static String DEVICE_LOG_PREFIX = "https://s3.amazonaws.com/doorcam-recordings/";

	// Network status
	public final static int ERROR = 1;
	/**
	 * Shares the value 3 with DLG_PASSWORD_INVALID, so the two numberings must not be mixed in one
	 * switch.
	 */
	public final static int NO_INTERNET = 3;

	/**
	 * The value includes the double quotes, as a JSON string literal carries them.
	 */
	public final static String ERR_NO_INTERNET = "\"NO INTERNET\"";

	// Dialogs
	public final static int DLG_NO_WIFI_AVAILABLE = ERROR;

	/**
	 * Dialog ids run from 1 to 8, with the first reusing ERROR.
	 */
	public final static int DLG_SSID_INVALID = 2;

	public final static int DLG_PASSWORD_INVALID = 3;

	public final static int DLG_GATEWAY_IP_INVALID = 4;

	public final static int DLG_KEY_INVALID = 5;

	public final static int DLG_CONNECTION_SUCCESS = 6;

	public final static int DLG_CONNECTION_FAILURE = 7;

	public final static int DLG_CONNECTION_TIMEOUT = 8;


    // Errors in the JSON response
	public final static int NO_ERROR = 0;
	/**
	 * Codes are negative and grouped by thousands: -1xxx for users and login, -2xxx for devices,
	 * -3xxx for passwords, -9xxx for images and unknown errors.
	 */
	public final static int MISSING_USER_ID = -1002;
	public final static int INVALID_USER_ID = -1003;
	public final static int INVALID_LOGIN_CREDENTIALS = -1010;
	public final static int MAX_LOGIN_FAIL = -1001;

	public final static int DUPLICATE_DEVICE_ID = -2010;
	public final static int DUPLICATE_USERNAME = -1020;
	public final static int INVALID_DEVICE_ID = -2001;
	public final static int INVALID_PASSWORD = -3001;
	public final static int MISSING_IMAGE = -9001;
	public final static int PERMISSION_DENIED = -1030;
	public final static int UNKNOWN_ERROR = -9999;

	// Error strings built from the error numbers above
	public final static String ERR_NO_ERROR = "\"Error: 0\"";
	/**
	 * Carries no number, unlike the others, so it holds only the shared prefix.
	 */
	public final static String ERR_ERROR = "\"Error:\"";
	/**
	 * These strings are literals, not built from the ints, so changing a code means editing its
	 * matching string as well.
	 */
	public final static String ERR_MAX_LOGIN_FAIL = "\"Error: -1001\"";
	public final static String ERR_MISSING_USER_ID = "\"Error: -1002\"";
	public final static String ERR_INVALID_USER_ID = "\"Error: -1003\"";
	public final static String ERR_INVALID_LOGIN_CREDENTIALS = "\"Error: -1010\"";
	public final static String ERR_DUPLICATE_DEVICE_ID = "\"Error: -2010\"";
	public final static String ERR_DUPLICATE_USERNAME = "\"Error: -1020\"";
	public final static String ERR_INVALID_DEVICE_ID = "\"Error: -2001\"";
	public final static String ERR_INVALID_PASSWORD = "\"Error: -3001\"";
	public final static String ERR_MISSING_IMAGE = "\"Error: -9001\"";
	public final static String ERR_PERMISSION_DENIED = "\"Error: -1030\"";
	public final static String ERR_UNKNOWN_ERROR = "\"Error: -9999\"";

	/**
	 * Sixteen characters long.
	 */
	public final static String CONN_ENCP_KEY = "1111111111111111";
}

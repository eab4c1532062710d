package com.welritra.iDoorCam;

/*
 * Singleton holding global properties.
 */

public class SKBGlobalProperties {
    // There should be only one instance of this object (Singleton pattern)
    private static SKBGlobalProperties mInstance = null;

    public int isRinging = 0;

    protected SKBGlobalProperties() {
        // Exists only to thwart instantiation.
    }

    public static synchronized SKBGlobalProperties getInstance() {
        if (mInstance == null) {
            mInstance = new SKBGlobalProperties();
        }
        return mInstance;
    }
}

package com.welritra.iDoorCam.utils.ImageProcessing;

import android.content.Context;

/*
 * Loads images for a screen, showing the stub image until one is loaded.
 */
public class ImageLoader {

	private final Context context;
	private final int stubResourceId;

	/**
	 * Keeps the context and the stub image resource for later loads.
	 */
	public ImageLoader(Context context, int stubResourceId) {
		this.context = context;
		this.stubResourceId = stubResourceId;
	}
}

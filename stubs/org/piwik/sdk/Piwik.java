// Stand-in for the Piwik analytics SDK (org.piwik.sdk): only the calls the app makes; nothing is sent anywhere.
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class Piwik {

	private static Piwik instance;

	public static synchronized Piwik getInstance(Context context) {
		if (instance == null) {
			instance = new Piwik();
		}
		return instance;
	}

	public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
		return new Tracker(new URL(trackerUrl), siteId);
	}
}

// Stand-in for the Piwik analytics SDK (org.piwik.sdk): the tracker the app calls; nothing is sent anywhere.
package org.piwik.sdk;

import java.net.URL;

public class Tracker {

	private final URL url;
	private final int siteId;

	Tracker(URL url, int siteId) {
		this.url = url;
		this.siteId = siteId;
	}

	public Tracker setUserCustomVariable(int index, String name, String value) {
		return this;
	}

	public Tracker trackScreenView(String path, String title) {
		return this;
	}

	public Tracker trackEvent(String category, String action) {
		return this;
	}

	public Tracker trackEvent(String category, String action, String label) {
		return this;
	}
}

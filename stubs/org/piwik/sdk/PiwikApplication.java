// Stand-in for the Piwik analytics SDK (org.piwik.sdk): the application base class the app extends.
package org.piwik.sdk;

import android.app.Application;

public abstract class PiwikApplication extends Application {

	public abstract Tracker getTracker();
}

package com.pelvovik;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvovik.activities.PelvoVik;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: launches the app (PelvovikApplication and the launcher PelvoVik) in its host, Robolectric,
 * against the stand-ins, and prints what the screen shows. Run with: mvn -B test -Dtest=Start
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(PelvoVik.class).setup().get();
		// Waits for push registration so the printed token is the stored one.
		waitFor(() -> config().getDeviceToken().length() > 30);
		System.out.println("PelvoVik is showing " + screen.getClass().getSimpleName() + " (web service " + SERVICE + "):");
		print(screen.getWindow().getDecorView());
		System.out.println("push registration token: " + config().getDeviceToken());
	}

	private static void print(View view) {
		// isShown is false when the view or any ancestor is hidden, so only visible text is
		// printed.
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		}
		// Walks depth-first in child order, so the output follows the screen's layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

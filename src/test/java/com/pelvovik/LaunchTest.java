/*
 * Checks the welcome screen's two routes: that it registers for push and offers the existing-user
 * and new-user buttons, the latter leading to the about screen, and that a saved auto-login
 * account skips straight to the dashboard.
 */
package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.pelvovik.activities.AboutActivity;
import com.pelvovik.activities.DashBoardActivity;
import com.pelvovik.activities.PelvoVik;
import com.welritra.iDoorCam.SKBConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

	@Test
	public void welcomeScreenRegistersForPushAndOffersBothWays() throws Exception {
		PelvoVik welcome = Robolectric.buildActivity(PelvoVik.class).setup().get();

		assertEquals("Existing User", ((Button) welcome.findViewById(R.id.existingUser)).getText().toString());
		Button newUser = (Button) welcome.findViewById(R.id.newUser);
		assertEquals("New User", newUser.getText().toString());
		// Push registration finishes after the screen is set up, so the test waits until the
		// stored token is longer than 30 characters.
		waitFor(() -> config().getDeviceToken().length() > 30);
		assertTrue(SKBConfig.getIDCConfig(context()).getDeviceToken().startsWith("local-"));

		newUser.performClick();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void savedAutoLoginAccountGoesStraightToTheDashboard() {
		// commit() writes synchronously, so the saved account and auto-login flag are in place
		// before the welcome screen reads them.
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString(SKBConfig.PREFS_USERNAME, "ann@pelvovik.test").putBoolean(SKBConfig.PREFS_AUTO_LOGIN, true).commit();

		PelvoVik welcome = Robolectric.buildActivity(PelvoVik.class).setup().get();

		// With auto-login saved, the welcome screen starts the dashboard without any tap.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
	}
}

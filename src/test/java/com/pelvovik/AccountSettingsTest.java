/*
 * Robolectric tests for the settings, logout, account, edit-account and change-password screens.
 * Each test signs in a new user, builds the screen, clicks its views and checks three things: the
 * next started intent, the flags and values kept in the config, and what the web service returns
 * through ws. clickRow, fillPasswords and tokens are shared helpers.
 */
package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvovik.activities.PelvoVik;
import com.pelvovik.activities.accounts.AccountsActivity;
import com.pelvovik.activities.accounts.EditAccountActivity;
import com.pelvovik.activities.accounts.EditPasswordActivity;
import com.pelvovik.activities.settings.DeviceNetworkActivity;
import com.pelvovik.activities.settings.SettingsActivity;
import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.manager.SKBAccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Settings, log out, account, edit account, change password. */
public class AccountSettingsTest extends AppTestBase {

	/**
	 * Settings rows: row 1 toggles auto-login and row 2 toggles push notifications, and each click
	 * must change only its own setting. Row 0 opens AccountsActivity, row 3 opens
	 * DeviceNetworkActivity, and rows 4 to 6 open the three links in order.
	 */
	@Test
	public void settingsTogglesAreSavedAndRowsOpenTheirScreens() {
		newLoggedInUser();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.global_settings_menu);
		// Lays out the list's child views, so getChildAt can reach the rows.
		shadowOf(list).populateItems();

		((ToggleButton) list.getChildAt(1).findViewById(R.id.toggle_button)).performClick();
		assertFalse(config().autoLoginEnabled());
		assertTrue(config().pushNotificationEnabled());
		((ToggleButton) list.getChildAt(2).findViewById(R.id.toggle_button)).performClick();
		assertFalse(config().pushNotificationEnabled());
		assertFalse(config().autoLoginEnabled());

		// clickRow consumes the started intent, so each row check sees only its own intent.
		assertEquals(AccountsActivity.class.getName(), clickRow(settings, list, 0).getComponent().getClassName());
		assertEquals("Add a Pelvovik", ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());
		assertEquals(DeviceNetworkActivity.class.getName(), clickRow(settings, list, 3).getComponent().getClassName());
		String[] links = { "http://www.vendor.example/pages/faq", "http://www.vendor.example/pages/support",
				"http://www.vendor.example/pages/legal" };
		for (int i = 0; i < links.length; i++) {
			Intent link = clickRow(settings, list, 4 + i);
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(links[i], link.getDataString());
		}
	}

	/**
	 * Passes a view built for row 4 as the recycled view for row 5, and one built for row 1 as the
	 * recycled view for row 2, the way scrolling reuses them.
	 */
	@Test
	public void settingsRowsRecycledWhileScrollingShowTheirOwnSetting() {
		newLoggedInUser();
		ListView list = (ListView) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.global_settings_menu);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getViewTypeCount()); // plain rows and toggle rows
		// Rows 4 and 5 are both plain rows, so the reused view must take row 5's own title.
		View support = rows.getView(5, rows.getView(4, null, list), list);
		assertEquals("Support", ((TextView) support.findViewById(R.id.title)).getText().toString());
		View push = rows.getView(2, rows.getView(1, null, list), list);
		assertEquals("Push Notifications", ((TextView) push.findViewById(R.id.title)).getText().toString());
		((ToggleButton) push.findViewById(R.id.toggle_button)).performClick();
		// The toggle on the reused view must write push notifications, the setting of row 2, and
		// leave auto-login of row 1 as it was.
		assertFalse(config().pushNotificationEnabled());
		assertTrue(config().autoLoginEnabled());
	}

	/**
	 * The token is registered locally and on the service first, so logout can be seen removing it
	 * from the service's list.
	 */
	@Test
	public void logoutRemovesTokenTurnsAutoLoginOffAndShowsWelcome() throws Exception {
		String email = newLoggedInUser();
		String token = "local-token-0123456789012345678901234567890";
		SKBAccountManager.getInstance().setDeviceToken(context(), config(), token); // as PelvoVik does on launch
		SKBAccountManager.getInstance().addMobileDeviceToken(context(), config(), email, "secret1", token); // as LoginActivity does
		assertTrue(tokens(email).contains(token));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// On the settings screen the nav bar's done button performs the logout.
		settings.findViewById(R.id.navBarDone).performClick();

		assertEquals(PelvoVik.class.getName(), next(settings).getComponent().getClassName());
		// After logout the service no longer lists the token, and auto-login and push
		// notifications are both off.
		assertFalse(tokens(email).contains(token));
		assertFalse(config().autoLoginEnabled());
		assertFalse(config().pushNotificationEnabled());
	}

	/**
	 * The account screen shows the signed-in user's name and email.
	 */
	@Test
	public void accountShowsDetailsAndOpensEditors() throws Exception {
		String email = newLoggedInUser();
		AccountsActivity account = Robolectric.buildActivity(AccountsActivity.class).setup().get();

		assertEquals("Ann Smith", ((TextView) account.findViewById(R.id.account_settings_name)).getText().toString());
		assertEquals(email, ((TextView) account.findViewById(R.id.account_settings_email)).getText().toString());
		TextView password = (TextView) account.findViewById(R.id.account_settings_password);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		// The password field uses the password transformation, which shows one bullet per
		// character: seven bullets for the seven characters of "secret1".
		assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022", password.getTransformationMethod().getTransformation(password.getText(), password).toString());

		account.findViewById(R.id.account_name_holder).performClick();
		Intent edit = shadowOf(account).getNextStartedActivity();
		assertEquals(EditAccountActivity.class.getName(), edit.getComponent().getClassName());
		// Opening the name editor must hand over the current icon as non-empty bytes in userIcon.
		assertTrue(edit.getByteArrayExtra("userIcon").length > 0);
		account.findViewById(R.id.account_password_holder).performClick();
		assertEquals(EditPasswordActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Saving must update the names and icon both on the service and in the local config, and the
	 * config's icon URL must equal the one the service reports.
	 */
	@Test
	public void editAccountSavesNamesAndIconOnServiceAndLocally() throws Exception {
		String email = newLoggedInUser();
		EditAccountActivity edit = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
		// A picked picture sets the icon, so the save goes through uploadIcon with an image.
		pickPicture(edit);
		((EditText) edit.findViewById(R.id.editFirstName)).setText("Anna");
		((EditText) edit.findViewById(R.id.editLastName)).setText("Jones");
		edit.findViewById(R.id.navBarDone).performClick();

		assertEquals(AccountsActivity.class.getName(), next(edit).getComponent().getClassName());
		JSONObject info = new JSONObject(ws("getUserInformation", "userName", email, "password", "secret1"));
		assertEquals("Anna", info.getString("FirstName"));
		assertEquals("Jones", info.getString("LastName"));
		String icon = new JSONObject(ws("getUser", "userName", email, "password", "secret1")).getString("Icon");
		assertFalse(icon.isEmpty());
		assertEquals("Anna", config().getFirstName());
		assertEquals("Jones", config().getLastName());
		assertEquals(icon, config().getUserIconUrl());

		// no service to be reached: the screen says so and stays
		SKBConfig.serverUrl = "http://127.0.0.1:1/webservice.asmx/";
		// With the server URL on a closed local port the upload fails to connect.
		EditAccountActivity offline = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
		pickPicture(offline);
		offline.findViewById(R.id.navBarDone).performClick();
		dialog();
		// On failure a dialog is shown and no next screen is started.
		assertNull(shadowOf(offline).getNextStartedActivity());
	}

	/**
	 * After the change, login with the old password fails, login with the new one succeeds, and
	 * the config holds the new password.
	 */
	@Test
	public void changePasswordChangesItOnTheService() throws Exception {
		String email = newLoggedInUser();
		EditPasswordActivity edit = fillPasswords("secret1", "secret9", "secret9");
		edit.findViewById(R.id.navBarDone).performClick();

		assertEquals(SettingsActivity.class.getName(), next(edit).getComponent().getClassName());
		assertEquals("secret9", config().getPassword());
		assertFalse(SKBAccountManager.getInstance().login(context(), email, "secret1"));
		assertTrue(SKBAccountManager.getInstance().login(context(), email, "secret9"));
	}

	/**
	 * A mismatch between the new password and its repeat gives the generic error; a wrong old
	 * password gives the credentials error.
	 */
	@Test
	public void changePasswordRefusesMismatchAndWrongOldPassword() throws Exception {
		String email = newLoggedInUser();
		EditPasswordActivity edit = fillPasswords("secret1", "secret9", "secret8");
		edit.findViewById(R.id.navBarDone).performClick();
		// The first dialog is dismissed so that dialog() returns the one from the second attempt.
		assertEquals("Something went wrong. Please try again.", shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();

		edit = fillPasswords("wrong1", "secret9", "secret9");
		edit.findViewById(R.id.navBarDone).performClick();
		assertEquals("The email or password you entered is incorrect.", shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(edit).getNextStartedActivity());
		// Checks the service's exact logIn reply for the original password after both refused
		// attempts.
		assertEquals("\"Error: 0\"", ws("logIn", "userName", email, "password", "secret1"));
	}

	/**
	 * Builds a fresh editor and fills its three fields without saving; the caller clicks done.
	 */
	private EditPasswordActivity fillPasswords(String old, String password, String again) {
		EditPasswordActivity edit = Robolectric.buildActivity(EditPasswordActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.old_password)).setText(old);
		((EditText) edit.findViewById(R.id.new_password)).setText(password);
		((EditText) edit.findViewById(R.id.re_password)).setText(again);
		return edit;
	}

	/**
	 * Clicks the row at position, passing the position as the item id too, and returns the intent
	 * it started; it fails with the row number if nothing started.
	 */
	private static Intent clickRow(Activity activity, ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("row " + position + " opened nothing", started);
		return started;
	}

	/**
	 * Returns the service's token list for the user as raw text, authenticating with "secret1", so
	 * it is only valid while that password is unchanged.
	 */
	private static String tokens(String email) throws Exception {
		return ws("getMobileDeviceTokens", "userName", email, "password", "secret1");
	}
}

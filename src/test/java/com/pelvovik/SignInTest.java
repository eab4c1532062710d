/*
 * Checks signing in and signing up against the running service: logging in from the welcome
 * screen, refusing bad input, the forgot-password flow, the about screen's links and sign-up, and
 * creating an account. Accounts are made either directly with ws(), a raw web-service call whose
 * answer text is compared, or through newLoggedInUser(). Each sign-in path is checked for the
 * screen it starts next, for what the config saved, and for whether the push token reached the
 * service. Failures are checked through the latest toast, dialog or field error.
 */
package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovik.activities.AboutActivity;
import com.pelvovik.activities.DashBoardActivity;
import com.pelvovik.activities.ForgotPasswordActivity;
import com.pelvovik.activities.LoginActivity;
import com.pelvovik.activities.NewAccountActivity;
import com.pelvovik.activities.PelvoVik;
import com.welritra.iDoorCam.SKBConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, forgot password, about, create account. */
public class SignInTest extends AppTestBase {

	@Test
	public void loginSavesAccountSendsTokenAndOpensDashboard() throws Exception {
		// The clock value in the address gives each run its own account.
		String email = "login" + System.nanoTime() + "@pelvovik.test";
		// The quoted text Error: 0 is the service's success answer.
		assertEquals("\"Error: 0\"", ws("createAccount", "firstName", "Ann", "lastName", "Smith", "userName", email, "password", "secret1"));
		// The device and watcher results are not checked; they only seed data that the login is
		// expected to copy into the config.
		ws("addDevice", "userName", email, "password", "secret1", "idcNumber", "CODE" + System.nanoTime(), "nickName", "Front door", "networkName", "home");
		ws("addWatcher", "userName", email, "password", "secret1", "wFirstName", "Bob", "wLastName", "Smith",
				"wUserName", "w" + email, "wPassword", "secret2", "wUserType", "Watcher");

		// the welcome screen registers for push, then "Existing User" opens the login screen
		PelvoVik welcome = Robolectric.buildActivity(PelvoVik.class).setup().get();
		// The token is captured only after push registration has stored it, so it can be looked
		// for on the service later.
		waitFor(() -> config().getDeviceToken().length() > 30);
		String token = config().getDeviceToken();
		welcome.findViewById(R.id.existingUser).performClick();
		Intent loginIntent = next(welcome);
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.user_name_edit_text)).setText(email);
		((TextView) login.findViewById(R.id.password_edit_text)).setText("secret1");
		login.findViewById(R.id.sign_in_button).performClick();

		Intent dashboard = next(login);
		assertEquals(DashBoardActivity.class.getName(), dashboard.getComponent().getClassName());
		// After login the config holds the account's name, password, id, devices and watchers, and
		// auto-login is turned on.
		SKBConfig saved = config();
		assertEquals("Ann", saved.getFirstName());
		assertEquals("secret1", saved.getPassword());
		assertFalse(saved.getUserId().isEmpty());
		assertTrue(saved.getDevices(), saved.getDevices().contains("Front door"));
		assertTrue(saved.getUsers(), saved.getUsers().contains("w" + email));
		assertTrue(saved.autoLoginEnabled());
		// The token reaches the service after the dashboard opens, so the test waits until the
		// service lists it.
		waitFor(() -> ws("getMobileDeviceTokens", "userName", email, "password", "secret1").contains(token));
	}

	@Test
	@Config(shadows = TextToast.class)
	public void loginRefusesEmptyFieldAndWrongPassword() throws Exception {
		String email = newLoggedInUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText emailField = (EditText) login.findViewById(R.id.user_name_edit_text);
		TextView password = (TextView) login.findViewById(R.id.password_edit_text);

		emailField.setText(email);
		// With the password empty, a toast asks for the required fields.
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals("Please fill up the required fields.", ShadowToast.getTextOfLatestToast());

		password.setText("wrong1");
		login.findViewById(R.id.sign_in_button).performClick();
		// A wrong password shows a dialog, read here through dialog().
		AlertDialog dialog = dialog();
		assertEquals("Invalid username or password", shadowOf(dialog).getTitle().toString());
		// A refused login starts no other screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordForKnownEmailGoesBackToWelcome() throws Exception {
		String email = newLoggedInUser();
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		((EditText) forgot.findViewById(R.id.emailForgotPass)).setText(email);
		forgot.findViewById(R.id.navBarDone).performClick();

		// A known address returns the user to the welcome screen.
		assertEquals(PelvoVik.class.getName(), next(forgot).getComponent().getClassName());
	}

	@Test
	public void forgotPasswordFlagsMalformedAndUnknownEmail() throws Exception {
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		EditText field = (EditText) forgot.findViewById(R.id.emailForgotPass);

		field.setText("not-an-email");
		forgot.findViewById(R.id.navBarDone).performClick();
		// A malformed address is flagged on the field itself, and no dialog is shown.
		assertEquals("Invalid Email!", field.getError().toString());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		field.setText("nobody" + System.nanoTime() + "@pelvovik.test");
		forgot.findViewById(R.id.navBarDone).performClick();
		// An unknown address is flagged with a dialog and the screen stays open.
		assertEquals("This user does not exist.", shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(forgot).getNextStartedActivity());

		// a service that answers with a plain page and no error code: the general error
		SKBConfig.serverUrl = SERVICE + "/elsewhere/";
		// serverUrl is static, so the next request from this screen goes to the new address.
		forgot.findViewById(R.id.navBarDone).performClick();
		String general = context().getString(R.string.default_error_message);
		// The general error may appear after a delay, so the test waits for that message.
		waitFor(() -> general.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void aboutRowsOpenLinksAndSignUp() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ListView list = (ListView) about.findViewById(R.id.list);
		// The list's rows are created explicitly, so getChildAt returns views for the clicks
		// below.
		shadowOf(list).populateItems();

		String[] opens = { "http://www.vendor.example/how-it-works/", "http://www.vendor.example/product/doorbell-device/" };
		// The first two rows each open their link with a VIEW Intent, in list order.
		for (int i = 0; i < opens.length; i++) {
			list.performItemClick(list.getChildAt(i), i, i);
			Intent link = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(opens[i], link.getDataString());
		}
		// The third row leads to sign-up.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(NewAccountActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createAccountMakesUserOnServiceAndSavesIt() throws Exception {
		String email = "new" + System.nanoTime() + "@pelvovik.test";
		// The welcome screen is built only for its push registration; the token must exist before
		// sign-up so it can be sent with the new account.
		Robolectric.buildActivity(PelvoVik.class).setup(); // the welcome screen registers for push
		waitFor(() -> config().getDeviceToken().length() > 30);
		String token = config().getDeviceToken();
		NewAccountActivity signUp = fillSignUp(email);
		signUp.findViewById(R.id.createAccount).performClick();

		assertEquals(DashBoardActivity.class.getName(), next(signUp).getComponent().getClassName());
		// A direct service login with the new credentials shows the account really exists.
		assertEquals("\"Error: 0\"", ws("logIn", "userName", email, "password", "secret1"));
		assertEquals(email, config().getEmail());
		assertEquals("Ann", config().getFirstName());
		assertTrue(config().autoLoginEnabled());
		// The token reaches the service after the account is created, so the test waits until the
		// service lists it.
		waitFor(() -> ws("getMobileDeviceTokens", "userName", email, "password", "secret1").contains(token));
	}

	@Test
	public void createAccountWithTakenEmailShowsDuplicateDialog() throws Exception {
		String email = newLoggedInUser();
		NewAccountActivity signUp = fillSignUp(email);
		signUp.findViewById(R.id.createAccount).performClick();

		// The address already belongs to the account from newLoggedInUser(), so the duplicate
		// dialog is shown and no screen is started.
		assertEquals("This email is already registered.", shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(signUp).getNextStartedActivity());
	}

	private NewAccountActivity fillSignUp(String email) {
		// All five fields are filled with the password and its confirmation matching, so only the
		// email decides the outcome.
		NewAccountActivity signUp = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
		((TextView) signUp.findViewById(R.id.firstName)).setText("Ann");
		((TextView) signUp.findViewById(R.id.lastName)).setText("Smith");
		((TextView) signUp.findViewById(R.id.email)).setText(email);
		((TextView) signUp.findViewById(R.id.password)).setText("secret1");
		((TextView) signUp.findViewById(R.id.passwordConfirm)).setText("secret1");
		return signUp;
	}
}

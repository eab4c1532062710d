/*
 * Drives the users screens under Robolectric against the web service, each test starting from a
 * new logged-in account made in the @Before method. Watchers are added either straight through
 * SKBAccountManager.addWatcher or through the NewWatcherActivity form. Each test checks both what
 * the screen does (list rows, started intents, toasts, the confirm dialog) and what the service
 * holds afterwards, read back through watchers(). watchers() and the addWatcher calls pass
 * "secret1" as the account's password.
 */
package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovik.activities.NewWatcherActivity;
import com.pelvovik.activities.UsersActivity;
import com.pelvovik.activities.accounts.EditUserActivity;
import com.pelvovik.activities.settings.SettingsActivity;
import com.welritra.iDoorCam.manager.SKBAccountManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Users, add watcher, delete watcher. */
public class UsersTest extends AppTestBase {

	private String email;

	@Before
	public void account() {
		// The account's e-mail also serves as a suffix, so watcher names such as "bob." + email
		// belong to this test's account alone.
		email = newLoggedInUser();
	}

	@Test
	public void usersListsTheWatchersAndLeadsToEditUserAndNewWatcher() throws Exception {
		String bob = "bob." + email;
		// These tests treat a return value of 0 from addWatcher as success.
		assertEquals(0, SKBAccountManager.getInstance().addWatcher(context(), email, "secret1", "Bob", "Jones", bob, "secret2"));
		UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
		ListView list = (ListView) users.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		assertEquals("Bob Jones", title(list));

		// The click must start EditUserActivity with the watcher's id, user name and last name as
		// extras. The id is checked against the WatcherUserId that the service reports for its
		// only watcher.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent edit = shadowOf(users).getNextStartedActivity();
		assertEquals(EditUserActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(watchers().getJSONObject(0).getString("WatcherUserId"), edit.getStringExtra("wUserId"));
		assertEquals(bob, edit.getStringExtra("username"));
		assertEquals("Jones", edit.getStringExtra("lastname"));

		// On this screen the navBarDone view carries the text "Add" and opens the new-watcher
		// form.
		TextView add = (TextView) users.findViewById(R.id.navBarDone);
		assertEquals("Add", add.getText().toString());
		add.performClick();
		assertEquals(NewWatcherActivity.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anAccountWithoutWatchersShowsNoUsersFound() {
		ListView list = (ListView) Robolectric.buildActivity(UsersActivity.class).setup().get().findViewById(R.id.list);
		// With no watchers the list still holds one row, a placeholder titled "No users found".
		// The count alone therefore can't tell an empty account from one with a single watcher.
		assertEquals(1, list.getCount());
		assertEquals("No users found", title(list));
	}

	@Test
	public void newWatcherIsCreatedOnTheService() throws Exception {
		NewWatcherActivity screen = fill("Carl", "Diaz", "carl." + email, "secret3", "secret3");
		screen.findViewById(R.id.navBarDone).performClick();
		// A created watcher sends the user on to SettingsActivity, and the service then lists it
		// as the first watcher.
		assertEquals(SettingsActivity.class.getName(), next(screen).getComponent().getClassName());
		JSONObject carl = watchers().getJSONObject(0);
		assertEquals("carl." + email, carl.getString("UserName"));
		assertEquals("Diaz", carl.getString("LastName"));
		// the watcher can log in with the password it was given
		assertEquals(true, SKBAccountManager.getInstance().login(context(), "carl." + email, "secret3"));
	}

	@Test
	@Config(shadows = TextToast.class)
	public void invalidWatcherFieldsBlockTheRequest() throws Exception {
		// Each row holds the five form fields in the order fill() writes them (first name, last
		// name, e-mail, password, confirmation). Each row breaks exactly one rule.
		String[][] cases = {
				{"", "Diaz", "carl." + email, "secret3", "secret3"},           // no first name
				{"Carl", "Diaz", "carl.at.example", "secret3", "secret3"},     // malformed e-mail
				{"Carl", "Diaz", "carl." + email, "short", "short"},           // password under 6 characters
				{"Carl", "Diaz", "carl." + email, "secret3", "secret4"},       // confirmation differs
		};
		for (String[] c : cases) {
			// Clearing the toasts makes sure the one checked below comes from this case and not
			// from the case before it.
			ShadowToast.reset();
			NewWatcherActivity screen = fill(c);
			screen.findViewById(R.id.navBarDone).performClick();
			// The message is built from the e-mail and the confirmation, so a failure shows which
			// case slipped through.
			assertEquals(c[2] + "/" + c[4], "Please fill up the required fields.", ShadowToast.getTextOfLatestToast());
			// No started activity means the form stayed open.
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
		// None of the four invalid forms may have reached the service.
		assertEquals(0, watchers().length());
	}

	@Test
	public void confirmedDeleteRemovesTheWatcher() throws Exception {
		String bob = "bob." + email;
		assertEquals(0, SKBAccountManager.getInstance().addWatcher(context(), email, "secret1", "Bob", "Jones", bob, "secret2"));
		UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
		ListView list = (ListView) users.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The edit screen is built from the very intent that the list click started, so it gets
		// the same extras that the first test checks.
		EditUserActivity edit = Robolectric.buildActivity(EditUserActivity.class, shadowOf(users).getNextStartedActivity()).setup().get();
		assertEquals(bob, ((TextView) edit.findViewById(R.id.editUsername)).getText().toString());

		edit.findViewById(R.id.deleteUser).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete User?", shadowOf(confirm).getTitle().toString());
		// Pressing the positive button confirms the delete. The watcher must then be gone from the
		// service, and its old credentials must no longer log in.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(SettingsActivity.class.getName(), next(edit).getComponent().getClassName());
		assertEquals(0, watchers().length());
		assertEquals(false, SKBAccountManager.getInstance().login(context(), bob, "secret2"));
	}

	// the account's watchers as the service has them now
	private JSONArray watchers() throws Exception {
		// getDevices is called only for its effect on config().getUsers(); its return value is not
		// used.
		SKBAccountManager.getInstance().getDevices(context(), email, "secret1");
		return new JSONArray(config().getUsers());
	}

	private static String title(ListView list) {
		return ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
	}

	/**
	 * fields needs at least five entries, one for each id below; with fewer the loop throws
	 * ArrayIndexOutOfBoundsException, and entries past the fifth are ignored.
	 */
	private static NewWatcherActivity fill(String... fields) {
		NewWatcherActivity screen = Robolectric.buildActivity(NewWatcherActivity.class).setup().get();
		int[] ids = {R.id.firstName, R.id.lastName, R.id.email, R.id.password, R.id.passwordConfirm};
		for (int i = 0; i < ids.length; i++) {
			((TextView) screen.findViewById(ids[i])).setText(fields[i]);
		}
		return screen;
	}
}

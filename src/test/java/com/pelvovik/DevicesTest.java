/*
 * Covers the device screens against the running service: the dashboard list, the device info
 * screen with its toggles, editing the nickname and icon, deleting, and pairing watchers on the
 * active-users screen. Setup creates a logged-in account with one device, Front door, whose serial
 * code is a random 12-hex-digit value. The helpers read that device's id and the first watcher's
 * id from the stored config, and openRow starts from the dashboard's first row. Many screens do
 * their service calls in AsyncTasks, so tests call settle() to wait for those tasks and their
 * main-thread results before asserting.
 */
package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.model.PelvoVikDevice;
import com.pelvovik.activities.ActiveUsersActivity;
import com.pelvovik.activities.DashBoardActivity;
import com.pelvovik.activities.DeviceInfoActivity;
import com.pelvovik.activities.EditDeviceActivity;
import com.pelvovik.activities.UsersActivity;
import com.pelvovik.activities.settings.SettingsActivity;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.utils.CRC16;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dashboard, device info, edit device, delete device, active users. */
public class DevicesTest extends AppTestBase {

	private String email;
	private String code;

	@Before
	public void accountWithADevice() {
		email = newLoggedInUser();
		// The low 48 bits of the clock are printed as 12 uppercase hex digits, for example
		// 0000000000AB for 0xAB. The test later reads the same digits back from the activation
		// code as the device's MAC.
		code = String.format("%012X", System.nanoTime() & 0xFFFFFFFFFFFFL);
		// A result of 0 means the service accepted the device; Front door and HomeNet are the
		// values the dashboard and info Intent are checked for.
		assertEquals(0, manager().registerDevice(context(), email, "secret1", code, "Front door", "HomeNet"));
	}

	@Test
	public void dashboardListsTheDevicesAndLeadsToInfoUsersAndSettings() throws Exception {
		DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
		ListView list = (ListView) dashboard.findViewById(R.id.list);
		// Setup registered one device, so the list holds exactly one row.
		assertEquals(1, list.getCount());
		assertEquals("Front door", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

		// The tap's Intent is captured without launching it, so its extras can be checked one by
		// one.
		Intent info = openRow(dashboard);
		assertEquals(DeviceInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(deviceId(), info.getStringExtra("deviceId"));
		assertEquals(code, info.getStringExtra("deviceSerial"));
		assertEquals("HomeNet", info.getStringExtra("deviceNetwork"));
		// The video setting travels as the string "true", not as a boolean.
		assertEquals("true", info.getStringExtra("videoSettings"));
		// The default passed here is true, so a false result shows the extra is present and false.
		assertFalse(info.getBooleanExtra("deviceDoNotDisturb", true));
		assertTrue(info.getByteArrayExtra("deviceIcon").length > 0);
		// the shown activation code carries the device's MAC and a valid CRC
		CRC16 crc = new CRC16(info.getStringExtra("deviceCRCCode"));
		// The code is checked for a valid CRC and for the MAC it carries.
		assertTrue(crc.validateCRC16());
		// The parsed MAC is uppercased before the comparison because the registered code is
		// uppercase hex.
		assertEquals(code, crc.macAddress().toUpperCase());
		// kept in Realm where a call answered from a push reads its contrast setting
		RealmResults<PelvoVikDevice> stored = Realm.getInstance(context()).where(PelvoVikDevice.class)
				.equalTo("macAddress", code).findAll();
		// Opening the dashboard stored exactly one record for the device, with contrast enabled.
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).isContrastEnabled());

		dashboard.findViewById(R.id.users_info).performClick();
		assertEquals(UsersActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		// The navigation bar's Done view serves as the Settings button on this screen.
		TextView settings = (TextView) dashboard.findViewById(R.id.navBarDone);
		assertEquals("Settings", settings.getText().toString());
		settings.performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCallThatEndedBusyOrUnansweredShowsItsDialog() {
		Robolectric.buildActivity(DashBoardActivity.class, new Intent().putExtra("showBusyDialog", "true")).setup();
		assertEquals("The PelvoVik is busy.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Robolectric.buildActivity(DashBoardActivity.class, new Intent().putExtra("showBusyDialog", "no_response")).setup();
		assertEquals("The PelvoVik did not answer.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deviceInfoReadsSettingsFromTheServiceSavesTogglesAndFetchesActiveUsers() throws Exception {
		// The Intent is captured before the settings change, so its extras hold the old values and
		// the screen must read the new ones from the service.
		Intent info = openRow(Robolectric.buildActivity(DashBoardActivity.class).setup().get());
		// changed on the service after the dashboard was built: the screen must ask the service
		manager().setDoNotDisturb(context(), email, "secret1", deviceId(), "true");
		manager().setDigitalDoorbell(context(), email, "secret1", deviceId(), "true");
		// A watcher paired with the device gives the active-users list one known entry.
		String watcher = addPairedWatcher();

		DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class, info).setup().get();
		// The screen's service reads run as AsyncTasks; the toggles hold the service's values only
		// after they finish.
		settle();
		assertEquals("Front door", ((TextView) screen.findViewById(R.id.deviceTitle)).getText().toString());
		assertEquals(info.getStringExtra("deviceCRCCode"), ((TextView) screen.findViewById(R.id.deviceCRCCode)).getText().toString());
		ToggleButton dnd = (ToggleButton) screen.findViewById(R.id.deviceDoNotDisturb);
		ToggleButton motion = (ToggleButton) screen.findViewById(R.id.deviceMotionSensor);
		ToggleButton doorbell = (ToggleButton) screen.findViewById(R.id.deviceDigitalDoorbell);
		assertTrue(dnd.isChecked());
		assertTrue(doorbell.isChecked());
		// Motion was not changed on the service, so it stays off.
		assertFalse(motion.isChecked());

		motion.performClick();
		dnd.performClick();
		// Each click flips one toggle, and each flip is expected to be saved to the service.
		doorbell.performClick();
		// The saves run in the background, so they must finish before the service is asked again.
		settle();
		assertTrue(manager().getMotionSensor(context(), email, "secret1", deviceId()));
		assertFalse(manager().getDoNotDisturb(context(), email, "secret1", deviceId()));
		assertFalse(manager().getDigitalDoorbell(context(), email, "secret1", deviceId()));

		screen.findViewById(R.id.activeUsers).performClick();
		Intent active = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActiveUsersActivity.class.getName(), active.getComponent().getClassName());
		// The active users travel as a JSON array string, and its first entry is the paired
		// watcher.
		assertEquals(watcher, new JSONArray(active.getStringExtra("activeUsersList")).getJSONObject(0).getString("UserId"));
	}

	@Test
	public void editedNicknameAndIconAreSavedAndShownOnTheDashboard() throws Exception {
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
				openRow(Robolectric.buildActivity(DashBoardActivity.class).setup().get())).setup().get();
		info.findViewById(R.id.editDevice).performClick();
		EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		EditText name = (EditText) edit.findViewById(R.id.editFirstName);
		assertEquals("Front door", name.getText().toString());

		// An icon is chosen before saving, so the device's stored Icon is not empty afterwards.
		pickPicture(edit);

		name.setText("Back door");
		edit.findViewById(R.id.navBarDone).performClick();
		// Done saves and returns to the dashboard.
		assertEquals(DashBoardActivity.class.getName(), next(edit).getComponent().getClassName());
		// The config's copy of the device now holds the new icon as a non-empty string.
		String icon = new JSONArray(config().getDevices()).getJSONObject(0).getString("Icon");
		assertFalse(icon.isEmpty());

		DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
		ListView list = (ListView) dashboard.findViewById(R.id.list);
		assertEquals("Back door", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.list_image);
		// The icon is shown on the dashboard after a delay, so the test waits for a drawable
		// instead of checking at once.
		waitFor(() -> image.getDrawable() != null);
	}

	@Test
	public void confirmedDeleteRemovesTheDeviceFromTheServiceAndTheDashboard() throws Exception {
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
				openRow(Robolectric.buildActivity(DashBoardActivity.class).setup().get())).setup().get();
		confirmDelete(info);
		// A confirmed delete returns to the dashboard.
		assertEquals(DashBoardActivity.class.getName(), next(info).getComponent().getClassName());
		// Refreshes the config's device list from the service, so the next line reads the state
		// after the delete.
		manager().getDevices(context(), email, "secret1");
		assertEquals(0, new JSONArray(config().getDevices()).length());
		DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
		assertEquals(0, ((ListView) dashboard.findViewById(R.id.list)).getCount());
	}

	@Test
	public void deletingADeviceTheServiceNoLongerHasShowsTheErrorDialog() throws Exception {
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
				openRow(Robolectric.buildActivity(DashBoardActivity.class).setup().get())).setup().get();
		// The device is removed on the service while its info screen is still open, so the
		// screen's own delete then refers to an id the service no longer has.
		assertEquals(0, manager().deleteDevice(context(), email, "secret1", deviceId()));
		confirmDelete(info);
		String expected = context().getString(R.string.invalid_device_id_info);
		// The failed delete shows the invalid-device dialog; it may appear after a delay, so the
		// test waits for it.
		waitFor(() -> expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// No screen is started, so the user stays on device info.
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void tickingAWatcherPairsItWithTheDeviceAndUntickingUnpairs() throws Exception {
		// The watcher's address is built from the device code, so each test creates a new watcher,
		// not yet paired with the device.
		assertEquals(0, manager().addWatcher(context(), email, "secret1", "Bob", "Jones", "bob" + code + "@pelvovik.test", "secret2"));
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
				openRow(Robolectric.buildActivity(DashBoardActivity.class).setup().get())).setup().get();
		// The info screen's service calls must finish first, so the Intent it starts carries the
		// active-users list.
		settle();
		info.findViewById(R.id.activeUsers).performClick();
		ActiveUsersActivity screen = Robolectric.buildActivity(ActiveUsersActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		assertEquals("Bob Jones", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		CheckBox box = (CheckBox) list.getChildAt(0).findViewById(R.id.checkbox);
		// An unpaired watcher's box starts unticked.
		assertFalse(box.isChecked());

		box.performClick();
		settle();
		// Ticking pairs the watcher with the device, once the background call has finished.
		assertTrue(manager().getDeviceUsers(context(), email, "secret1", deviceId()).contains(watcherId()));
		box.performClick();
		settle();
		// Unticking empties the device's user list to an empty JSON array.
		assertEquals("[]", manager().getDeviceUsers(context(), email, "secret1", deviceId()));
	}

	@Test
	public void activeUsersOpenedBeforeTheirListCameShowsTheWatchersUnticked() throws Exception {
		assertEquals(0, manager().addWatcher(context(), email, "secret1", "Bob", "Jones", "bob" + code + "@pelvovik.test", "secret2"));
		// Built with no Intent extras, so the screen has no active-users list and every watcher
		// must be shown unticked.
		ListView list = (ListView) Robolectric.buildActivity(ActiveUsersActivity.class).setup().get().findViewById(R.id.list);
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
	}

	@Test
	public void aRecycledActiveUsersRowShowsItsOwnWatcher() throws Exception {
		// Bob is paired and so ticked. Cy, added next, is unpaired, which makes a row reused from
		// Bob's a test of whether the tick is reset.
		addPairedWatcher();
		assertEquals(0, manager().addWatcher(context(), email, "secret1", "Cy", "Lee", "cy" + code + "@pelvovik.test", "secret2"));
		ActiveUsersActivity screen = Robolectric.buildActivity(ActiveUsersActivity.class, new Intent().putExtra("deviceId", deviceId())
				.putExtra("activeUsersList", manager().getDeviceUsers(context(), email, "secret1", deviceId()))).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Row 0's view is passed back as the recycled view for position 1, so the adapter must
		// overwrite both the name and the tick.
		View row = list.getAdapter().getView(1, list.getChildAt(0), list); // Bob's row scrolled away, handed back for Cy
		assertEquals("Cy Lee", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertFalse(((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
	}

	// helpers

	private static SKBAccountManager manager() {
		return SKBAccountManager.getInstance();
	}

	private static String deviceId() throws Exception {
		// The first entry of the config's device list; setup registers one device, so this is its
		// id.
		return new JSONArray(config().getDevices()).getJSONObject(0).getString("DeviceId");
	}

	private static String watcherId() throws Exception {
		// The first entry of the config's user list, so it names the first watcher added.
		return new JSONArray(config().getUsers()).getJSONObject(0).getString("WatcherUserId");
	}

	private String addPairedWatcher() throws Exception {
		// A result of 0 means the service created the watcher.
		assertEquals(0, manager().addWatcher(context(), email, "secret1", "Bob", "Jones", "bob" + code + "@pelvovik.test", "secret2"));
		// Pairs the new watcher with the device; a result of 0 means the service accepted it.
		assertEquals(0, manager().setWatcherDevice(context(), email, "secret1", watcherId(), deviceId()));
		return watcherId();
	}

	/** Taps the dashboard's first row and returns the Intent it starts. */
	private static Intent openRow(DashBoardActivity dashboard) {
		ListView list = (ListView) dashboard.findViewById(R.id.list);
		// The real item id from the adapter is passed in, so the dashboard can look up the device
		// by it.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		return shadowOf(dashboard).getNextStartedActivity();
	}

	private static void confirmDelete(DeviceInfoActivity info) {
		info.findViewById(R.id.deleteDevice).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The title shows the confirmation dialog was opened, and not some other dialog.
		assertEquals("Delete Device?", shadowOf(confirm).getTitle().toString());
		// Pressing the positive button starts the delete.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Lets the AsyncTasks queued on the serial executor finish and runs their onPostExecute. */
	private static void settle() throws Exception {
		// The serial executor runs its tasks one at a time in the order given. The countDown task
		// therefore runs only after every AsyncTask queued before it has finished; tasks queued
		// later are not waited for.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The wait is capped at 20 seconds, so a stuck task fails the test instead of hanging it.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// onPostExecute is posted to the main looper, so the looper is idled to run those
		// callbacks before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

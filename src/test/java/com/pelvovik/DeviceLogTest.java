/*
 * Drives the device's activity history end to end: each test uploads clips to the running service
 * the way the doorbell does, then opens the history screen through the same dashboard and
 * device-info taps a user makes. The setup registers one device, named Porch, on a fresh logged-in
 * account, and every helper picks the first dashboard row, so the tests depend on that single
 * device. The rows are then checked for their dates, for the player they open and for the download
 * they start, and the manager's success and fail callbacks are checked against canned service
 * answers.
 */
package com.pelvovik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.model.DeviceLogManager;
import com.model.VideoDownloader;
import com.pelvovik.activities.DashBoardActivity;
import com.pelvovik.activities.DeviceInfoActivity;
import com.pelvovik.activities.DeviceLogActivity;
import com.pelvovik.activities.MediaActivity;
import com.sun.net.httpserver.HttpServer;
import com.welritra.iDoorCam.manager.SKBAccountManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Activity history, play a clip, download a clip. */
public class DeviceLogTest extends AppTestBase {

	/**
	 * The bytes every upload sends, so a later fetch through the player or download URL can be
	 * compared byte for byte with what went in.
	 */
	private static final byte[] CLIP = "ftyp-clip-bytes".getBytes(UTF_8);
	private String email;
	private String code;

	@Before
	public void accountWithADevice() throws Exception {
		clear(VideoDownloader.class, "sSharedInstance"); // its receiver belongs to an earlier test's application
		email = newLoggedInUser();
		// The low 48 bits of the clock are printed as 12 uppercase hex digits, zero padded; for
		// example, a masked value of 0xAB gives 0000000000AB. Tests that share the service
		// therefore register different codes in practice.
		code = String.format("%012X", System.nanoTime() & 0xFFFFFFFFFFFFL);
		// A result of 0 means the service accepted the device; the name Porch given here is what
		// the player and the dialog titles are checked against later.
		assertEquals(0, SKBAccountManager.getInstance().registerDevice(context(), email, "secret1", code, "Porch", "HomeNet"));
	}

	@Test
	public void historyListsTheDevicesClipsWithTheirDates() throws Exception {
		// Taken before the uploads, so every stamp the service gives these clips should fall
		// between this time and the end of the test.
		long before = System.currentTimeMillis();
		uploadClip();
		uploadClip();
		ListView list = history();
		// Two uploads must give exactly two rows, one for each clip.
		assertEquals(2, list.getAdapter().getCount());
		SimpleDateFormat shown = new SimpleDateFormat(context().getString(R.string.call_history_date_format_string));
		for (int i = 0; i < 2; i++) {
			// Each date is read back with the same format resource the app uses to print it, so
			// the parse is the inverse of the display.
			long date = shown.parse(((TextView) list.getChildAt(i).findViewById(R.id.date_text_view)).getText().toString()).getTime();
			// The lower bound sits 60000 ms below the start. A date printed without seconds
			// therefore still passes: a clip stamped 10:00:59 but shown as 10:00 lands inside the
			// window.
			assertTrue(date > before - 60000 && date <= System.currentTimeMillis());
		}
	}

	@Test
	public void aRowOpensThePlayerOnTheClipUrlFromTheService() throws Exception {
		uploadClip();
		ListView list = history();
		// The list was inflated by the history activity, so its context is that activity and can
		// be asked for the Intent it starts.
		DeviceLogActivity log = (DeviceLogActivity) list.getContext();
		list.getChildAt(0).findViewById(R.id.log_image_view).performClick();
		Intent player = next(log);
		assertEquals(MediaActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("Porch", player.getStringExtra("device_name"));
		// The video_key extra carries a URL, and fetching it must return the uploaded bytes, which
		// shows the player gets the service's real clip location.
		try (InputStream in = new URL(player.getStringExtra("video_key")).openStream()) {
			assertArrayEquals(CLIP, in.readAllBytes());
		}
	}

	@Test
	public void downloadRequestsTheClipAndCompletionClearsTheSpinner() throws Exception {
		uploadClip();
		ListView list = history();
		DeviceLogActivity log = (DeviceLogActivity) list.getContext();
		View row = list.getChildAt(0);
		row.findViewById(R.id.download_video_button).performClick();
		// The spinner must show as soon as the button is pressed, before the download manager has
		// the request.
		assertEquals(View.VISIBLE, row.findViewById(R.id.download_progress_bar).getVisibility());
		DownloadManager downloads = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
		// The request reaches the shadow download manager after the click returns, so the test
		// waits for it rather than asserting at once.
		waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
		Cursor queued = downloads.query(new DownloadManager.Query());
		assertTrue(queued.moveToFirst());
		// The first queued row's id is the key that both the shadow request lookup and the
		// completion broadcast use.
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		// Shadow.extract exposes the request's URI and lets the test set its status.
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(id));
		// The requested URI must serve the uploaded clip.
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			assertArrayEquals(CLIP, in.readAllBytes());
		}

		// the download finishes: Android marks it successful and broadcasts its id
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The broadcast carries the same id, so the screen can match it to the row whose spinner
		// it started.
		context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Clearing the spinner happens on the receiver's path, so the test waits for it instead of
		// asserting at once.
		waitFor(() -> row.findViewById(R.id.download_progress_bar).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, row.findViewById(R.id.download_video_button).getVisibility());
		// Completion also shows the success message in a dialog, read through message().
		assertEquals(log.getString(R.string.successful_video_download), message());
	}

	@Test
	public void emptyHistoryAndServiceFailureShowTheirDialogs() throws Exception {
		// One Intent is built and launched twice, so the second launch asks for the same device
		// after it has been deleted.
		Intent logIntent = historyIntent();
		// No clip was uploaded in this test, so the service returns an empty history.
		Robolectric.buildActivity(DeviceLogActivity.class, logIntent).setup();
		String empty = context().getString(R.string.device_log_empty);
		waitFor(() -> empty.equals(message()));
		// The empty-history dialog is titled with the device's nickname.
		assertEquals("Porch", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// the device is gone from the service: its history cannot be had
		JSONArray devices = new JSONArray(config().getDevices());
		// The DeviceId comes from the first entry of the config's device list, which holds only
		// the device registered in setup.
		assertEquals(0, SKBAccountManager.getInstance().deleteDevice(context(), email, "secret1", devices.getJSONObject(0).getString("DeviceId")));
		// The reused Intent now names a device the service no longer has, so the request fails and
		// the error dialog replaces the empty one.
		Robolectric.buildActivity(DeviceLogActivity.class, logIntent).setup();
		String failed = context().getString(R.string.device_log_error);
		waitFor(() -> failed.equals(message()));
	}

	@Test
	public void historyAndClipOfAnAccountWhosePasswordHasFormCharacters() throws Exception {
		// The new password holds characters that have meaning in form-encoded bodies and query
		// strings, so the history call only succeeds if the app sends it intact.
		assertEquals(0, SKBAccountManager.getInstance().changePassword(context(), email, "secret1", "a&b=c%d"));
		uploadClip();
		ListView list = history();
		// Only one clip was uploaded after the password change, so one row is expected.
		assertEquals(1, list.getAdapter().getCount());
		list.getChildAt(0).findViewById(R.id.log_image_view).performClick();
		assertEquals(MediaActivity.class.getName(), next((DeviceLogActivity) list.getContext()).getComponent().getClassName());
	}

	@Test
	public void historyReadsEntriesWithNullFieldsAndReportsTheServicesErrorPage() throws Exception {
		// The manager's callbacks may run on another thread than the waiting test, so the outcome
		// is kept in an atomic reference.
		AtomicReference<String> heard = new AtomicReference<>();
		// The manager is built directly, without any screen, so its parsing and callbacks are
		// tested on their own against canned answers.
		DeviceLogManager manager = new DeviceLogManager(context());
		manager.setOnDeviceLogRequestListener(new DeviceLogManager.OnDeviceLogRequestListener() {
			@Override public void onDeviceLogRequestSuccess() { heard.set("success"); }
			@Override public void onDeviceLogRequestFail() { heard.set("fail"); }
		});
		// a clip with no comment that was never updated
		HttpServer service = answering(200, "{\"media\":[{\"MediaId\":\"7\",\"path\":\"C/7.mp4\",\"comment\":null,"
				+ "\"createdAt\":\"2026-12-01T10:00:00.000Z\",\"updatedAt\":null}]}");
		// The answer has null comment and updatedAt fields, and it must still count as success.
		manager.getDeviceLogWithUserPasswordAndDevice(email, "secret1", code);
		waitFor(() -> "success".equals(heard.get()));
		// The entry with null fields is still turned into one item.
		assertEquals(1, manager.getDeviceLogItems().length);
		// Stopped at once so the next canned answer can take its place.
		service.stop(0);

		// the service fails with its own error page, a JSON object without EventId and ErrorMessage
		service = answering(500, "{\"Message\":\"There was an error processing the request.\"}");
		manager.getDeviceLogWithUserPasswordAndDevice(email, "secret1", code);
		// The reference still holds "success" from the first request, so waiting for "fail" needs
		// the error callback to actually fire.
		waitFor(() -> "fail".equals(heard.get()));
		service.stop(0);
	}

	// helpers

	/** Dashboard row -> Device info -> its Activity History row: the Intent that opens the history. */
	private static Intent historyIntent() {
		// The dashboard lists the account's devices; row 0 is the device registered in setup.
		DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
		ListView devices = (ListView) dashboard.findViewById(R.id.list);
		// The row's position is 0 and the id passed is 0.
		devices.performItemClick(devices.getChildAt(0), 0, 0);
		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		info.findViewById(R.id.device_row).performClick();
		// The device info screen's device_row tap starts the history screen; its Intent is
		// returned unlaunched so callers can launch it, or launch it again.
		return shadowOf(info).getNextStartedActivity();
	}

	/** The history screen's list once the clips are in. */
	private static ListView history() throws Exception {
		DeviceLogActivity log = Robolectric.buildActivity(DeviceLogActivity.class, historyIntent()).setup().get();
		ListView list = (ListView) log.findViewById(R.id.device_log_list_view);
		// Waiting until every adapter item has a child view makes getChildAt(i) usable for each i
		// below the count.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	private static String message() {
		// Null when no dialog has been shown; otherwise String.valueOf turns the message into text
		// that equals() can compare.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Sends a clip the way the doorbell does: the device-facing multipart uploadMedia call. */
	private void uploadClip() throws Exception {
		// The request goes to the service directly, not through the app, just as the device would
		// send it.
		HttpURLConnection post = (HttpURLConnection) new URL(SERVICE + "/webservice.asmx/uploadMedia").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=clip");
		try (OutputStream out = post.getOutputStream()) {
			// The multipart body uses the boundary "clip": an idcNumber field holding the device
			// code, then a file part holding the clip.
			out.write(("--clip\r\nContent-Disposition: form-data; name=\"idcNumber\"\r\n\r\n" + code + "\r\n--clip\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"clip.mp4\"\r\nContent-Type: video/mp4\r\n\r\n").getBytes(UTF_8));
			out.write(CLIP);
			// The closing boundary has a trailing "--", which ends the form.
			out.write("\r\n--clip--\r\n".getBytes(UTF_8));
		}
		// Reading the response is what sends the request and waits for the service's reply.
		try (InputStream in = post.getInputStream()) {
			// The service answers with the quoted text Error: 0, which these tests treat as
			// success.
			assertEquals("\"Error: 0\"", new String(in.readAllBytes(), UTF_8));
		}
	}
}

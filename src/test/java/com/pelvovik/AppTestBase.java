package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.utils.SKBConstants;
import com.welritra.iDoorCam.webservice.SKBRestHttpClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Points the app at the stand-ins on this machine (stubs/start-standins.sh starts them) and clears the
 * app's cached singletons, which outlive one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The port comes from the webservice.port system property and is 18089 when it is unset; every
	 * URL below is built from it.
	 */
	public static final String SERVICE = "http://127.0.0.1:" + System.getProperty("webservice.port", "18089");
	public static final String DOORBELL = "10.231.0.2";
	private static final AtomicInteger users = new AtomicInteger();

	@Before
	public void pointAtStandIns() throws Exception {
		// These are static fields that outlive a test, so they are set again before each one. This
		// also undoes the serverUrl that answering() points at its own server.
		SKBConfig.serverUrl = SERVICE + "/webservice.asmx/";
		SKBConstants.IMAGE_BASE_URL = SERVICE + "/userimages/";
		SKBConstants.MEDIA_BASE_URL = SERVICE + "/media/";
		SKBConfig.samsungIp = DOORBELL;
		// Both caches are static and would keep the previous test's Application and settings.
		// Nulling them makes this test start with neither.
		clear(SKBConfig.class, "cachedInstance");
		clear(SKBAccountManager.class, "_instance");
	}

	/**
	 * Only for static fields, since null is passed as the target instance. A renamed field fails
	 * here with NoSuchFieldException.
	 */
	protected static void clear(Class<?> clazz, String field) throws Exception {
		java.lang.reflect.Field f = clazz.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SKBConfig config() {
		return SKBConfig.getIDCConfig(context());
	}

	/** A new account on the web service, logged in through the app's own account manager. */
	protected static String newLoggedInUser() {
		// The time alone can repeat within one millisecond. The counter keeps addresses distinct
		// within a run, and the time keeps them distinct across runs against a service that keeps
		// its accounts.
		String email = "user" + System.currentTimeMillis() + "." + users.incrementAndGet() + "@pelvovik.test";
		SKBAccountManager.getInstance().createNewAccount(context(), "Ann", "Smith", email, "secret1");
		assertTrue(SKBAccountManager.getInstance().login(context(), email, "secret1"));
		return email;
	}

	/** Runs the main looper until the condition holds, for background tasks and their onPostExecute. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The looper is idled before every check, so posted onPostExecute work runs. The condition
		// is checked once more after the 20 s deadline before the test fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The next screen the activity starts, once its background task has finished. */
	protected static Intent next(Activity activity) throws Exception {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the array keeps the one the
		// lambda pulled instead of asking again.
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The alert dialog that shows once the background task has finished (not its progress dialog). */
	protected static AlertDialog dialog() throws Exception {
		// ProgressDialog extends AlertDialog, so without the second check the task's own spinner
		// would end the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** One call to the web service stand-in, through the app's own REST client. */
	protected static String ws(String name, String... kv) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// kv alternates names and values. An odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
		return SKBRestHttpClient.getInstance(context()).post(SKBConfig.serverUrl + name, params, null).getResponseAsString().trim();
	}

	/** Points the app at a web service of the test's own that answers every call with this status and body. */
	protected static HttpServer answering(int status, String body) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] reply = body.getBytes(StandardCharsets.UTF_8);
			// This is the byte length of the UTF-8 body, not the String length. An empty body
			// sends 0, which HttpServer treats as a chunked response.
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// The caller stops the server. The next @Before restores serverUrl.
		SKBConfig.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/webservice.asmx/";
		return server;
	}

	/** Taps the screen's selectImage row and answers the gallery pick with a picture file, as the media store would. */
	protected static void pickPicture(Activity screen) throws Exception {
		// The cursor hands out this file's path, so the file must exist and hold real JPEG bytes.
		File picture = File.createTempFile("picture", ".jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri uri = Uri.parse("content://pictures.test/1");
		shadowOf(screen.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override public boolean moveToFirst() { return true; }
			// Only MediaStore's DATA column resolves, to index 0. Every other column gets -1.
			@Override public int getColumnIndex(String column) { return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1; }
			@Override public String getString(int column) { return picture.getPath(); }
			@Override public void close() { }
		});
		screen.findViewById(R.id.selectImage).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		// The click starts a wrapper intent; the ACTION_PICK intent is its EXTRA_INTENT.
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Android gives a toast its text view when the app targets below SDK 30; Robolectric's toasts have none. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		@Override
		protected View getView() {
			// A view is added only when none exists and the target is below R, so apps targeting
			// 30 or later keep the null view.
			if (super.getView() == null && context().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
				TextView message = new TextView(context());
				message.setId(android.R.id.message);
				setView(message);
			}
			return super.getView();
		}
	}
}

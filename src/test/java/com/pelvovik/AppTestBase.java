package com.pelvovik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.utils.SKBConstants;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Points the app at the stand-ins on this machine (stubs/start-standins.sh starts them) and clears the
 * app's cached singletons, which outlive one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String SERVICE = "http://127.0.0.1:" + System.getProperty("webservice.port", "18089");
	public static final String DOORBELL = "10.231.0.2";
	private static final AtomicInteger users = new AtomicInteger();

	@Before
	public void pointAtStandIns() throws Exception {
		SKBConfig.serverUrl = SERVICE + "/webservice.asmx/";
		SKBConstants.IMAGE_BASE_URL = SERVICE + "/userimages/";
		SKBConstants.MEDIA_BASE_URL = SERVICE + "/media/";
		SKBConfig.samsungIp = DOORBELL;
		clear(SKBConfig.class, "cachedInstance");
		clear(SKBAccountManager.class, "_instance");
	}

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
		String email = "user" + System.currentTimeMillis() + "." + users.incrementAndGet() + "@pelvovik.test";
		SKBAccountManager.getInstance().createNewAccount(context(), "Ann", "Smith", email, "secret1");
		assertTrue(SKBAccountManager.getInstance().login(context(), email, "secret1"));
		return email;
	}

	/** Runs the main looper until the condition holds, for background tasks and their onPostExecute. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Android gives a toast its text view when the app targets below SDK 30; Robolectric's toasts have none. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		@Override
		protected View getView() {
			if (super.getView() == null && context().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
				TextView message = new TextView(context());
				message.setId(android.R.id.message);
				setView(message);
			}
			return super.getView();
		}
	}
}

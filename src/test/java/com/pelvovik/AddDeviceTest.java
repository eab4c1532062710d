/*
 * Robolectric tests for adding a doorbell, from the settings row through the network screen, the
 * press-bell screen and the two connect screens to setup completion. homeWifi sets what Android
 * reports about the Wi-Fi through the shadows of ConnectivityManager and WifiManager. pressBell
 * builds the press-bell screen with the gateway taken from that state, and samsungJoined goes
 * further and has Android report that the phone joined the device's network. Results are checked
 * from the next started intent, from alert dialogs, from CallTest.status, and from the service's
 * deviceIsConnecting state. Several tests exchange real UDP packets over port 60100, so each test
 * waits after itself until that port is free.
 */
package com.pelvovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovik.activities.DashBoardActivity;
import com.pelvovik.activities.settings.AddDeviceActivity;
import com.pelvovik.activities.settings.ConnectNetworkActivity;
import com.pelvovik.activities.settings.ConnectSamsungActivity;
import com.pelvovik.activities.settings.DeviceNetworkActivity;
import com.pelvovik.activities.settings.PressBellActivity;
import com.pelvovik.activities.settings.SettingsActivity;
import com.pelvovik.activities.settings.SetupCompleteActivity;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.udpnetworking.UDPSamsungConfig;
import com.welritra.iDoorCam.utils.CRC16;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Adding a doorbell against the doorbell stand-in. */
public class AddDeviceTest extends AppTestBase {

	/**
	 * The network name used in the Wi-Fi state, the scan results and the saved networks, and
	 * expected back in intents and in CallTest.status.
	 */
	static final String HOME = "HomeNet";

	@Before
	public void noAlertYet() {
		// The flag is static, so its value would otherwise carry over from an earlier test into
		// this one.
		AddDeviceActivity.sIsNetworkAlertVisible = false;
	}

	/**
	 * Clears the timeout override, then polls every 200 ms for up to 15 s until port 60100 is free
	 * again, and fails if it never is.
	 */
	@After
	public void setupPortFree() throws Exception {
		System.clearProperty("smartconfig.timeout.ms");
		long end = System.currentTimeMillis() + 15000;
		while (!CallTest.free(60100)) {
			assertTrue("port 60100 still bound", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void wifiCheckLeadsToTheNetworkScreenWithTheHomeNetwork() throws Exception {
		homeWifi(true, DOORBELL);
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		add.findViewById(R.id.addcamera_next).performClick();
		Intent next = shadowOf(add).getNextStartedActivity();
		assertEquals(DeviceNetworkActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(HOME, next.getStringExtra("SSID"));
		assertEquals("10.231.0.1", next.getStringExtra("IP"));
		assertEquals(DOORBELL, next.getStringExtra("GATEWAY_IP"));
	}

	/**
	 * Row 3 of the settings menu leads to the network screen, which must prefill the network name
	 * from the current Wi-Fi.
	 */
	@Test
	public void addAPelvovikShowsTheWifiAndAcceptsAValidActivationCode() throws Exception {
		newLoggedInUser();
		homeWifi(true, DOORBELL);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(shadowOf((ListView) settings.findViewById(R.id.global_settings_menu)).performItemClick(3));
		DeviceNetworkActivity network = Robolectric.buildActivity(DeviceNetworkActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(HOME, ((EditText) network.findViewById(R.id.networkName)).getText().toString());

		// The activation code is computed from the dashed MAC form.
		String code = CRC16.macToCrc16("0a-1b-2c-3d-4e-5f");
		Intent press = enterCode(network, code);
		assertEquals(PressBellActivity.class.getName(), press.getComponent().getClassName());
		// The MAC reaches the press-bell screen without dashes, next to the code, the network, the
		// password entered in enterCode and the gateway.
		assertEquals("0a1b2c3d4e5f", press.getStringExtra("MAC_ADD"));
		assertEquals(code, press.getStringExtra("ACTIVATION_CODE"));
		assertEquals(HOME, press.getStringExtra("SSID"));
		assertEquals("secret-pw", press.getStringExtra("PASS"));
		assertEquals(DOORBELL, press.getStringExtra("GATEWAY_IP"));
	}

	/**
	 * With this MAC the press-bell screen leads to ConnectNetworkActivity, which must finish on
	 * SetupCompleteActivity with the same MAC.
	 */
	@Test
	public void tiDoorbellGetsTheNetworkBySmartConfigAndSetupCompletes() throws Exception {
		String email = newLoggedInUser();
		homeWifi(true, DOORBELL);
		String mac = CallTest.newMac("0102"); // 0x0102 < 16000: a TI device
		// -9999 is the service's answer for a MAC that setup has not yet reported; the end of the
		// test waits for 0.
		assertEquals(-9999, SKBAccountManager.getInstance().deviceIsConnecting(context(), email, "secret1", mac));

		Intent connect = pressBell(mac);
		assertEquals(ConnectNetworkActivity.class.getName(), connect.getComponent().getClassName());
		Intent done = next(Robolectric.buildActivity(ConnectNetworkActivity.class, connect).setup().get());
		assertEquals(SetupCompleteActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(mac, done.getStringExtra("MAC_ADD"));
		// CallTest.status must have recorded the home network name under "ftc".
		assertEquals(HOME, CallTest.status().get("ftc"));
		waitFor(() -> SKBAccountManager.getInstance().deviceIsConnecting(context(), email, "secret1", mac) == 0);
	}

	/**
	 * The MAC suffix 4E5F is 20063, which sends the press-bell screen to ConnectSamsungActivity
	 * instead.
	 */
	@Test
	public void samsungDoorbellIsJoinedAndConfiguredAndSetupCompletes() throws Exception {
		String email = newLoggedInUser();
		String mac = CallTest.newMac("4E5F"); // 0x4E5F >= 16000: a Samsung device
		ConnectSamsungActivity samsung = samsungJoined(new WifiConfiguration(), mac);

		Intent done = next(samsung);
		assertEquals(SetupCompleteActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(mac, done.getStringExtra("MAC_ADD"));
		assertEquals(HOME, CallTest.status().get("samsung"));
		waitFor(() -> SKBAccountManager.getInstance().deviceIsConnecting(context(), email, "secret1", mac) == 0);
	}

	/**
	 * Saves the home network as WPA, so the setup must report its security; the recorded "sec"
	 * value must equal "2".
	 */
	@Test
	public void samsungSetupTellsAWpaNetworkAndFinishesOnceOnARepeatedReply() throws Exception {
		String email = newLoggedInUser();
		WifiConfiguration home = new WifiConfiguration(); // WPA1, open authentication allowed as usual
		home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		home.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		home.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		String mac = CallTest.newMac("4E60");
		ConnectSamsungActivity samsung = samsungJoined(home, mac);
		waitFor(() -> SKBAccountManager.getInstance().deviceIsConnecting(context(), email, "secret1", mac) == 0);
		assertEquals("2", CallTest.status().get("sec"));

		// Sends the same 4-byte reply to port 60100 a second time. An exception on any thread is
		// caught by the temporary default handler, and only one SetupCompleteActivity may start.
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
		try (DatagramSocket again = new DatagramSocket()) { // the doorbell's reply once more
			again.send(new DatagramPacket(new byte[]{0x02, 0x45, 0, 0}, 4, InetAddress.getLoopbackAddress(), 60100));
		}
		assertEquals(SetupCompleteActivity.class.getName(), next(samsung).getComponent().getClassName());
		// Waits 3 s for a crash that the repeated reply might trigger late, then restores the
		// default handler before checking.
		Thread.sleep(3000);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash.get());
	}

	/** The Samsung setup screen for a new doorbell, once Android says the phone joined the doorbell's network. */
	private static ConnectSamsungActivity samsungJoined(WifiConfiguration home, String mac) throws Exception {
		// Saves the home network with the quoted SSID that WifiConfiguration uses, so the setup
		// screen can find it.
		homeWifi(true, DOORBELL);
		WifiManager wm = (WifiManager) context().getSystemService(android.content.Context.WIFI_SERVICE);
		home.SSID = "\"" + HOME + "\"";
		wm.addNetwork(home);
		Intent connect = pressBell(mac);
		assertEquals(ConnectSamsungActivity.class.getName(), connect.getComponent().getClassName());
		ConnectSamsungActivity samsung = Robolectric.buildActivity(ConnectSamsungActivity.class, connect).setup().get();
		// Waits until the screen enables a network, then looks up that network's SSID by its id;
		// it must begin with the quoted device-network prefix.
		waitFor(() -> shadowOf(wm).getLastEnabledNetwork() != null);
		String deviceNet = null;
		for (WifiConfiguration c : wm.getConfiguredNetworks()) {
			if (c.networkId == shadowOf(wm).getLastEnabledNetwork().first) deviceNet = c.SSID;
		}
		assertTrue(deviceNet, deviceNet.startsWith("\"pelvovik-"));
		// Android joins the doorbell's network and says so
		WifiInfo joined = ShadowWifiInfo.newInstance();
		shadowOf(joined).setSSID(deviceNet.replace("\"", ""));
		// Reports the phone connected to the device network: the connection info shows the
		// unquoted SSID, a CONNECTED network-state broadcast is sent, and the main looper runs for
		// 5 s so the screen's receiver handles it.
		shadowOf(wm).setConnectionInfo(joined);
		NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, up));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return samsung;
	}

	/**
	 * For a 3-letter name and one with a non-ASCII character, the whole name must arrive; a fresh
	 * config sender is opened and closed for each name, so the port is free for the next one.
	 */
	@Test
	public void samsungConfigCarriesShortAndNonAsciiNetworkNamesWhole() throws Exception {
		for (String ssid : new String[]{"Ann", "Café"}) {
			AtomicInteger answer = new AtomicInteger();
			// The reply callback keeps byte 1 of each reply, and the loop polls until it equals
			// 0x45.
			UDPSamsungConfig config = new UDPSamsungConfig((b, len) -> answer.set(b[1]), DOORBELL, 60100, CallTest.newMac("4E5F"), 0);
			new Thread(config::run).start();
			// doConfig is called again on each poll, so a lost packet is resent until the reply
			// arrives.
			waitFor(() -> {
				config.doConfig(ssid, "secret-pw", (byte) 3);
				return answer.get() == 0x45;
			});
			assertEquals(ssid, CallTest.status().get("samsung"));
			config.close();
		}
	}

	/**
	 * Completing setup under the name "Porch" must register the device and open the dashboard, and
	 * a dashboard built from that intent must list a row containing "Porch".
	 */
	@Test
	public void setupCompleteRegistersTheDeviceAndTheDashboardListsIt() throws Exception {
		newLoggedInUser();
		String mac = CallTest.newMac("0104");
		SetupCompleteActivity complete = Robolectric.buildActivity(SetupCompleteActivity.class,
				new Intent().putExtra("SSID", HOME).putExtra("MAC_ADD", mac)).setup().get();
		((EditText) complete.findViewById(R.id.deviceName)).setText("Porch");
		complete.findViewById(R.id.completeDeviceSetup).performClick();
		Intent dashboard = next(complete);
		assertEquals(DashBoardActivity.class.getName(), dashboard.getComponent().getClassName());
		DashBoardActivity dash = Robolectric.buildActivity(DashBoardActivity.class, dashboard).setup().get();
		assertTrue(shadowOf((ListView) dash.findViewById(R.id.list)).findIndexOfItemContainingText("Porch") >= 0);
	}

	@Test
	public void networkAndActivationCodeErrors() throws Exception {
		// With Wi-Fi disconnected, the add-device screen and the network screen must each show
		// their own alert, and enterCode returns null because nothing starts.
		homeWifi(false, DOORBELL);
		// no Wi-Fi: the add-device screen and the network screen both refuse
		Robolectric.buildActivity(AddDeviceActivity.class).setup();
		assertEquals(context().getString(R.string.alert_no_network_title), message(ShadowAlertDialog.getLatestAlertDialog()));
		DeviceNetworkActivity noWifi = Robolectric.buildActivity(DeviceNetworkActivity.class).setup().get();
		assertNull(enterCode(noWifi, CRC16.macToCrc16("0a-1b-2c-3d-4e-5f")));
		assertEquals(context().getString(R.string.wifi_error_message), message(ShadowAlertDialog.getLatestAlertDialog()));

		// a code whose CRC does not match
		homeWifi(true, DOORBELL);
		DeviceNetworkActivity network = Robolectric.buildActivity(DeviceNetworkActivity.class).setup().get();
		// Changing one group of a valid code makes it disagree with the MAC, so the screen refuses
		// it with the MAC error.
		assertNull(enterCode(network, CRC16.macToCrc16("0a-1b-2c-3d-4e-5f").replace("-027-", "-028-")));
		assertEquals(context().getString(R.string.mac_add_error_message), message(ShadowAlertDialog.getLatestAlertDialog()));

		// the home network is a 5 GHz one
		ScanResult fiveGhz = new ScanResult();
		fiveGhz.SSID = HOME;
		// A scan result at 5180 MHz replaces the 2437 MHz one from homeWifi, so the only HOME
		// network is in the 5 GHz band.
		fiveGhz.frequency = 5180;
		shadowOf((WifiManager) context().getSystemService(android.content.Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(fiveGhz));
		PressBellActivity press = Robolectric.buildActivity(PressBellActivity.class, pressBellIntent("0a1b2c3d0102")).setup().get();
		assertEquals(context().getString(R.string.no_compatible_network_message), message(ShadowAlertDialog.getLatestAlertDialog()));
		// The press-bell screen must show the no-compatible-network message and disable its next
		// button.
		assertFalse(press.findViewById(R.id.addcamera_next).isEnabled());
	}

	@Test
	public void setupTimeoutAndDuplicateDevice() throws Exception {
		String email = newLoggedInUser();
		// SmartConfig that nobody answers times out: back to the add-device screen
		System.setProperty("smartconfig.timeout.ms", "1500");
		homeWifi(true, "127.0.0.1");
		Intent connect = pressBell("0a1b2c3d0102");
		assertEquals(AddDeviceActivity.class.getName(),
				next(Robolectric.buildActivity(ConnectNetworkActivity.class, connect).setup().get()).getComponent().getClassName());
		AlertDialog timedOut = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context().getString(R.string.wifi_error_message), message(timedOut));
		// The alert must belong to an activity context, so it has a window to appear in.
		assertTrue(((ContextWrapper) timedOut.getContext()).getBaseContext() instanceof Activity); // has a window to show in

		// a device already registered
		String mac = CallTest.newMac("0105");
		// The MAC is registered directly first, so registering it again from the setup-complete
		// screen is a duplicate.
		assertEquals(0, SKBAccountManager.getInstance().registerDevice(context(), email, "secret1", mac, "Gate", HOME));
		SetupCompleteActivity complete = Robolectric.buildActivity(SetupCompleteActivity.class,
				new Intent().putExtra("SSID", HOME).putExtra("MAC_ADD", mac)).setup().get();
		((EditText) complete.findViewById(R.id.deviceName)).setText("Gate again");
		complete.findViewById(R.id.completeDeviceSetup).performClick();
		// Registration ends asynchronously, so the test waits for an alert other than the timeout
		// one before checking its message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != timedOut);
		assertEquals(context().getString(R.string.duplciate_device_id_info), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(complete).getNextStartedActivity());
	}

	/** The Wi-Fi state as Android reports it: connected to HOME with the given gateway, or not connected. */
	private static void homeWifi(boolean connected, String gateway) throws Exception {
		// Sets both the network info and the WifiManager state; when not connected the connection
		// info is left with no SSID or address.
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		WifiManager wm = (WifiManager) context().getSystemService(android.content.Context.WIFI_SERVICE);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		if (connected) {
			shadowOf(wifi).setSSID(HOME);
			shadowOf(wifi).setBSSID("02:00:00:00:01:00");
			shadowOf(wifi).setInetAddress(InetAddress.getByName("10.231.0.1"));
		}
		shadowOf(wm).setConnectionInfo(wifi);
		byte[] g = InetAddress.getByName(gateway).getAddress();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = (g[0] & 0xff) | (g[1] & 0xff) << 8 | (g[2] & 0xff) << 16 | (g[3] & 0xff) << 24;
		shadowOf(wm).setDhcpInfo(dhcp);
		ScanResult home = new ScanResult();
		home.SSID = HOME;
		// 2437 MHz is a 2.4 GHz channel, so the press-bell screen finds a compatible home network.
		home.frequency = 2437;
		shadowOf(wm).setScanResults(Collections.singletonList(home));
	}

	/**
	 * Fills in the password "secret-pw" and the code, then presses connect; the result is the
	 * started intent, or null if the screen refused.
	 */
	private static Intent enterCode(DeviceNetworkActivity network, String code) {
		((EditText) network.findViewById(R.id.wifiPassword)).setText("secret-pw");
		((EditText) network.findViewById(R.id.enter_device_id)).setText(code);
		network.findViewById(R.id.connect_to_network).performClick();
		return shadowOf(network).getNextStartedActivity();
	}

	private static Intent pressBellIntent(String mac) {
		// The activation code is derived from the MAC with dashes inserted after every pair but
		// the last; pressBell replaces GATEWAY_IP, while the 5 GHz case uses the intent as built.
		return new Intent().putExtra("IP", "10.231.0.1").putExtra("GATEWAY_IP", "unused").putExtra("SSID", HOME)
				.putExtra("PASS", "secret-pw").putExtra("MAC_ADD", mac)
				.putExtra("ACTIVATION_CODE", CRC16.macToCrc16(mac.replaceAll("(..)(?!$)", "$1-")));
	}

	/** The press-bell screen's next button, with the gateway the Wi-Fi reports. */
	private static Intent pressBell(String mac) throws Exception {
		WifiManager wm = (WifiManager) context().getSystemService(android.content.Context.WIFI_SERVICE);
		int g = wm.getDhcpInfo().gateway;
		// The gateway is unpacked low byte first into dotted form, inverting the packing in
		// homeWifi.
		Intent in = pressBellIntent(mac).putExtra("GATEWAY_IP", (g & 0xff) + "." + (g >> 8 & 0xff) + "." + (g >> 16 & 0xff) + "." + (g >> 24 & 0xff));
		// Builds the press-bell screen, presses next and returns whatever it started, or null.
		PressBellActivity press = Robolectric.buildActivity(PressBellActivity.class, in).setup().get();
		press.findViewById(R.id.addcamera_next).performClick();
		return shadowOf(press).getNextStartedActivity();
	}

	/**
	 * Reads the message text of an alert through the platform's message view id.
	 */
	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}

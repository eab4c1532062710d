/*
 * Builds the home screen. On create it reads the account's device list from the config as a JSON
 * array and turns each entry into a map of display fields for LazyAdapter. The same loop also
 * writes each entry into Realm through storeDevice, and all of those writes share one transaction.
 * Tapping a row reads the values tagged on that row's view and forwards them to
 * DeviceInfoActivity, together with a CRC code derived from the serial and a PNG of the row's
 * icon. The nav bar's right button opens SettingsActivity and the users row opens UsersActivity; a
 * showBusyDialog extra in the launching intent adds an alert once setup is done.
 */
package com.pelvovik.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.PelvovikApplication;
import com.model.PelvoVikDevice;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.utils.CRC16;
import com.welritra.iDoorCam.utils.LazyAdapter;
import com.pelvovik.R;
import com.pelvovik.activities.settings.SettingsActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: lists the account's devices and leads to users and settings.
 */
public class DashBoardActivity extends PelvoVikActivity {

	ListView devicesList;
	LazyAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/dashboard", "Dashboard");

		// The right nav button is labelled Settings and opens SettingsActivity below; the back
		// button is hidden, so this screen offers no way back.
		setNavBar("PelvoVik", "", "Settings", NavBar.NAVBAR_WITH_PELVOVIK);
		navbarBack.setVisibility(View.GONE);
		navbarDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});

		setContentView(R.layout.about);

		LinearLayout usersInfo = (LinearLayout) findViewById(R.id.users_info);
		usersInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), UsersActivity.class));
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});

		// Every map gets the same keys, and "type" is 2 for every row. getString throws for a
		// missing DeviceId, NickName or Code, while optString yields "" and optBoolean yields
		// false for the optional fields.
		ArrayList<HashMap<String, Object>> devices = new ArrayList<HashMap<String, Object>>();
		Realm realm = Realm.getInstance(getApplicationContext());
		// A single transaction covers every storeDevice call in the loop. It is committed even
		// after a JSONException, so the devices parsed before the failing entry stay both in the
		// list and in Realm.
		realm.beginTransaction();
		try {
			// A config value that is not a JSON array, or an entry missing a required key, ends
			// the loop here and lands in the catch below with only a log line.
			JSONArray data = new JSONArray(getIDCConfig().getDevices());
			for (int i = 0; i < data.length(); i++) {
				JSONObject device = data.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("type", 2);
				map.put("id", device.getString("DeviceId"));
				map.put("title", device.getString("NickName"));
				map.put("icon", device.optString("Icon"));
				map.put("network", device.optString("NetworkName"));
				map.put("last_seen", device.optString("LastSeen"));
				map.put("do_not_disturb", device.optBoolean("DoNotDisturb"));
				map.put("motion_sensor", device.optBoolean("MotionSensor"));
				map.put("digital_doorbell", device.optBoolean("DigitalDoorbell"));
				map.put("firmware_version", device.optString("FirmwareVersion"));
				map.put("serial_number", device.getString("Code"));
				map.put("video_settings", device.optString("VideoSettings"));
				devices.add(map);
				storeDevice(realm, device);
			}
		} catch (JSONException e) {
			SKBLogger.d("No devices: " + e.toString());
		}
		realm.commitTransaction();
		realm.close();

		devicesList = (ListView) findViewById(R.id.list);
		adapter = new LazyAdapter(this, devices);
		devicesList.setAdapter(adapter);
		devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's fields come back from tags on the clicked view rather than from the
				// devices list, so the tag keys read here must match those set on the row view.
				String serial = (String) view.getTag(R.string.serial_number);
				Intent deviceInfo = new Intent(getApplicationContext(), DeviceInfoActivity.class);
				deviceInfo.putExtra("deviceId", (String) view.getTag(R.string.device_id));
				deviceInfo.putExtra("deviceSerial", serial);
				deviceInfo.putExtra("deviceTitle", (String) view.getTag(R.string.device_title));
				// The code is computed from the serial with dashes removed and then re-inserted
				// after every pair except the last, e.g. "0a1b2c3d4e5f" or "0a-1b2c-3d4e5f" both
				// become "0a-1b-2c-3d-4e-5f". A row without a serial tag would throw here.
				deviceInfo.putExtra("deviceCRCCode", CRC16.macToCrc16(serial.replace("-", "").replaceAll("(..)(?!$)", "$1-")));
				deviceInfo.putExtra("deviceFirmware", (String) view.getTag(R.string.firmware_version));
				deviceInfo.putExtra("deviceLastSeen", (String) view.getTag(R.string.device_last_seen));
				deviceInfo.putExtra("deviceNetwork", (String) view.getTag(R.string.device_network));
				deviceInfo.putExtra("deviceDoNotDisturb", (Boolean) view.getTag(R.string.do_not_disturb));
				deviceInfo.putExtra("deviceMotionSensor", (Boolean) view.getTag(R.string.motion_sensor));
				deviceInfo.putExtra("deviceDigitalDoorbell", (Boolean) view.getTag(R.string.digital_doorbell));
				deviceInfo.putExtra("videoSettings", (String) view.getTag(R.string.device_capabilities));
				// The icon is passed as PNG bytes re-rendered from the row's ImageView, so
				// DeviceInfoActivity gets whatever image the row is showing at tap time.
				deviceInfo.putExtra("deviceIcon", iconBytes((ImageView) view.findViewById(R.id.list_image)));
				startActivity(deviceInfo);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});

		// Any non-null showBusyDialog value shows an alert: "no_response" picks the no-answer
		// message and every other value the busy message.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("showBusyDialog") != null) {
			String message = extras.getString("showBusyDialog").equals("no_response")
					? "The PelvoVik did not answer." : "The PelvoVik is busy.";
			new AlertDialog.Builder(this).setTitle(R.string.alert_pelvovik_title).setMessage(message)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	// Keeps the device in Realm, where a call answered from a push finds its settings
	private void storeDevice(Realm realm, JSONObject device) throws JSONException {
		// Devices are matched on macAddress equal to the JSON Code. The first match is updated in
		// place, so reopening the dashboard refreshes stored devices instead of adding copies;
		// otherwise a new managed object is created with copyToRealm. Both paths need the caller's
		// open transaction.
		RealmResults<PelvoVikDevice> stored = realm.where(PelvoVikDevice.class).equalTo("macAddress", device.getString("Code")).findAll();
		PelvoVikDevice pelvoVikDevice = stored.size() > 0 ? stored.get(0) : realm.copyToRealm(new PelvoVikDevice());
		pelvoVikDevice.setDeviceId(device.getString("DeviceId"));
		pelvoVikDevice.setMacAddress(device.getString("Code"));
		pelvoVikDevice.setName(device.getString("NickName"));
		pelvoVikDevice.setIconPath(device.optString("Icon"));
		pelvoVikDevice.setFirmwareVersion(device.optString("FirmwareVersion"));
		pelvoVikDevice.setWifiName(device.optString("NetworkName"));
		pelvoVikDevice.setNotDisturbEnabled(device.optBoolean("DoNotDisturb"));
		pelvoVikDevice.setMotionSensorEnabled(device.optBoolean("MotionSensor"));
		pelvoVikDevice.setDigitalDoorbell(device.optBoolean("DigitalDoorbell"));
		pelvoVikDevice.setContrastEnabled(device.optBoolean("VideoSettings"));
	}

	/**
	 * Renders the drawable into a fresh 96 by 96 ARGB bitmap, scaling it to those bounds, and
	 * returns it PNG-encoded. With no drawable the result is a blank, fully transparent 96 by 96
	 * PNG.
	 */
	private static byte[] iconBytes(ImageView imageView) {
		Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
			drawable.setBounds(0, 0, 96, 96);
			drawable.draw(new Canvas(icon));
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, bs);
		return bs.toByteArray();
	}
}

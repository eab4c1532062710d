/*
 * Gets the system WifiManager and ConnectivityManager once in the constructor and turns their
 * connection data into plain values: whether Wi-Fi is connected, the SSID without quotes, the
 * BSSID, and the phone's and gateway's IPv4 addresses in dotted form.
 */
package com.welritra.iDoorCam.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/*
 * Reads the state of the Wi-Fi network the phone is connected to.
 */
public class SKBWifiManager {

	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;

	public SKBWifiManager(Context context) {
		// Fetched through the application context, so this object does not hold the activity that
		// may have been passed in.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isWifiConnected() {
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	public String getCurrentSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		// Android wraps an SSID in double quotes when it can be read as text, so "Home" in quotes
		// becomes Home. Every quote character is removed, including any inside the name.
		return info.getSSID().replace("\"", "");
	}

	public String getBaseSSID() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? null : info.getBSSID();
	}

	public String getCurrentIpAddressConnected() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return info == null ? null : toDotted(info.getIpAddress());
	}

	public String getGatewayIpAddress() {
		return toDotted(wifiManager.getDhcpInfo().gateway);
	}

	// Android keeps IPv4 addresses as ints with the first byte lowest
	private static String toDotted(int address) {
		// Example: 0x0100A8C0 gives 0xC0=192, 0xA8=168, 0x00=0 and 0x01=1, so the result is
		// 192.168.0.1.
		return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
	}
}

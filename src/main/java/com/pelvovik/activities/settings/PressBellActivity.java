/*
 * Reads network and device details from the launching intent and forwards them unchanged when Next
 * is pressed. The Next handler chooses the follow-up screen by comparing the last four hex digits
 * of the MAC address against a threshold. The production-mode flag in the config sets that
 * threshold. Before the user proceeds, the cached Wi-Fi scan results are checked for the chosen
 * SSID. If it is on a 5 GHz frequency, Next is disabled and a non-cancelable dialog sends the user
 * back to settings.
 */
package com.pelvovik.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.SKBLogger;
import com.pelvovik.R;
import com.pelvovik.activities.PelvoVikActivity;

import java.math.BigInteger;
import java.util.List;

public class PressBellActivity extends PelvoVikActivity {

	private String SSID;
	private String pelvovikSSID;
	private String password;
	private String pelvovikPASS;
	private String ipAddress;
	private String gatewayIp;
	private String macAddress;
	private String activationCode;
	private boolean is5GhzFrequency;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Analytics
        ((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/press.bell", "Press Bell");
		super.setNavBar("Enable Setup", "Network", "", NavBar.NAVBAR_TEXT_ONLY);
		setContentView(R.layout.device_configure);
		
		// Without extras every field stays null, so the scan loop below finds no matching SSID,
		// because equals(null) is false.
		Bundle extras = getIntent().getExtras();
		if(extras!=null)
		{
			ipAddress = extras.getString("IP");
			gatewayIp = extras.getString("GATEWAY_IP");
			macAddress = extras.getString("MAC_ADD");
			password = extras.getString("PASS");
			SSID = extras.getString("SSID");
			activationCode = extras.getString("ACTIVATION_CODE");
		}
		
		// Load fonts
		Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "AvenirLTStd-Book.otf");
		TextView directionsTextView = (TextView) findViewById(R.id.directions_text_view);
		directionsTextView.setTypeface(typeFace);
		
		Button nextButton = (Button) findViewById(R.id.addcamera_next);
		nextButton.setTypeface(typeFace);
		nextButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                int samsungMacSeqStart;

                // Parses the last four characters as hex, so macAddress must be non-null and end
                // in four hex digits or this throws; for example, a value ending "3E80" gives
                // 16000.
                BigInteger bi = new BigInteger(macAddress.substring(macAddress.length() - 4),
                                  16);

                if (SKBConfig.getIDCConfig(getApplicationContext()).getSamsungProductionMode()) {
                    samsungMacSeqStart = 16000;
                } else {
                    samsungMacSeqStart = 8000;
                }

                Intent connectNetwork;

                // With production mode on, 3E80 (16000) is not below 16000 and goes to
                // ConnectSamsungActivity; with it off, any value from 1F40 (8000) upward does.
                if (bi.intValue() < samsungMacSeqStart) {

                    connectNetwork = new Intent(getApplicationContext(), ConnectNetworkActivity.class);
                    SKBLogger.d("####### NON SAMSUNG DEVICE #######");

                } else {

                    connectNetwork = new Intent(getApplicationContext(), ConnectSamsungActivity.class);
                    SKBLogger.d("####### SAMSUNG DEVICE #######");
                    SKBLogger.d(bi.intValue() + " is less ");

                }

                // The six extras are copied under the same keys they were read with, so the next
                // screen receives them exactly as this one did.
                connectNetwork.putExtra("IP", ipAddress);
                connectNetwork.putExtra("GATEWAY_IP", gatewayIp);
                connectNetwork.putExtra("SSID", SSID);
                connectNetwork.putExtra("PASS", password);
                connectNetwork.putExtra("MAC_ADD", macAddress);
                connectNetwork.putExtra("ACTIVATION_CODE", activationCode);
                startActivity(connectNetwork);
                overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            }
        });
		WifiManager wifiMngr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    // Uses the results of the most recent system scan; no new scan is started here, so the
	    // list may be stale or empty.
	    List<ScanResult> results = wifiMngr.getScanResults();
	    is5GhzFrequency = false;
	    
	    // Only the first result whose SSID matches is examined, because of the break; a frequency
	    // above 4500 MHz counts as 5 GHz, so 5180 does and 2437 does not.
	    for (ScanResult result : results) {
	        if (!result.SSID.equals(SSID)) {
	            continue;
	        }
	        if (result.frequency > 4500)
	        	is5GhzFrequency = true;
	        break;
	    }
	    
	    // Disabling Next and making the dialog non-cancelable leaves its OK button as the only way
	    // forward from this screen.
	    if (is5GhzFrequency) {
	    	nextButton.setEnabled(false);
	    	new AlertDialog.Builder(this)
		    .setTitle(R.string.no_compatible_network)
		    .setMessage(R.string.no_compatible_network_message)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	// Return to settings page
					Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
					// CLEAR_TOP reuses an existing SettingsActivity in the task and finishes the
					// activities stacked above it, including this one.
					settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(settingsIntent);
					overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		        }
		     })
		     .setCancelable(false)
		     .create()
		     .show();
		}
	}
}

/*
 * Collects the Wi-Fi network and a 24-digit device code so setup can continue on a press-bell
 * screen. onCreate reads the current SSID, IP address and gateway from the Wi-Fi manager and marks
 * the network invalid when it cannot be used. A text watcher keeps the code grouped as threes with
 * dashes while it is typed. The Next button runs validateInput, which either starts
 * PressBellActivity with the network details and code or shows an error dialog.
 */
package com.pelvovik.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welritra.iDoorCam.manager.SKBWifiManager;
import com.welritra.iDoorCam.utils.CRC16;
import com.pelvovik.R;
import com.pelvovik.activities.PelvoVikActivity;

public class DeviceNetworkActivity extends PelvoVikActivity {

	private static final int NO_NETWORK_DIALOG_ID = 2;
	
	String SSID;
	String gatewayIp;
	String ipAddress;
	EditText networkName;
	EditText wifiPassword;
	EditText enterDeviceId;
	String crc16;
	CheckBox showPWCheckBox;
	private CRC16 crc16Validator;

	/**
	 * Set in onCreate and read only when the code is valid, so a network problem is reported only
	 * after the code passes its own checks.
	 */
	private boolean validNetwork = true;
	private SKBWifiManager wifiManager = null;
	Button next;
	
	/**
	 * Allows only digits and dashes; an empty string also matches, but validateInput's length
	 * check rejects it.
	 */
	String crc16Pattern = "^[0-9-]*$";

	/**
	 * Error ids checked by showErrorDialog: 0 selects the Wi-Fi message and any other value
	 * selects the code message.
	 */
	int WIFI_ERROR = 0;
	int INVALID_MAC_ADD = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setNavBar("Network", "Cancel", "Next", NavBar.NAVBAR_TEXT_ONLY);
		setContentView(R.layout.device_network);
		
		// Load fonts
		Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "AvenirLTStd-Book.otf");

		networkName = (EditText) findViewById(R.id.networkName);
		wifiPassword = (EditText) findViewById(R.id.wifiPassword);
		enterDeviceId = (EditText) findViewById(R.id.enter_device_id);
		showPWCheckBox = (CheckBox) findViewById(R.id.show_password_check_box);
		enterDeviceId.addTextChangedListener(deviceIdDashesWatcher);
		enterDeviceId.requestFocus();
		enterDeviceId.setTypeface(typeFace);
		networkName.setTypeface(typeFace);
		wifiPassword.setTypeface(typeFace);
		
		TextView wifiLabel = (TextView) findViewById(R.id.wifi_label);
		wifiLabel.setTypeface(typeFace);
		TextView directions01 = (TextView) findViewById(R.id.message_directions_one);
		directions01.setTypeface(typeFace);
		TextView directions02 = (TextView) findViewById(R.id.message_directions_two);
		directions02.setTypeface(typeFace);
		TextView directions03 = (TextView) findViewById(R.id.message_directions_three);
		directions03.setTypeface(typeFace);
		TextView networkLabel = (TextView) findViewById(R.id.network_label);
		networkLabel.setTypeface(typeFace);
		
		
		next = (Button)findViewById(R.id.connect_to_network);
		next.setTypeface(typeFace);
		navbarDone.setVisibility(View.INVISIBLE);

		// Creates the manager before the three reads below, which use the field directly rather
		// than the getter.
		getWiFiManagerInstance();
		SSID = wifiManager.getCurrentSSID();
		ipAddress = wifiManager.getCurrentIpAddressConnected();
		gatewayIp = wifiManager.getGatewayIpAddress();

		networkName.setText(SSID);
		validNetwork = true;
		
		// The null test comes first because contains or isEmpty on a null SSID would throw.
		if (SSID == null || SSID.contains("pelvovik") || SSID.isEmpty() || !getWiFiManagerInstance().isWifiConnected()) {
			showDialog(WIFI_ERROR);
			validNetwork = false;
		}
		
		showPWCheckBox.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if (((CheckBox) v).isChecked()){
		    		wifiPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	} else {
		    		wifiPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	}
		    }
		});
		
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validateInput();
			}
		});
	}

	/**
	 * Keeps the device code in the form 123-456-...; afterTextChanged rewrites the text only when
	 * it is out of shape.
	 */
	private final TextWatcher deviceIdDashesWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		// Strips every dash, keeps at most 24 characters, then inserts a dash at each listed index
		// the string has passed. For 24 digits, dashes land at 3, 7 and so on up to 27, giving 31
		// characters; index 31 is skipped because the length is then exactly 31.
		private String fixDsh(String ins) {
			String outs = ins.replaceAll("-","");
			int dpos[] = {3,7,11,15,19,23,27,31};
			if (outs.length()>24)
				outs = outs.substring(0, 24);
			for (int i=0; i < dpos.length; i++) {
				if (outs.length()>dpos[i])
					outs = outs.substring(0,dpos[i]) + "-" + outs.substring(dpos[i], outs.length());
			}
			return outs;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			// These are the indexes that must not hold a dash, that is, every position of a
			// three-digit group.
			int ndpos[] = {0,1,2,4,5,6,8,9,10,12,13,14,16,17,18,20,21,22,24,25,26,28,29,30};
			int dpos[] = {3,7,11,15,19,23,27,31};
			boolean shouldConvert = false;
			int slen = s.length();
			
			for (int i=0; i < dpos.length; i++) {
				if (dpos[i] < slen) {
					if (s.charAt(dpos[i]) != '-')
						shouldConvert = true;
				}
			}
			
			for (int i=0; i < ndpos.length; i++) {
				if (ndpos[i] < slen) {
					if (s.charAt(ndpos[i]) == '-')
						shouldConvert = true;
				}
			}
		
			// More than 31 characters cannot be valid, so the text is rebuilt, which also cuts it
			// back to 24 digits.
			if (slen > 31)
				shouldConvert = true;

			if (shouldConvert) {
				String ws = s.toString(); 
				String ns = fixDsh(ws);
				// Replacing the Editable triggers this watcher again; the rebuilt text passes
				// every check, so the second pass does not convert. For example, typing "1234"
				// finds '4' at index 3 and becomes "123-4".
				s.replace(0, slen, ns);
			}
    	}
	};
	
    private void validateInput() {
    	// Validate Enter Device Id
    	crc16 = enterDeviceId.getText().toString().trim();
    	crc16Validator = new CRC16(crc16);
    	// Requires exactly 31 characters, which is the watcher's full 24-digit form, before the
    	// CRC16 check runs.
    	if (crc16.matches(crc16Pattern) && crc16.length() == 31 && crc16Validator.validateCRC16()) {
			if (validNetwork) {
				Intent connectNetwork = new Intent(getApplicationContext(), PressBellActivity.class);
				String password = wifiPassword.getText().toString().trim();
				connectNetwork.putExtra("IP", ipAddress);
				connectNetwork.putExtra("GATEWAY_IP", gatewayIp);
				connectNetwork.putExtra("SSID", SSID);
				connectNetwork.putExtra("PASS", password);
				// The MAC address is derived from the code by CRC16; only the code itself is sent
				// as ACTIVATION_CODE.
				connectNetwork.putExtra("MAC_ADD", crc16Validator.macAddress());
				connectNetwork.putExtra("ACTIVATION_CODE", crc16);
				startActivity(connectNetwork);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			} else {
				// Avoids building a dialog on an activity that is already closing.
				if(!isFinishing()) {
					showErrorDialog(this, WIFI_ERROR);
				}
			}
		} else {
    		showErrorDialog(this, INVALID_MAC_ADD);
    	}
    }
    
    /**
     * Creates the manager on the first call and returns the same instance after that.
     */
    public SKBWifiManager getWiFiManagerInstance() {
		if (wifiManager == null) {
			wifiManager = new SKBWifiManager(this);
		}
        
        return wifiManager;
    }
    
    // Restarts the setting process
    public void restartSetup() {
    	Intent restart = new Intent(getApplicationContext(), SettingsActivity.class);
    	startActivity(restart);
    	// The animations are passed in the reverse order of validateInput's forward transition.
    	overridePendingTransition(R.anim.right_slide_out, R.anim.right_slide_in);
    }
    
    /**
     * Shows nothing when ctx is null. Both the OK button and cancelling only close the dialog.
     */
    public void showErrorDialog(Activity ctx, int error) {
    	if (ctx != null) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    		builder.setCancelable(true);
    		if (error == WIFI_ERROR)
    			builder.setMessage(R.string.wifi_error_message);
    		else
    			builder.setMessage(R.string.mac_add_error_message);
    		builder.setTitle(R.string.error_title);
    		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				
    			}
    		});
    		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				
    			}	
    		});
    		builder.show();
    	}
    }
}

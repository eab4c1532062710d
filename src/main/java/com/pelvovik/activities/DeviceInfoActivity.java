/*
 * Shows one doorbell device's details, taken from the launching intent's extras, and lets the user
 * flip three per-device switches, start an on-demand call, open the device log, edit the device,
 * view its users or delete it. onCreate fills the views from the extras and starts a background
 * fetch of the device users. onResume re-reads the three switch states from the server each time
 * the screen comes back. Every server call runs in its own AsyncTask that gets the account email,
 * password and device id as a String array, plus a fourth "true"/"false" element for the setters.
 * The boolean fields doNotDisturb, motionSensor and digitalDoorbell are shared by the toggle
 * listeners, the getter tasks' background work and their onPostExecute, and busyPosting blocks the
 * back key while a setter runs.
 */
package com.pelvovik.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.welritra.iDoorCam.utils.LazyAdapter;
import com.pelvovik.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

/**
 * Inherits getIDCConfig() and the navbar fields navbarTitle, navbarBack and navbarDone from
 * PelvoVikActivity, all of which are used below.
 */
public class DeviceInfoActivity extends PelvoVikActivity {

	TextView 			deviceTitle;
	TextView 			deviceNetwork;
	TextView 			deviceSerialTv;
	TextView 			deviceLastSeen;
	TextView 			deviceFirmware;
	TextView 			deviceMacAddressView;
	ImageView 			deviceIcon;
	ToggleButton 		deviceMotionSensor;
	ToggleButton 		deviceDoNotDisturb;
	ToggleButton 		deviceDigitalDoorbell;
	  
	/**
	 * Comes from the "deviceSerial" extra. It is shown as given, passed to the device log with its
	 * dashes removed, and stored as the config's device id when a call starts.
	 */
	String 	deviceSerial;
	String 	deviceCRCCode;
	String 	deviceId,deviceTitleStr;
	/**
	 * Stays null until GetActiveUsers finishes its background work. A tap on the active-users row
	 * forwards whatever this holds at that moment, so a tap before the fetch ends passes null.
	 */
	String 	activeUsersList = null;
	ArrayList<String> usersList = new ArrayList<>();
    
	/**
	 * These three flags mirror the toggle states. They start from the extras, are flipped at once
	 * by the toggle listeners, and are overwritten by the getter tasks, whose onPostExecute then
	 * pushes the value back into the toggle.
	 */
	boolean doNotDisturb;
	boolean motionSensor;
	boolean digitalDoorbell;
	
	/**
	 * Decoded from the "deviceIcon" byte extra and re-encoded as PNG when the edit screen is
	 * opened, so it must be non-null by the time the edit row is tapped.
	 */
	Bitmap bitmap = null;

	/**
	 * Holds this activity so the tasks' onPostExecute can build alert dialogs against it.
	 */
	Context 			ctx;
	
	RelativeLayout editDevice;
	LinearLayout   activeUsers;
	/**
	 * Kept after onCreate so the edit-row tap can re-read the title and id from the same bundle.
	 */
	Bundle 				extras;
    ListView 			deviceUsers;
    LazyAdapter 		adapter;
    /**
     * A new intent is built on every tap of the device row, and this field is cleared in
     * onDestroy.
     */
    private Intent mDeviceLogIntent;
    /**
     * The raw "videoSettings" string extra, which is handed unchanged to CallActivity as
     * "callVideoSettings"; it is null when the extra is absent.
     */
    private String mHasVideoSettings;

    
    @SuppressWarnings("unused")
	static final  String KEY_TITLE = "title";
    @SuppressWarnings("unused")
	static final String KEY_TYPE = "type";
    // FLAG
    boolean busyPosting = false;
    
    
    // ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
		// Get the tracker and set the screen name
		((PelvovikApplication) this.getApplication()).getTracker()
				.trackScreenView("screen/device.info", "Device Info");
		setNavBar("PelvoVik Info", "Back", "", NavBar.NAVBAR_WITH_ICON_RIGHT);	
		//Set layout and local context
		setContentView(R.layout.device_info);		
        ctx = this;
        //Initialize extras with intent
        extras = getIntent().getExtras();
        //GET VIEWS
        deviceIcon = (ImageView) findViewById(R.id.deviceIcon);
        deviceTitle = (TextView) findViewById(R.id.deviceTitle);
        deviceNetwork = (TextView) findViewById(R.id.deviceNetwork);
        deviceLastSeen = (TextView) findViewById(R.id.deviceLastSeen);
        deviceSerialTv = (TextView) findViewById(R.id.deviceSerial);
        deviceFirmware = (TextView) findViewById(R.id.deviceFirmware);
        deviceMacAddressView = (TextView) findViewById(R.id.deviceCRCCode);
        deviceMotionSensor = (ToggleButton) findViewById(R.id.deviceMotionSensor);
        deviceDoNotDisturb = (ToggleButton) findViewById(R.id.deviceDoNotDisturb);
        deviceDigitalDoorbell = (ToggleButton) findViewById(R.id.deviceDigitalDoorbell);
        // Without extras, none of the device fields are filled, deviceId stays null, no user fetch
        // starts and the toggles keep their layout defaults.
        if(extras!=null)
        {
       
        	deviceId          = extras.getString("deviceId");
        	deviceSerial      = extras.getString("deviceSerial");
        	deviceSerialTv.setText(deviceSerial);
        	deviceTitleStr        = extras.getString("deviceTitle");
        	// The "deviceCRCCode" extra is displayed in the view held by deviceMacAddressView.
        	deviceMacAddressView.setText(extras.getString("deviceCRCCode"));
        	deviceFirmware.setText(extras.getString("deviceFirmware"));
        	deviceTitle.setText(extras.getString("deviceTitle"));
        	deviceLastSeen.setText(extras.getString("deviceLastSeen"));
        	deviceNetwork.setText(extras.getString("deviceNetwork"));
           	
        	// getBoolean returns false when a key is absent, so a missing switch extra shows as
        	// off until onResume's fetch replaces it.
        	doNotDisturb = extras.getBoolean("deviceDoNotDisturb");
        	motionSensor = extras.getBoolean("deviceMotionSensor");
        	digitalDoorbell = extras.getBoolean("deviceDigitalDoorbell");
        	mHasVideoSettings = extras.getString("videoSettings");
        	deviceDoNotDisturb.setChecked(doNotDisturb);
        	deviceMotionSensor.setChecked(motionSensor);
        	deviceDigitalDoorbell.setChecked(digitalDoorbell);
        	// The icon extra must be present because its length is read directly. decodeByteArray
        	// decodes the whole array from offset 0 and returns null if the bytes are not a
        	// decodable image.
        	bitmap = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("deviceIcon"), 0, getIntent().getByteArrayExtra("deviceIcon").length);
        	deviceIcon.setImageBitmap(bitmap);
        	// Uses plain execute, so on newer platforms this fetch is queued on the serial default
        	// executor. The result is only stored in activeUsersList and is never drawn on this
        	// screen.
        	new GetActiveUsers().execute(new String [] {getIDCConfig().getEmail(),getIDCConfig().getPassword(), deviceId});
        }

        editDevice = (RelativeLayout) findViewById(R.id.editDevice);
		activeUsers = (LinearLayout) findViewById(R.id.activeUsers);
		// LISTEN FOR TAP //
		editDevice.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				SKBLogger.d("edit device....");
        		//Compress bitmap to send to next activity //		
        		ByteArrayOutputStream bs = new ByteArrayOutputStream();
	    		// PNG is lossless, so the quality value 100 has no effect. The bitmap must be
	    		// non-null here, which means the screen was opened with extras holding a decodable
	    		// icon.
	    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
	    		Intent editDevice  = new Intent (getApplicationContext(), EditDeviceActivity.class);
	    		// The title and id are re-read from the saved extras rather than from the fields,
	    		// so the edit screen always gets the launch values.
	    		editDevice.putExtra("deviceTitle",extras.getString("deviceTitle"));
	    		editDevice.putExtra("deviceId",   extras.getString("deviceId"));
	    		editDevice.putExtra("deviceIcon", bs.toByteArray());
	        	startActivity(editDevice);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});

		
		activeUsers.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
	    		Intent activeUsers  = new Intent (getApplicationContext(), ActiveUsersActivity.class);
	    		activeUsers.putExtra("deviceId",deviceId);
	    		// Passes the raw user-list string from the server, or null if GetActiveUsers has
	    		// not finished yet.
	    		activeUsers.putExtra("activeUsersList",activeUsersList);
	        	startActivity(activeUsers);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});
		
		// HIDE DONE BUTTON
		navbarDone.setVisibility(View.GONE);
		// Initialize our font property
		Typeface typeFace = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "AvenirLTStd-Book.otf");
		// DELETE DEVICE BUTTON
		Button deleteDeviceButton = (Button) findViewById(R.id.deleteDevice);
		// The same font asset is loaded once and applied to the delete button, the labels below,
		// the network text and the title.
		deleteDeviceButton.setTypeface(typeFace);		
		// CUSTOM TYPEFACE
		TextView deviceLogTextView = (TextView) findViewById(R.id.device_log_text_view);
		deviceLogTextView.setTypeface(typeFace);		
		TextView networkTextView = (TextView) findViewById(R.id.network_text_view);
		networkTextView.setTypeface(typeFace);		
		TextView doNotDisturbTextView = (TextView) findViewById(R.id.do_not_disturb_text_view);
		doNotDisturbTextView.setTypeface(typeFace);		
		TextView doorbellChimeTextView = (TextView) findViewById(R.id.doorbell_chime_text_view);
		doorbellChimeTextView.setTypeface(typeFace);		
		TextView motionSensorTextView = (TextView) findViewById(R.id.motion_sensor_text_view);
		motionSensorTextView.setTypeface(typeFace);		
		TextView digitalDoorChimeTextView = (TextView) findViewById(R.id.digital_door_chime);
		digitalDoorChimeTextView.setTypeface(typeFace);		
		TextView firmwareTextView = (TextView) findViewById(R.id.firmware_text_view);
		firmwareTextView.setTypeface(typeFace);
		deviceNetwork.setTypeface(typeFace);
		deviceTitle.setTypeface(typeFace);
				
    	// Enable START CALL BUTTON
		Button startCallButton = (Button) findViewById(R.id.start_call_button);
		startCallButton.setTypeface(typeFace);
		// On API 11 and later, the call lookup uses the thread-pool executor so it runs in
		// parallel instead of queuing behind other AsyncTasks on the serial default executor.
		// Older platforms only offer execute.
		startCallButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// CALL GETCALLDATA
						if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		                    new GetCallData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId});
		                else
		                    new GetCallData().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId});
					}
				});

		// By the time onClick runs, the tap has already flipped the toggle, so isChecked is the
		// new state the user wants. The field is updated right away, without waiting for the
		// server reply.
		deviceMotionSensor.setOnClickListener(new ToggleButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deviceMotionSensor.isChecked()){
					motionSensor = true;
					// Track the setting change
					((PelvovikApplication) DeviceInfoActivity.this.getApplication()).getTracker()
							.trackEvent("device", "enable", "motion-sensor");					
					// String.valueOf(true) becomes the fourth array element "true", which
					// SetMotionSensor forwards to the server as a string.
					new SetMotionSensor().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId,String.valueOf(true)});
					SKBLogger.d("Motion Sensor enabled");
				} else {
					motionSensor = false;
					// Track the setting change
					((PelvovikApplication) DeviceInfoActivity.this.getApplication()).getTracker()
							.trackEvent("device", "disable", "motion-sensor");					
					new SetMotionSensor().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId,String.valueOf(false)});
					SKBLogger.d("Motion Sensor disabled");
				}
			}
		});

		// Follows the same pattern as the motion sensor listener: the new checked state updates
		// the field, is tracked, and is sent as "true" or "false".
		deviceDoNotDisturb.setOnClickListener(new ToggleButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deviceDoNotDisturb.isChecked()){
					doNotDisturb = true;
					// Track the setting change
					((PelvovikApplication) DeviceInfoActivity.this.getApplication()).getTracker()
							.trackEvent("device", "enable", "do-not-disturb");					
					new SetDoNotDistrub().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId,String.valueOf(true)});
					SKBLogger.d("Do not disturb enabled");
				} else {
					doNotDisturb = false;
					// Track the setting change
					((PelvovikApplication) DeviceInfoActivity.this.getApplication()).getTracker()
							.trackEvent("device", "disable", "do-not-disturb");					
					new SetDoNotDistrub().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId,String.valueOf(false)});
					SKBLogger.d("Do not disturb disabled");
				}
			}
		});
		
		// Enabling also shows the hardware-required dialog, while disabling sends only the new
		// value.
		deviceDigitalDoorbell.setOnClickListener(new ToggleButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deviceDigitalDoorbell.isChecked()){
					digitalDoorbell = true;
					// Track the setting change
					((PelvovikApplication) DeviceInfoActivity.this.getApplication()).getTracker()
							.trackEvent("device", "enable", "digital-doorbell");					
					// PopupDigitalDoorbell has an empty background step, so the dialog appears
					// once its onPostExecute runs on the UI thread, independent of the server
					// update started next.
					new PopupDigitalDoorbell().execute(new String[]{""});
					new SetDigitalDoorbell().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId,String.valueOf(true)});
					SKBLogger.d("Digital Doorbell enabled");
				} else {
					digitalDoorbell = false;
					// Track the setting change
					((PelvovikApplication) DeviceInfoActivity.this.getApplication()).getTracker()
							.trackEvent("device", "disable", "digital-doorbell");					
					new SetDigitalDoorbell().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId,String.valueOf(false)});
					SKBLogger.d("Digital Doorbell disabled");
				}
			}
		});		
		
    	// LISTEN FOR TAP
    	RelativeLayout deviceInfoLayout = (RelativeLayout)findViewById(R.id.device_row);
    	deviceInfoLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The previous intent is dropped so each tap starts the log screen with a freshly
				// built intent.
				mDeviceLogIntent = null;
				//Send deviceSerial to DeviceLog
				mDeviceLogIntent = new Intent(
						getApplicationContext(),
						DeviceLogActivity.class);
				// Dashes are stripped before the serial goes to the log screen: for example,
				// "AB-12-CD" becomes "AB12CD". deviceSerial is only set when the screen has
				// extras.
				mDeviceLogIntent.putExtra("deviceSerial",deviceSerial.replace("-", ""));
				mDeviceLogIntent.putExtra("device_name",deviceTitleStr);
				startActivity(mDeviceLogIntent);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});
    }
        
    /**
     * Runs after onCreate and again on every return to this screen. The toggles are first reset
     * from the fields, then three getter tasks fetch fresh values and overwrite both the fields
     * and the toggles when each one finishes.
     */
    protected void onResume() 
    {
    	super.onResume();
    	//Set the state of do not disturb to reflect the current state
		deviceDoNotDisturb.setChecked(doNotDisturb);
		//Set the state of the motion sensor to reflect the current state
		deviceMotionSensor.setChecked(motionSensor);
		//GET DO NOT DISTURB FROM SERVER
		new GetDoNotDisturb().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId});		
		// The three getters run independently on the default executor, so they may finish in any
		// order. Each one touches only its own flag and toggle.
		new GetMotionSensor().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId});
		//GET DIGITAL DOORBELL FROM SERVER
		new GetDigitalDoorbell().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId});
    }

	/**
	 * Installs navbar_with_icon_right as the action bar's custom view and rebinds the title, back
	 * and done references. getActionBar needs API 11, which is why the method is marked with that
	 * target.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setNavBar() 
	{
        getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.navbar_with_icon_right);
        navbarTitle = (TextView) getActionBar().getCustomView().findViewById(
				R.id.navBarTitle);
		// Set a custom fonts from the assets
		Typeface typeFace = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "AvenirLTStd-Book.otf");
        navbarTitle.setTypeface(typeFace);
        navbarBack = (ImageButton) findViewById(R.id.navBarBack);      
        navbarDone = (TextView) findViewById(R.id.navBarDone); 
    }
	
	//ON DESTROY
    @Override
    public void onDestroy() 
    {
    	// Dropping the log intent reference leaves nothing from the last row tap held by this
    	// activity.
    	super.onDestroy();
    	
    	// CLEAR LOG ACTIVITY  INTENT
    	mDeviceLogIntent = null;
    }
    
    
    ////////////////////////////////////////////////////////////////
    /////	BACK BUTTON PRESSED - IGNORED WHILE POSTING  /////
    //////////////////////////////////////////////////////////////
    public void onBackPressed() 
    {
    	// Back is ignored while busyPosting is true, which runs from the start of a setter's
    	// background work until its onPostExecute. If setters overlap, the first one to finish
    	// clears the flag even while another is still running.
    	if(busyPosting == false)
    		super.onBackPressed();
    }
    
    ///////////////////////////////////////////////
    ////////		DISPLAY DELETE POPUP	///////////
    ///////////////////////////////////////////////
    public void deleteDeviceConfirm(View v)
    {
    	// ALERT USER
		new AlertDialog.Builder(this).setTitle("Delete Device?")
				.setMessage("Are you sure you want to delete this device?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							// The removal is tracked only when deviceId is non-null, but the
							// delete task starts in either case.
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// DELETE DEVICE
								if(deviceId != null)
				    			{
				    				// Track the device removal
				    				((PelvovikApplication) DeviceInfoActivity.this.getApplication()).getTracker()
				    						.trackEvent("account", "remove-device");
				    			}
								// Uses the same executor choice as the call button, so the delete
								// is not queued behind the screen's other tasks on API 11 and
								// later.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									new DeleteDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId});
								else
									new DeleteDevice().execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceId});
							}
						}).setNegativeButton(android.R.string.no, null).show();
    }
    
    
    ///////////////////////////////////////////////////////
	//////**** DELETE DEVICE - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class DeleteDevice extends AsyncTask<String, Void, Void> 
	{
    	/**
    	 * Holds the code returned by deleteDevice. Zero means success, and any other value is
    	 * passed to SKBErrorDisplayManager for an alert.
    	 */
    	int errorCode;
    	SKBErrorDisplayManager errorDisplayManager;
    	/**
    	 * The dialog is modal and cannot be cancelled, so the user waits until onPostExecute
    	 * dismisses it.
    	 */
    	ProgressDialog progressDialog = null; 
		protected void onPreExecute()
        {
			progressDialog = new ProgressDialog(DeviceInfoActivity.this);
			progressDialog.setMessage(getText(R.string.removing_device_please_wait).toString());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();       
        }
			
		/**
		 * data holds [0] email, [1] password, [2] device id, in the order built by
		 * deleteDeviceConfirm.
		 */
		protected Void doInBackground(String... data)
		{
			SKBLogger.d("username : "+data[0]);
			SKBLogger.d("deviceId : "+data[2]);
	    	
	    	//DELETE DEVICE ON SERVER
			errorCode = SKBAccountManager.getInstance().deleteDevice(DeviceInfoActivity.this,data[0],data[1],data[2]);
			return null;
		}

		protected void onPostExecute(Void unused)
		{
			progressDialog.dismiss();
			// On success the dashboard is started and this screen is not finished here.
			if(errorCode == 0)
			{
				SKBLogger.d("device removed successfully");
				Intent dashboardScreen = new Intent(getApplicationContext(), DashBoardActivity.class);
	        	startActivity(dashboardScreen);
	        	overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			}
			else if(!DeviceInfoActivity.this.isFinishing()&&getBaseContext()!=null)
	        {
	        	errorDisplayManager = new SKBErrorDisplayManager(DeviceInfoActivity.this);
				errorDisplayManager.showCustomAlertDialog(errorCode);
	        }
		}
	}
    
	///////////////////////////////////////////////////////
	//////**** GET CONNECT DATA - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class GetCallData extends AsyncTask<String, Void, Void> {
			/**
			 * Written in the background step and read in onPostExecute. Null signals that the
			 * lookup, parse or config update failed.
			 */
			String connInfo;
			protected Void doInBackground(String... data)
			{
				SKBLogger.d("username : "+data[0]);
				SKBLogger.d("deviceId : "+data[2]);
            	
	            JSONObject mainObject;
				try
				{
			    	//GET CONNINFO FROM SERVER
			        String connInfoFromServer = SKBAccountManager.getInstance().getDeviceSocket(DeviceInfoActivity.this.getBaseContext(),data[0],data[1],data[2]);

	            	//PARSES RECIEVED JSON
					mainObject = new JSONObject(connInfoFromServer);
	            	String ip_address = mainObject.getString("IpAddress");
	            	String port = mainObject.getString("Port");
	            	String device_id = data[2];
	            	// A non-numeric port throws NumberFormatException, which is caught below and
	            	// leaves connInfo null, so the failure alert is shown.
	            	int port_no=Integer.parseInt(port);
	            	
					// ON-DEMAND CALL
					SKBConfig.getIDCConfig(getApplicationContext()).serverAddress(ip_address);
					SKBConfig.getIDCConfig(getApplicationContext()).portNo(port_no);
		    		SKBConfig.getIDCConfig(getApplicationContext()).deviceId(deviceSerial);
					SKBConfig.getIDCConfig(getApplicationContext()).onDemand(true);
					Random r = new Random();
					SKBConfig.getIDCConfig(getApplicationContext()).callId(r.nextInt());

					//REBUILD CONNINFO STRING SO CALLACTIVITY CAN CONNECT
					connInfo  = "{\"message\":[{\"onDemand\":true,\"SkyBellName\":"+JSONObject.quote(deviceTitleStr)+",\"ServerPort\":\""+port+"\",\"ServerAddress\":\""+ip_address+"\",\"DeviceId\":\""+device_id+"\"}]}"; 
				}
				catch (Exception e)
				{
					// Every failure in the try block ends here, whether it comes from the socket
					// lookup, the JSON parse, the port conversion or the config writes.
					SKBLogger.d("JSON ERROR IN DeviceInfoActivity..."+e.toString()); 
					connInfo = null;
				}
            	
				SKBLogger.d(connInfo);
				return null;
			}
	
			protected void onPostExecute(Void unused)
			{
				 // A non-null connInfo means the config was already updated in the background
				 // step, so CallActivity can start straight away.
				 if (connInfo != null) {
		        		try
		        		{
		        			Intent callIntent  = new Intent (getApplicationContext(), CallActivity.class);
			    			callIntent.putExtra("connectData", connInfo);
			    			callIntent.putExtra("onDemand", "true");
			    			callIntent.removeExtra("callVideoSettings");
			    			// May be null when the launching intent had no "videoSettings" extra.
			    			callIntent.putExtra("callVideoSettings", mHasVideoSettings);
			    			// Track the call request
			    			((PelvovikApplication) DeviceInfoActivity.this.getApplication()).getTracker()
			    					.trackEvent("call", "request");
			        		startActivity(callIntent);
			        		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
		        		}
		        		catch (Exception e)
		        		{
		        			SKBLogger.d(e.toString());
		        		}
		            	SKBLogger.d("onPost..." + connInfo);
		        	} else {

						try {
							// Uses ctx as the dialog context. The empty button listener only lets
							// OK dismiss the dialog, and any exception while showing it is logged
							// instead of thrown.
							AlertDialog alertDialog = new AlertDialog.Builder(
									ctx).create();
							alertDialog.setTitle("Connection Failed");
							alertDialog.setMessage("Please verify your Internet");
							alertDialog.setButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
							alertDialog.show();
						} catch (Exception e) {
							SKBLogger.d(e.toString());
						}
	        		}
			}
	}
	
	///////////////////////////////////////////////////////
	//////**** POPUP DIGITAL DOORBELL - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class PopupDigitalDoorbell extends AsyncTask<String, Void, Void> {
		/**
		 * The background step does nothing; the task exists only so that the dialog is built in
		 * onPostExecute on the UI thread.
		 */
		@Override
		protected Void doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			try {
				AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
				alertDialog.setTitle("Hardware Required");
				// Wrapping the resource text in a SpannableString keeps any styling spans that
				// getText returned.
				SpannableString s = new SpannableString(ctx.getText(R.string.digital_doorbell_hardware_req));
				alertDialog.setMessage(s);
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog.show();
			} catch (Exception e) {
				SKBLogger.d("*** " + e.toString());
			}
		}
	}

	///////////////////////////////////////////////////////
	//////**** GET DIGITAL DOORBELL - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class GetDigitalDoorbell extends AsyncTask<String, Void, Void> {
		/**
		 * The fetched value replaces the field from the worker thread. If the user taps the toggle
		 * while this fetch is in flight, the fetched value overwrites that tap in both the field
		 * and the toggle.
		 */
		@Override
		protected Void doInBackground(String... data) {
			SKBLogger.d("username : "+data[0]);
			SKBLogger.d("deviceId : "+data[2]);

			//GET DIGITAL DOORBELL SETTING FROM SERVER
			digitalDoorbell = SKBAccountManager.getInstance().getDigitalDoorbell(DeviceInfoActivity.this, data[0],data[1],data[2]);
			
			SKBLogger.d("digitalDoorbell: " + digitalDoorbell);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {			
			deviceDigitalDoorbell.setChecked(digitalDoorbell);		
		}
	}			
	
	///////////////////////////////////////////////////////
	//////**** SET DIGITAL DOORBELL - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class SetDigitalDoorbell extends AsyncTask<String, Void, Void> {
		/**
		 * The server result is not checked, so the toggle keeps the user's choice whatever the
		 * server replies. busyPosting is raised only once the background step begins.
		 */
		@Override
		protected Void doInBackground(String... data) {
			busyPosting = true;
			SKBLogger.d("username : "+data[0]);
			SKBLogger.d("deviceId : "+data[2]);
			SKBLogger.d("digital doorbell : "+data[3]);
			
			//SEND DIGITAL DOORBELL SETTING TO SERVER
			SKBAccountManager.getInstance().setDigitalDoorbell(DeviceInfoActivity.this, data[0],data[1],data[2],data[3]);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {	
			// Lowers the flag so the back key works again.
			busyPosting = false;
		}
	}

	///////////////////////////////////////////////////////
	//////**** GET DO NOT DISTURB - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class GetDoNotDisturb extends AsyncTask<String, Void, Void> {
		/**
		 * Follows the same read-then-apply flow as GetDigitalDoorbell, but for the do-not-disturb
		 * flag and toggle.
		 */
		@Override
		protected Void doInBackground(String... data) {
			SKBLogger.d("username : "+data[0]);
			SKBLogger.d("deviceId : "+data[2]);

			//GET USERS DO NOT DISTURB SETTING FROM SERVER
			doNotDisturb = SKBAccountManager.getInstance().getDoNotDisturb(DeviceInfoActivity.this, data[0],data[1],data[2]);
			
			SKBLogger.d("doNotDisturb: " + doNotDisturb);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {			
			deviceDoNotDisturb.setChecked(doNotDisturb);		
		}
	}			

	///////////////////////////////////////////////////////
	//////**** GET MOTION SENSOR - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class GetMotionSensor extends AsyncTask<String, Void, Void> {
		/**
		 * Follows the same read-then-apply flow as GetDigitalDoorbell, but for the motion sensor
		 * flag and toggle.
		 */
		@Override
		protected Void doInBackground(String... data) {
			SKBLogger.d("username : "+data[0]);
			SKBLogger.d("deviceId : "+data[2]);

			//GET MOTION SENSOR SETTING FROM SERVER
			motionSensor = SKBAccountManager.getInstance().getMotionSensor(DeviceInfoActivity.this, data[0],data[1],data[2]);
			
			SKBLogger.d("Motion Sensor: " + motionSensor);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {			
			deviceMotionSensor.setChecked(motionSensor);		
		}
	}
	
	///////////////////////////////////////////////////////
	//////**** GET ACTIVE USERS - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class GetActiveUsers extends AsyncTask<String, Void, Void> {
		/**
		 * There is no onPostExecute, so the fetched list is only stored and is read later when the
		 * active-users row is tapped.
		 */
		@Override
		protected Void doInBackground(String... data) {
			SKBLogger.d("username : "+data[0]);
			SKBLogger.d("deviceId : "+data[2]);

			//GET DEVICE USERS FROM SERVER
			activeUsersList = SKBAccountManager.getInstance().getDeviceUsers(DeviceInfoActivity.this, data[0],data[1],data[2]);
			
			SKBLogger.d("Active Users: " + activeUsersList);
			return null;
		}
	}
	
	///////////////////////////////////////////////////////
	//////**** SET MOTION SENSOR - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class SetMotionSensor extends AsyncTask<String, Void, Void> {
		/**
		 * Raises busyPosting for the duration of the call, and ignores the server result just as
		 * SetDigitalDoorbell does.
		 */
		@Override
		protected Void doInBackground(String... data) {
			busyPosting = true;
			SKBLogger.d("username : "+data[0]);
			SKBLogger.d("deviceId : "+data[2]);
			SKBLogger.d("motion sensor : "+data[3]);
			
			//SEND MOTION SENSOR SETTING TO SERVER
			SKBAccountManager.getInstance().setMotionSensor(DeviceInfoActivity.this, data[0],data[1],data[2],data[3]);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {	
			busyPosting = false;
		}
	}	
	
	///////////////////////////////////////////////////////
	//////**** SET DO NOT DISTUB - AsyncTask *****////////
	/////////////////////////////////////////////////////	
	private class SetDoNotDistrub extends AsyncTask<String, Void, Void> {
		/**
		 * Forwards data[3], the "true"/"false" string from the do-not-disturb listener, and clears
		 * busyPosting when done.
		 */
		@Override
		protected Void doInBackground(String... data) {
			busyPosting = true;
			SKBLogger.d("username : "+data[0]);
			SKBLogger.d("deviceId : "+data[2]);
			SKBLogger.d("do not disturb : "+data[3]);
			
			//SEND USERS DO NOT DISTURB SETTING TO SERVER
			SKBAccountManager.getInstance().setDoNotDisturb(DeviceInfoActivity.this, data[0],data[1],data[2],data[3]);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {	
			busyPosting = false;
		}
	}
}

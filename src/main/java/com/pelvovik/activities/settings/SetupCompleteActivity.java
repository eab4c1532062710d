/*
 * Shows the final step of device setup: the device ID passed in by the previous screen, a field
 * for a nickname, and a button that registers the device in the background. The click packs the
 * stored email and password, the device ID, the trimmed nickname and the network name into a
 * five-string array that RegisterDevice reads by index. A zero error code opens the dashboard, and
 * any other code shows an error dialog. The back key is ignored here, and the custom nav bar hides
 * both of its buttons.
 */
package com.pelvovik.activities.settings;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.pelvovik.R;
import com.pelvovik.activities.DashBoardActivity;
import com.pelvovik.activities.PelvoVikActivity;

public class SetupCompleteActivity extends PelvoVikActivity {
	
	// instance variables for the connectivity check task
		boolean firstCheck = true;
		/**
		 * Both flags are set by CheckNetwork.onPostExecute on the main thread; firstCheck is
		 * cleared after the first offline result.
		 */
		boolean gotInternet = false; 
		Context ctx;
		/**
		 * networkName and deviceID come from the launching intent, while deviceNickName is read
		 * again on each button tap.
		 */
		String networkName, deviceID, deviceNickName;
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        
	        super.onCreate(savedInstanceState);
			// Google Analytics
			((PelvovikApplication)getApplication()).getTracker().trackScreenView("screen/setup.complete", "Setup Complete");
	        
	        setNavBar();
	        setContentView(R.layout.device_setup_complete);
	        ctx = this;

	        Button setupComplete = (Button) findViewById(R.id.completeDeviceSetup);
	        // getExtras() returns null when the intent carries no extras, so this screen must be
	        // started with extras holding "SSID" and "MAC_ADD".
	        Bundle extras = getIntent().getExtras();
    	    networkName = extras.getString("SSID");
	        deviceID = extras.getString("MAC_ADD");
			
	    	EditText devID = (EditText)findViewById(R.id.devicID);
	    	devID.setText(deviceID);
	    	
	    	EditText name = (EditText)findViewById(R.id.deviceName);
	    	// The font file must be in the app's assets folder, or createFromAsset throws.
	    	Typeface typeFace= Typeface.createFromAsset(getApplicationContext().getAssets(),"AvenirLTStd-Book.otf");
			TextView descriptionTextView = (TextView) findViewById(R.id.setup_complete_text_view);
	    	descriptionTextView.setTypeface(typeFace);
	    	TextView addNameTextView = (TextView) findViewById(R.id.add_name_text_view);
	    	addNameTextView.setTypeface(typeFace);
	    	TextView deviceIdTextView = (TextView) findViewById(R.id.device_id_text_view);
	    	deviceIdTextView.setTypeface(typeFace);
	    	TextView nameTextView = (TextView) findViewById(R.id.name_text_view);
	    	nameTextView.setTypeface(typeFace);
	    	devID.setTypeface(typeFace);
			setupComplete.setTypeface(typeFace);
			name.setTypeface(typeFace);

	        setupComplete.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            		EditText name = (EditText)findViewById(R.id.deviceName);
	            		// Trimmed, so a name of only spaces becomes an empty string.
	            		deviceNickName = name.getText().toString().trim();
		            	
	            		SKBLogger.d("Device ID: "+deviceID);
	            		SKBLogger.d("Network Name: "+networkName);
	            		SKBLogger.d("Device Nickname: "+deviceNickName);
		            	
	            		RegisterDevice myTask = new RegisterDevice();
		            	
		        	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
		        	        // The order email, password, device ID, nickname, network name must
		        	        // match the arg indices used in RegisterDevice.doInBackground.
		        	        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceID,deviceNickName,networkName});
		        	    } else {
		        	    	myTask.execute(new String[]{getIDCConfig().getEmail(),getIDCConfig().getPassword(),deviceID,deviceNickName,networkName});
		        	    }
	            }
	        });
	    }
	    /**
	     * Left empty so the back key does nothing on this screen.
	     */
	    @Override 
	    public void onBackPressed() { 
	    } 
	    /**
	     * getActionBar needs API 11, which the TargetApi annotation declares.
	     */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void setNavBar(){
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.navbar_with_pelvovik);
			navbarTitle = (TextView)findViewById(R.id.navBarTitle);
			navbarBack = (ImageButton)findViewById(R.id.navBarBack);
			// Back is GONE while done is only INVISIBLE, so done still takes up its space in the
			// bar.
			navbarBack.setVisibility(View.GONE);
			navbarDone =(TextView)findViewById(R.id.navBarDone);
			navbarDone.setVisibility(View.INVISIBLE);
		}
	    private class CheckNetwork extends AsyncTask<Void,Void,Integer>{

			@Override
			protected Integer doInBackground(Void... params) {
				// check for internet conection
				return isOnline();
			}

			protected void onPostExecute(Integer result){
				
				// A result below 1 means no usable network.
				if(result < 1 )
				{
					if(firstCheck == false)
					{
					}
					firstCheck = false;
				}
				else
				{
					gotInternet = true;
				}
			}
			
			public Integer isOnline() {
			    Integer ret=0;
			    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			    // Returns 1 when there is an active network that is connected or connecting,
			    // otherwise 0; for example, no active network at all gives 0.
			    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
			        ret=1;
			    }
			    return ret;
			}
	    	
	    }
	    
	    //RegisterDevice
	    private class RegisterDevice extends AsyncTask<String, Void, Void> {

			ProgressDialog progressDialog = null;
			int errorCode;
			SKBErrorDisplayManager errorDisplayManager;

			@Override
			protected void onPreExecute() {
				SKBLogger.d("pre execute");

			}

			@Override
			protected Void doInBackground(String... arg) {
				SKBLogger.d("username : " + arg[0]);
				// perform a device registration operation
				errorCode = SKBAccountManager.getInstance().registerDevice(SetupCompleteActivity.this,arg[0],arg[1],arg[2],arg[3],arg[4]);

				return null;
			}

			protected void onPostExecute(Void v) {

				// Zero means the device was registered and the dashboard opens; any other code
				// shows the matching error dialog unless the activity is finishing.
				if (errorCode == 0) {
					SKBLogger.d("Device registered successfully");
					Intent dashboardScreen = new Intent(getApplicationContext(), DashBoardActivity.class);
					dashboardScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(dashboardScreen);
					overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				} else {
					if (!isFinishing()) {

						errorDisplayManager = new SKBErrorDisplayManager(SetupCompleteActivity.this);
						errorDisplayManager.showCustomAlertDialog(errorCode);

					}
				}
			}

		}
}

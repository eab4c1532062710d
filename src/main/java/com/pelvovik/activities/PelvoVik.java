/*
 * Welcome screen that sends device and connection details to an analytics tracker, registers the
 * device for cloud messaging and then routes the user onward. onCreate sends the analytics, starts
 * registration and checks Play Services. It then sends the user to a call screen or the dashboard
 * when the config calls for it, and otherwise lets the two buttons open the login or about
 * screens. RegisterDevice runs in the background and saves the token through the account manager,
 * storing the app version in private preferences. CheckNetwork sets the shared gotInternet flag
 * that the buttons read before they navigate.
 */
package com.pelvovik.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.PelvovikApplication;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.pelvovik.R;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.piwik.sdk.Tracker;

public class PelvoVik extends PelvoVikActivity {
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String EXTRA_MESSAGE = "message";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	Context ctx;
	/**
	 * Set to false in onCreate and only ever set to true by CheckNetwork, so once a check succeeds
	 * it stays true for this activity instance.
	 */
	boolean gotInternet;
	
	String regId;

	public void checkAndRegister() {
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = getRegistrationId(getApplicationContext());

			// From Honeycomb on, execute() runs tasks one at a time on a serial queue, so the
			// thread pool keeps registration from waiting behind CheckNetwork.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new RegisterDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new RegisterDevice().execute();
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Analytics are sent before Crashlytics starts and before any layout exists.
		this.trackData();
		
		Crashlytics.start(this);
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.welcome);
		
		this.ctx = this;
		this.gotInternet = false;
		
		this.checkAndRegister();  
				

		// An active call takes priority over auto-login. The welcome layout is still built below
		// even after another activity is started.
		if (getIDCConfig().isInCall()) {
			Intent callIntent = new Intent(getApplicationContext(),
					CallActivity.class);
			startActivity(callIntent);
			
		    Tracker tracker = ((PelvovikApplication) getApplication()).getTracker();
		    tracker.trackEvent("call", "accept");
		} else if (getIDCConfig().autoLoginEnabled()) {
			// If we are already logged in, go to the dashboard
			if (getIDCConfig().getUserName().length() > 2) {
				Intent dashBoardIntent = new Intent(getApplicationContext(),DashBoardActivity.class);
				startActivity(dashBoardIntent);
			}
		}
		
		// Runs asynchronously, so gotInternet stays false until onPostExecute and a button tapped
		// early only triggers another check.
		new CheckNetwork().execute();
				
		Typeface tyface = Typeface.createFromAsset(getApplicationContext().getAssets(), 
                "AvenirLTStd-Book.otf");
		
		Button existingAccountButton = (Button)this.findViewById(R.id.existingUser);
		existingAccountButton.setTypeface(tyface);
		existingAccountButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent existingAccountScreen = new Intent(getApplicationContext(), LoginActivity.class);
					if (gotInternet)
					{
						startActivity(existingAccountScreen);
						overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
					}
					else
						new CheckNetwork().execute();
					
				}
			}
		);

		Button newAccountButton = (Button)this.findViewById(R.id.newUser);
		newAccountButton.setTypeface(tyface);
		newAccountButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent newAccountScreen = new Intent(getApplicationContext(), AboutActivity.class);
					if (gotInternet)
					{
						startActivity(newAccountScreen);
						overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
					}
					else
						new CheckNetwork().execute();					
				}
			}
		);
	}

	private void trackData()
	{
		 Tracker tracker = ((PelvovikApplication) getApplication()).getTracker();
		 // Slots 1 to 5 are fixed custom-variable indexes. Reusing an index with another name
		 // overwrites that slot.
		 tracker.setUserCustomVariable(1, "Bundle Version", this.getBundleVersion());
		 tracker.setUserCustomVariable(2, "Device Model", this.getDeviceName());
		 tracker.setUserCustomVariable(3, "System Version", this.getOSBUildVersion());
		 tracker.setUserCustomVariable(4, "Device Region", this.getLocale());
		 tracker.setUserCustomVariable(5, "Device Language", this.getDeviceLanguage());
		 
		 // The connection event is sent before the home screen view.
		 this.checkNetworkType();
		 
		 tracker.trackScreenView("screen/home", "Home"); 
	}

	private void checkNetworkType()
	{
		// Stays empty when nothing is connected, for example a wifi-only device that is off wifi.
		String label = "";		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// No mobile network info means a wifi-only device
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null) {
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
				label = "wifi-tablet";
			}
		}
		else {
			// Wifi is checked first, so a phone connected to both wifi and mobile reports "wifi".
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
				label = "wifi";
			}
			else if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
				label = "wwan";
			}		
		}		
	    Tracker tracker = ((PelvovikApplication) getApplication()).getTracker();
		tracker.trackEvent("statistics", "connection", label);		
	}

	private String getLocale()
	{
		return Locale.getDefault().toString();
	}
	
	private String getDeviceLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	private String getOSBUildVersion()
	{
		String sys = android.os.Build.VERSION.RELEASE;
		String codename = android.os.Build.VERSION.CODENAME;
		// For example, RELEASE "4.4" on a release build, whose CODENAME is "REL", gives "4.4 REL".
		return sys + " " + codename;		
	}

	private String getBundleVersion()
	{
		String versionname = "";		
		try {
			// Reads the versionCode of the fixed package "com.pelvovik". On NameNotFoundException
			// it only logs, and an empty string is sent to the tracker.
			versionname = String.valueOf(this.getPackageManager().getPackageInfo("com.pelvovik",0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			SKBLogger.d(e.getMessage());
		}
		return versionname;
		
	}
	
	private String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  // Avoids repeating the brand. For example, manufacturer "samsung" with model "SM-G900" gives
	  // "Samsung SM-G900".
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}


	/**
	 * Only the first character is uppercased and the rest is kept as is. Null or empty input gives
	 * "".
	 */
	private String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 
	
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// Request code 9000 comes back through onActivityResult once the user acts on the
				// dialog.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				SKBLogger.d("This device is not supported.");
				finish();
			}
			// Returns false for both recoverable and unsupported cases, so checkAndRegister skips
			// registration until the next onCreate. onResume only shows the dialog again.
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkPlayServices();
	}

	@Override
	public void onBackPressed() 
	{
		// Back navigation is disabled on this screen
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = getIDCConfig().getDeviceToken();
		// An empty token tells the caller that the device must register again.
		if (registrationId.isEmpty()) {
			SKBLogger.d("Registration not found.");
			return "";
		}
		// The default of Integer.MIN_VALUE cannot match a normal versionCode, so a missing entry
		// counts as a version change.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			SKBLogger.d("App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// Preferences file named after this class's simple name, "PelvoVik".
		return getSharedPreferences(PelvoVik.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked exception, so a failure here crashes the caller, including the
			// background registration task.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private class RegisterDevice extends AsyncTask<Void, Void, Void> {
		
		
		
		@Override
		protected Void doInBackground(Void... params) {
			String msg = "";
			try {
				// gcm is normally set by checkAndRegister, but it is fetched here too in case it
				// is null.
				if (gcm == null) {
					gcm = GoogleCloudMessaging
							.getInstance(getApplicationContext());
				}
				// register blocks on the network, which is why it runs in doInBackground. If it
				// throws IOException, the error is only logged and nothing is stored.
				regId = gcm.register(SENDER_ID);
				msg = "Device registered";

				// Persist the regID - no need to register again.
				storeRegistrationId(getApplicationContext(), regId);
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			SKBLogger.d(msg);

			return null;
		}

		private void storeRegistrationId(Context context, String regId) {
			final SharedPreferences prefs = getGCMPreferences(context);
			int appVersion = getAppVersion(context);
			SKBLogger.d("Saving regId on app version " + appVersion);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			SKBAccountManager.getInstance().setDeviceToken(context, getIDCConfig(), regId);
			SKBAccountManager.getInstance().setTok(regId);
			// commit writes synchronously, which is acceptable here because this runs on the
			// background thread. The token itself goes through the account manager, not this
			// preferences file.
			editor.commit();
		}
	}
	
	private class CheckNetwork extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params) 
		{
			return this.isOnline();
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			// onPostExecute runs on the UI thread, so showing the dialog or setting the flag is
			// allowed. isOnline only returns 0 or 1.
			if (result < 1)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
				alertDialog.setTitle("Fail");
				alertDialog.setMessage("No Internet connection detected");
				// The OK handler is empty because the button only dismisses the dialog.
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				      }
				});
				alertDialog.show();					
			}
			else
				gotInternet = true;
		}		
		
		public Integer isOnline() {
		    Integer ret = 0;
		    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    // Counts a connection that is still connecting as online.
		    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
		    	ret = 1;
		    }
		    return ret;
		}		
	}

}

/*
 * Builds the settings screen as a list of seven rows whose positions double as the action
 * constants, so the position of a tap picks the action in the item-click switch. Each row is a map
 * holding a title and a view type. Rows 1 and 2 get type 1 and are drawn with a toggle bound to
 * the stored auto-login or push setting. The other rows are plain, and tapping them opens another
 * screen or a web page. Toggling writes the setting through the account manager and logs an event.
 * The nav bar's "Logout" button runs a background logout that returns to the PelvoVik screen on a
 * zero error code or shows an error dialog otherwise.
 */
package com.pelvovik.activities.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.pelvovik.R;
import com.pelvovik.activities.PelvoVik;
import com.pelvovik.activities.PelvoVikActivity;
import com.pelvovik.activities.UsersActivity;
import com.pelvovik.activities.accounts.AccountsActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsActivity extends PelvoVikActivity {
	
	ListView globalSettingsList;
	SettingsAdapter adapter;
	/**
	 * Holds the toggle from the most recently inflated toggle row; each toggle row overwrites it,
	 * so the listeners work from their captured position rather than from this field.
	 */
	ToggleButton toggleButton;
	
	/**
	 * Keys for the per-row maps handed to SettingsAdapter; KEY_TYPE values must be 0 or 1 to stay
	 * below the adapter's view type count of 2.
	 */
	static final String KEY_TITLE = "title";
    static final String KEY_ID = "id"; 
    static final String KEY_TYPE = "type"; // number of type of view for each row
    
    /**
     * Row positions; they must follow the order of settingsMenu below, since both the click switch
     * and the toggle code compare list positions against them. RATE (7) has no row in the
     * seven-entry menu.
     */
    static final int ACCOUNT = 0;
    static final int AUTOLOGIN = 1;
    static final int PUSH_NOTIFICATION = 2;
    static final int ADD_PELVOVIK = 3;
    static final int FAQs = 4;
    static final int CONTACT = 5;
    static final int LEGAL = 6;
    static final int RATE = 7;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Google Analytics
		((PelvovikApplication)getApplication()).getTracker().trackScreenView("screen/settings", "Settings");
		// The right-hand "Logout" button set up here is the one that starts the background logout
		// below.
		super.setNavBar("Settings", "Back", "Logout", PelvoVikActivity.NavBar.NAVBAR_TEXT_ONLY );
		setContentView(R.layout.settings);
		navbarDone.setOnClickListener(new LogoutListener());
		
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> map;
 
        // Setting up an array for the list
        String settingsMenu[] = { "Account", "AutoLogin", "Push Notifications", "Add a Pelvovik", "FAQs", "Support", "Legal" };
 
        // Menu options
        for (int i = 0; i < settingsMenu.length; i++) {
            map = new HashMap<String, Object>();
            // Only indices 1 and 2 (AutoLogin, Push Notifications) pass both checks and get type 1
            // for the toggle layout; for example i = 3 fails i < ADD_PELVOVIK and gets type 0.
            map.put(KEY_TITLE, settingsMenu[i]);
            // For cells with a toggle button
            if (i > ACCOUNT && i < ADD_PELVOVIK)
            	map.put(KEY_TYPE, 1);
            else
            	map.put(KEY_TYPE, 0);
            data.add(map);
        }
		// Getting references to the list
        globalSettingsList = (ListView) findViewById(R.id.global_settings_menu);
        // The adapter holds a reference to this list, so the order built above is the order on
        // screen.
        adapter = new SettingsAdapter(this, data);
        globalSettingsList.setAdapter(adapter);
		
		// click listener
        globalSettingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
	        	Intent intent;
	            // position is the row index in settingsMenu, so it is matched against the row
	            // constants; taps on the two toggle rows only log, because their settings change
	            // through the toggle itself.
	            switch (position) {
	            
	            case AUTOLOGIN:
	            	SKBLogger.d("AutoLogin");
	            	break;
	            	
	            case PUSH_NOTIFICATION:
	            	SKBLogger.d("Push notification");
	            	break;
	            	
	            case ACCOUNT:
	            	intent = new Intent(getApplicationContext(), AccountsActivity.class);
	            	startActivity(intent);
	    		    // The slide animation is set right after startActivity so it applies to this
	    		    // transition.
	    		    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	                break;
	                
	            case ADD_PELVOVIK:
	            	// Google Analytics
	            	((PelvovikApplication)getApplication()).getTracker().trackEvent("account", "add-device");
	            	intent = new Intent(getApplicationContext(), DeviceNetworkActivity.class);
            		startActivity(intent);
        		    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	            	break;
	            	
	            case FAQs:
	            	// ACTION_VIEW with an http URI hands the page to whichever app handles web
	            	// links on the device.
	            	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/pages/faq"));
	            	startActivity(intent);
        		    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	            	break;
	            	
	            case CONTACT:
	            	// Google Analytics
	            	((PelvovikApplication)getApplication()).getTracker().trackEvent("account", "view", "contact");
	            	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/pages/support"));
	            	startActivity(intent);
        		    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	            	break;
	            	
	            case LEGAL:
	            	// Google Analytics
	            	((PelvovikApplication)getApplication()).getTracker().trackEvent("account", "view", "legal");
	            	intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/pages/legal"));
	            	startActivity(intent);
        		    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	            	break;
	            	
	            default:
	            	// Any other position opens the user list
	            	intent = new Intent(getApplicationContext(), UsersActivity.class);
	            	startActivity(intent);
        		    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	            	break;
	            }
	        }
	    });
	}

	@Override 
    public void onBackPressed() { 
		// finish runs first so the following overridePendingTransition sets the animation for this
		// activity's exit.
		finish();
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out); 
    } 
	
	private class LogoutListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Logout myTask = new Logout();
			// From Honeycomb on, plain execute() queues tasks one at a time on a shared serial
			// executor, so the logout is sent to the thread pool instead; older versions fall back
			// to execute().
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
		        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		    } else {
		    	myTask.execute(new String[]{});
		    }	
		}
		
	}
	
	private class Logout extends AsyncTask<String, Void, Void> {

		ProgressDialog progressDialog = null;
		int errorCode;
		SKBErrorDisplayManager errorDisplayManager;

		@Override
		protected void onPreExecute(){
		}

		@Override
		protected Void doInBackground(String... data) {
			// If getBaseContext() is null no logout runs and errorCode keeps its default 0, which
			// onPostExecute then treats as success.
			if (getBaseContext() != null)
                errorCode =  SKBAccountManager.getInstance().logout(getBaseContext());// perform a Logout operation
			return null;
		}

		protected void onPostExecute(Void v) {
			 
			 // Zero means the logout succeeded; any other value is passed on as the code that
			 // selects the error dialog.
			 if (errorCode == 0) {
				 
				 System.out.println("logged out succesfully");
				 Intent welcomeIntent = new Intent(getApplicationContext(), PelvoVik.class);
					
					startActivity(welcomeIntent);
					overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
					// Google Analytics
					((PelvovikApplication)getApplication()).getTracker().trackEvent("account", "deauthenticate");
			 }
			 else{
				 // Skips the dialog while the activity is finishing, since a dialog cannot be
				 // attached to a window that is going away.
				 if (!isFinishing()) {

				    if (getBaseContext() != null) {
				       errorDisplayManager = new SKBErrorDisplayManager(SettingsActivity.this);
				       errorDisplayManager.showCustomAlertDialog(errorCode);
				    }
				 }
			 }
		 }

	}
	
private class SettingsAdapter extends BaseAdapter {

		
		/**
		 * Row maps from onCreate; row n on screen reads data.get(n).
		 */
		protected ArrayList<HashMap<String, Object>> data;
		/**
		 * Type 0 is the plain row layout, type 1 the row with a toggle.
		 */
		protected int viewTypeCount = 2;
		protected LayoutInflater inflater=null;


		public SettingsAdapter(Activity a,
                ArrayList<HashMap<String, Object>> d) {
			data = d;
			inflater = (LayoutInflater) a
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position itself rather than the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}
		
		@Override
		public int getItemViewType(int position) {
			
	        // Reads the KEY_TYPE set in onCreate; a row without that key would throw when the null
	        // is unboxed.
	        int type= 0;
	        // type decided based on the position of the item
	        type= (Integer) data.get(position).get(KEY_TYPE);

	        return type;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			 
	        HashMap<String, Object> listRow = data.get(position);

	        // A recycled view is reused only if its title tag matches this row's title; toggle
	        // rows never set that tag, so they are inflated again on every call, which also
	        // re-reads the stored setting into the toggle.
	        if(convertView==null || !listRow.get(KEY_TITLE).equals(convertView.getTag(R.string.title))){
	            switch(getItemViewType(position)) {
	              case 0: 
	            	//  view for list item

		            vi = inflater.inflate(R.layout.list_row, null);
		            vi.setTag(R.string.id, listRow.get(KEY_ID));
		        	vi.setTag(R.string.title, listRow.get(KEY_TITLE));
		            
		            
		            break;
		            
	              case 1: 
	            	  // view for list item with toggle

			            vi = inflater.inflate(R.layout.list_row_with_toggle, null);
			            // pos is captured as final for the listener; since toggle rows sit only at
			            // positions 1 and 2, any pos other than AUTOLOGIN is treated as push
			            // notifications.
			            final int pos = position;
			            // Load Toggle button from layout
			            toggleButton = (ToggleButton) vi.findViewById(R.id.toggle_button);
			            
			            // The checked state is loaded before the listener is attached, so showing
			            // the stored value does not write it back or log an event.
			            if (pos == AUTOLOGIN) {
			            	// Autologin button
			            	toggleButton.setChecked(getIDCConfig().autoLoginEnabled());
			            }
			            else {
			            	// Push notification button
			            	toggleButton.setChecked(getIDCConfig().pushNotificationEnabled());
			            }
			            
			            // Set action to be taken when toggle button is clicked on or off
			            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// isChecked picks enable versus disable; in both branches the
								// switch on pos calls the account manager with the current config
								// and logs a matching event, while positions without a setting
								// fall to the empty default.
								if (isChecked) {
									// An action to turn on button
									switch(pos){
										case AUTOLOGIN:
											SKBAccountManager.getInstance().setAutoLogin(getApplicationContext(), getIDCConfig(), true);
											// Google Analytics
											((PelvovikApplication)getApplication()).getTracker().trackEvent("account", "enable", "auto-login");
									    	break;
									    	
									    case PUSH_NOTIFICATION:
									    	SKBAccountManager.getInstance().setPushNotification(getApplicationContext(), getIDCConfig(), true);
									    	// Google Analytics
									    	((PelvovikApplication)getApplication()).getTracker().trackEvent("account", "enable", "push-notifications");
									    	break;
									    		
									    default:
									    	break;
									}
								}
								else{
									// An action to turn off button
									switch(pos){
										case AUTOLOGIN:
											SKBAccountManager.getInstance().setAutoLogin(getApplicationContext(), getIDCConfig(), false);
											// Google Analytics
											((PelvovikApplication)getApplication()).getTracker().trackEvent("account", "disable", "auto-login");
											break;
									    	
									    case PUSH_NOTIFICATION:
									    	SKBAccountManager.getInstance().setPushNotification(getApplicationContext(), getIDCConfig(), false);
									    	// Google Analytics
									    	((PelvovikApplication)getApplication()).getTracker().trackEvent("account", "disable", "push-notifications");
									    	break;
									    		
									default:
									    	break;
									} 
								}
							}
						});
			            break;
	            	  
	              default: 
	            	  vi = inflater.inflate(R.layout.list_row, null);
			            vi.setTag(R.string.id, listRow.get(KEY_ID));
			        	vi.setTag(R.string.title, listRow.get(KEY_TITLE));
			            break;
	              }
				
		        // Load title from data set and insert it into the view
		        TextView title = (TextView) vi.findViewById(R.id.title);
		        // The title is filled only when a view is inflated; a reused view already shows
		        // the same title, as the tag check above ensures.
		        String titleStr =(String)listRow.get(KEY_TITLE);
		        title.setText(titleStr);
	        }
	        
	        return vi;
		}
		

	
	}
	
	
}

/*
 * Builds a list of user accounts from the users JSON string held by the app config, and opens an
 * edit screen for a tapped user or a new-watcher screen from the navbar button. onCreate parses
 * that string into one map per user and hands the list to LazyAdapter. When the array is empty or
 * a JSON error occurs, the list gets a single "No users found" row of type 4 instead. The row
 * click listener reads the user's values from tags on the clicked view, not from the map list, and
 * forwards them as intent extras.
 */
package com.pelvovik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.utils.LazyAdapter;
import com.pelvovik.R;
import com.pelvovik.activities.accounts.EditUserActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersActivity extends PelvoVikActivity {
	
	// users JSONArray
	JSONArray users = null;
	ListView deviceUsers;
	LazyAdapter adapter;
	ArrayList<String> usersList = new ArrayList<String>();
	
	// Choices menu items
	static final String KEY_TITLE = "title";
	static final String KEY_TYPE = "type";
	static final String KEY_USERID = "id";
	static final String KEY_USERNAME = "username";
	static final String KEY_FIRSTNAME = "firstname";
	static final String KEY_LASTNAME = "lastname";
	
	// Data from selected item
	String wUserId;
	/**
	 * Together with wUserId, these hold the values of the most recently tapped row; each click
	 * overwrites them before they are sent to EditUserActivity.
	 */
	String firstname;
	String lastname;
	String username;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/users", "Users");
		
		// Set navbar.
		setNavBar("Users", "Back", "Add", NavBar.NAVBAR_TEXT_ONLY);
		
		setContentView(R.layout.about);
		
		// The users_info section is hidden so that only the list shows.
		final LinearLayout deviceInfo = (LinearLayout) findViewById(R.id.users_info);
		deviceInfo.setVisibility(View.GONE);
		
		final ArrayList<HashMap<String, Object>> devicesMenuList = new ArrayList<HashMap<String, Object>>();
		
		try {
			// Populate JSON array.
			users = new JSONArray(getIDCConfig().getUsers());
			
			// If users exist.
			if (users != null && users.length() > 0) {
				SKBLogger.d("" + users.toString()); 
				
				// Looping through all users.
				for (int i = 0; i < users.length(); i++) {
					// One map per user, keyed by the KEY_ constants that LazyAdapter receives with
					// the list.
					HashMap<String, Object> map = new HashMap<String, Object>();
					JSONObject c = users.getJSONObject(i);
					SKBLogger.d("" + c.toString());
					
					// Getting fullname,ID and type (e.g. '0') for a user.
					map.put(KEY_TITLE, c.optString("FirstName") + " " + c.optString("LastName"));
					// Unlike optString, get throws JSONException for a missing key, which jumps to
					// the catch block; rows already added stay in the list and the placeholder row
					// is appended after them.
					map.put(KEY_USERID, c.get("WatcherUserId"));
					map.put(KEY_USERNAME, c.get("UserName"));
					map.put(KEY_FIRSTNAME, c.optString("FirstName"));
					map.put(KEY_LASTNAME, c.optString("LastName"));
					
					// Type 0 marks a real user row, as opposed to type 4 for the placeholder.
					map.put(KEY_TYPE, 0);
					// adding HashList to ArrayList
					devicesMenuList.add(map);
				}
				
				// If no watchers exist.
			} else {
				
				SKBLogger.d("No user");
				HashMap<String, Object> map = new HashMap<String, Object>();
				
				// Add text showing empty list
				map.put(KEY_TITLE, "No users found");
				map.put(KEY_TYPE, 4);
				devicesMenuList.add(map);
			}
			
			deviceUsers = (ListView) findViewById(R.id.list);
			// Getting adapter by passing data ArrayList
			adapter = new LazyAdapter(this, devicesMenuList);
			deviceUsers.setAdapter(adapter);
			
			// Click event for ListView item.
			deviceUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Tags are keyed by string resource ids and cast to String, so each tag must
					// hold a String or be null for the cast to succeed.
					wUserId = (String) view.getTag(R.string.id);
					firstname = (String) view.getTag(R.string.first_name);
					lastname = (String) view.getTag(R.string.last_name);
					username = (String) view.getTag(R.string.username);
					
					SKBLogger.d("wUserId: " + wUserId);
					SKBLogger.d("firstName: " + firstname);
					SKBLogger.d("LastName: " + lastname);
					SKBLogger.d("Username: " + username);
					
					Intent in = new Intent(getApplicationContext(), EditUserActivity.class);
					
					// These extra keys are the names under which the edit screen receives the
					// selected user.
					in.putExtra("wUserId", wUserId);
					in.putExtra("username", username);
					in.putExtra("firstname", firstname);
					in.putExtra("lastname", lastname);
					
					startActivity(in);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
					
				}
				
			});
		} catch (JSONException e) {
			// This fallback builds the same placeholder row as the empty case but attaches no item
			// click listener.
			e.printStackTrace();
			
			SKBLogger.d("No user");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_TITLE, "No users found");
			map.put(KEY_TYPE, 4);
			devicesMenuList.add(map);
			
			deviceUsers = (ListView) findViewById(R.id.list);
			// Getting adapter by passing data ArrayList
			adapter = new LazyAdapter(this, devicesMenuList);
			deviceUsers.setAdapter(adapter);
		}
		
		// Attached after the try/catch, so the add button works whether or not the users JSON
		// parsed.
		navbarDone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), NewWatcherActivity.class);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				
			}
			
		});
		
	}
	
}

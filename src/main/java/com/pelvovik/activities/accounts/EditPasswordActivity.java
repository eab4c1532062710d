/*
 * Lets the signed-in user change their password. The Save button in the nav bar reads three text
 * fields and trims them, then checks that the new password and its repeat are equal. If they
 * match, it runs a background task that asks the account manager to change the password for the
 * configured user name. The task blocks the screen with a progress dialog and opens the settings
 * screen on a zero result. Any other result is shown as an alert unless the activity is finishing.
 */
package com.pelvovik.activities.accounts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.welritra.iDoorCam.utils.LazyAdapter;
import com.pelvovik.R;
import com.pelvovik.activities.PelvoVikActivity;
import com.pelvovik.activities.settings.SettingsActivity;

public class EditPasswordActivity extends PelvoVikActivity {
	
	// Choices menu items
	static final String KEY_TITLE = "title";
	static final String KEY_TYPE = "type";
	static final String KEY_VALUE = "value";
	
	// Choice types
	static final int OLD_PASSWORD = 0;
	static final int NEW_PASSWORD = 1;
	ListView list;
	LazyAdapter adapter;
	
	/**
	 * Built once with this activity and shared by the click handler (mismatch alert) and the task
	 * (failure alerts).
	 */
	SKBErrorDisplayManager errorDisplayManager = new SKBErrorDisplayManager(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/edit.password", "Edit password");
		((PelvovikApplication) getApplication()).getTracker().trackEvent("account", "edit", "password");

		// Set navbar.
		super.setNavBar("Change Password", "Back", "Save", NavBar.NAVBAR_TEXT_ONLY);
		
		setContentView(R.layout.change_password);
		
		navbarDone.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				EditText oldPasswordView = (EditText) findViewById(R.id.old_password);
				EditText newPasswordView = (EditText) findViewById(R.id.new_password);
				EditText rePasswordView = (EditText) findViewById(R.id.re_password);
				
				String userName = getIDCConfig().getUserName();
				String oldPassword = oldPasswordView.getText().toString().trim();
				String newPassword = newPasswordView.getText().toString().trim();
				String rePassword = rePasswordView.getText().toString().trim();
				
				// The comparison runs on trimmed text, so "abc " and "abc" count as a match.
				if (newPassword.equals(rePassword)) {
					
					// Argument order is user name, old password, new password, which
					// doInBackground reads as userInfo[0], [1] and [2].
					new ChangePassword().execute(userName, oldPassword, newPassword);
					
				} else {
					// Passwords do not match.
					errorDisplayManager.showCustomAlertDialog(2);
				}
				
			}
			
		});
	}
	
	/**
	 * Change user password
	 */
	private class ChangePassword extends AsyncTask<String, Void, Void> {
		
		ProgressDialog progressDialog = null;
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs on the
		 * UI thread only after doInBackground returns.
		 */
		int errorCode;
		
		@Override
		protected void onPreExecute() {
			// Show progress dialog.
			progressDialog = new ProgressDialog(EditPasswordActivity.this);
			progressDialog.setMessage(getText(R.string.updating_info_message).toString());
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it while the request is still running.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(String... userInfo) {
			SKBLogger.d("username : " + userInfo[0]);

			// The returned code is treated as success only when it is 0.
			errorCode = SKBAccountManager.getInstance().changePassword(EditPasswordActivity.this, userInfo[0], userInfo[1], userInfo[2]);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void unused) {

			// Dismissed before branching, so the dialog closes on both success and failure.
			progressDialog.dismiss();
			
			// If success...
			if (errorCode == 0) {
				System.out.println("User info updated successfully");
				
				// Starts a new settings screen on top of this one; this activity is not finished
				// here.
				Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				
			} else if(!EditPasswordActivity.this.isFinishing() && EditPasswordActivity.this.getBaseContext() != null) {
				// If failed...
				errorDisplayManager.showCustomAlertDialog(errorCode);
			}

		}
		
	}
}

/*
 * Shows a user's first name, last name and user name, read from the launching intent's extras, in
 * editable fields. It also offers a confirm-then-delete flow for that user. Confirming the dialog
 * starts a background task with the configured email and password plus the user's id. The task
 * shows a progress dialog, asks the account manager to delete the user, and returns to settings on
 * a zero result. Any other result raises an alert. With no extras, wUserId stays null, so
 * confirming sends no request.
 */
package com.pelvovik.activities.accounts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class EditUserActivity extends PelvoVikActivity {
	
	Bundle extras;
	ListView list;
	LazyAdapter adapter;
	EditText firstName;
	EditText lastName;
	EditText userName;
	
	/**
	 * Starts as an empty string so the nav bar title has a non-null default when the intent has no
	 * extras; the other texts stay null in that case.
	 */
	String firstNameText = "";
	String lastNameText;
	String userNameText;
	String wUserId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/edit.password", "Edit password");
		
		extras = getIntent().getExtras();
		
		if (extras != null) {
			
			wUserId = extras.getString("wUserId");
			firstNameText = extras.getString("firstname");
			lastNameText = extras.getString("lastname");
			userNameText = extras.getString("username");
			
		} else {
			// Only logged; the screen still opens with empty or unset fields.
			SKBLogger.d("extras null");
		}
		
		// Set navbar.
		setNavBar(firstNameText, "Back", "", NavBar.NAVBAR_TEXT_ONLY);
		
		setContentView(R.layout.edit_user);
		
		// These lookups must follow setContentView, because before that the layout holding these
		// ids is not inflated.
		firstName = (EditText) findViewById(R.id.editUserFirstName);
		lastName = (EditText) findViewById(R.id.editUserLastName);
		userName = (EditText) findViewById(R.id.editUsername);
		
		firstName.setText(firstNameText);
		lastName.setText(lastNameText);
		userName.setText(userNameText);
		
	}
	
	/**
	 * Public with a single View parameter, the shape a view click handler needs; it only opens the
	 * dialog, and the deletion starts from its positive button.
	 */
	public void deleteUserConfirm(View v) {
		new AlertDialog.Builder(this).setTitle("Delete User?").setMessage("Are you sure you want to delete this user?")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Without a user id there is nothing to delete, so the dialog simply
						// closes.
						if (wUserId != null) {
							// The first argument is the configured email, although doInBackground
							// logs userInfo[0] under the label "username"; the id is userInfo[2].
							new DeleteUser().execute(getIDCConfig().getEmail(), getIDCConfig().getPassword(), wUserId);
						}
						
					}
					
				}).setNegativeButton(android.R.string.no, null).show();
		
	}
	
	/**
	 * Delete User
	 */
	private class DeleteUser extends AsyncTask<String, Void, Void> {
		
		ProgressDialog progressDialog = null;
		int errorCode;
		/**
		 * Left null and only created on the failure path, where it is built with the outer
		 * activity.
		 */
		SKBErrorDisplayManager errorDisplayManager;
		
		@Override
		protected void onPreExecute() {
			// Show progress dialog.
			progressDialog = new ProgressDialog(EditUserActivity.this);
			progressDialog.setMessage(getText(R.string.removing_user_please_wait).toString());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(String... userInfo) {
			SKBLogger.d("username : " + userInfo[0]);
			SKBLogger.d("wUserId : " + userInfo[2]);
			
			// The deletion result code is kept for onPostExecute, where 0 means success.
			errorCode = SKBAccountManager.getInstance().deleteUser(EditUserActivity.this, userInfo[0], userInfo[1],
					userInfo[2]);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void unused) {

			// Closed first so that neither outcome leaves the blocking dialog on screen.
			progressDialog.dismiss();
			
			// If success...
			if (errorCode == 0) {
				
				SKBLogger.d("User deleted successfully");
				
				// Go to settings.
				 Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
				 // The settings screen is started on top; this activity stays in the back stack.
				 startActivity(settings);
				 overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				
			} else if (!EditUserActivity.this.isFinishing() && EditUserActivity.this.getBaseContext() != null) {

				// If failed...
				errorDisplayManager =  new SKBErrorDisplayManager(EditUserActivity.this);
				errorDisplayManager.showCustomAlertDialog(errorCode);
			}

		}
		
	}
	
}

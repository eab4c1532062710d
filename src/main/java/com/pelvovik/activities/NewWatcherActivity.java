/*
 * Collects a new user's first name, last name, email and password, then submits them in the
 * background to add a watcher under the signed-in account. onCreate builds the navbar and layout,
 * and listen attaches live validators that set error messages on the fields as their text changes.
 * Pressing the navbar Done button runs isValidForm, which rejects any empty field or any field
 * still showing an error. On success an AddWatcher task sends the account's stored email and
 * password plus the four entered values, and its result code decides between opening settings and
 * showing an error dialog.
 */
package com.pelvovik.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.welritra.iDoorCam.validators.TextValidator;
import com.pelvovik.R;
import com.pelvovik.activities.settings.SettingsActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.piwik.sdk.Tracker;

public class NewWatcherActivity extends PelvoVikActivity {
	
	private TextView firstName;
	private TextView lastName;
	private TextView email;
	private TextView password;
	private TextView passwordConfirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		
		// Records this screen with the analytics tracker held by the application object.
		Tracker tracker = ((PelvovikApplication) getApplication()).getTracker();
        tracker.trackScreenView("screen/new.watcher", "New Watcher");
		
		// setNavBar fills navbarDone, so this call has to run before the Done listener is attached
		// below.
		super.setNavBar("Add User", "Cancel", "Done", NavBar.NAVBAR_TEXT_ONLY);
		setContentView(R.layout.new_account);
		
		SKBLogger.d("***  NewWatcherActivity  *****");
		
		this.firstName = (TextView)findViewById(R.id.firstName);
		this.lastName = (TextView)findViewById(R.id.lastName);
		this.email = (TextView)findViewById(R.id.email);
		this.password = (TextView)findViewById(R.id.password);
		this.passwordConfirm = (TextView)findViewById(R.id.passwordConfirm);
		
		this.firstName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.lastName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.email.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.password.setTypeface(Typeface.DEFAULT);
		this.passwordConfirm.setTypeface(Typeface.DEFAULT);
		
		// The layout's own create button is hidden and unlinked; submission goes only through the
		// navbar Done button.
		Button createAccount = (Button)this.findViewById(R.id.createAccount);
		createAccount.setOnClickListener(null);
		createAccount.setVisibility(View.GONE);
		
		this.navbarDone.setOnClickListener(new AddWatcherListener());
		
		this.listen();
	}
	
	private void listen()	
	{
		// Each validator sets an error message on its field when a rule fails; checkValidInput
		// later treats any pending error as an invalid field.
		this.firstName.addTextChangedListener(new TextValidator(this.firstName) {
		    @Override
		    public void validate(TextView firstNameView, String text) {
		    	if (firstName.getText().toString().length() < 1)
		    	{
		    		firstName.setError("First Name is required!");
		    	}
		    }
		});
		
		this.lastName.addTextChangedListener(new TextValidator(this.lastName) {
		    @Override
		    public void validate(TextView lastNameView, String text) {
		    	if (lastName.getText().toString().length() < 1)
		    	{
		    		lastName.setError("Last Name is required!");
		    	}
		    }
		});
		
		this.email.addTextChangedListener(new TextValidator(this.email) {
		    @Override
		    public void validate(TextView emailView, String text) {
				Pattern pattern = Pattern
						.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
				Matcher matcher = pattern.matcher(email.getText().toString());

		    	if (email.getText().toString().length() < 1)
		    	{
		    		email.setError("Email is required!");
		    	}
		    	if (!matcher.matches())
		    	{
		    		email.setError("Invalid Email!");
		    	}
		    	
		    }
		});
		
		this.password.addTextChangedListener(new TextValidator(this.password) {
		    @Override
		    public void validate(TextView passwordView, String text) {
		    	// A later setError replaces an earlier one, so an empty password shows the
		    	// required message while "abc" shows the six-character message.
		    	if (password.getText().toString().length() < 6)
		    	{
		    		password.setError("Password must be at least 6 characters!");
		    	}
		    	if (password.getText().toString().length() < 1)
		    	{
		    		password.setError("Password is required!");
		    	}
		    }
		});
		
		this.passwordConfirm.addTextChangedListener(new TextValidator(this.password) {
		    @Override
		    public void validate(TextView confirmView, String text) {
		    	String password_confirm = passwordConfirm.getText().toString();
		    	if (password_confirm.length() < 1)
		    	{
		    		passwordConfirm.setError("Password Confirmation is required!");
		    	}
		    	// Runs after the empty check, so an empty confirmation against a non-empty
		    	// password ends with the mismatch message.
		    	if (!password_confirm.equals(password.getText().toString()))
		    	{
		    		passwordConfirm.setError("Password Confirmation does not match Password.");
		    	}
		    }
		});
	}
	
	/**
	 * Checks fields in form order and stops at the first one that is empty or carries an error.
	 */
	private boolean isValidForm()
	{
		if (!checkValidInput(this.firstName))
			return false;
		if (!checkValidInput(this.lastName))
			return false;
		if (!checkValidInput(this.email))
			return false;
		if (!checkValidInput(this.password))
			return false;
		if (!checkValidInput(this.passwordConfirm))
			return false;
		
		return true;
	}
	
	private boolean checkValidInput(TextView field) 
	{
		// A field that was never typed into may have no error set, so emptiness is checked here
		// separately.
		if (field.getText().toString().length() <= 0)
			return false;
		
    	if (field.getError() != null)
    		return false;
    	
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items to the menu.
		return true;	
	}

	private class AddWatcherListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			if (isValidForm())			{
				AddWatcher add = new AddWatcher();

				// Argument order must match params[0] to params[5] in doInBackground: owner email
				// and password from the stored config, then the new user's first name, last name,
				// email and password.
				add.execute(getIDCConfig().getEmail(), getIDCConfig().getPassword(), firstName.getText().toString(), lastName.getText().toString(), email.getText().toString(), password.getText().toString());
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), "Please fill up the required fields.", Toast.LENGTH_SHORT);
				// Reaches into the toast's default view to color its message red.
				TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
				textView.setTextColor(Color.RED);
				toast.show();
			}
		}
	}
	
	/**
	 * Runs the add request off the main thread; errorCode carries the result from doInBackground
	 * to onPostExecute.
	 */
	private class AddWatcher extends AsyncTask<String, Void, Void>
	{
		ProgressDialog progressDialog = null;
		int errorCode;		
		SKBErrorDisplayManager errorDisplayManager = null;
		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(NewWatcherActivity.this);
			this.progressDialog.setMessage(getText(R.string.adding_user_please_wait).toString());
	    	this.progressDialog.setIndeterminate(true);
	    	// Non-cancelable so the user cannot act on the form while the request runs; it is
	    	// dismissed in onPostExecute whatever the outcome.
	    	this.progressDialog.setCancelable(false);
	        this.progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Blocking account-manager call; zero means success and any other value is handed to
			// the error display manager.
			errorCode = SKBAccountManager.getInstance().addWatcher(NewWatcherActivity.this, params[0], params[1], params[2], params[3], params[4], params[5]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			this.progressDialog.dismiss();
			if (this.errorCode == 0)
			{
				// User added;
				SKBLogger.d("User added successfully");
				Intent secondActivityIntent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(secondActivityIntent);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			}
			else if(!(NewWatcherActivity.this).isFinishing() 
					&& (NewWatcherActivity.this).getBaseContext()!=null)
			{
				// Reached only while the activity is still alive, since the task may finish after
				// the user has left the screen.
				this.errorDisplayManager = new SKBErrorDisplayManager(NewWatcherActivity.this);
				this.errorDisplayManager.showCustomAlertDialog(errorCode);
			}
		}
	}

}

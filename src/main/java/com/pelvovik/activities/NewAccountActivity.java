/*
 * Shows a sign-up form, checks it locally with isValidForm, and if it passes runs CreateAccount,
 * an AsyncTask that calls the account manager off the main thread while a modal progress dialog
 * blocks input. If the account is created and the manager holds a push token longer than 30
 * characters, that token is also registered with the service. The error code saved in
 * doInBackground then decides in onPostExecute whether the dashboard opens or an error dialog
 * appears.
 */
package com.pelvovik.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.pelvovik.R;

/**
 * Creates a new account on the web service.
 */
public class NewAccountActivity extends PelvoVikActivity {

	private TextView firstName;
	private TextView lastName;
	private TextView email;
	private TextView password;
	private TextView passwordConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/new.account", "New Account");

		super.setNavBar("Create Account", "Back", "", NavBar.NAVBAR_TEXT_ONLY);
		setContentView(R.layout.new_account);

		firstName = (TextView) findViewById(R.id.firstName);
		lastName = (TextView) findViewById(R.id.lastName);
		email = (TextView) findViewById(R.id.email);
		password = (TextView) findViewById(R.id.password);
		passwordConfirm = (TextView) findViewById(R.id.passwordConfirm);

		Button createAccount = (Button) findViewById(R.id.createAccount);
		createAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isValidForm()) {
					// Names and email are trimmed but the password is passed as typed, just as
					// isValidForm measured it. The order first, last, email, password is what
					// doInBackground reads as account[0] to account[3].
					new CreateAccount().execute(firstName.getText().toString().trim(), lastName.getText().toString().trim(),
							email.getText().toString().trim(), password.getText().toString());
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), "Please fill up the required fields.", Toast.LENGTH_SHORT);
					// Reaches into the default toast layout for its message TextView to colour the
					// text red, which depends on makeText having built that default view.
					TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
					toastText.setTextColor(Color.RED);
					toast.show();
				}
			}
		});
	}

	private boolean isValidForm() {
		String emailText = email.getText().toString().trim();
		String passwordText = password.getText().toString();
		return firstName.getText().toString().trim().length() > 0
				&& lastName.getText().toString().trim().length() > 0
				&& emailText.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
				&& passwordText.length() >= 6
				&& passwordText.equals(passwordConfirm.getText().toString());
	}

	private class CreateAccount extends AsyncTask<String, Void, Void> {
		ProgressDialog progressDialog = null;
		/**
		 * Written by doInBackground on the worker thread and read by onPostExecute on the main
		 * thread, which AsyncTask runs afterwards; 0 means the account was created.
		 */
		int errorCode;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(NewAccountActivity.this);
			progressDialog.setMessage(getText(R.string.updating_info_message).toString());
			progressDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss it and act on the form while the request
			// runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... account) {
			SKBLogger.d("new account : " + account[2]);
			errorCode = SKBAccountManager.getInstance().createNewAccount(NewAccountActivity.this, account[0], account[1], account[2], account[3]);
			String regId = SKBAccountManager.getInstance().getTok();
			// The token step is skipped without notice when creation failed or the token is null
			// or 30 characters or shorter; the outcome shown to the user depends only on
			// errorCode.
			if (errorCode == 0 && regId != null && regId.length() > 30)
				SKBAccountManager.getInstance().addMobileDeviceToken(getApplicationContext(), getIDCConfig(), account[2], account[3], regId);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			progressDialog.dismiss();
			if (errorCode == 0) {
				((PelvovikApplication) getApplication()).getTracker().trackEvent("account", "create");
				// This activity is not finished here, so Back from the dashboard returns to the
				// form.
				startActivity(new Intent(getApplicationContext(), DashBoardActivity.class));
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			} else if (!isFinishing()) {
				new SKBErrorDisplayManager(NewAccountActivity.this).showCustomAlertDialog(errorCode);
			}
		}
	}
}

/*
 * Takes an email address, checks it on the device, and sends a lost-password request for it in the
 * background. The Done button trims the text and marks an empty or malformed address on the field;
 * only when both checks pass does it start ForgotPassword. A zero result returns to the welcome
 * activity and logs an analytics event, and any other code shows an error dialog.
 */
package com.pelvovik.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.pelvovik.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets the user request a password reset for their account.
 */

public class ForgotPasswordActivity extends PelvoVikActivity {

	EditText emailForgotPassword;
	String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/forgot.password", "Forgot password");

		// set the NavBar
		super.setNavBar("Forgot Password", "Back", "Done",
				NavBar.NAVBAR_TEXT_ONLY);
		setContentView(R.layout.forgot_password);
		emailForgotPassword = (EditText) findViewById(R.id.emailForgotPass);
		
		navbarDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The part before the @ may use letters, digits, underscore, hyphen and plus, with
				// optional dot-separated parts. It must be followed by dot-separated domain labels
				// and a final label of at least two letters, so an address with no dot after the @
				// fails.
				Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
				email = emailForgotPassword.getText().toString().trim();

				Matcher emailMatcher = emailPattern.matcher(email);
				if (email.length() == 0) {
					emailForgotPassword.setError("Email is required!");
				} else if(!emailMatcher.matches()){
					emailForgotPassword.setError("Invalid Email!");
				}
				// Both conditions are checked again so the request runs only when neither error
				// above was set.
				if(email.length()>0 && emailMatcher.matches()){
					// execute the ForgotPassword AsyncTask
                    new ForgotPassword().execute(email);
				}
			}
		});

	}

	 /**
     * This AsyncTask sends the lost password request.
     */
    private class ForgotPassword extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = null;
        int errorCode;
        SKBErrorDisplayManager errorDisplayManager;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ForgotPasswordActivity.this);
            progressDialog.setMessage(getText(R.string.forgot_password_email).toString());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... loginInfo) {
            SKBLogger.d("username : " + loginInfo[0]);
            // Returns a code that onPostExecute treats as success only when it is 0.
            errorCode = SKBAccountManager.getInstance().lostPassword(ForgotPasswordActivity.this, loginInfo[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Dismissed before either branch, so the dialog closes on success and on failure.
            progressDialog.dismiss();
            if (errorCode == 0) {
                Intent welcome = new Intent(getApplicationContext(),PelvoVik.class);
                startActivity(welcome);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                ((PelvovikApplication) getApplication()).getTracker().trackEvent("account", "reset-password");
            } else {
                // Skips the error dialog if the activity is finishing or has lost its context,
                // because a dialog needs a live window.
                if (ForgotPasswordActivity.this.isFinishing() || ForgotPasswordActivity.this.getBaseContext() == null)
                    return;
                errorDisplayManager = new SKBErrorDisplayManager(ForgotPasswordActivity.this);
                errorDisplayManager.showCustomAlertDialog(errorCode);
            }
        }
    }
	
	
}

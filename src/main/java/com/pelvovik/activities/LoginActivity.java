/*
 * Shows an email and password form, checks both fields as the user types, and signs the user in on
 * a background task. Each field's validator sets or clears that field's error, and the sign-in
 * button only goes ahead when both fields are non-empty and have no error. LoginAccount shows a
 * progress dialog that cannot be cancelled, calls the account manager off the main thread, then
 * either opens the dashboard while SendDeviceToken registers a push token, or shows the dialog
 * built in onCreateDialog.
 */
package com.pelvovik.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.validators.TextValidator;
import com.pelvovik.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends PelvoVikActivity
{

	private EditText loginEmail;
	private TextView loginPassword;
	/**
	 * Message shown in the error dialog; a login only counts as successful when this is still null
	 * and isLoggedIn is true.
	 */
	private String error = null;
	/**
	 * Dialog ID passed to showDialog and matched in onCreateDialog.
	 */
	private static final int ERROR = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/authentication", "Login");
		//Create your own action bar
		super.setNavBar("Login", "Back", "", NavBar.NAVBAR_TEXT_ONLY);

		setContentView(R.layout.login);

		Typeface typeFace = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "AvenirLTStd-Book.otf");

		TextView emailTextView = (TextView) findViewById(R.id.email_text_view);
		emailTextView.setTypeface(typeFace);
		TextView passwordTextView = (TextView) findViewById(R.id.password_text_view);
		passwordTextView.setTypeface(typeFace);
		
		loginEmail = (EditText) findViewById(R.id.user_name_edit_text);
		loginEmail.setTypeface(typeFace);
		
		loginEmail.requestFocus();
		
		// The keyboard request is posted with a 200 ms delay so it runs after onCreate has
		// returned and the focused field is on screen.
		loginEmail.postDelayed(new Runnable()
		{
			public void run()
			{
				InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(loginEmail, 0);
			}

		}, 200);
		
		loginPassword = (TextView) findViewById(R.id.password_edit_text);
		loginPassword.setTypeface(typeFace);

		Button forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
		forgotPasswordButton.setTypeface(typeFace);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent forgotPassword = new Intent(getApplicationContext(),ForgotPasswordActivity.class);
				startActivity(forgotPassword);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});

		Button login = (Button) findViewById(R.id.sign_in_button);
		login.setTypeface(typeFace);
		login.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Checks only the local field state, not the credentials; an empty field or one
				// still showing a validator error stops the request with a red toast.
				if (!isAuthenticated())
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Please fill up the required fields.", Toast.LENGTH_SHORT);
					TextView toastText = (TextView)toast.getView().findViewById(android.R.id.message);
					toastText.setTextColor(Color.RED);
					toast.show();
					return;
				}
				new LoginAccount().execute(loginEmail.getText().toString().trim(), loginPassword.getText().toString().trim());
			}
		});
		
		// Validators run only when text changes, so a field the user never edited has no error set
		// and is caught by the length check in checkValidInput instead.
		listen();
	}

	private void listen()
	{
		loginEmail.addTextChangedListener(new TextValidator(loginEmail)
		{
			@Override
			public void validate(TextView textView, String text)
			{
				SKBLogger.d("Validating email");
				Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
				Matcher matcher = pattern.matcher(text);
		        // The empty case is tested first so that a cleared field shows "required" rather
		        // than "Invalid Email!".
		        if (text.length() == 0)
		        {
		        	loginEmail.setError("Email is required!");
		        }
		        else if (!matcher.matches())
		        {
		        	loginEmail.setError("Invalid Email!");
		        }
		        else
		        	loginEmail.setError(null);
			}
		});		
		
		loginPassword.addTextChangedListener(new TextValidator(loginPassword)
		{
			@Override
			public void validate(TextView textView, String text)
			{
				if (text.length() == 0)
		        {
		        	loginPassword.setError("Password is required!");
		        }
				else 
					loginPassword.setError(null);
			}
		});
	}

	private boolean isAuthenticated()
	{
		return checkValidInput(loginEmail) && checkValidInput(loginPassword);
	}

	private boolean checkValidInput(TextView input)
	{
		return input.getText().toString().length() > 0 && input.getError() == null;
	}

	/**
	 * The login result is carried in the isLoggedIn field, written in doInBackground and read in
	 * onPostExecute, instead of being passed as the task's return value.
	 */
	private class LoginAccount extends AsyncTask<String, Void, Void>
	{
		ProgressDialog progressDialog = null;
		boolean isLoggedIn = false;
		@Override
		protected void onPreExecute()
		{
		    progressDialog = new ProgressDialog(LoginActivity.this);
		    progressDialog.setMessage(getText(R.string.logging_in_please_wait).toString());
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected Void doInBackground(String... loginInfo)
		{
			SKBLogger.d("username : " + loginInfo[0]);
			isLoggedIn = SKBAccountManager.getInstance().login(LoginActivity.this, loginInfo[0],loginInfo[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			progressDialog.dismiss();
			if (error == null && isLoggedIn)
			{
				System.out.println("logged in successfully");
				Intent dashboardScreen = new Intent(getApplicationContext(), DashBoardActivity.class);
				// From Honeycomb on, execute() runs tasks one after another on a shared serial
				// queue, so the thread-pool executor lets the token upload run in parallel with
				// other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new SendDeviceToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new SendDeviceToken().execute();
				// The dashboard opens right away without waiting for the token upload to finish.
				startActivity(dashboardScreen);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
			}
			else
			{
				showDialog(ERROR);
			}
		}
	}
	
	private class SendDeviceToken extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... data)
		{
			String regId = SKBAccountManager.getInstance().getTok();
			// Tokens that are null or 30 characters or shorter are skipped without any upload.
			if(regId == null || regId.length() <= 30)
				return null;
			// Registers the token with the email and password stored in the config, not the values
			// typed into the form.
			SKBAccountManager.getInstance().addMobileDeviceToken(getApplicationContext(), getIDCConfig(), getIDCConfig().getEmail(), getIDCConfig().getPassword(), regId);			
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog pass = null;
		switch (id)
		{
		case ERROR:
			// Managed dialogs are built once per ID and then reused, so the message comes from
			// error as it was when this dialog was first created.
			pass = new AlertDialog.Builder(this).setIcon(R.drawable.error)
					.setTitle(R.string.invalid_username_password_error)
					.setMessage(error)
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener()
							{

								// No action is needed here because AlertDialog buttons dismiss the
								// dialog by themselves.
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									
								}
						
							}).setCancelable(false).create();
			break;
		default:
			break;
		}
		return pass;
	}
}

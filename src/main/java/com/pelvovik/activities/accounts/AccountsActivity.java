/*
 * Shows the current account's name, email, masked password and icon from the app config, and opens
 * edit screens when rows are tapped. The icon is fetched from IMAGE_BASE_URL plus the config's
 * relative path only when that path is non-empty, with memory and disk caching. Tapping the name
 * row captures whatever the icon view currently renders as PNG bytes and passes them to
 * EditAccountActivity under "userIcon". Tapping the password row opens EditPasswordActivity with
 * no extras.
 */
package com.pelvovik.activities.accounts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.PelvovikApplication;
import com.welritra.iDoorCam.utils.SKBConstants;
import com.welritra.iDoorCam.utils.ImageProcessing.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pelvovik.R;
import com.pelvovik.activities.PelvoVikActivity;

import java.io.ByteArrayOutputStream;

public class AccountsActivity extends PelvoVikActivity {
	
	ImageView userIcon;
	private DisplayImageOptions mOptions;
	/**
	 * Created with the user_icon drawable as its default, but the icon shown here is loaded
	 * through the universal-image-loader singleton instead.
	 */
	public ImageLoader imageLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/account.view", "Account View");
		
		// Set navbar.
		setNavBar("Account", "Back", "", NavBar.NAVBAR_TEXT_ONLY);
		
		setContentView(R.layout.accounts);
		
		imageLoader = new ImageLoader(getApplicationContext(), R.drawable.user_icon);
		
		// Interface element declarations.
		final TextView name = (TextView) findViewById(R.id.account_settings_name);
		final TextView email = (TextView) findViewById(R.id.account_settings_email);
		final TextView password = (TextView) findViewById(R.id.account_settings_password);
		userIcon = (ImageView) findViewById(R.id.account_user_icon);
		
		// Built before the check below; with an empty path this would be just the base URL, which
		// is why loading is skipped in that case.
		final String url = SKBConstants.IMAGE_BASE_URL + getIDCConfig().getUserIconUrl();
		
		if (!getIDCConfig().getUserIconUrl().isEmpty()) {
			mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, userIcon, mOptions);
		}
		
		name.setText(getIDCConfig().getFirstName() + " " + getIDCConfig().getLastName());
		email.setText(getIDCConfig().getEmail());
		password.setText(getIDCConfig().getPassword());
		
		// Makes content of password field *
		password.setTransformationMethod(new PasswordTransformationMethod());
		
		// UI elements
		RelativeLayout nameHolder = (RelativeLayout) findViewById(R.id.account_name_holder);
		LinearLayout passwordHolder = (LinearLayout) findViewById(R.id.account_password_holder);
		
		// Click events
		nameHolder.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Grab user icon from account view
				userIcon.buildDrawingCache();
				Bitmap bitmap = userIcon.getDrawingCache();
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				// Convert bitmap to png to allow pass to next activity.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
				
				// Open edit screen and pass user icon.
				Intent i = new Intent(getApplicationContext(), EditAccountActivity.class);
				// Put our bitmap in the intent
				i.putExtra("userIcon", bs.toByteArray());
				startActivity(i);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				
			}
			
		});
		
		passwordHolder.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent in = new Intent(getApplicationContext(), EditPasswordActivity.class);
				startActivity(in);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});
	}
}

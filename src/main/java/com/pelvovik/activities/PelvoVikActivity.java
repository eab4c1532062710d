/*
 * Base activity that replaces the action bar with a custom navbar layout and gives back navigation
 * a right-slide animation. Subclasses call setNavBar to pick a layout and fill the title and Done
 * text. The back button and the system back key both finish the activity through onBackPressed.
 * The Done view is exposed in navbarDone for subclasses to attach their own click handling.
 */
package com.pelvovik.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welritra.iDoorCam.SKBConfig;
import com.pelvovik.R;

public class PelvoVikActivity extends Activity {

	protected ImageButton navbarBack;
	protected TextView navbarTitle;
	protected TextView navbarDone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void setNavBar(String title, String back, String done, NavBar navBarType)
	{
		// Shows only the custom view, hiding the standard title and home elements.
		this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// NAVBAR_TEXT_ONLY falls through to this default layout.
		int nbType = R.layout.navbar_text_only;
		
		switch (navBarType) {
		case NAVBAR_WITH_PELVOVIK:
			nbType = R.layout.navbar_with_pelvovik;
			break;
		case NAVBAR_WITH_ICON_LEFT:
			nbType = R.layout.navbar_with_icon_left;
			break;
		case NAVBAR_WITH_ICON_RIGHT:
			nbType = R.layout.navbar_with_icon_right;
			break;
		default:
			break;
			
		}

		this.getActionBar().setCustomView(nbType);

		// Every navbar layout must contain views with these ids, or the calls below fail on a null
		// reference.
		this.navbarTitle = (TextView)this.findViewById(R.id.navBarTitle);
		this.navbarBack = (ImageButton)this.findViewById(R.id.navBarBack);
		this.navbarDone = (TextView)this.findViewById(R.id.navBarDone);
		
		this.navbarTitle.setText(title);
		this.navbarBack.setOnClickListener(new GoBackListener());
		this.navbarDone.setText(done);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
	
	protected SKBConfig getIDCConfig()
	{
		return SKBConfig.getIDCConfig(this);
	}
	
	@Override
	public void onBackPressed() 
	{
		this.finish();
		// Applied right after finish so the closing screen slides out to the right.
		this.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);	
	}
	
	private class GoBackListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			onBackPressed();	
		}
	}
	
	public enum NavBar
	{
		NAVBAR_TEXT_ONLY,
		NAVBAR_WITH_PELVOVIK,
		NAVBAR_WITH_ICON_LEFT,
		NAVBAR_WITH_ICON_RIGHT
		
	}
}

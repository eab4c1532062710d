/*
 * Plays the video whose URI comes from the launching intent's "video_key" extra, with standard
 * media controls. Playback is suspended, resumed and stopped as the activity pauses, resumes and
 * is destroyed, and Back opens DeviceLogActivity before finishing this screen.
 */
package com.pelvovik.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.PelvovikApplication;
import com.pelvovik.R;

public class MediaActivity extends PelvoVikActivity
{

	private VideoView mVideoView;
	private ProgressBar mProgressBar;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Starts a fresh DeviceLogActivity instead of relying on whatever is in the back stack.
		startActivity(new Intent(this, DeviceLogActivity.class));
		finish();
	}

	@Override
	public void onResume()
	{
		if (mVideoView != null)
			mVideoView.resume();
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		if (mVideoView != null)
			mVideoView.suspend();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if (mVideoView != null)
			mVideoView.stopPlayback();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/media", "Media");

		super.setNavBar("Activity History", "Back", "", NavBar.NAVBAR_TEXT_ONLY);

		setContentView(R.layout.media_player);

		mVideoView = (VideoView) findViewById(R.id.media_video_view);
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		playVideo();
	}

	private void playVideo()
	{
		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(mVideoView);

		// Expects the intent to carry extras with a "video_key" string.
		Uri video = Uri.parse(getIntent().getExtras().getString("video_key"));

		mVideoView.setMediaController(mediaController);
		mVideoView.setVideoURI(video);
		// The progress bar is hidden as soon as playback is requested, not when the video has been
		// prepared.
		mProgressBar.setVisibility(View.GONE);
		mVideoView.start();
	}
}

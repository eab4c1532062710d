/*
 * Runs a two-way intercom call with a door device over UDP. onResume reads the "connectData" JSON
 * extra and stored config. It then either asks a relay server for the call endpoint (on-demand) or
 * starts the call at once. startTheCall opens the microphone and an AudioTrack, starts a sender
 * thread that packs IMA4-encoded microphone blocks behind an 8-byte header, and runs connectTask,
 * whose UDP listener rebuilds JPEG frames from sequenced packets and plays incoming audio. Static
 * flags shared by the UI and background threads gate the retry loops, and onBackPressed(int) tears
 * everything down and returns to the dashboard.
 */
package com.pelvovik.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.udpnetworking.IMA4Player;
import com.welritra.iDoorCam.udpnetworking.UDPNetworking;
import com.welritra.iDoorCam.udpnetworking.UDPServerAsk;
import com.welritra.iDoorCam.utils.SKBConstants;
import com.model.PelvoVikDevice;
import com.pelvovik.R;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends PelvoVikActivity
{
	static final int SAMPLE_RATE = 8000;
	static final int SAMPLE_INTERVAL = 20;    // Milliseconds
	static final int SAMPLE_SIZE = 2;        // Bytes
	/**
	 * Evaluates to 20 * 20 * 2 * 2 = 1600 bytes and is used only as the AudioTrack buffer size in
	 * startTheCall.
	 */
	static final int BUF_SIZE = SAMPLE_INTERVAL * SAMPLE_INTERVAL * SAMPLE_SIZE * 2;
	
	/**
	 * Written into header byte 5 of every sent packet. 0 means talking (microphone audio is sent),
	 * 1 means muted (header-only packets, incoming audio is played), and 2 is set while the clip
	 * stream is open and behaves like muted in both directions.
	 */
	static byte muted = 1;

	/**
	 * Static, so it outlives a single activity instance; onResume refuses to start a second call
	 * until onBackPressed clears it.
	 */
	private static boolean is_active = false;
	private static boolean is_asking = false;
	private static boolean is_connecting = false;
	private static boolean got_internet = true;
	/**
	 * findAudioRecord tries each rate here in order, so with one entry only 8000 Hz is attempted.
	 */
	private static int[] mSampleRates = new int[]{SAMPLE_RATE};
	
	String ip_address = null;
	String server_address = null;
	int port_no = 0;
	String device_id = null;
	UDPNetworking udpNetworking = null;
	UDPServerAsk udpServerAsk = null;
	
	CallActivity cact = null;
	private ProgressBar spinner;
	ImageView frontDoorView = null;

	private boolean mHasVideoSettings = false;
	
	boolean use_ima4 = true;
	IMA4Player audioSender = null;
	IMA4Player audioPlayer = null;

	private AudioTrack track = null;
	InputStream clipStream = null;

	private Button mContrastButton;
	private boolean mIsContrastActive;

	/**
	 * Number of encoded packets still to drop after unmuting; doUnMute sets it to 10 and the
	 * sender thread counts it down.
	 */
	private int dump_audio_pkg = 0;
	/**
	 * Volatile because the listener thread sets it and the sender thread polls it; no microphone
	 * packets go out until the first audio packet arrives.
	 */
	private volatile boolean has_received_any_audio_packet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// trackAnalytics
		PelvovikApplication application = (PelvovikApplication) getApplication();
		application.getTracker().trackScreenView("screen/call.view", "Call View");

		cact = this;
		mIsContrastActive = false;
		
		if (getActionBar() != null) getActionBar().hide();
		this.setContentView(R.layout.call);
		frontDoorView = (ImageView) findViewById(R.id.frontDoorView);
		frontDoorView.setDrawingCacheEnabled(true);
		spinner = (ProgressBar) findViewById(R.id.progressBar);
		spinner.setVisibility(View.GONE);
		setupButtons();
	}
	
	/**
	 * Called from onCreate and again from onConfigurationChanged after the layout is re-inflated,
	 * so every listener must be reattached here rather than in onCreate.
	 */
	private void setupButtons()
	{
		// is --Contrast-enabled available ??
		Bundle bundle = this.getIntent().getExtras();
		
		if(bundle != null) {
			// parseBoolean(null) returns false, so a missing extra starts as false and the Realm
			// lookup below decides.
			mHasVideoSettings = Boolean.parseBoolean(bundle.getString("callVideoSettings"));
			
			// fall back to Realm to get value
			if(bundle.getString("callVideoSettings") == null) {
				Realm realm  = Realm.getInstance(getApplicationContext());
				realm.beginTransaction();
				RealmQuery<PelvoVikDevice> query = realm.where(PelvoVikDevice.class);
				// Matches stored devices on macAddress against the configured device id; only the
				// first match's contrast setting is used, and no match leaves the value false.
				query.equalTo("macAddress", this.getIDCConfig().deviceId());
				RealmResults<PelvoVikDevice> result = query.findAll();
				realm.commitTransaction();
				
				SKBLogger.d("result size -> " + result.size());
				if(result.size() > 0) {
					final PelvoVikDevice pelvoVikDevice = (PelvoVikDevice) (result.toArray())[0];
					SKBLogger.d("has contrast ? -> " + pelvoVikDevice.isContrastEnabled());
					mHasVideoSettings = pelvoVikDevice.isContrastEnabled();
				}
				
				realm.close();
			}
		}
		
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "AvenirLTStd-Book.otf");
		
		findViewById(R.id.camera_icon_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Consumed by the next picture update (progress code 2), which saves the
						// current frame and resets the flag.
						save_image = true;
					}
				}
		);

		final Button btnEndCall = (Button) findViewById(R.id.end_call_button);
		btnEndCall.setTypeface(typeFace);
		btnEndCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnEndCall.setBackgroundColor(Color.TRANSPARENT);
				// trackAnalytics
				PelvovikApplication application = (PelvovikApplication) getApplication();
				application.getTracker().trackEvent("call", "terminate", "device");

				onBackPressed();
			}
		});

		final Button holdToTalkButton = (Button) findViewById(R.id.mute_button);
		holdToTalkButton.setTypeface(typeFace);
		holdToTalkButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				int theEventCode = motionEvent.getAction();

				// Press-and-hold: down unmutes and up or cancel mutes. Returning false leaves the
				// event unconsumed.
				if (theEventCode == MotionEvent.ACTION_DOWN)
				{
					doUnMute();
					holdToTalkButton.setText("Speaking");
				}
				else if (theEventCode == MotionEvent.ACTION_UP || theEventCode == MotionEvent.ACTION_CANCEL)
				{
					holdToTalkButton.setText("Hold to Speak");
					doMute();
				}
				return false;
			}
		});
		
		findViewById(R.id.play_clip_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						clipToggle();
					}
				}
		);
		
		mContrastButton = (Button) findViewById(R.id.contrast_button); 
		Resources resources = getResources();
		Drawable d;
		
		// mIsContrastActive is a field, so after a configuration change the icon reflects the
		// state the user left it in; onCreate resets it to false.
		if(mIsContrastActive)
			d = resources.getDrawable(R.drawable.btn_contrast_on);
		else
			d = resources.getDrawable(R.drawable.btn_contrast_off);
		
		mContrastButton.setBackground(d);
		
		SKBLogger.d("DOES HAS VIDEO SETTINGS ? -> " + mHasVideoSettings);
		
		if(mHasVideoSettings) {
			
			mContrastButton.setOnClickListener(new View.OnClickListener() {
				
				private int contrast;
				private int brightness;
				private int saturation;

				@Override
				public void onClick(View view) {
					
					// When the filter is on, tapping sends neutral zeros; when it is off, it sends
					// -2 for all three, the same values doConnect sends at call start. The state
					// flips only after the send thread is started.
					if(mIsContrastActive) {
						contrast = -2;
						brightness = -2;
						saturation = -2;
					} else {
						// neutral settings
						contrast = 0;
						brightness = 0;
						saturation = 0;
					}
					
					// Runs the UDP send on its own thread so the click handler never blocks on the
					// socket; nothing is sent if the connection object does not exist yet.
					Runnable udpRunnable = new Runnable() {
						public void run() {
							if(udpNetworking!=null){
								udpNetworking.updateBrightnessValues(contrast, brightness, saturation, device_id);
							}
						}
					};
					
					new Thread(udpRunnable).start();
					
					// change button's icon accordingly
					mIsContrastActive = !mIsContrastActive;
					Resources resources = getResources();
					Drawable d = mIsContrastActive ? resources.getDrawable(R.drawable.btn_contrast_on) : resources.getDrawable(R.drawable.btn_contrast_off);
					
					mContrastButton.setBackground(d);
					SKBLogger.d("Contrast Active -> " + mIsContrastActive);
				}
			});
			
		} else {
			mContrastButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		SKBLogger.d("Configuration changed. Contrast Active -> " + mIsContrastActive);
		
		frontDoorView = null;
		spinner = null;
		
		setContentView(R.layout.call);
		frontDoorView = (ImageView) findViewById(R.id.frontDoorView);
		frontDoorView.setDrawingCacheEnabled(true);
		spinner = (ProgressBar) findViewById(R.id.progressBar);
		
		setupButtons();
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		// The picture stays hidden behind the spinner until connectTask publishes the first frame
		// (progress code 2).
		frontDoorView.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);

		Intent sender = getIntent();
		String connectData = sender.getStringExtra("connectData");

		// Reads the on-demand flag, then clears it in config so that a later resume does not ask
		// the relay server again.
		on_demand = SKBConfig.getIDCConfig(getApplicationContext()).onDemand();
		
		SKBConfig.getIDCConfig(getApplicationContext()).onDemand(false);
		
		// Used when no extra was passed, so the parsing below still finds a "message" array with
		// one object.
		if (connectData == null) connectData = "{\"message\":[{\"onDemand\":false,\"SkyBellName\":\"Error\",\"ServerPort\":\"0\",\"ServerAddress\":\"203.0.113.16\",\"DeviceId\":\"0\"}]}";
		
		SKBLogger.d("onResume.. :" + connectData);

		totalDrop = 0;
		totalPkgs = 0;
		
		try
		{
			CheckNetwork checkNetwork = new CheckNetwork();
			checkNetwork.execute();

			JSONObject mainObject = new JSONObject(connectData);
			JSONArray jArray = mainObject.getJSONArray("message");

			SKBLogger.d("CallActivity#onResume Arr: " + jArray.toString());

			JSONObject jObject = jArray.getJSONObject(0);

			// Only ServerAddress comes from the JSON; the port and device id come from stored
			// config. The id loses hyphens and is upper-cased, for example "ab-cd" becomes "ABCD",
			// to compare with device codes below.
			ip_address = jObject.getString("ServerAddress");
			port_no = getIDCConfig().portNo();
			device_id = getIDCConfig().deviceId();
			device_id = device_id.replace("-", "").toUpperCase(Locale.getDefault());

			SKBLogger.d("device-id -> " + getIDCConfig().deviceId());
			SKBLogger.d("CallActivity#onResume connectData: "+jObject.toString());
			if(on_demand) ip_address = getIDCConfig().serverAddress();
			SKBLogger.d("####>>>> onDemand: " + on_demand);

			
			JSONArray devices = new JSONArray(getIDCConfig().getDevices());
			
			// Sets the nav bar title to the nickname of the device whose code matches device_id.
			// Names longer than 13 characters are cut to 12 plus "..", so a 15-character name
			// becomes 14.
			if ((devices!=null) && (devices.length()>0)) {
				int i=0;
				String code = null;
				String nickName = null;
				
				for(i=0;i<devices.length();i++) {
					JSONObject device = (JSONObject) devices.get(i);
					nickName = device.getString("NickName");
					
					if(nickName.length() > 13)
						nickName = nickName.substring(0, 12) + "..";
					
					code = device.getString("Code");
					SKBLogger.d(code);
					code = code.replace("-", "").toUpperCase(Locale.getDefault());
					if (code.equals(device_id)) {
						super.setNavBar( nickName, "", "", NavBar.NAVBAR_TEXT_ONLY );
						SKBLogger.d(nickName);
					}
				}
			}

		}
		catch (JSONException je)
		{
			// A JSON failure leaves ip_address null, so the start block below does nothing; the
			// user goes to the dashboard with the busy dialog.
			SKBLogger.d(je.toString());
			ip_address = null;
			port_no = 50100;
			device_id = "";
			
			getIDCConfig().isInCall(false);
			Intent visit_dash_board = new Intent(getApplicationContext(), DashBoardActivity.class);
			visit_dash_board.putExtra("showBusyDialog", "true");
			
			// trackAnalytics
			PelvovikApplication application = (PelvovikApplication) getApplication();
			application.getTracker().trackEvent("call", "terminate", "timeout");


			startActivity(visit_dash_board);

		}
		catch (NullPointerException npe)
		{
			SKBLogger.d(npe.toString());
			
			getIDCConfig().isInCall(false);
			Intent visit_dash_board = new Intent(getApplicationContext(), DashBoardActivity.class);
			visit_dash_board.putExtra("showBusyDialog", "true");
			
			// trackAnalytics
			PelvovikApplication application = (PelvovikApplication) getApplication();
			application.getTracker().trackEvent("call", "terminate", "timeout");


			startActivity(visit_dash_board);

		}						
		catch (Exception e)
		{
			// Unlike the two handlers above, this one sends no dialog extra to the dashboard.
			getIDCConfig().isInCall(false);
			
			Intent visit_dash_board = new Intent(getApplicationContext(), DashBoardActivity.class);
			startActivity(visit_dash_board);
			
			SKBLogger.d(e.toString());
		}	

		// Start gate: an active call only logs, a null address does nothing, and a port below 1
		// falls back to 50100.
		if (is_active) SKBLogger.d("FAIL, ALREADY ACTIVE");
		else if (ip_address == null) ;
		else
		{

			if (port_no < 1) port_no = 50100;

			if(on_demand)
			{
				// On-demand path: askServerTask creates UDPServerAsk and blocks in it, while
				// doAskServer polls it every second. The pool executor on HONEYCOMB and later lets
				// this task run alongside other AsyncTasks, since the default executor is serial
				// there.
				is_asking = true;
				is_active=true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) new askServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
				else new askServerTask().execute("");

				doAskServer();
			}
			else
			{
				startTheCall();
			}	
		}
	}	
	
	/**
	 * Returns the first combination that yields an initialized recorder, or null if none does.
	 * Only 16-bit mono is tried, and exceptions move on to the next combination.
	 */
	public AudioRecord findAudioRecord()
	{
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT }) {
				for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO }) {
					try {
						SKBLogger.d("Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: "
								+ channelConfig);
						int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
						
						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig,
									audioFormat, bufferSize);

							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) return recorder;
						}
					} catch (Exception e) {
						SKBLogger.d(rate + "Exception, keep trying." + e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reached either from onResume or from the askServerTask listener once the server replies.
	 * Recorder and track are set up before streamAudio's thread starts using them; connectTask
	 * creates udpNetworking, and doConnect retries the connect request.
	 */
	private void startTheCall()
	{
		is_active=true;

		audioSender  = new  IMA4Player();
		audioPlayer = new IMA4Player();

		recorder = findAudioRecord();
		if (recorder != null) recorder.startRecording();
		getIDCConfig().isInCall(true);

		// init audio player 

		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, BUF_SIZE, AudioTrack.MODE_STREAM);
		track.play();

		// The sender thread sleeps 2 s before touching udpNetworking, which gives connectTask time
		// to create it.
		streamAudio();

		SKBLogger.d(String.format("IMPORTANT connect to: %s:%d",ip_address,port_no));

		// start intercom...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) new connectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		else new connectTask().execute("");

		getIDCConfig().isInCall(true);
		
		doConnect();
	}

	/**
	 * The first tap opens the asset, reads its first 4096 bytes into a local buffer and sets muted
	 * to 2. The next tap closes the stream, nulls it and sets muted back to 1.
	 */
	private void clipToggle()
	{
		
		if (clipStream==null) 
		{
			try {
				byte[] buf = new byte[4096];
				AssetManager am = getAssets();
				clipStream = am.open("dictate.aif");
				clipStream.read(buf);
				muted=2;
			} catch (IOException e1) {
				e1.printStackTrace();
			}	
		}
		else 
		{
			muted=1;
			try {
				clipStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			clipStream=null;
		}
		
	}
	
	private void doMute()
	{		
		muted = 1;
	}
	
	private void doUnMute()
	{
		SKBLogger.d("unmuted");
		muted = 0;
		// Because of this, the next 10 encoded packets go out header-only with the mute flag set.
		dump_audio_pkg = 10;
	}

	/**
	 * Polls the relay server once per second for at most 120 counted attempts. An attempt counts
	 * only when udpServerAsk exists or the sleep is interrupted. When the count drops below 2, the
	 * call ends with the "no_response" dialog. A reply or teardown clears is_asking and stops the
	 * loop.
	 */
	private void doAskServer()
	{
		// ask the server repeatedly until it answers
		Runnable udpRunnable = new Runnable()
		{
			public void run()
			{
				int cnt = 120;

				while (cnt > 0 &&  is_asking)
				{
					try
					{
						Thread.sleep(1000);

						if (udpServerAsk!=null)
						{
							udpServerAsk.askServer(device_id);
							cnt--;
						}

					}
					catch (InterruptedException e)
					{
						cnt--;
					}
					SKBLogger.d(String.format("attempts: %d",cnt));

					if (cnt < 2)
					{
						onBackPressed(2);
					}
				}
			}
		};

		new Thread(udpRunnable).start();
	}

	/**
	 * Sends at most three connect requests about 3 s apart, each followed by brightness values of
	 * -2. Progress code 1017 clears is_connecting and stops the retries early.
	 */
	private void doConnect()
	{
		is_connecting = true;
		Runnable udpRunnable = new Runnable()
		{
			public void run()
			{
				int cnt = 3;

				while (cnt > 0 && is_connecting)
				{
					try
					{
						Thread.sleep(2000);

						if (udpNetworking!=null) {
						
						udpNetworking.sendConnect(device_id);
						// send brightness values also
						udpNetworking.updateBrightnessValues(-2, -2, -2, device_id);
						cnt--;
						}
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						cnt--;
					}
				}
			}
		};
		new Thread(udpRunnable).start();
	}
	private boolean streaming_audio=false;
	
	private boolean save_image = false;
	private boolean on_demand = false;
	
	/**
	 * Header layout: byte 0 version 0x02, byte 1 type 0x40, bytes 2-3 big-endian block length,
	 * byte 4 stream id, byte 5 mute flag, and bytes 6-7 big-endian sequence. Audio payload starts
	 * at offset 8.
	 */
	private void streamAudio()
	{
		final byte[] buff = new byte[2022];

		final byte[] unc_buff = new byte[4002];
		buff[0] = (byte) 0x02; // protocol version
		buff[1] = (byte) 0x40; // type version
		buff[2] = (byte) 0x00; // block length
		buff[3] = (byte) 0x04;
		buff[4] = (byte) 0x00; // stream id
		buff[5] = muted;       // mute flag
		buff[6] = (byte) 0x00; // rtp sequence
		buff[7] = (byte) 0x00;

		// streaming_audio only becomes true inside the thread after its 2 s sleep, so a second
		// call within that window would start a second thread.
		if (!streaming_audio) 
		{
			Runnable audioRunnable = new Runnable()
			{
				public void run()
				{
					int seq_no = 0;
					int read;

					try
					{
						Thread.sleep(2000);
						streaming_audio = true;

						// Until the first audio packet arrives, this loop spins without sleeping
						// or reading the microphone.
						while (streaming_audio && udpNetworking.isConnected())
						{
							if (has_received_any_audio_packet)
							{
								seq_no++;
								buff[5] = muted;       // mute flag
								// The sequence is split big-endian; for example 300 gives bytes
								// 0x01 and 0x2C, and the byte casts wrap it at 16 bits.
								buff[6] = (byte) (seq_no >> 8);
								buff[7] = (byte) seq_no;

								// Up to 512 bytes, that is 256 16-bit samples or 32 ms at 8000 Hz.
								// The microphone is drained even while muted.
								read = recorder.read(unc_buff, 0, 512);

								// encoding to IMA4 
								int out_len = read/128*34; // every block in = a 128 bytes in 34 bytes out

								if(muted < 1)
								{
									int data_len=0;
									if (use_ima4)
									{
										// Encoded output is written straight after the 8-byte
										// header; the last argument is the block size passed to
										// the encoder.
										audioSender.encodeIMA4mono(unc_buff,0,
																	 buff,8,read, 
																	 out_len,32);
										
                    // drop the first packets after unmuting and oversized ones
                    if ((dump_audio_pkg>0) || (out_len > 170))
                    {
												// A dropped packet still goes out, with no payload,
												// length field 4 and mute flag 1.
												dump_audio_pkg--;
												out_len=0;
												buff[5]=1;
                    }
										// The length field counts the 4-byte IMA header plus
										// payload, so a full block gives 136 + 4 = 140, sent as
										// bytes 0x00 and 0x8C.
										data_len=out_len+4;   // add 4 bytes for the ima header
									}
									else 
									{
										System.arraycopy(unc_buff,0, buff,8, read); // uncompressed
										data_len=read+4;
										out_len=read;
									}
									
									buff[2] = (byte) (data_len >> 8);
									buff[3] = (byte) data_len;
									
									// Sends the header plus payload, 144 bytes for a full 512-byte
									// read.
									udpNetworking.send(buff, 8 + out_len);
								}
								else
								{
									// muted: send a header-only packet
									buff[2] = 0; // block length 4, no audio data bytes
									buff[3] = 4;

									// While muted, a header-only packet goes out about every 100
									// ms plus the microphone read time.
									Thread.sleep(100);
									udpNetworking.send(buff, 8);
								}
							}
						}
					}
					catch (Exception e)
					{
						SKBLogger.d("CallActivity:Audio Exception: "+e);
					}
				}
			};
			new Thread(audioRunnable).start();
		}
		else
		{
			Log.e("audio", "ALREADY STREAMING!");
		}
	}


	@Override
	public void onBackPressed()
	{
		onBackPressed(0);
	}

	/**
	 * showDialog 0 is a plain exit, 1 adds the busy-dialog extra "true", and 2 adds "no_response".
	 * Clearing streaming_audio ends the sender loop. is_active is reset last so the next onResume
	 * can start a call.
	 */
	public void onBackPressed(int showDialog)
	{
		SKBLogger.d(String.format("\n\nCallActivity#onBackPressed when error count is %d out of %d.",totalDrop,totalPkgs));

		// release audio thread...
		streaming_audio = false;

		if (recorder!=null) recorder.release();
		if (track!=null) track.release();

		getIDCConfig().isInCall(false);

		// Any non-zero showDialog is passed on to doCancel as true.
		if (udpNetworking!=null) udpNetworking.doCancel(showDialog>0);
		if (udpServerAsk!=null)
		{
			is_asking = false;
			udpServerAsk.close();
		}
		// go back
		Intent visit_dash_board = new Intent(getApplicationContext(), DashBoardActivity.class);
		if (showDialog==1)
		visit_dash_board.putExtra("showBusyDialog","true");

		if (showDialog==2)
		visit_dash_board.putExtra("showBusyDialog","no_response");

		visit_dash_board.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(visit_dash_board);

		is_active=false;
		finish();
		this.overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);
	}

	private static String getIpAddress(byte[] ip_bytes)
	{
		int cnt = 4;
		String ip_address = "";
		for (byte ip_byte : ip_bytes)
		{
			ip_address += (ip_byte & 0xff);
			cnt--;
			if (cnt > 0) ip_address += ".";
		}
		return ip_address;
	}
	private int totalDrop = 0;
	private int totalPkgs = 0;
	AudioRecord recorder = null;


	/**
	 * doInBackground creates UDPNetworking and blocks in run(). Its listener sends packets whose
	 * byte 0 has the high bit set to handleRtp and the rest to handleMsg. Both run on the
	 * networking thread and reach the UI only through publishProgress.
	 */
	public class connectTask extends AsyncTask<String, Integer, Integer>
	{
		private int previous_video_sequence;
		private int previos_audio_sequence;
		private Bitmap mFrameBitmap;
		private int mFrameStartSequenceNumber;

		// two picture buffers and the audio buffers
		byte[][] video_buff = new byte[][]{new byte[32000], new byte[32000]};
		int[] video_position = new int[]{0, 0};
		int readbuff = 0;
		int writebuff = 0;

		byte[] audio_buff = new byte[2000];  
		byte[] audio_decoded_buff = new byte[32000];
		private boolean not_broken_picture = true;

		private int audio_loss_cnt=-1;
		private int audio_eval_cnt=0;
		/**
		 * Maps each packet sequence of the frame in progress to the buffer written for it. The
		 * last-packet handler drains it in sequence order.
		 */
		private HashMap<Integer, byte[]> mBytesMap = new HashMap<>();

		@Override
		protected Integer doInBackground(String... message)
		{
			udpNetworking = new UDPNetworking(
			new UDPNetworking.OnMessageReceived()
			{
				@Override
				public void messageReceived(byte[] imessage, int ilen)
				{
					switch (imessage[0] & 0x80)
					{
						case 0x80:
							handleRtp(imessage,ilen);
						break;
						default:
							handleMsg(imessage,ilen);
						break;
					}
				}
			},ip_address,port_no,device_id);
			
			udpNetworking.run();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{

			// Codes published by the listener: 1017 connected, 1019 cancelled, 65 too much audio
			// loss (values[1] is the requested picture rate), and 2 picture ready. 1015 is
			// published by handleMsg but falls through to default.
			switch (values[0])
			{
				case 1017: // call connected
					is_connecting=false;
					udpNetworking.setIsConnected(true);
					break;
				case 1019: // call cancelled
					if (recorder!=null) recorder.release();
							
							is_active = false;
							onBackPressed(1);
							break;
						case 65: // too many lost audio packets
								
								udpNetworking.picRate(values[1]);
								break;
						case 2:
								// picture available
								try
								{
									spinner.setVisibility(View.GONE);
									frontDoorView.setVisibility(View.VISIBLE);
									
									// With capture requested, the decoded frame is saved to the
									// gallery. The flash drawable is shown in place of the frame
									// and click.wav plays, with the default ringtone as the
									// fallback; the player releases itself on completion.
									if(save_image) {
										// trackAnalytics
										PelvovikApplication application = (PelvovikApplication) getApplication();
										application.getTracker().trackEvent("call", "save-photo");

										// CAPTURE THIS IMAGE
										if(mFrameBitmap!=null) MediaStore.Images.Media.insertImage(getContentResolver(), mFrameBitmap , "Pelvovik" ,"Pelvovik capture");
										save_image = false;
										SKBLogger.d("\n\nSAVING IMAGE !!\n\n");
										// make a custom flash effect...

										Resources resources = getResources();
										Drawable d = resources.getDrawable(R.drawable.bg_flash_capture);

										frontDoorView.setImageDrawable(d);

										MediaPlayer mp = new MediaPlayer();
										
										try {
											AssetFileDescriptor descriptor = getAssets().openFd("click.wav");
								      mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
										descriptor.close();
								      mp.prepare();
										} 
										catch (Exception err) {
											err.printStackTrace();
											mp.release();
											mp = MediaPlayer.create(getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);
										}

										if (mp != null) {
											mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
												public void onCompletion(MediaPlayer player) {
													player.release();
												}
											});
											mp.start();
										}
									} else {				
										SKBLogger.d("\n\nDisplaying picture: " + frontDoorView + " bitmap: " + mFrameBitmap);
										frontDoorView.setImageBitmap(mFrameBitmap);
									}
									
								}
								catch (ArrayIndexOutOfBoundsException arerr)
								{
									Log.e("PelvoVik", "Exception: " + arerr);
								}
								break;
							default:
								break;
						}
			}

			/**
			 * Only packets longer than 13 bytes are handled. Each carries a 14-byte header with
			 * the kind in byte 1 and a big-endian sequence in bytes 2-3; the payload is bytes 14
			 * to ilen.
			 */
			public void handleRtp(byte[] imessage,int ilen)
			{
				if (ilen > 13)
				{
					int sequence=(imessage[2] & 0xff)<<8;
					sequence+=imessage[3] & 0xff;
					switch (imessage[1])
					{
						case 0: // first packet of a frame

						
						// Switches to the other frame buffer, so the frame just finished stays
						// intact while the new one is written.
						if (writebuff == 0)
							{
								writebuff = 1;
							}
							else
							{
								writebuff = 0;
							}

							mFrameStartSequenceNumber = sequence;
							System.arraycopy(imessage, 14, video_buff[writebuff], 0, ilen - 14);
							mBytesMap.put(sequence, video_buff[writebuff]);
							video_position[writebuff] = ilen - 14;
							not_broken_picture=true;
							previous_video_sequence = sequence;
						break;
						case 1: // middle packet of a frame
							// A middle packet is kept only if the frame is still intact, its
							// sequence is exactly one past the previous one, and fewer than 30000
							// bytes are buffered. Otherwise the frame is marked broken.
							if ((not_broken_picture) && (sequence == (previous_video_sequence+1)))
							{
								if (video_position[writebuff] < (30000 ))
								{
									System.arraycopy(imessage, 14, video_buff[writebuff], video_position[writebuff], ilen - 14);
									mBytesMap.put(sequence, video_buff[writebuff]);
									video_position[writebuff] += (ilen - 14);
									previous_video_sequence=sequence;
								}
								else
								{
									not_broken_picture=false;
								}

							}
							else
							{
								not_broken_picture=false;
							}
							break;
						case 2: // last packet of a frame
							// Unlike a middle packet, the last packet is not checked against
							// not_broken_picture here; the decode below is guarded by it instead.
							if (sequence == (previous_video_sequence+1))
							{
								if (video_position[writebuff] < (30000))
								{
									System.arraycopy(imessage, 14, video_buff[writebuff], video_position[writebuff], ilen - 14);
									mBytesMap.put(sequence, video_buff[writebuff]);
									// buffer all the packets of the frame before decoding the JPEG
									int packetCounter = 0;
									int nextSequence = mFrameStartSequenceNumber;
									int mapSize = mBytesMap.size();
									boolean frameOkay = true;
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// Walks sequence numbers up from the frame start, over at most
									// 90 numbers, until as many entries as the map held are taken.
									// A gap sets frameOkay so later buffers are no longer written,
									// but their entries are still removed.
									while(packetCounter < mapSize && (nextSequence-mFrameStartSequenceNumber) < 90) {
										byte[] packetBuffer = mBytesMap.get(nextSequence);
										if(packetBuffer != null) {
											if(frameOkay)
												baos.write(packetBuffer, 0, packetBuffer.length);
											mBytesMap.remove(nextSequence);
											packetCounter++;
										} else
											frameOkay = false;
										nextSequence++;
									}
									if(not_broken_picture)
									{
									  byte[] byteArray = baos.toByteArray();
									  mFrameBitmap = null;
									  // decodeByteArray returns null when the bytes are not a
									  // decodable image, leaving mFrameBitmap null.
									  mFrameBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
										try {
											baos.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									// Published even when the frame was broken, so the UI then
									// shows the previously decoded bitmap again.
									publishProgress(new Integer[]{2, writebuff });
									video_position[writebuff] += (ilen - 14);
								}
								else
								{
									not_broken_picture=false;
								}
							}
							break;
						case 3: // audio packet
							if (ilen < 30000)
							{
								has_received_any_audio_packet = true;
								
								System.arraycopy(imessage, 14, audio_buff, 0, ilen - 14);
								// Assumes four output bytes per input byte: a 136-byte payload
								// gives 544 decoded bytes.
								int unpacked_l=(ilen-14)*4;
								int expected_sequence=previos_audio_sequence+1;
								
								// A packet whose sequence is not one past the last one is counted
								// as lost and not played; this includes the first packet unless
								// its sequence is 1.
								if (expected_sequence!=sequence) 
								{
									// dropped a packet...
									SKBLogger.d("\n\nLOST AUDIO PKG!!\n\n");
									audio_loss_cnt++;
								}
								else if (muted > 0)
								{
									// Reached only when muted is 1 or 2, so incoming audio is
									// silent while the user holds to talk.
									if (use_ima4) 
									{
										audioPlayer.decodeIMA4mono(audio_buff,audio_decoded_buff, ilen - 14, unpacked_l,32);
										track.write(audio_decoded_buff, 0, unpacked_l);
									}
									else 
									{
										track.write(audio_buff, 0, ilen - 14);
									}
								}
								
								// evaluate the packet loss every few packets
								if (audio_eval_cnt++>20)
								{
									// The counter is post-incremented, so a window closes on its
									// 22nd packet, hence += 22. More than 3 losses in one window
									// requests a lower picture rate through code 65.
									totalPkgs+=22;
									totalDrop+=audio_loss_cnt;
									if ((audio_loss_cnt)>3)
									{
										// ask for a lower picture rate
										SKBLogger.d("\n\nTone down the video!!\n\n");
										publishProgress(new Integer[]{65,1});
									}
									
									audio_loss_cnt=0;
									audio_eval_cnt=0;
								}
								
								// The expected sequence follows the last received packet, lost or
								// not, so one gap counts once.
								previos_audio_sequence=sequence;
							}
							break;
						default:
							break;
					}
				}
			}

			public void handleMsg(byte[] msg,int ilen)
			{
				// Byte 1 is the message type: 1 is answered with an ack, 13 with a call ack, 15
				// with dummy audio, 17 marks the call connected, and 18 or 19 end it.
				SKBLogger.d("CallActivity#handleMsg: "+String.format("%d",msg[1]));
				switch (msg[1])
				{
					case 1:
						udpNetworking.sendAck();
						break;
					case 13:
						SKBLogger.d(String.format("Incoming %s",UDPNetworking.bytesToHex(msg,ilen)));
							udpNetworking.sendCallAck();
						break;
					case 15:
							SKBLogger.d(String.format("Incoming %s",UDPNetworking.bytesToHex(msg,ilen)));
							udpNetworking.sendDummyAudio();
						publishProgress(new Integer[]{1015});
						break;
					case 17:
						publishProgress(new Integer[]{1017});
						break;
					case 18:
					case 19:
							publishProgress(new Integer[]{1019});
						break;
					
					default:
					break;
				}
		
			}
		}


/**
 * Takes the call id from config and blocks in UDPServerAsk.run. A type-13 reply carries the call
 * endpoint and starts the call from the listener thread; a type-18 reply ends it with the busy
 * dialog.
 */
public class askServerTask extends AsyncTask<String, Integer, Integer>
{

	@Override
	protected Integer doInBackground(String... message)
	{

		int call_id = SKBConfig.getIDCConfig(getApplicationContext()).callId();

		SKBLogger.d("IP: " + ip_address +" PORT: " + port_no +" DEVICE ID " + device_id +" CALL ID " + call_id);
		udpServerAsk = new UDPServerAsk(
				new UDPServerAsk.OnMessageReceived() {
					@Override
					public void messageReceived(byte[] imessage,int ilen) {
					    SKBLogger.d("######>>>>>>>> GOT REPLY ON ASK SERVER");
						if (imessage[1] == 13)
						{
							udpServerAsk.close();                 
							// Clearing is_asking stops the doAskServer polling loop.
							is_asking = false;
							byte[] ip = new byte[]{imessage[10], imessage[11], imessage[12], imessage[13]};
							ip_address = getIpAddress(ip);
							// Big-endian port from bytes 14-15; for example 0xC3 and 0x74 give 195
							// * 256 + 116 = 50036.
							port_no = ((imessage[14] << 8) & 0xff00) + (imessage[15] & 0xff);
							startTheCall();                
						}
						else if(imessage[1] == 18)
						{
							udpServerAsk.close();
							onBackPressed(1);

						}
					}
				},ip_address,port_no,device_id,call_id);

				udpServerAsk.run();
				return null;
			}
	}

		/**
		 * Runs the reachability check off the UI thread. A result below 1 shows a "no Internet"
		 * dialog unless the activity is finishing.
		 */
		private class CheckNetwork extends AsyncTask<Void, Void, Integer>
		{
			@Override
			protected Integer doInBackground(Void... voids) 
			{
				return hasActiveInternetConnection();
			}
			
			@Override
			protected void onPostExecute(Integer result)
			{
				if (result<1)
				{
					if (cact != null)
					{
						AlertDialog alertDialog = new AlertDialog.Builder(cact).create();
						alertDialog.setTitle("Fail");
						alertDialog.setMessage("Sorry no Internet");
						alertDialog.setButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// do nothing
							}
						});

						if (!isFinishing()) alertDialog.show();
					}
				}
				else got_internet = true;
			}
			
			public Integer isOnline()
			{
				Integer ret = 0;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// Returns 1 when there is an active network that is connected or connecting,
				// otherwise 0.
				if ((cm.getActiveNetworkInfo() != null) && cm.getActiveNetworkInfo().isConnectedOrConnecting()) ret = 1;
				return ret;
			}

			/**
			 * Returns -1 when offline or when the request fails. Otherwise it returns the HTTP
			 * status code, so any response, even 404, counts as a connection.
			 */
			public Integer hasActiveInternetConnection()
			{
				int result = isOnline();
				if (result >0)
				{
				try
				{
					String url = SKBConstants.IMAGE_BASE_URL;
					HttpURLConnection urlc = (HttpURLConnection) new URL(url).openConnection();
					urlc.setRequestProperty("User-Agent", "Test");
					urlc.setRequestProperty("Connection", "close");
					// avoid waiting forever on connect or read
					urlc.setConnectTimeout(3000);
					urlc.setReadTimeout(3000);
					urlc.connect();
					result = urlc.getResponseCode();
					urlc.disconnect();

				}
				catch (IOException e)
				{
					result = -1;
					SKBLogger.d("Error checking internet connection:" + e.toString());
				}
				}
				else
				{
					result = -1;
				}
				return result;
			}
		}

}

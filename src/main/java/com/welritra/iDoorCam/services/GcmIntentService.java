package com.welritra.iDoorCam.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.SKBGlobalProperties;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.receiver.GcmBroadCastReceiver;
import com.pelvovik.R;
import com.pelvovik.activities.CallActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock
 * for this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 1;
	private Context main_context;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	private void handleMessage(Intent intent) {
		SKBLogger.d("Handle Message");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// With empty extras nothing is handled, but the wake lock below is still released.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				SKBLogger.d("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				SKBLogger.d("Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// Post notification of received message.
				JSONArray jArray;
				final Object message = extras.get("message");
				String from_name = "";
				String ip_address = "";
				int port_no = 0;
				String device_id = "";

				try {
					jArray = new JSONArray(message.toString());
					SKBLogger.d("Arr: " + jArray.toString());
					// Only the first element of the array is read.
					final JSONObject serverInfo = jArray.getJSONObject(0);
					// Each field is saved to the config as soon as it is read, so a later missing
					// key leaves the earlier values already stored.
					ip_address = serverInfo
							.getString("ServerAddress");
					SKBConfig.getIDCConfig(getApplicationContext()).serverAddress(ip_address);
					port_no = Integer.parseInt(serverInfo
							.getString("ServerPort"));
					SKBConfig.getIDCConfig(getApplicationContext()).portNo(port_no);
					device_id = serverInfo.getString("DeviceId");
					from_name = "From "
							+ serverInfo.getString("PelvoVikName") + ", ";
					SKBConfig.getIDCConfig(getApplicationContext()).deviceId(device_id);
					SKBLogger.d("connectData in GCmIntentService: " + serverInfo.toString());
					
					// onDemand(false) is reached only when every field above parsed.
					SKBConfig.getIDCConfig(getApplicationContext()).onDemand(false);
				} catch (JSONException e) {
					SKBLogger.d("GCM Error" + e);
				}
				// The notification is still sent when parsing fails, with from_name left empty;
				// the raw payload is wrapped as the value of "message" for CallActivity.
				sendNotification("{\"message\":"+message.toString()+"}", from_name);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadCastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(final String msg, final String from_name) {
		// When push is disabled, the config written by onHandleIntent stays updated; only the
		// notification is skipped.
		if (!SKBConfig.getIDCConfig(getApplicationContext()).pushNotificationEnabled())
			return;
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		final Intent callInt = new Intent(this.getApplicationContext(),
				CallActivity.class);		
		callInt.putExtra("connectData", msg);		
		// FLAG_ONE_SHOT lets the intent be sent only once, and with request code 0 every call
		// targets the same PendingIntent slot.
		final PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
				callInt, PendingIntent.FLAG_ONE_SHOT);
		// Wait 0 ms, vibrate 100 ms, pause 120 ms, vibrate 500 ms.
		long[] pattern = { 0, 100, 120, 500 };
		// No notification is posted while isRinging is 1 or more.
		if (SKBGlobalProperties.getInstance().isRinging < 1){
			String name = "";
			try{
				name = from_name;
				// from_name already holds "From " and ", ", so a 25-character value becomes its
				// first 19 characters plus "..", 21 in all.
				if(name.length() > 20)
				{
					name = name.substring(0, 19) +"..";					
				}
			}catch(Exception e){}
			final Uri alarmSound = Uri.parse("android.resource://"
		            + getPackageName() + "/" + R.raw.doorbell);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("Incoming PelvoVik Call"+name)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(from_name + "Click to answer"))
					.setContentText(from_name + "Click to answer")
					.setAutoCancel(true).setVibrate(pattern).setAutoCancel(true)
					.setSound(alarmSound);

			mBuilder.setContentIntent(contentIntent);
			// The fixed NOTIFICATION_ID makes a new call replace any earlier notification instead
			// of stacking.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());			

		}
	}
}

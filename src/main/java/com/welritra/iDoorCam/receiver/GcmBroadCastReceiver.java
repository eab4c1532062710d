/*
 * Forwards each received push intent to GcmIntentService by setting the service as its target
 * component and starting it with startWakefulService, which holds a wake lock while the service
 * starts. It then marks the broadcast result as OK.
 */
package com.welritra.iDoorCam.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.services.GcmIntentService;

/*
 * Receives the push message and hands it to GcmIntentService while holding a wake lock.
 */
public class GcmBroadCastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SKBLogger.d("Push message received");
		ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// The incoming intent itself is reused, so the service gets the push extras unchanged.
		startWakefulService(context, intent.setComponent(service));
		setResultCode(Activity.RESULT_OK);
	}
}

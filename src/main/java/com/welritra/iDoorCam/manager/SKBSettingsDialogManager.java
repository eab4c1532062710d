/*
 * Builds and shows a one-button Android alert whose title and message are string resources picked
 * by a dialog id constant. The manager is also the button's click listener, so pressing OK reaches
 * onClick, which dismisses the dialog. Each call to showCustomAlertDialog starts a new builder, so
 * nothing from an earlier dialog carries over.
 */
package com.welritra.iDoorCam.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welritra.iDoorCam.utils.SKBConstants;
import com.pelvovik.R;

public class SKBSettingsDialogManager implements DialogInterface.OnClickListener {
	

	
	/**
	 * Supplies both the resource lookups and the owner the dialog is shown in.
	 */
	private Context mContext = null;	
	/**
	 * Replaced on every showCustomAlertDialog call and used only within that call.
	 */
	private AlertDialog.Builder IDCSettingsAlertDialog = null;
	
	public SKBSettingsDialogManager(Context context) {		
		this.mContext = context;
	}
	
	public void showCustomAlertDialog(int dialog_id) {
		// A new builder per call keeps an earlier dialog's title and message from leaking into
		// this one.
		IDCSettingsAlertDialog = new AlertDialog.Builder(mContext);
		
		// dialog_id selects the title/message pair shown in the alert
		switch (dialog_id) {
		case SKBConstants.DLG_NO_WIFI_AVAILABLE:
			IDCSettingsAlertDialog.setTitle(mContext.getResources().getString(R.string.alert_pelvovik_title));
			IDCSettingsAlertDialog.setMessage(mContext.getResources().getString(R.string.alert_no_network_title));			
			break;		
			
		case SKBConstants.DLG_SSID_INVALID:
			IDCSettingsAlertDialog.setTitle(mContext.getResources().getString(R.string.alert_invalid_input_title));
			IDCSettingsAlertDialog.setMessage(mContext.getResources().getString(R.string.alert_no_network_title));			
			break;
			
		case SKBConstants.DLG_PASSWORD_INVALID:
			IDCSettingsAlertDialog.setTitle(mContext.getResources().getString(R.string.alert_invalid_input_title));
			IDCSettingsAlertDialog.setMessage(mContext.getResources().getString(R.string.alert_no_network_title));			
			break;
			
		case SKBConstants.DLG_GATEWAY_IP_INVALID:
			IDCSettingsAlertDialog.setTitle(mContext.getResources().getString(R.string.alert_invalid_input_title));
			IDCSettingsAlertDialog.setMessage(mContext.getResources().getString(R.string.alert_no_network_title));
			break;
			
		case SKBConstants.DLG_KEY_INVALID:
			IDCSettingsAlertDialog.setTitle(mContext.getResources().getString(R.string.alert_invalid_input_title));
			IDCSettingsAlertDialog.setMessage(mContext.getResources().getString(R.string.alert_invalid_key_mesg));
			break;
			
		case SKBConstants.DLG_CONNECTION_SUCCESS:
			IDCSettingsAlertDialog.setTitle(mContext.getResources().getString(R.string.alert_pelvovik_title));
			IDCSettingsAlertDialog.setMessage(mContext.getResources().getString(R.string.alert_successfully_connected));
			break;
			
		case SKBConstants.DLG_CONNECTION_FAILURE:
			IDCSettingsAlertDialog.setTitle(mContext.getResources().getString(R.string.alert_pelvovik_title));
			IDCSettingsAlertDialog.setMessage(mContext.getResources().getString(R.string.alert_connection_failed));
			break;
			
		case SKBConstants.DLG_CONNECTION_TIMEOUT:
			IDCSettingsAlertDialog.setTitle(mContext.getResources().getString(R.string.alert_pelvovik_title));
			IDCSettingsAlertDialog.setMessage(mContext.getResources().getString(R.string.alert_connection_timeout));
			break;
			
		// An unknown id sets no title or message, so the dialog shows only the OK button.
		default:
			break;
		}
		
		// The label is the resource text uppercased, and passing this routes the press to onClick
		// below.
		IDCSettingsAlertDialog.setPositiveButton(mContext.getResources().getString(R.string.ok).toUpperCase(), this);
		IDCSettingsAlertDialog.show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only a positive button is added, so this check filters out any other button code.
		if(which == AlertDialog.BUTTON_POSITIVE)
			dialog.dismiss();
	}
}

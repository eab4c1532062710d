package com.welritra.iDoorCam.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvovik.R;

public class SKBErrorDisplayManager implements DialogInterface.OnClickListener{
	
private Context mContext = null;
	
	private AlertDialog.Builder IDCErrorDialog = null;
	
	public SKBErrorDisplayManager(Context mContext)
	{
		this.mContext = mContext;
	}
	
	public void showCustomAlertDialog(int dialogType){
		IDCErrorDialog = new AlertDialog.Builder(mContext);
		switch(dialogType){
		
		case -1001:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.max_login_fail_info));
			break;
		
		case -1002:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.missing_user_id_info));
			break;
		
		case -1003:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.invalid_user_id_info));
			break;
		
		case -1010:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.invalid_login_credentials_info));
			break;
		
		case -1020:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.duplicate_username_info));
			break;
		
		case -1030:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.permission_denied_info));
			break;

		case -2001:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.invalid_device_id_info));
			break;

		case -2010:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.duplciate_device_id_info));
			break;
			
		case -3001:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.invalid_device_id_info));
			break;
			
		case -9001:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.missing_image_info));
			break;
			
		default:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.default_error_message));
			
		}
		
		IDCErrorDialog.setPositiveButton(mContext.getResources().getString(R.string.ok).toUpperCase(), this);
		IDCErrorDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int dialogType) {
		switch(dialogType){
		
		case DialogInterface.BUTTON_POSITIVE:
			dialog.dismiss();
			break;
		}
	}

}

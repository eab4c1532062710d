/*
 * Shows a modal error alert for a numeric error code taken from SKBConstants. Each listed code
 * picks a message string resource under a common error title, and any other code falls back to a
 * default message. The manager itself handles the OK button's click and dismisses the dialog when
 * it is pressed.
 */
package com.welritra.iDoorCam.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welritra.iDoorCam.utils.SKBConstants;
import com.pelvovik.R;

public class SKBErrorDisplayManager implements DialogInterface.OnClickListener{
	
/**
 * Context used to build the dialog and to resolve every title and message string.
 */
private Context mContext = null;
	
	/**
	 * Rebuilt on each showCustomAlertDialog call, so a previous builder is never reused.
	 */
	private AlertDialog.Builder IDCErrorDialog = null;
	
	public SKBErrorDisplayManager(Context mContext)
	{
		this.mContext = mContext;
	}
	
	/**
	 * Unlisted codes reach the default branch, so every call shows a dialog. For example, a code
	 * missing from the cases below gets the generic error message under the same title.
	 */
	public void showCustomAlertDialog(int dialogType){
		IDCErrorDialog = new AlertDialog.Builder(mContext);
		switch(dialogType){
		
		case SKBConstants.MAX_LOGIN_FAIL:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.max_login_fail_info));
			break;
		
		case SKBConstants.MISSING_USER_ID:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.missing_user_id_info));
			break;
		
		case SKBConstants.INVALID_USER_ID:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.invalid_user_id_info));
			break;
		
		case SKBConstants.INVALID_LOGIN_CREDENTIALS:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.invalid_login_credentials_info));
			break;
		
		case SKBConstants.DUPLICATE_USERNAME:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.duplicate_username_info));
			break;
		
		case SKBConstants.PERMISSION_DENIED:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.permission_denied_info));
			break;

		case SKBConstants.INVALID_DEVICE_ID:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.invalid_device_id_info));
			break;

		case SKBConstants.DUPLICATE_DEVICE_ID:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.duplciate_device_id_info));
			break;
			
		case SKBConstants.INVALID_PASSWORD:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.invalid_device_id_info));
			break;
			
		case SKBConstants.MISSING_IMAGE:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.missing_image_info));
			break;
			
		default:
			IDCErrorDialog.setTitle(mContext.getResources().getString(R.string.error_title));
			IDCErrorDialog.setMessage(mContext.getResources().getString(R.string.default_error_message));
			
		}
		
		// The button label is the localized OK string in upper case, with this object as its
		// listener; show() both creates and displays the dialog.
		IDCErrorDialog.setPositiveButton(mContext.getResources().getString(R.string.ok).toUpperCase(), this);
		IDCErrorDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button is handled here; any other value of which does nothing.
		switch(which){
		
		case DialogInterface.BUTTON_POSITIVE:
			dialog.dismiss();
			break;
		}
	}

}

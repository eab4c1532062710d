/*
 * Lets the signed-in user change their first and last name and their icon, then saves both through
 * SKBAccountManager.uploadIcon. onCreate fills the name fields from the config and shows any icon
 * bytes passed in the userIcon extra. Choosing a picture goes through the system picker;
 * onActivityResult resolves the picked image to a file path, decodes it into imageBitMap and shows
 * it. Save runs the EditAccount task with the trimmed names and the current imageBitMap, which is
 * still null if no picture was picked. It returns to AccountsActivity on success and stays on the
 * screen with an error dialog otherwise.
 */
package com.pelvovik.activities.accounts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.pelvovik.R;
import com.pelvovik.activities.EditDeviceActivity;
import com.pelvovik.activities.PelvoVikActivity;

/**
 * Allows the user to change their first and last name and icon.
 */
public class EditAccountActivity extends PelvoVikActivity {

	/**
	 * Request code passed to startActivityForResult and checked again in onActivityResult.
	 */
	private static final int RESULT_LOAD_IMAGE = 1;
	EditText firstName;
	EditText lastName;
	ImageView editIcon;
	/**
	 * Set only by a successful pick in onActivityResult; the upload reads it on the background
	 * thread.
	 */
	Bitmap imageBitMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/edit.account", "Edit Account");

		super.setNavBar("Edit Account", "Cancel", "Save", NavBar.NAVBAR_TEXT_ONLY);
		setContentView(R.layout.edit_info);

		firstName = (EditText) findViewById(R.id.editFirstName);
		lastName = (EditText) findViewById(R.id.editLastName);
		editIcon = (ImageView) findViewById(R.id.editIcon);
		firstName.setText(getIDCConfig().getFirstName());
		lastName.setText(getIDCConfig().getLastName());

		// The caller sends the current icon as encoded image bytes; without the extra the layout's
		// default image stays.
		byte[] icon = getIntent().getByteArrayExtra("userIcon");
		if (icon != null) {
			editIcon.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
		}

		RelativeLayout selectImage = (RelativeLayout) findViewById(R.id.selectImage);
		// Asks for an image with ACTION_PICK, restricted to local content through EXTRA_LOCAL_ONLY
		// and wrapped in a chooser.
		selectImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_PICK);
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_LOAD_IMAGE);
			}
		});

		navbarDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Names are trimmed before the upload, so " Ann " is saved as "Ann"; they arrive
				// in doInBackground as names[0] and names[1].
				new EditAccount().execute(firstName.getText().toString().trim(), lastName.getText().toString().trim());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing result intent is ignored, and the previous icon stays.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
			Cursor cursor = null;
			try {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
				cursor.moveToFirst();
				// The picked URI is turned into a file path through the MediaStore DATA column; a
				// null cursor or a missing column throws and is handled by the catch below.
				String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				cursor.close();
				// Decoding is requested at 520 by 520 and the result replaces the icon shown.
				imageBitMap = EditDeviceActivity.decodeSampledBitmapFromPath(picturePath, 520, 520);
				editIcon.setImageBitmap(imageBitMap);
			} catch (Exception e) {
				// Any failure in resolving or decoding is logged, the cursor is closed if it was
				// opened, and a toast is shown; imageBitMap keeps its previous value.
				SKBLogger.d("Image select in EditAccountActivity" + e.toString());
				if (cursor != null) cursor.close();
				Toast.makeText(this, R.string.missing_image_info, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * This AsyncTask saves the name and uploads the icon.
	 */
	private class EditAccount extends AsyncTask<String, Void, Void> {
		/**
		 * Created in onPreExecute on the UI thread and dismissed in onPostExecute.
		 */
		ProgressDialog progressDialog = null;
		int errorCode;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(EditAccountActivity.this);
			progressDialog.setMessage(getText(R.string.updating_info_message).toString());
			progressDialog.setIndeterminate(true);
			// The dialog cannot be cancelled, so the user cannot edit the fields while the upload
			// runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... names) {
			// The credentials and user id come from the config, and the result code is kept for
			// onPostExecute; 0 means success.
			errorCode = SKBAccountManager.getInstance().uploadIcon(EditAccountActivity.this, getIDCConfig().getEmail(),
					getIDCConfig().getPassword(), getIDCConfig().getUserId(), names[0], names[1], imageBitMap);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			progressDialog.dismiss();
			// On success it goes to AccountsActivity and finishes, so Back does not return to this
			// editor.
			if (errorCode == 0) {
				startActivity(new Intent(getApplicationContext(), AccountsActivity.class));
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
				finish();
			} else if (!isFinishing()) {
				new SKBErrorDisplayManager(EditAccountActivity.this).showCustomAlertDialog(errorCode);
			}
		}
	}
}

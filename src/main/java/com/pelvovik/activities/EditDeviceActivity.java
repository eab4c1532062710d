/*
 * Lets the user rename a device and replace its icon, then uploads both. onCreate fills the form
 * from the "deviceTitle", "deviceId" and "deviceIcon" extras and reuses a name-editing layout with
 * its last-name row hidden. Tapping the image area opens an image picker; the picked file is
 * decoded down toward 520x520 and rotated to its EXIF orientation into imageBitMap. Save runs
 * EditDevice in the background with the stored credentials, the id, the current name and
 * imageBitMap. A zero or no-internet result moves on to the dashboard, and any other code shows an
 * error dialog.
 */
package com.pelvovik.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.manager.SKBErrorDisplayManager;
import com.welritra.iDoorCam.utils.SKBConstants;
import com.pelvovik.R;

import java.io.IOException;

/**
 * Allows the user to change the device name and icon.
 */
public class EditDeviceActivity extends PelvoVikActivity {

    EditText deviceName;
    ImageView editIcon;
    TextView name;
    RelativeLayout selectImage;
    /**
     * Request code that links the picker result back to onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    String filePath = null;
    String deviceId = null;
    /**
     * Set only when a new picture is picked; otherwise null is what the upload receives.
     */
    Bitmap imageBitMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/edit.device", "Edit Device");
        ((PelvovikApplication) getApplication()).getTracker().trackEvent("account", "edit", "device-name");

        // set the Navigation bar
        super.setNavBar("Edit Device", "Cancel", "Save", NavBar.NAVBAR_TEXT_ONLY);
        setContentView(R.layout.edit_info);

        deviceName = (EditText) findViewById(R.id.editFirstName);
        editIcon = (ImageView) findViewById(R.id.editIcon);
        // The shared layout has a last-name row and divider line; both are hidden, and the
        // first-name label is changed to a plain name label.
        View v = findViewById(R.id.edit_last_name_line);
        LinearLayout l = (LinearLayout) findViewById(R.id.edit_last_name_holder);
        name = (TextView) findViewById(R.id.editFirsNameLabel);
        name.setText(R.string.name);
        v.setVisibility(View.GONE);
        l.setVisibility(View.GONE);

        // Load the device name, id and icon
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            SKBLogger.d(extras.getString("deviceTitle"));
            deviceName.setText(extras.getString("deviceTitle"));
            // Puts the cursor at the end of the loaded name.
            deviceName.setSelection(deviceName.getText().length());
            deviceId = extras.getString("deviceId");
            // When extras are present the "deviceIcon" byte array has to be present too. Showing
            // the current icon does not set imageBitMap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("deviceIcon"), 0, getIntent().getByteArrayExtra("deviceIcon").length);
            editIcon.setImageBitmap(bitmap);
        }

        selectImage = (RelativeLayout) findViewById(R.id.selectImage);
        selectImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((PelvovikApplication) getApplication()).getTracker().trackEvent("account", "edit", "device-thumbnail");
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), RESULT_LOAD_IMAGE);
            }
        });

        navbarDone.setOnClickListener(new View.OnClickListener() {
            // Reads the name field and imageBitMap at tap time, so any later edits or picks are
            // included.
            public void onClick(View v) {
                // execute the EditDevice AsyncTask
                new EditDevice().execute(getIDCConfig().getEmail(), getIDCConfig().getPassword(),
                        deviceId, deviceName.getText().toString(), imageBitMap);
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, cancelled picks and results with no data are ignored.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Cursor cursor = null;
            try {

                Uri selectedImage = data.getData();
                // The MediaStore DATA column turns the content URI into a file path, which both
                // the decoder and ExifInterface read from.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
                // The return value is not checked; with no row, getString throws and the catch
                // below handles it.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                filePath = picturePath;
                SKBLogger.d("Image Path: "+picturePath);
                ImageView imageView = (ImageView)findViewById(R.id.editIcon);
                imageBitMap=decodeSampledBitmapFromPath(picturePath, 520, 520);
                imageView.setImageBitmap(imageBitMap);
            } catch (Exception e) {
                SKBLogger.d("Image select in EditDeviceActivity"+e.toString());
                if (cursor != null) cursor.close();
                Toast.makeText(this, R.string.missing_image_info, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the size without allocating pixels, then a
     * full decode uses the sample size worked out from that size. The result is then rotated to
     * match its EXIF orientation tag.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path,
                                                     int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // After this decode, options.outWidth and outHeight hold the sampled bitmap's size, which
        // the copy below relies on.
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        Bitmap correctBitmap = bmp;

        try {
            // If the EXIF data can't be read, the IOException is caught and the unrotated bitmap
            // is returned.
            ExifInterface exif = new ExifInterface(path);

            String orientString = exif
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag is treated as normal, giving a rotation of 0.
            int orientation = orientString != null ? Integer
                    .parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            // Only the 90, 180 and 270 tags set an angle; any other tag value leaves the angle at
            // 0.
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotationAngle = 270;

            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle, (float) reqWidth / 2,
                    (float) reqHeight / 2);
            // Copies the whole sampled bitmap through the rotation matrix; with an angle of 0 the
            // matrix leaves the pixels in place.
            correctBitmap = Bitmap.createBitmap(bmp, 0, 0,
                    options.outWidth, options.outHeight, matrix, true);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return correctBitmap;
    }

    /**
     * Returns 1 unless a side exceeds its target; otherwise it divides the shorter side by its
     * target and rounds. For 4000x3000 at 520, width is larger, so 3000/520 ≈ 5.77 rounds to 6;
     * BitmapFactory rounds that down to a power of two, 4, giving about 1000x750. A result of 0 is
     * decoded as 1.
     */
    public static int calculateInSampleSize(
            final BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float) height
                        / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }


    /**
     * This AsyncTask uploads the device name and icon.
     */
    private class EditDevice extends AsyncTask<Object, Void, Void> {
        /**
         * Shown before the upload starts and dismissed after it ends; it can't be cancelled, so
         * the form stays blocked until then.
         */
        ProgressDialog progressDialog = null;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders those two steps.
         */
        int errorCode;
        SKBErrorDisplayManager errorDisplayManager;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(EditDeviceActivity.this);
            progressDialog.setMessage(getText(R.string.updating_info_message).toString());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object... data) {
            SKBLogger.d("username : " + data[0]);
            SKBLogger.d("deviceId : " + data[2]);
            SKBLogger.d("deviceName : " + data[3]);
            SKBLogger.d("bitmap : " + data[4]);
            Context context = EditDeviceActivity.this;
            errorCode = SKBAccountManager.getInstance().uploadIcon(context, (String) data[0], (String) data[1],(String) data[2],
                    (String) data[3],null,(Bitmap)data[4]);
            SKBLogger.d(String.format("####>>>> Change Device Name %d", errorCode));
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (progressDialog != null)
                progressDialog.dismiss();

            // A code of 0 and SKBConstants.NO_INTERNET both take the dashboard branch.
            if (errorCode != 0 && errorCode != SKBConstants.NO_INTERNET) {
                // A dialog needs a live window, so it is skipped if the activity is finishing or
                // has lost its context.
                if (EditDeviceActivity.this.isFinishing() || EditDeviceActivity.this.getBaseContext() == null)
                    return;
                errorDisplayManager = new SKBErrorDisplayManager(EditDeviceActivity.this);
                errorDisplayManager.showCustomAlertDialog(errorCode);
            } else {
                SKBLogger.d("Device info updated successfully");
                Intent dashboardScreen = new Intent(getApplicationContext(),DashBoardActivity.class);
                startActivity(dashboardScreen);
                overridePendingTransition(R.anim.slide_in_up , R.anim.slide_out_up);
            }
        }
    }
}

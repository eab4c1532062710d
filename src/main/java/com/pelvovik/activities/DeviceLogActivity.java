/*
 * Shows the activity history of one device, fetched with the stored account credentials and the
 * "deviceSerial" extra, in a list view or a two-column grid, whichever the layout holds. onCreate
 * registers a log-request listener on a DeviceLogManager before it sends the request. On success
 * it binds one DeviceLogAdapter whose cell taps and download-button taps both go through
 * requestVideoUrl, which resolves a video URL from the item's thumbnail URL. Playback hands that
 * URL to MediaActivity, while downloads go to the shared VideoDownloader, which reports back
 * through videoDidFinishDownloading; the activity clears itself as that listener on back and on
 * destroy.
 */
package com.pelvovik.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.model.DeviceLogManager;
import com.model.DeviceLogManager.OnDeviceLogRequestListener;
import com.model.DeviceLogManager.OnVideoUrlRequestListener;
import com.model.VideoDownloader;
import com.model.VideoDownloader.VideoDownloadListener;
import com.pelvovik.R;
import com.pelvovik.activities.adapters.DeviceLogAdapter;
import com.pelvovik.activities.adapters.DeviceLogAdapter.OnCellTouchedListener;
import com.pelvovik.activities.adapters.DeviceLogAdapter.OnDownloadButtonListener;
import com.pelvovik.activities.adapters.DeviceLogItem;

/**
 * Controls the Device Log.
 * 
 */
public class DeviceLogActivity extends PelvoVikActivity implements VideoDownloadListener {

    /**
     * Built only after a non-empty log arrives, so it stays null until then; updateUserInterface
     * checks for that.
     */
    private DeviceLogAdapter mDeviceLogAdapter = null;

    /**
     * Holds the fetched items; videoDidFinishDownloading reads them again to turn a download key
     * into a row position.
     */
    private DeviceLogManager mDeviceLogManager = null;

    /**
     * Either view may be null, depending on which one the inflated layout contains; both are
     * looked up only in the success callback.
     */
    private ListView mDeviceLogListView = null;

    private GridView mDeviceLogGridView = null;

    /**
     * Read for "deviceSerial" and "device_name"; if the intent carries no extras, no log request
     * is made.
     */
    private Bundle mExtras = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExtras = getIntent().getExtras();
        setNavBar("Activity History", "Back", "", NavBar.NAVBAR_WITH_ICON_RIGHT);
        navbarDone.setVisibility(View.INVISIBLE);
        setContentView(R.layout.device_log);

        mDeviceLogManager = new DeviceLogManager(getApplicationContext());
        // The listener is registered before the request below is sent, so it is in place when the
        // result arrives.
        mDeviceLogManager.setOnDeviceLogRequestListener(new OnDeviceLogRequestListener() {

            @Override
                public void onDeviceLogRequestSuccess() {
                    // An empty log goes to the error dialog, whose Close button leaves the screen,
                    // so no adapter is built.
                    if (mDeviceLogManager.getDeviceLogItems().length == 0) {
                        showErrorDialog(getString(R.string.device_log_empty));
                    } else {
                        // Looked up here rather than earlier; a layout may hold only one of the
                        // two, so each is null-checked before use.
                        mDeviceLogListView = (ListView) findViewById(R.id.device_log_list_view);
                        mDeviceLogGridView =  (GridView) findViewById(R.id.device_log_grid_view);
                        // One adapter serves both views, so a tap in either view reaches the same
                        // two listeners set below.
                        mDeviceLogAdapter = new DeviceLogAdapter(getApplicationContext(), mDeviceLogManager.getDeviceLogItems());
                        mDeviceLogAdapter.setOnCellTouchedListener(new OnCellTouchedListener() {

                            @Override
                            public void onCellTouched(DeviceLogItem deviceLogItem) {
                                showVideo(deviceLogItem);
                            }
                        });

                        mDeviceLogAdapter.setOnDownloadButtonListener(new OnDownloadButtonListener() {

                            @Override
                            public void onDownloadButtonTouched(DeviceLogItem deviceLogItem) {
                                downloadVideo(deviceLogItem);
                            }
                        });
                        if(mDeviceLogListView != null) {
                            mDeviceLogListView.setAdapter(mDeviceLogAdapter);
                        }
                        if(mDeviceLogGridView != null) {
                            mDeviceLogGridView.setNumColumns(2);
                            mDeviceLogGridView.setAdapter(mDeviceLogAdapter);
                        }
                        // Redraws whichever views were bound to the new adapter.
                        mDeviceLogAdapter.notifyDataSetChanged();
                    }
                }

            @Override
                public void onDeviceLogRequestFail() {
                    showErrorDialog(getString(R.string.device_log_error));
                }
        });

        // Without extras no request is sent and the screen stays blank.
        if (mExtras != null) {
            mDeviceLogManager.getDeviceLogWithUserPasswordAndDevice(getIDCConfig().getEmail(),
                    getIDCConfig().getPassword(), mExtras.getString("deviceSerial"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows each time the activity comes back to the foreground; before the log has
        // loaded the adapter is null and nothing happens.
        updateUserInterface();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // VideoDownloader comes from getInstance, so it outlives this activity; clearing its
        // listener stops it from calling back into a screen that is closing.
        VideoDownloader.getInstance(this).setVideoDownloadListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VideoDownloader.getInstance(this).setVideoDownloadListener(null);
    }

    /**
     * Requests the video URL and launches the MediaActivity with the
     * corresponding video.
     * 
     * @param deviceLogItem
     *            the deviceLogItem associated with the video to be played.
     */
    private void showVideo(final DeviceLogItem deviceLogItem) {
        // The URL is stored on the item before the player starts, because startMediaActivity reads
        // it back from the item.
        OnVideoUrlRequestListener onVideoUrlRequestListener = new OnVideoUrlRequestListener() {

            @Override
            public void onVideoUrlRequestSuccess(String url) {
                deviceLogItem.setVideoUrl(url);
                startMediaActivity(deviceLogItem);
            }

            @Override
            public void onVideoUrlRequestFail() {
                if (DeviceLogActivity.this != null) {
                    String message = getString(R.string.video_error_message);
                    showErrorDialog(message);
                }
            }
        };

        requestVideoUrl(deviceLogItem, onVideoUrlRequestListener);
    }

    /**
     * Downloads the video associated with the passed in DeviceLogItem.
     * 
     * @param deviceLogItem
     *            item associated with the video to be downloaded
     */
    private void downloadVideo(final DeviceLogItem deviceLogItem) {

        // On success the URL is stored on the item and read back for the downloader; the item
        // identifier is the download key that videoDidFinishDownloading later matches to find the
        // row.
        OnVideoUrlRequestListener onVideoUrlRequestListener = new OnVideoUrlRequestListener() {

            @Override
            public void onVideoUrlRequestSuccess(String url) {
                deviceLogItem.setVideoUrl(url);
                VideoDownloader videoDownloader = VideoDownloader.getInstance(DeviceLogActivity.this);
                videoDownloader.downloadVideo(deviceLogItem.getVideoUrl(), deviceLogItem.getIdentifier(), DeviceLogActivity.this);
            }

            @Override
            public void onVideoUrlRequestFail() {
                if (DeviceLogActivity.this != null) {
                    String message = getString(R.string.video_error_message);
                    showErrorDialog(message);
                }
            }
        };

        requestVideoUrl(deviceLogItem, onVideoUrlRequestListener);
    }

    /**
     * Displays an error message to the user.
     * 
     * @param message
     *            error message to be displayed to the user
     */
    private void showErrorDialog(String message) {
        if (DeviceLogActivity.this != null) {
            // The dialog is titled with the "device_name" extra and can't be cancelled, so Close
            // is the only way out, and Close calls onBackPressed, which leaves the screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(mExtras.getString("device_name")).setMessage(message).setCancelable(false)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            onBackPressed();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Displays a message to the user.
     * 
     * @param message
     *            message to be displayed to the user
     */
    private void showMessageDialog(String message) {
        if (DeviceLogActivity.this != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Unlike showErrorDialog, Close here only dismisses the dialog, so the user stays on
            // the log.
            builder.setTitle(mExtras.getString("device_name")).setMessage(message).setCancelable(false)
                    .setNegativeButton("Close", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Launches the MediaActivity using the passed in DeviceLogItem as
     * parameters.
     * 
     * @param deviceLogItem
     *            device item containing information relevant to the video being
     *            played
     */
    private void startMediaActivity(DeviceLogItem deviceLogItem) {
        Intent mediaIntent = new Intent(this, MediaActivity.class);
        // MediaActivity gets the resolved URL under "video_key" and the device name under
        // "device_name".
        mediaIntent.putExtra("video_key", deviceLogItem.getVideoUrl());
        mediaIntent.putExtra("device_name", mExtras.getString("device_name"));
        startActivity(mediaIntent);
    }

    /**
     * Requests a fully qualified URL for the video associated with the passed
     * in deviceLogItem.
     * 
     * @param item
     *            DeviceLogItem whose thumbnail URL identifies the associated
     *            video
     * @param deviceRequestUrlListener
     *            OnVideoUrlRequestListener to receive event callbacks when the
     *            video url request succeeds or fails
     */
    private void requestVideoUrl(DeviceLogItem item, OnVideoUrlRequestListener deviceRequestUrlListener) {
        // A new manager is made for each request and given its own listener, so a play request and
        // a download request each report to their own callback, and the log listener on
        // mDeviceLogManager is left unchanged.
        DeviceLogManager deviceLogManager = new DeviceLogManager(this);
        deviceLogManager.setOnVideoUrlRequestListener(deviceRequestUrlListener);
        // The item's thumbnail URL is what identifies its video to the URL request.
        deviceLogManager.requestVideoUrl(getIDCConfig().getEmail(), getIDCConfig().getPassword(),
                item.getThumbnailUrl());
    }

    /**
     * Callback that is received after the download of a video is completed.
     */
    @Override
    public void videoDidFinishDownloading(String downloadKey) {
        // Stays 0 if no identifier matches the key, so an unmatched key updates whatever row is at
        // position 0.
        int position = 0;
        if (mDeviceLogManager.getDeviceLogItems() != null) {
            for (int i = 0; i < mDeviceLogManager.getDeviceLogItems().length; i++) {
                DeviceLogItem item = (DeviceLogItem) mDeviceLogManager.getDeviceLogItems()[i];
                // Matches the identifier that downloadVideo passed to the downloader as its key.
                if (item.getIdentifier().equals(downloadKey)) {
                    position = i;
                    break;
                }
            }
            // Uses the list view when the layout has one, and the grid otherwise.
            AbsListView deviceLogView = mDeviceLogListView != null ? mDeviceLogListView : mDeviceLogGridView;
            // getChildAt counts only the rows on screen, so the adapter position is shifted by the
            // first visible one: item 7 with row 5 first on screen is child 2. A row scrolled out
            // of view gives null.
            View downloadedItemView = deviceLogView.getChildAt(position - deviceLogView.getFirstVisiblePosition());
            if (downloadedItemView != null) {
                downloadedItemView.findViewById(R.id.download_progress_bar).setVisibility(View.GONE);
                downloadedItemView.findViewById(R.id.download_video_button).setVisibility(View.VISIBLE);
                // The success message appears only when the finished row is on screen.
                showMessageDialog(getString(R.string.successful_video_download));
            }
        }
    }
    
    /**
     * Updates the user interface.
     */
    private void updateUserInterface() {
        // Null until a non-empty log has loaded.
        if (mDeviceLogAdapter != null) {
            mDeviceLogAdapter.notifyDataSetChanged();
        }
    }
}

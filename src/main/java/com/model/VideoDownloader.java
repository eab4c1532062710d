/*
 * Downloads videos through the Android system DownloadManager and reports, by a caller-supplied
 * key, which ones finished successfully. A single shared instance owns a map from each enqueued
 * request ID to its key. downloadVideo adds an entry and the completion receiver removes it, so
 * isDownloading reflects the entries still pending. Each call to downloadVideo also replaces the
 * one listener that the receiver notifies.
 */
package com.model;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.util.HashMap;
import java.util.UUID;

public class VideoDownloader {

    /**
     * Holds the application context rather than the passed one, so the long-lived shared instance
     * keeps no reference to a shorter-lived Activity.
     */
    private Context mApplicationContext;

    private DownloadManager mDownloadManager;

    private BroadcastReceiver mDownloadBroadcastReceiver;

    /**
     * Maps a DownloadManager request ID to the caller's key. One key can appear under several IDs
     * if the same key is downloaded twice.
     */
    private HashMap<Long, String> mRequestIdToDownloadKeyMap;

    private VideoDownloadListener mVideoDownloadListener;

    public void setVideoDownloadListener(VideoDownloadListener videoDownloadListener) {
        mVideoDownloadListener = videoDownloadListener;
    }

    private VideoDownloader(Context context) {
        this.mApplicationContext = context.getApplicationContext();
        this.mRequestIdToDownloadKeyMap = new HashMap<>();
        initDownloadManager();
        initBroadcastReceiver();
    }

    private void initDownloadManager() {
        mDownloadManager = (DownloadManager) mApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void initBroadcastReceiver() {
        if (mDownloadBroadcastReceiver == null) {
            mDownloadBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        long requestId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        // The entry is removed before the status is checked, so a failed download
                        // also stops counting as pending but never reaches the listener. An ID
                        // that this instance did not enqueue gives a null key.
                        String dropBoxImageKey = mRequestIdToDownloadKeyMap.remove(requestId);
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(requestId);
                        Cursor c = mDownloadManager.query(query);
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // Only STATUS_SUCCESSFUL notifies the listener. For example, request
                            // 42 mapped to key k1 calls videoDidFinishDownloading(k1) once.
                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                if (mVideoDownloadListener != null) {
                                    mVideoDownloadListener.videoDidFinishDownloading(dropBoxImageKey);
                                }
                            }
                        }
                        c.close();
                    }
                }
            };
            mApplicationContext.registerReceiver(mDownloadBroadcastReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    private static volatile VideoDownloader sSharedInstance;

    /**
     * Uses double-checked locking: the volatile field lets the unsynchronized first check see a
     * fully built instance. The context passed on any later call is ignored.
     */
    public static VideoDownloader getInstance(Context context) {
        if (sSharedInstance == null) {
            synchronized (VideoDownloader.class) {
                if (sSharedInstance == null) {
                    sSharedInstance = new VideoDownloader(context);
                }
            }
        }
        return sSharedInstance;
    }

    public void downloadVideo(String url, String dropBoxImageKey, VideoDownloadListener videoDownloadListener) {
        mVideoDownloadListener = videoDownloadListener;
        Uri uri = Uri.parse(url);

        // A random UUID name keeps concurrent downloads from colliding in the shared public Movies
        // folder.
        String randomVideoFileName = String.format("%s.mp4", UUID.randomUUID().toString());

        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, randomVideoFileName);

        long reference = mDownloadManager.enqueue(request);

        mRequestIdToDownloadKeyMap.put(reference, dropBoxImageKey);
    }

    public interface VideoDownloadListener {

        void videoDidFinishDownloading(String dropBoxImageKey);
    }

    /**
     * Stays true until every request enqueued under this key has completed, whether successfully
     * or not.
     */
    public boolean isDownloading(String key) {
        return mRequestIdToDownloadKeyMap.containsValue(key);
    }
}

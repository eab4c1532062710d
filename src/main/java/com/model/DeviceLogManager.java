/*
 * Fetches a device's media log and per-clip video URLs from a server with form-encoded POST
 * requests, and reports outcomes through two listener interfaces. A log request sets a callback on
 * the SKBHttpManager and posts credentials plus the device id. On a JSON object response,
 * DeviceLogTask parses the "media" array in the background into DeviceLogItem objects kept in
 * mDeviceLogItems, then signals success on the main thread. Callers then read the results with
 * getDeviceLogItems. A video request turns a thumbnail path into a media key and hands back the
 * server's "url" field.
 */
package com.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.utils.SKBConstants;
import com.welritra.iDoorCam.manager.SKBHttpManager;
import com.pelvovik.activities.adapters.DeviceLogItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLogManager {

    private Context mContext;

    private ArrayList<DeviceLogItem> mDeviceLogItems;

    public DeviceLogManager(Context context) {
        mContext = context;
    }

    //region Getters/Setters
    public Object[] getDeviceLogItems() {
        // Call only after onDeviceLogRequestSuccess with a non-null response: DeviceLogTask is the
        // only place the list is created, so before that this is null.
        return mDeviceLogItems.toArray();
    }

    public void setOnVideoUrlRequestListener(OnVideoUrlRequestListener onVideoUrlRequestListener) {
        mOnVideoUrlRequestListener = onVideoUrlRequestListener;
    }

    public void setOnDeviceLogRequestListener(OnDeviceLogRequestListener onDeviceLogRequestListener) {
        mOnDeviceLogRequestListener = onDeviceLogRequestListener;
    }

    /**
     * Either listener may be left null; every callback checks before calling it.
     */
    private OnVideoUrlRequestListener mOnVideoUrlRequestListener;
    private OnDeviceLogRequestListener mOnDeviceLogRequestListener;

    //endregion

    public void getDeviceLogWithUserPasswordAndDevice(String userName, String password, String deviceId) {
        // The listener is set before post so that this request's response reaches the callback
        // below.
        SKBHttpManager httpManager = SKBHttpManager.getInstance(mContext);
        httpManager.setOnRequestListener(new SKBHttpManager.OnRequestListener() {

            @Override
            public void onRequestSuccess(JSONObject responseObject) {
                // On Honeycomb and later, executeOnExecutor with the thread pool runs the parse in
                // parallel instead of on the default serial executor; older versions only have
                // execute.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    new DeviceLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseObject);
                }
                else
                {
                    new DeviceLogTask().execute(responseObject);
                }
            }

            @Override
            public void onRequestSuccess(JSONArray responseObject) {
                //void
            }

            @Override
            public void onRequestFail(Error error) {
                if(mOnDeviceLogRequestListener != null)
                {
                    mOnDeviceLogRequestListener.onDeviceLogRequestFail();
                }
            }
        });

        String url = SKBConfig.serverUrl.concat("getDeviceMedia");

        // Uri.encode percent-encodes each value, so an & or = inside the password cannot split the
        // form body into extra fields.
        String postData = String.format("password=%s&userName=%s&idcNumber=%s",
                Uri.encode(password), Uri.encode(userName), Uri.encode(deviceId));

        httpManager.post(postData, url);
    }
    public void requestVideoUrl(final String userName, final String password, final String dropboxImageUrl) {

        SKBHttpManager httpManager = SKBHttpManager.getInstance(mContext);
        httpManager.setOnRequestListener(new SKBHttpManager.OnRequestListener() {

            @Override
            public void onRequestSuccess(JSONObject responseObject) {
                try {
                    // A response that is the JSON null sentinel is ignored and triggers neither
                    // listener method.
                    if (responseObject != JSONObject.NULL) {
                        if (mOnVideoUrlRequestListener != null) {
                            // A missing "url" makes getString throw; the catch then routes that
                            // through onRequestFail, so the caller receives onVideoUrlRequestFail.
                            mOnVideoUrlRequestListener.onVideoUrlRequestSuccess(responseObject.getString("url"));
                        }
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    onRequestFail(new Error(jsonException));
                }
            }

            @Override
            public void onRequestSuccess(JSONArray responseObject) {
                //void
            }

            @Override
            public void onRequestFail(Error error) {
                if (mOnVideoUrlRequestListener != null) {
                    mOnVideoUrlRequestListener.onVideoUrlRequestFail();
                }
            }
        });

        // The base URL prefix is removed and the extension swapped, so base + "cam/a.jpg" becomes
        // "cam/a.mp4"; replace changes every ".jpg" occurrence, not just the suffix.
        String strippedKey = dropboxImageUrl.replace(SKBConstants.MEDIA_BASE_URL, "");
        strippedKey = strippedKey.replace(".jpg", ".mp4");

        String url = SKBConfig.serverUrl.concat("getMediaUrl");

        String postData = String.format("password=%s&userName=%s&mediaPath=%s",
                Uri.encode(password), Uri.encode(userName), Uri.encode(strippedKey));

        httpManager.post(postData, url);
    }


    //region request listeners
    public interface OnVideoUrlRequestListener {
        void onVideoUrlRequestSuccess(String url);

        void onVideoUrlRequestFail();
    }

    public interface OnDeviceLogRequestListener {
        /**
         * No data is passed; the parsed items are read through getDeviceLogItems.
         */
        void onDeviceLogRequestSuccess();

        void onDeviceLogRequestFail();
    }
    //endregion

    private class DeviceLogTask extends AsyncTask<JSONObject, Void, String> {

        /**
         * As an inner class, the task writes the outer mDeviceLogItems from its background thread,
         * and only params[0] is read.
         */
        @Override
        protected String doInBackground(JSONObject... params) {
            JSONObject devicesLog = params[0];

            if (devicesLog != null && devicesLog != JSONObject.NULL) {
                JSONArray devicesLogArray = null;

                try {
                    // A missing or non-array "media" field is logged and leaves the array null,
                    // which yields an empty list.
                    devicesLogArray = devicesLog.getJSONArray("media");
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

                // Each run replaces the previous list rather than appending to it.
                mDeviceLogItems = new ArrayList<DeviceLogItem>();

                if (devicesLogArray != null && devicesLogArray.length() > 0) {
                    for (int i = 0; i < devicesLogArray.length(); i++) {
                        DeviceLogItem deviceLogItem = new DeviceLogItem();

                        try {
                            JSONObject currentLog = devicesLogArray.getJSONObject(i);

                            if (currentLog != null) {
                                if (currentLog.has("createdAt")) {
                                    if (!currentLog.isNull("createdAt")) {
                                        // The pattern needs milliseconds and a literal Z, read as
                                        // UTC; a timestamp such as one without the ".SSS" part
                                        // throws ParseException.
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                        TimeZone tz = TimeZone.getTimeZone("UTC");
                                        formatter.setTimeZone(tz);
                                        Date parsedDate = formatter.parse(currentLog.getString("createdAt"));
                                        deviceLogItem.setCreationDate(parsedDate);
                                    }
                                }

                                // Every field is optional: both has and isNull are checked, so an
                                // absent key or a JSON null leaves that property unset.
                                if (currentLog.has("updatedAt")) {
                                    if (!currentLog.isNull("updatedAt")) {
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                        TimeZone tz = TimeZone.getTimeZone("UTC");
                                        formatter.setTimeZone(tz);
                                        Date parsedDate = formatter.parse(currentLog.getString("updatedAt"));
                                        deviceLogItem.setUpdateDate(parsedDate);
                                    }
                                }

                                if (currentLog.has("MediaId")) {
                                    if (!currentLog.isNull("MediaId")) {
                                        deviceLogItem.setIdentifier(currentLog.getString("MediaId"));
                                    }
                                }

                                if (currentLog.has("path")) {
                                    if (!currentLog.isNull("path")) {
                                        deviceLogItem.setThumbnailUrl((currentLog.getString("path")));
                                    }
                                }

                                if (currentLog.has("comment")) {
                                    if (!currentLog.isNull("comment")) {
                                        deviceLogItem.setComment((currentLog.getString("comment")));
                                    }
                                }

                                // An entry is added only if all its fields parse; a JSONException
                                // or ParseException skips that whole entry while the loop goes on.
                                mDeviceLogItems.add(deviceLogItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException parseException) {
                            parseException.printStackTrace();
                        }
                    }
                }
            }
            // The result string is unused; onPostExecute only signals completion.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Success fires even for a null response or an empty media array, so the list the
            // listener reads may be empty or null.
            if (mOnDeviceLogRequestListener != null) {
                mOnDeviceLogRequestListener.onDeviceLogRequestSuccess();
            }
        }
    }


}

/*
 * Lists the users from the stored configuration, each with a checkbox that is ticked when the user
 * appears in the active-users list passed in the intent extras. Ticking or clearing a box at once
 * starts a background task that sets or removes that user's watcher association for the device
 * named in the extras. Both deviceId and activeUsersList are read in onCreate before the adapter
 * is built, because isActiveUser and the checkbox tasks depend on them. The Save button shows a
 * progress dialog and then returns to the dashboard.
 */
package com.pelvovik.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.pelvovik.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveUsersActivity extends UsersActivity {
    // List row and extra keys
    static final String KEY_TYPE = "type";
    static final String KEY_TITLE = "title";
    static final String KEY_ISCHECKED = "isChecked";
    static final String KEY_WUSERID = "wUserId";
    static final String KEY_DEVICEID = "deviceId";

    ActiveUsersAdapter activeUsersAdapter;

    JSONArray users = null;
    JSONArray activeUsersList = new JSONArray();
    ArrayList<String> usersList = new ArrayList<String>();

    Bundle extras;

    String deviceId = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GA
        ((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/active.users", "Active Users");

        // set navigation bar labels
        super.setNavBar("Active Users", "Back", "Save", PelvoVikActivity.NavBar.NAVBAR_TEXT_ONLY);

        setContentView(R.layout.about);

        ArrayList<HashMap<String, Object>> devicesMenuList = new ArrayList<HashMap<String, Object>>();

        extras = getIntent().getExtras();

        // Pickup the Device we want to view
        if (extras != null) {
            // deviceId stays null when the activity is started without extras, and that null is
            // then passed to every set or remove call.
            deviceId = extras.getString(KEY_DEVICEID);

            try {
                // A missing extra parses as an empty array; a parse failure leaves the empty array
                // from the field initializer, so no user starts ticked.
                activeUsersList = new JSONArray(extras.getString("activeUsersList", "[]"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // If the stored users string fails to parse, control jumps to the catch block, which
            // shows a single "No users found" row.
            users = new JSONArray(getIDCConfig().getUsers());

            if (users != null && users.length() > 0) {
                SKBLogger.d(users.toString());
                for (int i = 0; i < users.length(); i++) {
                    // creating new HashMap
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    JSONObject user = users.getJSONObject(i);

                    // adding each user to HashMap key => value
                    map.put(KEY_TITLE, user.optString("FirstName") + " " + user.optString("LastName"));
                    // get throws when WatcherUserId is absent, sending control to the catch block,
                    // which appends the placeholder row after any rows already added.
                    map.put(KEY_WUSERID, user.get("WatcherUserId"));
                    map.put(KEY_ISCHECKED, isActiveUser(user));
                    // Type 1 makes the adapter inflate the checkbox row layout.
                    map.put(KEY_TYPE, 1);

                    // adding HashList to ArrayList
                    devicesMenuList.add(map);
                }
            } else {
                SKBLogger.d("No user");
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_TITLE, "No users found");
                // Type 2 makes the adapter inflate the text-only row layout.
                map.put(KEY_TYPE, 2);
                devicesMenuList.add(map);
            }

            deviceUsers = (ListView) findViewById(R.id.list);

            activeUsersAdapter = new ActiveUsersAdapter(this, devicesMenuList);

            deviceUsers.setAdapter(activeUsersAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
            SKBLogger.d("No user");
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put(KEY_TITLE, "No users found");
            map.put(KEY_TYPE, 2);
            devicesMenuList.add(map);

            deviceUsers = (ListView) findViewById(R.id.list);

            activeUsersAdapter = new ActiveUsersAdapter(this, devicesMenuList);

            deviceUsers.setAdapter(activeUsersAdapter);
        }


        navbarDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SaveInfo().execute();
            }
        });
    }

    /**
     * Scans the active list linearly and compares UserId to the user's WatcherUserId with equals,
     * so both must have the same Java type; for example Integer 5 does not match String "5". An
     * entry that is not an object or lacks UserId throws, is logged, and is skipped.
     */
    private boolean isActiveUser(JSONObject user) {
        boolean isActive = false;
        for (int i = 0; i < activeUsersList.length(); i++) {
            try {
                if (activeUsersList.getJSONObject(i).get("UserId").equals(user.get("WatcherUserId"))) {
                    isActive = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isActive;
    }

    private class SaveInfo extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ActiveUsersActivity.this);
            progressDialog.setMessage(getText(R.string.updating_info_message).toString());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Void doInBackground(String... data) {
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            progressDialog.dismiss();

            // Send back to the dashboard
            Intent dashboardScreen = new Intent(getApplicationContext(), DashBoardActivity.class);
            startActivity(dashboardScreen);
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        }
    }

    /**
     * The argument order is fixed: data[0] non-null means set and null means remove, data[1] is
     * the email, data[2] the password, and data[3] the watcher user id; the device comes from the
     * deviceId field.
     */
    private class SetActiveUser extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... data) {
            SKBLogger.d("set : " + data[0]);
            SKBLogger.d("username : " + data[1]);
            SKBLogger.d("wUserId : " + data[3]);
            if (data[0] != null) {
                SKBAccountManager.getInstance().setWatcherDevice(ActiveUsersActivity.this, data[1], data[2], data[3],
                        deviceId);
            } else {
                SKBAccountManager.getInstance().removeWatcherDevice(ActiveUsersActivity.this, data[1], data[2],
                        data[3], deviceId);
            }
            return null;
        }
    }


    private class ActiveUsersAdapter extends BaseAdapter {

        protected ArrayList<HashMap<String, Object>> data;

        protected LayoutInflater inflater = null;
        protected int viewTypeCount = 1;

        public ActiveUsersAdapter(Activity a, ArrayList<HashMap<String, Object>> d) {
            data = d;
            inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return viewTypeCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The cast needs every row to carry KEY_TYPE; both row builders in onCreate always set
            // it.
            return (Integer) this.data.get(position).get(KEY_TYPE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = null; // rows are bound only as they are inflated, so a recycled row is not reused

            HashMap<String, Object> listRow = data.get(position);

            if (vi == null) {

                // Now according to the type of the view, inflate the
                // corresponding layout
                switch (getItemViewType(position)) {
                    default: // normal list entry
                        vi = inflater.inflate(R.layout.list_row, null);
                        vi.setTag(R.string.id, listRow.get("id"));
                        vi.setTag(R.string.title, listRow.get(KEY_TITLE));
                        break;

                    case 1: // list entry with checkbox
                        vi = inflater.inflate(R.layout.list_row_with_checkbox, null);

                        final CheckBox cb = (CheckBox) vi.findViewById(R.id.checkbox);
                        final TextView textview = (TextView) vi.findViewById(R.id.title);

                        final String wUserId = (String) listRow.get(KEY_WUSERID);
                        // The initial state is applied before the listener is attached, so
                        // restoring it does not start a set or remove request.
                        cb.setChecked((Boolean) listRow.get(KEY_ISCHECKED));

                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The row map holds the checkbox state, because rows are rebuilt
                                // from it each time they are shown.
                                listRow.put(KEY_ISCHECKED, isChecked);
                                if (isChecked) {
                                    SKBLogger.d("isChecked");
                                    // "Set" only needs to be non-null; SetActiveUser checks
                                    // data[0] for null to choose between setting and removing.
                                    new SetActiveUser().execute("Set", getIDCConfig().getEmail(),
                                            getIDCConfig().getPassword(), wUserId);
                                } else {
                                    SKBLogger.d("isNotChecked");
                                    new SetActiveUser().execute(null, getIDCConfig().getEmail(),
                                            getIDCConfig().getPassword(), wUserId);
                                }
                            }
                        });
                        break;

                    case 2: // text-only entry
                        vi = inflater.inflate(R.layout.list_row_text_only, null);
                        break;
                }

                // All three row layouts must contain an R.id.title view, or this lookup returns
                // null.
                TextView title = (TextView) vi.findViewById(R.id.title); // title
                title.setText((String) listRow.get(KEY_TITLE));

            }

            return vi;
        }
    }
}

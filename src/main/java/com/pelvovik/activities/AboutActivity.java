/*
 * Shows a fixed three-row About menu in a list and routes each tap by row position: the first two
 * rows open a web page with an ACTION_VIEW intent, and the last row starts the account-creation
 * screen. Before building the list it reports the screen view to the application's tracker, sets
 * the navigation bar, and hides the users panel of the shared about layout.
 */
package com.pelvovik.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.PelvovikApplication;
import com.welritra.iDoorCam.utils.LazyAdapter;
import com.pelvovik.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AboutActivity extends PelvoVikActivity {
    // Menu row keys
    static final String KEY_TYPE = "type";
    static final String KEY_TITLE = "title";

    /**
     * These values double as list positions, because the click handler switches on the tapped
     * row's position rather than on the row's stored type.
     */
    static final int LEARN_MORE = 0;
    static final int BUY_AN_IDOORCAM = 1;
    static final int CREATE_ACCOUNT = 2;


    LazyAdapter adapter;

    // UI Elements
    ListView list;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GA
        ((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/about", "About");

        // set navigation bar labels
        super.setNavBar("About", "Back", "", PelvoVikActivity.NavBar.NAVBAR_TEXT_ONLY);

        // The about layout is shared with other screens, so its users_info panel is hidden here to
        // leave only the menu list.
        setContentView(R.layout.about);
        LinearLayout viewUsers = (LinearLayout)findViewById(R.id.users_info);
        viewUsers.setVisibility(View.GONE);

        // Hashmap for ListView
        ArrayList<HashMap<String, Object>> aboutMenuList = new ArrayList<HashMap<String, Object>>();

        // The order of these titles must match the position constants above, or a tap would open
        // the wrong target.
        String aboutMenu[] = { "Learn More", "Buy a PelvoVik", "Create Account" };

        // looping through all menu entries
        for (int i = 0; i < aboutMenu.length; i++) {
            // creating new HashMap
            HashMap<String, Object> map = new HashMap<String, Object>();

            // adding each entry to HashMap key => value
            map.put(KEY_TITLE, aboutMenu[i]);
            // Every row stores type 0 here; dispatch does not read this key, so it has no effect
            // on which target opens.
            map.put(KEY_TYPE, LEARN_MORE);

            // adding HashList to ArrayList
            aboutMenuList.add(map);
        }

        list = (ListView) findViewById(R.id.list);

        // Getting adapter (lazy loading of list updates)
        adapter = new LazyAdapter(this, aboutMenuList);

        list.setAdapter(adapter);

        // Click event for single list row
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // On List item click action, start the activity for that row
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is Learn More, 1 is Buy, and 2 falls through to default and opens
                // account creation.
                switch (position) {
                    case LEARN_MORE:
                        Intent learnMoreIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://www.vendor.example/how-it-works/"));
                        startActivity(learnMoreIntent);
                        // Called right after startActivity so the slide animation applies to this
                        // transition.
                        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        break;

                    case BUY_AN_IDOORCAM:
                        Intent buyAnIdoorCamIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://www.vendor.example/product/doorbell-device/"));
                        startActivity(buyAnIdoorCamIntent);
                        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        break;

                    // Any position other than 0 or 1 ends up here; with three rows only position 2
                    // does.
                    default: // Create Account
                        Intent newAccountIntent = new Intent(getApplicationContext(), NewAccountActivity.class);
                        startActivity(newAccountIntent);
                        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                        break;
                }
            }
        });
    }
}

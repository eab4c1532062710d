/*
 * Shows the configure screen that starts device setup, and does not move on until Wi-Fi is
 * connected. The static flag sIsNetworkAlertVisible is shared by onCreate, onResume, checkNetwork
 * and the dialog so that the no-network alert is not raised twice. checkNetwork and onCreateDialog
 * set the flag, and the alert's OK button clears it. When the Next button finds Wi-Fi connected,
 * it passes the current SSID, base SSID, IP address and gateway IP to DeviceNetworkActivity as
 * intent extras.
 */
package com.pelvovik.activities.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.PelvovikApplication;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBSettingsDialogManager;
import com.welritra.iDoorCam.manager.SKBWifiManager;
import com.pelvovik.R;
import com.pelvovik.activities.PelvoVikActivity;

public class AddDeviceActivity extends PelvoVikActivity
{

    /**
     * Static, so its value outlives this activity instance and is seen by any later one.
     */
    public static boolean sIsNetworkAlertVisible = false;

    /**
     * Id handed to showDialog and matched in onCreateDialog to build the no-network alert.
     */
    private static final int NO_NETWORK_DIALOG_ID = 2;
    private SKBWifiManager wifiManager = null;
    public boolean isNetworkConnecting = false;

    private SKBSettingsDialogManager idcSettingsDialogManager = null;
    private AlertDialog alert = null;

    Button next;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ((PelvovikApplication) getApplication()).getTracker().trackScreenView("screen/add.device", "Add Device");

        super.setNavBar("Configure", "Back", "", PelvoVikActivity.NavBar.NAVBAR_TEXT_ONLY);

        setContentView(R.layout.device_configure);

        next = (Button) findViewById(R.id.addcamera_next);
        next.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // checkNetwork calls getWiFiManagerInstance first, so wifiManager is non-null by
                // the time the extras below read it.
                if(checkNetwork("NEXT_BUTTON"))
                {
                    Intent networkSetup = new Intent(getApplicationContext(), DeviceNetworkActivity.class);

                    SKBLogger.d("AddDeviceActivity#onCreate");
                    SKBLogger.d("SSID: " + wifiManager.getCurrentSSID());
                    SKBLogger.d("Base SSID: " + wifiManager.getBaseSSID());
                    SKBLogger.d("IP Add: " + wifiManager.getCurrentIpAddressConnected());
                    SKBLogger.d("Gateway IP: " + wifiManager.getGatewayIpAddress());

                    // Extra keys are plain strings, so the receiving screen has to use the same
                    // spelling.
                    networkSetup.putExtra("SSID", wifiManager.getCurrentSSID());
                    networkSetup.putExtra("BASE_SSID", wifiManager.getBaseSSID());
                    networkSetup.putExtra("IP", wifiManager.getCurrentIpAddressConnected());
                    networkSetup.putExtra("GATEWAY_IP", wifiManager.getGatewayIpAddress());

                    startActivity(networkSetup);
                    overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
                }
            }
        });

        // When either flag is already set, the alert is left to whatever raised it instead of
        // checking again and opening another.
        if(isNetworkConnecting || AddDeviceActivity.sIsNetworkAlertVisible)
        {
            // Do nothing - these states should be handled by the error
            // dialog
        }
        else
        {
            checkNetwork("ONCREATE");
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // onResume runs after onCreate, so a failed check in onCreate has already set the flag to
        // true; this branch is then skipped and the alert is not shown a second time.
        if(!AddDeviceActivity.sIsNetworkAlertVisible)
        {
            if(!isNetworkConnecting)
            {
                if(!getWiFiManagerInstance().isWifiConnected())
                {
                    showDialog(NO_NETWORK_DIALOG_ID);
                }
            }

            AddDeviceActivity.sIsNetworkAlertVisible = false;
        }

    }

    /**
     * Creates the wifi manager lazily on first use and returns the same instance afterwards.
     */
    public SKBWifiManager getWiFiManagerInstance()
    {
        if(wifiManager == null)
        {
            wifiManager = new SKBWifiManager(this);
        }
        return wifiManager;
    }

    /**
     * Returns true when isWifiConnected reports a connection. Otherwise it sets the shared flag,
     * shows the no-network dialog and returns false, which keeps the Next button from starting the
     * next screen.
     */
    private boolean checkNetwork(String source)
    {
        // check wifi networking  enabled
        boolean connected = true;

        if(!getWiFiManagerInstance().isWifiConnected())
        {
            AddDeviceActivity.sIsNetworkAlertVisible = true;
            idcSettingsDialogManager = new SKBSettingsDialogManager(this);
            showDialog(NO_NETWORK_DIALOG_ID);
            SKBLogger.d("Wifi Disabled");
            connected = false;
        }
        return connected;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        try
        {
            // Dismisses an alert still on screen so that only one is shown; exceptions from
            // dismissing are swallowed.
            if(alert != null && alert.isShowing())
            {
                alert.dismiss();
            }
        }
        catch(Exception e)
        {

        }

        switch(id)
        {
            case NO_NETWORK_DIALOG_ID:
            {
                AddDeviceActivity.sIsNetworkAlertVisible = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The later setCancelable(false) overrides the earlier true, so the back key
                // cannot close the alert; only OK does, and OK clears the flag.
                builder.setCancelable(true)
                        .setTitle(getResources().getString(R.string.alert_pelvovik_title))
                        .setMessage(getResources().getString(R.string.alert_no_network_title)).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id)
                            {
                                AddDeviceActivity.sIsNetworkAlertVisible = false;
                            }
                        });

                // The dialog is built and shown here directly, and kept in alert so the next call
                // can dismiss it.
                alert = builder.create();
                alert.show();

                break;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }
}

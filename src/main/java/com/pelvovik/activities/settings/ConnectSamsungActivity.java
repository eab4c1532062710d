/*
 * Drives the phone side of pairing a camera with the home Wi-Fi: it joins the device's own access
 * point, sends it the home network's credentials over UDP, and then returns the phone to the home
 * network. onCreate derives the device network's name and password from the activation code,
 * registers a network-state receiver, starts a watchdog thread and runs fixSSID to find or add the
 * device network and switch to it. Each connectivity change schedules a delayed recheck that
 * either starts connectTask plus doConnect or rejoins the right network. Four shared flags
 * coordinate these threads and callbacks: doTestTimeout, timedOut, doneConfig and isConnected. A
 * device reply, a successful server check or the user leaving ends the flow.
 */
package com.pelvovik.activities.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.welritra.iDoorCam.udpnetworking.UDPSamsungConfig;
import com.pelvovik.R;
import com.pelvovik.activities.PelvoVikActivity;

import java.util.List;
import java.util.Random;

public class ConnectSamsungActivity extends PelvoVikActivity {

	/**
	 * Mirrors the most recent network-state broadcast; the delayed runnables re-read it so that
	 * they act only if the state has not flipped during their delay.
	 */
	private boolean isConnected = false;
    private boolean samsungProd = true;
    /**
     * Set once the device has replied; from then on both delayed runnables in the receiver stop
     * switching networks.
     */
    private boolean doneConfig = false;
    /**
     * Set by the watchdog after 100 seconds; it stops configuration attempts and makes the
     * receiver fall back to defaultId instead of netId.
     */
    private boolean timedOut = false;

    /**
     * netId is the device network's ID and defaultId is the home network's ID; both stay -1 until
     * fixSSID finds or adds them, and every restore step checks defaultId > -1 first.
     */
    private int netId = -1;
    private int defaultId = -1;

    private boolean validNetwork = true;

    private String ipAddress;
	private String gatewayIp;
	private String macAddress;
	private String password;
	private String SSID;
	private String activationCode;
    private String device_id;

    private String pelvovikSSID;
    private String pelvovikPASS;

    /**
     * Cleared by a device reply, by CheckDevice, by the back key or by either dialog's OK button;
     * the watchdog and connectTask check it so that nothing further starts once the flow has
     * ended.
     */
    private boolean doTestTimeout = true;

    /**
     * Sent to the device by doConfig; it stays 2 unless fixSSID finds flags in the stored home
     * configuration that change it.
     */
    private byte enc = 2;
    
    UDPSamsungConfig udpSamsungConfig = null;

    WifiManager wifiManager = null;
    WifiConfiguration activeConfig = null;
    /**
     * Reused by fixSSID to build the device network's configuration when none is stored yet.
     */
    WifiConfiguration conf = new WifiConfiguration();

    IntentFilter intentFilter = new IntentFilter();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setNavBar("Connecting", "Enable Setup", "", NavBar.NAVBAR_TEXT_ONLY);

        navbarBack = (ImageButton)findViewById(R.id.navBarBack);
        // The back arrow is hidden, so the hardware back key (onBackPressed) is the way to leave
        // this screen before a dialog appears.
        navbarBack.setVisibility(View.GONE);

        setContentView(R.layout.device_connect_network);

        // Production mode decides both how the device SSID is cut from the activation code and
        // whether the network is open or uses a pre-shared key.
        samsungProd = SKBConfig.getIDCConfig(getApplicationContext()).getSamsungProductionMode();
        Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "AvenirLTStd-Book.otf");

        TextView descriptionTextView = (TextView) findViewById(R.id.connecting_text_view);
        descriptionTextView.setTypeface(typeFace);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
	  	    ipAddress = extras.getString("IP");
	  	    gatewayIp = extras.getString("GATEWAY_IP");
            // MAC_ADD must be present in the extras, since upper-casing a null string throws; the
            // upper-cased value is what CheckDevice and the UDP config receive.
            macAddress = extras.getString("MAC_ADD").toUpperCase();
	  	    password = extras.getString("PASS");
	  	    SSID = extras.getString("SSID");
            activationCode = extras.getString("ACTIVATION_CODE");

            if (samsungProd) {
                // Takes 11 characters ending 8 before the end; with a 24-character code this is
                // substring(5, 16). The code must be at least 19 characters long or substring
                // throws.
                pelvovikSSID = "pelvovik-" + activationCode.substring(activationCode.length() - 19, activationCode.length() - 8);
                pelvovikPASS = "";
            }
            else {
                // Takes 3 characters ending 8 before the end, so a 24-character code gives
                // substring(13, 16); the password is the last 11 characters, substring(13).
                pelvovikSSID = "pelvovik-" + activationCode.substring(activationCode.length() - 11, activationCode.length() - 8);
                pelvovikPASS = activationCode.substring(activationCode.length() - 11);
            }

            SKBLogger.d("ConnectSamsungActivity#onCreate");
            SKBLogger.d("macAddress: " + macAddress);
            SKBLogger.d("pelvovikSSID: " + pelvovikSSID);
            SKBLogger.d("pelvovikPASS: <hidden>");
            SKBLogger.d("SSID: " + SSID);
            SKBLogger.d("password: <hidden>");

            wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The receiver is registered before fixSSID switches networks, so the connection
            // change that the switch causes is delivered to it.
            registerReceiver(broadcastReceiver, intentFilter);

            // The watchdog starts before the network work so that its 100-second limit covers the
            // whole attempt.
            timeoutCheck();

            new fixSSID().execute("");
        } else {
            SKBLogger.d("extras failed!!!");
        }
    }

    @Override
    public void onBackPressed() {
        // The receiver is unregistered here only when its isOrderedBroadcast() call returns true.
        if (broadcastReceiver.isOrderedBroadcast()) this.unregisterReceiver(broadcastReceiver);
        // Clearing the flag makes the watchdog skip both its failure dialog and its server check
        // after the user has left.
        doTestTimeout = false;

        // Returns the phone to the home network, but only if fixSSID found its stored
        // configuration.
        if (defaultId > -1) {
            wifiManager.disconnect();
            wifiManager.enableNetwork(defaultId, true);
            wifiManager.reconnect();
        }
        super.onBackPressed();
    }

    // After the timeout, show the failure dialog, then ask the server whether the device connected anyway
    private void timeoutCheck() {

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // First stage: 100 seconds for the device to reply. A reply clears
                    // doTestTimeout, so neither later step runs.
                    Thread.sleep(100000);

                    if (doTestTimeout) {
                        timedOut = true;
                        // AsyncTask is used so that the dialog is built in onPostExecute on the
                        // main thread rather than on this worker thread.
                        new updateUserInterfaceAfterFailure().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }

                    // Second stage: 10 more seconds, which gives the phone time to get back onto
                    // the home network before the server is asked.
                    Thread.sleep(10000);

                    // Rechecked because the user may have pressed back or confirmed the dialog
                    // during the 10-second wait.
                    if (doTestTimeout) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new CheckDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    getIDCConfig().getEmail(), getIDCConfig().getPassword(), macAddress);
                        } else {
                            new CheckDevice().execute(getIDCConfig().getEmail(), getIDCConfig().getPassword(), macAddress);
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        });

        mThread.start();
    }

    /**
     * Completes the flow: it closes the UDP configuration channel, stops listening for network
     * changes and opens SetupCompleteActivity with the home SSID and MAC. It is reached after a
     * device reply or after a successful server check.
     */
    private void finishAndContinue() {

        if (udpSamsungConfig != null) udpSamsungConfig.close();

        SKBLogger.d("finished and continued.........");
        // This unregisters without a guard, so it must run at most once per registration.
        unregisterReceiver(broadcastReceiver);
        Intent completeSetup = new Intent(getApplicationContext(), SetupCompleteActivity.class);
        if (SSID != null) completeSetup.putExtra("SSID", SSID);
        if (macAddress != null) completeSetup.putExtra("MAC_ADD", macAddress);
        startActivity(completeSetup);

        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    }

    /**
     * Waits on a worker thread for connectTask to create udpSamsungConfig, then sends it the home
     * SSID, password and enc value once.
     */
    private void doConnect() {

        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {

                int times = 20;

                // times is set to -1 after a send to leave the loop; it is decremented only when a
                // sleep is interrupted, so while udpSamsungConfig stays null the loop polls every
                // 6 seconds.
                while (times > 0) {

                    try {
                        Thread.sleep(2000);

                        if (udpSamsungConfig != null) {
                            udpSamsungConfig.doConfig(SSID, password, enc);
                            times = -1;
                        } else {
                            SKBLogger.d("doConfig failed!!!!!");
                        }

                         // The pause after a send runs before the loop condition is rechecked, so
                         // the thread ends about 6 seconds after it starts sending.
                         Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        times--;
                    }
                }
            }
        });

        mThread.start();
    }

    /**
     * Logs every security setting of one stored network configuration.
     */
    void readWepConfig(int networkId) {

        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> item = wifi.getConfiguredNetworks();
        int listSize = item.size();
        Log.d("WifiPreference", "NO OF CONFIG " + listSize);

        // networkId is used as a position in the configured-networks list, not matched against
        // each entry's networkId field.
        WifiConfiguration retrievedConfig = item.get(networkId);

        Log.d("WifiPreference", "SSID" + retrievedConfig.SSID);
        Log.d("WifiPreference", "PASSWORD" + retrievedConfig.preSharedKey);
        Log.d("WifiPreference", "ALLOWED ALGORITHMS");
        Log.d("WifiPreference", "LEAP" + retrievedConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.LEAP));
        Log.d("WifiPreference", "OPEN" + retrievedConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN));
        Log.d("WifiPreference", "SHARED" + retrievedConfig.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));

        Log.d("WifiPreference", "GROUP CIPHERS");
        Log.d("WifiPreference", "CCMP" + retrievedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP));
        Log.d("WifiPreference", "TKIP" + retrievedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.TKIP));
        Log.d("WifiPreference", "WEP104" + retrievedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104));
        Log.d("WifiPreference", "WEP40" + retrievedConfig.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40));
        Log.d("WifiPreference", "KEYMGMT");
        Log.d("WifiPreference", "IEEE8021X" + retrievedConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X));
        Log.d("WifiPreference", "NONE" + retrievedConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        Log.d("WifiPreference", "WPA_EAP" + retrievedConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        Log.d("WifiPreference", "WPA_PSK" + retrievedConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        Log.d("WifiPreference", "PairWiseCipher");
        Log.d("WifiPreference", "CCMP" + retrievedConfig.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP));
        Log.d("WifiPreference", "NONE" + retrievedConfig.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.NONE));
        Log.d("WifiPreference", "TKIP" + retrievedConfig.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP));
        Log.d("WifiPreference", "Protocols");
        Log.d("WifiPreference", "RSN" + retrievedConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN));
        Log.d("WifiPreference", "WPA" + retrievedConfig.allowedProtocols.get(WifiConfiguration.Protocol.WPA));
        Log.d("WifiPreference", "WEP Key Strings");

        // Reads slots 0 to 3, so the configuration's WEP key array needs at least four entries.
        String[] wepKeys = retrievedConfig.wepKeys;
        Log.d("WifiPreference", "WEP KEY 0" + wepKeys[0]);
        Log.d("WifiPreference", "WEP KEY 1" + wepKeys[1]);
        Log.d("WifiPreference", "WEP KEY 2" + wepKeys[2]);
        Log.d("WifiPreference", "WEP KEY 3" + wepKeys[3]);
    }

    /**
     * Static, so any Context can show it; both handlers are empty, which means OK and cancel only
     * dismiss the dialog.
     */
    public static void showErrorDialog(Context activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setMessage(R.string.wifi_error_message);
        builder.setTitle(R.string.error_title);
        builder.setNegativeButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) { }
        });

        builder.show();
    }

    /*
        Asks the server whether the device has connected; on success switches back
        to the home network, otherwise shows an error dialog.
     */
    private class CheckDevice extends AsyncTask<String,Void,Void> {

        /**
         * 0 means the server confirmed the device; 500 is set locally when the call throws.
         */
        int errorCode;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {

            SKBLogger.d("checkDevice username : " + params[0]);
            SKBLogger.d("checkDevice password : <hidden>");
            SKBLogger.d("checkDevice deviceId : " + params[2]);

            try {
                // The flag is cleared before the call, so a device reply arriving later no longer
                // publishes progress in connectTask.
                doTestTimeout = false;
                errorCode = SKBAccountManager.getInstance().deviceIsConnecting(ConnectSamsungActivity.this, params[0], params[1], params[2]);
            } catch (Exception e) {
                SKBLogger.d("Timeout with Failure: " + e.toString());
                errorCode = 500;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Only code 0 counts as success; every other value, including 500, shows the error
            // dialog.
            if (errorCode == 0) {

                if (defaultId > -1) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(defaultId, true);
                    wifiManager.reconnect();
                }

                SKBLogger.d("Device registered successfully");


                // The 4-second pause on a separate thread gives the network switch time to start
                // before the next screen opens.
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try { Thread.sleep(4000); } catch (InterruptedException e) { e.printStackTrace(); }

                        finishAndContinue();
                    }
                });
                mThread.start();

            } else {
                // isFinishing() is checked so that no dialog is shown on an activity that is
                // closing.
                if (!isFinishing() && ConnectSamsungActivity.this != null)
                    showErrorDialog(ConnectSamsungActivity.this);

                SKBLogger.d("Timeout with Failure , errorCode = " + errorCode);
            }
        }
    }



    /**
     * Handles NETWORK_STATE_CHANGED broadcasts; the reason, failover and other-network extras are
     * read but never used.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            boolean isFailOver = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

            NetworkInfo currentNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

            // The network info extra is read without a null check, so every delivered broadcast
            // has to carry it.
            if (currentNetworkInfo.isConnected()) {

                SKBLogger.d("CONNECTED ");
                isConnected = true;

                // Once still connected to the PelvoVik network, start configuring; otherwise rejoin it
                final Runnable r = new Runnable() {
                    public void run() {

                        // Both flags are read again after the delay; a broadcast that arrived in
                        // the meantime or a finished configuration cancels this action.
                        if (isConnected && !doneConfig) {

                            String ssid = wifiManager.getConnectionInfo().getSSID();
                            // getSSID returns the name inside double quotes, so the expected name
                            // is quoted to match.
                            if (ssid.equals("\"" + pelvovikSSID + "\"") && !timedOut) {
                                SKBLogger.d("STILL CONNECTED, happy, now connecting !!!");
                                new connectTask().execute("");
                                doConnect();
                            } else if (!timedOut) {
                                SKBLogger.d("STILL CONNECTED, but wrong SSID :-/ (" + ssid + ") should be \"" + pelvovikSSID + "\"");
                                // If the phone settles on any other network, it is forced back
                                // onto netId and isConnected is cleared until the next broadcast.
                                wifiManager.disconnect();
                                wifiManager.enableNetwork(netId, true);
                                wifiManager.reconnect();
                                isConnected = false;
                            }
                        }
                    }
                };

                Handler handler = new Handler();
                // The Handler is created inside onReceive, so the runnable runs on the thread that
                // delivered the broadcast.
                handler.postDelayed(r, 5000);


            } else {
                SKBLogger.d("NOT CONNECTED ");
                isConnected = false;

                // Retry the PelvoVik network, or fall back to the home network after the timeout
                final Runnable r = new Runnable() {
                    public void run() {

                        // The retry happens only if no connection came back during the 15-second
                        // wait and the device has not replied.
                        if (!isConnected && !doneConfig) {

                            SKBLogger.d("NOT CONNECTED, retry :-(");

                            // Before the timeout the phone keeps retrying the device network;
                            // after it, the phone goes to defaultId, even when defaultId is still
                            // -1.
                            if (!timedOut) {
                                wifiManager.disconnect();
                                wifiManager.enableNetwork(netId, true);
                                wifiManager.reconnect();
                                SKBLogger.d("netId:"+netId);
                            } else {
                                wifiManager.disconnect();
                                wifiManager.enableNetwork(defaultId, true);
                                wifiManager.reconnect();
                                SKBLogger.d("defaultId:"+defaultId);
                            }
                        }
                    }
                };
                Handler handler = new Handler();
                // The 15-second wait is longer than the 5-second connected check, which gives a
                // pending connection time to succeed before a retry.
                handler.postDelayed(r, 15000);
            }

        }

    };

    /**
     * Opens the UDP exchange with the device at the configured IP and port, tagged with the MAC
     * and a random integer. A reply whose second byte is 0x45 publishes progress 2 and leads to
     * finishAndContinue.
     */
    public class connectTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... commands) {

            if (!doTestTimeout) return null; // already answered or given up: no new config socket
            String ip_address = SKBConfig.getIDCConfig(getApplicationContext()).getSamsungIp();
            int port_no = SKBConfig.getIDCConfig(getApplicationContext()).getSamsungPort();

            Random r = new Random();

            // Assigning the field is what lets doConnect's polling loop find the object and send
            // the configuration.
            udpSamsungConfig = new UDPSamsungConfig(new UDPSamsungConfig.OnMessageReceived() {
                @Override
                public void messageReceived(byte[] imessage, int ilen) {
                    // Replies of one byte or less are logged and ignored.
                    if (ilen > 1) {
                        // Testing doTestTimeout and then clearing it lets only the first matching
                        // reply publish progress, provided the watchdog has not already given up.
                        if (imessage[1] == 0x45 && doTestTimeout) {
                            doTestTimeout = false;
                            publishProgress(2);
                        }

                        SKBLogger.d(" ######>>>>>>>> GOT REPLY ON Samsung Pelvovik: " + imessage[0] + ":" + imessage[1]);
                    } else {
                        SKBLogger.d("######>>>>>>>> GOT REPLY ON Samsung Pelvovik: SHORT ANSWER ");
                    }
                }
            }, ip_address, port_no, macAddress, r.nextInt());

            // run is called on this AsyncTask's background thread.
            udpSamsungConfig.run();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {

            SKBLogger.d("##>> onProgressUpdate :" + params[0]);

            // onProgressUpdate runs on the main thread; doneConfig is set for any progress value
            // and stops the receiver's pending retries.
            doneConfig = true;

            // On progress 2 the phone returns to the home network and waits 4 seconds before
            // continuing, on a new thread so that the main thread is not blocked.
            if (params[0] == 2) {
                new Thread(new Runnable() {
                    public void run() {
                        SKBLogger.d("##>> onProgressUpdate , thread , run ..");
                        if (defaultId > -1) {
                            wifiManager.disconnect();
                            wifiManager.enableNetwork(defaultId, true);
                            wifiManager.reconnect();
                        }

                        try { Thread.sleep(4000); } catch (InterruptedException e) { e.printStackTrace(); }

                        SKBLogger.d("##>> onProgressUpdate , thread , run TIMEOUT DONE NOW finish And Continue");

                        finishAndContinue();

                    }
                }).start();
            }
        }
    }

    /**
     * Works on a background thread: it resolves netId and defaultId from the stored Wi-Fi
     * configurations, adds the device network if it is missing, and switches the phone onto it.
     * onPostExecute reports when no stored configurations could be read.
     */
    private class fixSSID extends AsyncTask<String,Integer,Integer> {

        private boolean isNetworksAvailable;

        @Override
        protected Integer doInBackground(String... params) {

            // The scan runs only while neither ID is known, which is the case when onCreate starts
            // this task.
            if (netId < 0 && defaultId < 0) {

                List<WifiConfiguration> item = wifiManager.getConfiguredNetworks();

                if (item != null) {

                    for (int i = 0; i < item.size(); i++) {

                        SKBLogger.d(">>" + item.get(i).SSID);

                        // Stored SSIDs carry double quotes, so both comparisons quote the target
                        // name; if the name appears more than once, the last match wins.
                        if (item.get(i).SSID.equals("\"" + pelvovikSSID + "\"")) {
                            netId = item.get(i).networkId;
                            SKBLogger.d("pelvovik_id is " + item.get(i).networkId);
                        }

                        if (item.get(i).SSID.equals("\"" + SSID + "\"")) {
                            defaultId = item.get(i).networkId;
                            SKBLogger.d("default_id is " + item.get(i).networkId);

                            // derive the encryption type from the stored home network configuration
                            if (item.get(i).allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40))
                                enc = 1;
                            // The checks run in order, so later ones override earlier ones: with
                            // WEP40 and NONE enc stays 1, with NONE alone it becomes 0, and RSN
                            // always gives 3.
                            if (item.get(i).allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))
                                enc = 1;
                            if (item.get(i).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && enc != 1)
                                enc = 0;
                            if (item.get(i).allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                                enc = 3;
                        }
                    }

                    isNetworksAvailable = true;
                } else
                    isNetworksAvailable = false;
            }

            // The device network is added only when no stored entry matched; in production mode it
            // is open, otherwise it uses the pre-shared key derived in onCreate.
            if (netId < 0) {

                conf.SSID = "\"" + pelvovikSSID + "\"";

                if (samsungProd) {
                    SKBLogger.d("NO ENCRYPTION");
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                else {
                    SKBLogger.d("pelvovikPASS: <hidden>");
                    conf.preSharedKey = "\"" + pelvovikPASS + "\"";
                }

                // addNetwork returns the new network's ID, or -1 if adding fails.
                netId = wifiManager.addNetwork(conf);
            }


            // This switch runs even when the device network was already stored; the connection
            // change it causes reaches the receiver.
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // isNetworksAvailable is false only when the configured-networks list came back null;
            // the dialog cannot be cancelled.
            if (!isNetworksAvailable) {

                new AlertDialog.Builder(ConnectSamsungActivity.this)
                        .setTitle(R.string.no_networks_found)
                        .setMessage(R.string.no_networks_found_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Tears the flow down in the same order as the timeout dialog:
                                // unregister, close UDP, stop the watchdog, restore the home
                                // network, then return to SettingsActivity with any activities
                                // above it cleared.
                                unregisterReceiver(broadcastReceiver);
                                if (udpSamsungConfig != null) udpSamsungConfig.close();

                                doTestTimeout = false;

                                if (defaultId > -1) {
                                    wifiManager.disconnect();
                                    wifiManager.enableNetwork(defaultId, true);
                                    wifiManager.reconnect();
                                }



                                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(settingsIntent);

                                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            }
        }
    }

    /**
     * Shows the timeout dialog and returns to the settings screen.
     */
    private class updateUserInterfaceAfterFailure extends AsyncTask<String, Integer, Integer> {

        /**
         * There is no background work; the task exists only so that onPostExecute can build the
         * dialog on the main thread for the watchdog thread.
         */
        @Override
        protected Integer doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Appears after 100 seconds without a reply. CheckDevice still runs 10 seconds later
            // unless OK has been pressed by then.
            new AlertDialog.Builder(ConnectSamsungActivity.this)
                    .setTitle(R.string.cancel_sync)
                    .setMessage(R.string.cancel_confirmation)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Pressing OK clears doTestTimeout, which also stops the pending
                            // server check in timeoutCheck.
                            unregisterReceiver(broadcastReceiver);
                            if (udpSamsungConfig != null) udpSamsungConfig.close();

                            doTestTimeout = false;

                            if (defaultId > -1) {
                                wifiManager.disconnect();
                                wifiManager.enableNetwork(defaultId, true);
                                wifiManager.reconnect();
                            }



                            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(settingsIntent);

                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

        }
    }
}

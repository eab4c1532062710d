/*
 * Sends the network name, password and gateway address to a new device through the FirstTimeConfig
 * class, then waits for the outcome. onCreate reads SSID, PASS, MAC_ADD and GATEWAY_IP from the
 * intent and starts a background timeout check. When all four extras are present it begins
 * transmitting; otherwise it shows an error and opens SettingsActivity. Library events reach
 * onFirstTimeConfigEvent and are handled on the UI thread: success opens SetupCompleteActivity,
 * while an error or a timeout shows an error and reopens AddDeviceActivity. isCalled guards
 * starting and stopping transmission, and doTestTimeout decides whether the server check runs once
 * the timeout expires.
 */
package com.pelvovik.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.manager.SKBAccountManager;
import com.integrity_project.smartconfiglib.FirstTimeConfig;
import com.integrity_project.smartconfiglib.FirstTimeConfigListener;
import com.pelvovik.R;
import com.pelvovik.activities.PelvoVikActivity;

public class ConnectNetworkActivity extends PelvoVikActivity implements FirstTimeConfigListener
{

    String SSID;
    String pass;
    String macAddress;
    String gatewayIp;
    /**
     * False when any required extra is missing; then no transmission is started.
     */
    private boolean validNetwork = true;
    /**
     * Read by the timeout thread after its sleep. It is cleared once an outcome is handled, so the
     * server check is skipped.
     */
    private boolean doTestTimeout = true;

    Button next;
    /**
     * Built on the first sendPacketData call and stopped through stopPacketData.
     */
    private FirstTimeConfig firstConfig = null;
    /**
     * True while a transmission has been started and not yet stopped; sendPacketData sets it and
     * stopPacketData clears it.
     */
    public boolean isCalled = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setNavBar("Configuring PelvoVik", "", "", PelvoVikActivity.NavBar.NAVBAR_TEXT_ONLY);
        navbarBack = (ImageButton) findViewById(R.id.navBarBack);
        // The back button is hidden and onBackPressed ignores the key, so this screen is left only
        // through one of the outcomes.
        navbarBack.setVisibility(View.GONE); // hide back button on this screen

        setContentView(R.layout.device_connect_network);

        // set font for text view
        Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "AvenirLTStd-Book.otf");
        TextView descriptionTextView = (TextView) findViewById(R.id.connecting_text_view);
        descriptionTextView.setTypeface(typeFace);


        Bundle extras = getIntent().getExtras();

        if(extras != null)
        {
            gatewayIp = extras.getString("GATEWAY_IP");
            SSID = extras.getString("SSID");
            pass = extras.getString("PASS");
            macAddress = extras.getString("MAC_ADD");

            // All four extras must be non-null. For example, a missing PASS sends the flow to the
            // error branch.
            if(SSID != null && gatewayIp != null && pass != null && macAddress != null)
            {
                validNetwork = true;
            }
            else
            {
                validNetwork = false;
            }
        }
        else
        {
            validNetwork = false;
        }

        // Started before the validity check, so the thread runs in both branches. In the invalid
        // branch doTestTimeout is cleared right away, so the thread only sleeps.
        timeoutCheck();

        if(validNetwork)
        {
            try
            {
                SKBLogger.d("Valid network.. trying to send packet data ....");
                sendPacketData();
            }
            catch(Exception e)
            {

            }

        }
        else
        {
            doTestTimeout = false;

            // getParent is non-null only for an activity embedded in another; otherwise this
            // activity serves as the dialog's context.
            Context context = getParent();

            if(context == null)
            {
                context = this;
            }

            if(context == null)
            {
                context = getApplicationContext();
            }

            if(!isFinishing() && context != null)
            {
                showErrorDialog(context);
            }

            Intent restart = new Intent(getApplicationContext(), SettingsActivity.class);

            startActivity(restart);
            overridePendingTransition(R.anim.right_slide_out, R.anim.right_slide_in);
        }

    }

    /**
     * Forwards SSID and MAC_ADD to SetupCompleteActivity. Reached from the library's success event
     * and from a successful server check after the timeout.
     */
    public void onConfigurationComplete()
    {
        // on configuration complete, go to the setup complete activity
        Intent completeSetup = new Intent(getApplicationContext(), SetupCompleteActivity.class);

        completeSetup.putExtra("SSID", SSID);
        completeSetup.putExtra("MAC_ADD", macAddress);

        startActivity(completeSetup);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

    }

    public void onConfigurationFail()
    {
        // Stopping here makes the later stopPacketData call in handleFirstTimeConfigEvent do
        // nothing, because isCalled is already false.
        stopPacketData();

        this.doTestTimeout = false;

        Intent restart = new Intent(getApplicationContext(), AddDeviceActivity.class);

        startActivity(restart);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

    }

    /**
     * The first call creates the configuration object and starts transmitting; a call while
     * isCalled is true stops it instead. If creating the object fails, the failure is handled like
     * an FTC_ERROR event and nothing is transmitted.
     */
    private void sendPacketData() throws Exception
    {
        SKBLogger.d("...Sending packet data ....");
        // get first time config reference
        if(!isCalled)
        {
            isCalled = true;
            try
            {
                SKBLogger.d("Configuring first time setup ....");
                firstConfig = getFirstTimeConfigInstance(this);
            }
            catch(Exception e)
            {
                SKBLogger.d("exception while sending data ....");
                handleFirstTimeConfigEvent(FtcEvent.FTC_ERROR, e);
                return;
            }

            // transmission settings
            firstConfig.transmitSettings();
        }
        else
        {
            if(firstConfig != null)
            {
                SKBLogger.d("isCalled = false.. stopping packet data transfer..");
                stopPacketData();
            }
        }

    }

    private void stopPacketData()
    {
        SKBLogger.d("..Stopping packet data ....");
        // isCalled is reset before stopTransmitting, so repeated calls from onConfigurationFail,
        // the event handler and onStop stop at most once. Errors are printed, not rethrown.
        if(isCalled)
        {
            try
            {
                isCalled = false;
                firstConfig.stopTransmitting();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Leaving the screen stops any transmission still running.
        stopPacketData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private FirstTimeConfig getFirstTimeConfigInstance(FirstTimeConfigListener apiListener) throws Exception
    {
        // get the mac address and end with 0000 for encryption Key
        byte enc_key[] = (macAddress + "0000").getBytes("US-ASCII");
        SKBLogger.d("...getting instance of firstime config ....");
        SKBLogger.d("ssid: " + SSID);
        SKBLogger.d("ip: " + gatewayIp);
        SKBLogger.d("device_id: " + macAddress);

        return new FirstTimeConfig(apiListener, pass, enc_key, gatewayIp, SSID, "PelvoVik");
    }

    @Override
    public void onFirstTimeConfigEvent(final FtcEvent event, final Exception exception)
    {
        // SmartConfig reports on its own thread: show dialogs and change screens on the UI thread
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                handleFirstTimeConfigEvent(event, exception);
            }
        });
    }

    private void handleFirstTimeConfigEvent(FtcEvent event, Exception exception)
    {
        // A null exception makes printStackTrace throw; that NullPointerException is swallowed so
        // handling continues.
        try
        {
            exception.printStackTrace();
        }
        catch(Exception e)
        {

        }

        Context context = getParent();

        if(context == null)
        {
            context = this;
        }

        if(context == null)
        {
            context = getApplicationContext();
        }

        // Error and timeout take the same path: an error dialog unless the activity is finishing,
        // then a restart at AddDeviceActivity.
        switch(event)
        {
            case FTC_ERROR:
                SKBLogger.d("Connection failure ....");
                if(!isFinishing() && context != null)
                {
                    showErrorDialog(context);
                }

                onConfigurationFail();
                break;

            case FTC_SUCCESS:
                SKBLogger.d("connection success....");
                onConfigurationComplete();
                break;

            case FTC_TIMEOUT:
                SKBLogger.d("connection timed out ....");

                if(!isFinishing() && context != null)
                {
                    showErrorDialog(context);
                }

                onConfigurationFail();
                break;
        }

        // Cleared for every event so that a pending timeout check is skipped.
        doTestTimeout = false;

        // stop sending the packets
        stopPacketData();
    }

    /**
     * Does not call super, so the back key is ignored on this screen.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Sleeps on a plain thread, then asks the account manager whether the device connected, using
     * the stored email, password and MAC. The check is skipped if an outcome arrived in the
     * meantime, and an interrupt ends the wait without a check.
     */
    private void timeoutCheck()
    {
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    // Timeout is 2 minutes
                    Thread.sleep(120000);
                    if(doTestTimeout)
                    {
                        new CheckDevice().execute(getIDCConfig().getEmail(), getIDCConfig().getPassword(),
                                macAddress);
                    }
                }
                catch(InterruptedException error)
                {

                }
            }
        }).start();
    }

    /**
     * Runs deviceIsConnecting off the UI thread and reports the result in onPostExecute on the UI
     * thread.
     */
    private class CheckDevice extends AsyncTask<String, Void, Void>
    {
        int errorCode;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(String... args)
        {

            SKBLogger.d("checkDevice username : " + args[0]);
            SKBLogger.d("checkDevice deviceId : " + args[2]);

            try
            {

                // Cleared before the call, so nothing later starts another check.
                doTestTimeout = false;
                errorCode = SKBAccountManager.getInstance()
                        .deviceIsConnecting(ConnectNetworkActivity.this, args[0], args[1], args[2]);
            }
            catch(Exception error)
            {
                SKBLogger.d("Timeout with Failure: " + error.toString());
                // Any exception is recorded as 500, which onPostExecute treats like any other
                // non-zero code.
                errorCode = 500;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {

            // Only 0 counts as success. Any other code shows the error dialog and leaves this
            // screen open.
            if(errorCode == 0)
            {
                SKBLogger.d("Device registered successfully");
                onConfigurationComplete();
            }
            else
            {
                if(!isFinishing() && ConnectNetworkActivity.this != null)
                {
                    showErrorDialog(ConnectNetworkActivity.this);
                }

                SKBLogger.d("Timeout with Failure , errorCode = " + errorCode);
            }
        }
    }

    /**
     * Static and takes any context. The OK button and cancel listeners are empty, so either one
     * just closes the dialog.
     */
    public static void showErrorDialog(Context context)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(true);
        builder.setMessage(R.string.wifi_error_message);
        builder.setTitle(R.string.error_title);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }
        });

        builder.show();
    }

}

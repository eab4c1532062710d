/*
 * Keeps a cached, process-wide snapshot of the signed-in account and app settings read from the
 * default shared preferences, along with fixed server, logging and device connection constants.
 * getIDCConfig builds the snapshot once; any change to the default preferences, or a call to
 * saveAccount, drops the cache so the next getIDCConfig reads everything again. Setters such as
 * onDemand, portNo or setEmail change only the in-memory copy, whereas the in-call flag goes to a
 * separate private preferences file on every read and write.
 */
package com.welritra.iDoorCam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SKBConfig {

   public static final String TAG = "Pelvovik";

   public static final String PREFS_NAME = "IDC_PREFS";
   public static final String PREFS_EMAIL = "EMAIL";
   public static final String PREFS_USERNAME = "USERNAME";
   public static final String PREFS_PASSWORD = "PASSWORD";
   public static final String PREFS_FIRSTNAME = "FIRSTNAME";
   public static final String PREFS_LASTNAME = "LASTNAME";
   public static final String PREFS_USERID = "USERID";
   public static final String PREFS_DEVICES = "DEVICES";
   public static final String PREFS_USERS = "USERS";
   public static final String PREFS_USERICONURL = "USERICONURL";
   public static final String PREFS_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
   /**
    * The stored key string differs from the constant's name; changing it would stop existing
    * installs from finding their saved auto-login value.
    */
   public static final String PREFS_AUTO_LOGIN = "PUSH_AUTO_LOGIN";
   public static final String PREFS_DEVICE_TOKEN = "DEVICE_TOKEN";
   public static final String PREFS_URL_KEY = "URL";
   public static final String PREFS_IN_CALL = "IN_CALL";
   public static final String PREFS_DEVICE_ID = "DEVICE_ID";

   public static final String PREFS_ON_DEMAND = "ON_DEMAND";
   public static final String PREFS_SERVER_ADDRESS = "SERVER_ADDRESS";

   public static String serverUrl = "https://webservice.example/webservice.asmx/";

   public static final boolean PRODUCTION_SAMSUNG = true;

   public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

   public static final boolean LOG_DEBUG_ENABLED = false;

   public static String logHost = "log.example";
   public static int logPort = 50123;

   /**
    * Shared snapshot returned by getIDCConfig; deleteCacheInstance sets it back to null so the
    * next call rebuilds it from preferences.
    */
   private static SKBConfig cachedInstance = null;

   private Context ctx;

   private String userId;
   private String email;
   private String userName;
   private String firstName;
   private String lastName;
   private String password;
   private String devices;
   private String users;
   private String userIconUrl;
   private boolean pushNotification;
   private boolean autoLogin;
   private String deviceToken;
   private boolean inCall;
   private boolean onDemandSet;
   /**
    * port and call_id are never loaded from preferences, so they start at 0 in every new snapshot
    * and are lost whenever the cache is cleared.
    */
   private int port;
   private String server_address;
   private String device_id;
   private int call_id;

   private int samsungPort = 60100;
   public static String samsungIp = "192.168.10.1";

   /**
    * Registered on the default preferences in the constructor; a change to any key there clears
    * the cached snapshot, including the writes saveAccount makes. Android keeps only a weak
    * reference to registered listeners, so holding it in a field ties its lifetime to this
    * instance.
    */
   SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

      @Override
      public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
         deleteCacheInstance();

      }

   };

   /**
    * Reads each stored value once. Missing strings become empty, and missing push-notification and
    * auto-login flags default to true. The in-call flag read here is replaced on every isInCall()
    * call.
    */
   private SKBConfig(Context ctx) {
      this.ctx = ctx;
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
      settings.registerOnSharedPreferenceChangeListener(listener);

      email = settings.getString(PREFS_EMAIL, "");
      userName = settings.getString(PREFS_USERNAME, "");
      password = settings.getString(PREFS_PASSWORD, "");
      firstName = settings.getString(PREFS_FIRSTNAME, "");
      lastName = settings.getString(PREFS_LASTNAME, "");
      userId = settings.getString(PREFS_USERID, "");
      devices = settings.getString(PREFS_DEVICES, "");
      users = settings.getString(PREFS_USERS, "");
      userIconUrl = settings.getString(PREFS_USERICONURL, "");
      pushNotification = settings.getBoolean(PREFS_PUSH_NOTIFICATION, true);
      inCall = settings.getBoolean(PREFS_IN_CALL, false);
      onDemandSet = settings.getBoolean(PREFS_ON_DEMAND, false);
      autoLogin = settings.getBoolean(PREFS_AUTO_LOGIN, true);
      deviceToken = settings.getString(PREFS_DEVICE_TOKEN, "");
      device_id = settings.getString(PREFS_DEVICE_ID, "");
      server_address = settings.getString(PREFS_SERVER_ADDRESS, "");
   }

   /**
    * Clears the cache first, then writes the account to the default preferences with a synchronous
    * commit. The device ID written comes from this instance's field, not from the account. Callers
    * still holding this instance keep its old values; getIDCConfig afterwards returns a fresh
    * snapshot.
    */
   public void saveAccount(SKBAccountData account) {
      deleteCacheInstance();
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString(PREFS_USERID, account.getUserId());
      editor.putString(PREFS_EMAIL, account.getEmail());
      editor.putString(PREFS_USERNAME, account.getUserName());
      editor.putString(PREFS_PASSWORD, account.getPassword());
      editor.putString(PREFS_FIRSTNAME, account.getFirstName());
      editor.putString(PREFS_LASTNAME, account.getLastName());
      editor.putString(PREFS_DEVICES, account.getDevices());
      editor.putString(PREFS_USERS, account.getUsers());
      editor.putString(PREFS_USERICONURL, account.getUserIconUrl());
      editor.putBoolean(PREFS_AUTO_LOGIN, account.autoLoginEnabled());
      editor.putBoolean(PREFS_PUSH_NOTIFICATION, account.pushNotificationEnabled());
      editor.putString(PREFS_DEVICE_TOKEN, account.getDeviceToken());
      editor.putString(PREFS_DEVICE_ID, device_id);

      editor.commit();
   }

   /**
    * The snapshot keeps the context passed on the first call; later contexts are ignored until the
    * cache is cleared.
    */
   public static synchronized SKBConfig getIDCConfig(Context ctx) {
      if (cachedInstance == null) {
         synchronized (SKBConfig.class) {
            if (cachedInstance == null) {
               cachedInstance = new SKBConfig(ctx);
            }
         }
      }
      return cachedInstance;
   }

   private static void deleteCacheInstance() {
      if (cachedInstance != null) {
         cachedInstance = null;
      }
   }

   public String getEmail() {
      return email;
   }

   public String getUserName() {
      return userName;
   }

   public String getPassword() {
      return password;
   }

   public String getFirstName() {
      return firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public String getDevices() {
      return devices;
   }

   public String getUsers() {
      return users;
   }

   public String getUserId() {
      return userId;
   }

   public String getUserIconUrl() {
      return userIconUrl;
   }

   public boolean autoLoginEnabled() {
      return autoLogin;
   }

   public boolean pushNotificationEnabled() {
      return pushNotification;
   }

   /**
    * Reads from a separately named private preferences file, not the default one, so the value
    * loaded by the constructor is always overwritten here.
    */
   public boolean isInCall() {
      SharedPreferences settings = ctx.getSharedPreferences("pelvovik", Context.MODE_PRIVATE);
      inCall = settings.getBoolean(PREFS_IN_CALL, false);
      return inCall;
   }

   /**
    * Writes synchronously to that separate file; the change listener watches only the default
    * preferences, so this does not clear the cached snapshot.
    */
   public void isInCall(boolean is_in_call) {
      inCall = is_in_call;
      SharedPreferences settings = ctx.getSharedPreferences("pelvovik", Context.MODE_PRIVATE);
      settings.edit().putBoolean(PREFS_IN_CALL, is_in_call).commit();
   }

   public boolean onDemand() {
      return onDemandSet;
   }

   /**
    * Like the setters below it, this only changes the in-memory field and is lost once the cache
    * is cleared, unless saveAccount later persists it, as it does for the device ID.
    */
   public void onDemand(boolean on_demand) {
      onDemandSet = on_demand;
   }

   public int portNo() {
      return port;
   }

   public void portNo(int port_no) {
      port = port_no;
   }

   public String serverAddress() {
      return server_address;
   }

   public void serverAddress(String saddr) {
      server_address = saddr;
   }

   public void deviceId(String did) {
      device_id = did;
   }

   public String deviceId() {
      return device_id;
   }

   public void callId(int cid) {
      call_id = cid;
   }

   public int callId() {
      return call_id;
   }


   public String getDeviceToken() {
      return deviceToken;
   }


   public void setDeviceToken(String token) {
      deviceToken = token;
   }

   public void setEmail(String em) {
      email = em;
   }

   public boolean getSamsungProductionMode() {
      return PRODUCTION_SAMSUNG;
   }

   public int getSamsungPort() {
      return samsungPort;
   }


   public String getSamsungIp() {
      return samsungIp;
   }
}

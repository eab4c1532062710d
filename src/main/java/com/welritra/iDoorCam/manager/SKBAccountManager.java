/*
 * Wraps the app's account, watcher and device web-service calls behind one shared instance, and
 * keeps the locally stored account in step with the server. Most public methods put the caller's
 * credentials and arguments into a string map, post it to a path appended to SKBConfig.serverUrl
 * through the SKBRestHttpClient instance, trim the reply, and turn it into an int with errorCode.
 * After a reply of exactly "Error: 0" (quotes included), many calls refresh the cache through
 * getDevices, which chains getAllUsers, getUserInformation and getUser and saves the result with
 * SKBConfig.saveAccount. Local flags and the push token are written by rebuilding an account from
 * SKBConfig's current values in saveUserSettings and saving it back. The one piece of instance
 * state is tok, a token string read and written by the token methods and by logout.
 */
package com.welritra.iDoorCam.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.welritra.iDoorCam.SKBAccountData;
import com.welritra.iDoorCam.SKBConfig;
import com.welritra.iDoorCam.SKBLogger;
import com.welritra.iDoorCam.utils.SKBConstants;
import com.welritra.iDoorCam.webservice.SKBRestHttpClient;
import com.welritra.iDoorCam.webservice.http.EntityFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SKBAccountManager {

	/**
	 * Declared volatile so that the double-checked locking in getInstance publishes a fully
	 * constructed instance to other threads.
	 */
	private static volatile SKBAccountManager _instance;
	/**
	 * Push token held in memory; setTok, setDeviceToken, getDeviceToken and addMobileDeviceToken
	 * write it, and logout reads it, reloading it from SKBConfig when it is null or shorter than
	 * 10 characters.
	 */
	private String tok = null;

	private SKBAccountManager() { }

	/**
	 * The first null check skips the lock once the instance exists; the second check inside the
	 * lock stops two threads that both passed the first check from each creating an instance.
	 */
	public static SKBAccountManager getInstance() {
		if (_instance == null) {
			synchronized (SKBAccountManager.class) {
				if (_instance == null)
					_instance = new SKBAccountManager();
			}
		}
		return _instance;
	}

	/**
	 * Builds a new map on every call, keyed by the reply strings in SKBConstants and giving the
	 * matching int code; errorCode is its only reader.
	 */
	private static HashMap<String, Integer> errorCodes() {
		HashMap<String, Integer> codes = new HashMap<String, Integer>();
		codes.put(SKBConstants.ERR_NO_INTERNET, SKBConstants.NO_INTERNET);
		codes.put(SKBConstants.ERR_ERROR, SKBConstants.ERROR);
		codes.put(SKBConstants.ERR_NO_ERROR, SKBConstants.NO_ERROR);
		codes.put(SKBConstants.ERR_MAX_LOGIN_FAIL, SKBConstants.MAX_LOGIN_FAIL);
		codes.put(SKBConstants.ERR_MISSING_USER_ID, SKBConstants.MISSING_USER_ID);
		codes.put(SKBConstants.ERR_INVALID_USER_ID, SKBConstants.INVALID_USER_ID);
		codes.put(SKBConstants.ERR_INVALID_LOGIN_CREDENTIALS, SKBConstants.INVALID_LOGIN_CREDENTIALS);
		codes.put(SKBConstants.ERR_DUPLICATE_USERNAME, SKBConstants.DUPLICATE_USERNAME);
		codes.put(SKBConstants.ERR_PERMISSION_DENIED, SKBConstants.PERMISSION_DENIED);
		codes.put(SKBConstants.ERR_INVALID_DEVICE_ID, SKBConstants.INVALID_DEVICE_ID);
		codes.put(SKBConstants.ERR_DUPLICATE_DEVICE_ID, SKBConstants.DUPLICATE_DEVICE_ID);
		codes.put(SKBConstants.ERR_INVALID_PASSWORD, SKBConstants.INVALID_PASSWORD);
		codes.put(SKBConstants.ERR_MISSING_IMAGE, SKBConstants.MISSING_IMAGE);
		codes.put(SKBConstants.ERR_UNKNOWN_ERROR, SKBConstants.UNKNOWN_ERROR);
		return codes;
	}

	/**
	 * Any reply that is not a key in the table, such as a JSON body or an unexpected message,
	 * comes back as SKBConstants.UNKNOWN_ERROR instead of null, so callers always get an int.
	 */
	private static int errorCode(String result) {
		Integer code = errorCodes().get(result);
		return code == null ? SKBConstants.UNKNOWN_ERROR : code;
	}
	
	/**
	* Creates a new account  
	*/  
	public int createNewAccount(
			Context ctx,
			String firstName,
			String lastName,
			String email,
			String password) {

		SKBConfig idcConfig = SKBConfig.getIDCConfig(ctx);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("firstName", firstName);
		params.put("lastName", lastName);
		params.put("userName", email);
		params.put("password", password);

		// Starting value that survives when the post throws IOException; errorCode then maps this
		// string like any server reply.
		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("createAccount"), params, idcConfig).getResponseAsString().trim(); 
			System.out.println(result);
			// Success is tested by exact equality with the trimmed reply, quotes included, so a
			// reply with extra text is not treated as success.
			if (result.equals("\"Error: 0\"")) {
				SKBAccountData newAccount = new SKBAccountData();
				newAccount.setEmail(email);
				newAccount.setPassword(password);
				newAccount.setFirstName(firstName);
				newAccount.setLastName(lastName);
				newAccount.setUserName(email);
				// The new account is saved first because setAutoLogin and setPushNotification
				// rebuild the account from the values SKBConfig returns rather than from
				// newAccount.
				idcConfig.saveAccount(newAccount);
				setAutoLogin(ctx, idcConfig, true);
				setPushNotification(ctx, idcConfig, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	 * Saves a new account locally without contacting the server.
	 */
	public void registerNewAccount(
			Context ctx,
			String firstName,
			String lastName,
			String email,
			String password) {

		// Performs the same local save and flag updates that createNewAccount does after a
		// successful reply, but sends nothing and reports nothing.
		SKBConfig idcConfig = SKBConfig.getIDCConfig(ctx);
		SKBAccountData newAccount = new SKBAccountData();
		newAccount.setEmail(email);
		newAccount.setPassword(password);
		newAccount.setFirstName(firstName);
		newAccount.setLastName(lastName);
		newAccount.setUserName(email);
		idcConfig.saveAccount(newAccount);
		setAutoLogin(ctx, idcConfig, true);
		setPushNotification(ctx, idcConfig, true);
	}
	
	/**
	* Add a new shared user
	*/  
	public int addWatcher(Context ctx, String email, String password, String wFirstName,
			String wLastName, String wEmail, String wPassword) {

		// The caller's own credentials go under userName and password, and the new user's under
		// the w-prefixed keys; wUserType is always sent as "Watcher".
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("wFirstName", wFirstName);
		params.put("wLastName", wLastName);
		params.put("wUserName", wEmail);
		params.put("wPassword", wPassword);
		params.put("wUserType", "Watcher");

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("addWatcher"), params, null).getResponseAsString().trim(); 
			// The account returned by getDevices is not used here; the call matters because it
			// stores the refreshed users and devices in SKBConfig.
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}

	/**
	 * Delete a shared user
	 */
	public int deleteUser(Context ctx, String email, String password, String wUserId) {

		// wUserId names the shared user to remove, and the caller's credentials authorize the
		// request.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("wUserId", wUserId);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("deleteWatcher"), params, null).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}

	/**
	* Update the user's information
	*/  
	public int updateUserInfo(Context ctx, String firstName, String lastName, String email, String password) {
		// Sends the names with lower-case keys, unlike setName, which sends FirstName and
		// LastName.
		SKBConfig idcConfig = SKBConfig.getIDCConfig(ctx);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("firstName", firstName);
		params.put("lastName", lastName);
		params.put("userName", email);
		params.put("password", password);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("updateUserInformation"), params, idcConfig).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) {
				// getDevices reloads everything from the server and saves it, and then the names
				// just sent overwrite the reloaded ones and are saved again; if getDevices returns
				// null, no local name change is stored.
				SKBAccountData account = getDevices(ctx, email, password);
				if (account != null) {
					account.setFirstName(firstName);
					account.setLastName(lastName);
					idcConfig.saveAccount(account);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}

	/**
	* Change the user's password
	*/
	public int changePassword(Context ctx, String email, String password, String new_password) {
		SKBConfig idcConfig = SKBConfig.getIDCConfig(ctx);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("oldPassword", password);
		params.put("newPassword", new_password);
		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("changePassword"), params, idcConfig).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) {
				// The refresh uses new_password because the server has just accepted the change,
				// so the old password would be the one sent to the follow-up requests.
				SKBAccountData account = getDevices(ctx, email, new_password);
				if (account != null) {
					account.setPassword(new_password);
					idcConfig.saveAccount(account);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}

	/** 
	 * Upload icon for user or device; a null lastName means a device.
	*/  
	public int uploadIcon(Context ctx, String email, String password, String id, String firstName, String lastName, Bitmap bitMap) {
		// A null lastName selects the device endpoint and the deviceId parameter; otherwise the
		// icon is sent to the user endpoint.
		boolean isDevice = lastName == null;
		String url = isDevice ? "uploadDeviceIcon" : "uploadUserIcon";
		SKBLogger.d("what is it? :" + url);
		List<EntityFile> entityFiles = null;

		if (bitMap != null) {
			try {
				// crop to a centered square, then scale to 400x400
				Bitmap imageBitmap = bitMap;
				Bitmap modifiedImageBitmap;
				// Crops to a centered square using the shorter side: for 1200x800 the crop is
				// 800x800 starting at x = 600 - 400 = 200, and for 600x900 it is 600x600 starting
				// at y = 450 - 300 = 150. A square image is cropped at offset 0.
				if (imageBitmap.getWidth() >= imageBitmap.getHeight()) {
					modifiedImageBitmap = Bitmap.createBitmap(imageBitmap, imageBitmap.getWidth()/2 - imageBitmap.getHeight()/2, 0, imageBitmap.getHeight(), imageBitmap.getHeight());
				} else {
					modifiedImageBitmap = Bitmap.createBitmap(imageBitmap, 0, imageBitmap.getHeight()/2 - imageBitmap.getWidth()/2, imageBitmap.getWidth(), imageBitmap.getWidth());
				}
				// Every uploaded icon is 400x400 whatever the source size, with filtering turned
				// on for the scale.
				imageBitmap = Bitmap.createScaledBitmap(modifiedImageBitmap, 400, 400, true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				// Encodes JPEG at quality 100 into memory, and the bytes are wrapped in a stream
				// so the HTTP client can read them as the "picture" part named picture.jpg.
				imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] imageData = baos.toByteArray();
				InputStream inputStream = new ByteArrayInputStream(imageData);

				EntityFile entityFile = new EntityFile();
				entityFile.setFile(inputStream);
				entityFile.setMimeType("image/jpeg");
				entityFile.setName("picture.jpg");
				entityFile.setType("picture");

				entityFiles = new ArrayList<EntityFile>();
				// Any exception in the steps above leaves entityFiles null, which makes the upload
				// below get skipped.
				entityFiles.add(entityFile);
			} catch(Exception e) { }
		}

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		if (isDevice) {
			params.put("deviceId", id);
		}
		String result = "\"NO INTERNET\"";
		// With no image nothing is posted, and result keeps its starting value.
		if (entityFiles != null) {
			try {
				result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat(url), params, null, entityFiles).getResponseAsString().trim();
			} catch(IOException e) { e.printStackTrace(); }
		}
		// For a device the nickname result is discarded and the upload result is returned; for a
		// user the upload result wins when an image was sent, otherwise the setName result is
		// returned. setName runs in both cases.
		if (isDevice) {
			setName(ctx, email, password, id, firstName, null);
			return errorCode(result);
		} else {
			int nameResult = setName(ctx, email, password, id, firstName, lastName);
			return entityFiles != null ? errorCode(result) : nameResult;
		}
	}

	/**
	* Asks the server whether the device is connecting.
	*/  
	public int deviceIsConnecting(Context ctx, String email, String password, String idcNumber) {

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		// The idcNumber argument is sent under the key macAddress.
		params.put("macAddress", idcNumber);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("deviceIsConnecting"), params, null).getResponseAsString().trim();
			// The server answers this endpoint with plain true or false, so both are rewritten
			// into the quoted error-string form that errorCode looks up; any other reply goes to
			// errorCode unchanged.
			if (result.equals("true")) { result = "\"Error: 0\""; }
			if (result.equals("false")) { result = "\"Error: -9999\""; }
			System.out.println(result);
		} catch (IOException e) {
			SKBLogger.d(e.toString());
		}
		return errorCode(result);
	}
	
	/**
	* Register a device for the current user.
	*/  
	public int registerDevice(Context ctx, String email, String password, String idcNumber, String nickName, String networkName) {
		// After a successful add, getDevices reloads the device list so the new device is in the
		// stored account.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("idcNumber", idcNumber);
		params.put("nickName", nickName);
		params.put("networkName", networkName);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("addDevice"), params, null).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}

	/**
	* Delete a device 
	*/  
	public int deleteDevice(Context ctx, String email, String password, String deviceId) {

		// deviceId names the device to remove; on success the cached device list is reloaded
		// through getDevices.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("deleteDevice"), params, null).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	* Set a nickname to the device, or the user's name when lastName is given
	*/  
	public int setName(Context ctx, String email, String password, String id, String firstName, String lastName) {
		// A null lastName means firstName is a device nickname sent with deviceId; otherwise
		// firstName and lastName update the user's name with capitalized keys.
		boolean isDevice = lastName == null;
		String url = isDevice ? "setDeviceNickname" : "updateUserInformation";

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		if (isDevice) {
			params.put("deviceId", id);
			params.put("nickName", firstName);
		} else {
			params.put("FirstName", firstName);
			params.put("LastName", lastName);
		}

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat(url), params, null).getResponseAsString().trim();
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}

	/**
	* Set the device doNotDisturb option.
	*/
	public int setDoNotDisturb(Context ctx, String email, String password, String deviceId, String doNotDisturb) {

		// doNotDisturb is passed through as a string exactly as the caller gives it.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);
		params.put("doNotDisturb", doNotDisturb);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("setDoNotDisturb"), params, null).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			System.out.println(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	* Enable or disable the motion sensor 
	*/
	public int setMotionSensor(Context ctx, String email, String password, String deviceId, String motionSensor) {

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);
		params.put("motionSensor", motionSensor);

		// Starts at -1 and catches every Exception, so any failure before errorCode runs,
		// including a thrown IOException, returns -1 instead of a mapped code.
		int ret = -1;
		try {
			String result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("setMotionSensor"), params, null).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			System.out.println(result);
			ret = errorCode(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	* Get the motion sensor status of the device  
	*/
	public boolean getMotionSensor(Context ctx, String email, String password, String deviceId) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);

		boolean ret = false;
		try {
			// True only when the trimmed reply is exactly "true"; any other reply or any exception
			// yields false, so a failed request looks the same as a disabled sensor.
			ret = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getMotionSensor"), params, null).getResponseAsString().trim().equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	* Get the device do not disturb, this simply lets you know if DND is enabled
	*/
	public boolean getDoNotDisturb(Context ctx, String email, String password, String deviceId) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);

		boolean ret = false;
		try {
			// Same rule as getMotionSensor: only an exact "true" reply gives true.
			ret = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getDoNotDisturb"), params, null).getResponseAsString().trim().equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	* Enable/Disable the digital doorbell function 
	*/
	public int setDigitalDoorbell(Context ctx, String email, String password, String deviceId, String digitalDoorbell) {

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);
		params.put("digitalDoorbell", digitalDoorbell);

		// Like setMotionSensor, it returns -1 when an exception stops the call before errorCode
		// runs.
		int ret = -1;
		try {
			String result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("setDigitalDoorbell"), params, null).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			System.out.println(result);
			ret = errorCode(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	* Get the digital doorbell status  
	*/  
	public boolean getDigitalDoorbell(Context ctx, String email, String password, String deviceId) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);

		boolean ret = false;
		try {
			// Returns false both when the server reports the doorbell off and when the request
			// fails.
			ret = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getDigitalDoorbell"), params, null).getResponseAsString().trim().equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	* Get the devices and store them in the account, which is returned
	*/
	public SKBAccountData getDevices(Context ctx, String email, String password) {

		// A full refresh makes up to four posts in order: getUserInformation, getUser, getWatchers
		// (all inside getAllUsers), then getDevices. The same params map is reused for each.
		SKBConfig idcConfig = SKBConfig.getIDCConfig(ctx);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		SKBAccountData account = getAllUsers(ctx, idcConfig, params, email, password);

		try {
			String result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getDevices"), params, idcConfig).getResponseAsString().trim();
			SKBLogger.d("SKBAccountManager#getDevices " + result);
			// The device list is stored only when the account was built and the reply does not
			// contain the quoted "Error:" text; a null account is passed back so callers such as
			// login can detect the failure.
			if (result.contains("\"Error:\"") || account == null) {
				return account;
			}
			// The trimmed reply is stored as the raw device string, and parsing is left to
			// SKBAccountData.
			account.setDevices(result);
			idcConfig.saveAccount(account);
			return account;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return account;
	}

	/**
	* Get the users of this account and store them in the account, which is returned
	*/
	public SKBAccountData getAllUsers(Context ctx, SKBConfig idcConfig, HashMap<String,String> params, String email, String password) {

		// Builds the account first, then stores the raw getWatchers reply as its users under the
		// same rule as getDevices: skipped when the account is null or the reply contains the
		// quoted "Error:" text.
		SKBAccountData account = getUserInformation(ctx, idcConfig, params, email, password);
		try {
			String result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getWatchers"), params, idcConfig).getResponseAsString().trim();
			SKBLogger.d(result);
			if (result.contains("\"Error:\"") || account == null) {
				return account;
			}
			account.setUsers(result);
			idcConfig.saveAccount(account);
			return account;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return account;
	}
	
	/**
	* Get the shared watchers to a device   
	*/
	public String getDeviceUsers(Context ctx, String email, String password, String deviceId) {

		// Returns the raw trimmed reply without caching it; on IOException the caller receives the
		// starting string, not an error code.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);
		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getDeviceWatchers"), params, null).getResponseAsString().trim();
			SKBLogger.d(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	* Get the device's socket. 
	*/
	public String getDeviceSocket(Context ctx, String email, String password, String deviceId) {

		// Like getDeviceUsers, it returns the raw reply, but it catches every Exception, so any
		// failure returns the starting string.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("deviceId", deviceId);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getDeviceSocket"), params, null).getResponseAsString().trim();
			SKBLogger.d(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * pair a new device to an existing sub-user
	 */
	public int setWatcherDevice(Context ctx, String email, String password, String wUserId, String deviceId) {

		// wUserId and deviceId together name the pairing; on success the cache is reloaded through
		// getDevices.
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("wUserId", wUserId);
		params.put("deviceId", deviceId);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("setWatcherDevice"), params, null).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			SKBLogger.d(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	 * Posts the same four fields as setWatcherDevice to the removeWatcherDevice endpoint,
	 * refreshes the cache on success, and returns the mapped reply.
	 */
	public int removeWatcherDevice(Context ctx, String email, String password, String wUserId, String deviceId) {

		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("wUserId", wUserId);
		params.put("deviceId", deviceId);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("removeWatcherDevice"), params, null).getResponseAsString().trim(); 
			if (result.equals("\"Error: 0\"")) { getDevices(ctx, email, password); }
			SKBLogger.d(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	* Logout 
	*/  
	public int logout(Context ctx) {
		// Sends an empty parameter map; the stored config is passed to the client along with it.
		SKBConfig idcConfig = SKBConfig.getIDCConfig(ctx);
		HashMap<String,String> params = new HashMap<String,String>();

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("logOut"), params, idcConfig).getResponseAsString().trim(); 
			SKBLogger.d("result: " + result);
			// Only the auto-login flag depends on the server's success reply; the token removal,
			// push-off and email reset below run whenever the post returned without throwing.
			if (result.equals("\"Error: 0\"")) {
				setAutoLogin(ctx, idcConfig, false);
			}
			// A missing token or one shorter than 10 characters is replaced by the one stored in
			// SKBConfig before the removal request.
			if (tok == null || tok.length() < 10) {
				SKBLogger.d("GOT NO TOKEN");
				tok = SKBConfig.getIDCConfig(ctx).getDeviceToken();
			}
			// The stored email and password are read here, before the next lines overwrite the
			// email, so the removal request still carries the logged-in user's credentials.
			removeMobileDeviceToken(ctx, idcConfig, SKBConfig.getIDCConfig(ctx).getEmail(), SKBConfig.getIDCConfig(ctx).getPassword(), tok);
			setPushNotification(ctx, idcConfig, false);
			SKBConfig.getIDCConfig(ctx).setEmail("noemail@foo.bar");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	* Sends a lost password request for the given email.
	*/  
	public int lostPassword(Context ctx, String email) {

		// Only the user name is sent, and the reply is mapped with errorCode without touching the
		// stored account.
		SKBConfig idcConfig = SKBConfig.getIDCConfig(ctx);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);

		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("lostPassword"), params, idcConfig).getResponseAsString().trim(); 
			SKBLogger.d(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	 * Checks the password with the server and loads the account's data
	 * @return true if the login succeeded and the account data was loaded
	 */
	public boolean login(Context ctx, String email, String password) {
		// Login needs two things: checkPassword must see the exact success reply, and the
		// getDevices refresh must build an account. Auto login and push are turned on only after
		// both succeed.
		SKBConfig idcConfig = SKBConfig.getIDCConfig(ctx);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		
		boolean loggedIn = false;
		if (checkPassword(ctx, idcConfig, params, email, password)) { 
			SKBAccountData account = getDevices(ctx, email, password);
			if (account != null) {
				setAutoLogin(ctx, idcConfig, true);
				setPushNotification(ctx, idcConfig, true);
				loggedIn = true;
			}
		}
		return loggedIn;
	}
	
	/**
	 * Makes two posts: getUserInformation supplies FirstName, LastName and UserName, and getUser
	 * supplies the id and icon. If the first reply is not valid JSON, the JSONException skips the
	 * getUser call and null is returned.
	 */
	private SKBAccountData getUserInformation(Context ctx, SKBConfig idcConfig, HashMap<String,String> params, String email, String password) {
		SKBAccountData account = null;
		try {
			String result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getUserInformation"), params, idcConfig).getResponseAsString().trim();
			JSONObject data = new JSONObject(result);
			SKBLogger.d(result);
			account = getUser(ctx, idcConfig, params, email, password);
			if(email != null && account != null) { account.setEmail(email); }
			if(password != null && account != null) { account.setPassword(password); }
			if(data != null && account != null) {
				account.setFirstName(data.getString("FirstName"));
				account.setLastName(data.getString("LastName"));
				account.setUserName(data.getString("UserName")); 
			}
			if (account != null) {
				// Copies the current push and auto-login flags from SKBConfig onto the new account
				// so that saving it does not overwrite those settings.
				account.setPushNotification(SKBConfig.getIDCConfig(ctx).pushNotificationEnabled());
				account.setAutoLoginEnabled(SKBConfig.getIDCConfig(ctx).autoLoginEnabled());
				SKBLogger.d(data.toString());
				idcConfig.saveAccount(account);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return account;
	}
	
	private SKBAccountData getUser(Context ctx, SKBConfig idcConfig, HashMap<String,String> params, String email, String password) {
		SKBAccountData account = null;
		try {
			// If the reply is not valid JSON, account stays null. If it parses but lacks UserId or
			// Icon, getString throws after the account was created, so a partly filled account is
			// returned.
			String result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("getUser"), params, idcConfig).getResponseAsString().trim();
			JSONObject data = new JSONObject(result);
			SKBLogger.d(result);
			account = new SKBAccountData();
			account.setEmail(email);
			account.setPassword(password);
			account.setUserId(data.getString("UserId")); 
			account.setUserIconUrl(data.getString("Icon")); 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return account;
	}
	
	/**
	 * Rebuilds an account from SKBConfig's stored values, copying each field only when it is
	 * non-null. The flags are copied as is. With a null ctx it returns a new account with nothing
	 * copied.
	 */
	private SKBAccountData saveUserSettings(Context ctx, SKBConfig idcConfig) {
		SKBAccountData account = new SKBAccountData();
		if (ctx != null) {
			if (SKBConfig.getIDCConfig(ctx).getEmail() != null) account.setEmail(SKBConfig.getIDCConfig(ctx).getEmail());
			if (SKBConfig.getIDCConfig(ctx).getUserName() != null) account.setUserName(SKBConfig.getIDCConfig(ctx).getUserName());
			if (SKBConfig.getIDCConfig(ctx).getPassword() != null) account.setPassword(SKBConfig.getIDCConfig(ctx).getPassword());
			if (SKBConfig.getIDCConfig(ctx).getFirstName() != null) account.setFirstName(SKBConfig.getIDCConfig(ctx).getFirstName());
			if (SKBConfig.getIDCConfig(ctx).getLastName() != null) account.setLastName(SKBConfig.getIDCConfig(ctx).getLastName());
			if (SKBConfig.getIDCConfig(ctx).getUserId() != null) account.setUserId(SKBConfig.getIDCConfig(ctx).getUserId());
			if (SKBConfig.getIDCConfig(ctx).getDevices() != null) { account.setDevices(SKBConfig.getIDCConfig(ctx).getDevices()); }
			if (SKBConfig.getIDCConfig(ctx).getUsers() != null) { account.setUsers(SKBConfig.getIDCConfig(ctx).getUsers()); }
			if (SKBConfig.getIDCConfig(ctx).getUserIconUrl() != null) account.setUserIconUrl(SKBConfig.getIDCConfig(ctx).getUserIconUrl());
			if (SKBConfig.getIDCConfig(ctx).getDeviceToken() != null) account.setDeviceToken(SKBConfig.getIDCConfig(ctx).getDeviceToken());
			account.setPushNotification(SKBConfig.getIDCConfig(ctx).pushNotificationEnabled());
			account.setAutoLoginEnabled(SKBConfig.getIDCConfig(ctx).autoLoginEnabled());
		}
		return account;
	}
	
	/**
	 * Read-modify-write of the whole stored account: every other field is taken from SKBConfig, so
	 * only the auto-login flag changes.
	 */
	public void setAutoLogin(Context ctx, SKBConfig idcConfig, boolean autoLogin) {
		SKBAccountData account = saveUserSettings(ctx, idcConfig);
		account.setAutoLoginEnabled(autoLogin); 
		idcConfig.saveAccount(account);
		System.out.println("Pushnotification: " + SKBConfig.getIDCConfig(ctx).pushNotificationEnabled());
		System.out.println("AutoLogin: " + SKBConfig.getIDCConfig(ctx).autoLoginEnabled());
	}

	/**
	 * Same read-modify-write as setAutoLogin, changing only the push flag.
	 */
	public void setPushNotification(Context ctx, SKBConfig idcConfig, boolean pushNotification) {
		SKBAccountData account = saveUserSettings(ctx, idcConfig);
		account.setPushNotification(pushNotification); 
		idcConfig.saveAccount(account); 
		System.out.println("Pushnotification: " + SKBConfig.getIDCConfig(ctx).pushNotificationEnabled());
		System.out.println("AutoLogin: " + SKBConfig.getIDCConfig(ctx).autoLoginEnabled());
	}

	/**
	 * Sets only the in-memory token; nothing is saved to SKBConfig.
	 */
	public void setTok(String token) {
		tok = token;
	}

	public String getTok() {
		return tok;
	}
	
	public void setDeviceToken(Context ctx, SKBConfig idcConfig, String token) {
		SKBLogger.d("###>>> Setting token to: " + token);
		// The token is stored in SKBConfig before saveUserSettings runs, then set again on the
		// rebuilt account and on idcConfig before the save, and finally mirrored into tok.
		SKBConfig.getIDCConfig(ctx).setDeviceToken(token);
		SKBAccountData account = saveUserSettings(ctx, idcConfig);
		account.setDeviceToken(token);
		idcConfig.setDeviceToken(token);
		idcConfig.saveAccount(account);
		tok = token;
	}
	
	/**
	 * Returns the token stored in SKBConfig, and as a side effect refreshes tok from the account
	 * rebuilt by saveUserSettings.
	 */
	public String getDeviceToken(Context ctx, SKBConfig idcConfig) {
		String savedToken = SKBConfig.getIDCConfig(ctx).getDeviceToken();
		SKBAccountData account = saveUserSettings(ctx, idcConfig);
		tok = account.getDeviceToken();
		SKBLogger.d("###>>> Getting token:" + savedToken + " or: " + tok);
		return savedToken;
	}

	/**
	 * add device token
	 */
	public int addMobileDeviceToken(Context ctx, SKBConfig idcConfig, String email, String password, String token) {
		// savedToken is loaded from idcConfig or from the rebuilt account only to fill tok when
		// tok is missing or shorter than 10 characters; the request itself sends the token
		// argument.
		String savedToken = idcConfig.getDeviceToken();
		if (savedToken == null || savedToken.length() < 10) {
			SKBAccountData account = saveUserSettings(ctx, idcConfig);
			savedToken = account.getDeviceToken();
		}
		if (tok == null || tok.length() < 10) {
			tok = savedToken;
		}
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("token", token);
		// deviceType is always sent as "2", here and in removeMobileDeviceToken.
		params.put("deviceType", "2");
		
		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("addMobileDeviceToken"), params, idcConfig).getResponseAsString().trim();
			SKBLogger.d(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	 * Delete a token for a specific user, sent with deviceType 2.
	 * @return int responseCode
	 */
	public int removeMobileDeviceToken(Context ctx, SKBConfig idcConfig, String email, String password, String token) {
		// Logs the user name and token, then posts them with the password to
		// deleteMobileDeviceToken and maps the reply through errorCode.
		SKBLogger.d("userName: " + email);
		SKBLogger.d("token: " + token);
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userName", email);
		params.put("password", password);
		params.put("token", token);
		params.put("deviceType", "2");

		String result = "\"NO INTERNET\"";
		SKBLogger.d("*** DELETING DEVICE TOKEN !!! ###>>>");
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("deleteMobileDeviceToken"), params, idcConfig).getResponseAsString().trim();
			SKBLogger.d("*** DELETING DEVICE TOKEN RESULT:" + result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return errorCode(result);
	}
	
	/**
	 * Posts the credentials to the logIn endpoint and reports true only for the exact success
	 * reply; an IOException leaves the starting string, so the result is false.
	 */
	private boolean checkPassword(Context ctx, SKBConfig idcConfig, HashMap<String,String> params, String email, String password) {
		String result = "\"NO INTERNET\"";
		try {
			result = SKBRestHttpClient.getInstance(ctx).post(SKBConfig.serverUrl.concat("logIn"), params, idcConfig).getResponseAsString().trim(); 
			SKBLogger.d(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		SKBLogger.d(result + " =  \"Error: 0\":" + result.equals("\"Error: 0\""));
		return result.equals("\"Error: 0\"");
	}
}

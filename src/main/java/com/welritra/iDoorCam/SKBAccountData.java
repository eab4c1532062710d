/*
 * Plain mutable holder for one user's account fields and two flags, with a getter and setter per
 * field and no checks. Each String field stays null until it is set, and both flags start false.
 */
package com.welritra.iDoorCam;

/*
 * Holds the account data that SKBConfig saves.
 */
public class SKBAccountData {

	private String userId;
	private String email;
	private String userName;
	/**
	 * Stored exactly as given; nothing here transforms or hides it.
	 */
	private String password;
	private String firstName;
	private String lastName;
	/**
	 * Kept as a single String rather than a list; any structure inside it is left to the code that
	 * reads and writes it.
	 */
	private String devices;
	private String users;
	private String userIconUrl;
	private String deviceToken;
	private boolean autoLogin;
	private boolean pushNotification;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDevices() {
		return devices;
	}

	public void setDevices(String devices) {
		this.devices = devices;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public String getUserIconUrl() {
		return userIconUrl;
	}

	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	/**
	 * The flag accessors do not follow the get/is naming, and the push setter is
	 * setPushNotification. Code that pairs getters and setters by bean naming will therefore not
	 * see these two flags.
	 */
	public boolean autoLoginEnabled() {
		return autoLogin;
	}

	public void setAutoLoginEnabled(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean pushNotificationEnabled() {
		return pushNotification;
	}

	public void setPushNotification(boolean pushNotification) {
		this.pushNotification = pushNotification;
	}
}

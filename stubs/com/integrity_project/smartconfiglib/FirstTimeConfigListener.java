// Stand-in for TI's SmartConfig library (com.integrity_project.smartconfiglib), which cannot be had;
// written from the app's calls (ConnectNetworkActivity, SKBApiManager).
package com.integrity_project.smartconfiglib;

/**
 * Receives the outcome of a FirstTimeConfig transmission.
 */
public interface FirstTimeConfigListener {

	enum FtcEvent {
		FTC_SUCCESS,
		FTC_ERROR,
		FTC_TIMEOUT
	}

	/**
	 * @param ev what happened
	 * @param ex the cause for FTC_ERROR, else null
	 */
	void onFirstTimeConfigEvent(FtcEvent ev, Exception ex);
}

/*
 * Receives first-time configuration events from the smart-config library, printing any
 * accompanying exception's stack trace and otherwise ignoring every event.
 */
package com.welritra.iDoorCam.manager;

import com.integrity_project.smartconfiglib.FirstTimeConfigListener;

public class SKBApiManager implements FirstTimeConfigListener{
		
	@Override
	public void onFirstTimeConfigEvent(FtcEvent ev, Exception ex) {
		if (ex != null) ex.printStackTrace();
        switch(ev) {
            default:
            	break;
        }			
	}

}

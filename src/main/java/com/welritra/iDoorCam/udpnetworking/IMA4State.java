package com.welritra.iDoorCam.udpnetworking;

public class IMA4State {

	public int valprev; // Previous output value
	public int index; // Index into stepsize table

}

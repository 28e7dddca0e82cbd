/*
 * Holds a camera failure as an integer code, matched against the BG_ constants; toString prints
 * just that number.
 */
package com.sydato.sdk.lib;

public class CameraError {
	public static int BG_UNKNOWN = 0;
	public static int BG_NO_CAMERA = 1;
	public static int BG_NO_CAMERA_PERMISSION = 2;
	
	public int code;
	@Override
	public String toString() {
		return code + "";
	}
	
	
}

package com.branotec.android.support;

import android.os.Build;

/**
 * Checks for the handset models whose audio needs special handling, from android.os.Build.
 */
public class PhoneModel
{
	/**
	 * A ZTE handset other than the U880, which has its own check.
	 */
	public static boolean IsZTE()
	{
		return "ZTE".equalsIgnoreCase(Build.MANUFACTURER) && !IsZTEU880();
	}
	
	public static boolean IsZTEU880()
	{
		return Build.MODEL.toUpperCase().contains("U880");
	}
	
	public static boolean IsNexus5()
	{
		return "Nexus 5".equalsIgnoreCase(Build.MODEL);
	}
	
	/**
	 * The Galaxy Y models are GT-S5360, GT-S5363 and GT-S5369.
	 */
	public static boolean isGalaxyY()
	{
		return Build.MODEL.toUpperCase().startsWith("GT-S536");
	}
	
	/**
	 * True where AudioManager.MODE_IN_COMMUNICATION does not exist (before API 11), so calls use
	 * MODE_IN_CALL.
	 */
	public static boolean ChangeVoIPProfile()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}
}

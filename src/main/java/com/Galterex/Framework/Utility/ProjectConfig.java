/*
 * Holds project-wide constants and mutable static settings: protocol and promote codes, screen
 * metrics, touch and sensor tuning, network ports, and an enum of setting names.
 */
package com.Galterex.Framework.Utility;

import android.graphics.Point;

public class ProjectConfig
{
	public static final int CONNECTION_TIMEOUT = 15000;
	
	public static final String SETTING_FILE = "SETTING_FILE";
	
	// protocol
	public static final short PROTOCAL_OEM_CODE = 0;
	/**
	 * (1 << 12) + (0 << 8) + 4 = 4096 + 0 + 4 = 4100, or 0x1004: 1 in bits 12 to 15, 0 in bits 8
	 * to 11 and 4 in the low byte.
	 */
	public static final short PROTOCAL_VERSION = (short) ((1 << 12) + (0 << 8) + 4);
	
	// promote code
	public static final String WEB_PROMOTE_CODE = "000";
	public static final String MOBILE_PROMOTE_CODE = "004";
	
	// easy viwe
	public static final float RESET_VIEW_RATE = 3.0f;
	
	// device display data
	public static float SCREEN_WIDTH = 0f;
	/**
	 * Size fields start at 0 and density and scale fields at 1; they are non-final, so they can be
	 * reassigned at runtime.
	 */
	public static float SCREEN_HEIGHT = 0f;
	public static float SCREEN_DENSITY = 1f;
	public static float SCREEN_SCALE = 1f;
	public static float SCREEN_SCALE_X = 1f;
	public static float SCREEN_SCALE_Y = 1f;
	
	// image view touch data
	public static final float SCREEN_DEFAULT_WIDTH = 320f;
	public static final float SCREEN_DEFAULT_HEIGHT = 480f;
	public static final float SLIDER_LIMIT_PERCENT = 50f;
	/**
	 * One mutable Point is shared, so changing its x or y is seen by every holder of the
	 * reference.
	 */
	public static Point BASE_POSITION = new Point(0, 0);
	
	// sensor data
	public static float SENSOR_FREQUENCY = 80f;
	public static String SENSOR_LIST = "";
	
	// touchpad
	public static float TOUCHPAD_SENSITIVITY = 1f;
	
	// broadcast connection
	public static boolean STRING_MODE = false;
	public static int DEFAULT_TCP_PORT = 54321;
	public static int DEFAULT_UDP_PORT = 54322;
	public static int BROADCAST_PORT = 48375;
	/**
	 * The all-ones IPv4 address is the limited broadcast address.
	 */
	public static String DEFAULT_BROADCAST_IPADDRESS = "255.255.255.255";
	public static final String AiwiClientActionNewUpdate = "com.galterex.action.newupdate";
	
	// setting file
	public static enum SETTING_FLAG
	{
		SETTING_FILE,
		SETTING_USER_ID,
		SETTING_PASSWORD,
		SETTING_PINCODE,
		SETTING_AUTO_LOGIN,
		SETTING_LOGIN_FLAG,
	}
}

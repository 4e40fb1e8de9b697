/*
 * Holds the SSID, password and security type of one Wi-Fi network, ready for
 * AIWifiManager.connectNetwork to read.
 */
package com.Galterex.Framework.Wifi;

public class AINetworkDevice {
	private String m_ssid = null;
	private String m_password = null;
	private NetworkType m_type;
	
	protected String DEBUG_TAG = null;
	
// IN/OUT enumerations //////////
	public enum NetworkType {
		NETWORK_WEP,
		NETWORK_WPA,
		NETWORK_NOPASS,
		NETWORK_INVALID
	}
/////////////////////////////////
	
	public AINetworkDevice() {
		// The runtime simple class name gives each subclass its own log tag.
		DEBUG_TAG = "▉" + this.getClass().getSimpleName();
		m_ssid = "";
		m_password = "";
		// INVALID as the default makes connectNetwork refuse the device until a type is set.
		m_type = NetworkType.NETWORK_INVALID;
	}
	
	public void setSSID(String ssid) {
		m_ssid = ssid;
	}
	
	public String getSSID() {
		return m_ssid;
	}
	
	public void setPassword(String password) {
		m_password = password;
	}
	
	public String getPassword() {
		return m_password;
	}
	
	public void setNetworkType(NetworkType type) {
		m_type = type;
	}

	/**
	 * Matching ignores case, and WPA2 maps to NETWORK_WPA. Unknown strings leave the type
	 * unchanged, and a null argument throws NullPointerException.
	 */
	public void setNetworkType(String type) {
		if(type.equalsIgnoreCase("WEP")) {
			m_type = NetworkType.NETWORK_WEP;
		}
		else if(type.equalsIgnoreCase("WPA")) {
			m_type = NetworkType.NETWORK_WPA;
		}
		else if(type.equalsIgnoreCase("WPA2")) {
			m_type = NetworkType.NETWORK_WPA;
		}
		else if(type.equalsIgnoreCase("NOPASS")) {
			m_type = NetworkType.NETWORK_NOPASS;
		}
		else if(type.equalsIgnoreCase("INVALID")) {
			m_type = NetworkType.NETWORK_INVALID;
		}
	}
	
	
	public NetworkType getNetworkType() {
		return m_type;
	}
	
}

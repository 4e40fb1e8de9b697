/*
 * Wraps an Android WifiManager to join a network described by an AINetworkDevice. connectNetwork
 * rejects a device with an empty SSID or an INVALID type. Otherwise it builds a WifiConfiguration
 * whose key and cipher settings depend on the type. It then disconnects, removes any saved network
 * with the same quoted SSID, and adds, enables and reassociates the new one. The helpers quote
 * strings and spot hex keys in the form WifiConfiguration expects.
 */
package com.Galterex.Framework.Wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.Galterex.Framework.Utility.Utility;

import java.util.List;
import java.util.regex.Pattern;

public class AIWifiManager {
	private WifiManager m_wifiManager;
	
	protected String DEBUG_TAG = null;
	
	public AIWifiManager(WifiManager wifiManager) {
		DEBUG_TAG = "▉" + this.getClass().getSimpleName();
		m_wifiManager = wifiManager;
	}
	
	public void setWifiEnabled(boolean enabled) {
		m_wifiManager.setWifiEnabled(enabled);
	}
	
	public void connectNetwork(AINetworkDevice node) {
		if(node.getSSID() == null || node.getSSID().length() == 0) {
			Utility.DebugLog(DEBUG_TAG, "SSID"+"不存在，無法建立連線");
			return;
		}
			
		if (node.getNetworkType() == AINetworkDevice.NetworkType.NETWORK_INVALID) {
			Utility.DebugLog(DEBUG_TAG, "網路類型"+"不正確，無法建立連線");
			return;
		}
		
		WifiConfiguration config = new WifiConfiguration();
		// Clearing every bitset ensures that only the flags set in the switch below apply.
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
	
		// WifiConfiguration expects an ASCII SSID in double quotes, and the quoted form is also
		// what the existing-network lookup compares against.
		config.SSID = convertToQuotedString(node.getSSID());
		config.hiddenSSID = true;
		
		switch (node.getNetworkType()) {
			case NETWORK_WEP:
				// Hex WEP keys go in raw, while ASCII keys must be quoted to be read as text.
				if (isHexWepKey(node.getPassword())) {
					config.wepKeys[0] = node.getPassword();
				} else {
					config.wepKeys[0] = convertToQuotedString(node.getPassword());
				}

				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);
				
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.wepTxKeyIndex = 0;
				
				break;
				
			case NETWORK_WPA:
				if (HEX_DIGITS_64.matcher(node.getPassword()).matches()) {
					// A 64-digit hex key is passed as is, a passphrase must be quoted
					config.preSharedKey = node.getPassword();
				} else {
					config.preSharedKey = convertToQuotedString(node.getPassword());
				}

				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP);

				config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // For WPA
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); // For WPA2
				// Allowing both WPA and RSN lets the same profile join WPA and WPA2 access points.
				config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

				break;

			case NETWORK_NOPASS:
				// Open network: there is no key management and an empty key slot.
				config.wepKeys[0] = "";
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.wepTxKeyIndex = 0;
				break;

			default:
				break;
		}
		
		WifiConfiguration tempConfig = findNetworkInExistingConfig(m_wifiManager, config.SSID);
       
		// The current link is dropped first, then any saved profile with this SSID is removed and
		// the removal saved, so addNetwork creates a fresh entry.
		m_wifiManager.disconnect();
		if (tempConfig != null) {
			m_wifiManager.removeNetwork(tempConfig.networkId);
			m_wifiManager.saveConfiguration();
		}
		
		int networkId = m_wifiManager.addNetwork(config);
		// addNetwork returns -1 on failure; the method then stops without enabling anything.
		if(networkId < 0) {
			Utility.DebugLog(DEBUG_TAG, "networkId:"+networkId);
			return;
		}

		// Passing true disables all other configured networks so that the device attempts this
		// one.
		boolean enabled = m_wifiManager.enableNetwork(networkId, true);
		if(enabled == false) {
			networkId = -1;
			Utility.DebugLog(DEBUG_TAG, "networkId:"+networkId);
			return;
		}
			
		// Reassociate starts the connection with the newly enabled network.
		m_wifiManager.reassociate();
	}
	
	 /**
	  * Returns null for null and "" for empty input. A string already wrapped in quotes comes back
	  * unchanged, so quoting is never doubled: abc becomes "abc".
	  */
	 private String convertToQuotedString(String string) {
		    if (string == null) {
		      return null;
		    }
		    if (TextUtils.isEmpty(string)) {
		      return "";
		    }

		    int lastPos = string.length() - 1;
		    if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
		      return string;
		    }

		    return '"' + string + '"';
		  }
	
	 public static final Pattern HEX_DIGITS = Pattern.compile("[0-9A-Fa-f]+");
	 public static final Pattern HEX_DIGITS_64 = Pattern.compile("[0-9A-Fa-f]{64}");
	 
	 /**
	  * Only whole-string hex of length 10, 26 or 58 counts, so a 10-character key containing a
	  * letter past F is quoted as ASCII.
	  */
	 private boolean isHexWepKey(CharSequence key) {
	    boolean hexWep;
	    if (key != null) {
	    	final int length = key.length();
	    	hexWep = (length == 10 || length == 26 || length == 58) && HEX_DIGITS.matcher(key).matches();
	    }
	    else {
	    	hexWep = false;
	    }
	    		    
	    return hexWep;
	 }
	
	private WifiConfiguration findNetworkInExistingConfig(WifiManager wifi, String newSSID) {
		WifiConfiguration ret = null;
		final List<WifiConfiguration> existingConfigs = wifi.getConfiguredNetworks();
		// The list is null while Wi-Fi is off; then no network is configured yet.
		if (existingConfigs == null)
			return ret;
		for (final WifiConfiguration existingConfig : existingConfigs) {
			// The first profile whose stored SSID equals the quoted SSID wins.
			if (existingConfig.SSID.equals(newSSID)) {
				ret = existingConfig;
				break;
			}
		}
		return ret;
	}
}

// Stand-in for a network library that no registry serves: the wifi network's broadcast address.
package br.com.yashar;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import anywheresoftware.b4a.BA;

public class GetBroadcast {
	public String getBroadcast() {
		DhcpInfo dhcp = ((WifiManager) BA.applicationContext.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
		int b = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		return (b & 0xff) + "." + (b >> 8 & 0xff) + "." + (b >> 16 & 0xff) + "." + (b >>> 24);
	}
}

/*
 * Reads the current DHCP lease from WifiManager and prints its IP address, gateway and netmask as
 * dotted text; each getter reads a fresh lease.
 */
package com.syrovan.utility;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * 当前 Wi-Fi 的地址信息（来自 DHCP），用于局域网搜索。
 */
public class WifiAdmin {
	private final WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		// Uses the application context, so the manager is not tied to the caller's lifetime.
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public String getIPAddress() {
		DhcpInfo info = getDhcpInfo();
		// With no manager or no lease the value is 0, printed as 0.0.0.0.
		return toAddress(info == null ? 0 : info.ipAddress);
	}

	public String getGateway() {
		DhcpInfo info = getDhcpInfo();
		return toAddress(info == null ? 0 : info.gateway);
	}

	public String getMask() {
		DhcpInfo info = getDhcpInfo();
		return toAddress(info == null ? 0 : info.netmask);
	}

	private DhcpInfo getDhcpInfo() {
		return mWifiManager == null ? null : mWifiManager.getDhcpInfo();
	}

	// DhcpInfo keeps addresses with the first byte lowest
	private static String toAddress(int address) {
		// Example: 0x0101A8C0 prints as 192.168.1.1. The & 0xFF drops the sign bits that >> copies
		// into the top byte.
		return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "."
				+ ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
	}
}

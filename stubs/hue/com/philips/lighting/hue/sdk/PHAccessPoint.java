// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.hue.sdk;

public class PHAccessPoint {

	private String ipAddress;
	private String username;
	private String macAddress;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}

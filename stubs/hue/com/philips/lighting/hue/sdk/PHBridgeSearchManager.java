// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.hue.sdk;

import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class PHBridgeSearchManager {

	private final PHHueSDK sdk;

	PHBridgeSearchManager(PHHueSDK sdk) {
		this.sdk = sdk;
	}

	// the bridge of the hue.bridge setting is the one access point found; its MAC comes from its /api/config
	public void search(boolean upnp, boolean portal) {
		String address = System.getProperty("hue.bridge");
		List<PHAccessPoint> found = new Vector<PHAccessPoint>();
		if (address != null) {
			PHAccessPoint ap = new PHAccessPoint();
			ap.setIpAddress(address);
			try {
				ap.setMacAddress(new JSONObject(new String(new URL("http://" + address + "/api/config").openStream().readAllBytes(), "UTF-8")).optString("mac", null));
			} catch (Exception e) {
			}
			found.add(ap);
		}
		for (PHSDKListener l : sdk.notificationManager.listeners)
			l.onAccessPointsFound(found);
	}
}

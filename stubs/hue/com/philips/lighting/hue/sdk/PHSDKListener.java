// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;

import java.util.List;

public interface PHSDKListener {

	void onAccessPointsFound(List<PHAccessPoint> accessPoints);

	void onAuthenticationRequired(PHAccessPoint accessPoint);

	void onBridgeConnected(PHBridge bridge, String username);

	void onCacheUpdated(List<Integer> cacheNotifications, PHBridge bridge);

	void onError(int code, String message);
}

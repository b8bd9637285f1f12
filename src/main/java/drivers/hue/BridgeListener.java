/*
 * Routes the hue SDK callbacks to the drivers registered with it. Each driver is kept together
 * with an optional bridge MAC. A callback about an access point or a fresh connection goes to the
 * first registered driver that has no bridge yet and whose MAC is unset or matches. Once a driver
 * holds a bridge, only cache updates for that bridge reach it, while every driver logs each error.
 * The bridge username is kept in a user variable named after the driver, so a later connection can
 * reuse it.
 */
package drivers.hue;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.raldabex.userBase;

import java.util.List;
import java.util.Vector;

// the SDK listener of the hue drivers: connects each driver to its bridge (by MAC, or any when the driver names none)
class BridgeListener implements PHSDKListener {

	static final BridgeListener INSTANCE = new BridgeListener();

	private final List<Object[]> drivers = new Vector<Object[]>();		// driver, mac

	// a restarted driver replaces the one of the same server name
	void register(Driver driver, String mac) {
		// Matched by driver name, so a driver registered again leaves only its newest entry.
		drivers.removeIf(d -> ((Driver) d[0]).getName().equals(driver.getName()));
		drivers.add(new Object[] { driver, mac });
	}

	void unregister(PHBridge bridge) {
		// Walks a copy, so entries can be removed from the list while looping.
		for (Object[] d : new Vector<Object[]>(drivers))
			if (((Driver) d[0]).getBridge() == bridge)
				drivers.remove(d);
	}

	private Driver driverOf(String mac) {
		for (Object[] d : drivers) {
			Driver driver = (Driver) d[0];
			// A driver that already holds a bridge is skipped, so one driver takes at most one
			// bridge.
			if (driver.getBridge() == null && (d[1] == null || ((String) d[1]).equalsIgnoreCase(mac)))
				return driver;
		}
		return null;
	}

	private static String usernameVar(Driver driver) {
		return "__raldabex__hue_" + driver.getName() + "_username!";
	}

	public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
		for (PHAccessPoint ap : accessPoints) {
			Driver driver = driverOf(ap.getMacAddress());
			if (driver != null) {
				// The stored username from an earlier connection is offered, so the push-link is
				// needed only when the bridge rejects it.
				ap.setUsername(userBase.varGet(usernameVar(driver)));
				driver.getPhHueSDK().connect(ap);
			}
		}
	}

	// push-link: the bridge's button is awaited
	public void onAuthenticationRequired(PHAccessPoint ap) {
		Driver driver = driverOf(ap.getMacAddress());
		if (driver != null) {
			driver.ioWrite(true, "authentication", "1");
			driver.messageLog("Push the link button of the bridge");
			driver.getPhHueSDK().startPushlinkAuthentication(ap);
		}
	}

	public void onBridgeConnected(PHBridge bridge, String username) {
		// Matching runs before setBridge, while the driver is still bridgeless, so it is still
		// found.
		Driver driver = driverOf(bridge.getResourceCache().getBridgeConfiguration().getMacAddress());
		if (driver != null) {
			userBase.varSet(usernameVar(driver), username);
			driver.setBridge(bridge);
		}
	}

	public void onCacheUpdated(List<Integer> cacheNotifications, PHBridge bridge) {
		for (Object[] d : drivers)
			if (((Driver) d[0]).getBridge() == bridge)
				((Driver) d[0]).updateLightsState();
	}

	public void onError(int code, String message) {
		// The SDK error names no bridge, so every registered driver logs it.
		for (Object[] d : drivers)
			((Driver) d[0]).errorLog("Bridge error: " + code + " - " + message);
	}
}

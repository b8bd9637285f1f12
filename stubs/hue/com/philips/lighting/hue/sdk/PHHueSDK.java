// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PHHueSDK {

	final PHNotificationManager notificationManager = new PHNotificationManager();
	private final List<Thread> heartbeats = new Vector<Thread>();
	private String appName = "app", deviceName = "device";

	public static PHHueSDK create() {
		return new PHHueSDK();
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public PHNotificationManager getNotificationManager() {
		return notificationManager;
	}

	// service 1: the bridge search
	public Object getSDKService(byte service) {
		return service == 1 ? new PHBridgeSearchManager(this) : null;
	}

	// nothing to keep: each heartbeat names its bridge
	public void setSelectedBridge(PHBridge bridge) {
	}

	private void connected(PHAccessPoint ap) throws Exception {
		PHBridge bridge = new PHBridge(ap.getIpAddress(), ap.getUsername());
		bridge.getResourceCache().getBridgeConfiguration().setMacAddress(ap.getMacAddress());
		bridge.refresh();
		for (PHSDKListener l : notificationManager.listeners)
			l.onBridgeConnected(bridge, ap.getUsername());
	}

	private void error(int code, String message) {
		for (PHSDKListener l : notificationManager.listeners)
			l.onError(code, message);
	}

	// connects with the access point's user name, or asks for authentication when it has none or the bridge refuses it
	public void connect(PHAccessPoint ap) {
		try {
			// the lights are an object when the user name is good, a list of errors otherwise
			if (ap.getUsername() != null && PHBridge.http("GET", "http://" + ap.getIpAddress() + "/api/" + ap.getUsername() + "/lights", null).trim().startsWith("{")) {
				connected(ap);
				return;
			}
		} catch (Exception e) {
			error(46, "bridge not responding: " + e);
			return;
		}
		for (PHSDKListener l : notificationManager.listeners)
			l.onAuthenticationRequired(ap);
	}

	// asks the bridge for a user name for 30 s, while its link button is awaited
	public void startPushlinkAuthentication(final PHAccessPoint ap) {
		Thread t = new Thread() {
			public void run() {
				for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
					try {
						JSONObject answer = new JSONArray(PHBridge.http("POST", "http://" + ap.getIpAddress() + "/api",
								new JSONObject().put("devicetype", appName + "#" + deviceName).toString())).getJSONObject(0);
						if (answer.has("success")) {
							ap.setUsername(answer.getJSONObject("success").getString("username"));
							connected(ap);
							return;
						}
						Thread.sleep(1000);
					} catch (Exception e) {
						error(46, "bridge not responding: " + e);
						return;
					}
				}
				error(1158, "authentication failed: link button not pressed");
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// reads the lights every interval ms and notifies the cache update
	public void enableHeartbeat(final PHBridge bridge, final int interval) {
		Thread t = new Thread() {
			public void run() {
				while (heartbeats.contains(this)) {
					try {
						Thread.sleep(interval);
						bridge.refresh();
						for (PHSDKListener l : notificationManager.listeners)
							l.onCacheUpdated(new Vector<Integer>(), bridge);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						error(46, "bridge not responding: " + e);
					}
				}
			}
		};
		heartbeats.add(t);
		t.setDaemon(true);
		t.start();
	}

	public void disableAllHeartbeat() {
		for (Thread t : heartbeats)
			t.interrupt();
		heartbeats.clear();
	}

	public void destroySDK() {
		disableAllHeartbeat();
		notificationManager.listeners.clear();
	}
}

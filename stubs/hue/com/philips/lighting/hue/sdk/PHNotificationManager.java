// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.hue.sdk;

import java.util.List;
import java.util.Vector;

public class PHNotificationManager {

	final List<PHSDKListener> listeners = new Vector<PHSDKListener>();

	public void registerSDKListener(PHSDKListener listener) {
		listeners.add(listener);
	}
}

// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.model;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class PHBridgeResourcesCache {

	volatile Map<String, PHLight> lights = new TreeMap<String, PHLight>();
	private final PHBridgeConfiguration configuration = new PHBridgeConfiguration();

	public PHBridgeConfiguration getBridgeConfiguration() {
		return configuration;
	}

	public List<PHLight> getAllLights() {
		return new Vector<PHLight>(lights.values());
	}

	public Map<String, PHLight> getLights() {
		return lights;
	}
}

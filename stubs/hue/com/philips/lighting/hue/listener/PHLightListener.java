// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.hue.listener;

import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;

import java.util.List;
import java.util.Map;

public interface PHLightListener {

	void onStateUpdate(Map<String, String> attrMap, List<PHHueError> errorList);

	void onSuccess();

	void onError(int code, String message);

	void onReceivingLightDetails(PHLight light);

	void onReceivingLights(List<PHBridgeResource> lightList);

	void onSearchComplete();
}

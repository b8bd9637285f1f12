// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.model;

public class PHLight extends PHBridgeResource {

	public enum PHLightEffectMode { EFFECT_NONE, EFFECT_COLORLOOP }

	public enum PHLightAlertMode { ALERT_NONE, ALERT_SELECT, ALERT_LSELECT }

	public enum PHLightType { CT_LIGHT, COLOR_LIGHT, DIM_LIGHT, ON_OFF_LIGHT, UNKNOWN_LIGHT }

	private final PHLightType lightType;
	private final PHLightState lastKnownLightState;

	public PHLight(String identifier, String name, PHLightType lightType, PHLightState state) {
		super(identifier, name);
		this.lightType = lightType;
		this.lastKnownLightState = state;
	}

	public PHLightType getLightType() {
		return lightType;
	}

	public PHLightState getLastKnownLightState() {
		return lastKnownLightState;
	}
}

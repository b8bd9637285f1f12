// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.model;

// a light's state; null fields are not set (and not sent)
public class PHLightState {

	private Boolean on, reachable;
	private Integer brightness, hue, saturation, ct;
	private Float x, y;
	private PHLight.PHLightEffectMode effectMode;
	private PHLight.PHLightAlertMode alertMode;

	public PHLightState() {
	}

	public PHLightState(PHLightState s) {
		on = s.on;
		reachable = s.reachable;
		brightness = s.brightness;
		hue = s.hue;
		saturation = s.saturation;
		ct = s.ct;
		x = s.x;
		y = s.y;
		effectMode = s.effectMode;
		alertMode = s.alertMode;
	}

	public Boolean isOn() { return on; }
	public void setOn(Boolean on) { this.on = on; }
	public Boolean isReachable() { return reachable; }
	public void setReachable(Boolean reachable) { this.reachable = reachable; }
	public Integer getBrightness() { return brightness; }
	public void setBrightness(Integer brightness) { this.brightness = brightness; }
	public Integer getHue() { return hue; }
	public void setHue(Integer hue) { this.hue = hue; }
	public Integer getSaturation() { return saturation; }
	public void setSaturation(Integer saturation) { this.saturation = saturation; }
	public Integer getCt() { return ct; }
	public void setCt(Integer ct) { this.ct = ct; }
	public Float getX() { return x; }
	public void setX(Float x) { this.x = x; }
	public Float getY() { return y; }
	public void setY(Float y) { this.y = y; }
	public PHLight.PHLightEffectMode getEffectMode() { return effectMode; }
	public void setEffectMode(PHLight.PHLightEffectMode effectMode) { this.effectMode = effectMode; }
	public PHLight.PHLightAlertMode getAlertMode() { return alertMode; }
	public void setAlertMode(PHLight.PHLightAlertMode alertMode) { this.alertMode = alertMode; }
}

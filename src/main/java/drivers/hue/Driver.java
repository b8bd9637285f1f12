/*
 * Drives lights through the Hue SDK: init finds a bridge, publishes each light's state as IO
 * points and devices, and command turns IO or user requests into light state updates sent to the
 * bridge. init registers the shared BridgeListener, starts a search and waits until the listener
 * hands a bridge to setBridge, then turns on the SDK heartbeat and creates an rgb and a dimmer
 * device for each light. In master mode the last commanded on/hue/saturation/brightness of each
 * light is saved in a variable and pushed back to the light by updateLightsState whenever the
 * light differs. The genEvent flag decides whether IO writes raise events.
 */
package drivers.hue;

import com.raldabex.Configuration;
import com.raldabex.driverBase;
import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Driver extends driverBase {
	public static final int	DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	public static final String[] WEBOBJECTS = { "button", "buttonicon", "buttonimage", "dimmer", "rgb" };
	
	/**
	 * The two timeouts plus 5 s bound the wait for a bridge in init: 10000 + 30000 + 5000 = 45 s.
	 */
	private static final long SEARCH_TIMEOUT = 10000;
	private static final long AUTHENTICATION_TIMEOUT = 30000;
	
	private String name;
	/**
	 * While false, writes go out without events; init turns it on after the first state has been
	 * published.
	 */
	private boolean genEvent;
	private boolean master;
	
	private PHHueSDK phHueSDK;
	private PHBridge bridge;
	/**
	 * loop keeps returning true until this is set.
	 */
	boolean quit;
	
	private boolean registered = false;	
	
	public boolean init(String name, HashMap<String, String> config) {		
		
		super.init(name);
		
		this.name = name;
		
		try {
			this.phHueSDK = PHHueSDK.create();
			this.phHueSDK.setAppName("com.raldabex.drivers.hue");
			this.phHueSDK.setDeviceName("RALDABEX");
						
			// Locked on the shared listener so registration and the flag check happen together.
			synchronized (BridgeListener.INSTANCE) {
				if (!registered) {
					this.phHueSDK.getNotificationManager().registerSDKListener(BridgeListener.INSTANCE);
					registered = true;
				}
			}
			
			BridgeListener.INSTANCE.register(this, config.get("mac"));
			
			// service 1: bridge search
			PHBridgeSearchManager sm = (PHBridgeSearchManager) this.phHueSDK.getSDKService((byte) 1);
			sm.search(true, true);
			
			// wait for the bridge listener to find and authenticate a bridge
			long end = System.currentTimeMillis() + SEARCH_TIMEOUT + AUTHENTICATION_TIMEOUT + 5000;
			// Checks every 500 ms until setBridge has supplied a bridge or the 45 s deadline
			// passes.
			while (this.bridge == null && System.currentTimeMillis() < end)
				Thread.sleep(500);
			// Always written without an event, whether or not a bridge was found.
			ioWrite(true, "authentication", "0");

			if (this.bridge == null) 
				throw new Exception("Bridge not found");
			else
				messageLog("Connected to bridge");
			
			this.phHueSDK.setSelectedBridge(this.bridge);
			
			Integer interval = null;
			try {
				interval = Integer.parseInt(config.get("pollinterval"));
			} catch (Exception e) {
			}
			// The config value is in seconds, e.g. "5" becomes 5000 ms; missing or invalid input
			// gives 10000 ms.
			if (interval == null)
				interval = 10000;
			else
				interval *= 1000;
			this.phHueSDK.enableHeartbeat(this.bridge, interval);
			
			this.genEvent = Boolean.parseBoolean(config.get("startupevents"));
			this.master = Boolean.parseBoolean(config.get("master"));
			
			enableSystemtopoDiscovery();
			
			// Adding device points
			for (PHLight light : this.bridge.getResourceCache().getAllLights()) {
				String lightId = light.getIdentifier();
				String lightName = light.getName();
				
				messageLog("Found light " + lightId + " " + light.getLightType().toString() + " " + lightName);
				
				String dimmerName = "Hue light " + lightId + " - " + light.getName() + " - Dimmer";
				String rgbName    = "Hue light " + lightId + " - " + light.getName() + " - RGB";
				
				// Registers two devices per light with an empty value; writeDatapoints fills in
				// their values later.
				deviceSet(11, "light." + lightId + ".rgb", 		 "", rgbName);
				deviceSet(11, "light." + lightId + ".dimmer", 	 "", dimmerName);
			}

			// The first state is published under the startupevents setting, and only after that do
			// all writes raise events.
			updateLightsState();
			this.genEvent = true;
			ioWrite("connection", "online");
			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			// Cleans up whatever was set up before the failure.
			end();
			return false;	
		}	
	}
	
	String getName() {
		return this.name;
	}
	
	PHHueSDK getPhHueSDK() {
		return this.phHueSDK;
	}
	
	/**
	 * Only the first bridge is kept; later calls leave it in place.
	 */
	void setBridge(PHBridge bridge) {
		if (this.bridge == null) {
			this.bridge = bridge;
		}
	}

	PHBridge getBridge() {
		return this.bridge;
	}
	
	public boolean loop() {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {}
		
		return !this.quit;
	}
	
	/**
	 * Copies each light's last known state; in master mode it compares it with the saved value and
	 * sends only the differing fields, then publishes the (possibly corrected) state.
	 */
	void updateLightsState() {
		for (PHLight light : this.bridge.getResourceCache().getAllLights()) {
			PHLightState state = new PHLightState(light.getLastKnownLightState());
			
			String id = light.getIdentifier();
			
			if (this.master) {
				// The saved value has the form "on;hue;saturation;brightness", e.g.
				// "true;46920;254;200".
				String savedState = varGet("__raldabex__hue_" + this.name + "_light." + id + "!");
				if (savedState != null && !savedState.isEmpty()) {
					PHLightState forceState = new PHLightState();
					boolean force = false;								
					// A saved "off" only forces a change when the light is currently on.
					if (savedState.startsWith("false")) {
						if (state.isOn()) {
							forceState.setOn(false);
							state.setOn(false);
							force = true;
						}
					} else {
						String[] hsb = savedState.split(";");
						int hue = Integer.parseInt(hsb[1]);
						int saturation  = Integer.parseInt(hsb[2]);
						int brightness  = Integer.parseInt(hsb[3]);
	
						if (!state.isOn()) {
							forceState.setOn(true);
							state.setOn(true);
							force = true;
						}
						if (state.getHue() != hue) {
							forceState.setHue(hue);
							state.setHue(hue);
							force = true;
						}
						if (state.getSaturation() != saturation) {
							forceState.setSaturation(saturation);
							state.setSaturation(saturation);
							force = true;
						}
						if (state.getBrightness() != brightness) {
							forceState.setBrightness(brightness);
							state.setBrightness(brightness);
							force = true;
						}
					}
					
					// The local copy already holds the forced values, so the published points
					// match what was sent; an unreachable light is not sent anything.
					if (force && state.isReachable())
						sendStateUpdate(id, forceState);
				}
			}
			
			writeDatapoints(id, state);
		}
	}
	
	private void writeDatapoints(String id, PHLightState state) {
		ioWrite("light." + id + ".reachable", state.isReachable() ? "1" : "0");
		ioWrite("light." + id + ".on", 		  state.isOn() ? "1" : "0");
		ioWrite("light." + id + ".brightness", 	"" + state.getBrightness());
		ioWrite("light." + id + ".saturation",  "" + state.getSaturation());
		ioWrite("light." + id + ".hue", 		"" + state.getHue());
		
		String rgbIoVal;
		String rgbDevVal;
		String dimDevVal;
		String dimIoVal;
		if (state.isOn()) {
			// Hue 0..65535 and saturation/brightness 0..254 are scaled to 0..1 for HSBtoRGB; e.g.
			// hue 0, sat 254, bri 254 gives 1,0,1 and RGB 255;0;0.
			float h = state.getHue() == null ? 0 : state.getHue() / 65535f;	// white lights have no hue and saturation
			float s = state.getSaturation() == null ? 0 : state.getSaturation() / 254f;
			float br = state.getBrightness() / 254f;
			int rgb = Color.HSBtoRGB(h, s, br); 
			int r = (rgb >>> 16) & 0xff;
			int g = (rgb >>> 8) & 0xff;
			int b = rgb & 0xff;
			
			// IO points use ';' as separator, devices use '*'.
			rgbIoVal = "" + r + ";" + g + ";" + b;
			rgbDevVal = "" + r + "*" + g + "*" + b;
			dimIoVal = dimDevVal = toPercent(state.getBrightness());
		} else {
			rgbIoVal = "0;0;0";
			rgbDevVal = "0*0*0";
			dimIoVal = dimDevVal = "off";
		}
			
		// The "*fault" suffix is added only to the device values, not to the IO points.
		if (!state.isReachable()) {
			rgbDevVal += "*fault";
			dimDevVal += "*fault";
		}
			
		ioWrite("light." + id + ".rgb",    rgbIoVal);
		ioWrite("light." + id + ".dimmer", dimIoVal);
		deviceSet(11, "light." + id + ".rgb", 	 rgbDevVal, null);
		deviceSet(11, "light." + id + ".dimmer", dimDevVal, null);
	}
	
	private String toPercent(int val) {
		// Zero is the only value that gives "0%"; integer division would turn small non-zero
		// values into 0, so they are raised to 1%, e.g. 1 gives 1%, 127 gives 50%, 254 gives 100%.
		if (val == 0) 
			return "0%";
		
		val = val * 100 / 254;
		if (val < 1)
			val = 1;
		
		return String.valueOf(val) + "%";
	}

	private int to254ths(String val) {
		val = val.replace("%", "");
		int v = Integer.parseInt(val);
		// Adding one below 100 makes up for the truncation, e.g. "50%" gives 51*254/100 = 129, and
		// "100" gives 254.
		if (v < 100)
			v++;
		return (v * 254 / 100);
	}
	
	/**
	 * Checks for nulls so it can run after a partial init; catches Throwable and always returns
	 * true.
	 */
	public boolean end() {
		try {
			if (this.bridge != null) {
				for (PHLight light : this.bridge.getResourceCache().getAllLights()) 
					ioWrite("light." + light.getIdentifier() + ".reachable", "0");
			
				BridgeListener.INSTANCE.unregister(this.bridge);
			}
			
			if (this.phHueSDK != null) { 
				this.phHueSDK.disableAllHeartbeat();
				this.phHueSDK.destroySDK();
			}
		
			ioWrite("connection", "offline");
		} catch (Throwable t) {
			errorLog("Error quitting: " + t.getLocalizedMessage());
		}
		
		return true;
	}
	
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		// The last dotted part of the id is the value, e.g. "light.3.dimmer.on" gives command
		// "light.3.dimmer" and value "on".
		int sep = id.lastIndexOf('.');
		String cmd = id.substring(0, sep);
		String value = id.substring(sep + 1);
	
		command(cmd, value);
		
		return "";
	}
	
	public void command(String name, String value) {
		try {
			if (Configuration.verboseLog)
				messageLog("Command: " + name + " = " + value);
			
			// The name has the form "light.<id>.<cmd>", e.g. "light.3.RGB" gives id "3" and cmd
			// "rgb".
			int startId = name.indexOf('.') + 1;
			int endId = name.indexOf('.', startId);
			String cmd = name.substring(endId + 1).toLowerCase();
			String id = name.substring(startId, endId);
			
			PHLightState newState = new PHLightState();
			
			if (cmd.equals("dimmer")) {
				if (value.equals("on"))
					newState.setOn(true);
				else if (value.equals("off") || value.equals("0") || value.equals("0%"))
					newState.setOn(false);
				else {
					newState.setOn(true);
					newState.setBrightness(to254ths(value));
				}
			} else if (cmd.equals("rgb")) {
				if (value.equals("on"))
					newState.setOn(true);
				else if (value.equals("off"))
					newState.setOn(false);
				else {
					// Accepts '*' or ';' as separator; "255*0*0" gives hsb 0,1,1 and so hue 0,
					// saturation 254, brightness 254.
					String[] rgb = value.split("[\\*;]");
					float[] hsb = Color.RGBtoHSB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]), null);
					// Zero brightness means black, which is sent as off.
					if (hsb[2] == 0) 
						newState.setOn(false);
					else {
						newState.setOn(true);
						newState.setHue(Math.round(hsb[0] * 65535f));
						newState.setSaturation(Math.round(hsb[1] * 254f));
						newState.setBrightness(Math.round(hsb[2] * 254f));
					}
				}
				
			} else if (cmd.equals("on")) {
				newState.setOn(value.equals("1"));
			} else if (cmd.equals("brightness")) {
				newState.setBrightness(Integer.parseInt(value));
			} else if (cmd.equals("xy")) {
				String[] xy = value.split("[\\*;]");
				float x = Float.parseFloat(xy[0]);
				float y = Float.parseFloat(xy[1]);
				newState.setX(x);
				newState.setY(y);
			} else if (cmd.equals("saturation")) {
				newState.setSaturation(Integer.parseInt(value));
			} else if (cmd.equals("hue")) {
				newState.setHue(Integer.parseInt(value));
			} else if (cmd.equals("temperature")) {
				newState.setCt(Integer.parseInt(value));
			} else if (cmd.equals("colorloop")) {
				if (value.equals("1"))
					newState.setEffectMode(PHLight.PHLightEffectMode.EFFECT_COLORLOOP);
				else
					newState.setEffectMode(PHLight.PHLightEffectMode.EFFECT_NONE);
			} else if (cmd.equals("blink")) {
				if (value.equals("single"))
					newState.setAlertMode(PHLight.PHLightAlertMode.ALERT_SELECT);
				else if (value.equals("long"))
					newState.setAlertMode(PHLight.PHLightAlertMode.ALERT_LSELECT);
				else
					newState.setAlertMode(PHLight.PHLightAlertMode.ALERT_NONE);
			} else
				throw new Exception("unknown command");

			sendStateUpdate(id, newState);
			
			// Master mode merges the fields just sent with the saved values, or with the bridge's
			// last known state when no saved value exists or it cannot be parsed.
			if (this.master) {
				String lastOhsbVal = varGet("__raldabex__hue_" + this.name + "_light." + id + "!"); 
				String[] lastOhsb = null;
				if (lastOhsbVal != null)
					lastOhsb = lastOhsbVal.split(";");

				PHLight light = this.bridge.getResourceCache().getLights().get(id);
				PHLightState lastState = new PHLightState(light.getLastKnownLightState());
				
				Boolean on = newState.isOn();
				if (on == null) {
					try {
						// With no saved value lastOhsb is null, so this throws and the fallback is
						// used.
						on = Boolean.parseBoolean(lastOhsb[0]);
					} catch (Exception e) {
						on = lastState.isOn();
					} 
				}	

				Integer hue = newState.getHue();
				if (hue == null) {
					try {
						hue = Integer.parseInt(lastOhsb[1]);
					} catch (Exception e) {
						hue = lastState.getHue();
					} 
				}	

				Integer saturation = newState.getSaturation();
				if (saturation == null) {
					try {
						saturation = Integer.parseInt(lastOhsb[2]);
					} catch (Exception e) {
						saturation = lastState.getSaturation();
					} 
				}	

				Integer brightness = newState.getBrightness();
				if (brightness == null) {
					try {
						brightness = Integer.parseInt(lastOhsb[3]);
					} catch (Exception e) {
						brightness = lastState.getBrightness();
					} 
				}

				try {
					lastState.setOn(on);	
					lastState.setHue(hue);	
					lastState.setSaturation(saturation);	
					lastState.setBrightness(brightness);	
					writeDatapoints(id, lastState);
				} catch (Exception e) {
					// ignored: the light state may be incomplete
				}
				
				// The value is saved only when all four fields are known, so a later parse in
				// updateLightsState finds every index.
				if (on != null && hue != null && saturation != null && brightness != null) {
					String ohsb = on + ";" + hue + ";" + saturation + ";" + brightness;
					varSet("__raldabex__hue_" + this.name + "_light." + id + "!", ohsb);
				}
			}
		} catch (Exception e) {
			errorLog("Error executing command: " + e.getLocalizedMessage());
		}
	}

	/**
	 * The bridge answers asynchronously; only onError is handled and it logs the failure.
	 */
	synchronized void sendStateUpdate(String lightId, PHLightState lightState)	{
		this.bridge.updateLightState(lightId, lightState, new PHLightListener() {
			public void onStateUpdate(Map<String, String> attrMap, List<PHHueError> errorList) {}
			public void onSuccess() {}

			public void onError(int code, String message) {
				errorLog("Error executing command: " + code + " - " + message);
			}

			public void onReceivingLightDetails(PHLight light) {}
			public void onReceivingLights(List<PHBridgeResource> lightList) {}
			public void onSearchComplete() {}
		});
	}

	@Override
	public void ioWrite(String name, String value) {		
		// Every plain write follows genEvent, so during init it can run without events.
		ioWrite(this.genEvent, name, value);
	}
	
	public void ioWrite(boolean event, String name, String value ) {		
		if (event)
			super.ioWrite(name, value);
		else 
			super.ioWriteNoEvents(name, value);
	}

	@Override
	public void messageLog(String message) {
		// Adds the instance name so log lines from several bridges can be told apart.
		super.messageLog(message + " [" + this.name + "]");
	}
	
	@Override
	public void errorLog(String message) {
		super.errorLog(message + " [" + this.name + "]");
	}
}

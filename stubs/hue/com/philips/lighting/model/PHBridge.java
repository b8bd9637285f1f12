// Stand-in for the Philips Hue Java SDK (not served by any registry): only what drivers.hue calls, speaking the
// bridge's REST API v1 at the address of the system property hue.bridge (host[:port]).
package com.philips.lighting.model;

import com.philips.lighting.hue.listener.PHLightListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PHBridge {

	private final String base;
	private final PHBridgeResourcesCache cache = new PHBridgeResourcesCache();

	public PHBridge(String address, String username) {
		base = "http://" + address + "/api/" + username;
	}

	public static String http(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		String answer = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return answer;
	}

	public PHBridgeResourcesCache getResourceCache() {
		return cache;
	}

	// reads the lights into the cache
	public void refresh() throws Exception {
		JSONObject all = new JSONObject(http("GET", base + "/lights", null));
		Map<String, PHLight> lights = new TreeMap<String, PHLight>();
		for (Iterator<String> ids = all.keys(); ids.hasNext();) {
			String id = ids.next();
			JSONObject light = all.getJSONObject(id), s = light.getJSONObject("state");
			PHLightState state = new PHLightState();
			state.setOn(s.optBoolean("on"));
			state.setReachable(s.optBoolean("reachable", true));
			state.setBrightness(s.optInt("bri"));
			if (s.has("hue"))
				state.setHue(s.getInt("hue"));
			if (s.has("sat"))
				state.setSaturation(s.getInt("sat"));
			if (s.has("ct"))
				state.setCt(s.getInt("ct"));
			if (s.has("xy")) {
				state.setX((float) s.getJSONArray("xy").getDouble(0));
				state.setY((float) s.getJSONArray("xy").getDouble(1));
			}
			String type = light.optString("type").toLowerCase();
			PHLight.PHLightType lightType = type.contains("color light") ? PHLight.PHLightType.COLOR_LIGHT
					: type.contains("temperature") ? PHLight.PHLightType.CT_LIGHT : type.contains("dimmable") ? PHLight.PHLightType.DIM_LIGHT
					: type.contains("on/off") ? PHLight.PHLightType.ON_OFF_LIGHT : PHLight.PHLightType.UNKNOWN_LIGHT;
			lights.put(id, new PHLight(id, light.optString("name"), lightType, state));
		}
		cache.lights = lights;
	}

	// sends the state's set fields; an error answer goes to the listener's onError
	public void updateLightState(String lightId, PHLightState s, PHLightListener listener) {
		try {
			JSONObject body = new JSONObject();
			body.putOpt("on", s.isOn());
			body.putOpt("bri", s.getBrightness());
			body.putOpt("hue", s.getHue());
			body.putOpt("sat", s.getSaturation());
			body.putOpt("ct", s.getCt());
			if (s.getX() != null && s.getY() != null)
				body.put("xy", new JSONArray().put(s.getX().doubleValue()).put(s.getY().doubleValue()));
			if (s.getEffectMode() != null)
				body.put("effect", s.getEffectMode() == PHLight.PHLightEffectMode.EFFECT_COLORLOOP ? "colorloop" : "none");
			if (s.getAlertMode() != null)
				body.put("alert", s.getAlertMode() == PHLight.PHLightAlertMode.ALERT_SELECT ? "select"
						: s.getAlertMode() == PHLight.PHLightAlertMode.ALERT_LSELECT ? "lselect" : "none");
			// This stub sends the PUT on the calling thread and blocks it until the bridge answers
			// or a timeout expires. The SDK's updateLightState returns at once and calls the
			// listener later.
			JSONArray answer = new JSONArray(http("PUT", base + "/lights/" + lightId + "/state", body.toString()));
			for (int i = 0; i < answer.length(); i++) {
				JSONObject error = answer.getJSONObject(i).optJSONObject("error");
				if (error != null) {
					listener.onError(error.optInt("type"), error.optString("description"));
					return;
				}
			}
			listener.onSuccess();
		} catch (Exception e) {
			listener.onError(46, e.toString());
		}
	}
}

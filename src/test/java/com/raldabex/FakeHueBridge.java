/*
 * Keeps the lights as a mutable JSON object and answers the bridge API from it. handle is
 * synchronized, so requests apply one at a time. It dispatches by path to the config, the
 * user-creation POST, the whole lights list, or a state change that is recorded in puts and merged
 * into the stored state. Tests edit lights and linkPressed directly to simulate events at the
 * bridge.
 */
package com.raldabex;

import java.net.InetSocketAddress;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// test helper: a Hue bridge (REST API v1) on 127.0.0.1 with color lights 1 and 2 and the white light 3; it grants the user name "tester1" once
// linkPressed is set; every PUT of a light state is kept as "<id> <json>"
public class FakeHueBridge
{
	public volatile boolean linkPressed = false;
	/**
	 * Tests and the handler share this object: tests edit states here, and the bridge reads and
	 * updates the same states.
	 */
	public final JSONObject lights = new JSONObject();
	public final Vector<String> puts = new Vector<String>();
	public final String address;

	public FakeHueBridge() throws Exception
	{
		for (int id = 1; id <= 2; id++)
		{
			lights.put("" + id, new JSONObject().put("name", "Lamp " + id).put("type", "Extended color light").put("state",
					new JSONObject().put("on", false).put("bri", 254).put("hue", 0).put("sat", 0).put("reachable", true)));
		}
		lights.put("3", new JSONObject().put("name", "Lamp 3").put("type", "Dimmable light").put("state",
				new JSONObject().put("on", true).put("bri", 127).put("reachable", true)));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", this::handle);
		server.start();
		address = "127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * The error shape is an array holding one object with a type and a description.
	 */
	static JSONArray error(int type, String description)
	{
		return new JSONArray().put(new JSONObject().put("error", new JSONObject().put("type", type).put("description", description)));
	}

	private synchronized void handle(HttpExchange ex)
	{
		try
		{
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			Object answer;
			// For "/api/tester1/lights/2/state" the parts are "", "api", "tester1", "lights", "2"
			// and "state". So p[2] is the user, p[4] the light id, and a path of 4 parts asks for
			// the whole list.
			String[] p = path.split("/");
			// The mac is answered without any user, so a driver can match the bridge before it is
			// linked.
			if (path.equals("/api/config")) answer = new JSONObject().put("mac", "00:17:88:aa:bb:cc");
			else if (path.equals("/api") && method.equals("POST"))
				answer = linkPressed ? new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", "tester1"))) : error(101, "link button not pressed");
			else if (p.length < 4 || !p[2].equals("tester1")) answer = error(1, "unauthorized user");
			else if (p.length == 4) answer = lights;
			else if (!lights.has(p[4])) answer = error(3, "resource, /lights/" + p[4] + ", not available");
			else
			{
				puts.add(p[4] + " " + body);
				JSONObject state = lights.getJSONObject(p[4]).getJSONObject("state"), change = new JSONObject(body);
				// Only the keys sent overwrite the state and the other keys keep their values; the
				// success entry echoes the change.
				for (String k : change.keySet()) state.put(k, change.get(k));
				answer = new JSONArray().put(new JSONObject().put("success", change));
			}
			byte[] data = answer.toString().getBytes("UTF-8");
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data);
		}
		catch (Exception e)
		{
		}
		ex.close();
	}
}

/*
 * Serves a bot HTTP API for tests. The constructor starts an HttpServer on a free local port and
 * exposes its base url. handle splits each request path into token and method, decodes the form
 * body into a map, records it in calls and answers with a JSON envelope. Tests queue updates per
 * token through message or update, then read the recorded requests with calls(method). Chat ids in
 * blocked make sendMessage fail.
 */
package com.raldabex;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// test helper: the Telegram Bot API on 127.0.0.1 for any token; getUpdates answers the updates queued for the token
// (long poll of 1 s); every call is kept with its method and parameters
public class FakeBotApi
{
	/**
	 * Each map holds "method" plus the decoded form parameters of one request. It is a Vector
	 * because handler threads add to it while tests read it.
	 */
	public final Vector<HashMap<String,String>> calls = new Vector<HashMap<String,String>>();
	// chat ids whose sendMessage is refused (403)
	public final Vector<String> blocked = new Vector<String>();
	private final java.util.Hashtable<String,LinkedBlockingQueue<JSONObject>> updates = new java.util.Hashtable<String,LinkedBlockingQueue<JSONObject>>();
	public final String url;
	/**
	 * The counter is incremented before use, so the first update id is 101, and the same number
	 * serves as the message_id.
	 */
	private int updateId = 100;

	public FakeBotApi() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", this::handle);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private LinkedBlockingQueue<JSONObject> updates(String token)
	{
		// putIfAbsent on the Hashtable makes concurrent first calls for a token share one queue.
		updates.putIfAbsent(token, new LinkedBlockingQueue<JSONObject>());
		return updates.get(token);
	}

	public void message(String token, long from, String text)
	{
		update(token, "message", from, text);
	}

	// an update of the kind (message, edited_message, ...) with a text from the user
	public void update(String token, String kind, long from, String text)
	{
		updates(token).add(new JSONObject().put("update_id", ++updateId).put(kind, new JSONObject().put("message_id", updateId).put("text", text)
				.put("from", new JSONObject().put("id", from).put("first_name", "User" + from)).put("chat", new JSONObject().put("id", from))));
	}

	// the calls of a method
	public Vector<HashMap<String,String>> calls(String method)
	{
		Vector<HashMap<String,String>> found = new Vector<HashMap<String,String>>();
		// The loop iterates over a copy, so calls that handler threads add meanwhile cannot
		// disturb it.
		for (HashMap<String,String> call : new Vector<HashMap<String,String>>(calls)) if (method.equals(call.get("method"))) found.add(call);
		return found;
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			HashMap<String,String> call = new HashMap<String,String>();
			// For a path "/bot<token>/getUpdates" the split gives "", "bot<token>" and
			// "getUpdates", so path[2] is the method and path[1].substring(3) is the token.
			String[] path = ex.getRequestURI().getPath().split("/");
			call.put("method", path[2]);
			for (String p : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&"))
			{
				// Parameters without "=" are dropped, and a repeated name keeps its last value.
				if (p.contains("=")) call.put(p.substring(0, p.indexOf('=')), URLDecoder.decode(p.substring(p.indexOf('=') + 1), "UTF-8"));
			}
			calls.add(call);
			Object result = new JSONObject().put("message_id", 1);
			if (path[2].equals("getMe"))
			{
				result = new JSONObject().put("id", 1).put("is_bot", true).put("username", "raldabex_bot");
			}
			else if (path[2].equals("getUpdates"))
			{
				JSONArray list = new JSONArray();
				LinkedBlockingQueue<JSONObject> queue = updates(path[1].substring(3));
				// The poll waits up to 1 s for the first update, then drains what is already
				// queued without waiting, so one answer may carry several updates or none.
				for (JSONObject u = queue.poll(1, TimeUnit.SECONDS); u != null; u = queue.poll()) list.put(u);
				result = list;
			}
			boolean refused = path[2].equals("sendMessage") && blocked.contains(call.get("chat_id"));
			byte[] data = (refused ? new JSONObject().put("ok", false).put("description", "Forbidden: bot was blocked by the user")
					: new JSONObject().put("ok", true).put("result", result)).toString().getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(refused ? 403 : 200, data.length);
			ex.getResponseBody().write(data);
		}
		catch (Exception e)
		{
		}
		// The exchange is closed outside the try, so it ends even when building the answer threw.
		ex.close();
	}
}

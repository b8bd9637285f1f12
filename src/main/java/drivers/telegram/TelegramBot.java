/*
 * Calls the Telegram Bot API over plain HttpURLConnection. Each Request supplies a method name,
 * string parameters and optionally a file. sendRequest posts them as a URL-encoded form, or as
 * multipart form data when a file is attached. It parses the JSON reply and returns its "result"
 * value. getBotName and pollUpdates are thin wrappers that build a Request and read that result as
 * an object or an array.
 */
package drivers.telegram;

import drivers.telegram.requests.Request;
import drivers.telegram.types.Update;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

// a client of the Telegram Bot API; the system property telegram.api may point it at another address
public class TelegramBot {

	private final String base;

	public TelegramBot(final String token) {
		// The token becomes part of every request path, giving base/bot<token>/<method>.
		base = System.getProperty("telegram.api", "https://api.telegram.org") + "/bot" + token + "/";
	}

	public String getBotName(final int timeoutMillis) throws Exception {
		return ((JSONObject) sendRequest(new Request("getMe"), timeoutMillis)).getString("username");
	}

	// message updates only: other kinds are not asked for
	public List<Update> pollUpdates(final Integer offset, final Integer limit, final Integer timeoutSeconds) throws Exception {
		// An anonymous subclass whose initializer can reach the protected put; null arguments are
		// left out of the request.
		Request request = new Request("getUpdates") {
			{
				put("offset", offset);
				put("limit", limit);
				put("timeout", timeoutSeconds);
				put("allowed_updates", "[\"message\"]");
			}
		};
		// The read timeout is the long-poll wait plus ten seconds, so the server answers first;
		// e.g. 30 s gives 40000 ms, and null gives 10000 ms.
		JSONArray result = (JSONArray) sendRequest(request, (timeoutSeconds == null ? 0 : timeoutSeconds * 1000) + 10000);
		List<Update> updates = new Vector<Update>();
		for (int i = 0; i < result.length(); i++)
			updates.add(new Update(result.getJSONObject(i)));
		return updates;
	}

	// the call's result; throws with the API's description when it is not ok
	public Object sendRequest(final Request request, final int timeoutMillis) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + request.getMethod()).openConnection();
		try {
			c.setConnectTimeout(timeoutMillis);
			c.setReadTimeout(timeoutMillis);
			c.setDoOutput(true);
			OutputStream out;
			if (request.getFile() == null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> p : request.getParams().entrySet())
					form.append(form.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				out = c.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
			} else {
				// The boundary changes with each request.
				String boundary = "----raldabex" + System.nanoTime();
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				out = c.getOutputStream();
				for (Map.Entry<String, String> p : request.getParams().entrySet())
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes("UTF-8"));
				// The file goes last, as one part named by the request's file parameter, after all
				// plain parameters.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + request.getFileParam() + "\"; filename=\""
						+ request.getFile().getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				out.write(Files.readAllBytes(request.getFile()));
				out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			}
			out.close();
			// An error status still carries a JSON body, read here so its description can be
			// thrown.
			InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			if (in == null)
				throw new Exception("error " + c.getResponseCode());
			JSONObject response = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			in.close();
			// A reply with ok false is turned into an exception carrying the API's description, or
			// the status code when there is none.
			if (!response.getBoolean("ok"))
				throw new Exception(response.optString("description", "error " + c.getResponseCode()));
			// Returned untyped: an object for getMe, an array for getUpdates.
			return response.get("result");
		} catch (Exception e) {
			c.disconnect();	// releases the connection and its streams
			throw e;
		}
	}
}

/*
 * Talks to a device's HTTP API over a session. init logs in for a cookie, opens a connection to
 * get an id, and subscribes to nodes matching "ionopi.*". loop then long-polls the state URL with
 * a rising ack counter and flattens the returned JSON tree into driver variables. command turns
 * on/off requests for the LED and named outputs into the device's command call. loop and command
 * reuse the host, port, scheme, cookie and connection id that init sets, so they work only after
 * init succeeds. keys remembers written variable names so a node reported as null can be cleared
 * with everything below it.
 */
package drivers.ionopi;

import com.raldabex.driverBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Driver extends driverBase {
	
	public static final int DEFAULTSOCKETPORT = 80;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	public static final String[] WEBOBJECTS = {"button", "buttonicon", "buttonimage"};
	
    private String serverName = null; 
    
	private String host = null;
	private int port = 0;
	private boolean https = true;
	private String user = null;
	private String password = null;
	private String subscribe = "ionopi.*";
	private boolean startupevents = false;
	
	/**
	 * Every leaf variable name written so far, checked by prefix when the device reports a node as
	 * null.
	 */
	private HashSet<String> keys = new HashSet<String>();
	
	private String authCookie = null;
	private String connectionId = null;
	/**
	 * Sent as ack with each state request. 0 marks the first read, whose events depend on
	 * startupevents.
	 */
	private int ackCounter = 0;

	@Override
	public boolean init(String name, HashMap<String, String> config) {

		super.init(name);
		
		serverName = name;
		
		try {

			host = config.get("host");
			
			if (host == null)
				host = "127.0.0.1";
			
			try {
				port = Integer.parseInt(config.get("port"));
			} catch (Exception e) {
				port = 80;
			}
			
			user = config.get("user");
			
			if (user == null)
				user = "admin";
			
			password = config.get("password");
			
			if (password == null)
				password = "admin";
			
			try {
				startupevents = Boolean.parseBoolean(config.get("startupevents"));
			} catch (Exception e) {}
			
			// Boolean.parseBoolean returns false for null or any text other than "true", so https
			// ends up true only when configured so, and the same holds for startupevents.
			try {
				https = Boolean.parseBoolean(config.get("https"));
			} catch (Exception e) {}
			
			try {

				// Credentials are URL-encoded into the query, and the first Set-Cookie header
				// becomes the session cookie sent on every later request. Any failure in this
				// chain, including a missing header or a non-JSON body, is rethrown as "connection
				// error".
				URL url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/login?user="+URLEncoder.encode(user, "UTF-8")+"&"+"password="+URLEncoder.encode(password, "UTF-8"));
				URLConnection uc = httpOpenConnection(url);
				
				int responseCode = httpResponseCode(uc);
				authCookie = uc.getHeaderFields().get("Set-Cookie").get(0);
				
				JSONObject responseBody = new JSONObject(httpResponseBody(uc));
				
				if (responseCode != 200 || authCookie == null || !responseBody.getString("result").equals("ok"))
					throw new Exception();
				
				url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/connect");
				uc = httpOpenConnection(url);

				uc.setRequestProperty ("Cookie", authCookie);
				
				responseCode = httpResponseCode(uc);
				responseBody = new JSONObject(httpResponseBody(uc));
				
				if (responseCode != 200 || !responseBody.has("cid"))
					throw new Exception();
				
				// The cid identifies this session's connection and goes with the subscribe, state
				// and command requests.
				connectionId = responseBody.getString("cid");

				url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/subscribe?cid="+connectionId+"&nodes="+URLEncoder.encode(subscribe, "UTF-8"));
				uc = httpOpenConnection(url);
				
				uc.setRequestProperty ("Cookie", authCookie);
				
				responseCode = httpResponseCode(uc);
				responseBody = new JSONObject(httpResponseBody(uc));
				
				if (responseCode != 200 || !responseBody.getString("result").equals("ok"))
					throw new Exception();
				
				enableSystemtopoDiscovery();
				
				// read the initial state
				loop();
				
			} catch (Exception e) {
				throw new Exception("connection error");
			}
			
			ioWrite("connection", "online");

		} catch (Exception e) {

			errorLog(serverName+": Initialization failed - "+e.getLocalizedMessage());

			end();

			return false;
		}

		return true;
	}

	@Override
	public boolean loop() {
		
		try {

			// timeout=15 is sent with each state request; the read timeout set in
			// httpOpenConnection is 30 s.
			URL url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/state?cid="+connectionId+"&"+"ack="+ackCounter+"&timeout=15");
			URLConnection uc = httpOpenConnection(url);

			uc.setRequestProperty ("Cookie", authCookie);
			
			int responseCode = httpResponseCode(uc);
			JSONObject responseBody = new JSONObject(httpResponseBody(uc));

			if (responseCode != 200)
				throw new Exception("response code: " + responseCode);
			
			if (!responseBody.has("result"))
				throw new Exception("response format error");
			
			JSONObject result = responseBody.getJSONObject("result");
			
			// Events are suppressed only on the first read, ackCounter 0, unless startupevents is
			// set. Later reads force an event for every value received.
			ioWriteJSON(null, result, ackCounter != 0 || startupevents);
			
			// Wraps from Integer.MAX_VALUE to 1, not 0, so only the very first read counts as
			// startup.
			if (ackCounter < Integer.MAX_VALUE)
				ackCounter++;
			else
				ackCounter = 1;
			
			return true;

		} catch (Exception e) {
			// Each failure pauses 1 s before loop returns false, and it is logged only in verbose
			// mode.
			sleep(1000);
			
			if (isVerboseLog())
				errorLog(serverName+": Loop exception - "+e.getLocalizedMessage());
		}
		
		return false;
	}
	
	@Override
	public boolean end() {
		
		ioWrite("connection", "offline");
		
		return true;
	}

	@Override
	public void command(String name, String value) {

		try {

			String on;
			
			// Accepts true/false or 1/0 in any case, so ("o2", "1") becomes "ionopi.setO2(true)".
			// Names other than led, o1-o4 and oc1-oc3 are rejected before any request is sent.
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1"))
				on = "true";
			else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0"))
				on = "false";
			else
				throw new Exception("command format error: "+serverName+"."+name+"="+value);
				
			String cmd;
			
			if (name.equalsIgnoreCase("led"))
				cmd = "ionopi.setLed("+on+")";
			else if (name.equalsIgnoreCase("o1"))
				cmd = "ionopi.setO1("+on+")";
			else if (name.equalsIgnoreCase("o2"))
				cmd = "ionopi.setO2("+on+")";
			else if (name.equalsIgnoreCase("o3"))
				cmd = "ionopi.setO3("+on+")";
			else if (name.equalsIgnoreCase("o4"))
				cmd = "ionopi.setO4("+on+")";
			else if (name.equalsIgnoreCase("oc1"))
				cmd = "ionopi.setOc1("+on+")";
			else if (name.equalsIgnoreCase("oc2"))
				cmd = "ionopi.setOc2("+on+")";
			else if (name.equalsIgnoreCase("oc3"))
				cmd = "ionopi.setOc3("+on+")";
			else 
				throw new Exception("command format error: "+serverName+"."+name+"="+value);
				
			URL url = new URL(https ? "HTTPS" : "HTTP", host, port, "/api/command?cid="+connectionId+"&cmd="+URLEncoder.encode(cmd, "UTF-8"));
			URLConnection uc = httpOpenConnection(url);

			uc.setRequestProperty ("Cookie", authCookie);

			int responseCode = httpResponseCode(uc);

			if (responseCode != 200) {

				// httpResponseCode returns -1 when no status line could be read, reported here as
				// a connection error.
				if (responseCode == -1)
					throw new Exception("command error [connection error]: "+serverName+"."+name+"="+value);
				else
					throw new Exception("command error [response code: "+responseCode+"]: "+serverName+"."+name+"="+value);
			}
			
			JSONObject responseBody = new JSONObject(httpResponseBody(uc));
			
			// A 200 reply still counts as failed unless its body has a result key. Every error
			// ends in errorLog rather than propagating.
			if (!responseBody.has("result"))
				throw new Exception("command error: "+serverName+"."+name+"="+value);
			
		} catch (Exception e) {
			errorLog(serverName+": Error executing command: "+e.getLocalizedMessage());
		}
	}
	
	@Override
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		
		int sep = id.lastIndexOf('.');
		
		String cmd = id.substring(0, sep);
		String value = id.substring(sep+1);

		command(cmd, value);

		return "";
	}	

	/**
	 * Keeps only keys starting with "ionopi.", strips those 7 characters and joins nested names
	 * with dots. So {"ionopi.di": {"ionopi.1": true}} writes "di.1" = "1". A null node clears
	 * every remembered name that starts with its path.
	 */
	private void ioWriteJSON(String prefix, JSONObject data, boolean events) throws Exception {
		
		JSONArray names = data.names();

		if (names == null)
			return;

		for (int i=0; i<names.length(); i++) {
			
			String key = names.getString(i);

			if (key.startsWith("ionopi.")) {

				String n = prefix == null ? key.substring(7) : prefix+"."+key.substring(7);
				
				Object obj = data.opt(key);
				
				if (obj == null || obj.equals(JSONObject.NULL)) {
					
					// node removed: clear every variable written below it
					for (String k : keys) {
						if (k.startsWith(n)) {
							if (!events)
								ioWriteNoEvents(k.toLowerCase(), null);
							else
								ioWriteForced(k.toLowerCase(), null);
						}
					}
					
				} else if (obj instanceof JSONObject)
					ioWriteJSON(n, (JSONObject)obj, events);
				else if (obj instanceof JSONArray)
					ioWriteJSONArray(n, (JSONArray)obj, events);
				else {

					String value = obj.toString();
										
					// Wiegand values go from decimal to hex ("255" becomes "ff"), and booleans
					// become "1" or "0".
					if (n.startsWith("wiegand."))
						value = Long.toHexString(Long.parseLong(value));
					else if (value.equals("true"))
						value = "1";
					else if (value.equals("false"))
						value = "0";
					
					if (!events)
						ioWriteNoEvents(n.toLowerCase(), value);
					else
						ioWriteForced(n.toLowerCase(), value);
					
					// n is the full dotted path, so deviceSet fires for "o1" and for any other
					// path starting with "o".
					if (n.startsWith("o") || n.equals("led"))
						deviceSet(1, n, value, "Iono Pi - "+n);
					
					keys.add(n);
				}
			}
		}
	}
	
	/**
	 * Elements are named by index under the prefix, so prefix "a" with ["x","y"] writes "a.0" and
	 * "a.1". Element values need no "ionopi." prefix and get no boolean or hex conversion.
	 */
	private void ioWriteJSONArray(String prefix, JSONArray data, boolean events) throws Exception {
		
		for (int i=0; i<data.length(); i++) {

			String name = (prefix == null ? Integer.toString(i) : prefix+"."+i).toLowerCase();
			
			Object item = data.get(i);
			
			if (item instanceof JSONObject)
				ioWriteJSON(name, (JSONObject)item, events);
			else if (item instanceof JSONArray)
				ioWriteJSONArray(name, (JSONArray)item, events);
			else {
				
				if (!events)
					ioWriteNoEvents(name.toLowerCase(), item.toString());
				else
					ioWriteForced(name.toLowerCase(), item.toString());
				
				keys.add(name);
			}
		}
	}
	
	/**
	 * Applies a 10 s connect and 30 s read timeout to every request; returns null if the
	 * connection cannot be opened.
	 */
	private URLConnection httpOpenConnection(URL url) {
		
		try {
			URLConnection uc = url.openConnection();
			uc.setConnectTimeout(10000);
			uc.setReadTimeout(30000);
			return uc;
		} catch (IOException e) {
			return null;
		}
	}
	
	private String httpResponseBody(URLConnection uc) {
		
		try (InputStream instream = uc.getInputStream()) {
		    
		    StringBuffer sb = new StringBuffer();
		    
		    // Reads at most 1,000,000 bytes, each appended as one char. Returns null on an I/O
		    // error.
		    for (int i = 0, c; i < 1000000 && (c = instream.read()) != -1; i++)
                sb.append((char) c);

		    return sb.toString();
			
		} catch (IOException e) {
			return null;
		}
	}
	
	private int httpResponseCode(URLConnection uc) {

		try {
			
			// Field 0 is the status line, such as "HTTP/1.1 200 OK". The text between its first
			// and second space, "200", is parsed, and any failure yields -1.
			String header = uc.getHeaderField(0);

			int bx = header.indexOf(' ')+1;
			int ex = header.indexOf(' ', bx);
			
			return Integer.parseInt(header.substring(bx, ex));
			
		} catch (Exception e) {}
		
		return -1;
	}
}

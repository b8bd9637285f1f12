/*
 * Drives a networked I/O device through its HTTP API. It mirrors six digital outputs and six
 * inputs into driver variables and sends output commands back. init reads the host and the
 * per-input modes, then either sets up polling of the state URL or, when no poll interval is
 * configured, opens a local server socket and builds a subscribe URL so the device pushes changes
 * as HTTP requests. loop then either waits and polls, or accepts one pushed request and
 * periodically re-sends the subscribe request. The shared lock lets command wake a waiting poll,
 * and genEvent decides whether writes raise events.
 */
package drivers.iono;

import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;
	public static final String[] WEBOBJECTS = {"button", "buttonicon", "buttonimage"};

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Milliseconds between subscribe renewals in push mode: 20*2000 is 40000, so the subscription
	 * is re-sent about every 40 s.
	 */
	private int SUBSCRIBE_INTERVAL = 20*2000;

	private String name;
	private String deviceHost;
	private String getStateUrl;
	private String setCommandUrl;
	private boolean genEvent = true;
	private int pollInterval = 0;
	/**
	 * Mode codes for inputs 1 to 4: 1 digital, 2 voltage, 3 current. getState uses them to pick
	 * which JSON field to read and which variable name to write.
	 */
	private int[] inputMode = new int[4];

	private ServerSocket serverSocket;
	/**
	 * Starts at 0, so the first pass through acceptHTTPRequest re-sends the subscribe request even
	 * though init already sent it.
	 */
	private long lastSubscribe;

	/**
	 * poll waits on this monitor for pollInterval, and command notifies it after a successful set.
	 */
	private Object lock = new Object();

	@Override
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);

		this.name = name;

		try {

			String ip = config.get("host");

			if (ip == null)
				throw new Exception("ip not specified");

			deviceHost = ip;

			try {
				// Configured in seconds and stored in milliseconds. A missing or non-numeric value
				// leaves 0, which selects push subscription.
				pollInterval = Integer.parseInt(config.get("pollinterval"))*1000;
			} catch (Exception e) {}

			String mode1 = config.get("input1");

			// Any value beginning with "current" or "voltage" selects that mode, so "voltage10"
			// gives "v" and code 2. Anything else, including a missing key, falls back to digital.
			// The letter goes into the subscribe URL and the number into inputMode.
			if (mode1 != null && mode1.startsWith("current")) {
				mode1 = "i";
				inputMode[0] = 3;
			} else if (mode1 != null && mode1.startsWith("voltage")) {
				mode1 = "v";
				inputMode[0] = 2;
			} else {
				mode1 = "d";
				inputMode[0] = 1;
			}

			String mode2 = config.get("input2");

			if (mode2 != null && mode2.startsWith("current")) {
				mode2 = "i";
				inputMode[1] = 3;
			} else if (mode2 != null && mode2.startsWith("voltage")) {
				mode2 = "v";
				inputMode[1] = 2;
			} else {
				mode2 = "d";
				inputMode[1] = 1;
			}

			String mode3 = config.get("input3");

			if (mode3 != null && mode3.startsWith("current")) {
				mode3 = "i";
				inputMode[2] = 3;
			} else if (mode3 != null && mode3.startsWith("voltage")) {
				mode3 = "v";
				inputMode[2] = 2;
			} else {
				mode3 = "d";
				inputMode[2] = 1;
			}

			String mode4 = config.get("input4");

			if (mode4 != null && mode4.startsWith("current")) {
				mode4 = "i";
				inputMode[3] = 3;
			} else if (mode4 != null && mode4.startsWith("voltage")) {
				mode4 = "v";
				inputMode[3] = 2;
			} else {
				mode4 = "d";
				inputMode[3] = 1;
			}

			enableSystemtopoDiscovery();

			// subscribe can itself fall back to polling, setting pollInterval and getStateUrl,
			// when no site-local address is found.
			if (pollInterval <= 0)
				subscribe(ip, config, mode1, mode2, mode3, mode4);
			else
				getStateUrl = "http://"+ip+"/api/state";

			setCommandUrl = "http://"+ip+"/api/set?";

			String startupevents = config.get("startupevents");

			// Only the literal "false", in any case, suppresses events for this first read;
			// genEvent is then set back to true for all later updates.
			genEvent = (startupevents == null || !startupevents.equalsIgnoreCase("false"));

			// In subscribe mode this request both registers the subscription and returns the
			// initial state.
			if (!getState())
				throw new Exception("state request failed");

			genEvent = true;

			ioWrite(true, "connection", "online");

		} catch (Exception e) {

			errorLog("Initialization failed - " + e.getLocalizedMessage());

			end();

			return false;
		}

		return true;
	}

	/**
	 * Stable time defaults to 100 and minimum variation to 0.1 when they are missing or
	 * unparsable. The callback host comes from config, or else from the last site-local address
	 * found across all interfaces. The socket binds an ephemeral port, and both port and host are
	 * placed in the URL for the device to call back.
	 */
	private void subscribe(String ip, HashMap<String, String> config, String mode1, String mode2, String mode3, String mode4) throws Exception {

		int stableTime;

		try {
			stableTime = Integer.parseInt(config.get("stabletime"));
		} catch (Exception e) {
			stableTime = 100;
		}

		float minVariation;

		try {
			minVariation = Float.parseFloat(config.get("minvariation"));
		} catch (Exception e) {
			minVariation = (float) 0.1;
		}

		String host = config.get("subscribehost");

		if (host == null) {

			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();

			while (nis.hasMoreElements()) {
				for (InterfaceAddress ni : nis.nextElement().getInterfaceAddresses()) {
					if (ni.getAddress().isSiteLocalAddress())
						host = ni.getAddress().getHostAddress();
				}
			}

			if (host == null) {
				messageLog("Warning: no valid localhost found. Using polling");
				pollInterval = 2*1000;
				getStateUrl = "http://"+ip+"/api/state";
				return;
			}
		}

		serverSocket = new ServerSocket(0);
		// When accept times out, the SocketTimeoutException is swallowed in acceptHTTPRequest, so
		// loop still returns regularly to renew the subscription.
		serverSocket.setSoTimeout(15000);

		int localport = serverSocket.getLocalPort();

		getStateUrl = "http://"+ip+
				"/api/subscribe?st="+stableTime+"&mv="+minVariation+
				"&host="+host+"&port="+localport+"&cmd=/iono"+
				"&mode1="+mode1+"&mode2="+mode2+"&mode3="+mode3+"&mode4="+mode4;

		messageLog("Subscribing "+host+":"+localport);
	}

	@Override
	public boolean loop() {

		try {

			if (pollInterval > 0)
				return poll();
			else
				return acceptHTTPRequest();

		} catch (Throwable e) {
			errorLog("Exception in loop: "+e.getLocalizedMessage());
		}

		return false;
	}

	private boolean poll() throws InterruptedException {
		synchronized(lock) {
			// Returns after pollInterval ms, or earlier if command calls notifyAll; either way the
			// full state is then reread.
			lock.wait(pollInterval);
		}
		return getState();
	}

	/**
	 * Handles at most one pushed request per call. Requests from other addresses are logged and
	 * dropped, and a connection that closes without a request line makes the call return false.
	 */
	private boolean acceptHTTPRequest() throws IOException {

		boolean ok = true;

		Socket clientSocket = null;
		BufferedReader in = null;

		try {

			clientSocket = serverSocket.accept();

			if (!isDeviceAddress(clientSocket.getInetAddress())) {

				messageLog("Ignoring request from "+clientSocket.getInetAddress().getHostAddress());

			} else {

				clientSocket.setSoTimeout(5000);

				in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), UTF8));

				String line = in.readLine();

				if (line != null) {

					// request line: "GET /iono?<pin>=<value> HTTP/..."
					String event = line.substring(10, line.indexOf('H')-1);

					String[] pin_val = event.split("=");

					String pin = pin_val[0].toLowerCase();
					String val = pin_val[1];

					ioWrite(pin, val);

					if (pin.startsWith("do"))
						deviceSet(1, pin, val, "iono - "+pin);

				} else
					ok = false;
			}

		} catch (SocketTimeoutException e) {
		} finally {

			// Each close has its own try, so a null reader or socket (ignored or timed-out
			// request) does not affect the result.
			try {
				in.close();
			} catch (Exception e) {}

			try {
				clientSocket.close();
			} catch (Exception e) {}
		}

		// Renewal runs whether or not a request arrived, and a failed renewal makes loop return
		// false.
		if (System.currentTimeMillis() > lastSubscribe+SUBSCRIBE_INTERVAL)
			if (getState())
				lastSubscribe = System.currentTimeMillis();
			else
				ok = false;

		return ok;
	}

	private boolean isDeviceAddress(InetAddress address) {

		String h = deviceHost;
		int c = h.lastIndexOf(':');

		if (c > 0 && h.indexOf(':') == c)
			h = h.substring(0, c);

		try {
			for (InetAddress a : InetAddress.getAllByName(h))
				if (a.equals(address))
					return true;
		} catch (UnknownHostException e) {}

		return false;
	}

	private boolean getState() {

		String resp = urlGet(getStateUrl, null, null);

		if (resp == null)
			return false;

		// The response is parsed as status, colon, body, and only status "200" is accepted.
		int sepIdx = resp.indexOf(':');
		String code = resp.substring(0, sepIdx);

		if (!code.equals("200"))
			return false;

		String body = resp.substring(sepIdx+1);

		try {

			JSONObject state = new JSONObject(body);

			for (int i=1; i<=6; i++) {

				String pin = "do"+i;
				String val = state.getInt("DO"+i)+"";

				ioWrite(pin, val);
				deviceSet(1, pin, val, "iono - "+pin);
			}

			for (int i=1; i<=4; i++) {

				JSONObject input = state.getJSONObject("I"+i);

				int im = inputMode[i-1];

				if (im == 1)
					ioWrite("di"+i, input.getInt("D") + "");
				else if (im == 2)
					ioWrite("av"+i, input.getDouble("V") + "");
				else
					ioWrite("ai"+i, input.getDouble("I") + "");

			}

			for (int i=5; i<=6; i++) {

				JSONObject input = state.getJSONObject("I"+i);

				ioWrite("di"+i, input.getInt("D") + "");

			}

		} catch (JSONException e) {
			return false;
		}

		return true;
	}

	@Override
	public boolean end() {

		if (serverSocket != null)
			try {
				serverSocket.close();
			} catch (IOException e) {}

		ioWrite(true, "connection", "offline");

		return true;
	}

	@Override
	public String user(String session, String user, String id, HashMap<String, String> fields) {

		// Splits at the last dot, so "do1.1" gives command "do1" and value "1".
		int sep = id.lastIndexOf('.');
		String cmd = id.substring(0, sep);
		String value = id.substring(sep+1);

		command(cmd, value);

		return "";
	}

	@Override
	public void command(String name, String value) {

		try {

			// The name is upper-cased, so ("do1", "1") appends "DO1=1" to the set URL.
			String cmd = name.toUpperCase() + "=" + value;

			messageLog("Command: "+cmd);

			String resp = urlGet(setCommandUrl + cmd, null, null);

			if (resp == null)
				throw new Exception("no response");

			int sepIdx = resp.indexOf(':');
			String code = resp.substring(0, sepIdx);

			if (!code.equals("200"))
				throw new Exception("response code error: " + code);

			// Wakes a waiting poll so the new output state is read back at once instead of after
			// the full interval.
			synchronized(lock) {
				lock.notifyAll();
			}

		} catch (Exception e) {
			errorLog("Error executing command: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void ioWrite(String name, String value) {
		// Routes writes through genEvent so init can suppress startup events; the three-argument
		// overload bypasses it.
		ioWrite(genEvent, name, value);
	}

	public void ioWrite(boolean event, String name, String value) {
		if (event)
			super.ioWrite(name, value);
		else
			super.ioWriteNoEvents(name, value);
	}

	@Override
	public void messageLog(String message) {
		super.messageLog(message+" ["+name+"]");
	}

	@Override
	public void errorLog(String message) {
		super.errorLog(message+" ["+name+"]");
	}

}

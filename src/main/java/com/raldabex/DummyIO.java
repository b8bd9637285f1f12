/*
 * Simulates an I/O server with numbered lights, dimmers and automations, and runs as that server's
 * monitor thread. monitor reads the server's comma-separated options and can register the
 * simulated devices. It then fires the startup events and loops on the transmit queue, turning
 * each "name=value" command into deviceSet and ioWrite updates. Automations are stopped 30 seconds
 * after they start moving. keypad is registered as the server's keypad handler and maps
 * temperature keypad ids to ioSet calls on the same server name.
 */
package com.raldabex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DummyIO {
	public static final String[] WebObjects = {"3button", "button", "buttonicon", "buttonimage", "dimmer"};

	/**
	 * Device type codes passed as the second argument of SystemState.deviceSet.
	 */
	private static final int LIGHT = 1;
	private static final int AUTOM = 2;
	private static final int DIMMER = 11;
	
	private String serverName;
	int ioIndex;
	boolean isMonitorThread;

	private ArrayBlockingQueue<String> ioqtx = null;

	/**
	 * A bare "discovery" option with no "=value" counts as true.
	 */
	private boolean discovery = true;
	
	/**
	 * Each count defaults to 10, and an option value outside 0..9999 keeps the default.
	 */
	private int lights = 10;
	private int dimmers = 10;
	private int automations = 10;
	
	/**
	 * Last nonzero level per dimmer name, so "on" can restore it; a level of 0 is never stored.
	 */
	private Hashtable<String, Integer> dimmerStates = new Hashtable<String, Integer>();
	/**
	 * Time in milliseconds after which each moving automation is sent "stop".
	 */
	private Hashtable<String, Long> automTimestamp = new Hashtable<String, Long>();

	/*
	 *  this is the thread of this IO driver
	 */
	void monitor(int ioIndex, ioMonitor monitor) {
		SystemState.ioServersInitializedSet(ioIndex, false);
		this.serverName = Configuration.ioServersName.elementAt(ioIndex);
		ioqtx = Configuration.ioQueueTx.elementAt(ioIndex);

		monitor.dispatcher = false;
		SystemState.ioServersSocket[ioIndex] = null;
		raldabex.messageLog("ioMonitor - started [" + serverName + "]");
		
		// For example, "lights=5,discovery=false" gives 5 lights and no registration. A
		// non-numeric count throws inside the per-option try, so only that option is skipped.
		String[] options = Configuration.ioServersOptions.elementAt(ioIndex).split(",");
		for (int i=0; i<options.length; i++) try {
			
			String[] split = options[i].split("=");
			String param = split[0].trim().toLowerCase();
			String value = (split.length==1) ? "true" : split[1].trim().toLowerCase();
			
			if (param.equals("discovery")) {
				discovery = value.equals("true");
			} else if (param.equalsIgnoreCase("lights")) {
				int n = Integer.parseInt(value);
				if (n >= 0 && n < 10000) lights = n;
			} else if (param.equalsIgnoreCase("dimmers")) {
				int n = Integer.parseInt(value);
				if (n >= 0 && n < 10000) dimmers = n;
			} else if (param.equalsIgnoreCase("automations")) {
				int n = Integer.parseInt(value);
				if (n >= 0 && n < 10000) automations = n;
			}
			
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - ioServersOption format error [" + serverName + "] - ignored");
		}

		// Devices are numbered from 1, giving names such as server.light.1, and their starting
		// values are written with ioWriteNoEvents.
		if (discovery) {
			
			Configuration.systemtopoDiscovery = true;
			
			for (int i=1; i<=lights; i++) {
				String fullname = serverName + ".light." + i;
				SystemState.deviceSet(false, LIGHT, fullname, "0", "DUMMY");
				SystemState.ioWriteNoEvents(fullname, "0");
			}

			for (int i=1; i<=dimmers; i++) {
				String fullname = serverName + ".dimmer." + i;
				SystemState.deviceSet(false, DIMMER, fullname, "0", "DUMMY");
				SystemState.ioWriteNoEvents(fullname, "off");
			}

			for (int i=1; i<=automations; i++) {
				String fullname = serverName + ".autom." + i;
				SystemState.deviceSet(false, AUTOM, fullname, null, "DUMMY");
				SystemState.ioWriteNoEvents(fullname, "unknown");
			}
		}
		
		// registers this driver's keypad handler
		PluginsWrapper.register(serverName, 23, this);
		try {
			userCode.IOStartupEvent(ioIndex);
		} catch (Exception e) {
			raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
		}
		// Index 0 fires plain "IOSTART" and other indexes get their number appended; a
		// name-suffixed event is fired in both cases.
		if (ioIndex > 0) events.eventsExec("IOSTART" + ioIndex, 0, 0, null);
		else events.eventsExec("IOSTART", 0, 0, null);
		events.eventsExec("IOSTART" + serverName, 0, 0, null);
		SystemState.ioWrite(serverName + ".connection", "online");
		
		SystemState.ioServersInitializedSet(ioIndex, true);
		// Dispatching is turned on only after startup events and the online state are in place.
		monitor.dispatcher = true;

		monitor.heartbeat = System.currentTimeMillis();
		while (!monitor.quit) {
			try {
				// The 10 second timeout wakes the loop even with no commands, so the heartbeat and
				// the automation deadlines are still checked.
				String item = ioqtx.poll(10, TimeUnit.SECONDS);
				monitor.heartbeat = System.currentTimeMillis();

				if (item!=null) {

					// An item without '=' makes substring throw, which the outer catch turns into
					// ending the loop.
					int equalidx = item.indexOf('=');
					String name = item.substring(0, equalidx);
					String fullname = serverName + "." + name;
					String value = item.substring(equalidx+1).toLowerCase();

					// Names are matched by prefix, so any name beginning with "light" lands here;
					// "on" and "off" become "1" and "0", and other values are passed through
					// unchanged.
					if (name.startsWith("light")) {
						
						if (value.equals("off")) {
							SystemState.deviceSet(false, LIGHT, fullname, "0", null);
							SystemState.ioWrite(fullname, "0");
						} else if (value.equals("on")) {
							SystemState.deviceSet(false, LIGHT, fullname, "1", null);
							SystemState.ioWrite(fullname, "1");
						} else {
							SystemState.deviceSet(false, LIGHT, fullname, value, null);
							SystemState.ioWrite(fullname, value);
						}
						
					} else if (name.startsWith("dimmer")) {

						if (value.equals("off")) {
							SystemState.deviceSet(false, DIMMER, fullname, "0", null);
							SystemState.ioWrite(fullname, "0");
						} else {
							// For example, "40%", then "off", then "on" restores 40%; with no
							// stored level, "on" gives 100%.
							if (value.equals("on") || value.equals("1")) {
								Integer level = dimmerStates.get(name);
								if (level==null || level==0) {
									SystemState.deviceSet(false, DIMMER, fullname, "100%", null);
									SystemState.ioWrite(fullname, "100%");
								} else {
									SystemState.deviceSet(false, DIMMER, fullname, level + "%", null);
									SystemState.ioWrite(fullname, level + "%");
								}
							} else try {
								// Accepts "40" or "40%"; a value that is not a number is dropped
								// silently and changes nothing.
								int level = Integer.parseInt(value.endsWith("%") ? value.substring(0, value.length()-1) : value);
								if (level==0) {
									SystemState.deviceSet(false, DIMMER, fullname, "0", null);
									SystemState.ioWrite(fullname, "0");
								} else {
									dimmerStates.put(name, level);
									SystemState.deviceSet(false, DIMMER, fullname, level + "%", null);
									SystemState.ioWrite(fullname, level + "%");
								}
							} catch (Exception e) {}
						}
						
					} else if (name.startsWith("autom")) {
						
						// Stopping only acts on a moving automation: "up" becomes "offup" and
						// "down" becomes "offdown", and its deadline is cleared.
						if (value.equals("stop") || value.equals("off")) {
							String state = SystemState.ioGet(fullname);
							if ("up".equals(state)) {
								SystemState.deviceSet(false, AUTOM, fullname, "offup", null);
								SystemState.ioWrite(fullname, "offup");
								automTimestamp.remove(name);
							} else if ("down".equals(state)) {
								SystemState.deviceSet(false, AUTOM, fullname, "offdown", null);
								SystemState.ioWrite(fullname, "offdown");
								automTimestamp.remove(name);
							}
						} else {
							// Any other value is stored as is and starts a 30 second deadline.
							SystemState.deviceSet(false, AUTOM, fullname, value, null);
							SystemState.ioWrite(fullname, value);
							automTimestamp.put(name, System.currentTimeMillis() + 30000);
						}
						
					} else {
						SystemState.ioWrite(fullname, value);
					}
				}
				
				// stops automations whose 30 second run time has elapsed
				Enumeration<?> e = automTimestamp.keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement().toString();
					// Compared with the heartbeat just taken, so the check uses the time of this
					// loop pass.
					if (monitor.heartbeat > automTimestamp.get(key)) {
						SystemState.ioSet(serverName + "." + key, "stop");
						automTimestamp.remove(key);
					}
				}
								
			} catch (Exception e) {
				raldabex.errorLog("ioMonitor - Exception in thread loop [" + serverName + "] - " + e.getLocalizedMessage());
				monitor.quit = true;
			}
		}

		// Marked uninitialized again before the connection is reported offline.
		SystemState.ioServersInitializedSet(ioIndex, false);

		raldabex.errorLog("ioMonitor - quit [" + serverName + "]");
		SystemState.ioWrite(serverName + ".connection", "offline");
	}

	/*
	 *  handles keypad commands for the temperature control
	 */
	public String keypad(String id) {
		String key = id.toLowerCase();
		try {
			// The id is lowercased first, and runs of dots count as one separator.
			String[] parts = key.split("[.]+");
			if (parts[0].equals("temp")) { // keypad(temp.command.autoprot)
				if (parts[1].equals("command")) {
					// Offset 13 skips "temp.command.", so "temp.command.autoprot" sends
					// "autoprot".
					SystemState.ioSet(serverName + ".temp.command", key.substring(13));
				} else if (parts[2].equals("setpoint")) {
					if (parts[3].equals("temp")) {
						// Form "temp.<zone>.setpoint.temp.<value>" sets that zone's setpoint
						// directly.
						SystemState.ioSet(serverName + ".temp." + parts[1] + ".setpoint", parts[4]);
					} else if (parts[3].equals("mode")) {
						// Each press cycles the zone mode, using the global mode in cumode to
						// choose the step after "man" and after "off".
						String mode = SystemState.ioGet(serverName + ".temp." + parts[1] + ".setpoint.mode");
						String cumode = SystemState.ioGet(serverName + ".temp.setpoint.mode");
						if (mode.equals("man")) {
							if (cumode.equals("man")) {
								SystemState.ioSet(serverName + ".temp." + parts[1] + ".setpoint", "protection");
							} else {
								SystemState.ioSet(serverName + ".temp." + parts[1] + ".setpoint", "auto");
							}
						} else if (mode.equals("auto")) {
							SystemState.ioSet(serverName + ".temp." + parts[1] + ".setpoint", "protection");
						} else if (mode.equals("protection")) {
							SystemState.ioSet(serverName + ".temp." + parts[1] + ".setpoint", "off");
						} else if (mode.equals("off")) {
							if (cumode.equals("off") || cumode.equals("protection")) {
								// Rounds the zone's current temperature down to a multiple of 5,
								// for example 217 becomes 215.
								int temp = (Integer.parseInt(SystemState.ioGet(serverName + ".temp." + parts[1] + ".temp")) / 5) * 5;
								SystemState.ioSet(serverName + ".temp." + parts[1] + ".setpoint", Integer.toString(temp));
							} else {
								SystemState.ioSet(serverName + ".temp." + parts[1] + ".setpoint", "auto");
							}
						}
					}
				}
			}
		} catch (Exception e) { raldabex.errorLog("ioMonitor - keypad error [" + serverName + "] - " + id + " - " + e); }
		return("");
	}
}

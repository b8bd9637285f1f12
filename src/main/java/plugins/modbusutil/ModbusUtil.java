/*
 * Runs scheduled Modbus writes listed in a text file and shows their timing and status on a web
 * page. A five-second check reloads the file whenever its modification time changes. Each valid
 * line becomes a request that is registered with the scheduler and stored both in a name=value
 * keyed cache and in an ordered list. Scheduler callbacks perform the write and record timings on
 * the shared request objects, and the display builds the page table from the list. UI edits
 * rewrite the file and then force a reload, so the file is the single source that rebuilds every
 * registration.
 */
package plugins.modbusutil;

import com.raldabex.Configuration;
import com.raldabex.Modbus;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ModbusUtil extends userBase {

	/**
	 * Group names of every schedule start with this prefix: the two timer schedules use it bare,
	 * while each request's group adds the server part of its data point name.
	 */
	private static final String SCHEDULER_PREFIX = "__RALDABEX_MODBUS_UTIL__";
	private static final int SCHEDULER_PREFIX_LENGTH = SCHEDULER_PREFIX.length();
	private static final int SCHEDULER_FILE_CHECK_INTERVAL_MILLIS = 5000;
	private static final int SCHEDULER_DISPLAY_REFRESH_INTERVAL_MILLIS = 5000;
	private static final int SCHEDULER_DISPLAY_REFRESH_INACTIVITY_TIMEOUT_MILLIS = 60000;
	private static final DecimalFormat TIME_FORMAT = new DecimalFormat("0.0##");
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Keyed by the full data point name plus "=" plus value, which makes the name=value pair
	 * unique. The map also serves as the lock that guards all schedule state.
	 */
	private static Hashtable<String, ModbusUtilRequest> scheduleCache = new Hashtable<String, ModbusUtilRequest>();
	/**
	 * Holds one entry per accepted file line, in sorted order. A position in this list is the row
	 * id that the page passes back for edit and delete.
	 */
	private static List<ModbusUtilRequest> scheduleFileLines = new Vector<ModbusUtilRequest>();
	private static File scheduleFile = new File("modbus-scheduler.ini");
	/**
	 * Holds 0 when the file is missing, and -1 after a save so the next check is forced to see a
	 * change.
	 */
	private static long scheduleFileLastModified = 0;

	private static boolean enabled = false;
	/**
	 * True only while the cache holds at least one request; request writes and display refreshes
	 * run only then.
	 */
	private static boolean active = false;
	private static long uiActivityLastTimeMillis = 0;

	/**
	 * Re-entrance guard for displayRequests. A call made while another is building the table
	 * returns at once instead of waiting.
	 */
	private static Boolean displayRequestsSemaphore = Boolean.FALSE;

	private static String nameDisplayFilter = "";
	/**
	 * Holds -1 to show every status, or one of the status codes 0 to 3 computed in
	 * displayRequests. An empty name filter shows every name.
	 */
	private static int statusDisplayFilter = -1;

	/**
	 * Enables the plugin only when at least one configured I/O server is of type MODBUS. It then
	 * registers the file-check and display timers on the bare prefix group and pushes the current
	 * filter values to the shared UI scope.
	 */
	public static void StartupEvent() throws Exception {
		for (int i = 0; i < Configuration.ioServersType.size(); i++) {
			if (Configuration.ioServersType.get(i) == Configuration.MODBUS) {
				enabled = true;
				break;
			}
		}
		if (enabled) {
			schedulerRegister(SCHEDULER_PREFIX, "_FC_", SCHEDULER_FILE_CHECK_INTERVAL_MILLIS);
			schedulerRegister(SCHEDULER_PREFIX, "_DISPLAY_", SCHEDULER_DISPLAY_REFRESH_INTERVAL_MILLIS);

			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.filter.status", "value", Integer.toString(statusDisplayFilter));
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.filter.name", "value", nameDisplayFilter);
		}
	}

	public static void SchedulerEvent(String groupname, String schedulename) {
		if (enabled) {
			if (groupname.startsWith(SCHEDULER_PREFIX)) {
				if (schedulename.equals("_FC_")) {
					scheduleFileCheckLoad();
				} else if (schedulename.equals("_DISPLAY_")) {
					// The table is refreshed only while some UI interaction happened within the
					// last 60 seconds, so an unattended page stops generating updates.
					if (active && System.currentTimeMillis() < uiActivityLastTimeMillis + SCHEDULER_DISPLAY_REFRESH_INACTIVITY_TIMEOUT_MILLIS) {
						displayRequests();
					}
				} else {
					if (active) {
						// The schedule name has the form register=value and the group carries the
						// server id after the prefix. Joining them back gives the full name=value
						// key under which reloadAllRequests stored the request.
						String parts[] = schedulename.split("=");
						String serverId = groupname.substring(SCHEDULER_PREFIX_LENGTH);
						String name = parts[0];
						String value = parts[1];
						ModbusUtilRequest request;
						synchronized (scheduleCache) {
							request = scheduleCache.get(serverId + "." + name + "=" + value);
						}
						if (request != null) {
							// A request without a variable always runs. A request with a variable
							// runs only when that variable reads exactly "1"; otherwise it is
							// marked skip and no Modbus write happens.
							if (request.variableName == null || "1".equals(varGet(request.variableName))) {
								request.skip = false;
								long now = System.currentTimeMillis();
								// The write's return value is stored as the error flag, and the
								// time around the call gives the response time.
								boolean err = Modbus.set(serverId, name, value);
								long resptime = System.currentTimeMillis() - now;
								request.error = err;
								// No interval is measured on the first run, because
								// lastRunTimeMillis is still 0 then.
								if (request.lastRunTimeMillis > 0) {
									request.lastMeasuredIntervalMillis = now - request.lastRunTimeMillis;
								}
								request.lastRunTimeMillis = now;
								// The value -1 means no sample yet, so the first response time
								// sets both min and max.
								if (request.minResponseTimeMillis == -1 || request.minResponseTimeMillis > resptime) {
									request.minResponseTimeMillis = resptime;
								}
								if (request.maxResponseTimeMillis == -1 || request.maxResponseTimeMillis < resptime) {
									request.maxResponseTimeMillis = resptime;
								}
							} else {
								if (request.variableName != null) {
									request.skip = true;
								}
							}
						}
					}
				}
			}
		}
	}

	public static void pageEvent(String address, String session, String userid, String project, String page) {
		if (enabled && project.equals("modbusutil") && page.equals("menu")) {
			uiActivityLastTimeMillis = System.currentTimeMillis();
			displayRequests();
		}
	}

	/**
	 * Returns "!" when a command was handled and null otherwise. Every handled command also
	 * refreshes the UI activity time that keeps the display timer running.
	 */
	public static String userCommand(String session, String userid, String name, String param) {
		String response = null;
		if (enabled) {
			if (name.equals("__raldabex__modbusutil")) {
				uiActivityLastTimeMillis = System.currentTimeMillis();
				if (param.equals("refresh")) {
					resetCounters();
					return ("!");
				} else if (param.equals("add")) {
					// A row id of -1 tells scheduleFileEditLine to append a new line instead of
					// replacing one.
					uiSet(session, "__raldabex__modbusutil.rowid", "value", "-1");
					uiSet(session, "__raldabex__modbusutil.name", "value", "");
					uiSet(session, "__raldabex__modbusutil.value", "value", "");
					uiSet(session, "__raldabex__modbusutil.description", "value", "");
					uiSet(session, "__raldabex__modbusutil.interval", "value", "0.0");
					uiSet(session, "__raldabex__modbusutil.variable", "value", "");
					uiSet(session, "__raldabex__modbusutil.error", "text", "");
					uiSet(session, "modbusutil", "page", "request_edit");
					return ("!");
				}
			} else if (name.equals("__raldabex__modbusutil.list")) {
				uiActivityLastTimeMillis = System.currentTimeMillis();
				try {
					// The parameter is the row's index in scheduleFileLines, taken from the
					// parameters list built by displayRequests. A bad index is swallowed, but the
					// command still counts as handled.
					int i = Integer.parseInt(param);
					ModbusUtilRequest request = scheduleFileLines.get(i);
					uiSet(session, "__raldabex__modbusutil.rowid", "value", Integer.toString(i));
					uiSet(session, "__raldabex__modbusutil.name", "value", request.datapointName);
					uiSet(session, "__raldabex__modbusutil.value", "value", request.datapointValue);
					uiSet(session, "__raldabex__modbusutil.description", "value", request.description == null ? "" : request.description);
					// The interval is shown in seconds, for example 2500 ms becomes "2.5".
					uiSet(session, "__raldabex__modbusutil.interval", "value", TIME_FORMAT.format(request.intervalMillis / 1000.0));
					uiSet(session, "__raldabex__modbusutil.variable", "value", request.variableName == null ? "" : request.variableName);
					uiSet(session, "__raldabex__modbusutil.error", "text", "");
					uiSet(session, "modbusutil", "page", "request_edit");
				} catch (Exception e) {
					// Do nothing
				}
				return ("!");
			} else if (name.equals("__raldabex__modbusutil.filter.name")) {
				uiActivityLastTimeMillis = System.currentTimeMillis();
				nameDisplayFilter = param.trim().toLowerCase();
				uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.filter.name", "value", nameDisplayFilter);
				displayRequests();
				return ("!");
			} else if (name.equals("__raldabex__modbusutil.filter.status")) {
				uiActivityLastTimeMillis = System.currentTimeMillis();
				statusDisplayFilter = Integer.parseInt(param);
				uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.filter.status", "value", param);
				displayRequests();
				return ("!");
			}
		}
		return (response);
	}

	/**
	 * Handles cancel, delete and save from the edit page. On save, a validation message keeps the
	 * user on the edit page with the error shown, while success returns to the menu. Any
	 * exception, such as a missing or non-numeric row id, leaves the response null.
	 */
	public static String userSubmit(String session, String uid, String name, HashMap<String, String> fields) {
		String response = null;
		if (enabled) {
			try {
				if (name.equals("__raldabex__modbusutil.cancel")) {
					uiActivityLastTimeMillis = System.currentTimeMillis();
					uiSet(session, "modbusutil", "page", "menu");
					response = "!";
				} else if (name.equals("__raldabex__modbusutil.del")) {
					uiActivityLastTimeMillis = System.currentTimeMillis();
					uiSet(session, "modbusutil", "page", "menu");
					scheduleFileDeleteLine(Integer.parseInt(fields.get("__raldabex__modbusutil.rowid")));
					response = "!";
				} else if (name.equals("__raldabex__modbusutil.save")) {
					uiActivityLastTimeMillis = System.currentTimeMillis();
					String err = scheduleFileEditLine(
							Integer.parseInt(fields.get("__raldabex__modbusutil.rowid")),
							fields.get("__raldabex__modbusutil.name").trim().toLowerCase(),
							fields.get("__raldabex__modbusutil.value").trim().toLowerCase(),
							fields.get("__raldabex__modbusutil.description").trim(),
							fields.get("__raldabex__modbusutil.interval").trim(),
							fields.get("__raldabex__modbusutil.variable").trim());
					if (err == null) {
						uiSet(session, "modbusutil", "page", "menu");
					} else {
						uiSet(session, "__raldabex__modbusutil.error", "text", err);
					}
					response = "!";
				}
			} catch (Exception e1) {
				// Do nothing
			}
		}
		return (response);
	}

	/**
	 * Removes the row, rewrites the file and reloads it, which unregisters every schedule and then
	 * re-registers the remaining lines.
	 */
	private static void scheduleFileDeleteLine(int index) {
		try {
			synchronized (scheduleCache) {
				scheduleFileLines.remove(index);
				scheduleFileSave();
				scheduleFileCheckLoad();
				displayRequests();
			}
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Returns null on success or a message for the page. The interval is given in seconds and is
	 * rounded to whole milliseconds, for example "0.25" becomes 250, while "0.0004" rounds to 0
	 * and is rejected.
	 */
	private static String scheduleFileEditLine(int index, String name, String value, String description, String interval, String variable) {
		try {
			synchronized (scheduleCache) {
				if (name.length() < 5) {
					return "invalid data point name";
				}
				if (value.length() == 0) {
					return "invalid data point value";
				}
				int i;
				try {
					i = (int) Math.round(1000 * Double.parseDouble(interval));
					if (i <= 0) {
						return "invalid interval";
					}
				} catch (Exception e1) {
					return "invalid interval";
				}
				if (index == -1) {
					// For a new row the name=value pair must not already exist. For an existing
					// row the check runs only when name or value changed, so saving a row
					// unchanged does not clash with itself.
					if (scheduleCache.containsKey(name + "=" + value)) {
						return "duplicate data point name=value";
					}
					ModbusUtilRequest request = new ModbusUtilRequest(name, value, i, variable, description, scheduleFileLines.size());
					scheduleFileLines.add(request);
				} else {
					ModbusUtilRequest request = scheduleFileLines.get(index);
					if (!request.datapointName.equals(name) || !request.datapointValue.equals(value)) {
						if (scheduleCache.containsKey(name + "=" + value)) {
							return "duplicate data point name=value";
						}
					}
					// A fresh request replaces the old one, so its timing counters start over. It
					// keeps the old line number.
					request = new ModbusUtilRequest(name, value, i, variable, description, request.lineNumber);
					scheduleFileLines.set(index, request);
				}
				scheduleFileSave();
				scheduleFileCheckLoad();
				displayRequests();
				return (null);
			}
		} catch (Exception e) {
			return "error";
		}
	}

	/**
	 * File.lastModified gives 0 for a missing file, which clears every request. Any other change
	 * triggers a full reload. The active flag is recomputed even when nothing changed or loading
	 * failed.
	 */
	private static void scheduleFileCheckLoad() {
		try {
			synchronized (scheduleCache) {
				long t = scheduleFile.lastModified();
				if (t != scheduleFileLastModified) {
					if (t == 0) {
						clearAllRequests();
						raldabex.messageLog("Modbus Utility: " + scheduleFile.getName() + " file not found");
					} else {
						reloadAllRequests();
						raldabex.messageLog("Modbus Utility: " + scheduleFile.getName() + " file reloaded");
					}
					scheduleFileLastModified = t;
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
		active = !scheduleCache.isEmpty();
	}

	/**
	 * Writes each row as name=value, the interval in seconds, an optional variable and an optional
	 * " #description". This is the same layout that reloadAllRequests parses. On failure the
	 * writer is closed and the exception is passed on to the caller.
	 */
	private static void scheduleFileSave() throws Exception {
		BufferedWriter out = null;
		try {
			synchronized (scheduleCache) {
				out = new BufferedWriter(new FileWriter(scheduleFile));
				for (int i = 0; i < scheduleFileLines.size(); i++) {
					ModbusUtilRequest request = scheduleFileLines.get(i);
					out.write(request.datapointName);
					out.write("=");
					out.write(request.datapointValue);
					out.write(" ");
					out.write(TIME_FORMAT.format(request.intervalMillis / 1000.0));
					if (request.variableName != null) {
						out.write(" ");
						out.write(request.variableName);
					}
					if (request.description != null) {
						out.write(" #");
						out.write(request.description);
					}
					out.write(LINE_SEPARATOR);
				}
				out.close();
				scheduleFileLastModified = -1; // reloaded even within the resolution of the file time
				scheduleFileCheckLoad();
			}
		} catch (Exception e) {
			try { out.close(); } catch (Exception f) {}
			throw e;
		}
	}

	/**
	 * Unregisters each schedule using the same group and name split that was used at registration,
	 * then empties both the cache and the list.
	 */
	private static void clearAllRequests() throws Exception {
		synchronized (scheduleCache) {
			for (Enumeration<String> keys = scheduleCache.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				ModbusUtilRequest request = scheduleCache.get(key);
				String[] parts = request.datapointName.split("[.]", 2);
				schedulerRemove(SCHEDULER_PREFIX + parts[0].trim(), parts[1].trim() + "=" + request.datapointValue);
			}
			scheduleCache.clear();
			scheduleFileLines.clear();
		}
	}

	/**
	 * Rebuilds all state from the file. Blank lines and lines starting with '#' are skipped, and
	 * any text after the first '#' becomes the description. Each remaining line is split by a
	 * character state machine into name, '=', value, interval and an optional variable. For
	 * example "plc1.40001 = 5 2.5 run #pump" gives name "plc1.40001", value "5", interval 2500 ms,
	 * variable "run" and description "pump". A bad line is logged with its number and skipped.
	 */
	private static void reloadAllRequests() throws Exception {
		int lineCounter = 0;
		synchronized (scheduleCache) {
			clearAllRequests();
			BufferedReader reader = new BufferedReader(new FileReader(scheduleFile));
			String line;
			while ((line = reader.readLine()) != null) {
				++lineCounter;
				try {
					String tline = line.trim();
					if (tline.length() > 0 && !tline.startsWith("#")) {
						String aname = null;
						String avalue = null;
						String variable = null;
						long ainterval = 0;
						String description = null;
						StringBuffer accumulator = new StringBuffer();
						int state = 0;
						int i = tline.indexOf('#');
						if (i != -1) {
							description = tline.substring(i + 1).trim();
							tline = tline.substring(0, i).trim();
						} else {
							description = "";
						}
						for (i = 0; i < tline.length(); ++i) {
							char ch = tline.charAt(i);
							switch (state) {
							case 0: // data point name
								if (ch == ' ' || ch == '\t') {
									aname = accumulator.toString();
									accumulator = new StringBuffer();
									state = 1;
								} else if (ch == '=') {
									aname = accumulator.toString();
									accumulator = new StringBuffer();
									state = 2;
								} else {
									accumulator.append(ch);
								}
								break;
							case 1: // blanks before '='
								if (ch == '=') {
									state = 2;
								} else if (ch == ' ' || ch == '\t') {
								} else {
									state = 99;
								}
								break;
							case 2: // blanks before value
								if (ch == ' ' || ch == '\t') {
								} else {
									accumulator.append(ch);
									state = 3;
								}
								break;
							case 3: // data point value
								if (ch == ' ' || ch == '\t') {
									avalue = accumulator.toString();
									accumulator = new StringBuffer();
									state = 4;
								} else {
									accumulator.append(ch);
								}
								break;
							case 4: // blanks before interval
								if (ch == ' ' || ch == '\t') {
								} else {
									accumulator.append(ch);
									state = 5;
								}
								break;
							case 5: // interval in seconds
								if (ch == ' ' || ch == '\t') {
									ainterval = Math.round(1000 * Double.parseDouble(accumulator.toString()));
									accumulator = new StringBuffer();
									state = 6;
								} else if (ch == '#') {
									ainterval = Math.round(1000 * Double.parseDouble(accumulator.toString()));
									accumulator = new StringBuffer();
									state = 9;
								} else {
									accumulator.append(ch);
								}
								break;
							case 6: // blanks before variable
								if (ch == '#') {
									state = 9;
								} else if (ch == ' ' || ch == '\t') {
								} else {
									accumulator.append(ch);
									state = 7;
								}
								break;
							case 7: // variable name
								if (ch == ' ' || ch == '\t') {
									variable = accumulator.toString();
									accumulator = new StringBuffer();
									state = 8;
								} else if (ch == '#') {
									variable = accumulator.toString();
									accumulator = new StringBuffer();
									state = 9;
								} else {
									accumulator.append(ch);
								}
								break;
							case 8: // blanks after variable
								if (ch == '#') {
									state = 9;
								} else if (ch == ' ' || ch == '\t') {
								} else {
									state = 99;
								}
								break;
							case 9: // description
								accumulator.append(ch);
							}
						}
						// The last token has no trailing blank, so it is stored here. A line
						// counts as complete only if it ended while reading the interval, the
						// variable or the description; ending in any other state is a format
						// error.
						switch (state) {
						case 5:
							ainterval = Math.round(1000 * Double.parseDouble(accumulator.toString()));
							break;
						case 7:
							variable = accumulator.toString();
							break;
						case 9:
							description = accumulator.toString();
							break;
						}
						if (state == 5 || state == 7 || state == 9) {
							// Rejects intervals that round to zero or below, for example "0" or
							// "-1".
							if (ainterval <= 0) {
								raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": negative interval value. Ignored");
								continue;
							}
							String cacheKey = aname + "=" + avalue;
							if (scheduleCache.containsKey(cacheKey)) {
								raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": duplicate data. Ignored");
								continue;
							}
							// The text before the first dot becomes the server part of the
							// scheduler group. A name without a dot throws here, and the outer
							// catch logs it as a format error.
							String[] parts = aname.split("[.]", 2);
							ModbusUtilRequest request = new ModbusUtilRequest(aname, avalue, (int) ainterval, variable, description, lineCounter);
							schedulerRegister(SCHEDULER_PREFIX + parts[0].trim(), parts[1].trim() + "=" + avalue, (int) ainterval);
							scheduleCache.put(cacheKey, request);
							scheduleFileLines.add(request);
						} else {
							raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": format error. Ignored");
							continue;
						}
					}
				} catch (Exception e1) {
					raldabex.errorLog("Modbus Utility: " + scheduleFile.getName() + " line " + lineCounter + ": format error. Ignored");
				}
			}
			// Sorting after loading makes list indices, and with them the page's row ids, follow
			// the comparator order instead of the file order.
			Collections.sort(scheduleFileLines, REQUESTS_COMPARE);
			reader.close();
		}
	}

	/**
	 * Builds the table as a pipe-separated labels string with rows joined by ',', plus a
	 * parameters string with one entry per row. The header row gets '-' and each shown row gets
	 * its list index, so filtered rows still map back to the correct line.
	 */
	private static void displayRequests() {
		StringBuffer labels = new StringBuffer();
		StringBuffer parameters = new StringBuffer();

		synchronized (ModbusUtil.class) {
			if (displayRequestsSemaphore) {
				return;
			}
			displayRequestsSemaphore = true;
		}
		try {
			labels.append(" class=\"header\"|");
			labels.append("#|");
			labels.append("Name|");
			labels.append("Value|");
			labels.append("|");
			labels.append("<center>Status</center>|");
			labels.append("Description|");
			labels.append("Variable|");
			labels.append("Interval|");
			labels.append("Delta|");
			labels.append("Min. Time|");
			labels.append("Max. Time");
			parameters.append('-');
			for (int i = 0; i < scheduleFileLines.size(); i++) {
				ModbusUtilRequest request = scheduleFileLines.get(i);
				int status;
				if (request.skip) {
					status = 1;
				} else if (request.error) {
					status = 3;
				} else if ((request.lastMeasuredIntervalMillis - request.intervalMillis) > (request.intervalMillis / 2.5)) {
					status = 2;
				} else {
					status = 0;
				}
				if ((statusDisplayFilter == -1 || statusDisplayFilter == status) && (nameDisplayFilter.length() == 0 || request.datapointName.contains(nameDisplayFilter))) {
					parameters.append(',');
					labels.append(',');
					parameters.append(i);
					labels.append("|");
					labels.append(i + 1);
					labels.append("|");
					// Pipes are escaped in every text cell because they separate cells. The
					// description and variable cells also escape commas, because a comma separates
					// rows.
					labels.append(request.datapointName.replace("|", "&#124;"));
					labels.append("|");
					labels.append(request.datapointValue.replace("|", "&#124;"));
					labels.append("|");
					// The status takes two cells, an attribute cell followed by a text cell. This
					// matches the empty header cell placed before "Status".
					switch (status) {
					case 0:
						labels.append("|");
						break;
					case 1:
						labels.append(" class=\"skip\"|skip");
						break;
					case 2:
						labels.append(" class=\"slow\"|slow");
						break;
					case 3:
						labels.append(" class=\"error\"|error");
						break;
					}
					labels.append("|");
					labels.append(request.description == null ? "" : request.description.replace("|", "&#124;").replace(",", "&#44;"));
					labels.append("|");
					labels.append(request.variableName == null ? "" : request.variableName.replace("|", "&#124;").replace(",", "&#44;"));
					labels.append("|");
					labels.append(TIME_FORMAT.format(request.intervalMillis / 1000.0));
					labels.append("|");
					// Delta is the last measured interval minus the nominal interval, in seconds.
					labels.append(request.lastMeasuredIntervalMillis == -1 ? "" : TIME_FORMAT.format((request.lastMeasuredIntervalMillis - request.intervalMillis) / 1000.0));
					labels.append("|");
					labels.append(request.minResponseTimeMillis == -1 ? "" : TIME_FORMAT.format(request.minResponseTimeMillis / 1000.0));
					labels.append("|");
					labels.append(request.maxResponseTimeMillis == -1 ? "" : TIME_FORMAT.format(request.maxResponseTimeMillis / 1000.0));
				}
			}
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.list", "labels", labels.toString());
			uiSet("__raldabex__modbusutil.scope", "__raldabex__modbusutil.list", "parameters", parameters.toString());
		} catch (Exception e) {
			// Do nothing
		}
		synchronized (ModbusUtil.class) {
			displayRequestsSemaphore = false;
		}
	}

	/**
	 * Clears the timing statistics and error flags but leaves skip and the last run time as they
	 * are. Because the last run time is kept, the next run measures an interval again straight
	 * away.
	 */
	private static void resetCounters() {
		try {
			for (int i = 0; i < scheduleFileLines.size(); i++) {
				ModbusUtilRequest request = scheduleFileLines.get(i);
				request.lastMeasuredIntervalMillis = -1;
				request.minResponseTimeMillis = -1;
				request.maxResponseTimeMillis = -1;
				request.error = false;
			}
			displayRequests();
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Orders requests by the text before the first dot, then numerically by the second segment,
	 * then by the third. For example "plc.3.2" sorts before "plc.3.10". Any parse failure makes
	 * the two requests compare as equal.
	 */
	static final Comparator<ModbusUtilRequest> REQUESTS_COMPARE = new Comparator<ModbusUtilRequest>() {
		@Override
		public int compare(ModbusUtilRequest r1, ModbusUtilRequest r2) {
			try {
				String[] parts1 = r1.datapointName.split("[.]");
				String[] parts2 = r2.datapointName.split("[.]");
				if (!parts1[0].equals(parts2[0])) {
					return (parts1[0].compareTo(parts2[0]));
				}
				int i1 = Integer.parseInt(parts1[1]);
				int i2 = Integer.parseInt(parts2[1]);
				if (i1 == i2) {
					i1 = Integer.parseInt(parts1[2]);
					i2 = Integer.parseInt(parts2[2]);
				}
				return (i1 - i2);
			} catch (Exception e) {
				return (0);
			}
		}
	};

}

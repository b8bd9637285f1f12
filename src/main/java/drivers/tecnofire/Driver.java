/*
 * Connects a Tecnofire panel through TecnoOut and maps it to I/O points. init reads the options,
 * connects, and records the current log index as the starting point. loop then polls the status
 * and log index every pollInterval, writes the status as hex, and sends each newer log entry to
 * the security log. command turns a dotted name and value into one TecnoOut call aimed at the
 * configured panel address. loop and command both use the panel that init creates.
 */
package drivers.tecnofire;

import com.raldabex.driverBase;
import com.raldabex.raldabex;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;

// Tecnofire fire panel over IP: joins TecnoOut to the I/O server
public class Driver extends driverBase {

	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;

	private String name;
	private TecnoOut panel;
	/**
	 * Panel address passed to every status request and command; 1 unless the address option is
	 * set.
	 */
	private int address = 1;
	private String operatorCode = "";
	private long pollInterval = 5000;
	/**
	 * -1 means no index is known yet; loop then reads no entries and only records the new index.
	 */
	private int logIndex = -1;

	// options: usercode, passphrase (up to 16 characters), operatorcode, address (of the panel), pollinterval (s)
	public boolean init(String name, HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		try {
			if (config.get("address") != null)
				address = Integer.parseInt(config.get("address"));
			// The option is in seconds; multiplying by 1000L makes the result a long, so 10
			// becomes 10000 ms.
			if (config.get("pollinterval") != null)
				pollInterval = Integer.parseInt(config.get("pollinterval")) * 1000L;
			if (config.get("operatorcode") != null)
				operatorCode = config.get("operatorcode");
			String passPhrase = config.get("passphrase");
			// The passphrase bytes are padded with zeros or cut to exactly 16, so "abc" gives 3
			// bytes and 13 zeros. A missing host or port makes parseInt throw, which the catch
			// turns into a false result.
			panel = new TecnoOut(name, new InetSocketAddress(config.get("host"), Integer.parseInt(config.get("port"))),
					passPhrase == null ? null : Arrays.copyOf(passPhrase.getBytes("UTF-8"), 16), config.get("usercode") == null ? "" : config.get("usercode"));
			if (!panel.connect())
				throw new Exception("connection failed");
			// Entries already in the log at startup are not reported; only later ones are.
			logIndex = panel.requestLogIndex();
			ioWrite("connection", "online");
			return true;
		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			if (panel != null)
				panel.disconnect();
			ioWrite("connection", "offline");
			return false;
		}
	}

	private static String hex(byte[] frame) {
		StringBuilder sb = new StringBuilder();
		// Skips the first 9 bytes and the last 2, so a 15-byte frame gives bytes 9 to 12 as 8 hex
		// digits; frames of 11 bytes or fewer give an empty string.
		for (int i = 9; i < frame.length - 2; i++)
			sb.append(String.format("%02x", frame[i]));
		return sb.toString();
	}

	// polls the system status and the log index; new log entries go to the security log
	public boolean loop() {
		byte[] status = panel.requestSystemStatus(address);
		int index = panel.requestLogIndex();
		if (status == null || index < 0) {
			errorLog("Polling error");
			return false;
		}
		ioWrite("status", hex(status));
		// With logIndex 7 and index 10, entries 8, 9 and 10 are read. A null entry is skipped and
		// never requested again, because logIndex moves past it.
		for (int i = logIndex + 1; logIndex >= 0 && i <= index; i++) {
			byte[] entry = panel.requestLog(i);
			if (entry != null)
				raldabex.securityLog(name + " - LOG " + i + ": " + hex(entry));
		}
		logIndex = index;
		// The sleep happens only after a successful poll; a polling error returns at once.
		sleep(pollInterval);
		return true;
	}

	public boolean end() {
		if (panel != null)
			panel.disconnect();
		ioWrite("connection", "offline");
		return true;
	}

	// sensor.<line>.<sensor>.excluded, module.<line>.<module>.excluded, line.<line>.excluded, slave.<n>.excluded,
	// repeater.<n>.excluded, zone.<n>.excluded, panelrepeater.excluded = 1/0; clock = YY-MM-DD HH:MM:SS;
	// silence, evacuation, reset = 1; sirens.silenced, attended = 1/0 (with the operator code)
	public void command(String name, String value) {
		// A name with too few parts makes n[1] or n[2] throw, which is logged below like any other
		// failure.
		String[] n = name.toLowerCase().split("\\.");
		boolean on = value.equals("1");
		boolean ok;
		try {
			if (n[0].equals("sensor"))
				ok = panel.commandSensorExcluded(address, Integer.parseInt(n[1]), Integer.parseInt(n[2]), on);
			else if (n[0].equals("module"))
				ok = panel.commandModuleExcluded(address, Integer.parseInt(n[1]), Integer.parseInt(n[2]), on);
			else if (n[0].equals("line"))
				ok = panel.commandLineExcluded(address, Integer.parseInt(n[1]), on);
			else if (n[0].equals("slave"))
				ok = panel.commandSlaveExcluded(address, Integer.parseInt(n[1]), on);
			else if (n[0].equals("repeater"))
				ok = panel.commandRepeaterExcluded(address, Integer.parseInt(n[1]), on);
			else if (n[0].equals("zone"))
				ok = panel.commandZoneExcluded(address, Integer.parseInt(n[1]), on);
			else if (n[0].equals("panelrepeater"))
				ok = panel.commandPanelRepeaterExcluded(address, on);
			else if (n[0].equals("clock")) {
				// The value splits at dashes, spaces and colons into six numbers, year first.
				String[] t = value.split("[- :]");
				ok = panel.commandClock(address, Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3]),
						Integer.parseInt(t[4]), Integer.parseInt(t[5]));
			} else if (n[0].equals("silence"))
				ok = panel.commandSilence(address, operatorCode) != -1;
			else if (n[0].equals("evacuation"))
				ok = panel.commandEvacuation(address, operatorCode) != -1;
			else if (n[0].equals("reset"))
				ok = panel.commandSystemReset(address, operatorCode) != -1;
			else if (n[0].equals("sirens"))
				ok = panel.commandSirensSilenced(address, operatorCode, on) != -1;
			else if (n[0].equals("attended"))
				ok = panel.commandAttended(address, operatorCode, on) != -1;
			else
				throw new Exception("unknown command");
			// ok is false when a boolean command is refused or when an operator-code command
			// returns -1.
			if (!ok)
				throw new Exception("refused by the panel");
		} catch (Exception e) {
			// Failures are only logged; the caller gets no result.
			errorLog("Error executing command '" + name + " = " + value + "': " + e.getMessage());
		}
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}
}

/*
 * Drives a Texecom alarm panel over a serial comm port. init sends a password frame and asks for
 * the panel id, then each loop call polls zones, system, partitions, LCD, log pointer, outputs and
 * time, handing every reply to a Consumer. All traffic passes through the synchronized
 * writeAndProcessResp, which fills the trailing checksum byte, writes the frame and checks the
 * reply. UI actions reach user, which buffers keypad digits into a PIN or calls command to build
 * bypass, output, time, arm, disarm or reset frames, waking the poll wait through pollingLock.
 * Security log lines are kept newest-first, shown in the UI and saved as a Base64 serialized
 * Vector.
 */
package drivers.texecom;

import com.raldabex.driverBase;
import com.raldabex.raldabex;
import com.raldabex.userBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

public class Driver extends driverBase {

	/* TEXECOM */

	public static final String[] WEBOBJECTS = {"texecom"};
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = true;

	private final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM");

	/**
	 * Frame templates start with a backslash and end with '/' plus a last byte that
	 * writeAndProcessResp overwrites with the checksum; zero bytes in between are parameters
	 * patched in place before a send.
	 */
	private final byte[] REQ_PANEL_ID = new byte[]{'\\', 'I', '/', 0};
	private final byte[] REQ_ZONE_STATUS = new byte[]{'\\', 'Z', 0, 0, 0, '/', 0};
	private final byte[] REQ_SYSTEM_OUTPUT_STATUS = new byte[]{'\\', 'S', 0, 8, '/', 0};
	/**
	 * Package-private, unlike most templates, so other classes in this package can reach it.
	 */
	final byte[] REQ_PARTITIONS_OUTPUT_STATUS = new byte[]{'\\', 'P', 0, 18, '/', 0};
	private final byte[] REQ_LCD = new byte[]{'\\', 'L', '/', 0};
	private final byte[] REQ_LOG_POINTER = new byte[]{'\\', 'G', '0', '/', 0};
	final byte[] REQ_LOG_EVENT = new byte[]{'\\', 'G', '2', 0, 0, '/', 0};
	private final byte[] REQ_OUTPUTS_STATUS = new byte[]{'\\', 'O', '?', '/', 0};
	private final byte[] REQ_TIME = new byte[]{'\\', 'T', '?', '/', 0};

	private final byte[] CMD_BYPASS_ZONE = new byte[]{'\\', 'B', 0, 0, '/', 0};
	private final byte[] CMD_UNBYPASS_ZONE = new byte[]{'\\', 'U', 0, 0, '/', 0};
	private final byte[] CMD_SET_PC_OUTPUT = new byte[]{'\\', 'O', 'P', 0, 0, '/', 0};
	private final byte[] CMD_SET_X10_OUTPUT = new byte[]{'\\', 'O', 'X', 0, 0, '/', 0};
	private final byte[] CMD_SET_TIME = new byte[]{'\\', 'T', 0, 0, 0, 0, 0, '/', 0};

	private String name;
	private String commPort;
	/**
	 * Milliseconds; init reads the "pollinterval" option in seconds, so 5 becomes 5000.
	 */
	private long pollInterval = 3000;
	/**
	 * While false, ioWrite stores values through ioWriteNoEvents; loop sets it on the first
	 * successful poll, and "startupevents" can set it at init.
	 */
	private boolean genEvent = false;

	private int maxZone = 256;
	int maxPartition = 16;
	private int pinLength = 4;
	private int logSize = 20;
	/**
	 * online is only ever set to true, in loop, so the online announcement there runs once.
	 */
	private boolean online;

	private Vector<String> logs;
	private String logVar;

	int logPointer = -1;
	/**
	 * loop waits on this between polls; command notifies it so the next poll starts right after a
	 * command.
	 */
	private Object pollingLock = new Object();
	/**
	 * Keypad digits pressed in the UI, held until pinLength of them arrive.
	 */
	private List<String> pinBuffer = new ArrayList<>();
	private boolean debug;

	public Driver() {
		debug = false;
	}

	public boolean init(final String name, final HashMap<String, String> config) {
		super.init(name);
		this.name = name;
		try {
			commPort = config.get("comm");
			try {
				// A missing or non-numeric option makes parseInt throw, and the empty catch keeps
				// the default; the same holds for each option below.
				pollInterval = Integer.parseInt(config.get("pollinterval")) * 1000;
			} catch (Exception x) {
			}
			try {
				maxZone = Integer.parseInt(config.get("maxzone"));
			} catch (Exception x) {
			}
			try {
				maxPartition = Integer.parseInt(config.get("maxpartition"));
			} catch (Exception x) {
			}
			try {
				pinLength = Integer.parseInt(config.get("pinlength"));
			} catch (Exception x) {
			}
			try {
				logSize = Integer.parseInt(config.get("logsize"));
			} catch (Exception x) {
			}

			// Runs before the panel is contacted so logs exists if a failure below leads to end,
			// which writes a security log entry.
			loadLogs();

			// The access frame is backslash, 'W', the password characters, '/', then the checksum
			// slot, so a 4-character password gives 8 bytes. A missing password throws here and
			// fails init.
			String pwd = config.get("password");
			byte[] req_access = new byte[pwd.length() + 4];
			req_access[0] = '\\';
			req_access[1] = 'W';
			for (int i = 0; i < pwd.length(); i++)
				req_access[i + 2] = (byte) pwd.charAt(i);
			req_access[req_access.length - 2] = '/';

			// A reply length of 0 means read until CR LF rather than a fixed count.
			writeAndProcessResp(req_access, 0, Consumer.OK_CONSUMER);
			writeAndProcessResp(REQ_PANEL_ID, 0, Consumer.PANEL_ID_CONSUMER);

			String startupevents = config.get("startupevents");
			if (startupevents != null)
				genEvent = Boolean.parseBoolean(startupevents);

		} catch (Exception e) {
			errorLog("Initialization failed - " + e.getLocalizedMessage());
			end();
			return false;
		}
		return true;
	}

	/**
	 * logVar includes the driver name, so each instance keeps its own log. When the variable is
	 * missing or cannot be decoded, the exception leads to an empty Vector sized logSize.
	 */
	@SuppressWarnings("unchecked")
	private void loadLogs() {
		logVar = "__RALDABEX__TEXECOM_" + name + ".log!";
		ObjectInputStream ois = null;
		try {
			String s = userBase.varGet(logVar);
			if (s == null)
				logs = new Vector<>(logSize);
			byte[] data = Base64.decodeBase64(s);
			ois = new ObjectInputStream(new ByteArrayInputStream(data));
			logs = (Vector<String>) ois.readObject();
		} catch (Exception exc) {
			logs = new Vector<>(logSize);
		} finally {
			// ois is still null when decoding fails before the stream opens; the resulting
			// exception from close is swallowed.
			try {
				ois.close();
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Synchronized so frames from the poll loop and from UI commands never interleave on the port.
	 * The last byte of data is overwritten with the checksum. With respLen above 0 exactly that
	 * many bytes are read; with 0 bytes are read one at a time until CR LF.
	 */
	synchronized void writeAndProcessResp(byte[] data, int respLen, Consumer c)
			throws IOException, RespException {

		data[data.length - 1] = getChecksum(data, data.length - 1);

		if (debug) {
			System.err.print(">> ");
			for (byte d : data)
				System.err.print(Integer.toHexString(d & 0xff) + "#" + (char) d + " ");
			System.err.println();
		}

		readComm(commPort, 0);
		// A short write counts as a failure.
		if (writeCommBytes(commPort, data) != data.length)
			throw new IOException("write comm error");

		byte[] resp;

		if (respLen > 0) {
			resp = readCommBytes(commPort, respLen);
			if (resp == null)
				throw new IOException("read comm error: null");
			if (debug) {
				System.err.print("<< ");
				for (byte d : resp)
					System.err.print(Integer.toHexString(d & 0xff) + "#" + (char) d + " ");
				System.err.println();
			}
			// A reply of the wrong length is first tested for the panel's error reply: five ASCII
			// characters "ERROR", checksum, CR and LF, which is 8 bytes.
			if (resp.length != respLen) {
				if (resp.length == 8) {
					String err = new String(resp, 0, 5, StandardCharsets.US_ASCII);
					if (err.equals("ERROR"))
						throw new RespException("Error response 1");
				}
				throw new IOException("read comm error: length " + resp.length + "!=" + respLen);
			}
			// A reply ends with payload, checksum, CR, LF, so the checksum sits third from the
			// end.
			if (resp[respLen - 2] != '\r' || resp[respLen - 1] != '\n')
				throw new IOException("response format error");
			if (resp[respLen - 3] != getChecksum(resp, respLen - 3))
				throw new IOException("response checksum error");
		} else {
			// Replies read this way must fit in 256 bytes.
			resp = new byte[256];
			respLen = 0;
			byte[] r;
			if (debug)
				System.err.print("<< ");
			// Stops once the last two bytes read are CR (13) and LF (10).
			do {
				r = readCommBytes(commPort, 1);
				if (r == null)
					throw new IOException("read comm error: null");
				if (r.length != 1)
					throw new IOException("read comm error: length");
				if (debug)
					System.err.print(Integer.toHexString(r[0] & 0xff) + "#" + (char) r[0] + " ");
				resp[respLen++] = r[0];
			} while (r[0] != 10 || resp[respLen - 2] != 13);
			if (debug) {
				System.err.println();
			}
			if (resp[respLen - 3] != getChecksum(resp, respLen - 3))
				throw new IOException("response checksum error");
		}
		// Catches an error reply on both paths, including fixed-length requests that expect 8
		// bytes, such as REQ_TIME, where the length check above cannot tell it apart.
		if (respLen == 8) {
			String err = new String(resp, 0, 5, StandardCharsets.US_ASCII);
			if (err.equals("ERROR"))
				throw new RespException("Error response 2");
		}
		// On the read-until-CR-LF path resp is the 256-byte buffer, so the consumer must rely on
		// respLen for the valid count.
		c.accept(this, resp, respLen);
	}

	/**
	 * Adds bytes 0 to last-1 with byte wraparound, then flips every bit. For REQ_LCD: 0x5C + 0x4C
	 * + 0x2F = 0xD7, complemented to 0x28.
	 */
	static byte getChecksum(byte[] data, int last) {
		byte sum = 0;
		for (int i = 0; i < last; i++)
			sum += data[i];
		sum = (byte) (sum ^ 0xffffffff);
		return sum;
	}

	/**
	 * Returns true after a full poll and wait, false after any failure once a 1-second pause has
	 * passed.
	 */
	public boolean loop() {
		if (debug)
			System.err.println("LOOP ==============");
		try {
			// Zones are asked for in chunks of up to 50: start index little-endian in bytes 2 and
			// 3, count in byte 4, and a reply of 2 bytes per zone plus 3. With maxZone 256 the
			// last chunk starts at 250, asks for 6 zones and expects 15 bytes.
			for (int i = 0; i < maxZone; i += 50) {
				REQ_ZONE_STATUS[2] = (byte) i;
				REQ_ZONE_STATUS[3] = (byte) (i >>> 8);
				int numOfZones;
				if (maxZone < i + 50)
					numOfZones = maxZone - i;
				else
					numOfZones = 50;
				REQ_ZONE_STATUS[4] = (byte) numOfZones;
				// The consumer is shared, so the chunk's start index is given to it before each
				// reply is handled.
				Consumer.ZONE_STATUS_CONSUMER.setOption(i);
				writeAndProcessResp(REQ_ZONE_STATUS, numOfZones * 2 + 3, Consumer.ZONE_STATUS_CONSUMER);
			}
			writeAndProcessResp(REQ_SYSTEM_OUTPUT_STATUS, 11, Consumer.SYSTEM_STATUS_CONSUMER);
			// Four requests with start values 0, 18, 36 and 54, each read until CR LF.
			for (int i = 0; i < 4; i++) {
				int startFlag = i * 18;
				REQ_PARTITIONS_OUTPUT_STATUS[2] = (byte) startFlag;
				writeAndProcessResp(REQ_PARTITIONS_OUTPUT_STATUS, 0, Consumer.PARTITIONS_STATUS_CONSUMER);
			}
			writeAndProcessResp(REQ_LCD, 0, Consumer.LCD_CONSUMER);
			writeAndProcessResp(REQ_LOG_POINTER, 5, Consumer.LOG_POINTER_CONSUMER);
			writeAndProcessResp(REQ_OUTPUTS_STATUS, 5, Consumer.OUTPUTS_STATUS_CONSUMER);
			writeAndProcessResp(REQ_TIME, 8, Consumer.TIME_CONSUMER);

			if (!online) {
				online = true;
				genEvent = true;
				ioWrite("connection", "online");
				securityLog("RALDABEX ONLINE");
				uiSet("connection.offline", "visible", "false");
				uiSet("connection.online", "visible", "true");
			}

			// The wait ends early when command notifies; an interruption lands in the catch and
			// the call returns false.
			synchronized (pollingLock) {
				pollingLock.wait(pollInterval);
			}
			return true;
		} catch (Exception e) {
			errorLog("Error in loop: " + e);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex1) {
			}
			return false;
		}

	}

	public boolean end() {
		String conn = userBase.ioGet(name + ".connection");
		// Skips the offline announcement and log entry when the stored connection value is already
		// "offline".
		if (conn == null || !conn.equals("offline")) {
			ioWrite("connection", "offline");
			securityLog("RALDABEX OFFLINE");
			uiSet("connection.offline", "visible", "true");
			uiSet("connection.online", "visible", "false");
		}
		return true;
	}

	/**
	 * The id is split at its last dot, so "z3.bypass.1" gives cmd "z3.bypass" and value "1". Ids
	 * beginning with "object." swap the keypad and log panels for that session, "key" ids feed the
	 * keypad, and all other ids go to command. The reply is always empty.
	 */
	public String user(String session, String user, String id, HashMap<String, String> fields) {
		int sep = id.lastIndexOf('.');
		String cmd = id.substring(0, sep);
		String value = id.substring(sep + 1);
		if (cmd.startsWith("object.")) {
			if (cmd.endsWith("log")) {
				uiSet(session, "object.container.keypad", "visible", "false");
				uiSet(session, "object.container.log", "visible", "true");
			} else if (cmd.endsWith("keypad")) {
				uiSet(session, "object.container.keypad", "visible", "true");
				uiSet(session, "object.container.log", "visible", "false");
			}
		} else if (cmd.equals("key")) {
			int v = Integer.parseInt(value);
			// Values up to 10 are PIN digits and go to the buffer; larger key values are sent on
			// their own.
			if (v <= 10) {
				pinBuffer.add(value);
				if (pinBuffer.size() >= pinLength) {
					// Joins the first pinLength digits with a colon after each, so 1,2,3,4 becomes
					// "1:2:3:4:".
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < pinLength; i++) {
						sb.append(pinBuffer.get(i));
						sb.append(':');
					}
					keyCommand(sb.toString());
				}
			} else
				keyCommand(value);
			// keyCommand has already emptied the buffer when a key was sent, so the mask shown
			// then is blank.
			showPin();
		} else
			command(cmd, value);

		return "";
	}

	/**
	 * Shows one asterisk per buffered digit, never the digits themselves.
	 */
	private void showPin() {
		StringBuilder pinText = new StringBuilder();
		for (int i = 0; i < pinBuffer.size(); i++)
			pinText.append('*');
		uiSet("keypad.pin", "text", pinText.toString());
	}

	/**
	 * The mask is shown before the buffer is cleared. The LCD is read at once because key commands
	 * skip the poll wake; a failed LCD read is ignored.
	 */
	private void keyCommand(String keys) {
		showPin();
		pinBuffer.clear();
		command("key", keys);
		try {
			writeAndProcessResp(REQ_LCD, 0, Consumer.LCD_CONSUMER);
		} catch (Exception x) {
		}
	}

	/**
	 * The lowercased name is split at its first dot into target and function, so "p1.armed.part"
	 * gives target "p1" and function "armed.part". Every failure, including an unmatched name, is
	 * logged rather than thrown.
	 */
	public void command(String name, String value) {
		try {
			name = name.toLowerCase();
			messageLog("Command: " + name + " = " + value);
			byte[] cmd = null;
			int dot = name.indexOf('.');
			String target;
			String function;
			if (dot > 0) {
				target = name.substring(0, dot);
				function = name.substring(dot + 1);
			} else {
				target = null;
				function = name;
			}
			boolean pollAfter = true;
			if (target == null) {
				if (function.equals("key")) {
					// Parts that are not numbers are skipped, and the trailing empty part from
					// "1:2:3:4:" is dropped by split.
					String[] keyStrs = value.split(":");
					List<Integer> keys = new ArrayList<>();
					for (String k : keyStrs) {
						try {
							keys.add(Integer.parseInt(k));
						} catch (NumberFormatException nfe) {
						}
					}
					// The key frame is backslash, 'K', the key count, the keys, '/', checksum: 4
					// keys give 9 bytes.
					cmd = new byte[keys.size() + 5];
					cmd[0] = '\\';
					cmd[1] = 'K';
					cmd[2] = (byte) keys.size();
					for (int i = 0; i < keys.size(); i++)
						cmd[i + 3] = (byte) (int) keys.get(i);
					cmd[cmd.length - 2] = '/';
					pollAfter = false;
				} else if (function.startsWith("o")) {
					byte num;
					// "ox3" sets X10 output 3 and "o3" PC output 3.
					if (function.charAt(1) == 'x') {
						cmd = CMD_SET_X10_OUTPUT;
						num = (byte) Integer.parseInt(function.substring(2));
					} else {
						cmd = CMD_SET_PC_OUTPUT;
						num = (byte) Integer.parseInt(function.substring(1));
					}
					// Value "1" writes 0xff to switch on and anything else 0; the output number
					// becomes a one-bit mask, so output 3 gives 0x04.
					cmd[3] = (byte) (value.equals("1") ? 0xff : 0);
					cmd[4] = (byte) (1 << (num - 1));
				} else if (function.equals("time")) {
					// Value is a date and time separated by a space, date parts by '-' and time
					// parts by ':'. The date parts go into the frame in reverse order, and each
					// part must fit Byte.parseByte's -128 to 127 range.
					String[] date_time = value.split(" ");
					String[] ymd = date_time[0].split("-");
					String[] hm = date_time[1].split(":");
					cmd = CMD_SET_TIME;
					cmd[2] = Byte.parseByte(ymd[2]);
					cmd[3] = Byte.parseByte(ymd[1]);
					cmd[4] = Byte.parseByte(ymd[0]);
					cmd[5] = Byte.parseByte(hm[0]);
					cmd[6] = Byte.parseByte(hm[1]);
				}
			} else if (target.startsWith("z")) {
				// Value "1" bypasses the zone and any other value unbypasses it; the zone number
				// goes little-endian into bytes 2 and 3.
				if (function.equals("bypass")) {
					if (value.equals("1"))
						cmd = CMD_BYPASS_ZONE;
					else
						cmd = CMD_UNBYPASS_ZONE;
					int idx = Integer.parseInt(target.substring(1));
					cmd[2] = (byte) idx;
					cmd[3] = (byte) (idx >>> 8);
				}
			} else if (target.startsWith("p")) {
				// Partitions are numbered from 1 in the name and from 0 here, then sent as one bit
				// in a mask starting at byte 2. "p10.armed" with value 1 gives num 9, bit 0x02 in
				// byte 3 and a 6-byte frame.
				int num = Integer.parseInt(target.substring(1)) - 1;
				if (num < 8)
					cmd = new byte[5];
				else if (num < 16)
					cmd = new byte[6];
				else
					cmd = new byte[12];
				cmd[0] = '\\';
				int b = num / 8;
				int s = num % 8;
				cmd[b + 2] = (byte) (1 << s);
				cmd[cmd.length - 2] = '/';
				// Value "1" with ".part" makes a 'Y' frame, any other "1" an 'A' frame, and any
				// other value a 'D' frame, also for ".part". "reset" needs value "1".
				if (function.startsWith("armed")) {
					if (function.endsWith(".part") && value.equals("1"))
						cmd[1] = 'Y';
					else if (value.equals("1"))
						cmd[1] = 'A';
					else
						cmd[1] = 'D';
				} else if (function.equals("reset") && value.equals("1"))
					cmd[1] = 'R';
				else
					cmd = null;
			}
			// Unmatched names leave cmd null, including a "z" target whose function is not
			// "bypass".
			if (cmd == null) {
				throw new Exception("unknown command");
			}
			writeAndProcessResp(cmd, 0, Consumer.OK_CONSUMER);
			// Wakes the poll loop so the new state is read at once; key frames skip this because
			// keyCommand reads the LCD itself.
			if (pollAfter)
				synchronized (pollingLock) {
					pollingLock.notify();
				}
		} catch (Exception exc) {
			errorLog("Error executing command '" + name + " = " + value + "': " + exc.getMessage());
		}
	}

	/**
	 * genEvent picks between a write that raises events and one that does not. With uiSetVisible,
	 * "<name>.1" is shown only when value is exactly "1" and "<name>.0" otherwise.
	 */
	protected void ioWrite(String name, String value, boolean uiSetVisible) {
		if (genEvent)
			super.ioWrite(name, value);
		else
			super.ioWriteNoEvents(name, value);
		if (uiSetVisible) {
			if ("1".equals(value)) {
				uiSet(name + '.' + 1, "visible", "true");
				uiSet(name + '.' + 0, "visible", "false");
			} else {
				uiSet(name + '.' + 1, "visible", "false");
				uiSet(name + '.' + 0, "visible", "true");
			}
		}
	}

	@Override
	protected void uiSet(String id, String attr, String value) {
		super.uiSet(id, attr, value);
	}

	/**
	 * Appends the driver name so entries from several panels can be told apart.
	 */
	@Override
	protected void messageLog(String message) {
		super.messageLog(message + " [" + name + "]");
	}

	@Override
	protected void errorLog(String message) {
		super.errorLog(message + " [" + name + "]");
	}

	/**
	 * Messages starting with "RALDABEX" get the current time as their first line. Other messages
	 * need at least two spaces: they break after the second, so "A B rest" becomes "A B<br
	 * />rest".
	 */
	void securityLog(String message) {
		raldabex.securityLog(name + " - " + message);
		String entry;
		if (message.startsWith("RALDABEX"))
			entry = dateFormat.format(new Date()) + "<br />" + message;
		else {
			int space = message.indexOf(' ');
			space = message.indexOf(' ', space + 1);
			entry = message.substring(0, space) + "<br />" + message.substring(space + 1);
		}
		// Newest entries go first and the oldest are cut from the end, so with logSize 20 a 21st
		// entry drops the one at index 20.
		logs.add(0, entry);
		while (logs.size() > logSize) {
			logs.remove(logSize);
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < logs.size(); i++) {
			entry = logs.get(i);
			text.append("<div style=\"padding:3px\">").append(entry).append("</div>");
		}
		uiSet("log", "value", text.toString());

		// Saved after every entry so loadLogs can restore the list on the next init.
		saveLogs();
	}

	/**
	 * Stores the Vector by Java serialization, Base64 encoded, under logVar; any failure is
	 * swallowed and leaves the stored value unchanged.
	 */
	private void saveLogs() {
		ByteArrayOutputStream out = null;
		ObjectOutputStream oos = null;
		try {
			out = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(out);
			oos.writeObject(logs);
			userBase.varSet(logVar, new String(Base64.encodeBase64(out.toByteArray())));
		} catch (Exception exc) {
		} finally {
			try {
				out.close();
			} catch (Exception x) {
			}
			try {
				oos.close();
			} catch (Exception x) {
			}
		}
	}

}

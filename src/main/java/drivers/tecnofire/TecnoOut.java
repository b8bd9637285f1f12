/*
 * Sends framed requests and commands to a remote device over one TCP connection and returns the
 * decoded replies. connect opens the socket and sends a fresh random 16-byte IV in clear. It sets
 * up byte-wise AES cipher-feedback streams for both directions from that IV, then probes the link
 * with a system status request; the request methods use the streams and ciphers that connect
 * creates, so connect must run first. Each request builds a frame with commandFrame, encrypts it
 * with encrypt and writes it; read then decrypts the reply byte by byte and crccheck validates it.
 * The feedback registers and their byte counters carry over from frame to frame for the life of
 * the connection, and the synchronized request methods keep each request paired with its reply.
 * Failures come back as null, -1 or false, not as exceptions.
 */
package drivers.tecnofire;

import com.raldabex.Configuration;
import com.raldabex.user;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tecnofire over IP outgoing TCP driver.
 * <p>
 * Tecnofire over IP protocol implementation.
 */
class TecnoOut {

	// server name (for logging purposes)
	private String serverName = null;
	
	// user code
	private String userCode;
	
	// encryption engine
	private byte[] ive, ivd;		// encryption initialization vectors
	/**
	 * Counts down from 16 to 0 through the current keystream block; 0 means encrypt must make a
	 * new block before using another byte. byd does the same for decrypt.
	 */
	private int bye = 0;			// encrypted bytes counter
	private int byd = 0;			// decrypted bytes counter

	// current connection
	private InetSocketAddress address = null;	// address connected to
	/**
	 * Used directly as the AES key, so its length sets the key size; a length other than 16, 24 or
	 * 32 bytes makes cipher init throw, and connect then returns false.
	 */
	private byte[] passPhrase = new byte[16];	// connection password
	private Cipher cipher = null;				// Java cryptography cipher
	private Cipher decipher = null;				// Java cryptography decipher
	private Socket sock = null;					// socket
	private BufferedInputStream bin = null;		// input stream
	private BufferedOutputStream bout = null;	// output stream
	// verbose logging enabled
	private boolean log = false;

	/**
	 * Stores the connection settings without opening anything; the verbose flag is read from
	 * Configuration only here, so a later change to it does not reach this instance.
	 */
	public TecnoOut(String serverName, InetSocketAddress address, byte[] passPhrase, String userCode) {
		this.serverName = serverName;
		this.address = address;
		this.userCode = userCode;
		if (passPhrase != null)
			this.passPhrase = passPhrase;
		log = Configuration.verboseLog; 
	}
	
	boolean connect() {
		boolean connected = true;
		try {
			// The same random IV seeds both directions; sharing the array does no harm because
			// Cipher.doFinal returns a new array, so the first keystream block in each direction
			// replaces the reference before any byte is XORed into it.
			byte[] iv = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(iv);
			ivd = iv;
			ive = iv;
			// Zero counters make the first encrypt and the first decrypt each derive a keystream
			// block from the IV.
			bye = 0;
			byd = 0;
			SecretKeySpec keySpec = new SecretKeySpec(passPhrase, "AES");
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			// The receive side also uses ENCRYPT_MODE because in cipher feedback AES only turns
			// the 16-byte register into keystream; the XOR in decrypt does the actual decoding.
			decipher = Cipher.getInstance("AES/ECB/NoPadding");
			decipher.init(Cipher.ENCRYPT_MODE, keySpec);
			sock = new Socket();
			// The connect and every later read wait at most 6000 ms; a read timeout throws inside
			// read and ends as a null reply.
			sock.connect(address, 6000);
			sock.setSoTimeout(6000);
			bin = new BufferedInputStream(sock.getInputStream());
			bout = new BufferedOutputStream(sock.getOutputStream());
			// The IV goes out unencrypted, ahead of any frame, so the remote end can start its
			// feedback registers from the same value; it must be written before the first frame is
			// sent.
			bout.write(iv);
			bout.flush();
			if (log) {
				StringBuffer sb = new StringBuffer();
				sb.append("TECNO OUT DRIVER [");
				sb.append(serverName);
				sb.append("] - SEND [ ");
				// The IV is sent as is, so the same bytes are logged on both sides of the arrow.
				for (int i = 0; i < iv.length; i++) {
					sb.append(Integer.toHexString(iv[i] & 0xff).toUpperCase());
					sb.append(' ');
				}
				sb.append("] -> [ ");
				for (int i = 0; i < iv.length; i++) {
					sb.append(Integer.toHexString(iv[i] & 0xff).toUpperCase());
					sb.append(' ');
				}
				sb.append("]");
				user.messageLog(sb.toString());
			}
			// A status request to address 1 tests key and framing end to end: a wrong key gives a
			// header or CRC mismatch and a null result.
			byte[] status = requestSystemStatus(1);
			if (status == null)
				connected = false;
		} catch (Exception e) {
			if (log)
				user.errorLog("TECNO OUT DRIVER [" + serverName + "] - CONNECTION EXCEPTION: " + e.getLocalizedMessage());
			// Any exception during setup or the probe reports the connection as failed.
			connected = false;
		}
		return connected;
	}
	
	/**
	 * Only closes the socket; any exception, including the one raised when no socket was ever
	 * opened, is ignored.
	 */
	void disconnect() {
		try {
			sock.close();
		} catch (Exception e) {}
	}

	/**
	 * Reads one reply frame and returns its decrypted bytes, CRC included. Byte 0 must decrypt to
	 * the header value -126, byte 4 is the response type, and bytes 7 and 8 give the data length,
	 * low byte first; the frame ends after dataLen + 11 bytes. A frame of type 15 is read to its
	 * end and dropped, and at most 4 frames are tried before null is returned.
	 */
	private byte[] read() {
		int retries = 0;
		while (retries < 4) {
			ByteArrayOutputStream encs = new ByteArrayOutputStream();
			ByteArrayOutputStream decs = new ByteArrayOutputStream();
			boolean quit = false;
			int i = 0;
			int b;
			int responseType = -1;
			int dataLen = -1;
			try {
				while (!quit) {
					// dataLen stays -1 until byte 7 arrives, so the length test cannot end a frame
					// early. Example: bytes 7 and 8 of 0x05, 0x00 give dataLen 5, so the frame
					// ends once i reaches 16.
					if (dataLen != -1 && i >= dataLen + 11) {
						// response type 15: discard this frame and read the next one
						if (responseType == 15)
							quit = true;
						else
							return decs.toByteArray();
					} else {
						// Every byte goes through decrypt as it arrives, keeping the receive
						// register in step with the stream even for frames that are later dropped.
						b = bin.read();
						if (b == -1)
							return null;
						encs.write(b);
						b = decrypt((byte)b);
						switch (i) {
						case 0:
							decs.write(b);
							// decrypt returns a signed byte, so the header is compared with -126;
							// a wrong first byte ends the read at once, without a retry.
							if (b == -126)
								i++;
							else
								return null;
							break;
						case 4:
							responseType = b;
							decs.write(b);
							i++;
							break;
						case 7:
							// Masking with 0xFF undoes the sign extension of the decrypted byte,
							// so the length ranges from 0 to 65535.
							dataLen = b & 0xFF;
							decs.write(b);
							i++;
							break;
						case 8:
							dataLen += (b & 0xFF) << 8;
							decs.write(b);
							i++;
							break;
						default:
							decs.write(b);
							i++;
							break;
						}
					}
				}
			} catch (Exception e) {
				// Timeouts and stream errors give null; the finally block still logs whatever was
				// received.
				return null;
			} finally {
				// Runs on every exit from the try, returns included, so each attempt is logged as
				// wire bytes followed by decrypted bytes.
				if (log) {
					byte[] data = encs.toByteArray();
					StringBuffer sb = new StringBuffer();
					sb.append("TECNO OUT DRIVER [");
					sb.append(serverName);
					sb.append("] - RECEIVE " + data.length + " [ ");
					for (int x = 0; x < data.length; x++) {
						sb.append(Integer.toHexString(data[x] & 0xff).toUpperCase());
						sb.append(' ');
					}
					sb.append("] -> [ ");
					data = decs.toByteArray();
					for (int x = 0; x < data.length; x++) {
						sb.append(Integer.toHexString(data[x] & 0xff).toUpperCase());
						sb.append(' ');
					}
					sb.append("]");
					user.messageLog(sb.toString());
				}
			}
			// Only a dropped type-15 frame reaches here; every other outcome has already returned.
			retries++;
		}
		return null;
	}
	
	/**
	 * Function 73 with no data; returns the whole decrypted reply only if its CRC matches. A null
	 * from read makes crccheck throw, and the catch turns that into null.
	 */
	synchronized byte[] requestClockStatus(int address) {
		byte[] bytes = commandFrame(address, 73);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return ret;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Function 64 with no data, using the same exchange as requestClockStatus; connect calls it
	 * with address 1 as its connection check.
	 */
	synchronized byte[] requestSystemStatus(int address) {
		byte[] bytes = commandFrame(address, 64);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return ret;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Function 66 with a range given as two (line, index) pairs on the same line; each value is
	 * cut to its low 8 bits.
	 */
	synchronized byte[] requestModulesStatus(int address, int line, int from, int to) {
		byte[] data = new byte[] {
				(byte)(line & 0xFF),
				(byte)(from & 0xFF),
				(byte)(line & 0xFF),
				(byte)(to & 0xFF)
				};
		byte[] bytes = commandFrame(address, 66, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return ret;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Function 68 with one-byte start and end indexes.
	 */
	synchronized byte[] requestRepeatersStatus(int address, int from, int to) {
		byte[] data = new byte[] {
				(byte)(from & 0xFF),
				(byte)(to & 0xFF)
				};
		byte[] bytes = commandFrame(address, 68, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return ret;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Function 65 with the same (line, from, line, to) layout as requestModulesStatus.
	 */
	synchronized byte[] requestSensorsStatus(int address, int line, int from, int to) {
		byte[] data = new byte[] {
				(byte)(line & 0xFF),
				(byte)(from & 0xFF),
				(byte)(line & 0xFF),
				(byte)(to & 0xFF)
				};
		byte[] bytes = commandFrame(address, 65, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return ret;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Function 67 with one-byte from and to values.
	 */
	synchronized byte[] requestSlavesStatus(int address, int from, int to) {
		byte[] data = new byte[] {
				(byte)(from & 0xFF),
				(byte)(to & 0xFF)
				};
		byte[] bytes = commandFrame(address, 67, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return ret;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
		
	/**
	 * Function 69; zone numbers take 16 bits, low byte first. Example: a from of 300 is sent as
	 * 0x2C, 0x01.
	 */
	synchronized byte[] requestZonesStatus(int address, int from, int to) {
		byte[] data = new byte[] {
				(byte)(from & 0xFF),
				(byte)((from >>> 8) & 0xFF),
				(byte)(to & 0xFF),
				(byte)((to >>> 8) & 0xFF)
				};
		byte[] bytes = commandFrame(address, 69, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return ret;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Function 70 to address 1; reads the 16-bit value in the first two data bytes, low byte
	 * first, so 0x34, 0x12 gives 4660. Returns -1 on any failure.
	 */
	synchronized int requestLogIndex() {
		byte[] bytes = commandFrame(1, 70);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return (ret[9] & 0xFF) + (256 * (ret[10] & 0xFF));
			else
				return -1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Function 71 to address 1 with a 16-bit index, low byte first; returns the raw reply frame.
	 */
	synchronized byte[] requestLog(int index) {
		byte[] data = new byte[] {
				(byte)(index & 0xFF),
				(byte)((index >>> 8) & 0xFF),
				};
		byte[] bytes = commandFrame(1, 71, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret))
				return ret;
			else
				return null;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Function 80; success needs a reply that passes the CRC check and has response type 6. The
	 * flag is sent as 1 or 0.
	 */
	synchronized boolean commandSensorExcluded(int address, int line, int sensor, boolean excluded) {
		byte[] data = new byte[] {
				(byte)(line & 0xFF),
				(byte)(sensor & 0xFF),
				(byte)(excluded ? 1 : 0)
				};
		byte[] bytes = commandFrame(address, 80, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Function 81, with the same data layout and success test as commandSensorExcluded.
	 */
	synchronized boolean commandModuleExcluded(int address, int line, int module, boolean excluded) {
		byte[] data = new byte[] {
				(byte)(line & 0xFF),
				(byte)(module & 0xFF),
				(byte)(excluded ? 1 : 0)
				};
		byte[] bytes = commandFrame(address, 81, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Function 82 with a line byte and the flag.
	 */
	synchronized boolean commandLineExcluded(int address, int line, boolean excluded) {
		byte[] data = new byte[] {
				(byte)(line & 0xFF),
				(byte)(excluded ? 1 : 0)
				};
		byte[] bytes = commandFrame(address, 82, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Function 83 with a slave byte and the flag.
	 */
	synchronized boolean commandSlaveExcluded(int address, int slave, boolean excluded) {
		byte[] data = new byte[] {
				(byte)(slave & 0xFF),
				(byte)(excluded ? 1 : 0)
				};
		byte[] bytes = commandFrame(address, 83, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Function 84 with a repeater byte and the flag.
	 */
	synchronized boolean commandRepeaterExcluded(int address, int repeater, boolean excluded) {
		byte[] data = new byte[] {
				(byte)(repeater & 0xFF),
				(byte)(excluded ? 1 : 0)
				};
		byte[] bytes = commandFrame(address, 84, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Function 85; the zone number takes 16 bits, low byte first, and the flag follows.
	 */
	synchronized boolean commandZoneExcluded(int address, int zone, boolean excluded) {
		byte[] data = new byte[] {
				(byte)(zone & 0xFF),
				(byte)((zone >>> 8) & 0xFF),
				(byte)(excluded ? 1 : 0)
				};
		byte[] bytes = commandFrame(address, 85, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Function 86 carrying only the flag.
	 */
	synchronized boolean commandPanelRepeaterExcluded(int address, boolean excluded) {
		byte[] data = new byte[] {
				(byte)(excluded ? 1 : 0)
				};
		byte[] bytes = commandFrame(address, 86, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Function 87; fields go seconds first and year last, each cut to 8 bits, so a year value of
	 * 300 would be sent as 44.
	 */
	synchronized boolean commandClock(int address, int year, int month, int day, int hour, int minutes, int seconds) {
		byte[] data = new byte[] {
				(byte)(seconds & 0xFF),
				(byte)(minutes & 0xFF),
				(byte)(hour & 0xFF),
				(byte)(day & 0xFF),
				(byte)(month & 0xFF),
				(byte)(year & 0xFF)
				};
		byte[] bytes = commandFrame(address, 87, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Function 88 with the five operator digits. For an accepted reply it returns the first data
	 * byte, or the second data byte when the first is 6; -1 means the exchange failed or the reply
	 * was not type 6.
	 */
	synchronized int commandSilence(int address, String operatorCode) {
		byte[] data = operatorCommandCodeBytes(operatorCode);
		byte[] bytes = commandFrame(address, 88, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				if (ret[9] == 6)
					return ret[10];
				else
					return ret[9];
			else
				return -1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Function 89 with the operator digits; returns the first data byte of an accepted reply, or
	 * -1.
	 */
	synchronized int commandEvacuation(int address, String operatorCode) {
		byte[] data = operatorCommandCodeBytes(operatorCode);
		byte[] bytes = commandFrame(address, 89, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return ret[9];
			else
				return -1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Function 90, with the same data and result as commandEvacuation.
	 */
	synchronized int commandSystemReset(int address, String operatorCode) {
		byte[] data = operatorCommandCodeBytes(operatorCode);
		byte[] bytes = commandFrame(address, 90, data);
		try {
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return ret[9];
			else
				return -1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Function 91; the five operator digits are copied into a six-byte array so the flag fits in
	 * byte 5. The frame is built inside the try, so an exception from a null code also gives -1.
	 */
	synchronized int commandSirensSilenced(int address, String operatorCode, boolean silenced) {
		try {
			byte[] data = Arrays.copyOf(operatorCommandCodeBytes(operatorCode), 6);
			data[5] = (byte)(silenced ? 1 : 0);
			byte[] bytes = commandFrame(address, 91, data);
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return ret[9];
			else
				return -1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Function 92, with the same layout and result as commandSirensSilenced.
	 */
	synchronized int commandAttended(int address, String operatorCode, boolean attended) {
		try {
			byte[] data = Arrays.copyOf(operatorCommandCodeBytes(operatorCode), 6);
			data[5] = (byte)(attended ? 1 : 0);
			byte[] bytes = commandFrame(address, 92, data);
			bout.write(encrypt(bytes));
			bout.flush();
			byte[] ret = read();
			if (crccheck(ret) && ret[4] == 6)
				return ret[9];
			else
				return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Builds an 11-byte frame with no data: header -126, three user-code bytes, function, a zero
	 * byte, address minus one (so address 1 is sent as 0), a zero length and the CRC.
	 */
	private byte[] commandFrame(int address, int function) {	
		byte[] frame = new byte[11];
		try {
			frame[0] = -126;
			System.arraycopy(userCodeBytes(userCode), 0, frame, 1, 3);
			frame[4] = (byte)function;
			frame[5] = (byte)0;
			frame[6] = (byte)(address - 1);
			frame[7] = 0;
			frame[8] = 0;
			// Must come last because the CRC covers every byte before it.
			crcfiller(frame);
			return frame;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same layout, with the data copied in from byte 9 and its length in bytes 7 and 8, low byte
	 * first; the frame is data.length + 11 bytes, the same rule read applies to replies.
	 */
	private byte[] commandFrame(int address, int function, byte[] data) {
		byte[] frame = new byte[data.length + 11];
		try {
			frame[0] = -126;
			System.arraycopy(userCodeBytes(userCode), 0, frame, 1, 3);
			frame[4] = (byte)function;
			frame[5] = (byte)0;
			frame[6] = (byte)(address - 1);
			frame[7] = (byte)(data.length & 0xff);
			frame[8] = (byte)((data.length >>> 8) & 0xff);
			System.arraycopy(data, 0, frame, 9, data.length);
			crcfiller(frame);
			return frame;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Recomputes the CRC over all but the last two bytes and compares it with them, low byte
	 * first; throws on a null frame, which the request methods catch.
	 */
	private boolean crccheck(byte[] frame) {
		int crc = -1;
		for (int i = 0; i < (frame.length - 2); i++)
			crc = ((crc & 0xffff) >>> 8) ^ CRCTABLE[(crc & 0xff ^ frame[i]) & 255];
		if ((frame[frame.length - 2] != (byte)(crc & 0xff)) || (frame[frame.length - 1] != (byte)((crc >>> 8) & 0xff)))
			return false;
		else
			return true;
	}

	/**
	 * Writes the CRC of all bytes before the last two into those two, low byte first; it runs the
	 * same loop as crccheck, so a frame built here passes that check.
	 */
	private void crcfiller(byte[] frame) {
		int crc = -1;
		for (int i = 0; i < (frame.length - 2); i++)
			crc = ((crc & 0xffff) >>> 8) ^ CRCTABLE[(crc & 0xff ^ frame[i]) & 255];
		frame[frame.length - 2] = (byte)(crc & 0xff);
		frame[frame.length - 1] = (byte)((crc >>> 8) & 0xff);
	}

	/**
	 * Turns each character into its value minus '0', so "123" gives 1, 2, 3, 0, 0; only the first
	 * five characters are used and missing ones stay 0.
	 */
	private byte[] operatorCommandCodeBytes(String code) {
		byte[] bytes = new byte[5];
		for (int i = 0; i < bytes.length && i < code.length(); i++)
			bytes[i] = (byte)(code.charAt(i) - 48);
		return bytes;
	}
	
	/**
	 * Pads the code with '0' to six characters and packs each pair into one byte, second digit in
	 * the high nibble: "123456" gives 0x21, 0x43, 0x65. Characters past the sixth are ignored.
	 */
	private byte[] userCodeBytes(String code) {
		byte[] bytes = new byte[3];
		StringBuffer sb = new StringBuffer();
		sb.append(code);
		for (int i = sb.length(); i < 6; i++)
			sb.append('0');
		bytes[0] = (byte)((sb.charAt(1) - 48 << 4) + (sb.charAt(0) - 48));
		bytes[1] = (byte)((sb.charAt(3) - 48 << 4) + (sb.charAt(2) - 48));
		bytes[2] = (byte)((sb.charAt(5) - 48 << 4) + (sb.charAt(4) - 48));
		return bytes;
	}

	/**
	 * Cipher feedback over 16-byte blocks, one byte at a time: when a block is used up, the
	 * register is AES-encrypted to make the next one. Each plain byte is XORed into the register,
	 * and the result is both the output and the feedback. bye carries over between calls, so
	 * frames must be encrypted in the order they are written.
	 */
	private byte[] encrypt(byte[] data) {
		try {
			byte[] ret = new byte[data.length];
			for (int i = 0; i < data.length; i++) {
				if (bye == 0) {
					ive = cipher.doFinal(ive);
					bye = 16;
				}
				// 16 - bye walks the block from index 0 to 15 as bye counts down from 16 to 1.
				ive[16 - bye] ^= data[i];
				ret[i] = ive[16 - bye];
				bye--;
			}
			if (log) {
				StringBuffer sb = new StringBuffer();
				sb.append("TECNO OUT DRIVER [");
				sb.append(serverName);
				sb.append("] - SEND [ ");
				for (int i = 0; i < data.length; i++) {
					sb.append(Integer.toHexString(data[i] & 0xff).toUpperCase());
					sb.append(' ');
				}
				sb.append("] -> [ ");
				for (int i = 0; i < ret.length; i++) {
					sb.append(Integer.toHexString(ret[i] & 0xff).toUpperCase());
					sb.append(' ');
				}
				sb.append("]");
				user.messageLog(sb.toString());
			}
			return ret;
		} catch (Exception e) {
			// A null return makes the caller's write throw, which its catch turns into a failure
			// result.
			return null;
		}
	}

	/**
	 * Mirror of encrypt for the receive side: XOR with the keystream byte gives the plain byte,
	 * and the received cipher byte goes back into the register as feedback, so bytes must be
	 * passed one at a time in arrival order.
	 */
	private byte decrypt(byte data) throws Exception {
		if (byd == 0) {
			ivd = decipher.doFinal(ivd);
			byd = 16;
		}
		byte ret = (byte)(ivd[16 - byd] ^ data);
		ivd[16 - byd] = data;
		byd--;
		return ret;
	}

	/**
	 * Lookup table for the CRC update in crccheck and crcfiller, filled once when the class loads
	 * and indexed 0 to 255 by the masked value computed there.
	 */
	private static final int[] CRCTABLE;
	static {
		CRCTABLE = new int[256];
		CRCTABLE[0] = 0;
		CRCTABLE[1] = 49345;
		CRCTABLE[2] = 49537;
		CRCTABLE[3] = 320;
		CRCTABLE[4] = 49921;
		CRCTABLE[5] = 960;
		CRCTABLE[6] = 640;
		CRCTABLE[7] = 49729;
		CRCTABLE[8] = 50689;
		CRCTABLE[9] = 1728;
		CRCTABLE[10] = 1920;
		CRCTABLE[11] = 51009;
		CRCTABLE[12] = 1280;
		CRCTABLE[13] = 50625;
		CRCTABLE[14] = 50305;
		CRCTABLE[15] = 1088;
		CRCTABLE[16] = 52225;
		CRCTABLE[17] = 3264;
		CRCTABLE[18] = 3456;
		CRCTABLE[19] = 52545;
		CRCTABLE[20] = 3840;
		CRCTABLE[21] = 53185;
		CRCTABLE[22] = 52865;
		CRCTABLE[23] = 3648;
		CRCTABLE[24] = 2560;
		CRCTABLE[25] = 51905;
		CRCTABLE[26] = 52097;
		CRCTABLE[27] = 2880;
		CRCTABLE[28] = 51457;
		CRCTABLE[29] = 2496;
		CRCTABLE[30] = 2176;
		CRCTABLE[31] = 51265;
		CRCTABLE[32] = 55297;
		CRCTABLE[33] = 6336;
		CRCTABLE[34] = 6528;
		CRCTABLE[35] = 55617;
		CRCTABLE[36] = 6912;
		CRCTABLE[37] = 56257;
		CRCTABLE[38] = 55937;
		CRCTABLE[39] = 6720;
		CRCTABLE[40] = 7680;
		CRCTABLE[41] = 57025;
		CRCTABLE[42] = 57217;
		CRCTABLE[43] = 8000;
		CRCTABLE[44] = 56577;
		CRCTABLE[45] = 7616;
		CRCTABLE[46] = 7296;
		CRCTABLE[47] = 56385;
		CRCTABLE[48] = 5120;
		CRCTABLE[49] = 54465;
		CRCTABLE[50] = 54657;
		CRCTABLE[51] = 5440;
		CRCTABLE[52] = 55041;
		CRCTABLE[53] = 6080;
		CRCTABLE[54] = 5760;
		CRCTABLE[55] = 54849;
		CRCTABLE[56] = 53761;
		CRCTABLE[57] = 4800;
		CRCTABLE[58] = 4992;
		CRCTABLE[59] = 54081;
		CRCTABLE[60] = 4352;
		CRCTABLE[61] = 53697;
		CRCTABLE[62] = 53377;
		CRCTABLE[63] = 4160;
		CRCTABLE[64] = 61441;
		CRCTABLE[65] = 12480;
		CRCTABLE[66] = 12672;
		CRCTABLE[67] = 61761;
		CRCTABLE[68] = 13056;
		CRCTABLE[69] = 62401;
		CRCTABLE[70] = 62081;
		CRCTABLE[71] = 12864;
		CRCTABLE[72] = 13824;
		CRCTABLE[73] = 63169;
		CRCTABLE[74] = 63361;
		CRCTABLE[75] = 14144;
		CRCTABLE[76] = 62721;
		CRCTABLE[77] = 13760;
		CRCTABLE[78] = 13440;
		CRCTABLE[79] = 62529;
		CRCTABLE[80] = 15360;
		CRCTABLE[81] = 64705;
		CRCTABLE[82] = 64897;
		CRCTABLE[83] = 15680;
		CRCTABLE[84] = 65281;
		CRCTABLE[85] = 16320;
		CRCTABLE[86] = 16000;
		CRCTABLE[87] = 65089;
		CRCTABLE[88] = 64001;
		CRCTABLE[89] = 15040;
		CRCTABLE[90] = 15232;
		CRCTABLE[91] = 64321;
		CRCTABLE[92] = 14592;
		CRCTABLE[93] = 63937;
		CRCTABLE[94] = 63617;
		CRCTABLE[95] = 14400;
		CRCTABLE[96] = 10240;
		CRCTABLE[97] = 59585;
		CRCTABLE[98] = 59777;
		CRCTABLE[99] = 10560;
		CRCTABLE[100] = 60161;
		CRCTABLE[101] = 11200;
		CRCTABLE[102] = 10880;
		CRCTABLE[103] = 59969;
		CRCTABLE[104] = 60929;
		CRCTABLE[105] = 11968;
		CRCTABLE[106] = 12160;
		CRCTABLE[107] = 61249;
		CRCTABLE[108] = 11520;
		CRCTABLE[109] = 60865;
		CRCTABLE[110] = 60545;
		CRCTABLE[111] = 11328;
		CRCTABLE[112] = 58369;
		CRCTABLE[113] = 9408;
		CRCTABLE[114] = 9600;
		CRCTABLE[115] = 58689;
		CRCTABLE[116] = 9984;
		CRCTABLE[117] = 59329;
		CRCTABLE[118] = 59009;
		CRCTABLE[119] = 9792;
		CRCTABLE[120] = 8704;
		CRCTABLE[121] = 58049;
		CRCTABLE[122] = 58241;
		CRCTABLE[123] = 9024;
		CRCTABLE[124] = 57601;
		CRCTABLE[125] = 8640;
		CRCTABLE[126] = 8320;
		CRCTABLE[127] = 57409;
		CRCTABLE[128] = 40961;
		CRCTABLE[129] = 24768;
		CRCTABLE[130] = 24960;
		CRCTABLE[131] = 41281;
		CRCTABLE[132] = 25344;
		CRCTABLE[133] = 41921;
		CRCTABLE[134] = 41601;
		CRCTABLE[135] = 25152;
		CRCTABLE[136] = 26112;
		CRCTABLE[137] = 42689;
		CRCTABLE[138] = 42881;
		CRCTABLE[139] = 26432;
		CRCTABLE[140] = 42241;
		CRCTABLE[141] = 26048;
		CRCTABLE[142] = 25728;
		CRCTABLE[143] = 42049;
		CRCTABLE[144] = 27648;
		CRCTABLE[145] = 44225;
		CRCTABLE[146] = 44417;
		CRCTABLE[147] = 27968;
		CRCTABLE[148] = 44801;
		CRCTABLE[149] = 28608;
		CRCTABLE[150] = 28288;
		CRCTABLE[151] = 44609;
		CRCTABLE[152] = 43521;
		CRCTABLE[153] = 27328;
		CRCTABLE[154] = 27520;
		CRCTABLE[155] = 43841;
		CRCTABLE[156] = 26880;
		CRCTABLE[157] = 43457;
		CRCTABLE[158] = 43137;
		CRCTABLE[159] = 26688;
		CRCTABLE[160] = 30720;
		CRCTABLE[161] = 47297;
		CRCTABLE[162] = 47489;
		CRCTABLE[163] = 31040;
		CRCTABLE[164] = 47873;
		CRCTABLE[165] = 31680;
		CRCTABLE[166] = 31360;
		CRCTABLE[167] = 47681;
		CRCTABLE[168] = 48641;
		CRCTABLE[169] = 32448;
		CRCTABLE[170] = 32640;
		CRCTABLE[171] = 48961;
		CRCTABLE[172] = 32000;
		CRCTABLE[173] = 48577;
		CRCTABLE[174] = 48257;
		CRCTABLE[175] = 31808;
		CRCTABLE[176] = 46081;
		CRCTABLE[177] = 29888;
		CRCTABLE[178] = 30080;
		CRCTABLE[179] = 46401;
		CRCTABLE[180] = 30464;
		CRCTABLE[181] = 47041;
		CRCTABLE[182] = 46721;
		CRCTABLE[183] = 30272;
		CRCTABLE[184] = 29184;
		CRCTABLE[185] = 45761;
		CRCTABLE[186] = 45953;
		CRCTABLE[187] = 29504;
		CRCTABLE[188] = 45313;
		CRCTABLE[189] = 29120;
		CRCTABLE[190] = 28800;
		CRCTABLE[191] = 45121;
		CRCTABLE[192] = 20480;
		CRCTABLE[193] = 37057;
		CRCTABLE[194] = 37249;
		CRCTABLE[195] = 20800;
		CRCTABLE[196] = 37633;
		CRCTABLE[197] = 21440;
		CRCTABLE[198] = 21120;
		CRCTABLE[199] = 37441;
		CRCTABLE[200] = 38401;
		CRCTABLE[201] = 22208;
		CRCTABLE[202] = 22400;
		CRCTABLE[203] = 38721;
		CRCTABLE[204] = 21760;
		CRCTABLE[205] = 38337;
		CRCTABLE[206] = 38017;
		CRCTABLE[207] = 21568;
		CRCTABLE[208] = 39937;
		CRCTABLE[209] = 23744;
		CRCTABLE[210] = 23936;
		CRCTABLE[211] = 40257;
		CRCTABLE[212] = 24320;
		CRCTABLE[213] = 40897;
		CRCTABLE[214] = 40577;
		CRCTABLE[215] = 24128;
		CRCTABLE[216] = 23040;
		CRCTABLE[217] = 39617;
		CRCTABLE[218] = 39809;
		CRCTABLE[219] = 23360;
		CRCTABLE[220] = 39169;
		CRCTABLE[221] = 22976;
		CRCTABLE[222] = 22656;
		CRCTABLE[223] = 38977;
		CRCTABLE[224] = 34817;
		CRCTABLE[225] = 18624;
		CRCTABLE[226] = 18816;
		CRCTABLE[227] = 35137;
		CRCTABLE[228] = 19200;
		CRCTABLE[229] = 35777;
		CRCTABLE[230] = 35457;
		CRCTABLE[231] = 19008;
		CRCTABLE[232] = 19968;
		CRCTABLE[233] = 36545;
		CRCTABLE[234] = 36737;
		CRCTABLE[235] = 20288;
		CRCTABLE[236] = 36097;
		CRCTABLE[237] = 19904;
		CRCTABLE[238] = 19584;
		CRCTABLE[239] = 35905;
		CRCTABLE[240] = 17408;
		CRCTABLE[241] = 33985;
		CRCTABLE[242] = 34177;
		CRCTABLE[243] = 17728;
		CRCTABLE[244] = 34561;
		CRCTABLE[245] = 18368;
		CRCTABLE[246] = 18048;
		CRCTABLE[247] = 34369;
		CRCTABLE[248] = 33281;
		CRCTABLE[249] = 17088;
		CRCTABLE[250] = 17280;
		CRCTABLE[251] = 33601;
		CRCTABLE[252] = 16640;
		CRCTABLE[253] = 33217;
		CRCTABLE[254] = 32897;
		CRCTABLE[255] = 16448;
	}
	
}

/*
 * Shared static helpers for the rest of the program. Sun times come from sampling SunPosition
 * elevations at the configured latitude and longitude. It also saves properties through a side
 * file and a rename, writes the device table, opens serial ports through jSerialComm, and converts
 * numbers to and from big-endian bytes. It does HTTP GETs with an optional Basic login and builds
 * Digest headers. The methods share no state; the Digest overload that parses a challenge fills a
 * DigestParams and hands it to the other overload, which can then be called again for each later
 * request.
 */
package com.raldabex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import com.fazecast.jSerialComm.SerialPort;

public class util
{
	// ---- sun

	public static long getNextSunrise(long now, boolean withOffset)
	{
		// The offset is configured in minutes and turned into milliseconds, e.g. 15 becomes 900000
		// ms after the crossing, and a negative value moves it earlier.
		return nextSunCrossing(now, true, withOffset ? Configuration.SunriseOffsetMinutes * 60000L : 0);
	}

	public static long getNextSunset(long now, boolean withOffset)
	{
		return nextSunCrossing(now, false, withOffset ? Configuration.SunsetOffsetMinutes * 60000L : 0);
	}

	// first time after now when the sun's upper limb crosses the horizon going up (rising) or down, plus offset;
	// where it does not within two days (polar day or night) the answer is one day ahead, with no offset, the crossing
	// that would end the sun's state now coming first (so that main() finds daylight from whether the sun is up)
	private static long nextSunCrossing(long now, boolean rising, long offset)
	{
		// The elevation in degrees at which the sun counts as up, the usual allowance for
		// refraction and the sun's radius.
		final double horizon = -0.833;
		long t = now;
		boolean up = sunElevation(t) > horizon;
		// Five-minute samples up to two days ahead; a crossing found near the end may lie just
		// past that window.
		for (long step = 300000; t < now + 2 * 86400000L; t += step)
		{
			boolean next = sunElevation(t + step) > horizon;
			// Only a change of state in the asked direction counts; a crossing the other way just
			// updates up and the scan goes on.
			if (next != up && next == rising)
			{
				long lo = t, hi = t + step;
				// Bisection keeps lo on the old side and hi on the new side until they are within
				// a second, e.g. 300000 ms narrows in nine halvings to under 1000.
				while (hi - lo > 1000)
				{
					long mid = (lo + hi) / 2;
					if ((sunElevation(mid) > horizon) == rising) hi = mid; else lo = mid;
				}
				return hi + offset;
			}
			up = next;
		}
		// Polar fallback, e.g. sun up now: the sunset query returns now plus one day, and the
		// sunrise query returns one millisecond later, so sunset is next.
		return now + 86400000L + ((sunElevation(now) > horizon) == rising ? 1 : 0);
	}

	private static double sunElevation(long time)
	{
		return new SunPosition(Configuration.Latitude, Configuration.Longitude, time).getElevation();
	}

	// ---- files

	public static void safePropertiesStore(Properties p, String fileName) throws Exception
	{
		File file = new File(fileName);
		File tmp = new File(fileName + ".tmp");
		// The new content goes to a side file first, so a failed write leaves the old file
		// untouched.
		try (FileOutputStream out = new FileOutputStream(tmp))
		{
			p.store(out, null);
			// Forces the bytes to disk before the rename makes them visible under the real name.
			out.getFD().sync();
		}
		if (!tmp.renameTo(file))
		{
			// On failure the target keeps its old content and the .tmp file stays behind.
			throw new Exception("cannot rename " + tmp + " to " + file);
		}
	}

	// no topology functions are defined in this project
	public static void topoFunctionParser()
	{
	}

	// writes the device table, one line a device, to systemtopo.txt
	public static boolean topoUpdate()
	{
		try (PrintWriter out = new PrintWriter("systemtopo.txt", "UTF-8"))
		{
			Vector<String> names = new Vector<String>(SystemState.devices.keySet());
			java.util.Collections.sort(names);
			for (String name : names)
			{
				String[] d = SystemState.devices.get(name);
				// Each device array needs at least three entries; e.g. name "lamp" with {"dimmer",
				// null, "x"} gives "lamp\tdimmer\t\tx".
				out.println(name + "\t" + d[0] + "\t" + (d[1] == null ? "" : d[1]) + "\t" + (d[2] == null ? "" : d[2]));
			}
			return true;
		}
		catch (Exception e)
		{
			raldabex.errorLog("systemtopo.txt not written: " + e);
			return false;
		}
	}

	// ---- serial ports

	// the ports are opened by openComm: nothing else to set up
	public static void initComm()
	{
	}

	public static Vector<String> listComm()
	{
		Vector<String> ports = new Vector<String>();
		for (SerialPort port : SerialPort.getCommPorts())
		{
			ports.add(port.getSystemPortName());
		}
		return ports;
	}

	public static SerialPort openComm(String id, int baud, int dataBits, int stopBits, int parity, int flow, int timeoutMs)
	{
		try
		{
			SerialPort port = SerialPort.getCommPort(id);
			// 2 selects two stop bits, 3 selects one and a half, and any other value selects one.
			port.setComPortParameters(baud, dataBits, stopBits == 2 ? SerialPort.TWO_STOP_BITS : (stopBits == 3 ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT), parity);
			port.setFlowControl(flow);
			// Reads wait up to timeoutMs; the 0 leaves the write timeout unset.
			port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, timeoutMs, 0);
			if (port.openPort())
			{
				return port;
			}
			raldabex.errorLog("Serial port " + id + " not opened");
		}
		catch (Exception e)
		{
			raldabex.errorLog("Serial port " + id + " not opened: " + e);
		}
		// Reached on both failure paths, after the error was logged.
		return null;
	}

	// ---- number codecs (big-endian)

	public static byte[] encodeInteger(String decimal, int nBytes)
	{
		byte[] b = new BigInteger(decimal.trim()).toByteArray();
		byte[] out = new byte[nBytes];
		for (int i = 0; i < nBytes; i++)
		{
			int k = b.length - nBytes + i;
			// Keeps the low nBytes of the two's complement form and sign-extends the rest. E.g.
			// "-2" into 3 bytes gives ff ff fe. "300" into 1 byte keeps only 2c.
			out[i] = (k >= 0) ? b[k] : (b[0] < 0 ? (byte)0xff : 0);
		}
		return out;
	}

	public static BigInteger decodeInteger(byte[] b, boolean signed)
	{
		// E.g. the single byte ff decodes to -1 when signed and to 255 when not.
		return signed ? new BigInteger(b) : new BigInteger(1, b);
	}

	public static byte[] encodeFloat(String value)
	{
		// IEEE 754 single precision, four bytes, big-endian as ByteBuffer writes by default.
		return ByteBuffer.allocate(4).putFloat(Float.parseFloat(value.trim())).array();
	}

	public static Float decodeFloat(byte[] b)
	{
		// Reads only the first four bytes; a shorter array throws.
		return ByteBuffer.wrap(b).getFloat();
	}

	// ---- HTTP

	public static HttpResponse httpGet(URL url, String user, String password) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(20000);
		if (user != null)
		{
			// Credentials are sent whenever user is set, without waiting for a challenge.
			conn.setRequestProperty("Authorization", "Basic " + encodeBase64String(user + ":" + password));
		}
		HttpResponse resp = new HttpResponse();
		resp.code = conn.getResponseCode();
		// From status 400 on, the body is read from the error stream, so error pages are returned
		// rather than thrown.
		try (InputStream in = (resp.code >= 400) ? conn.getErrorStream() : conn.getInputStream())
		{
			// A response without a body gives empty content.
			resp.content = (in == null) ? "" : new String(in.readAllBytes(), "UTF-8");
		}
		return resp;
	}

	public static int httpResponseCode(URLConnection uc) throws Exception
	{
		return ((HttpURLConnection)uc).getResponseCode();
	}

	public static String encodeBase64String(String s)
	{
		// The string is turned into bytes with the platform default charset.
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	// starts a Digest authentication (RFC 2617) from the server's challenge; null unless it is a Digest challenge
	public static DigestParams httpDigestAuth(String wwwAuthenticate, String method, String uri, String user, String password)
	{
		if (wwwAuthenticate == null || !wwwAuthenticate.trim().toLowerCase().startsWith("digest "))
		{
			return null;
		}
		DigestParams p = new DigestParams();
		// Skips the "digest " prefix and splits at commas that have an even number of quotes after
		// them, so commas inside quoted values such as qop="auth,auth-int" stay in one parameter.
		for (String param : wwwAuthenticate.trim().substring(7).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
		{
			int eq = param.indexOf('=');
			if (eq < 0) continue;
			String key = param.substring(0, eq).trim().toLowerCase();
			// Only one quote at each end is removed; parameters other than the four below, such as
			// algorithm, are ignored.
			String value = param.substring(eq + 1).trim().replaceAll("^\"|\"$", "");
			if (key.equals("realm")) p.realm = value;
			else if (key.equals("nonce")) p.nonce = value;
			else if (key.equals("opaque")) p.opaque = value;
			else if (key.equals("qop")) p.qop = value;
		}
		p.method = method;
		p.uri = uri;
		p.user = user;
		p.password = password;
		// Produces the first Authorization value at once, with nonce count 1.
		return httpDigestAuth(p);
	}

	// computes the next Authorization value (one more nonce count)
	public static DigestParams httpDigestAuth(DigestParams p)
	{
		// Each call advances the count on the same DigestParams, giving 00000001, then 00000002,
		// for a reused nonce.
		String nc = String.format("%08x", ++p.nc);
		String cnonce = Long.toHexString(System.nanoTime());
		String ha1 = md5(p.user + ":" + p.realm + ":" + p.password);
		String ha2 = md5(p.method + ":" + p.uri);
		// True when "auth" is one item of the qop list, e.g. "auth,auth-int", but not for
		// "auth-int" alone.
		boolean qopAuth = p.qop != null && p.qop.toLowerCase().matches("(.*,\\s*)?auth(\\s*,.*)?");
		// With qop auth the hash also covers the nonce count, cnonce and "auth"; otherwise only
		// HA1, nonce and HA2.
		String response = qopAuth ? md5(ha1 + ":" + p.nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2) : md5(ha1 + ":" + p.nonce + ":" + ha2);
		p.authorization = "Digest username=\"" + p.user + "\", realm=\"" + p.realm + "\", nonce=\"" + p.nonce + "\", uri=\"" + p.uri + "\", response=\"" + response + "\""
				+ (p.opaque != null ? ", opaque=\"" + p.opaque + "\"" : "")
				+ (qopAuth ? ", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"" : "");
		return p;
	}

	private static String md5(String s)
	{
		try
		{
			// The zero padding restores leading zero digits that BigInteger drops, so the hex is
			// always 32 characters.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}

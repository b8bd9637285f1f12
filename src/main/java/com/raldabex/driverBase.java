/*
 * Gives a driver its default lifecycle (init, loop, end) and helpers that prefix ids with the
 * driver's name before passing them to SystemState and userBase. It also gives read and write
 * access to the configured CommPorts. Serial ports are used directly, irtrans ports are read from
 * the queue that IRTransUDPServer fills, and other types go through a TCP socket that is opened on
 * first use and kept per instance.
 */
package com.raldabex;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import com.fazecast.jSerialComm.SerialPort;

// base class of the user drivers (drivers.<type>.Driver), run by DriversWrapper
public class driverBase
{
	protected String name;
	/**
	 * One socket per CommPort id, opened lazily by commSocket and owned by this driver instance
	 * only.
	 */
	private Hashtable<String,Socket> commSockets = new Hashtable<String,Socket>();

	/**
	 * init must run before the id helpers, which build "<name>.<id>" from name.
	 */
	public boolean init(String name)
	{
		this.name = name;
		return true;
	}

	/**
	 * The default ignores config.
	 */
	public boolean init(String name, HashMap<String,String> config)
	{
		return init(name);
	}

	/**
	 * The default sleeps 1 s and reports success.
	 */
	public boolean loop()
	{
		sleep(1000);
		return true;
	}

	public boolean end()
	{
		// Closes this instance's sockets, so a subclass overriding end should call it too.
		commCloseAll();
		return true;
	}

	// closes this instance's CommPort connections (DriversWrapper: after end() and after a failed init)
	void commCloseAll()
	{
		for (Socket s : commSockets.values())
		{
			try { s.close(); } catch (Exception e) {}
		}
		commSockets.clear();
	}

	public void command(String id, String value)
	{
	}

	public String user(String session, String user, String id, HashMap<String,String> fields)
	{
		return "";
	}

	protected void ioWrite(String id, String value)
	{
		// Example: a driver named "hvac" writing "temp" sets "hvac.temp".
		SystemState.ioWrite(name + "." + id, value);
	}

	protected void ioWriteNoEvents(String id, String value)
	{
		SystemState.ioWriteNoEvents(name + "." + id, value);
	}

	protected void ioWriteForced(String id, String value)
	{
		SystemState.ioWriteForced(name + "." + id, value);
	}

	protected void uiSet(String id, String attr, String value)
	{
		userBase.uiSet(name + "." + id, attr, value);
	}

	protected void uiSet(String session, String id, String attr, String value)
	{
		userBase.uiSet(session, name + "." + id, attr, value);
	}

	protected void messageLog(String message)
	{
		raldabex.messageLog(message);
	}

	protected void errorLog(String message)
	{
		raldabex.errorLog(message);
	}

	protected void sleep(long millis)
	{
		try { Thread.sleep(millis); } catch (InterruptedException e) {}
	}

	protected void enableSystemtopoDiscovery()
	{
		// Sets a global Configuration flag that all drivers share.
		Configuration.systemtopoDiscovery = true;
	}

	protected void deviceSet(int function, String id, String value, String description)
	{
		SystemState.deviceSet(false, function, name + "." + id, value, description);
	}

	protected String varGet(String var)
	{
		return SystemState.varGet(var);
	}

	protected void varSet(String var, String value)
	{
		SystemState.varSet(var, value);
	}

	protected boolean isVerboseLog()
	{
		return Configuration.verboseLog;
	}

	// "<code>:<body>", or null when the request fails
	protected String urlGet(String url, String user, String password)
	{
		try
		{
			HttpResponse resp = util.httpGet(new URL(url), user, password);
			// Example: status 200 with body "ok" gives "200:ok".
			return resp.code + ":" + resp.content;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	protected void exit()
	{
		SystemState.exitRequest = true;
	}

	// ---- CommPorts: serial, or type 3 "server" (a TCP client)

	private int commIndex(String commId) throws Exception
	{
		// Lookup is by exact, case-sensitive id; an unknown id throws, and the callers log it and
		// return their failure value.
		int i = Configuration.CommPorts.indexOf(commId);
		if (i < 0)
		{
			throw new Exception("unknown CommPort " + commId);
		}
		return i;
	}

	private Socket commSocket(int i) throws Exception
	{
		String commId = Configuration.CommPorts.elementAt(i);
		Socket s = commSockets.get(commId);
		// Opens the connection on first use, or again after commClose, with a 5 s connect timeout.
		if (s == null || s.isClosed())
		{
			s = new Socket();
			s.connect(Configuration.CommPortsTCPAddress.elementAt(i), 5000);
			commSockets.put(commId, s);
		}
		return s;
	}

	private void commClose(String commId)
	{
		Socket s = commSockets.remove(commId);
		try { if (s != null) s.close(); } catch (Exception e) {}
	}

	// reads up to len bytes, waiting at most timeoutMs (a negative timeout: the port's own); null on error
	private byte[] commRead(String commId, int len, int timeoutMs)
	{
		try
		{
			int i = commIndex(commId);
			byte[] buf = new byte[len];
			int n = 0;
			if (Configuration.CommPortsType.elementAt(i) == 0)
			{
				SerialPort port = Configuration.CommPortsSerial.elementAt(i);
				// For serial, 0 reads only the bytes already buffered; any other value leaves the
				// wait to the port's own timeouts.
				if (timeoutMs == 0)
				{
					len = Math.min(len, Math.max(port.bytesAvailable(), 0));
				}
				n = (len > 0) ? port.readBytes(buf, len) : 0;
				if (n < 0) return null;
			}
			else if (Configuration.CommPortsType.elementAt(i) == 2)
			{
				// irtrans: the bytes IRTransUDPServer received
				long end = System.currentTimeMillis() + (timeoutMs < 0 ? 2000 : timeoutMs);
				Byte b;
				// The wait is bounded overall: 2000 ms when the timeout is negative. With 0, poll
				// does not wait, so only bytes already queued are taken, up to len.
				while (n < len && (b = Configuration.CommPortsQueueRx.elementAt(i).poll(Math.max(end - System.currentTimeMillis(), 0), TimeUnit.MILLISECONDS)) != null)
				{
					buf[n++] = b;
				}
			}
			else
			{
				Socket s = commSocket(i);
				InputStream in = s.getInputStream();
				if (timeoutMs == 0)
				{
					// With 0, reads stop at what is already buffered; when nothing is buffered,
					// the loop does not run.
					len = Math.min(len, in.available());
				}
				// SO_TIMEOUT 0 would mean no limit, hence at least 1 ms. The limit applies to each
				// read, so bytes arriving slowly can stretch the total wait.
				s.setSoTimeout(timeoutMs < 0 ? 2000 : Math.max(timeoutMs, 1));
				try
				{
					while (n < len)
					{
						int r = in.read(buf, n, len - n);
						if (r < 0)
						{
							// End of stream: the peer closed, so dropping the socket makes the
							// next call reconnect.
							commClose(commId);
							return null;
						}
						n += r;
					}
				}
				catch (SocketTimeoutException e)
				{
				}
			}
			// The result is trimmed to the bytes actually read and can be empty on a timeout.
			return java.util.Arrays.copyOf(buf, n);
		}
		catch (Exception e)
		{
			commClose(commId);
			errorLog("CommPort " + commId + " read error: " + e);
			return null;
		}
	}

	protected String readComm(String commId, int timeoutMs)
	{
		byte[] data = commRead(commId, 4096, timeoutMs);
		// ISO-8859-1 maps each byte to one char 0–255, so binary data survives the conversion; at
		// most 4096 bytes are read per call.
		return (data == null) ? null : new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	protected byte[] readCommBytes(String commId, int len)
	{
		// A negative timeout: the port's own timeout for serial, 2000 ms for irtrans and TCP
		// ports.
		return commRead(commId, len, -1);
	}

	protected int writeCommBytes(String commId, byte[] data)
	{
		try
		{
			int i = commIndex(commId);
			if (Configuration.CommPortsType.elementAt(i) == 0)
			{
				// For serial, the result is the count that jSerialComm reports.
				return Configuration.CommPortsSerial.elementAt(i).writeBytes(data, data.length);
			}
			// Any port type other than serial writes through the TCP connection of commSocket.
			commSocket(i).getOutputStream().write(data);
			return data.length;
		}
		catch (Exception e)
		{
			// Dropping the socket makes the next call reconnect.
			commClose(commId);
			errorLog("CommPort " + commId + " write error: " + e);
			return -1;
		}
	}
}

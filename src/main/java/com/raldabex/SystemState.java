/*
 * Holds the server's shared runtime state in static tables and arrays that drivers, the web server
 * and user code read and write through these methods. Variables whose names end in '!' are saved
 * to data/variables.properties on every change, and varSyncPersistent() loads them back. I/O data
 * points and UI values live in hash tables, and ioSet() passes commands to an I/O server's queue
 * or to Modbus. ioInitialize() and cameraInitialize() size the arrays for I/O servers and cameras,
 * so they must run before the index-based accessors.
 */
package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

// the server's state: variables, I/O data points, devices, UI values, cameras and music players
public class SystemState
{
	public static volatile boolean exitRequest = false;

	static long startTimeStamp, runTimeStamp;
	static boolean daylight;
	static double sunAzimuth, sunElevation;
	private static long lastUniqueTime = 0;

	static Hashtable<String,String> vars = new Hashtable<String,String>();
	static final File VARS_FILE = new File("data", "variables.properties");

	static Hashtable<String,Object[]> userTimers = new Hashtable<String,Object[]>();

	/**
	 * These are zero-length until ioInitialize() sizes them to the configured I/O servers.
	 */
	public static Socket[] ioServersSocket = new Socket[0];
	private static boolean[] ioServersInitialized = new boolean[0];
	static Hashtable<String,String> io = new Hashtable<String,String>();
	static Hashtable<String,String[]> devices = new Hashtable<String,String[]>();		// name -> function, value, description
	/**
	 * Example keys: "s1 lamp color" has scope s1, while "lamp color" has no scope.
	 */
	static Hashtable<String,String> ui = new Hashtable<String,String>();			// "[scope ]id attr" -> value

	/**
	 * This is empty until cameraInitialize(); the camera arrays below stay null until then and are
	 * indexed like Configuration.CamerasURL.
	 */
	static CAMObject[] camo = new CAMObject[0];
	static byte[][] cameraFrames, thumbFrames;
	static String[] cameraTypes, thumbTypes;
	static long[] cameraViewTime;
	static boolean[] cameraErrors;
	static int[][] cameraSizes;

	/**
	 * Rows are added on demand by musicPlayerSet. Each row holds status, album, display, sleep,
	 * shuffle, repeat, volume and sync, in that order.
	 */
	static Object[][] musicPlayers = new Object[0][];
	static long[] musicPlayersCommandTime = new long[0];

	// ---- core

	public static void startTimeStampSet(long time)
	{
		startTimeStamp = time;
	}

	public static void runTimeStampSet(long time)
	{
		runTimeStamp = time;
	}

	public static synchronized long currentTimeUnique()
	{
		long now = System.currentTimeMillis();
		// When the clock has not moved past the last value, one is added instead. For example, two
		// calls in millisecond 1000 return 1000 and 1001, so returned values strictly increase
		// even if the clock goes back.
		lastUniqueTime = (now > lastUniqueTime) ? now : lastUniqueTime + 1;
		return lastUniqueTime;
	}

	public static void daylightSet(boolean isDaylight)
	{
		daylight = isDaylight;
	}

	public static void sunPositionSet(double azimuth, double elevation)
	{
		sunAzimuth = azimuth;
		sunElevation = elevation;
	}

	public static String varGet(String name)
	{
		return vars.get(name);
	}

	public static void varSet(String name, String value)
	{
		// A null value deletes the variable, since a Hashtable rejects null values.
		if (value == null)
			vars.remove(name);
		else
			vars.put(name, value);
		// Any change to a '!' variable, removals included, rewrites the whole file.
		if (name.endsWith("!"))
		{
			varSavePersistent();
		}
	}

	// loads the persistent variables (names ending in !)
	public static void varSyncPersistent() throws Exception
	{
		if (VARS_FILE.isFile())
		{
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(VARS_FILE))
			{
				p.load(in);
			}
			// Loaded values are merged over the current table; the table is not cleared first.
			for (String name : p.stringPropertyNames())
			{
				vars.put(name, p.getProperty(name));
			}
		}
	}

	private static synchronized void varSavePersistent()
	{
		Properties p = new Properties();
		for (Enumeration<String> e = vars.keys(); e.hasMoreElements();)
		{
			String name = e.nextElement();
			if (name.endsWith("!"))
			{
				p.setProperty(name, vars.get(name));
			}
		}
		try
		{
			VARS_FILE.getParentFile().mkdirs();
			util.safePropertiesStore(p, VARS_FILE.getPath());
		}
		catch (Exception e)
		{
			raldabex.errorLog("Persistent variables not saved: " + e);
		}
	}

	public static void exit()
	{
		varSavePersistent();
	}

	public static void userTimerAdd(String name, String description)
	{
		// The slots are: description, enabled flag (initially false), three numbers set by
		// userTimerSet, and the days string.
		userTimers.put(name, new Object[] { description, false, 0, 0, 0, "" });
	}

	public static void userTimerSet(String name, int a, int b, int c, String days)
	{
		Object[] timer = userTimers.get(name);
		// Names not added through userTimerAdd are ignored.
		if (timer != null)
		{
			timer[2] = a;
			timer[3] = b;
			timer[4] = c;
			timer[5] = days;
		}
	}

	public static void userTimerSetMode(String name, boolean enabled)
	{
		Object[] timer = userTimers.get(name);
		if (timer != null)
		{
			timer[1] = enabled;
		}
	}

	// the database, DMX, high availability and web file members below have no work defined in this project

	public static void raldabexDatabaseTransactionLog(boolean enabled)
	{
	}

	public static void dmxInitialize()
	{
	}

	public static void haInitialize()
	{
	}

	public static void haFilesSync(boolean startup)
	{
	}

	public static void haVarsSync(boolean startup)
	{
	}

	public static void haFilesChangeNotify()
	{
	}

	public static void haVarsChangeNotify()
	{
	}

	public static boolean haActiveStateGet()
	{
		// Reports active unless haMode is -1.
		return Configuration.haMode != -1;
	}

	public static boolean haEventCommandsDisabled()
	{
		return false;
	}

	public static void jarIndexFilesScanner()
	{
	}

	public static boolean wwwFilesCheck()
	{
		return false;
	}

	public static void uiGarbageCollector()
	{
	}

	// ---- UI values

	static void uiSet(String scope, String id, String attr, String value)
	{
		// Example: scope "s1", id "lamp" and attr "color" give "s1 lamp color"; a null scope gives
		// "lamp color".
		String key = (scope == null ? "" : scope + " ") + id + " " + attr;
		if (value == null)
			ui.remove(key);
		else
			ui.put(key, value);
	}

	// the values stored without a scope and those stored under scope (they win), as JSON: "<id> <attr>" -> value
	public static String uiGet(String scope)
	{
		JSONObject values = new JSONObject();
		// Iterating a Hashtable's entry set needs the table's own lock, which put and remove also
		// take.
		synchronized (ui)
		{
			for (Map.Entry<String,String> e : ui.entrySet())
			{
				// A scoped key splits into scope and "id attr", which contains a space. An
				// unscoped key splits into id and a bare attr. Scoped entries always overwrite,
				// while unscoped ones skip a key already set. So for scope "s1", "s1 lamp
				// color"=red beats "lamp color"=blue in either order. A null scope matches no
				// scoped entry.
				String[] key = e.getKey().split(" ", 2);
				if (key[1].contains(" ") && key[0].equals(scope))
					values.put(key[1], e.getValue());
				else if (!key[1].contains(" ") && !values.has(e.getKey()))
					values.put(e.getKey(), e.getValue());
			}
		}
		return values.toString();
	}

	// ---- I/O servers

	public static void ioInitialize()
	{
		ioServersSocket = new Socket[Configuration.ioServers.size()];
		ioServersInitialized = new boolean[Configuration.ioServers.size()];
	}

	public static void ioServersInitializedSet(int index, boolean initialized)
	{
		ioServersInitialized[index] = initialized;
	}

	public static boolean ioServersInitializedGet(int index)
	{
		return ioServersInitialized[index];
	}

	public static String ioGet(String name)
	{
		return io.get(name);
	}

	// a null value removes the data point
	private static boolean ioStore(String name, String value)
	{
		// Returns whether the point changed. Storing "1" over "1" gives false, while storing it
		// over "0" or over nothing gives true. Removing an absent point gives false.
		String old = (value == null) ? io.remove(name) : io.put(name, value);
		return (value == null) ? old != null : !value.equals(old);
	}

	private static void ioLog(String name, String value)
	{
		if (Configuration.eventsLog)
		{
			raldabex.messageLog("IO " + name + " = " + value);
		}
	}

	public static void ioWrite(String name, String value)
	{
		// Logs only on a change. ioWriteForced logs every write, and the three variants below
		// never log.
		if (ioStore(name, value))
		{
			ioLog(name, value);
		}
	}

	public static void ioWriteForced(String name, String value)
	{
		ioStore(name, value);
		ioLog(name, value);
	}

	public static void ioWriteNoEvents(String name, String value)
	{
		ioStore(name, value);
	}

	public static void ioWriteNoLog(String name, String value)
	{
		ioStore(name, value);
	}

	public static void ioWriteForcedNoLog(String name, String value)
	{
		ioStore(name, value);
	}

	// hands a command to the I/O server named before the first '.'
	public static void ioSet(String name, String value)
	{
		int dot = name.indexOf('.');
		// The part before the first '.' picks the server, so "plc.coil3" goes to server "plc" as
		// "coil3=value".
		Integer index = Configuration.ioServersIndex.get(name.substring(0, dot));
		if (index == null)
		{
			raldabex.errorLog("ioSet - unknown I/O server: " + name);
			return;
		}
		if (Configuration.ioServersType.elementAt(index) == Configuration.MODBUS)
		{
			Modbus.set(name.substring(0, dot), name.substring(dot + 1), value);
		}
		else if (Configuration.ioQueueTx.elementAt(index) == null || !Configuration.ioQueueTx.elementAt(index).offer(name.substring(dot + 1) + "=" + value))
		{
			raldabex.errorLog("ioSet - command not queued: " + name + "=" + value);
		}
	}

	// all callers pass false as first argument
	public static void deviceSet(boolean unused, int function, String name, String value, String description)
	{
		String[] old = devices.get(name);
		// A null description keeps the one already stored.
		if (description == null && old != null)
		{
			description = old[2];
		}
		devices.put(name, new String[] { Integer.toString(function), value, description });
	}

	// ---- cameras

	public static void cameraInitialize()
	{
		int n = Configuration.CamerasURL.size();
		camo = new CAMObject[n];
		for (int i = 0; i < n; i++)
		{
			camo[i] = new CAMObject();
			// An empty PTZ setting gives type -1, meaning no PTZ.
			camo[i].type = (Configuration.CamerasPTZ.elementAt(i).length() == 0) ? -1 : 0;
		}
		cameraFrames = new byte[n][];
		thumbFrames = new byte[n][];
		cameraTypes = new String[n];
		thumbTypes = new String[n];
		cameraViewTime = new long[n];
		cameraErrors = new boolean[n];
		cameraSizes = new int[n][4];
	}

	public static CAMObject camoGet(int i)
	{
		return camo[i];
	}

	public static void cameraSet(byte[] data, String contentType, int i)
	{
		cameraFrames[i] = data;
		cameraTypes[i] = contentType;
		cameraErrors[i] = false;
	}

	public static void thumbSet(byte[] data, String contentType, int i)
	{
		thumbFrames[i] = data;
		thumbTypes[i] = contentType;
		cameraErrors[i] = false;
	}

	public static void cameraSetFramesSize(int i, int width, int height, int thumbWidth, int thumbHeight)
	{
		int[] sizes = { width, height, thumbWidth, thumbHeight };
		for (int k = 0; k < 4; k++)
		{
			// A value of -1 leaves that size unchanged.
			if (sizes[k] != -1)
				cameraSizes[i][k] = sizes[k];
		}
	}

	public static boolean cameraStatus(int i)
	{
		return true;
	}

	// a frame is skipped while nobody views the camera
	public static boolean cameraSkip(int i)
	{
		// The HTTP server's /x/camera sets cameraViewTime. A camera not viewed for over ten
		// seconds, or never viewed, is skipped.
		return System.currentTimeMillis() - cameraViewTime[i] > 10000;
	}

	public static boolean thumbSkip(int i)
	{
		return cameraSkip(i);
	}

	public static boolean cameraViewCheck(long now, int i, boolean previous)
	{
		// Uses the same ten-second window as cameraSkip, measured from the given now.
		return now - cameraViewTime[i] <= 10000;
	}

	// no recording is defined in this project
	public static boolean cameraRecStatus(long time, int i)
	{
		return false;
	}

	public static void cameraRecSet(byte[] data, long time, int i)
	{
	}

	public static void cameraScratch(int i)
	{
		cameraFrames[i] = null;
	}

	public static void thumbScratch(int i)
	{
		thumbFrames[i] = null;
	}

	public static void cameraError(int i)
	{
		cameraErrors[i] = true;
	}

	// frames are kept in memory only: nothing ages or is cached on disk
	public static void cameraFlushAgedFrames()
	{
	}

	public static void cameraCacheClean()
	{
	}

	// ---- music players

	public static synchronized void musicPlayerSet(int i, int status, String album, String display, int sleep, int shuffle, int repeat, int volume, String sync)
	{
		if (i >= musicPlayers.length)
		{
			// Growing to i + 1 keeps the existing rows. A negative i skips this branch and throws
			// on the store below.
			Object[][] players = new Object[i + 1][];
			System.arraycopy(musicPlayers, 0, players, 0, musicPlayers.length);
			musicPlayers = players;
		}
		musicPlayers[i] = new Object[] { status, album, display, sleep, shuffle, repeat, volume, sync };
	}

	public static synchronized int musicPlayerGetStatus(int i)
	{
		// Returns -1 when i is out of range or the player has no row yet.
		return (i >= 0 && i < musicPlayers.length && musicPlayers[i] != null) ? (Integer)musicPlayers[i][0] : -1;
	}

	public static synchronized void musicPlayerMarkCommandTime(int i)
	{
		if (i >= musicPlayersCommandTime.length)
		{
			long[] times = new long[i + 1];
			System.arraycopy(musicPlayersCommandTime, 0, times, 0, musicPlayersCommandTime.length);
			musicPlayersCommandTime = times;
		}
		musicPlayersCommandTime[i] = System.currentTimeMillis();
	}

	public static synchronized void musicPlayerSetCommandTime(int i)
	{
		// Negative indexes are ignored; any other index grows the array the same way
		// musicPlayerMarkCommandTime does.
		if (i >= 0)
		{
			musicPlayerMarkCommandTime(i);
		}
	}
}

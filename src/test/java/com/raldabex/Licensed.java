package com.raldabex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

// test helper: starts the licensed parts the way main() does once the licence verifies
// (Configuration.initialize, SystemState.ioInitialize and cameraInitialize, userCode.register), in the working directory;
// tests begin behind the licence check: this sets the state that a verified licence leaves (raldabex.licenseOk)
public class Licensed
{
	private static long logStart = 0;

	public static void configure(String ini) throws Exception
	{
		// TimeAutoUpdate is turned off in front of every test's settings.
		Files.writeString(Path.of("raldabex.ini"), "TimeAutoUpdate = false\n" + ini);
		File log = messageLog();
		// The log is one file per day, so its current length marks where this test's messages
		// begin.
		logStart = log.exists() ? log.length() : 0;
		if (!Configuration.initialize())
		{
			throw new IllegalStateException("Configuration.initialize failed");
		}
		// licenseOk is set by reflection because the field is private.
		java.lang.reflect.Field licenseOk = raldabex.class.getDeclaredField("licenseOk");
		licenseOk.setAccessible(true);
		licenseOk.set(null, true);
		// Cleared first so data points of earlier tests do not carry over.
		SystemState.io.clear();
		SystemState.ioInitialize();
		SystemState.cameraInitialize();
		userCode.register();
	}

	public static ioMonitor startIO(String name)
	{
		ioMonitor monitor = new ioMonitor(Configuration.ioServersIndex.get(name));
		// Daemon, so a monitor left running does not keep the JVM alive.
		monitor.setDaemon(true);
		monitor.start();
		return monitor;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	// waits up to seconds for the condition; returns whether it holds
	public static boolean until(Condition condition, int seconds) throws Exception
	{
		// The condition is checked every 50 ms and at least once. It is true if the condition
		// holds before the deadline.
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.holds(); Thread.sleep(50))
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
		}
		return true;
	}

	// waits until the data point has the value; returns its last value
	public static String await(String name, String value, int seconds) throws Exception
	{
		// No failure on timeout: the last value is returned so that assertEquals shows it.
		until(() -> value.equals(SystemState.ioGet(name)), seconds);
		return SystemState.ioGet(name);
	}

	static File messageLog()
	{
		// The path comes from today's year and MMdd, so a test running past midnight reads another
		// file.
		return new File("logs/" + java.time.LocalDate.now().getYear() + "/" + new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()) + "-message.log");
	}

	// the message log written since configure
	public static String messages() throws Exception
	{
		byte[] all = Files.readAllBytes(messageLog().toPath());
		// If the log is now shorter than logStart, this returns an empty string instead of
		// failing.
		return new String(all, (int)Math.min(logStart, all.length), all.length - (int)Math.min(logStart, all.length), "UTF-8");
	}

	// waits until the message log written since configure holds text
	public static boolean awaitLog(String text, int seconds) throws Exception
	{
		return until(() -> messageLog().exists() && messages().contains(text), seconds);
	}
}

/*
 * Sets the JVM's default time zone, and sets the clock by running the ntpdate program.
 */
package com.raldabex;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class SystemTime
{
	public static boolean execTimeZone(TimeZone zone)
	{
		// Only this JVM's default zone changes, and the result is always true.
		TimeZone.setDefault(zone);
		return true;
	}

	public static void execNtpdate()
	{
		// An unset or empty server falls back to pool.ntp.org; each failure, time-out or non-zero
		// exit is logged and not thrown.
		String server = (Configuration.timeNtpServer != null && Configuration.timeNtpServer.length() > 0) ? Configuration.timeNtpServer : "pool.ntp.org";
		try
		{
			Process p = new ProcessBuilder("ntpdate", server).redirectErrorStream(true).start();
			if (!p.waitFor(10, TimeUnit.SECONDS))
			{
				p.destroyForcibly();
				raldabex.errorLog("ntpdate " + server + " - time-out");
			}
			else if (p.exitValue() != 0)
			{
				raldabex.errorLog("ntpdate " + server + " - failed with exit code " + p.exitValue());
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("ntpdate " + server + " - failed: " + e);
		}
	}
}

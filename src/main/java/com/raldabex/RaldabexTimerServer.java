/*
 * Checks once a second whether a root backup is due, and runs it on this thread.
 */
package com.raldabex;

// runs the root backup at the configured minute
public class RaldabexTimerServer extends Thread
{
	public volatile long heartbeat = System.currentTimeMillis();
	private static long lastBackupMinute = -1;

	public void run()
	{
		for (;;)
		{
			heartbeat = System.currentTimeMillis();
			long minute = heartbeat / 60000;
			// lastBackupMinute, in epoch minutes, allows at most one backup per minute while
			// rootBackupTimeCheck stays true; heartbeat is not refreshed while a backup runs.
			if (minute != lastBackupMinute && Configuration.RootBackupDay != null && Configuration.RootBackupDestinations != null && raldabex.rootBackupTimeCheck())
			{
				lastBackupMinute = minute;
				raldabex.messageLog("Root backup started");
				raldabex.rootBackup();
				raldabex.messageLog("Root backup completed");
			}
			try { Thread.sleep(1000); } catch (InterruptedException e) {}
		}
	}
}

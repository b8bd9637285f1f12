/*
 * Holds one TCP connection to the music server, subscribes to its notifications and refreshes the
 * player named in each line. run ends when the server closes the link or any error occurs.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

// listens to the music server's notifications and refreshes the player named in each one
public class SlimMonitor extends Thread
{
	public volatile long slimtHeartbeat = System.currentTimeMillis();
	public Socket slimMonitorSocket = new Socket();

	public void run()
	{
		try
		{
			slimMonitorSocket.connect(new InetSocketAddress(Configuration.slimServerName, Configuration.slimServerPort), 6000);
			// The 30 s timeout wakes readLine at least that often, so slimtHeartbeat is refreshed
			// even while the server is silent.
			slimMonitorSocket.setSoTimeout(30000);
			// Auto-flush sends each println at once.
			PrintWriter out = new PrintWriter(slimMonitorSocket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(slimMonitorSocket.getInputStream()));
			out.println("listen 1");
			for (;;)
			{
				slimtHeartbeat = System.currentTimeMillis();
				String line;
				try
				{
					line = in.readLine();
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				if (line == null)
				{
					break;
				}
				// The first space-separated word is the player id; an id that matches no
				// configured player gives -1 and is ignored.
				int index = Configuration.getSlimPlayerIndexById(line.split(" ")[0]);
				if (index >= 0)
				{
					raldabex.slimSetStatus(index);
				}
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("SlimServer Monitor - " + e);
		}
		try { slimMonitorSocket.close(); } catch (Exception e) {}
		// A closed Socket cannot connect again, so a retry needs a new SlimMonitor; the thread
		// pauses 5 s before it ends.
		try { Thread.sleep(5000); } catch (InterruptedException e) {}
	}
}

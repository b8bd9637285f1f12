/*
 * Holds one TCP connection to the IRTrans device chosen by index and reads it line by line,
 * refreshing heartbeat on each pass. run ends when the device closes the link or any error occurs.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

// receives the IR codes of an IRTrans device (TCP, ASCII mode) and hands each one to userCode.IREvent
public class IRTransMonitor extends Thread
{
	public volatile long heartbeat = System.currentTimeMillis();
	public Socket irMonitorSocket = new Socket();
	private int index;

	public IRTransMonitor(int index)
	{
		this.index = index;
	}

	public void run()
	{
		try
		{
			irMonitorSocket.connect(new InetSocketAddress(Configuration.getIRTransIP(index), Configuration.IRTransPort), 6000);
			// The 30 s read timeout wakes readLine at least that often, so heartbeat stays fresh
			// while the device is silent; the timeout is caught below and the loop goes on.
			irMonitorSocket.setSoTimeout(30000);
			irMonitorSocket.getOutputStream().write("ASCI".getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(irMonitorSocket.getInputStream()));
			for (;;)
			{
				heartbeat = System.currentTimeMillis();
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
				line = line.trim();
				if (line.startsWith("**"))
				{
					// "**00037 RCV_COM remote,command,bus,address": the code is remote,command
					String[] words = line.split("\\s+");
					String[] rc = words[words.length - 1].split(",");
					// Example: "**00037 RCV_COM tv,power,0,0" gives "tv,power"; a last word with
					// fewer than two comma parts is passed whole.
					line = (rc.length >= 2) ? rc[0] + "," + rc[1] : words[words.length - 1];
				}
				if (line.length() > 0)
				{
					userCode.IREvent(true, index, line);
				}
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("IRTrans Monitor [" + index + "] - " + e);
		}
		try { irMonitorSocket.close(); } catch (Exception e) {}
		// A closed Socket cannot connect again, so a retry needs a new IRTransMonitor; the thread
		// pauses 5 s before it ends.
		try { Thread.sleep(5000); } catch (InterruptedException e) {}
	}
}

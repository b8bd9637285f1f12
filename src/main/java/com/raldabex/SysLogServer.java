/*
 * Binds one UDP port and logs each datagram with the sender's IP address; run ends on the first
 * socket error.
 */
package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

// logs each syslog datagram received
public class SysLogServer extends Thread
{
	public DatagramSocket socket = null;
	private int port;

	public SysLogServer(int port)
	{
		this.port = port;
	}

	public void run()
	{
		try
		{
			socket = new DatagramSocket(port);
			// Longer datagrams are cut to 8192 bytes; the text is decoded as UTF-8 and trimmed,
			// which drops a trailing newline.
			byte[] buf = new byte[8192];
			for (;;)
			{
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				raldabex.messageLog("SYSLOG " + packet.getAddress().getHostAddress() + " " + new String(buf, 0, packet.getLength(), "UTF-8").trim());
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("SysLog UDP Server - " + e);
		}
		if (socket != null)
		{
			socket.close();
		}
		socket = null;
	}
}

/*
 * Binds one UDP port and loops on receive, copying each datagram's bytes in order onto the rx
 * queue of every comm port of type 2, where driverBase.commRead polls them.
 */
package com.raldabex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

// receives the IRTrans datagrams and puts their bytes on the rx queue of the irtrans comm port
public class IRTransUDPServer extends Thread
{
	public DatagramSocket socket = null;
	private int port;

	public IRTransUDPServer(int port)
	{
		this.port = port;
	}

	public void run()
	{
		try
		{
			socket = new DatagramSocket(port);
			// Datagrams longer than 2048 bytes are cut to the buffer size.
			byte[] buf = new byte[2048];
			for (;;)
			{
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				for (int i = 0; i < Configuration.CommPorts.size(); i++)
				{
					if (Configuration.CommPortsType.elementAt(i) == 2)
					{
						for (int k = 0; k < packet.getLength(); k++)
						{
							Configuration.CommPortsQueueRx.elementAt(i).offer(buf[k]);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("IRTrans UDP Server - " + e);
		}
		// Closing the public socket from another thread makes receive throw, which ends the loop.
		if (socket != null)
		{
			socket.close();
		}
		socket = null;
	}
}

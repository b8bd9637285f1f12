/*
 * Runs the monitor loop of one I/O server, picked by its index and type; the chosen implementation
 * gets this thread object. When the monitor returns, the server is marked uninitialized and its
 * connection item is set to offline.
 */
package com.raldabex;

// runs one I/O server: hands it to the implementation of its type
public class ioMonitor extends Thread
{
	public volatile long heartbeat = System.currentTimeMillis();
	/**
	 * Set from outside to stop the loop; the default branch below checks it once a second.
	 */
	public volatile boolean quit = false;
	public volatile boolean dispatcher = false;
	public volatile boolean comm = false;
	private int ioIndex;

	public ioMonitor(int ioIndex)
	{
		this.ioIndex = ioIndex;
	}

	public void run()
	{
		String name = Configuration.ioServersName.elementAt(ioIndex);
		int type = Configuration.ioServersType.elementAt(ioIndex);
		switch (type)
		{
			case Configuration.MODBUS:
				new Modbus().monitor(ioIndex, this);
				break;
			case Configuration.DUMMY:
				new DummyIO().monitor(ioIndex, this);
				break;
			case Configuration.WXONLINE:
				new WXOnline().monitor(ioIndex, this);
				break;
			case Configuration.SSH:
				new SSH().monitor(ioIndex, this);
				break;
			case Configuration.USERDRIVER:
				DriversWrapper.monitor(ioIndex, this);
				break;
			default:
				raldabex.errorLog("ioMonitor - I/O server type " + Configuration.ioServersTypeName.elementAt(ioIndex) + " has no implementation [" + name + "]");
				// A type with no implementation is still marked initialized, and the thread idles
				// until quit is set.
				SystemState.ioServersInitializedSet(ioIndex, true);
				while (!quit)
				{
					heartbeat = System.currentTimeMillis();
					try { Thread.sleep(1000); } catch (InterruptedException e) {}
				}
		}
		// Runs after every branch, so a stopped server always reads "offline".
		SystemState.ioServersInitializedSet(ioIndex, false);
		SystemState.ioWrite(name + ".connection", "offline");
	}
}

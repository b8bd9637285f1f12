/*
 * Loads the driver class for an I/O server type by reflection and runs one instance of it for each
 * I/O server. Static fields of the class supply its default port, queue size, shutdown flag and
 * web objects. monitor() passes config() to init() and publishes the driver in drivers for keypad
 * requests. While loop() returns true, a helper thread feeds queued "point=value" commands to
 * command(). The driver is then torn down, and monitor() tries again ten seconds later.
 */
package com.raldabex;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

// the user drivers: I/O server types naming a class drivers.<type>.Driver that extends driverBase
public class DriversWrapper
{
	// the running driver of each I/O server (the web UI's keypad requests)
	static Hashtable<String,driverBase> drivers = new Hashtable<String,driverBase>();

	private static Class<?> driverClass(String type) throws Exception
	{
		// Only the package part is lower-cased, so type "Foo" resolves to drivers.foo.Driver. A
		// missing class throws ClassNotFoundException.
		Class<?> c = Class.forName("drivers." + type.toLowerCase() + ".Driver");
		if (!driverBase.class.isAssignableFrom(c))
		{
			throw new Exception(c.getName() + " does not extend driverBase");
		}
		return c;
	}

	private static Object constant(String type, String field) throws Exception
	{
		// Reads a public static field, so get() takes null. A missing field throws
		// NoSuchFieldException, and the callers' casts throw when the field holds another type.
		return driverClass(type).getField(field).get(null);
	}

	public static boolean isDriver(String type)
	{
		try
		{
			// Throwable is caught so that linkage errors while loading the class also count as not
			// a driver.
			driverClass(type);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	public static int myDefaultSocketPort(String type) throws Exception
	{
		return (Integer)constant(type, "DEFAULTSOCKETPORT");
	}

	public static int myCommandsQueueSize(String type) throws Exception
	{
		return (Integer)constant(type, "COMMANDSQUEUESIZE");
	}

	public static boolean myShutdownWhenSlave(String type) throws Exception
	{
		return (Boolean)constant(type, "SHUTDOWNWHENSLAVE");
	}

	public static void register(String name, String type) throws Exception
	{
		try
		{
			// Only a missing WEBOBJECTS field is tolerated; any other failure reaches the caller.
			for (String webObject : (String[])constant(type, "WEBOBJECTS"))
			{
				Configuration.addWebObject(webObject);
			}
		}
		catch (NoSuchFieldException e)
		{
		}
	}

	// the driver's configuration: host, port, comm, user, password when set, and every option k=v (bare k: true)
	static HashMap<String,String> config(int ioIndex)
	{
		HashMap<String,String> config = new HashMap<String,String>();
		InetSocketAddress address = Configuration.ioServersTCPAddress.elementAt(ioIndex);
		if (address != null)
		{
			config.put("host", address.getHostString());
			config.put("port", Integer.toString(address.getPort()));
		}
		String[][] values = { { "comm", Configuration.ioServersComm.elementAt(ioIndex) }, { "user", Configuration.ioServersUser.elementAt(ioIndex) },
				{ "password", Configuration.ioServersPassword.elementAt(ioIndex) } };
		for (String[] value : values)
		{
			if (value[1] != null && value[1].length() > 0)
			{
				config.put(value[0], value[1]);
			}
		}
		String options = Configuration.ioServersOptions.elementAt(ioIndex);
		// Example: options "debug, Timeout = 5" give debug=true and timeout=5. Empty pieces and a
		// null setting add nothing, and a later duplicate key replaces an earlier one.
		for (String option : (options == null ? "" : options).split(","))
		{
			int eq = option.indexOf('=');
			String key = (eq < 0 ? option : option.substring(0, eq)).trim().toLowerCase();
			if (key.length() > 0)
			{
				config.put(key, eq < 0 ? "true" : option.substring(eq + 1).trim());
			}
		}
		return config;
	}

	// runs the driver for ioMonitor: init, loop() while it returns true, end(), then again after a pause until quit
	static void monitor(int ioIndex, ioMonitor me)
	{
		String name = Configuration.ioServersName.elementAt(ioIndex);
		ArrayBlockingQueue<String> queue = Configuration.ioQueueTx.elementAt(ioIndex);
		while (!me.quit)
		{
			try
			{
				driverBase driver = (driverBase)driverClass(Configuration.ioServersTypeName.elementAt(ioIndex)).getDeclaredConstructor().newInstance();
				raldabex.messageLog("ioMonitor - driver started [" + name + "]");
				if (driver.init(name, config(ioIndex)))
				{
					SystemState.ioServersInitializedSet(ioIndex, true);
					drivers.put(name, driver);
					try
					{
						userCode.IOStartupEvent(ioIndex);
					}
					catch (Exception e)
					{
						raldabex.errorLog("ioMonitor - Exception in user event call: IOStartupEvent(" + ioIndex + ") - " + e);
					}
					events.eventsExec(ioIndex > 0 ? "IOSTART" + ioIndex : "IOSTART", 0, 0, null);
					events.eventsExec("IOSTART" + name, 0, 0, null);
					// This is a one-element array because the anonymous thread can capture only
					// effectively final locals, yet the finally block must still stop it.
					boolean[] running = { true };
					Thread commands = new Thread()
					{
						public void run()
						{
							while (running[0])
							{
								me.heartbeat = System.currentTimeMillis();
								try
								{
									// Without a queue the thread just sleeps and keeps the
									// heartbeat fresh. Items come from SystemState.ioSet as
									// "point=value", so splitting at the first '=' leaves any
									// later '=' inside the value.
									String item = (queue == null) ? null : queue.poll(1, TimeUnit.SECONDS);
									if (queue == null) Thread.sleep(1000);
									if (item != null)
									{
										int eq = item.indexOf('=');
										driver.command(item.substring(0, eq), item.substring(eq + 1));
									}
								}
								catch (Exception e)
								{
									raldabex.errorLog("ioMonitor - driver command error [" + name + "]: " + e);
								}
							}
						}
					};
					commands.setDaemon(true);
					commands.start();
					try
					{
						// Ends when quit is set or loop() returns false. The heartbeat is
						// refreshed only between calls, so it ages while a call is running.
						while (!me.quit && driver.loop())
						{
							me.heartbeat = System.currentTimeMillis();
						}
					}
					finally
					{
						// also when loop() throws
						running[0] = false;
						// The driver is removed from drivers before end(), so keypad requests stop
						// reaching it while it shuts down.
						drivers.remove(name);
						driver.end();
						driver.commCloseAll();
						SystemState.ioServersInitializedSet(ioIndex, false);
					}
				}
				else
				{
					driver.commCloseAll();
					raldabex.errorLog("ioMonitor - driver initialization failed [" + name + "]");
				}
			}
			catch (Exception e)
			{
				raldabex.errorLog("ioMonitor - driver error [" + name + "]: " + e);
			}
			// The ten-second pause is made of one-second sleeps, so quit is noticed within a
			// second and the heartbeat stays fresh.
			for (int i = 0; i < 10 && !me.quit; i++)
			{
				me.heartbeat = System.currentTimeMillis();
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
			}
		}
	}
}

/*
 * Tests the Modbus Utility scheduler file with a local ModbusSlave. startSchedulers mimics the
 * main cycle, starting a SchedulerServer thread for each group with schedules. The test writes
 * modbus-scheduler.ini, runs the startup event, waits for the reload message and for a format
 * error on the bad line, checks polled values and a line gated by a variable, then rewrites the
 * file and expects the new line to be polled.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class PluginsTest
{
	// starts a SchedulerServer for each group with schedules, as main() does each cycle
	static void startSchedulers()
	{
		// Remembers each group's thread, so one is started again only if it has ended.
		Hashtable<String,SchedulerServer> servers = new Hashtable<String,SchedulerServer>();
		Peers.thread(() -> {
			for (;;)
			{
				// Holds the lock while iterating, so the key set is not changed by another thread
				// mid-loop.
				synchronized (Configuration.schedulerGroups)
				{
					for (String group : Configuration.schedulerGroups.keySet())
					{
						SchedulerServer server = servers.get(group);
						if ((server == null || !server.isAlive()) && Configuration.schedulerGroups.get(group).size() > 0)
						{
							server = new SchedulerServer(group);
							servers.put(group, server);
							server.setDaemon(true);
							server.start();
						}
					}
				}
				Thread.sleep(300);
			}
		});
	}

	@Test
	void modbusUtilityPollsTheSchedulerFileLines() throws Exception
	{
		ModbusSlave slave = new ModbusSlave();
		int port = slave.listenTcp();
		Path ini = Path.of("modbus-scheduler.ini");
		// The second line ends with the variable name "run"; it is only polled once that variable
		// is "1". The third line has a format the reload is expected to reject.
		Files.writeString(ini, "mb.1.100=readholdingregisters:ushort:2 1\nmb.1.200=readholdingregisters:ushort:1 1 run\nthis is not a line\n");
		Licensed.configure("ioServers = mb\nioServersType.mb = modbustcp\nioServersIP.mb = 127.0.0.1\nioServersPort.mb = " + port + "\n");
		assertEquals(0, Configuration.userCommandMode);
		Licensed.startIO("mb");
		userCode.StartupEvent();
		startSchedulers();
		assertTrue(Licensed.awaitLog("Modbus Utility: modbus-scheduler.ini file reloaded", 10));
		assertTrue(Licensed.messages().contains("modbus-scheduler.ini line 3: format error. Ignored"));
		slave.registers[100] = 7;
		slave.registers[101] = 8;
		assertEquals("7", Licensed.await("mb.1.100", "7", 5));
		assertEquals("8", SystemState.ioGet("mb.1.101"));
		slave.registers[100] = 9;
		assertEquals("9", Licensed.await("mb.1.100", "9", 3));

		slave.registers[200] = 5;
		Thread.sleep(1500);
		assertNull(SystemState.ioGet("mb.1.200"));
		SystemState.varSet("run", "1");
		assertEquals("5", Licensed.await("mb.1.200", "5", 3));

		Files.writeString(ini, "mb.1.300=readholdingregisters:ushort:1 1\n");
		// The future timestamp makes the rewritten file count as newer than the loaded one.
		ini.toFile().setLastModified(System.currentTimeMillis() + 2000);
		slave.registers[300] = 3;
		assertEquals("3", Licensed.await("mb.1.300", "3", 15));
	}
}

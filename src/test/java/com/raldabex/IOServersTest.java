/*
 * Exercises the I/O server monitor thread started through the Licensed helper. Licensed.configure
 * writes the ini text and initializes the state, startIO runs an ioMonitor for the named server,
 * and the tests poll data points with Licensed.await until they reach the expected value. The
 * first test drives a "dummy" server through commands, topology output and logs. The second checks
 * that a type with no implementation keeps idling until its quit flag is set, and then compares
 * the logging of the three ioWrite variants.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class IOServersTest
{
	@Test
	void dummyServerAnswersCommandsAndWritesTheTopology() throws Exception
	{
		// The options create two lights, one dimmer and one automation on server "d", whose points
		// are named like d.light.1 and d.dimmer.1.
		Licensed.configure("eventsLog = true\nioServers = d\nioServersType.d = dummy\nioServersOptions.d = lights=2,dimmers=1,automations=1\n");
		ioMonitor monitor = Licensed.startIO("d");
		assertEquals("online", Licensed.await("d.connection", "online", 10));
		assertEquals("0", SystemState.ioGet("d.light.1"));
		SystemState.ioSet("d.light.1", "on");
		// The command "on" is expected to be stored as "1", and a set dimmer level as a percentage
		// such as "40%".
		assertEquals("1", Licensed.await("d.light.1", "1", 5));
		SystemState.ioSet("d.dimmer.1", "40");
		assertEquals("40%", Licensed.await("d.dimmer.1", "40%", 5));
		SystemState.ioSet("d.dimmer.1", "off");
		assertEquals("0", Licensed.await("d.dimmer.1", "0", 5));
		// After "off" stored "0", "on" is expected to bring back the last level, 40%, and not full
		// brightness.
		SystemState.ioSet("d.dimmer.1", "on");
		assertEquals("40%", Licensed.await("d.dimmer.1", "40%", 5));
		// The value "Bar" is expected to come back lowercased as "bar".
		SystemState.ioSet("d.foo", "Bar");
		assertEquals("bar", Licensed.await("d.foo", "bar", 5));
		PluginsWrapper.keypad("d.temp.command.x");
		assertEquals("x", Licensed.await("d.temp.command", "x", 5));
		SystemState.ioSet("d.autom.1", "up");
		assertEquals("up", Licensed.await("d.autom.1", "up", 5));
		// After "up", the automation is expected to take at least 29 s to report "offup", so the
		// wait allows 50 s.
		long up = System.currentTimeMillis();
		assertEquals("offup", Licensed.await("d.autom.1", "offup", 50));
		assertTrue(System.currentTimeMillis() - up >= 29000);

		assertTrue(Configuration.systemtopoDiscovery);
		assertTrue(util.topoUpdate());
		String topo = Files.readString(Path.of("systemtopo.txt"));
		// Topology lines are tab-separated: the point name, a number, the current value and the
		// server type.
		assertTrue(topo.contains("d.light.2\t1\t0\tDUMMY"), topo);
		assertTrue(topo.contains("d.dimmer.1\t11\t40%\tDUMMY"), topo);
		assertTrue(Licensed.messages().contains("IO d.light.1 = 1"));
		assertTrue(java.net.URLDecoder.decode(raldabex.xLogJSONGet(1000, 0), "UTF-8").contains("IO d.light.1 = 1"));

		// Setting quit asks the monitor thread to stop, and join waits up to 15 s for it before
		// the connection point is expected to read "offline".
		monitor.quit = true;
		monitor.join(15000);
		assertEquals("offline", SystemState.ioGet("d.connection"));
	}

	@Test
	void unimplementedTypeIdlesUntilQuitAndIOWritesLogOnlyChanges() throws Exception
	{
		Licensed.configure("eventsLog = true\nioServers = x\nioServersType.x = domino\n");
		ioMonitor monitor = Licensed.startIO("x");
		// The monitor is expected to log a message that type "domino" has no implementation and
		// then idle instead of ending.
		assertTrue(Licensed.awaitLog("has no implementation [x]", 5));
		Thread.sleep(1500);
		assertTrue(monitor.isAlive());
		// A heartbeat under 1500 ms old shows the idling loop still updates it after the 1.5 s
		// sleep.
		assertTrue(System.currentTimeMillis() - monitor.heartbeat < 1500);
		assertTrue(SystemState.ioServersInitializedGet(0), "idling counts as initialized, so the topology gets written");
		monitor.quit = true;
		monitor.join(5000);
		assertFalse(monitor.isAlive());
		assertEquals("offline", SystemState.ioGet("x.connection"));

		// A plain ioWrite of an unchanged value is expected to log once, ioWriteForced to log
		// every time, and ioWriteNoLog to store the value without logging it.
		SystemState.ioWrite("x.a", "1");
		SystemState.ioWrite("x.a", "1");
		SystemState.ioWriteForced("x.b", "2");
		SystemState.ioWriteForced("x.b", "2");
		SystemState.ioWriteNoLog("x.c", "3");
		String log = Licensed.messages();
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences, even at the end of the log.
		assertEquals(1, log.split("IO x.a = 1", -1).length - 1);
		assertEquals(2, log.split("IO x.b = 2", -1).length - 1);
		assertFalse(log.contains("IO x.c ="));
		assertEquals("3", SystemState.ioGet("x.c"));
	}
}

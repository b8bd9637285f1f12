/*
 * Tests the texecom driver against a fake panel reached through a server comm port. The first test
 * presets zones, partitions, outputs and an event, then checks the polled data points and that
 * only events after the start reach the security log. It also checks the request bytes sent for
 * arm, bypass, output, key and time commands, and that a failed command leaves polling running and
 * the link online. The shared helper, also used by the tecnofire test, starts a driver whose start
 * fails and waits for the panel's open-connection count to fall to 0.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TexecomTest
{
	/**
	 * Returns the whole year's security log, or "" when it is absent, so a fresh start measures
	 * from offset 0.
	 */
	static String securityLog() throws Exception
	{
		File f = new File("logs/" + java.time.LocalDate.now().getYear() + "/security.log");
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	// waits until the panel got a request starting with the bytes
	static boolean awaitRequest(FakeTexecomPanel panel, byte... start) throws Exception
	{
		// Matches when any logged request is at least as long as start and begins with exactly
		// those bytes.
		return Licensed.until(() -> new java.util.Vector<byte[]>(panel.requests).stream().anyMatch(r -> r.length >= start.length
				&& java.util.Arrays.equals(java.util.Arrays.copyOf(r, start.length), start)), 5);
	}

	@Test
	void panelIsPolledIntoDataPointsAndCommandsAreSent() throws Exception
	{
		FakeTexecomPanel panel = new FakeTexecomPanel();
		panel.zones[4] = 0x01;				// zone 3 active
		panel.zones[2 * 4] = (byte)0x80;		// zone 5 bypassed
		panel.partitionFlags[0] = 0x01;		// partition 1 armed
		panel.partitionFlags[4] = 0x02;		// partition 2 in alarm
		// 0x02 has only the second bit set and is expected back as o2 = 1.
		panel.outputs[0] = 0x02;
		// Queued before the start; the test expects it never to reach the security log.
		panel.events.add("10/12 09:00 Power up");
		int before = securityLog().length();
		Licensed.configure("CommPorts = tp\nCommPort.tp.Type = server\nCommPort.tp.IP = 127.0.0.1\nCommPort.tp.Port = " + panel.port
				+ "\nioServers = tex\nioServersType.tex = texecom\nioServersComm.tex = tp\nioServersAuth.tex.Password = 1234\n"
				+ "ioServersOptions.tex = maxzone=8,maxpartition=2,pollinterval=1\n");
		Licensed.startIO("tex");
		assertEquals("online", Licensed.await("tex.connection", "online", 15));
		assertEquals("Premier Elite 24 V4.00", SystemState.ioGet("tex.panel"));
		assertEquals("1", SystemState.ioGet("tex.z3"));
		assertEquals("0", SystemState.ioGet("tex.z4"));
		assertEquals("1", SystemState.ioGet("tex.z5.bypass"));
		assertEquals("0", SystemState.ioGet("tex.system.flag.1"));
		assertEquals("1", SystemState.ioGet("tex.p1.armed"));
		assertEquals("0", SystemState.ioGet("tex.p2.armed"));
		assertEquals("1", SystemState.ioGet("tex.p2.alarm"));
		assertEquals("Premier 24 09:30 10/12", SystemState.ioGet("tex.keypad.text"));
		assertEquals("1", SystemState.ioGet("tex.o2"));
		assertEquals("26-12-10 09:30", SystemState.ioGet("tex.time"));
		assertTrue(securityLog().substring(before).contains("tex - RALDABEX ONLINE"));

		panel.events.add("10/12 09:31 Zone 3 alarm");
		Licensed.until(() -> securityLog().substring(before).contains("tex - 10/12 09:31 Zone 3 alarm"), 6);
		assertTrue(securityLog().substring(before).contains("tex - 10/12 09:31 Zone 3 alarm"));
		assertFalse(securityLog().substring(before).contains("Power up"));

		SystemState.ioSet("tex.p1.armed", "1");
		assertTrue(awaitRequest(panel, (byte)'A', (byte)1));
		SystemState.ioSet("tex.z3.bypass", "1");
		assertTrue(awaitRequest(panel, (byte)'B', (byte)3, (byte)0));
		SystemState.ioSet("tex.o3", "1");
		assertTrue(awaitRequest(panel, (byte)'O', (byte)'P', (byte)0xff, (byte)4));
		assertEquals("1", Licensed.await("tex.o3", "1", 5));
		SystemState.ioSet("tex.key", "1:2:3:4");
		// The key string's four parts are expected after K as a count of 4 followed by the digits
		// 1 to 4.
		assertTrue(awaitRequest(panel, (byte)'K', (byte)4, (byte)1, (byte)2, (byte)3, (byte)4));
		SystemState.ioSet("tex.time", "26-12-11 08:15");
		assertEquals("26-12-11 08:15", Licensed.await("tex.time", "26-12-11 08:15", 5));

		// Makes the fake panel fail its next request, which here is the reset command.
		panel.failNext = true;
		SystemState.ioSet("tex.p1.reset", "1");
		assertTrue(Licensed.awaitLog("Error executing command 'p1.reset = 1'", 10));
		// With pollinterval=1, 2.5 s must bring new requests once the command error is past.
		int polls = panel.requests.size();
		Thread.sleep(2500);
		assertTrue(panel.requests.size() > polls, "polling goes on");
		assertEquals("online", SystemState.ioGet("tex.connection"));
	}

	// starts the I/O server, whose start fails: no connection stays open at the panel
	static void assertFailedStartClosesConnections(String name, java.util.concurrent.atomic.AtomicInteger open) throws Exception
	{
		Licensed.startIO(name);
		assertTrue(Licensed.awaitLog("driver initialization failed [" + name + "]", 20));
		// Waits up to 3 s for open to reach 0 after the failure is logged.
		assertTrue(Licensed.until(() -> open.get() == 0, 3), "the failed driver's connections are closed");
	}

	@Test
	void aFailedStartLeavesNoConnectionOpenAtThePanel() throws Exception
	{
		FakeTexecomPanel panel = new FakeTexecomPanel();
		// Has none of the sizes or poll interval of the first test, and the test expects this
		// start to fail.
		Licensed.configure("CommPorts = tq\nCommPort.tq.Type = server\nCommPort.tq.IP = 127.0.0.1\nCommPort.tq.Port = " + panel.port
				+ "\nioServers = tx\nioServersType.tx = texecom\nioServersComm.tx = tq\nioServersAuth.tx.Password = 9999\n");
		assertFailedStartClosesConnections("tx", panel.open);
	}
}

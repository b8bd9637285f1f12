/*
 * Tests the tecnofire driver against a fake panel on a local port. It must come online, poll the
 * panel's status and new log entries into data points and the security log, send a zone exclusion,
 * and log a command the panel refuses. A second test gives a wrong passphrase and expects the
 * failed start to close its connections.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TecnofireTest
{
	@Test
	void panelIsPolledAndCommandsAreSentOverTheEncryptedLink() throws Exception
	{
		FakeTecnofirePanel panel = new FakeTecnofirePanel();
		panel.log.add("boot");
		File security = new File("logs/" + java.time.LocalDate.now().getYear() + "/security.log");
		// Only text written after this offset is searched, so entries from earlier runs cannot
		// satisfy the checks.
		long before = security.exists() ? security.length() : 0;
		Licensed.configure("ioServers = tf\nioServersType.tf = tecnofire\nioServersIP.tf = 127.0.0.1\nioServersPort.tf = " + panel.port
				+ "\nioServersOptions.tf = usercode=123456,passphrase=secretsecret1234,operatorcode=11111,pollinterval=1\n");
		Licensed.startIO("tf");
		assertEquals("online", Licensed.await("tf.connection", "online", 10));
		assertEquals("010002", Licensed.await("tf.status", "010002", 5));

		// Added after the start, unlike boot, this entry must reach the security log as LOG 1 with
		// its bytes in hex.
		panel.log.add("fire");
		Licensed.until(() -> Files.readString(security.toPath()).substring((int)before).contains("tf - LOG 1: " + ModbusTest.hex("fire".getBytes())), 6);
		assertTrue(Files.readString(security.toPath()).substring((int)before).contains("tf - LOG 1: " + ModbusTest.hex("fire".getBytes())));

		SystemState.ioSet("tf.zone.3.excluded", "1");
		Licensed.until(() -> new java.util.Vector<byte[]>(panel.requests).stream().anyMatch(r -> ModbusTest.hex(r).equals("55030001")), 5);
		assertTrue(new java.util.Vector<byte[]>(panel.requests).stream().anyMatch(r -> ModbusTest.hex(r).equals("55030001")));
		panel.refuse = true;
		SystemState.ioSet("tf.zone.4.excluded", "1");
		assertTrue(Licensed.awaitLog("Error executing command 'zone.4.excluded = 1': refused by the panel [tf]", 10));
	}

	@Test
	void aFailedStartLeavesNoConnectionOpenAtThePanel() throws Exception
	{
		FakeTecnofirePanel panel = new FakeTecnofirePanel();
		Licensed.configure("ioServers = tw\nioServersType.tw = tecnofire\nioServersIP.tw = 127.0.0.1\nioServersPort.tw = " + panel.port
				+ "\nioServersOptions.tw = passphrase=wrongwrongwrong1\n");
		TexecomTest.assertFailedStartClosesConnections("tw", panel.open);
	}
}

/*
 * Tests the Modbus I/O servers against ModbusSlave. readsAndWrites sets points of a server with
 * type-prefixed commands and checks both the values read back and the request bytes the slave saw.
 * Slave and server share state only through the slave's arrays and request list. It runs over TCP
 * and, when socat can make a pty pair, over RTU with a TCP gateway in front. Other tests cover the
 * gateway's blacklist and connection limit, the priority semaphore, and the integer and float
 * codecs.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class ModbusTest
{
	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// the last request the slave got, as hex
	static String last(ModbusSlave slave)
	{
		return hex(slave.requests.lastElement());
	}

	// checks reads, writes, exceptions of the server "mb" against the slave
	static void readsAndWrites(ModbusSlave slave, String mb)
	{
		slave.registers[100] = 1234;
		slave.registers[101] = 65535;
		// Reading two unsigned registers from 100 is expected to fill points .100 and .101 and set
		// .100.error to "0".
		SystemState.ioSet(mb + ".1.100", "readholdingregisters:ushort:2");
		assertEquals("0", SystemState.ioGet(mb + ".1.100.error"));
		assertEquals("1234", SystemState.ioGet(mb + ".1.100"));
		assertEquals("65535", SystemState.ioGet(mb + ".1.101"));
		slave.coils[1] = true;
		slave.coils[7] = true;
		SystemState.ioSet(mb + ".1.0", "readcoils:8");
		// Point .1.0.n holds coil n-1, so coils 1 and 7 show in points 2 and 8: "01000001".
		assertEquals("01000001", "" + SystemState.ioGet(mb + ".1.0.1") + SystemState.ioGet(mb + ".1.0.2") + SystemState.ioGet(mb + ".1.0.3") + SystemState.ioGet(mb + ".1.0.4")
				+ SystemState.ioGet(mb + ".1.0.5") + SystemState.ioGet(mb + ".1.0.6") + SystemState.ioGet(mb + ".1.0.7") + SystemState.ioGet(mb + ".1.0.8"));
		SystemState.ioSet(mb + ".1.200", "ushort:65535");
		// Function 6, address 0x00c8 = 200, value 0xffff.
		assertEquals("0600c8ffff", last(slave));
		assertEquals(65535, slave.registers[200]);
		SystemState.ioSet(mb + ".1.300", "float:1.5");
		// Function 16 at 0x012c = 300 writes 2 registers in 4 bytes. 0x3fc00000 is 1.5 as an IEEE
		// single, high word first.
		assertEquals("10012c0002043fc00000", last(slave));
		// 65536 = 0x10000 splits into 0 at 400 and 1 at 401, low word first.
		SystemState.ioSet(mb + ".1.400", "uintx:65536");
		assertEquals(0, slave.registers[400]);
		assertEquals(1, slave.registers[401]);
		SystemState.ioSet(mb + ".1.10", "bits:1011");
		// "1011" maps its first character to bit 0, giving 1 + 4 + 8 = 0x0d. The request is
		// function 15 at 10, 4 coils, 1 byte.
		assertEquals("0f000a0004010d", last(slave));
		assertEquals("0", SystemState.ioGet(mb + ".1.10.error"));
		SystemState.ioSet(mb + ".1.9000", "readholdingregisters:ushort:1");
		// The slave's exception code 2 is expected in the point's error value.
		assertEquals("2", SystemState.ioGet(mb + ".1.9000.error"));
		slave.registers[5] = 0x00f0;
		// Function 22 at address 5, with and mask 0x00ff and or mask 0x0f00, turns 0x00f0 into
		// 0x0ff0.
		assertEquals("16000500ff0f00", hex(Modbus.writeMaskRegister(mb, 1, 5, util.encodeInteger("255", 2), util.encodeInteger("3840", 2))));
		assertEquals(0x0ff0, slave.registers[5]);
		assertEquals("03020ff0", hex(Modbus.readHoldingRegisters(mb, 1, 5, 1)));
	}

	@Test
	void tcpClientReadsAndWritesDataPoints() throws Exception
	{
		ModbusSlave slave = new ModbusSlave();
		int port = slave.listenTcp();
		// The second server "mbx" points at a free port with nothing listening and is never
		// started; its error point is expected to read "null".
		Licensed.configure("ioServers = mb mbx\nioServersType.mb = modbustcp\nioServersIP.mb = 127.0.0.1\nioServersPort.mb = " + port
				+ "\nioServersType.mbx = modbustcp\nioServersIP.mbx = 127.0.0.1\nioServersPort.mbx = " + StartTest.freePort() + "\n");
		Licensed.startIO("mb");
		readsAndWrites(slave, "mb");
		SystemState.ioSet("mbx.1.100", "readholdingregisters:ushort:1");
		assertEquals("null", SystemState.ioGet("mbx.1.100.error"));
	}

	@Test
	void rtuClientAndTcpGatewayOverASerialPortPair() throws Exception
	{
		Assumptions.assumeTrue(new java.io.File("/usr/bin/socat").canExecute(), "socat is not installed");
		Path dir = Files.createTempDirectory("tty");
		// socat links two ptys as "a" and "b". The driver opens "a" and the slave serves "b",
		// standing in for a serial line.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("a"), "pty,raw,echo=0,link=" + dir.resolve("b")).start();
		try
		{
			Licensed.until(() -> Files.exists(dir.resolve("b")), 5);
			ModbusSlave slave = new ModbusSlave();
			slave.serveRtu(new FileInputStream(dir.resolve("b").toFile()), new FileOutputStream(dir.resolve("b").toFile()));
			int gateway = StartTest.freePort();
			Licensed.configure("CommPorts = p\nCommPort.p.Type = serial\nCommPort.p.Id = " + dir.toRealPath().resolve("a").toFile().getCanonicalPath()
					+ "\nCommPort.p.Params = 9600,8,1,0,0,1000\nioServers = rtu\nioServersType.rtu = modbusrtu\nioServersComm.rtu = p\nioServersOptions.rtu = tcpgatewayport=" + gateway + "\n");
			Licensed.startIO("rtu");
			assertEquals("online", Licensed.await("rtu.connection", "online", 10));
			readsAndWrites(slave, "rtu");

			slave.registers[7] = 0x1234;
			try (Socket s = new Socket("127.0.0.1", gateway))
			{
				OutputStream out = s.getOutputStream();
				s.setSoTimeout(5000);
				// the request arrives in two segments
				out.write(new byte[] { 0x12, 0x34, 0 });
				out.flush();
				Thread.sleep(300);
				out.write(new byte[] { 0, 0, 6, 1, 3, 0, 7, 0, 1 });
				byte[] resp = new byte[11];
				new DataInputStream(s.getInputStream()).readFully(resp);
				assertEquals("1234000000050103021234", hex(resp));
			}
		}
		finally
		{
			socat.destroy();
		}
	}

	@Test
	void gatewayRefusesABlacklistedAddressAndKeepsItsConnectionLimit() throws Exception
	{
		int gateway = StartTest.freePort();
		Licensed.configure("ioServers = gw\nioServersType.gw = modbustcp\nioServersIP.gw = 127.0.0.1\nioServersPort.gw = " + StartTest.freePort()
				+ "\nioServersOptions.gw = tcpgatewayport=" + gateway + ",tcpgatewayblacklist=127.0.0.2\n");
		Licensed.startIO("gw");
		Licensed.until(() -> SystemState.ioServersInitializedGet(0), 10);
		java.util.Vector<Socket> open = new java.util.Vector<Socket>();
		try
		{
			Socket refused = new Socket("127.0.0.1", gateway, java.net.InetAddress.getByName("127.0.0.2"), 0);
			open.add(refused);
			for (int i = 0; i < 128; i++)
			{
				open.add(new Socket("127.0.0.1", gateway));
			}
			refused.setSoTimeout(10000);
			assertEquals(-1, refused.getInputStream().read());
			// 128 connections are the limit: the next one is closed at once
			Socket over = new Socket("127.0.0.1", gateway);
			open.add(over);
			over.setSoTimeout(3000);
			assertEquals(-1, over.getInputStream().read());
		}
		finally
		{
			for (Socket s : open) s.close();
		}
	}

	@Test
	void gatewaySemaphoreServesTheHighestPriorityFirstAndTimesOut() throws Exception
	{
		Semaphore semaphore = new Semaphore(1);
		// With priority 0 the one permit is taken. A priority-9 request then fails once its 100 ms
		// timeout passes.
		assertTrue(semaphore.acquire(0));
		assertFalse(semaphore.acquire(9, 100));
		java.util.Vector<Integer> order = new java.util.Vector<Integer>();
		// The low-priority thread queues 200 ms before the high one. After release, the high one
		// is still expected to go first, giving order [5, 1].
		Thread low = new Thread(() -> { semaphore.acquire(1); order.add(1); semaphore.release(); });
		Thread high = new Thread(() -> { semaphore.acquire(5); order.add(5); semaphore.release(); });
		low.start();
		Thread.sleep(200);
		high.start();
		Thread.sleep(200);
		semaphore.release();
		low.join(2000);
		high.join(2000);
		assertEquals(java.util.List.of(5, 1), order);
	}

	@Test
	void integerAndFloatCodecsCoverTheFullRange()
	{
		assertEquals("ffff", hex(util.encodeInteger("65535", 2)));
		// Signed and unsigned inputs share the two's complement bytes, so -1 and 65535 both encode
		// as ffff. Decoding 65534 as signed gives -2.
		assertEquals("ffff", hex(util.encodeInteger("-1", 2)));
		assertEquals("8000", hex(util.encodeInteger("-32768", 2)));
		assertEquals("ffffffffffffffff", hex(util.encodeInteger("18446744073709551615", 8)));
		assertEquals("0000000000000001", hex(util.encodeInteger("1", 8)));
		assertEquals(new BigInteger("18446744073709551615"), util.decodeInteger(util.encodeInteger("18446744073709551615", 8), false));
		assertEquals(BigInteger.valueOf(-2), util.decodeInteger(util.encodeInteger("65534", 2), true));
		assertEquals(BigInteger.valueOf(65534), util.decodeInteger(util.encodeInteger("-2", 2), false));
		assertEquals("3fc00000", hex(util.encodeFloat("1.5")));
		assertEquals(-2.25f, util.decodeFloat(util.encodeFloat("-2.25")));
	}
}

package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class DriversTest
{
	/**
	 * The peer returns this body to every poll: outputs DO1..DO6 and inputs I1..I6, each input
	 * with digital, voltage and current readings.
	 */
	static final String IONO_STATE = "{\"DO1\":1,\"DO2\":0,\"DO3\":0,\"DO4\":0,\"DO5\":0,\"DO6\":1,\"I1\":{\"D\":1,\"V\":9.5,\"I\":4.2},"
			+ "\"I2\":{\"D\":0,\"V\":2.5,\"I\":0.5},\"I3\":{\"D\":0,\"V\":0,\"I\":0},\"I4\":{\"D\":1,\"V\":0,\"I\":12.5},\"I5\":{\"D\":1},\"I6\":{\"D\":0}}";

	@Test
	void ionoPollsTheStateAndSendsCommands() throws Exception
	{
		HttpPeer iono = new HttpPeer();
		iono.body = IONO_STATE;
		// input2=voltage and input4=current420 choose which reading feeds av2 and ai4, so I2's V
		// (2.5) and I4's I (12.5) are expected below.
		Licensed.configure("eventsLog = true\nioServers = i\nioServersType.i = iono\nioServersOptions.i = host=127.0.0.1:" + iono.port + ",pollinterval=1,input2=voltage,input4=current420\n");
		Licensed.startIO("i");
		assertEquals("online", Licensed.await("i.connection", "online", 10));
		assertTrue(Licensed.awaitLog("EVENT IOSTARTi", 5), "the start-up events");
		assertEquals("1", SystemState.ioGet("i.do1"));
		assertEquals("1", SystemState.ioGet("i.di1"));
		assertEquals("2.5", SystemState.ioGet("i.av2"));
		assertEquals("12.5", SystemState.ioGet("i.ai4"));
		assertEquals("1", SystemState.ioGet("i.di5"));
		SystemState.ioSet("i.do2", "1");
		// The command goes out asynchronously, so the test waits up to 5 s for the request before
		// asserting.
		Licensed.until(() -> iono.requests.contains("GET /api/set?DO2=1"), 5);
		assertTrue(iono.requests.contains("GET /api/set?DO2=1"), iono.requests.toString());
	}

	@Test
	void ionoSubscribesAndTakesPushedUpdates() throws Exception
	{
		HttpPeer iono = new HttpPeer();
		iono.body = IONO_STATE;
		Licensed.configure("ioServers = j\nioServersType.j = iono\nioServersOptions.j = host=127.0.0.1:" + iono.port + ",subscribehost=127.0.0.1\n");
		Licensed.startIO("j");
		assertEquals("online", Licensed.await("j.connection", "online", 10));
		// With subscribehost set, the first request is the subscription. It names the driver's own
		// listening port, which is parsed out so the test can push an update to it.
		String subscribe = iono.requests.get(0);
		assertTrue(subscribe.startsWith("GET /api/subscribe?st=100&mv=0.1&host=127.0.0.1&port="), subscribe);
		int port = Integer.parseInt(subscribe.replaceAll(".*&port=(\\d+).*", "$1"));
		try (Socket s = new Socket("127.0.0.1", port))
		{
			OutputStream out = s.getOutputStream();
			// A pushed request carrying AI4=1.5 must change j.ai4 without waiting for a poll.
			out.write("GET /iono?AI4=1.5 HTTP/1.1\r\n\r\n".getBytes());
			out.flush();
			assertEquals("1.5", Licensed.await("j.ai4", "1.5", 10));
		}
	}

	@Test
	void ionoPiLogsInAndLongPollsTheState() throws Exception
	{
		HttpPeer pi = new HttpPeer();
		pi.routes.put("/api/login", "{\"result\":\"ok\"}");
		pi.routes.put("/api/connect", "{\"cid\":\"c7\"}");
		pi.routes.put("/api/subscribe", "{\"result\":\"ok\"}");
		// A route answers each request whose path starts with it. Here ionopi.o1 true becomes p.o1
		// "1", and the nested mv becomes p.ai1.mv.
		pi.routes.put("/api/state", "{\"result\":{\"ionopi.o1\":true,\"ionopi.ai1\":{\"ionopi.mv\":1234}}}");
		pi.routes.put("/api/command", "{\"result\":\"ok\"}");
		Licensed.configure("ioServers = p\nioServersType.p = ionopi\nioServersIP.p = 127.0.0.1\nioServersPort.p = " + pi.port
				+ "\nioServersAuth.p.User = u1\nioServersAuth.p.Password = pw\n");
		Licensed.startIO("p");
		assertEquals("online", Licensed.await("p.connection", "online", 10));
		assertEquals("GET /api/login?user=u1&password=pw", pi.requests.get(0));
		assertEquals("1", SystemState.ioGet("p.o1"));
		assertEquals("1234", SystemState.ioGet("p.ai1.mv"));
		SystemState.ioSet("p.o2", "1");
		// The command is URL-encoded: %28 and %29 are the parentheses around true, and cid is the
		// value the /api/connect answer gave.
		String command = "GET /api/command?cid=c7&cmd=ionopi.setO2%28true%29";
		Licensed.until(() -> pi.requests.contains(command), 5);
		assertTrue(pi.requests.contains(command));
	}

	@Test
	void googleCalendarWithoutCodeAsksForAuthorization() throws Exception
	{
		Licensed.configure("ioServers = g\nioServersType.g = googlecal\n");
		Licensed.startIO("g");
		assertTrue(Licensed.await("g.auth", "", 20).startsWith("https://accounts.google.com/o/oauth2/auth?"));
		assertTrue(Licensed.messages().contains("grant access and copy the obtained code"));
		// Splitting on the start message gives n+1 parts for n starts, so 3 parts means two
		// starts: the failed init was retried once.
		Licensed.until(() -> Licensed.messages().split("driver started \\[g\\]").length >= 3, 15);
		assertEquals(3, Licensed.messages().split("driver started \\[g\\]").length, "a failed init is retried");
	}

	@Test
	void aDriverWhoseLoopThrowsIsEnded() throws Exception
	{
		Licensed.configure("ioServers = f\nioServersType.f = failing\n");
		Licensed.startIO("f");
		assertTrue(Licensed.awaitLog("driver error [f]: java.lang.IllegalStateException: loop failed", 10));
		// The driver's end hook ran once, its entry was removed, and index 0 is no longer marked
		// initialized.
		assertEquals(1, drivers.failing.Driver.ends);
		assertFalse(DriversWrapper.drivers.containsKey("f"));
		assertFalse(SystemState.ioServersInitializedGet(0));
	}

	@Test
	void driverConfigurationKeepsOptionCaseAndUnknownDriversAreTypeErrors() throws Exception
	{
		// The option list mixes "key = value" with spaces and a bare flag. The parsed config has
		// lower-case keys, trimmed values that keep their case, "true" for a bare flag, and the
		// port taken from ioServersPort.
		Licensed.configure("ioServers = i, x\nioServersType.i = iono\nioServersIP.i = 127.0.0.1\nioServersPort.i = 81\n"
				+ "ioServersOptions.i = Host2 = Mixed.Case , flag\nioServersType.x = nosuchdriver\n");
		HashMap<String,String> config = DriversWrapper.config(Configuration.ioServersIndex.get("i"));
		assertEquals("Mixed.Case", config.get("host2"));
		assertEquals("true", config.get("flag"));
		assertEquals("81", config.get("port"));
		assertNull(config.get("user"));
		// An unknown type gets no index entry and logs a type error.
		assertNull(Configuration.ioServersIndex.get("x"));
		assertTrue(Licensed.messages().contains("ioServers.x type error"));
	}
}

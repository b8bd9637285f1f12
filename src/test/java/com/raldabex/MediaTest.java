/*
 * Tests the media drivers against local peers. A LinePeer acting as a music server's CLI answers
 * status queries while MusicPlayersPolling and SlimMonitor run. An IRTrans LinePeer shares its
 * port number with a UDP socket, so commands go out as datagrams and received codes come back as
 * user events through the IREvent callback. Further tests cover an IRTrans comm port,
 * text-to-speech into a WAV file, and syslog datagrams reaching the message log.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class MediaTest
{
	/**
	 * The kitchen player id from the ini, with its colons percent-encoded as they appear in CLI
	 * lines.
	 */
	static final String ID = "00%3A04%3A20%3A12%3A34%3A56";

	// a music server's CLI: answers "<id> <query> ?" with a value, and echoes commands
	static String musicServer(String line)
	{
		// Each query is matched by its suffix " <key> ?". The "display ?" key therefore matches a
		// line ending in " display ? ?" and answers it with itself.
		String[][] values = { { "power", "1" }, { "mode", "play" }, { "sync", "-" }, { "remote", "0" }, { "album", "Abbey%20Road" },
				{ "current_title", "Something" }, { "playerpref screensavertimeout", "60" }, { "sleep", "0" }, { "playlist shuffle", "1" },
				{ "playlist repeat", "0" }, { "mixer volume", "40" }, { "display ?", "?" } };
		for (String[] v : values)
		{
			if (line.endsWith(" " + v[0] + " ?"))
			{
				// Drops the trailing "?" and appends the value. For example, "<id> mixer volume ?"
				// becomes "<id> mixer volume 40".
				return line.substring(0, line.length() - 1) + v[1];
			}
		}
		// Any other line, such as a command, is echoed unchanged.
		return line;
	}

	/**
	 * Static, so events persist across tests; the IR test reads them by index, starting from 0.
	 */
	public static Vector<String> irEvents = new Vector<String>();

	// the user code callback, as a plugin declares it
	public static void IREvent(boolean received, int index, String remoteCommand)
	{
		irEvents.add(received + " " + index + " " + remoteCommand);
	}

	@Test
	void musicPlayerStateIsPolledAndButtonsAndNotificationsReachTheServer() throws Exception
	{
		// The CLI answers power 1 and mode play; polling is then expected to give status 3 for
		// player 0. Album "Abbey%20Road" is expected to be stored as "Abbey+Road", and volume 40
		// in slot 6.
		LinePeer lms = new LinePeer(MediaTest::musicServer);
		Licensed.configure("slimServerName = 127.0.0.1\nslimServerPort = " + lms.port + "\nslimPlayers = kitchen, hall\nslimPlayerId.kitchen = 00:04:20:12:34:56\n"
				+ "slimPlayerId.hall = 00:04:20:12:34:57\n");
		MusicPlayersPolling polling = new MusicPlayersPolling();
		polling.setDaemon(true);
		polling.start();
		Licensed.until(() -> SystemState.musicPlayerGetStatus(0) == 3, 5);
		assertEquals(3, SystemState.musicPlayerGetStatus(0));
		assertEquals("Abbey+Road", SystemState.musicPlayers[0][1]);
		assertEquals(40, SystemState.musicPlayers[0][6]);

		// Button "x_volupx5" is expected to send a relative "mixer volume +5" and return 1.
		assertEquals(1, raldabex.slimButton("kitchen", "x_volupx5"));
		assertTrue(lms.lines.contains(ID + " mixer volume +5"));
		// "sync1" is expected to sync the kitchen to player index 1, hall, by its id.
		raldabex.slimButton("kitchen", "sync1");
		assertTrue(lms.lines.contains(ID + " sync 00:04:20:12:34:57"), lms.lines.toString());
		raldabex.slimButton("kitchen", "unsync");
		assertTrue(lms.lines.contains(ID + " power 0") && lms.lines.contains(ID + " sync -"));

		// SlimMonitor subscribes with "listen 1". Polling is then interrupted, so a later "power
		// ?" query must come from the monitor reacting to a notification.
		SlimMonitor monitor = new SlimMonitor();
		monitor.setDaemon(true);
		monitor.start();
		Licensed.until(() -> lms.lines.contains("listen 1"), 5);
		assertTrue(lms.lines.contains("listen 1"));
		polling.interrupt();
		int before = lms.lines.size();
		// The notification goes out on the same connection that carried "listen 1", the one the
		// monitor reads.
		lms.lineConnections.get(lms.lines.indexOf("listen 1")).println(ID + " mixer volume 50");
		Licensed.until(() -> lms.lines.lastIndexOf(ID + " power ?") >= before, 5);
		assertTrue(lms.lines.lastIndexOf(ID + " power ?") >= before);
	}

	@Test
	void irCommandsGoOutAsDatagramsAndReceivedCodesBecomeUserEvents() throws Exception
	{
		LinePeer device = new LinePeer(line -> null);
		// The UDP socket takes the TCP peer's port number because IRTransPort serves as both the
		// datagram target and the TCP port.
		try (DatagramSocket udp = new DatagramSocket(device.port, InetAddress.getByName("127.0.0.1")))
		{
			Licensed.configure("IRTrans = ir1\nIRTransIP.ir1 = 127.0.0.1\nIRTransPort = " + device.port + "\n");
			// Registers this class so that its static IREvent is called as the user code callback.
			userCode.classes.add(MediaTest.class);
			// "tv.power" is expected to go out as "snd tv,power", with the dot turned into a
			// comma, and the second command after the "@1000" part as "snd tv,vol+".
			assertEquals(1, raldabex.irtransCommand("ir1", "tv.power;@1000 tv,vol+"));
			byte[] buf = new byte[100];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			udp.receive(packet);
			assertEquals("snd tv,power", new String(buf, 0, packet.getLength()));
			udp.receive(packet);
			assertEquals("snd tv,vol+", new String(buf, 0, packet.getLength()));
			// A sent command gives an event with received false and index 0.
			assertEquals("false 0 tv,power", irEvents.get(0));

			IRTransMonitor monitor = new IRTransMonitor(0);
			monitor.setDaemon(true);
			monitor.start();
			Licensed.until(() -> !device.connections.isEmpty(), 5);
			// The two sends already made events 0 and 1, so this received code is expected as
			// event 2, reduced to "tv,mute".
			device.connections.get(0).println("**00037 RCV_COM tv,mute,0,0");
			Licensed.until(() -> irEvents.size() >= 3, 5);
			assertEquals("true 0 tv,mute", irEvents.get(2));
		}
	}

	@Test
	void irTransDatagramsAreReadFromAnIrtransCommPort() throws Exception
	{
		int port = StartTest.freePort();
		Licensed.configure("CommPorts = irp\nCommPort.irp.Type = irtrans\nCommPort.irp.Id = 1\n");
		IRTransUDPServer server = new IRTransUDPServer(port);
		server.setDaemon(true);
		server.start();
		// Waits for the socket to be bound, so the datagram is not sent before the server can
		// receive it.
		Licensed.until(() -> server.socket != null, 2);
		try (DatagramSocket out = new DatagramSocket())
		{
			out.send(new DatagramPacket("RCV tv".getBytes(), 6, InetAddress.getByName("127.0.0.1"), port));
		}
		// The 6-byte datagram is expected to be readable as text from comm port "irp" within 2000
		// ms.
		assertEquals("RCV tv", new driverBase().readComm("irp", 2000));
	}

	@Test
	void textIsSpokenByTheConfiguredEngine() throws Exception
	{
		Licensed.configure("AudioServerTTS = cepstral\n");
		AudioServer audio = new AudioServer();
		// The audio server is set through reflection on a private static field of raldabex.
		java.lang.reflect.Field field = raldabex.class.getDeclaredField("audioServer");
		field.setAccessible(true);
		field.set(null, audio);
		File wav = new File("hello.wav");
		wav.delete();
		assertTrue(raldabex.tts("default", "hello world", wav.getPath(), 0));
		// A file over 1000 bytes that starts with "RIFF" shows a WAV file was written.
		assertTrue(wav.length() > 1000);
		assertEquals("RIFF", new String(java.nio.file.Files.readAllBytes(wav.toPath()), 0, 4));
	}

	@Test
	void syslogDatagramsReachTheMessageLog() throws Exception
	{
		Licensed.configure("");
		int port = StartTest.freePort();
		SysLogServer server = new SysLogServer(port);
		server.setDaemon(true);
		server.start();
		Licensed.until(() -> server.socket != null, 2);
		try (DatagramSocket out = new DatagramSocket())
		{
			byte[] data = "<13>Dec 10 10:00:00 host app: disk almost full".getBytes();
			out.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		}
		// The syslog text, priority prefix included, is expected in the message log unchanged.
		assertTrue(Licensed.awaitLog("<13>Dec 10 10:00:00 host app: disk almost full", 5));
	}
}

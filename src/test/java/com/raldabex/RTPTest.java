/*
 * Runs the program's "exec rtp" mode in a child JVM with the same class path and feeds its one
 * input line through standard input. The first test writes one second of silent 8 kHz 16-bit mono
 * WAV and expects it back as 50 sequenced RTP packets paced in real time. The second expects a
 * missing file to be printed and logged.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

// the RTP helper mode: "exec rtp" reads "<host> <port> <file>" on its standard input
class RTPTest
{
	static Process exec(String input) throws Exception
	{
		// Standard error is merged into standard output so that the exception text can be read
		// from one stream.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"com.raldabex.raldabex", "exec", "rtp").redirectErrorStream(true).start();
		// Closing standard input after the single line marks the end of the input for the child.
		p.getOutputStream().write((input + "\n").getBytes());
		p.getOutputStream().close();
		return p;
	}

	@Test
	void aWaveFileIsStreamedAsRtpInRealTime() throws Exception
	{
		// The file name holds "#" and "%", so the path has to be passed on unchanged.
		File wav = new File("tone#100%.wav");
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// 16000 zero bytes are 8000 16-bit frames, one second at 8000 Hz.
		AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[16000]), format, 8000), AudioFileFormat.Type.WAVE, wav);
		try (DatagramSocket socket = new DatagramSocket(0))
		{
			socket.setSoTimeout(10000);
			Process p = exec("127.0.0.1 " + socket.getLocalPort() + " " + wav.getAbsolutePath());
			byte[] buf = new byte[2000];
			int packets = 0, bytes = 0;
			long first = 0;
			// 16000 bytes in 50 packets is 320 bytes each, 160 samples or 20 ms.
			for (int seq = 0; seq < 50; seq++)
			{
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if (first == 0) first = System.currentTimeMillis();
				// First byte 0x80: RTP version 2 with no padding, extension or CSRCs. Bytes 2–3
				// carry the sequence number, starting at 0.
				assertEquals(0x80, buf[0] & 0xff);
				assertEquals(seq, ((buf[2] & 0xff) << 8) | (buf[3] & 0xff));
				packets++;
				// Only the payload after the 12-byte RTP header counts toward the 16000 bytes.
				bytes += packet.getLength() - 12;
			}
			assertEquals(16000, bytes);
			// The time from the first to the 50th packet must be at least 900 ms of the one-second
			// file.
			assertTrue(System.currentTimeMillis() - first >= 900, "streamed in real time");
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			assertEquals(50, packets);
		}
	}

	@Test
	void aMissingFileIsReportedAndLogged() throws Exception
	{
		// Port 9 is never reached, because opening the file fails first.
		Process p = exec("127.0.0.1 9 /no/such.wav");
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertTrue(out.contains("java.io.FileNotFoundException"), out);
		assertTrue(Licensed.awaitLog("EXEC RTP: EXCEPTION: java.io.FileNotFoundException", 5));
	}
}

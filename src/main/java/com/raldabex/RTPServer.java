/*
 * Decodes an audio file and converts it to 16-bit signed big-endian PCM. It sends the audio to
 * host:port as RTP packets of 20 ms each, sleeping so that packets leave in real time.
 */
package com.raldabex;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

// streams an audio file as RTP (16 bit linear PCM, 20 ms a packet) over UDP in real time
public class RTPServer
{
	public void play(String host, int port, String mediaUrl) throws Exception
	{
		AudioInputStream source = AudioSystem.getAudioInputStream(new File(mediaUrl.replaceFirst("^file:", "")));
		AudioFormat f = source.getFormat();
		AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, f.getSampleRate(), 16, f.getChannels(), 2 * f.getChannels(), f.getSampleRate(), true);
		// 44.1 kHz stereo gets the static L16 type 10 and mono gets 11; every other format uses
		// dynamic type 96.
		int payloadType = (f.getSampleRate() == 44100 && f.getChannels() <= 2) ? 12 - f.getChannels() : 96;
		int samples = (int)(f.getSampleRate() / 50);
		// At 44100 Hz stereo this is 882 samples of 4 bytes, so a 3528-byte payload plus the
		// 12-byte header.
		byte[] packet = new byte[12 + samples * pcm.getFrameSize()];
		InetSocketAddress to = new InetSocketAddress(host, port);
		int ssrc = new java.util.Random().nextInt();
		long start = System.nanoTime();
		try (source; AudioInputStream in = AudioSystem.getAudioInputStream(pcm, source); DatagramSocket socket = new DatagramSocket())
		{
			for (int seq = 0;; seq++)
			{
				int n = in.readNBytes(packet, 12, packet.length - 12);
				if (n <= 0)
				{
					break;
				}
				long timestamp = (long)seq * samples;
				packet[0] = (byte)0x80;
				packet[1] = (byte)payloadType;
				packet[2] = (byte)(seq >> 8);
				packet[3] = (byte)seq;
				for (int i = 0; i < 4; i++)
				{
					packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
					packet[8 + i] = (byte)(ssrc >> (24 - 8 * i));
				}
				socket.send(new DatagramPacket(packet, 12 + n, to));
				// Deadlines count from start, so a late send shortens the next wait instead of
				// adding drift.
				long wait = start + (seq + 1) * 20000000L - System.nanoTime();
				if (wait > 0)
				{
					Thread.sleep(wait / 1000000, (int)(wait % 1000000));
				}
			}
		}
	}
}

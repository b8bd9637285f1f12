/*
 * Serves one client per connection. serve reads requests framed by a backslash, a command letter
 * and its arguments, records each one, then reads or updates the public arrays. It writes the
 * answer followed by a one-byte checksum and CR LF. Tests set the arrays beforehand and inspect
 * outputs, time and requests afterwards. failNext turns the next matching command into an ERROR
 * answer and then clears itself.
 */
package com.raldabex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

// test helper: a Texecom Premier panel speaking the simple protocol on 127.0.0.1 (password 1234): zones, system and
// partition flags, LCD, log, outputs and clock; each request is kept, and failNext makes the next command answer ERROR
public class FakeTexecomPanel
{
	/**
	 * Each zone takes two bytes, addressed by zone number in 'Z' requests.
	 */
	public final byte[] zones = new byte[512];
	public final byte[] partitionFlags = new byte[72];
	public final byte[] outputs = new byte[2];
	public final byte[] time = { 10, 12, 26, 9, 30 };
	public final Vector<String> events = new Vector<String>();
	public final Vector<byte[]> requests = new Vector<byte[]>();
	public volatile boolean failNext = false;
	public final java.util.concurrent.atomic.AtomicInteger open = new java.util.concurrent.atomic.AtomicInteger();	// connections open now
	public final int port;

	public FakeTexecomPanel() throws Exception
	{
		port = Peers.listen(s -> serve(new DataInputStream(s.getInputStream()), s.getOutputStream()), open);
	}

	private static byte[] read(DataInputStream in, int n) throws Exception
	{
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	private void serve(DataInputStream in, OutputStream out) throws Exception
	{
		for (;;)
		{
			// Bytes before a backslash are skipped, so reading picks up again at the next request
			// start.
			while (in.readUnsignedByte() != '\\') {}
			char c = (char)in.readUnsignedByte();
			byte[] args;
			switch (c)
			{
				case 'Z': case 'G': case 'O': case 'T': case 'S': case 'P': case 'B': case 'U': case 'K':
					byte first = in.readByte();
					// These letters carry fixed-length arguments after a first byte. The letter
					// sets the count, except that 'K' takes it from the first byte and 'G', 'O'
					// and 'T' choose it by that byte. For example, 'Z' reads 2 more bytes, and 'K'
					// with a first byte of 3 reads 3 more.
					int more = c == 'Z' ? 2 : c == 'S' || c == 'P' || c == 'B' || c == 'U' ? 1 : c == 'K' ? first
							: (first == '2' ? 2 : first == 'P' || first == 'X' ? 2 : first == '?' || first == '0' ? 0 : 4);
					args = new byte[more + 1];
					args[0] = first;
					System.arraycopy(read(in, more), 0, args, 1, more);
					// One trailing byte after the fixed arguments is consumed and not used.
					in.readByte();
					break;
				default:
					Vector<Byte> bytes = new Vector<Byte>();
					// Any other letter takes everything up to '/' as its argument.
					for (int b; (b = in.readUnsignedByte()) != '/';) bytes.add((byte)b);
					args = new byte[bytes.size()];
					for (int i = 0; i < args.length; i++) args[i] = bytes.get(i);
			}
			in.readByte();
			byte[] request = new byte[args.length + 1];
			request[0] = (byte)c;
			System.arraycopy(args, 0, request, 1, args.length);
			requests.add(request);
			byte[] answer = "OK".getBytes();
			// && binds tighter than ||, so ERROR comes for a wrong password, for failNext with one
			// of the listed letters, or for failNext with an output set but not an output query.
			if (c == 'W' && !new String(args).equals("1234") || failNext && "ADYRBUK".indexOf(c) >= 0 || c == 'O' && args[0] != '?' && failNext)
			{
				failNext = false;
				answer = "ERROR".getBytes();
			}
			else if (c == 'I') answer = "Premier Elite 24 V4.00".getBytes();
			else if (c == 'Z') answer = Arrays.copyOfRange(zones, 2 * ((args[0] & 0xff) | (args[1] & 0xff) << 8), 2 * ((args[0] & 0xff) | (args[1] & 0xff) << 8) + 2 * args[2]);
			else if (c == 'S') answer = new byte[8];
			else if (c == 'P') answer = Arrays.copyOfRange(partitionFlags, args[0], args[0] + args[1]);
			else if (c == 'L') answer = "   Premier 24     09:30 10/12  ".getBytes();
			else if (c == 'G' && args[0] == '0') answer = new byte[] { (byte)(events.size() - 1), (byte)((events.size() - 1) >> 8) };
			else if (c == 'G') answer = events.get((args[1] & 0xff) | (args[2] & 0xff) << 8).getBytes();
			else if (c == 'O' && args[0] == '?') answer = outputs.clone();
			else if (c == 'O')
			{
				int i = args[0] == 'P' ? 0 : 1;
				// args[0] 'P' selects byte 0 and anything else byte 1. A second byte of 0xff sets
				// the mask bits in args[2]; any other value clears them.
				outputs[i] = (byte)(args[1] == (byte)0xff ? outputs[i] | args[2] : outputs[i] & ~args[2]);
			}
			else if (c == 'T' && args[0] == '?') answer = time.clone();
			else if (c == 'T') System.arraycopy(args, 0, time, 0, 5);
			byte sum = 0;
			// The byte sum wraps and the checksum is its complement: "OK" sums to 154, which gives
			// 101.
			for (byte b : answer) sum += b;
			byte[] frame = Arrays.copyOf(answer, answer.length + 3);
			frame[answer.length] = (byte)(sum ^ 0xff);
			frame[answer.length + 1] = '\r';
			frame[answer.length + 2] = '\n';
			out.write(frame);
		}
	}
}

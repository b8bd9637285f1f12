package com.raldabex;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// test helper: a Tecnofire panel on 127.0.0.1 speaking the TecnoOut frames, AES-CFB with the pass phrase "secretsecret1234"
// from the IV the client sends; it answers the status, the log index and entries, and acknowledges commands unless
// refuse is set; each request is kept as its function code followed by its data
public class FakeTecnofirePanel
{
	public final Vector<String> log = new Vector<String>();
	public final Vector<byte[]> requests = new Vector<byte[]>();
	public volatile boolean refuse = false;
	public final java.util.concurrent.atomic.AtomicInteger open = new java.util.concurrent.atomic.AtomicInteger();	// connections open now
	public final int port;

	public FakeTecnofirePanel() throws Exception
	{
		port = Peers.listen(s -> serve(new DataInputStream(s.getInputStream()), s.getOutputStream()), open);
	}

	// AES in 128-bit cipher feedback, as TecnoOut does it
	static class Cfb
	{
		private final Cipher aes;
		private byte[] iv;
		private int n = 0;

		Cfb(byte[] iv) throws Exception
		{
			aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("secretsecret1234".getBytes(), "AES"));
			this.iv = iv.clone();
		}

		/**
		 * Each output byte uses the next byte of AES(previous block). The byte fed back is the
		 * ciphertext: the input when decrypting, the output when encrypting. n counts the key
		 * stream bytes still unused.
		 */
		byte next(byte b, boolean encrypt) throws Exception
		{
			if (n == 0)
			{
				iv = aes.doFinal(iv);
				n = 16;
			}
			byte out = (byte)(iv[16 - n] ^ b);
			iv[16 - n] = encrypt ? out : b;
			n--;
			return out;
		}
	}

	private void serve(DataInputStream in, OutputStream out) throws Exception
	{
		byte[] iv = new byte[16];
		in.readFully(iv);
		// Each direction has its own feedback state, and both start from the same IV.
		Cfb decrypt = new Cfb(iv), encrypt = new Cfb(iv);
		for (;;)
		{
			byte[] head = new byte[9];
			for (int i = 0; i < 9; i++) head[i] = decrypt.next(in.readByte(), false);
			// The length is little-endian in head[7] and head[8]; for example, 05 01 gives 261
			// data bytes.
			byte[] data = new byte[(head[7] & 0xff) | (head[8] & 0xff) << 8];
			// The two bytes after the data still go through decrypt to keep its feedback in step,
			// but they are neither kept nor checked.
			for (int i = 0; i < data.length + 2; i++)
			{
				byte b = decrypt.next(in.readByte(), false);
				if (i < data.length) data[i] = b;
			}
			int function = head[4] & 0xff;
			byte[] request = new byte[data.length + 1];
			request[0] = (byte)function;
			System.arraycopy(data, 0, request, 1, data.length);
			requests.add(request);
			int type = 6;
			byte[] answer = new byte[0];
			if (function == 64) answer = new byte[] { 1, 0, 2 };
			else if (function == 70) answer = new byte[] { (byte)(log.size() - 1), (byte)((log.size() - 1) >> 8) };
			else if (function == 71) answer = log.get((data[0] & 0xff) | (data[1] & 0xff) << 8).getBytes();
			else if (refuse) type = 21;
			else if (function >= 88) answer = new byte[] { 0 };
			// The frame is a 9-byte header, then the answer, then 2 CRC bytes.
			byte[] frame = new byte[answer.length + 11];
			frame[0] = -126;
			frame[4] = (byte)type;
			frame[7] = (byte)answer.length;
			frame[8] = (byte)(answer.length >> 8);
			System.arraycopy(answer, 0, frame, 9, answer.length);
			// The CRC covers everything but its own two bytes and is stored low byte first.
			int crc = ModbusSlave.crc(frame, frame.length - 2);
			frame[frame.length - 2] = (byte)crc;
			frame[frame.length - 1] = (byte)(crc >> 8);
			// Encryption comes after the CRC, so the CRC is taken over the plain frame.
			for (int i = 0; i < frame.length; i++) frame[i] = encrypt.next(frame[i], true);
			out.write(frame);
			out.flush();
		}
	}
}

/*
 * A Modbus slave for tests, holding 65536 registers and 65536 coils. listenTcp serves MBAP frames
 * on each connection, and serveRtu reads RTU frames from a stream and answers them with a CRC.
 * Both transports build a PDU and pass it to answer, which records it, applies it to the shared
 * arrays and returns the response PDU. Requests for addresses 9000 and up get exception code 2,
 * and unknown functions get code 1.
 */
package com.raldabex;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

// test helper: a Modbus slave over TCP (MBAP) or over a byte stream (RTU, with CRC);
// requests at addresses from 9000 on are refused with exception code 2
public class ModbusSlave
{
	public final int[] registers = new int[65536];
	public final boolean[] coils = new boolean[65536];
	/**
	 * The tests read the last entry to check the exact bytes that were sent.
	 */
	public final Vector<byte[]> requests = new Vector<byte[]>();		// request PDUs, function code first

	public int listenTcp() throws Exception
	{
		return Peers.listen(s -> {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			for (;;)
			{
				byte[] mbap = new byte[7];
				in.readFully(mbap);
				// The MBAP length at bytes 4–5 counts the unit id at byte 6 plus the PDU. A length
				// of 6, for example, means a 5-byte PDU.
				byte[] pdu = new byte[((mbap[4] & 0xff) << 8 | (mbap[5] & 0xff)) - 1];
				in.readFully(pdu);
				byte[] resp = answer(pdu);
				// Copying the header keeps the transaction and unit ids; only the length is
				// rewritten to the response size plus one.
				byte[] frame = Arrays.copyOf(mbap, 7 + resp.length);
				frame[4] = (byte)((resp.length + 1) >> 8);
				frame[5] = (byte)(resp.length + 1);
				System.arraycopy(resp, 0, frame, 7, resp.length);
				out.write(frame);
			}
		});
	}

	public void serveRtu(InputStream input, OutputStream out)
	{
		Peers.thread(() -> {
			DataInputStream in = new DataInputStream(input);
			for (;;)
			{
				int unit = in.readUnsignedByte();
				int function = in.readUnsignedByte();
				// Functions 15 and 16 carry address, count and a byte count (5 bytes), 22 carries
				// address and two masks (6), and the rest carry address and count or value (4).
				byte[] head = new byte[(function == 15 || function == 16) ? 5 : (function == 22 ? 6 : 4)];
				in.readFully(head);
				byte[] data = new byte[(function == 15 || function == 16) ? head[4] & 0xff : 0];
				in.readFully(data);
				// The request's two CRC bytes are read and discarded.
				in.readFully(new byte[2]);
				byte[] pdu = new byte[1 + head.length + data.length];
				pdu[0] = (byte)function;
				System.arraycopy(head, 0, pdu, 1, head.length);
				System.arraycopy(data, 0, pdu, 1 + head.length, data.length);
				byte[] resp = answer(pdu);
				// Three extra bytes: the unit id in front and the two CRC bytes at the end.
				byte[] frame = new byte[resp.length + 3];
				frame[0] = (byte)unit;
				System.arraycopy(resp, 0, frame, 1, resp.length);
				int crc = crc(frame, frame.length - 2);
				// The CRC is sent low byte first.
				frame[frame.length - 2] = (byte)crc;
				frame[frame.length - 1] = (byte)(crc >> 8);
				out.write(frame);
				out.flush();
			}
		});
	}

	/**
	 * CRC-16 as RTU uses it: start at 0xffff, shift right through each byte, and XOR with the
	 * reflected polynomial 0xa001 whenever a 1 bit drops out.
	 */
	static int crc(byte[] b, int len)
	{
		int crc = 0xffff;
		for (int i = 0; i < len; i++)
		{
			crc ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++)
			{
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
			}
		}
		return crc;
	}

	private static int word(byte[] b, int i)
	{
		return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
	}

	/**
	 * Synchronized because every TCP connection thread and the RTU thread share the arrays and the
	 * request list.
	 */
	synchronized byte[] answer(byte[] pdu)
	{
		requests.add(pdu);
		// Every function reads the words at offsets 1 and 3. For 5 and 6, "count" is the value to
		// write.
		int function = pdu[0] & 0xff, address = word(pdu, 1), count = word(pdu, 3);
		if (address >= 9000)
		{
			return new byte[] { (byte)(function | 0x80), 2 };
		}
		switch (function)
		{
			case 1:
				// Coils pack LSB first, bit i into byte i/8. Coils 1 and 7 in a count of 8 give
				// the one byte 0x82.
				byte[] bits = new byte[2 + (count + 7) / 8];
				bits[0] = 1;
				bits[1] = (byte)(bits.length - 2);
				for (int i = 0; i < count; i++)
				{
					if (coils[address + i]) bits[2 + i / 8] |= 1 << (i % 8);
				}
				return bits;
			case 3:
				byte[] regs = new byte[2 + 2 * count];
				regs[0] = 3;
				regs[1] = (byte)(2 * count);
				for (int i = 0; i < count; i++)
				{
					regs[2 + 2 * i] = (byte)(registers[address + i] >> 8);
					regs[3 + 2 * i] = (byte)registers[address + i];
				}
				return regs;
			case 5:
				// The coil is set only when the high byte of the value is 0xff, as in 0xff00.
				coils[address] = (pdu[3] & 0xff) == 0xff;
				return pdu;
			case 6:
				registers[address] = count;
				return pdu;
			case 15:
				for (int i = 0; i < count; i++)
				{
					coils[address + i] = (pdu[6 + i / 8] & (1 << (i % 8))) != 0;
				}
				// Multi-write replies echo function, address and count, the first five PDU bytes.
				return Arrays.copyOf(pdu, 5);
			case 16:
				for (int i = 0; i < count; i++)
				{
					registers[address + i] = word(pdu, 6 + 2 * i);
				}
				return Arrays.copyOf(pdu, 5);
			case 22:
				// The result is (current AND andMask) OR (orMask AND NOT andMask). With 0x00f0,
				// and 0x00ff and or 0x0f00, that gives 0x00f0 | 0x0f00 = 0x0ff0.
				registers[address] = (registers[address] & word(pdu, 3)) | (word(pdu, 5) & ~word(pdu, 3));
				return pdu;
			default:
				return new byte[] { (byte)(function | 0x80), 1 };
		}
	}
}

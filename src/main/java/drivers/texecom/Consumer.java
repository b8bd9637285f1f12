package drivers.texecom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

// decodes one answer of the panel (simple protocol) into data points of the Driver; payload is resp[0..respLen-4],
// before the checksum and CR LF
public class Consumer {

	static final Consumer OK_CONSUMER = new Consumer(0);
	static final Consumer PANEL_ID_CONSUMER = new Consumer(1);
	static final Consumer ZONE_STATUS_CONSUMER = new Consumer(2);
	static final Consumer SYSTEM_STATUS_CONSUMER = new Consumer(3);
	static final Consumer PARTITIONS_STATUS_CONSUMER = new Consumer(4);
	static final Consumer LCD_CONSUMER = new Consumer(5);
	static final Consumer LOG_POINTER_CONSUMER = new Consumer(6);
	static final Consumer OUTPUTS_STATUS_CONSUMER = new Consumer(7);
	static final Consumer TIME_CONSUMER = new Consumer(8);
	private static final Consumer LOG_EVENT_CONSUMER = new Consumer(9);

	// partition flags: two bytes (partitions 1-8, 9-16) a flag, in this order
	private static final String[] PARTITION_FLAGS = {"armed", "armed.part", "alarm", "ready"};

	private final int kind;
	private int option;

	private Consumer(int kind) {
		this.kind = kind;
	}

	// the first zone of the next zone status answer
	void setOption(int option) {
		this.option = option;
	}

	private static String text(byte[] resp, int respLen) {
		return new String(resp, 0, respLen - 3, StandardCharsets.ISO_8859_1).trim();
	}

	private static String bit(int b, int mask) {
		return (b & mask) != 0 ? "1" : "0";
	}

	void accept(Driver d, byte[] resp, int respLen) throws IOException, RespException {
		int n = respLen - 3;
		switch (kind) {
		case 0:
			if (!text(resp, respLen).equals("OK"))
				throw new RespException("unexpected answer: " + text(resp, respLen));
			break;
		case 1:
			d.ioWrite("panel", text(resp, respLen), false);
			break;
		case 2:
			// two bytes a zone: state in the low nibble (0 secure, 1 active, 2 tamper, 3 short), 0x10 fault,
			// 0x40 alarmed, 0x80 bypassed by hand; second byte 0x01 bypassed automatically
			for (int i = 0; i + 1 < n; i += 2) {
				String z = "z" + (option + i / 2 + 1);
				int state = resp[i] & 0x0f;
				d.ioWrite(z, state == 1 ? "1" : "0", true);
				d.ioWrite(z + ".tamper", state >= 2 ? "1" : "0", true);
				d.ioWrite(z + ".fault", bit(resp[i], 0x10), true);
				d.ioWrite(z + ".alarm", bit(resp[i], 0x40), true);
				d.ioWrite(z + ".bypass", ((resp[i] & 0x80) | (resp[i + 1] & 0x01)) != 0 ? "1" : "0", true);
			}
			break;
		case 3:
			// system flags, one data point a bit
			for (int i = 0; i < n * 8; i++)
				d.ioWrite("system.flag." + (i + 1), bit(resp[i / 8], 1 << (i % 8)), false);
			break;
		case 4:
			int start = d.REQ_PARTITIONS_OUTPUT_STATUS[2] & 0xff;
			for (int i = 0; i < n; i++) {
				int flag = (start + i) / 2;
				if (flag >= PARTITION_FLAGS.length)
					continue;
				for (int b = 0; b < 8; b++) {
					int p = ((start + i) % 2) * 8 + b + 1;
					if (p <= d.maxPartition)
						d.ioWrite("p" + p + "." + PARTITION_FLAGS[flag], bit(resp[i], 1 << b), true);
				}
			}
			break;
		case 5:
			String lcd = text(resp, respLen).replaceAll("\\s+", " ");
			d.ioWrite("keypad.text", lcd, false);
			d.uiSet("keypad.text", "text", lcd);
			break;
		case 6:
			int pointer = (resp[0] & 0xff) | (resp[1] & 0xff) << 8;
			int last = d.logPointer;
			d.logPointer = pointer;
			// the entries written since the last poll go to the security log
			for (int p = last + 1; last >= 0 && p <= pointer; p++) {
				d.REQ_LOG_EVENT[3] = (byte) p;
				d.REQ_LOG_EVENT[4] = (byte) (p >>> 8);
				d.writeAndProcessResp(d.REQ_LOG_EVENT, 0, LOG_EVENT_CONSUMER);
			}
			break;
		case 7:
			for (int b = 0; b < 8; b++) {
				d.ioWrite("o" + (b + 1), bit(resp[0], 1 << b), true);
				d.ioWrite("ox" + (b + 1), bit(resp[1], 1 << b), true);
			}
			break;
		case 8:
			// day, month, year, hour, minute
			d.ioWrite("time", String.format("%02d-%02d-%02d %02d:%02d", resp[2], resp[1], resp[0], resp[3], resp[4]), false);
			break;
		case 9:
			d.securityLog(text(resp, respLen));
			break;
		}
	}
}

/*
 * Runs the strato driver in a child JVM inside a new mount namespace, where a tmpfs over
 * /sys/class holds fake GPIO files, and checks what the child prints. The child reads the battery
 * and timeout data points and sets the watchdog. The watchdog must drive gpio6 to 1 as an output.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

// the strato driver against a fake sysfs: a tmpfs on /sys/class in a private mount namespace (needs root and unshare)
class StratoTest
{
	@Test
	void stratoReadsAndWritesTheGpioPins() throws Exception
	{
		Assumptions.assumeTrue("root".equals(System.getProperty("user.name")) && new File("/usr/bin/unshare").canExecute(), "needs root and unshare");
		// Fills each pin's value file with 0 and gpio26's with 1, then execs this class's main, so
		// the child sees only these files.
		String gpio = "mount -t tmpfs none /sys/class && for p in 5 6 12 16 20 26; do mkdir -p /sys/class/gpio/gpio$p && echo 0 > /sys/class/gpio/gpio$p/value; done"
				+ " && echo 1 > /sys/class/gpio/gpio26/value && exec " + new File(System.getProperty("java.home"), "bin/java") + " -cp " + System.getProperty("java.class.path")
				+ " com.raldabex.StratoTest";
		Process p = new ProcessBuilder("unshare", "-m", "sh", "-c", gpio).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// gpio26 is the only pin set to 1, and battery is expected at 1. The script makes no
		// direction file for gpio6, so the one read below comes from the driver.
		assertTrue(out.contains("battery=1\n"), out);
		assertTrue(out.contains("timeout=0\n"), out);
		assertTrue(out.contains("gpio6=1\n"), out);
		assertTrue(out.contains("gpio6direction=out\n"), out);
	}

	// runs inside the mount namespace
	public static void main(String[] args) throws Exception
	{
		Licensed.configure("ioServers = st\nioServersType.st = strato\nioServersOptions.st = quiet\n");
		Licensed.startIO("st");
		System.out.println("battery=" + Licensed.await("st.battery", "1", 10));
		System.out.println("timeout=" + SystemState.ioGet("st.timeout"));
		SystemState.ioSet("st.watchdog", "1");
		Path value = Path.of("/sys/class/gpio/gpio6/value");
		Licensed.until(() -> Files.readString(value).trim().equals("1"), 5);
		System.out.println("gpio6=" + Files.readString(value).trim());
		System.out.println("gpio6direction=" + Files.readString(Path.of("/sys/class/gpio/gpio6/direction")).trim());
		// Exits explicitly so that threads left by the driver cannot keep the child JVM alive.
		System.exit(0);
	}
}

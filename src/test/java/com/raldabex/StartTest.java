/*
 * Launches the program as its own JVM in a temporary working folder holding a raldabex.ini, a web
 * folder and data to restore. It polls the log over HTTP until the license error appears, then
 * checks the restore, the yearly log file, and static files over HTTP and over HTTPS with a
 * self-signed certificate. Finally, creating the AutoKillFiles file must make the process exit
 * with code 0.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// the start job: main() run as a separate process from a working directory, as the README starts it
class StartTest
{
	/**
	 * Lets the OS pick a free port by binding port 0, then closes the socket and returns the
	 * number for the server under test to bind.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Returns the body only for status 200, else null; the status itself is passed back in
	 * code[0].
	 */
	static String get(String url, int[] code) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		code[0] = c.getResponseCode();
		return code[0] == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8") : null;
	}

	@Test
	void startsServesLogAndFilesOverHttpAndHttpsAndEndsOnAutoKill(@TempDir Path dir) throws Exception
	{
		int port = freePort(), sslPort = freePort();
		// LogMaxAge = x is not a valid value, and the log must report it as a format error.
		Files.writeString(dir.resolve("raldabex.ini"), "HTTPServerPort = " + port + "\nHTTPSSLServerPort = " + sslPort
				+ "\nServerName = localhost\nTimeAutoUpdate = false\nAutoKillFiles = kill.me\nLogMaxAge = x\n");
		Files.createDirectories(dir.resolve("www"));
		Files.writeString(dir.resolve("www/hello.txt"), "hello");
		Files.createDirectories(dir.resolve("data"));
		// data holds an old file and data_restore_now a new one. The start is expected to move the
		// old contents to data_backup_before_restore and the new ones into data.
		Files.writeString(dir.resolve("data/old.txt"), "old");
		Files.createDirectories(dir.resolve("data_restore_now"));
		Files.writeString(dir.resolve("data_restore_now/new.txt"), "new");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"com.raldabex.raldabex").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		try
		{
			int[] code = new int[1];
			String log = "";
			// Up to 100 tries 200 ms apart, about 20 s. Failures while the server is not yet
			// listening are ignored.
			for (int i = 0; i < 100 && !log.contains("License error"); i++)
			{
				Thread.sleep(200);
				try { log = get("http://localhost:" + port + "/x/getlog?lines=50&timestamp=0", code); } catch (Exception e) {}
			}
			assertTrue(log.startsWith("\r\n{\"mode\":{"), log);
			// The log lines arrive URL-encoded inside the JSON answer.
			String lines = java.net.URLDecoder.decode(log, "UTF-8");
			assertTrue(lines.contains("RALDABEX Ver. 3.6.1 Build 0125 started"), lines);
			assertTrue(lines.contains("RALDABEX Java Version"), lines);
			assertTrue(lines.contains("LogMaxAge format error"), lines);
			assertTrue(lines.contains("License error"), lines);
			assertTrue(Files.readString(dir.resolve("license.txt")).contains("hwid="));
			assertTrue(Files.isRegularFile(dir.resolve("data/new.txt")));
			assertTrue(Files.isRegularFile(dir.resolve("data_backup_before_restore/old.txt")));
			assertTrue(Files.readString(dir.resolve("logs").resolve(Integer.toString(java.time.LocalDate.now().getYear())).toFile().listFiles()[0].toPath())
					.contains("RALDABEX Ver. 3.6.1 Build 0125 started"));

			assertEquals("hello", get("http://localhost:" + port + "/hello.txt", code));
			assertNull(get("http://localhost:" + port + "/missing.txt", code));
			assertEquals(404, code[0]);
			// A path climbing above the web folder must not reach the ini file.
			assertNull(get("http://localhost:" + port + "/../raldabex.ini", code));
			assertEquals(404, code[0]);

			HttpsURLConnection https = (HttpsURLConnection)new URL("https://localhost:" + sslPort + "/hello.txt").openConnection();
			https.setSSLSocketFactory(HttpPeer.trustAll().getSocketFactory());
			// The HTTPS read waits for the keystore the program writes, and then one more second.
			Licensed.until(() -> Files.exists(dir.resolve("raldabex.keystore")), 10);
			Thread.sleep(1000);
			assertEquals("hello", new String(https.getInputStream().readAllBytes()));
			assertEquals("CN=localhost", ((X509Certificate)https.getServerCertificates()[0]).getSubjectX500Principal().getName());

			Files.writeString(dir.resolve("kill.me"), "x");
			assertTrue(p.waitFor(25, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		}
		finally
		{
			// Kills the process if it still runs, for example when an assertion failed before the
			// kill file was written.
			p.destroyForcibly();
		}
	}
}

package com.raldabex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;

// test helper: Debian's OpenSSH server on 127.0.0.1 with the SHA-1 algorithms that ganymed 262 needs;
// .ci/run installs it and creates the user tester with password secret
public class SshPeer implements AutoCloseable
{
	public final int port;
	private Process sshd;
	private Path key;

	public SshPeer() throws Exception
	{
		// The test is skipped, not failed, when sshd is missing.
		Assumptions.assumeTrue(new File("/usr/sbin/sshd").canExecute(), "openssh-server is not installed");
		port = StartTest.freePort();
		Path dir = Files.createTempDirectory("sshd");
		key = dir.resolve("hostkey");
		// The host key has no passphrase, so sshd loads it unattended.
		new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", key.toString()).inheritIO().start().waitFor();
		Files.writeString(dir.resolve("sshd_config"), "Port " + port + "\nListenAddress 127.0.0.1\nHostKey " + key
				+ "\nHostKeyAlgorithms +ssh-rsa\nKexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group1-sha1\nMACs +hmac-sha1\n"
				+ "PasswordAuthentication yes\nUsePAM no\nStrictModes no\nPidFile none\n");
		// sshd needs this privilege separation directory to start.
		new File("/run/sshd").mkdirs();
		sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("sshd.log").toFile()).start();
		// Waits up to 5 s (50 × 100 ms) and goes on even if "Server listening" never appears.
		for (int i = 0; i < 50 && !Files.readString(dir.resolve("sshd.log")).contains("Server listening"); i++)
		{
			Thread.sleep(100);
		}
	}

	// lists this server's host key for [127.0.0.1]:port in the known_hosts of a new home folder, made the JVM's user.home
	public void trust() throws Exception
	{
		Path home = Files.createTempDirectory("home");
		// A .pub file holds type, key and comment; only the first two go into known_hosts.
		String[] pub = Files.readString(Path.of(key + ".pub")).split(" ");
		Files.createDirectories(home.resolve(".ssh"));
		// A non-default port takes the bracketed host form.
		Files.writeString(home.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + port + " " + pub[0] + " " + pub[1] + "\n");
		// This changes user.home for the whole JVM and every later test in it.
		System.setProperty("user.home", home.toString());
	}

	public void close()
	{
		sshd.destroy();
	}
}

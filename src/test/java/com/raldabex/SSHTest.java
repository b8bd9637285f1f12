/*
 * Starts three SSH I/O servers against local OpenSSH daemons: one with good credentials, one with
 * a wrong password, and one on a daemon whose host key was never trusted. Through the good server
 * it runs a command and copies files both ways with the exec, put and get data points. Each of
 * these must end holding the exit code or the byte count. The other two servers must end in logged
 * failures.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SSHTest
{
	@Test
	void sshServerRunsCommandsAndCopiesFilesEachWay() throws Exception
	{
		try (SshPeer peer = new SshPeer(); SshPeer stranger = new SshPeer())
		{
			peer.trust();
			Path remote = Files.createTempDirectory("remote");
			Files.setPosixFilePermissions(remote, java.nio.file.attribute.PosixFilePermissions.fromString("rwxrwxrwx"));
			Files.writeString(Path.of("local.txt"), "local data");
			Licensed.configure("ioServers = s, bad, stranger\nioServersType.s = ssh\nioServersIP.s = 127.0.0.1\nioServersPort.s = " + peer.port
					+ "\nioServersAuth.s.User = tester\nioServersAuth.s.Password = secret\n"
					+ "ioServersType.bad = ssh\nioServersIP.bad = 127.0.0.1\nioServersPort.bad = " + peer.port
					+ "\nioServersAuth.bad.User = tester\nioServersAuth.bad.Password = wrong\nioServersOptions.bad = persistentconnection=true\n"
					+ "ioServersType.stranger = ssh\nioServersIP.stranger = 127.0.0.1\nioServersPort.stranger = " + stranger.port
					+ "\nioServersAuth.stranger.User = tester\nioServersAuth.stranger.Password = secret\n");
			Licensed.startIO("s");
			Licensed.startIO("bad");
			Licensed.startIO("stranger");
			Licensed.until(() -> SystemState.ioServersInitializedGet(0), 10);
			SystemState.ioSet("s.exec", "echo hello");
			// exec is expected to end holding the exit code, and out to hold the command's
			// standard output.
			assertEquals("0", Licensed.await("s.exec", "0", 20));
			assertEquals("hello", SystemState.ioGet("s.out"));

			SystemState.ioSet("s.put", "local.txt " + remote + "/copy.txt");
			// put and get end holding the number of bytes copied: "local data" is 10 bytes and
			// "remote!" is 7.
			assertEquals("10", Licensed.await("s.put", "10", 20));
			assertEquals("local data", Files.readString(remote.resolve("copy.txt")));
			Files.writeString(remote.resolve("back.txt"), "remote!");
			SystemState.ioSet("s.get", remote + "/back.txt back.txt");
			assertEquals("7", Licensed.await("s.get", "7", 20));
			assertEquals("remote!", Files.readString(Path.of("back.txt")));

			// a plain file name puts into the remote home folder; a local name in a sibling of the working folder is refused
			SystemState.ioSet("s.put", "local.txt copy.txt");
			SystemState.ioSet("s.exec", "cat copy.txt; rm copy.txt");
			assertEquals("local data", Licensed.await("s.out", "local data", 20));
			// The sibling's path starts with the working folder's path as plain text, as
			// /w-sibling does after /w, yet it lies outside that folder.
			Path sibling = Files.createDirectories(Path.of(Path.of("").toAbsolutePath() + "-sibling"));
			// Removes any file left by an earlier run, so the check below sees only this request's
			// effect.
			Files.deleteIfExists(sibling.resolve("back.txt"));
			SystemState.ioSet("s.get", remote + "/back.txt " + sibling + "/back.txt");
			assertEquals("error", Licensed.await("s.get", "error", 20));
			assertFalse(Files.exists(sibling.resolve("back.txt")));

			assertTrue(Licensed.awaitLog("SSH password authentication failed [bad]", 20));
			// a host whose key is not in known_hosts is refused
			assertTrue(Licensed.awaitLog("connection exception [stranger]", 20));
			assertNotEquals("online", SystemState.ioGet("stranger.connection"));
		}
	}
}

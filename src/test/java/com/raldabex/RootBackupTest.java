/*
 * Runs the timer server with a root backup due in the current minute and checks every configured
 * destination. The local zip must hold raldabex.ini but no logs, backups or .tmp entries, the
 * unwritable /proc path must be logged as a failure, and the scp copy must match the local file in
 * size. The log must then show that the backup started only once.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

class RootBackupTest
{
	@Test
	void timerZipsTheTreeOnceAtTheMinuteAndCopiesItToEachDestination() throws Exception
	{
		try (SshPeer peer = new SshPeer())
		{
			peer.trust();
			Path remote = Files.createTempDirectory("rb");
			Files.setPosixFilePermissions(remote, PosixFilePermissions.fromString("rwxrwxrwx"));
			Calendar at = Calendar.getInstance();
			// Near the end of a minute the scheduled minute could pass before the timer runs, so
			// the test waits into the next one: at second 50 it sleeps 11 s and lands at second 1.
			if (at.get(Calendar.SECOND) > 45)
			{
				Thread.sleep((61 - at.get(Calendar.SECOND)) * 1000L);
				at = Calendar.getInstance();
			}
			Files.createDirectories(Path.of("backups"));
			// Puts a file under backups so that the exclusion of ./backups has something to keep
			// out.
			Files.writeString(Path.of("backups/old.zip"), "old");
			Files.createDirectories(Path.of(".tmp"));
			Licensed.configure("RootBackupDay = *\nRootBackupHour = *\nRootBackupMinute = " + at.get(Calendar.MINUTE)
					+ "\nRootBackupDestinations = backups/rb-%date.zip, /proc/no/such.zip, scp:tester:secret@127.0.0.1:" + peer.port + ":" + remote + "/rb-%hour.zip"
					+ "\nRootBackupExclude = ./logs,./backups\n");
			RaldabexTimerServer timer = new RaldabexTimerServer();
			timer.setDaemon(true);
			timer.start();
			assertTrue(Licensed.awaitLog("Root backup completed", 30));
			File local = new File("backups/rb-" + new SimpleDateFormat("yyyyMMddHHmm").format(at.getTime()) + ".zip");
			try (ZipFile zip = new ZipFile(local))
			{
				List<String> names = Collections.list(zip.entries()).stream().map(e -> e.getName()).toList();
				assertTrue(names.contains("raldabex.ini"), names.toString());
				assertFalse(names.stream().anyMatch(n -> n.startsWith("logs/") || n.startsWith("backups/") || n.startsWith(".tmp/")), names.toString());
			}
			assertTrue(Licensed.messages().contains("rootBackup - failed to create backup file: /proc/no/such.zip"));
			// %hour is expected as the two-digit hour, and an equal size shows the scp upload
			// carried the whole zip.
			assertEquals(local.length(), Files.size(remote.resolve("rb-" + new SimpleDateFormat("HH").format(at.getTime()) + ".zip")));
			assertFalse(new File(".tmp/rootbackup.zip").exists());
			Thread.sleep(3000);
			// Splitting on the phrase gives two parts when it occurs once, so the three seconds
			// after completion must bring no second run.
			assertEquals(2, Licensed.messages().split("Root backup started").length);
		}
	}
}

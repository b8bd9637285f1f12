/*
 * Unit tests of core helpers: configuration keys that ignore case, the next sunrise and sunset
 * with their offsets (also at a polar latitude), persistent variables reloaded after the in-memory
 * map is cleared, and reloading of access.ini when it appears, disappears or cannot be read. The
 * tests set static fields of Configuration and write files in the working directory, so they
 * change global state that later tests see.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CoreTest
{
	@Test
	void configurationKeysAreCaseInsensitiveAndValuesKeepTheirCase() throws Exception
	{
		Properties p = new PropertiesLowerCase();
		// Keys are stored in a form that any case finds later, while values keep their own case;
		// the default argument is used only when the key is absent.
		p.load(new java.io.StringReader("HTTPServerPort = 8080\nServerName = MyHost\n"));
		assertEquals("8080", p.getProperty("httpserverport"));
		assertEquals("MyHost", p.getProperty("SERVERNAME", "x"));
		assertNull(p.getProperty("missing", null));
	}

	@Test
	void sunriseAndSunsetAreTheNextOnesAfterNowWithTheirOffsets()
	{
		Configuration.Latitude = 45.46;
		Configuration.Longitude = 9.19;
		long noon = ZonedDateTime.parse("2026-06-21T12:00:00Z").toInstant().toEpochMilli();
		// The offset flag is false here, so these are the raw crossings; the 5-minute tolerance
		// below allows for rounding in the calculation.
		long sunset = util.getNextSunset(noon, false), sunrise = util.getNextSunrise(noon, false);
		assertEquals(ZonedDateTime.parse("2026-06-21T19:15:00Z").toInstant().toEpochMilli(), sunset, 5 * 60000);
		assertEquals(ZonedDateTime.parse("2026-06-22T03:35:00Z").toInstant().toEpochMilli(), sunrise, 5 * 60000);
		// One second before a sunrise, the next sunrise is that same one. One second after it, the
		// next is more than 86,000,000 ms (about 23.9 h) later, so the search looks strictly after
		// the given time.
		assertEquals(sunrise, util.getNextSunrise(sunrise - 1000, false), 2000);
		assertTrue(util.getNextSunrise(sunrise + 1000, false) > sunrise + 86000000L);
		Configuration.SunsetOffsetMinutes = 30;
		// With the flag true, the sunset moves by SunsetOffsetMinutes: 30 minutes adds exactly
		// 1,800,000 ms to the raw value.
		assertEquals(sunset + 30 * 60000, util.getNextSunset(noon, true));
		assertEquals(68, new SunPosition(45.46, 9.19, ZonedDateTime.parse("2026-06-21T11:24:00Z").toInstant().toEpochMilli()).getElevation(), 1);

		// where the sun does not cross the horizon, main() finds daylight from whether it is up: the crossing ending it comes first
		Configuration.Latitude = 78.2;
		Configuration.SunriseOffsetMinutes = 45;
		// polarDay is 182 days earlier, about half a year, so the same latitude has continuous
		// daylight instead of continuous night.
		long polarNight = ZonedDateTime.parse("2026-12-21T12:00:00Z").toInstant().toEpochMilli(), polarDay = polarNight - 182 * 86400000L;
		assertTrue(util.getNextSunrise(polarNight, true) < util.getNextSunset(polarNight, true));
		assertTrue(util.getNextSunrise(polarDay, true) > util.getNextSunset(polarDay, true));
	}

	@Test
	void persistentVariablesSurviveARestartAndOthersDoNot() throws Exception
	{
		// Removing the file first means only this test's values can be read back.
		Files.deleteIfExists(SystemState.VARS_FILE.toPath());
		SystemState.varSet("counter!", "7");
		SystemState.varSet("temporary", "1");
		// Clearing the map and then syncing reloads from VARS_FILE. The name ending in "!" comes
		// back and the other name does not.
		SystemState.vars.clear();
		SystemState.varSyncPersistent();
		assertEquals("7", SystemState.varGet("counter!"));
		assertNull(SystemState.varGet("temporary"));
		long t = SystemState.currentTimeUnique();
		assertTrue(SystemState.currentTimeUnique() > t);
	}

	@Test
	void accessFileIsReloadedWhenItChanges() throws Exception
	{
		Path access = Path.of("access.ini");
		Files.deleteIfExists(access);
		assertTrue(Access.initialize());
		// A check reports 1 when the file appears or disappears and 0 when nothing changed, so the
		// same unchanged file is not loaded twice.
		assertEquals(0, Access.accessFileCheckLoad());
		Files.writeString(access, "admin = secret\n");
		assertEquals(1, Access.accessFileCheckLoad());
		assertEquals("secret", Access.access.getProperty("ADMIN"));
		assertEquals(0, Access.accessFileCheckLoad());
		Files.delete(access);
		assertEquals(1, Access.accessFileCheckLoad());
		assertTrue(Access.access.isEmpty());
		new File("acl.ini").delete();
		assertEquals(0, acl.aclFileCheckLoad());

		// A directory with the file's name makes reading fail, so initialize returns false and
		// logs the error.
		Files.createDirectory(access);
		Licensed.configure("");
		assertFalse(Access.initialize());
		assertTrue(Licensed.messages().contains("RALDABEX error reading access.ini file"));
		Files.delete(access);
	}
}

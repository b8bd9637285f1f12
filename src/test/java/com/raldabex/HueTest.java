/*
 * Tests the bridge driver against FakeHueBridge, which the hue.bridge system property points to.
 * In the first test the driver waits unauthenticated until linkPressed lets it obtain a user. The
 * test then checks the light variables it publishes and, in order, the PUT bodies its ioSet
 * commands produce, using awaitPut to count them. The second test starts two drivers with
 * different mac options and expects only the one whose mac matches, in any letter case, to come
 * online.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HueTest
{
	// waits for a PUT to the light; returns its JSON
	static JSONObject awaitPut(FakeHueBridge bridge, int count) throws Exception
	{
		// After waiting up to 5 s, the assertion requires exactly count PUTs, so an unexpected
		// extra PUT also fails the test.
		Licensed.until(() -> bridge.puts.size() >= count, 5);
		assertEquals(count, bridge.puts.size(), bridge.puts.toString());
		String put = bridge.puts.get(count - 1);
		// Each entry is "<id> <json>", so the text after the first space is the body.
		return new JSONObject(put.substring(put.indexOf(' ') + 1));
	}

	@Test
	void bridgeIsLinkedAndLightsAreReadAndCommanded() throws Exception
	{
		FakeHueBridge bridge = new FakeHueBridge();
		System.setProperty("hue.bridge", bridge.address);
		Licensed.configure("ioServers = hue1\nioServersType.hue1 = hue\nioServersOptions.hue1 = pollinterval=1,master=true\n");
		Licensed.startIO("hue1");
		// Before the link press the driver reports authentication "1", and it comes online only
		// after the POST succeeds.
		assertEquals("1", Licensed.await("hue1.authentication", "1", 10));
		bridge.linkPressed = true;
		assertEquals("online", Licensed.await("hue1.connection", "online", 10));
		assertTrue(Licensed.messages().contains("Connected to bridge [hue1]"));
		assertEquals("0", SystemState.ioGet("hue1.light.1.on"));
		assertEquals("254", SystemState.ioGet("hue1.light.2.brightness"));
		assertEquals("0;0;0", SystemState.ioGet("hue1.light.1.rgb"));
		// Light 1 is off, so its dimmer reads off; light 3's bri of 127 reads as 50%.
		assertEquals("off", SystemState.ioGet("hue1.light.1.dimmer"));
		assertEquals("1", SystemState.ioGet("hue1.light.2.reachable"));
		assertEquals("50%", SystemState.ioGet("hue1.light.3.dimmer"));

		SystemState.ioSet("hue1.light.1.dimmer", "50%");
		// Setting 50% on light 1 turns it on with bri 129, and the dimmer then reads 50% back from
		// the updated state.
		assertTrue(new JSONObject("{\"on\":true,\"bri\":129}").similar(awaitPut(bridge, 1)));
		assertEquals("50%", Licensed.await("hue1.light.1.dimmer", "50%", 5));
		SystemState.ioSet("hue1.light.2.rgb", "255;0;0");
		JSONObject rgb = awaitPut(bridge, 2);
		// Pure red maps to hue 0 at full saturation 254.
		assertEquals(254, rgb.getInt("sat"));
		assertEquals(0, rgb.getInt("hue"));
		assertEquals("255;0;0", Licensed.await("hue1.light.2.rgb", "255;0;0", 5));
		SystemState.ioSet("hue1.light.1.blink", "single");
		assertEquals("select", awaitPut(bridge, 3).getString("alert"));
		SystemState.ioSet("hue1.light.1.colorloop", "1");
		assertEquals("colorloop", awaitPut(bridge, 4).getString("effect"));
		SystemState.ioSet("hue1.light.9.on", "1");
		// Light 9 does not exist, so the driver logs the bridge's type-3 error with its
		// description.
		assertTrue(Licensed.awaitLog("Error executing command: 3 - resource, /lights/9, not available", 5));

		// master: a light changed at the bridge is put back to the saved state
		bridge.lights.getJSONObject("2").getJSONObject("state").put("on", false);
		// As master, the driver notices the change made at the bridge on its next poll and PUTs
		// on=true back to light 2.
		assertTrue(awaitPut(bridge, 5).getBoolean("on"));
		assertEquals("2", bridge.puts.get(4).substring(0, 1));
	}

	@Test
	void aBridgeGoesToTheDriverOfItsMac() throws Exception
	{
		FakeHueBridge bridge = new FakeHueBridge();
		bridge.linkPressed = true;
		System.setProperty("hue.bridge", bridge.address);
		Licensed.configure("ioServers = other, mine\nioServersType.other = hue\nioServersOptions.other = mac=00:17:88:00:00:01\n"
				+ "ioServersType.mine = hue\nioServersOptions.mine = mac=00:17:88:AA:BB:CC\n");
		Licensed.startIO("other");
		// The driver with the other mac gets a 1-second head start, to show it leaves alone a
		// bridge whose mac differs.
		Thread.sleep(1000);
		Licensed.startIO("mine");
		assertEquals("online", Licensed.await("mine.connection", "online", 10));
		assertNotEquals("online", SystemState.ioGet("other.connection"));
	}
}

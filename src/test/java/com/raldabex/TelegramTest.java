/*
 * Drives two telegram I/O servers against a fake Bot API. tg answers anyone, while tp accepts only
 * users who send its password and keeps them in telegram-tp.ini. The test covers incoming messages
 * becoming data points, replies with keyboards and HTML, and disabling, enabling and broadcasting
 * to users. It also covers a blocked user, edits to the users file, a non-message update and a
 * user id above 32 bits.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TelegramTest
{
	// waits until the Bot API has had count calls of method
	static void awaitCalls(FakeBotApi api, String method, int count) throws Exception
	{
		// Waits up to 5 s for the count, then asserts equality so that surplus calls fail too.
		Licensed.until(() -> api.calls(method).size() >= count, 5);
		assertEquals(count, api.calls(method).size());
	}

	@Test
	void botReceivesMessagesSendsRepliesAndKeepsItsUsers() throws Exception
	{
		FakeBotApi api = new FakeBotApi();
		// Directs the driver's Bot API calls to the fake's URL.
		System.setProperty("telegram.api", api.url);
		// Starts tp with no users file, so no one is authorized yet.
		Files.deleteIfExists(Path.of("telegram-tp.ini"));
		Licensed.configure("ioServers = tg, tp\nioServersType.tg = telegram\nioServersOptions.tg = token=123:ABC\n"
				+ "ioServersType.tp = telegram\nioServersOptions.tp = token=456:DEF,password=pw\n");
		Licensed.startIO("tg");
		assertEquals("online", Licensed.await("tg.connection", "online", 10));
		assertEquals("raldabex_bot", SystemState.ioGet("tg.bot"));
		Licensed.until(() -> api.calls("getUpdates").size() > 0, 5);
		assertEquals("[\"message\"]", api.calls("getUpdates").get(0).get("allowed_updates"));
		api.message("123:ABC", 12345, "hello");
		assertEquals("hello", Licensed.await("tg.message.12345", "hello", 10));
		assertEquals("hello", new JSONObject(SystemState.ioGet("tg.message.json")).getString("text"));

		// The trailing brackets become the reply keyboard, one inner list per row, and only "Hi"
		// is sent as text.
		SystemState.ioSet("tg.message.12345", "Hi [[a,b],[c]]");
		awaitCalls(api, "sendMessage", 1);
		assertEquals("12345", api.calls("sendMessage").get(0).get("chat_id"));
		assertEquals("Hi", api.calls("sendMessage").get(0).get("text"));
		assertEquals("[[\"a\",\"b\"],[\"c\"]]", new JSONObject(api.calls("sendMessage").get(0).get("reply_markup")).getJSONArray("keyboard").toString());
		SystemState.ioSet("tg.message.html.12345", "<b>bold</b>");
		awaitCalls(api, "sendMessage", 2);
		assertEquals("html", api.calls("sendMessage").get(1).get("parse_mode"));

		Licensed.startIO("tp");
		assertEquals("online", Licensed.await("tp.connection", "online", 10));
		// "not yet" comes before the password and must not reach a data point; "pw" then
		// authorizes 777 and 888.
		api.message("456:DEF", 777, "not yet");
		api.message("456:DEF", 777, "pw");
		api.message("456:DEF", 888, "pw");
		Licensed.until(() -> Files.exists(Path.of("telegram-tp.ini")) && Files.readString(Path.of("telegram-tp.ini")).contains("888"), 5);
		assertNull(SystemState.ioGet("tp.message.777"));
		api.message("456:DEF", 777, "now");
		assertEquals("now", Licensed.await("tp.message.777", "now", 10));
		SystemState.ioSet("tp.disable", "888");
		Licensed.until(() -> Files.readString(Path.of("telegram-tp.ini")).contains("-888"), 5);
		assertTrue(Files.readString(Path.of("telegram-tp.ini")).contains("-888="));
		// With 888 disabled, the broadcast is the third sendMessage and goes to 777 alone. After
		// enabling, the next broadcast adds two calls, five in all.
		SystemState.ioSet("tp.message.all", "to all");
		awaitCalls(api, "sendMessage", 3);
		assertEquals("777", api.calls("sendMessage").get(2).get("chat_id"));
		SystemState.ioSet("tp.enable", "888");
		SystemState.ioSet("tp.message.all", "again");
		awaitCalls(api, "sendMessage", 5);
		// a refused message is logged and the others are still sent
		api.blocked.add("777");
		SystemState.ioSet("tp.message.all", "third");
		// Two more attempts make seven, even though the one to 777 is refused.
		awaitCalls(api, "sendMessage", 7);
		assertTrue(api.calls("sendMessage").stream().anyMatch(c -> "888".equals(c.get("chat_id")) && "third".equals(c.get("text"))));
		assertTrue(Licensed.awaitLog("tp: Message to user id 777 not sent: java.lang.Exception: Forbidden: bot was blocked by the user", 5));
		// a user taken out of the users file is no longer authorized
		Files.writeString(Path.of("telegram-tp.ini"), "888=User888\n");
		// Moves the file time ahead so the rewrite is seen as newer than the last read.
		Path.of("telegram-tp.ini").toFile().setLastModified(System.currentTimeMillis() + 5000);
		api.message("456:DEF", 777, "after");
		api.message("456:DEF", 888, "ok");
		assertEquals("ok", Licensed.await("tp.message.888", "ok", 10));
		// "after" from 777, no longer listed, must leave its data point at the earlier value.
		assertEquals("now", SystemState.ioGet("tp.message.777"));

		// an update that is not a message is passed over; a user id past 32 bits is read and answered
		api.update("123:ABC", "edited_message", 12345, "edited");
		api.message("123:ABC", 5000000000L, "big");
		assertEquals("big", Licensed.await("tg.message.5000000000", "big", 10));
		SystemState.ioSet("tg.message.5000000000", "reply");
		awaitCalls(api, "sendMessage", 8);
		assertEquals("5000000000", api.calls("sendMessage").get(7).get("chat_id"));
	}
}

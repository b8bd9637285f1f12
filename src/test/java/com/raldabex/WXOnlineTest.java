/*
 * Tests the wxonline driver with canned provider answers from a local HTTP peer acting as proxy,
 * so requests meant for the public APIs are recorded with their full URLs. Wunderground JSON and
 * Yahoo XML must become location, date, condition, temperature, humidity, pressure, wind and
 * forecast data points, with unit conversions. A location written back must trigger a new request.
 * A status 500 at start must end the monitor thread with an initialization error.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WXOnlineTest
{
	static final String WUNDERGROUND = "{\"response\":{\"features\":{\"conditions\":1,\"forecast\":1}},"
			+ "\"current_observation\":{\"display_location\":{\"full\":\"Milano, Italy\"},\"observation_time_rfc822\":\"Thu, 10 Dec 2026 10:00:00 +0000\","
			+ "\"weather\":\"Partly Cloudy\",\"temp_c\":5.2,\"temp_f\":41.4,\"relative_humidity\":\"80%\"},"
			+ "\"forecast\":{\"simpleforecast\":{\"forecastday\":[" + day("Thu", "Rain", 2, 8) + "," + day("Fri", "Clear", 1, 9) + "," + day("Sat", "Snow", -1, 3) + "]}}}";

	/**
	 * Builds one forecast day. Fahrenheit uses integer arithmetic, so -1 °C gives -9/5 = -1, plus
	 * 32 = 31.
	 */
	static String day(String weekday, String conditions, int low, int high)
	{
		return "{\"conditions\":\"" + conditions + "\",\"low\":{\"celsius\":\"" + low + "\",\"fahrenheit\":\"" + (low * 9 / 5 + 32) + "\"},\"high\":{\"celsius\":\""
				+ high + "\",\"fahrenheit\":\"" + (high * 9 / 5 + 32) + "\"},\"date\":{\"weekday_short\":\"" + weekday + "\"}}";
	}

	static final String YAHOO = "<query><results><channel><yweather:location city=\"Milano\" region=\"MI\" country=\"Italy\"/>"
			+ "<yweather:units temperature=\"F\" speed=\"mph\"/><yweather:wind chill=\"40\" direction=\"270\" speed=\"10\"/>"
			+ "<yweather:atmosphere humidity=\"75\" pressure=\"1015.0\"/><item><pubDate>Thu, 10 Dec 2026 09:00 AM CET</pubDate>"
			+ "<yweather:condition code=\"32\" date=\"x\" temp=\"41\" text=\"Sunny\"/>"
			+ "<yweather:forecast code=\"12\" date=\"x\" day=\"Thu\" high=\"46\" low=\"35\" text=\"Rain\"/>"
			+ "<yweather:forecast code=\"4\" date=\"x\" day=\"Fri\" high=\"50\" low=\"32\" text=\"Storms\"/></item></channel></results></query>";

	@Test
	void wundergroundConditionsAndForecastBecomeDataPoints() throws Exception
	{
		HttpPeer peer = new HttpPeer().asProxy();
		peer.body = WUNDERGROUND;
		Licensed.configure("ioServers = wx\nioServersType.wx = wxonline\nioServersOptions.wx = provider=wunderground,key=k,location=milano,pollinterval=1\n");
		Licensed.startIO("wx");
		assertEquals("online", Licensed.await("wx.connection", "online", 20));
		assertEquals("GET http://api.wunderground.com/api/k/conditions/forecast/q/milano.json", peer.requests.get(0));
		assertEquals("Milano, Italy", SystemState.ioGet("wx.location"));
		assertEquals("2026/12/10 10:00:00", SystemState.ioGet("wx.date"));
		// Text conditions are expected in lower case with underscores for spaces, and 5.2 °C is
		// shown as 5.
		assertEquals("partly_cloudy", SystemState.ioGet("wx.condition"));
		assertEquals("5", SystemState.ioGet("wx.temp.c"));
		assertEquals("41", SystemState.ioGet("wx.temp.f"));
		assertEquals("80", SystemState.ioGet("wx.humidity"));
		// Forecast indexes start at 1, so the third day, Sat, becomes sat.
		assertEquals("sat", SystemState.ioGet("wx.forecast.day.3"));
		assertEquals("rain", SystemState.ioGet("wx.forecast.condition.1"));
		assertEquals("2", SystemState.ioGet("wx.forecast.temp.low.c.1"));
		assertEquals("3", SystemState.ioGet("wx.forecast.temp.high.c.3"));

		SystemState.ioSet("wx.location", "roma");
		// Writing the location must make a second request, for roma.
		Licensed.until(() -> peer.requests.size() >= 2, 5);
		assertEquals("GET http://api.wunderground.com/api/k/conditions/forecast/q/roma.json", peer.requests.get(1));
	}

	@Test
	void yahooAnswerOverHttpsBecomesDataPointsAndUIValues() throws Exception
	{
		HttpPeer peer = new HttpPeer().asProxy();
		peer.body = YAHOO;
		// With no provider option, the request below is expected to go to Yahoo; gui=true adds the
		// UI values checked at the end.
		Licensed.configure("ioServers = y\nioServersType.y = wxonline\nioServersOptions.y = location=718345,gui=true\n");
		Licensed.startIO("y");
		assertEquals("online", Licensed.await("y.connection", "online", 20));
		assertTrue(peer.requests.get(0).startsWith("GET https://query.yahooapis.com/v1/public/yql?q=") && peer.requests.get(0).contains("718345"));
		assertEquals("Milano, MI, Italy", SystemState.ioGet("y.location"));
		// The answer is in Fahrenheit and mph: (41 - 32) × 5/9 = 5 °C, 1015.0 / 33.86 ≈ 29.97 for
		// pressure, and 10 mph ≈ 16 km/h.
		assertEquals("5", SystemState.ioGet("y.temp.c"));
		assertEquals("41", SystemState.ioGet("y.temp.f"));
		assertEquals("29.97", SystemState.ioGet("y.pressure"));
		assertEquals("16", SystemState.ioGet("y.wind.speed"));
		assertEquals("270", SystemState.ioGet("y.wind.dir"));
		// Sunny is expected to set condition.clear to 1 and leave storm at 0, while the second
		// forecast, Storms, sets storm.2.
		assertEquals("1", SystemState.ioGet("y.condition.clear"));
		assertEquals("0", SystemState.ioGet("y.condition.storm"));
		assertEquals("1", SystemState.ioGet("y.forecast.condition.storm.2"));
		assertEquals("thu", SystemState.ioGet("y.forecast.day.1"));
		// UI texts carry the unit as an HTML entity and the humidity with a percent sign.
		assertEquals("5 &deg;C", SystemState.ui.get("y.temp.c text"));
		assertEquals("75%", SystemState.ui.get("y.humidity text"));
	}

	@Test
	void aServerErrorAtStartEndsTheMonitor() throws Exception
	{
		HttpPeer peer = new HttpPeer().asProxy();
		peer.code = 500;
		Licensed.configure("ioServers = e\nioServersType.e = wxonline\nioServersOptions.e = provider=wunderground,key=k\n");
		// startIO hands back the monitor thread, which must have ended within the 20 s join.
		ioMonitor monitor = Licensed.startIO("e");
		monitor.join(20000);
		assertFalse(monitor.isAlive());
		assertTrue(Licensed.messages().contains("ioMonitor - Initializzation error - polling error [e]"));
	}
}

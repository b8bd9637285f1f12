/*
 * Runs HTTPServer on a free port and sends the web UI's /x/ requests to it. These cover data point
 * writes, keypad presses, user commands and submits of the modbus utility, page events and ui
 * reads per session. It also expects 400 for incomplete requests and 403 when a URLKey is set.
 * Over HTTPS, the certificate served must match the configured ServerName. startHttp must run
 * before request, since it sets base.
 */
package com.raldabex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// the web UI's requests through HTTPServer, started as main() starts it
class WebTest
{
	/**
	 * The /x/ prefix of the server last started by startHttp, shared by request and get.
	 */
	static String base;

	static void startHttp(boolean ssl) throws Exception
	{
		int port = StartTest.freePort();
		HTTPServer server = new HTTPServer("www", port, ssl, 2);
		server.setDaemon(true);
		server.start();
		base = (ssl ? "https" : "http") + "://localhost:" + port + "/x/";
		// Waits until the port accepts a TCP connection, so requests do not race the server's
		// start.
		assertTrue(Licensed.until(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } }, 10));
	}

	// the answer's code and body; a POST when form is not null
	static String[] request(String path, String form) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
		if (form != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		int code = c.getResponseCode();
		// The body is read only on 200; for other codes it is null and only the code counts.
		return new String[] { Integer.toString(code), code == 200 ? new String(c.getInputStream().readAllBytes(), "UTF-8") : null };
	}

	static String get(String path) throws Exception
	{
		String[] answer = request(path, null);
		assertEquals("200", answer[0], path);
		return answer[1];
	}

	@Test
	void requestsReachTheDataPointsKeypadsUserCommandsSubmitsPageEventsAndUIValues() throws Exception
	{
		HttpPeer iono = new HttpPeer();
		iono.body = DriversTest.IONO_STATE;
		Licensed.configure("ioServers = d,i,mb\nioServersType.d = dummy\nioServersOptions.d = lights=1\nioServersType.i = iono\n"
				+ "ioServersOptions.i = host=127.0.0.1:" + iono.port + "\nioServersType.mb = modbustcp\nioServersIP.mb = 127.0.0.1\n");
		userCode.StartupEvent();
		Licensed.startIO("d");
		Licensed.startIO("i");
		startHttp(false);
		assertEquals("online", Licensed.await("d.connection", "online", 10));
		// A write answers with an empty body, and "on" is expected to store 1.
		assertEquals("", get("io?name=d.light.1&value=on"));
		assertEquals("1", Licensed.await("d.light.1", "1", 5));
		get("keypad?id=d.temp.command.x%20y");
		assertEquals("x y", Licensed.await("d.temp.command", "x y", 5));
		assertEquals("online", Licensed.await("i.connection", "online", 10));
		get("keypad?id=i.do2.1");
		// The keypad press on the iono server must reach that device as an HTTP set request.
		assertTrue(Licensed.until(() -> iono.requests.contains("GET /api/set?DO2=1"), 5), iono.requests.toString());

		// "add" starts a new row with rowid -1, and saving it with interval 0 must be rejected
		// with an error text.
		assertEquals("!", get("usercommand?name=__raldabex__modbusutil&param=add"));
		assertEquals("-1", new JSONObject(get("ui")).get("__raldabex__modbusutil.rowid value"));
		String fields = "__raldabex__modbusutil.rowid=-1&__raldabex__modbusutil.name=mb.1.100&__raldabex__modbusutil.value=readholdingregisters%3Aushort%3A1"
				+ "&__raldabex__modbusutil.description=&__raldabex__modbusutil.interval=0&__raldabex__modbusutil.variable=";
		assertEquals("!", request("usersubmit?name=__raldabex__modbusutil.save", fields)[1]);
		assertEquals("invalid interval", new JSONObject(get("ui")).get("__raldabex__modbusutil.error text"));
		assertEquals("", get("usercommand?name=nobody&param=x"));

		// values under a session or scope reach only that session, and win over those stored without one
		get("usercommand?name=__raldabex__modbusutil&param=add&session=s1");
		userBase.uiSet("s2", "__raldabex__modbusutil.rowid", "value", "2");
		// s1 started its own new row, so its error text is empty. s2 has no error of its own and
		// gets the one stored without a session.
		assertEquals("", new JSONObject(get("ui?session=s1")).get("__raldabex__modbusutil.error text"));
		assertEquals("invalid interval", new JSONObject(get("ui?session=s2")).get("__raldabex__modbusutil.error text"));
		assertEquals("2", new JSONObject(get("ui?session=s2")).get("__raldabex__modbusutil.rowid value"));
		get("pageevent?project=modbusutil&page=menu");
		assertTrue(new JSONObject(get("ui?session=__raldabex__modbusutil.scope")).has("__raldabex__modbusutil.list labels"));
		// a request that the schedule file cannot take is reported, not taken as saved
		java.nio.file.Path ini = java.nio.file.Path.of("modbus-scheduler.ini");
		java.nio.file.Files.deleteIfExists(ini);
		// A directory in place of the schedule file makes the save fail. It is removed in finally
		// so later runs can write the file.
		java.nio.file.Files.createDirectory(ini);
		try
		{
			request("usersubmit?name=__raldabex__modbusutil.save", fields.replace("interval=0", "interval=1"));
			assertEquals("error", new JSONObject(get("ui")).get("__raldabex__modbusutil.error text"));
		}
		finally
		{
			java.nio.file.Files.delete(ini);
		}

		// Each path lacks a parameter its handler needs and must answer 400.
		for (String path : new String[] { "io?name=d.light.1", "keypad", "usercommand?name=x", "pageevent?project=p" })
		{
			assertEquals("400", request(path, null)[0], path);
		}

		// with a URLKey set, a request must carry it
		Licensed.configure("URLKey = k1\nioServers = d\nioServersType.d = dummy\n");
		assertEquals("403", request("io?name=d.light.1&value=off", null)[0]);
		assertEquals("403", request("ui?urlkey=k2", null)[0]);
		assertEquals("", get("io?name=d.light.1&value=off&urlkey=k1"));
	}

	@Test
	void httpsServesTheCertificateOfTheCurrentServerName() throws Exception
	{
		// Starts from no keystore and creates certificates for two names, so the server must pick
		// the one matching ServerName despite its mixed case.
		X509Certificates.KEYSTORE.delete();
		X509Certificates.generateSelfSignedCert("Home.Example");
		X509Certificates.generateSelfSignedCert("other.example");
		Licensed.configure("ServerName = Home.Example\n");
		startHttp(true);
		HttpsURLConnection https = (HttpsURLConnection)new URL(base + "ui").openConnection();
		https.setSSLSocketFactory(HttpPeer.trustAll().getSocketFactory());
		// The certificate is self-signed and not named for localhost, so trust and host checks are
		// both relaxed to reach the CN check.
		https.setHostnameVerifier((host, session) -> true);
		assertEquals(200, https.getResponseCode());
		assertEquals("CN=Home.Example", ((X509Certificate)https.getServerCertificates()[0]).getSubjectX500Principal().getName());
	}
}

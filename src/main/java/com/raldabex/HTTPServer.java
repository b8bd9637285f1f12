/*
 * Serves the web UI over HTTP or HTTPS using the JDK's built-in server and a fixed pool of
 * threads. Each request goes to handle(), which chooses by path: the log as JSON, a camera's
 * latest frame, a redirect for "/", UI calls under /x/, or otherwise a static file under root.
 * route() hands the UI calls to SystemState, drivers, plugins or user code. reply() writes the
 * status, type and body, and handle() closes the exchange afterwards.
 */
package com.raldabex;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HTTPServer extends Thread
{
	private String root;
	private int port;
	private boolean ssl;
	private int threads;

	public HTTPServer(String root, int port, boolean ssl, int threads)
	{
		this.root = root;
		this.port = port;
		this.ssl = ssl;
		// A count of zero or below still gives one worker thread.
		this.threads = threads > 0 ? threads : 1;
	}

	public void run()
	{
		HttpServer server = null;
		try
		{
			if (ssl)
			{
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// the key of the current server name only
				KeyStore ks = X509Certificates.load();
				// Deleting every other entry from the loaded key store leaves only one key for the
				// key manager. Aliases are compared with the server name in lower case.
				for (String alias : Collections.list(ks.aliases()))
				{
					if (!alias.equals(Configuration.publicServerName.toLowerCase())) ks.deleteEntry(alias);
				}
				kmf.init(ks, X509Certificates.PASSWORD);
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(kmf.getKeyManagers(), null, null);
				HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sc));
				server = https;
			}
			else
			{
				server = HttpServer.create(new InetSocketAddress(port), 50);
			}
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newFixedThreadPool(threads));
			server.start();
			raldabex.messageLog("HTTP" + (ssl ? "S" : "") + " Server listening on port " + port);
			// The server runs on its executor's threads, so this thread only sleeps. The loop ends
			// only through an exception, and the server is then stopped.
			for (;;)
			{
				Thread.sleep(60000);
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("HTTP" + (ssl ? "S" : "") + " Server on port " + port + " stopped because of: " + e);
		}
		if (server != null)
		{
			server.stop(0);
		}
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			String uri = ex.getRequestURI().toString();
			String path = ex.getRequestURI().getPath();
			raldabex.webLog(ex.getRemoteAddress().getAddress().getHostAddress() + " " + ex.getRequestMethod() + ": " + uri);
			if (path.equals("/x/getlog"))
			{
				int lines = 0;
				long timestamp = 0;
				String query = ex.getRequestURI().getQuery();
				// Example: /x/getlog?lines=50&timestamp=0 calls xLogJSONGet(50, 0). A missing
				// parameter stays 0. A non-numeric one throws, and the request is logged as an
				// error without a reply.
				for (String param : (query == null ? "" : query).split("&"))
				{
					if (param.startsWith("lines=")) lines = Integer.parseInt(param.substring(6));
					else if (param.startsWith("timestamp=")) timestamp = Long.parseLong(param.substring(10));
				}
				String json = raldabex.xLogJSONGet(lines, timestamp);
				reply(ex, json == null ? 500 : 200, "application/json", json == null ? new byte[0] : json.getBytes("UTF-8"));
			}
			else if (path.equals("/x/camera"))
			{
				// the latest frame of a camera: /x/camera?name=<camera>[&small=true]; a request is a view of it
				String query = ex.getRequestURI().getQuery();
				// The regex keeps the value after name=. When name= is absent the whole query
				// remains, and it matches only a camera named exactly like it.
				int i = Configuration.Cameras.indexOf(query == null ? "" : query.replaceAll(".*name=([^&]*).*", "$1"));
				boolean small = query != null && query.contains("small=true");
				byte[] frame = null;
				if (i >= 0)
				{
					// Recording the view time keeps SystemState.cameraSkip false for the next ten
					// seconds.
					SystemState.cameraViewTime[i] = System.currentTimeMillis();
					frame = small ? SystemState.thumbFrames[i] : SystemState.cameraFrames[i];
				}
				if (frame == null)
					reply(ex, 404, "text/plain", "404 Not Found".getBytes());
				else
					reply(ex, 200, small ? SystemState.thumbTypes[i] : SystemState.cameraTypes[i], frame);
			}
			else if (path.equals("/") && Configuration.HTTPRootRedirect != null && Configuration.HTTPRootRedirect.length() > 0)
			{
				ex.getResponseHeaders().set("Location", Configuration.HTTPRootRedirect);
				reply(ex, 302, null, new byte[0]);
			}
			else if (path.matches("/x/(io|keypad|usercommand|usersubmit|pageevent|ui)"))
			{
				HashMap<String,String> params = params(ex.getRequestURI().getRawQuery());
				// with a URLKey set (raldabex.ini, or access.ini) the web UI's requests must carry it as urlkey
				String answer;
				// MessageDigest.isEqual takes time that does not depend on where the bytes differ.
				// A missing urlkey parameter is compared as empty.
				if (Access.urlKey != null && !MessageDigest.isEqual(Access.urlKey.getBytes("UTF-8"), params.getOrDefault("urlkey", "").getBytes("UTF-8")))
					reply(ex, 403, "text/plain", "403 Forbidden".getBytes());
				else if ((answer = route(ex, path, params)) == null)
					reply(ex, 400, "text/plain", "400 Bad Request".getBytes());
				else
					reply(ex, 200, path.equals("/x/ui") ? "application/json" : "text/plain; charset=UTF-8", answer.getBytes("UTF-8"));
			}
			else
			{
				// Any path containing ".." gets a 404 without a file being read. Otherwise
				// RaldabexFile resolves the path under root, and its null result means not found.
				byte[] data = path.contains("..") ? null : new RaldabexFile(root, path).getBytes();
				if (data == null)
				{
					reply(ex, 404, "text/plain", "404 Not Found".getBytes());
				}
				else
				{
					// guessContentTypeFromName can return null; reply() then sends no Content-Type
					// header.
					reply(ex, 200, URLConnection.guessContentTypeFromName(path), data);
				}
			}
		}
		catch (Exception e)
		{
			raldabex.errorLog("HTTP Server request error: " + e);
		}
		ex.close();
	}

	// the URL-encoded parameters of a query or a form
	private static HashMap<String,String> params(String query) throws Exception
	{
		HashMap<String,String> params = new HashMap<String,String>();
		for (String param : (query == null ? "" : query).split("&"))
		{
			int eq = param.indexOf('=');
			// eq > 0 drops pieces with no '=' or with an empty name. For a repeated name, the last
			// value wins.
			if (eq > 0)
			{
				params.put(URLDecoder.decode(param.substring(0, eq), "UTF-8"), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	// hands a web UI request to its handler: its answer, or null when a required parameter is missing
	private static String route(HttpExchange ex, String path, HashMap<String,String> p) throws Exception
	{
		String session = p.get("session"), userid = p.get("userid"), name = p.get("name"), id = p.get("id");
		switch (path)
		{
			case "/x/io":
				// Each case returns null when a required parameter is missing, and handle()
				// answers that with 400.
				if (name == null || p.get("value") == null) return null;
				SystemState.ioSet(name, p.get("value"));
				return "";
			case "/x/keypad":
				if (id == null) return null;
				// The id has the form "server.element": for "alarm.zone1", the running driver
				// "alarm" receives "zone1". An id with no '.' looks up driver "". Like an id for a
				// server with no running driver, it then goes whole to PluginsWrapper.keypad.
				driverBase driver = DriversWrapper.drivers.get(id.substring(0, Math.max(id.indexOf('.'), 0)));
				String answer = (driver != null) ? driver.user(session, userid, id.substring(id.indexOf('.') + 1), null) : PluginsWrapper.keypad(id);
				return (answer == null) ? "" : answer;
			case "/x/usercommand":
				if (name == null || p.get("param") == null) return null;
				return userCode.userCommand(session, userid, name, p.get("param"));
			case "/x/usersubmit":
				if (name == null) return null;
				return userCode.userSubmit(session, userid, name, params(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
			case "/x/pageevent":
				if (p.get("project") == null || p.get("page") == null) return null;
				userCode.pageEvent(ex.getRemoteAddress().getAddress().getHostAddress(), session, userid, p.get("project"), p.get("page"));
				return "";
			default:
				// Only /x/ui reaches this case, because handle() admits just these six paths.
				return SystemState.uiGet(session);
		}
	}

	private static void reply(HttpExchange ex, int code, String contentType, byte[] data) throws Exception
	{
		if (contentType != null)
		{
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		// A length of -1 tells HttpExchange there is no body, so empty replies such as the 302
		// send no content.
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}

package com.raldabex;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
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
				kmf.init(X509Certificates.load(), X509Certificates.PASSWORD);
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
				int i = Configuration.Cameras.indexOf(query == null ? "" : query.replaceAll(".*name=([^&]*).*", "$1"));
				boolean small = query != null && query.contains("small=true");
				byte[] frame = null;
				if (i >= 0)
				{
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
			else
			{
				byte[] data = path.contains("..") ? null : new RaldabexFile(root, path).getBytes();
				if (data == null)
				{
					reply(ex, 404, "text/plain", "404 Not Found".getBytes());
				}
				else
				{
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

	private static void reply(HttpExchange ex, int code, String contentType, byte[] data) throws Exception
	{
		if (contentType != null)
		{
			ex.getResponseHeaders().set("Content-Type", contentType);
		}
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}

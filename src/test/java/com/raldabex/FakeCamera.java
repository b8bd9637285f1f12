/*
 * Answers HTTP requests as a camera. handle records each Authorization header and checks it as
 * Basic or Digest depending on the path. It replies with 401, a single JPEG, or a stream of 30
 * frames lasting about 3 s. jpeg draws a small image whose red level follows the frame number, so
 * consecutive frames differ. md5 and digestValid recompute the Digest response the client should
 * have sent.
 */
package com.raldabex;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// test helper: an IP camera on 127.0.0.1 with user "admin", password "pw": /snap.jpg (Basic login), /digest.jpg (Digest
// login, qop auth) and /stream.mjpg (an MJPEG multipart stream); each frame is a new JPEG, its number kept in frames
public class FakeCamera
{
	public final Vector<String> authorizations = new Vector<String>();
	/**
	 * It is volatile because handler threads increment it while the test reads it.
	 */
	public volatile int frames = 0;
	public final int port;

	public FakeCamera() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", this::handle);
		server.start();
		port = server.getAddress().getPort();
	}

	static byte[] jpeg(int n) throws Exception
	{
		BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		// The red level cycles with the frame number: frame 1 gives 40 and frame 7 gives 280 % 256
		// = 24.
		g.setColor(new Color(n * 40 % 256, 0, 0));
		g.fillRect(0, 0, 16, 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	static String md5(String s) throws Exception
	{
		// Signum 1 keeps the digest positive, and %032x pads leading zeros to 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}

	private boolean digestValid(String header) throws Exception
	{
		if (header == null || !header.startsWith("Digest ")) return false;
		HashMap<String,String> p = new HashMap<String,String>();
		// Splitting on commas assumes no quoted value contains a comma; quotes are then stripped
		// from every value.
		for (String part : header.substring(7).split(",\\s*"))
		{
			String[] kv = part.split("=", 2);
			p.put(kv[0].trim(), kv[1].replace("\"", ""));
		}
		String ha1 = md5("admin:cam:pw"), ha2 = md5("GET:" + p.get("uri"));
		// The expected response combines the realm and nonce this server issues with the client's
		// uri, nc and cnonce, using qop auth.
		return p.get("response").equals(md5(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2));
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// String.valueOf records a missing header as "null", so every request leaves one
			// entry.
			authorizations.add(String.valueOf(auth));
			String path = ex.getRequestURI().getPath();
			boolean ok = path.equals("/digest.jpg") ? digestValid(auth) : ("Basic " + util.encodeBase64String("admin:pw")).equals(auth);
			if (!ok)
			{
				if (path.equals("/digest.jpg")) ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"cam\", nonce=\"n0nce\", qop=\"auth\"");
				ex.sendResponseHeaders(401, -1);
			}
			else if (path.equals("/stream.mjpg"))
			{
				ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
				// Length 0 makes the response chunked and open-ended, so frames can be written as
				// they are made.
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				for (int i = 0; i < 30; i++)
				{
					byte[] data = jpeg(++frames);
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes());
					out.write(data);
					out.write("\r\n".getBytes());
					out.flush();
					// Sleeping 100 ms per frame over 30 frames makes the stream last about 3 s.
					Thread.sleep(100);
				}
			}
			else
			{
				byte[] data = jpeg(++frames);
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				ex.sendResponseHeaders(200, data.length);
				ex.getResponseBody().write(data);
			}
		}
		catch (Exception e)
		{
		}
		ex.close();
	}
}

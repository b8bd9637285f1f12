/*
 * Serves one HTTP request per connection on a local port. serve reads the request line and skips
 * the headers. For a CONNECT it confirms the tunnel, wraps the same socket in server-side TLS and
 * reads the real request from inside. The request line, with the full https URL restored, goes
 * into requests. The answer body comes from a route whose path start matches, or else from body,
 * and is sent with code. asProxy changes JVM-wide proxy and HTTPS defaults, which affects every
 * later connection in the JVM.
 */
package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// test helper: an HTTP server on 127.0.0.1 that also serves as the JVM's HTTP and HTTPS proxy (CONNECT, then TLS
// with the server's self-signed certificate), so that the code's own outside URLs reach it; answers code and body
public class HttpPeer
{
	public volatile int code = 200;
	public volatile String body = "";
	public final Vector<String> requests = new Vector<String>();		// request lines, as "GET <url>"
	public final java.util.Hashtable<String,String> routes = new java.util.Hashtable<String,String>();	// path start -> body
	public final int port;

	public HttpPeer() throws Exception
	{
		port = Peers.listen(this::serve);
	}

	// the JVM's proxies point here, and HTTPS trusts any certificate as main() sets it
	public HttpPeer asProxy() throws Exception
	{
		for (String scheme : new String[] { "http", "https" })
		{
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", Integer.toString(port));
		}
		// This is needed because the peer presents a self-signed certificate whose name does not
		// match the hosts the code asks for.
		HttpsURLConnection.setDefaultSSLSocketFactory(trustAll().getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		// The TLS side of serve loads its key from X509Certificates.load(), so a certificate must
		// exist before the first CONNECT.
		if (!X509Certificates.checkCert("localhost"))
		{
			X509Certificates.generateSelfSignedCert("localhost");
		}
		return this;
	}

	// a TLS context that trusts any certificate
	static SSLContext trustAll() throws Exception
	{
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, new TrustManager[] { new X509TrustManager()
		{
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			public void checkClientTrusted(X509Certificate[] certs, String authType) {}
			public void checkServerTrusted(X509Certificate[] certs, String authType) {}
		} }, null);
		return sc;
	}

	private void serve(Socket s) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		String line = in.readLine();
		// The headers end at the empty line. If the connection closes first, readLine returns null
		// and the request ends with an exception.
		while (in.readLine().length() > 0) {}
		if (line.startsWith("CONNECT "))
		{
			s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(X509Certificates.load(), X509Certificates.PASSWORD);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(kmf.getKeyManagers(), null, null);
			// autoClose is true, so closing the TLS socket also closes the underlying one.
			SSLSocket tls = (SSLSocket)sc.getSocketFactory().createSocket(s, null, s.getPort(), true);
			tls.setUseClientMode(false);
			String host = line.split(" ")[1];
			in = new BufferedReader(new InputStreamReader(tls.getInputStream(), "ISO-8859-1"));
			line = in.readLine();
			while (in.readLine().length() > 0) {}
			line = line.replaceFirst(" /", " https://" + host.replace(":443", "") + "/");
			s = tls;
		}
		// The protocol version is dropped, which leaves "GET <url>".
		requests.add(line.substring(0, line.lastIndexOf(' ')));
		String path = line.split(" ")[1].replaceFirst("^https?://[^/]*", "");
		String answer = body;
		// If several routes match, the one iterated last wins, and Hashtable iteration order is
		// unspecified.
		for (String route : routes.keySet())
		{
			if (path.startsWith(route)) answer = routes.get(route);
		}
		byte[] data = answer.getBytes("UTF-8");
		OutputStream out = s.getOutputStream();
		// Connection: close and the stream closed below end each exchange, so every request needs
		// a new connection.
		out.write(("HTTP/1.1 " + code + " X\r\nSet-Cookie: session=1\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes());
		out.write(data);
		out.close();
	}
}

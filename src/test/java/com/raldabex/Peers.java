package com.raldabex;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

// test helper: the threads of the test peers
public class Peers
{
	interface Body
	{
		void run() throws Exception;
	}

	interface Connection
	{
		void serve(Socket s) throws Exception;
	}

	// runs body in a daemon thread; its exception ends it
	static void thread(Body body)
	{
		Thread t = new Thread(() -> {
			// Any exception, including EOF when a peer hangs up, ends the thread silently.
			try { body.run(); } catch (Exception e) {}
		});
		// Daemon threads let the JVM exit while these endless loops still run.
		t.setDaemon(true);
		t.start();
	}

	// listens on a free port of 127.0.0.1 and serves each connection in a thread of its own; returns the port
	static int listen(Connection connection) throws Exception
	{
		return listen(connection, new AtomicInteger());
	}

	// the same, counting the connections open in open
	static int listen(Connection connection, AtomicInteger open) throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		thread(() -> {
			for (;;)
			{
				Socket s = server.accept();
				open.incrementAndGet();
				// The count drops in finally, so it also falls when serve throws.
				thread(() -> { try { connection.serve(s); } finally { open.decrementAndGet(); } });
			}
		});
		return server.getLocalPort();
	}
}

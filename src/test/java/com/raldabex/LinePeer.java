package com.raldabex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.function.Function;

// test helper: a line-based TCP peer on 127.0.0.1 (a music server's CLI, an IRTrans device); answers each line it gets
// with answer(line) when that is not null, and keeps the lines with the connection each came on
public class LinePeer
{
	public final Vector<String> lines = new Vector<String>();
	public final Vector<PrintWriter> connections = new Vector<PrintWriter>();
	public final Vector<PrintWriter> lineConnections = new Vector<PrintWriter>();
	public final int port;

	public LinePeer(Function<String,String> answer) throws Exception
	{
		port = Peers.listen(s -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Auto-flush sends each println at once.
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			// Connections are kept in the order they were accepted.
			connections.add(out);
			for (String line; (line = in.readLine()) != null;)
			{
				// Kept alongside lines under the same index, so
				// lineConnections.get(lines.indexOf(x)) is the connection x came on.
				lineConnections.add(out);
				lines.add(line);
				String reply = answer.apply(line);
				if (reply != null) out.println(reply);
			}
		});
	}
}

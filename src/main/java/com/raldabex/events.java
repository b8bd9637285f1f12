package com.raldabex;

// the project holds no EVENTS language: events are only logged
public class events
{
	public static int eventsExec(String event, int a, int b, String value)
	{
		if (Configuration.eventsLog)
		{
			raldabex.messageLog("EVENT " + event + " " + value);
		}
		return 0;
	}

	// nothing to load
	public static void eventsFileCheckLoad()
	{
	}
}

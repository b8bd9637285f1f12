/*
 * Static entry points for user code and plugins: each forwards to SystemState, Configuration or
 * the raldabex logs. The userCommand and userSubmit methods here are defaults that return a fixed
 * marker.
 */
package com.raldabex;

import java.util.HashMap;

// the static API that user code and plugins call
public class userBase
{
	public static void uiSet(String id, String attr, String value)
	{
		// A null session/scope is passed for this form.
		SystemState.uiSet(null, id, attr, value);
	}

	public static void uiSet(String sessionOrScope, String id, String attr, String value)
	{
		SystemState.uiSet(sessionOrScope, id, attr, value);
	}

	public static String varGet(String name)
	{
		return SystemState.varGet(name);
	}

	public static void varSet(String name, String value)
	{
		SystemState.varSet(name, value);
	}

	public static String ioGet(String name)
	{
		return SystemState.ioGet(name);
	}

	public static void schedulerRegister(String group, String name, int ms)
	{
		// Registration goes through Configuration, whose schedulerGroups table SchedulerServer
		// copies; ms is the interval in milliseconds.
		Configuration.schedulerRegister(group, name, ms);
	}

	public static void schedulerRemove(String group, String name)
	{
		Configuration.schedulerRemove(group, name);
	}

	public static void messageLog(String m)
	{
		raldabex.messageLog(m);
	}

	public static void errorLog(String m)
	{
		raldabex.errorLog(m);
	}

	// defaults: user code that does not define them answers "### userBase ###" (see Configuration.initialize)
	public static String userCommand(String session, String name)
	{
		// userCode.invoke looks only at methods a class declares itself, so it does not fall back
		// to these defaults.
		return "### userBase ###";
	}

	public static String userCommand(String session, String name, String param)
	{
		return "### userBase ###";
	}

	public static String userCommand(String session, String userid, String name, String param)
	{
		return "### userBase ###";
	}

	public static String userSubmit(String session, String userid, String name, HashMap<String,String> fields)
	{
		return "### userBase ###";
	}
}

/*
 * Maps an I/O server name to a handler object and forwards keypad ids to that handler's
 * keypad(String) through reflection.
 */
package com.raldabex;

import java.util.Hashtable;

// keypad handlers of the I/O servers
public class PluginsWrapper
{
	private static Hashtable<String,Object> keypadHandlers = new Hashtable<String,Object>();

	public static void register(String ioServerName, int type, Object handler)
	{
		// type is not kept; registering the same name again replaces its handler.
		keypadHandlers.put(ioServerName, handler);
	}

	// id is "<server>.<rest>": calls the server's handler keypad(rest)
	public static String keypad(String id)
	{
		int dot = id.indexOf('.');
		// Example: "kp.1.2" calls keypad("1.2") on the handler of "kp"; an id with no dot or a
		// leading dot gives null.
		Object handler = (dot > 0) ? keypadHandlers.get(id.substring(0, dot)) : null;
		if (handler == null)
		{
			return null;
		}
		try
		{
			// getMethod finds only a public keypad(String).
			return (String)handler.getClass().getMethod("keypad", String.class).invoke(handler, id.substring(dot + 1));
		}
		catch (Exception e)
		{
			raldabex.errorLog("PluginsWrapper - keypad error [" + id + "]: " + e);
			return null;
		}
	}
}

/*
 * register builds the list of callback classes: the user class first, then each plugin class that
 * extends userBase. Each event is then dispatched over this list by reflection. Plain events call
 * every class in list order, while userCommand and userSubmit stop at the first class that
 * answers. Callbacks must be static, as they are invoked with no instance.
 */
package com.raldabex;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.jar.JarFile;

// calls the user code class and the plugins (classes of packages plugins.<name> that extend userBase)
public class userCode
{
	/**
	 * The list order is the call order: user.class always comes first.
	 */
	static Vector<Class<?>> classes = new Vector<Class<?>>();

	public static void register()
	{
		// Calling register again rebuilds the list from scratch.
		classes.clear();
		classes.add(user.class);
		try
		{
			// The code location is either a classes directory or a jar, and both are scanned for
			// the same entry names.
			File location = new File(userCode.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Vector<String> names = new Vector<String>();
			if (location.isDirectory())
			{
				// Only files directly inside plugins/<name>/ are listed; the entries of a plugin
				// that is a plain file give null and are skipped.
				File[] plugins = new File(location, "plugins").listFiles();
				for (int i = 0; plugins != null && i < plugins.length; i++)
				{
					String[] files = plugins[i].list();
					for (int j = 0; files != null && j < files.length; j++)
					{
						names.add("plugins/" + plugins[i].getName() + "/" + files[j]);
					}
				}
			}
			else
			{
				try (JarFile jar = new JarFile(location))
				{
					for (Enumeration<java.util.jar.JarEntry> e = jar.entries(); e.hasMoreElements();)
					{
						names.add(e.nextElement().getName());
					}
				}
			}
			for (String name : names)
			{
				// Exactly one package level under plugins, with no '$', so nested and anonymous
				// classes are skipped. Example: "plugins/weather/Main.class" matches but
				// "plugins/weather/Main$1.class" does not.
				if (name.matches("plugins/[^/]+/[^/$]+\\.class"))
				{
					// Dropping the 6 characters of ".class" gives the class name, e.g.
					// plugins.weather.Main; forName also runs its static initializers.
					Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'));
					if (userBase.class.isAssignableFrom(c))
					{
						classes.add(c);
						raldabex.messageLog("Plugin registered: " + c.getName());
					}
				}
			}
		}
		catch (Throwable e)
		{
			// The first failure stops the scan, and the classes added before it stay registered.
			raldabex.errorLog("Plugins not registered: " + e);
		}
		// The www folders are found relative to the working directory, not the code location: each
		// directory plugins/<plugin>/www/<key> is registered under key and plugin.
		File[] plugins = new File("plugins").listFiles();
		for (int i = 0; plugins != null && i < plugins.length; i++)
		{
			File[] keys = new File(plugins[i], "www").listFiles();
			for (int j = 0; keys != null && j < keys.length; j++)
			{
				if (keys[j].isDirectory())
				{
					RaldabexFile.registerWwwDir(keys[j].getName(), plugins[i].getName());
				}
			}
		}
	}

	public static String getUserVersion()
	{
		return "1.0";
	}

	// a constant of this program: it feeds the licence hardware id
	public static int getMagic()
	{
		return 0x52444258;
	}

	// calls the callback on every class that declares it; the first int answer of -1 is kept
	private static int call(String callback, Class<?>[] types, Object... args) throws Exception
	{
		int ret = 0;
		for (Class<?> c : classes)
		{
			Object r = invoke(c, callback, types, args);
			// Any class answering -1 makes the result -1. Example: the user class returns 0 and a
			// plugin returns -1, giving -1. A void callback answers null and counts as 0.
			if (r instanceof Integer && (Integer)r == -1)
			{
				ret = -1;
			}
		}
		return ret;
	}

	// calls the callback when the class declares it (userBase's defaults are not taken): its answer, or null
	private static Object invoke(Class<?> c, String callback, Class<?>[] types, Object... args) throws Exception
	{
		Method m;
		try
		{
			// getDeclaredMethod needs the exact parameter types, e.g. int.class and not
			// Integer.class; a class without the method is skipped.
			m = c.getDeclaredMethod(callback, types);
		}
		catch (NoSuchMethodException e)
		{
			return null;
		}
		try
		{
			// The method must be accessible from this class, as setAccessible is not called.
			return m.invoke(null, args);
		}
		catch (InvocationTargetException e)
		{
			// The callback's own exception is rethrown unwrapped, so the logs show the real cause;
			// an Error stays wrapped.
			if (e.getCause() instanceof Exception)
			{
				throw (Exception)e.getCause();
			}
			throw e;
		}
	}

	// the first answer of the user class, called with userArgs (the last of types), then of the plugins; empty when none
	private static String answer(String callback, Object[] userArgs, Class<?>[] types, Object... args)
	{
		for (Class<?> c : classes)
		{
			// Plugins always get the full args, while the user class gets userArgs.
			Object[] a = (c == user.class) ? userArgs : args;
			try
			{
				// The last a.length types are matched to the arguments. Example: userArgs {name,
				// param} looks up userCommand(String, String).
				Object r = invoke(c, callback, Arrays.copyOfRange(types, types.length - a.length, types.length), a);
				if (r != null)
				{
					return (String)r;
				}
			}
			catch (Exception e)
			{
				// A failing class, or one whose answer is not a String, is logged, and the next
				// class is tried.
				raldabex.errorLog("Exception in user event call: " + callback + " - " + e);
			}
		}
		return "";
	}

	// the web UI's command: the user class in the form of Configuration.userCommandMode, then the plugins
	public static String userCommand(String session, String userid, String name, String param)
	{
		// The mode indexes forms and must be 0–4, with 3 and 4 the same; mode 0 calls
		// userCommand() with no arguments.
		Object[][] forms = { {}, { name, param }, { session, name, param }, { session, userid, name, param }, { session, userid, name, param } };
		return answer("userCommand", forms[Configuration.userCommandMode], new Class<?>[] { String.class, String.class, String.class, String.class },
				session, userid, name, param);
	}

	// the web UI's form: the plugins, and the user class when Configuration.userCommandMode is 4
	public static String userSubmit(String session, String userid, String name, HashMap<String,String> fields)
	{
		Object[] args = { session, userid, name, fields };
		// In any mode other than 4, the user class is searched for a userSubmit() with no
		// parameters.
		return answer("userSubmit", Configuration.userCommandMode == 4 ? args : new Object[0],
				new Class<?>[] { String.class, String.class, String.class, HashMap.class }, args);
	}

	public static void pageEvent(String address, String session, String userid, String project, String page)
	{
		callLogged("pageEvent", new Class<?>[] { String.class, String.class, String.class, String.class, String.class }, address, session, userid, project, page);
	}

	private static int callLogged(String callback, Class<?>[] types, Object... args)
	{
		try
		{
			// An exception stops the calls to the classes after the failing one; it is logged and
			// 0 is returned.
			return call(callback, types, args);
		}
		catch (Exception e)
		{
			raldabex.errorLog("Exception in user event call: " + callback + " - " + e);
			return 0;
		}
	}

	public static void StartupEvent() throws Exception
	{
		// Unlike callLogged, the exception reaches the caller.
		call("StartupEvent", new Class<?>[0]);
	}

	public static void IOStartupEvent(int ioIndex) throws Exception
	{
		call("IOStartupEvent", new Class<?>[] { int.class }, ioIndex);
	}

	public static void IREvent(boolean received, int index, String remoteCommand)
	{
		callLogged("IREvent", new Class<?>[] { boolean.class, int.class, String.class }, received, index, remoteCommand);
	}

	public static int CameraCommandEvent(String direction, String speed, String camera)
	{
		// -1 when any class answered -1, and 0 otherwise or on an exception.
		return callLogged("CameraCommandEvent", new Class<?>[] { String.class, String.class, String.class }, direction, speed, camera);
	}

	public static void SchedulerEvent(String group, String name)
	{
		callLogged("SchedulerEvent", new Class<?>[] { String.class, String.class }, group, name);
	}
}

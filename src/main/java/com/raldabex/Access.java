package com.raldabex;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Access
{
	public static String urlKey = null;

	static Properties access = new PropertiesLowerCase();
	private static long[] accessLastModified = { 0 };

	public static boolean initialize()
	{
		if (accessFileCheckLoad() != -1)
		{
			return true;
		}
		raldabex.errorLog("RALDABEX error reading access.ini file");
		return false;
	}

	// 1 when access.ini changed and was reloaded, -1 on a read error, 0 otherwise
	public static int accessFileCheckLoad()
	{
		return fileCheckLoad(new File("access.ini"), access, accessLastModified);
	}

	// reloads file into p when its modification time is not lastModified[0]
	static int fileCheckLoad(File file, Properties p, long[] lastModified)
	{
		long modified = file.lastModified();
		if (modified == lastModified[0])
		{
			return 0;
		}
		Properties loaded = new PropertiesLowerCase();
		if (modified != 0)
		{
			try (FileInputStream in = new FileInputStream(file))
			{
				loaded.load(in);
			}
			catch (Exception e)
			{
				return -1;
			}
		}
		synchronized (p)
		{
			p.clear();
			p.putAll(loaded);
		}
		lastModified[0] = modified;
		return 1;
	}

	// nothing to expire
	public static void housekeeping()
	{
	}
}

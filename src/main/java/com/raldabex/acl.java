package com.raldabex;

import java.io.File;
import java.util.Properties;

public class acl
{
	static Properties acl = new PropertiesLowerCase();
	private static long[] aclLastModified = { 0 };

	// 1 when acl.ini changed and was reloaded, -1 on a read error, 0 otherwise
	public static int aclFileCheckLoad()
	{
		return Access.fileCheckLoad(new File("acl.ini"), acl, aclLastModified);
	}
}

package com.raldabex;

// web objects of an I/O server type that this project does not implement
public class TecnoalarmDriver
{
	public static final String[] WebObjects = {};

	// no legacy configuration to migrate
	public static void migrateToIOServer()
	{
	}
}

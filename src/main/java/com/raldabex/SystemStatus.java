package com.raldabex;

// web objects of an I/O server type that this project does not implement
public class SystemStatus
{
	public static final String[] WebObjects = {};
}

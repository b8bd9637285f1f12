package com.raldabex;

// web objects of an I/O server type that this project does not implement
public class FP2000
{
	public static final String[] WebObjects = {};
}

package com.raldabex;

// store of IR codes in hex (CCF) form; none are defined in this project, so IRTrans sends every command by name
public class Infrared
{
	public String getHexData(String remote, String command)
	{
		return null;
	}
}

package com.raldabex;

public class CAMObject
{
	public int type = -1;			// -1 no PTZ, 0 PTZ commands kept for the image
	public int model;
	public boolean command_dispatcher = false;
	public boolean single_step = false;
	public String command = null;
	public String value = null;
	public long time = 0;
	public int vptz_xmax, vptz_ymax;
}

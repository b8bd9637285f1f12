package com.raldabex;

public class UserScheduler
{
	// no user schedules are defined in this project: nothing to load
	public static void load()
	{
	}
}

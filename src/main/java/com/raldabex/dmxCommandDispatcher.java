package com.raldabex;

// idle thread: started by main(), its work is not defined in this project
public class dmxCommandDispatcher extends IdleThread
{
	public volatile boolean initialized = false;

	public dmxCommandDispatcher(int index)
	{
	}
}

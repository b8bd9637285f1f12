package com.raldabex;

// idle thread: started by main(), its work is not defined in this project
public class ioCommandDispatcher extends IdleThread
{
	/**
	 * The index is not kept, so every dispatcher is built alike.
	 */
	public ioCommandDispatcher(int index)
	{
	}
}

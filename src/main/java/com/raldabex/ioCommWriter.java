package com.raldabex;

// idle thread: started by main(), its work is not defined in this project
public class ioCommWriter extends IdleThread
{
	/**
	 * The index is not kept, so every writer is built alike.
	 */
	public ioCommWriter(int index)
	{
	}
}

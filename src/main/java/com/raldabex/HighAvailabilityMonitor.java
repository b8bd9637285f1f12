package com.raldabex;

// idle thread: started by main(), its work is not defined in this project
public class HighAvailabilityMonitor extends IdleThread
{
	public HighAvailabilityMonitor()
	{
	}
}

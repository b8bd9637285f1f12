/*
 * Polls every 50 ms and fires each schedule whose due time has passed. Callbacks run one after
 * another on this thread, so a slow one delays the rest.
 */
package com.raldabex;

import java.util.Hashtable;

// calls SchedulerEvent(group, name) for each schedule of its group, every its interval (ms)
public class SchedulerServer extends Thread
{
	public volatile long heartbeat = System.currentTimeMillis();
	private String group;

	public SchedulerServer(String group)
	{
		this.group = group;
	}

	public void run()
	{
		Hashtable<String,Integer> schedules = null;
		Hashtable<String,Long> next = new Hashtable<String,Long>();
		// -1 forces a load of the group's table on the first pass, unless the counter itself is
		// -1.
		long refresh = -1;
		for (;;)
		{
			long now = System.currentTimeMillis();
			heartbeat = now;
			if (refresh != Configuration.schedulerGroupsRefresh)
			{
				synchronized (Configuration.schedulerGroups)
				{
					refresh = Configuration.schedulerGroupsRefresh;
					Hashtable<String,Integer> g = Configuration.schedulerGroups.get(group);
					schedules = (g == null) ? new Hashtable<String,Integer>() : new Hashtable<String,Integer>(g);
				}
				// Due times of removed schedules are dropped; added ones have none, so they fire
				// on this pass.
				next.keySet().retainAll(schedules.keySet());
				if (schedules.isEmpty())
				{
					raldabex.messageLog("Scheduler Server [" + group + "] ended");
					// An emptied group ends this thread, and the thread does not restart by
					// itself.
					return;
				}
			}
			for (String name : schedules.keySet())
			{
				Long due = next.get(name);
				if (due == null || due <= now)
				{
					userCode.SchedulerEvent(group, name);
					// The next due time counts from the pass start: an interval of 1000 fired at t
					// fires again on the first pass at or after t+1000.
					next.put(name, now + schedules.get(name));
				}
			}
			try { Thread.sleep(50); } catch (InterruptedException e) {}
		}
	}
}

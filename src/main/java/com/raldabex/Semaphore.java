/*
 * acquire holds back a caller while permits is 0 or another caller with a strictly higher priority
 * is waiting; release adds a permit and wakes every waiter to recheck.
 */
package com.raldabex;

import java.util.Vector;

// counting semaphore whose free permits go to the highest priority waiting first
public class Semaphore
{
	private int permits;
	private Vector<Integer> waiting = new Vector<Integer>();

	public Semaphore(int permits)
	{
		this.permits = permits;
	}

	public boolean acquire(int priority)
	{
		return acquire(priority, 0);
	}

	// false when timeoutMillis (> 0) passes first
	public synchronized boolean acquire(int priority, int timeoutMillis)
	{
		long deadline = System.currentTimeMillis() + timeoutMillis;
		Integer me = Integer.valueOf(priority);
		waiting.add(me);
		try
		{
			// Equal priorities do not block each other. Example: with permits 0 and waiters of
			// priority 1 and 5, a release lets 5 take the permit while 1 keeps waiting.
			while (permits == 0 || higherWaiting(priority))
			{
				long wait = deadline - System.currentTimeMillis();
				if (timeoutMillis > 0 && wait <= 0)
				{
					return false;
				}
				try
				{
					// A timeout of 0 waits with no limit; an interrupt returns false without
					// taking a permit.
					wait(timeoutMillis > 0 ? wait : 0);
				}
				catch (InterruptedException e)
				{
					return false;
				}
			}
			permits--;
			return true;
		}
		finally
		{
			// Removing this caller's entry and waking the others on every exit lets lower
			// priorities go on once it leaves.
			waiting.remove(me);
			notifyAll();
		}
	}

	private boolean higherWaiting(int priority)
	{
		for (Integer p : waiting)
		{
			if (p > priority)
			{
				return true;
			}
		}
		return false;
	}

	public synchronized void release()
	{
		permits++;
		notifyAll();
	}
}

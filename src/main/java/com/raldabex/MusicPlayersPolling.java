package com.raldabex;

// refreshes the state of every music player every few seconds
public class MusicPlayersPolling extends Thread
{
	public void run()
	{
		for (;;)
		{
			for (int i = 0; i < Configuration.getSlimPlayersNumber(); i++)
			{
				raldabex.slimSetStatus(i);
			}
			try { Thread.sleep(5000); } catch (InterruptedException e) {}
		}
	}
}

package com.raldabex;

// idle thread: base of the parts that main() starts and whose work this project does not define;
// it keeps its heartbeat fresh about once a second and returns when quit is set
public class IdleThread extends Thread
{
	public volatile long heartbeat = System.currentTimeMillis();
	public volatile boolean quit = false;

	public void run()
	{
		while (!quit)
		{
			heartbeat = System.currentTimeMillis();
			try { Thread.sleep(1000); } catch (InterruptedException e) {}
		}
	}
}

package com.raldabex;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Logs the thread name and the exception's text, with no stack trace.
	 */
	public void uncaughtException(Thread t, Throwable e)
	{
		raldabex.errorLog("Uncaught exception in thread [" + t.getName() + "]: " + e);
	}
}

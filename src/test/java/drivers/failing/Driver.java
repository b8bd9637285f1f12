package drivers.failing;

import com.raldabex.driverBase;

// test helper: a user driver whose loop() throws; end() counts its calls
public class Driver extends driverBase
{
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 16;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	/**
	 * Since loop() always throws, ends shows whether end() still ran afterwards.
	 */
	public static volatile int ends = 0;

	public boolean loop()
	{
		throw new IllegalStateException("loop failed");
	}

	public boolean end()
	{
		ends++;
		return super.end();
	}
}

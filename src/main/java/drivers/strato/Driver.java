/*
 * Drives a board's GPIO pins and backlight through the Linux sysfs files. init reads the options,
 * picks a pin map for the hardware version, and exports each used pin with its direction. loop
 * then polls every used pin about every 100 ms and reports each changed value with ioWrite, while
 * command turns incoming name/value pairs into pin writes or beeps. Cached last values and
 * timestamps based on loopTimestamp drive the heartbeat toggling, the repeating battery alarm and
 * the power-failure countdown. A watchdog timeout or an expired countdown writes a ".~shutdown"
 * file in the working directory and calls exit().
 */
package drivers.strato;

import com.raldabex.driverBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

public class Driver extends driverBase
{
	// driver static constants
	public static final int DEFAULTSOCKETPORT = 0;
	public static final int COMMANDSQUEUESIZE = 256;
	public static final boolean SHUTDOWNWHENSLAVE = false;
	
	// internal defines
	private static final long LOOP_INTERVAL_MILLIS = 100;
	/**
	 * When the watchdog option is on, the heartbeat pin is inverted once per interval, so one full
	 * high/low period lasts 30 s.
	 */
	private static final long HEARTBEAT_INTERVAL_MILLIS = 15000;
	/**
	 * While the battery pin reads 1 and quiet is off, the alarm is repeated once per interval.
	 */
	private static final long BATTERY_ALARM_INTERVAL_MILLIS = 10000;
	
	// variables
	private String driverid = null;
	private boolean watchdogEnableOption = false, quietOption = false;
	/**
	 * -1 means no countdown; init accepts only non-negative values, and loop sets it back to -1
	 * once the countdown fires, so shutdown is requested at most once.
	 */
	private int shutdownMinutesOption = -1;
	/**
	 * 0 is base/UPS, 1 is mini and 2 is CM; the value selects the pin map and whether the buzzer
	 * pin is named "beep" or "led".
	 */
	private int version = 0;
	
	// GPIO pins
	private int watchdogHeartbeatPin, watchdogEnablePin, watchdogTimeoutPin;
	/**
	 * These are sysfs GPIO numbers; a pin left at 0 by init is skipped in loop.
	 */
	private int shutdownEnablePin, buzzerLedPin;
	private int batteryPowerPin, buttonPin;
	
	// last pin status (value)
	private int watchdogEnableValue = -1;
	/**
	 * -1 can never match a polled 0 or 1, so the first loop reports every used pin once.
	 */
	private int watchdogHeartbeatValue = -1;
	private int watchdogTimeoutValue = -1;
	private int shutdownValue = -1;
	private int buzzerLedValue = -1;
	private int batteryValue = -1;
	private int buttonValue = -1;
	private int backlightBrightnessValue = -1;
	
	// timestamps
	private long loopTimestamp = 0, heartbeatTimestamp = 0, shutdownTimestamp = 0, batteryTimestamp = 0, watchdogTimestamp = 0;
	
	// constructor
	public Driver()
	{
	}
	
	// initialization function
	public boolean init(String name, HashMap<String, String> config)
	{
		// save driver id
		super.init(name);
		// Kept only to tag log messages.
		driverid = new String(name);
		
		// init from config hash table
		try
		{
			// read boolean options
			quietOption = Boolean.parseBoolean(config.get("quiet"));
			watchdogEnableOption = Boolean.parseBoolean(config.get("watchdog"));
			
			// read int options
			String s;
			s = config.get("shutdown_minutes");
			if (s != null && s.length() > 0)
			{
				int i = Integer.parseInt(s);
				// A negative number, like a non-numeric one via NumberFormatException, reaches the
				// catch below and makes init fail.
				if (i < 0) throw new Exception();
				shutdownMinutesOption = i;
			}
			
			// read string options
			s = config.get("version");
			if (s != null && s.length() > 0)
			{
				// A missing or empty version keeps 0; any unlisted name makes init fail.
				if (s.equalsIgnoreCase("base") || s.equalsIgnoreCase("ups"))
					version = 0; // base & UPS versions
				else if (s.equalsIgnoreCase("mini"))
					version = 1; // mini version
				else if (s.equalsIgnoreCase("cm"))
					version = 2; // CM version
				else
					throw new Exception();
			}
		}
		catch(Exception e)
		{
			errorLog("Strato Driver - options error [" + name + "] - quit");
			return false;
		}
		
		// GPIO PIN setup
		try
		{
			// version & platform specific
			switch (version)
			{
			// Each pin is exported before its direction is set, because the gpioN directory exists
			// only after export; timeout and battery are inputs, the rest outputs.
			case 0: // base & UPS versions
				watchdogHeartbeatPin = 5;
				watchdogEnablePin = 6;
				watchdogTimeoutPin = 12;
				shutdownEnablePin = 16;
				buzzerLedPin = 20;
				batteryPowerPin = 26;
				buttonPin = 0;
				
				// make pins available
				export(watchdogHeartbeatPin);
				direction(watchdogHeartbeatPin, true);
				export(watchdogEnablePin);
				direction(watchdogEnablePin, true);
				export(watchdogTimeoutPin);
				direction(watchdogTimeoutPin, false);
				export(shutdownEnablePin);
				direction(shutdownEnablePin, true);
				export(buzzerLedPin);
				direction(buzzerLedPin, true);
				export(batteryPowerPin);
				direction(batteryPowerPin, false);
				break;
			// Only the buzzer is used here, so loop polls just that pin and the backlight.
			case 1: // mini version
				watchdogHeartbeatPin = 0;
				watchdogEnablePin = 0;
				watchdogTimeoutPin = 0;
				shutdownEnablePin = 0;
				buzzerLedPin = 17;
				batteryPowerPin = 0;
				buttonPin = 0;
				
				// make pins available
				export(buzzerLedPin);
				direction(buzzerLedPin, true);
				break;
			// No battery pin, so batteryValue stays -1 and neither the battery alarm nor the
			// shutdown countdown can start.
			case 2: // CM version
				watchdogHeartbeatPin = 27;
				watchdogEnablePin = 22;
				watchdogTimeoutPin = 17;
				shutdownEnablePin = 18;
				buzzerLedPin = 16;
				batteryPowerPin = 0;
				buttonPin = 25;
				
				// make pins available
				export(watchdogHeartbeatPin);
				direction(watchdogHeartbeatPin, true);
				export(watchdogEnablePin);
				direction(watchdogEnablePin, true);
				export(watchdogTimeoutPin);
				direction(watchdogTimeoutPin, false);
				export(shutdownEnablePin);
				direction(shutdownEnablePin, true);
				export(buzzerLedPin);
				direction(buzzerLedPin, true);
				export(buttonPin);
				direction(buttonPin, false);
				break;
			}
		}
		catch(Exception e)
		{
			// Pins exported before the failing step remain exported.
			errorLog("Strato Driver - GPIO initialization error [" + name + "] - quit. " + e);
			return false;
		}
		
		// initialized
		return true;
	}

	// loop function, called repeatedly, returns false on error
	public boolean loop()
	{
		// timestamp
		long ts = System.currentTimeMillis();
		
		// execute loop every n milliseconds (pause thread if needed)
		if (ts - loopTimestamp < LOOP_INTERVAL_MILLIS)
		{
			// Sleeps the rest of the interval and advances the schedule by exactly 100 ms to avoid
			// drift; for example, last 1000 and now 1030 sleeps 70 ms and sets 1100. A late or
			// first call resyncs to the current time.
			sleep(LOOP_INTERVAL_MILLIS - ts + loopTimestamp);
			loopTimestamp += LOOP_INTERVAL_MILLIS;
		}
		else
			loopTimestamp = ts;

		// Any pin read or file error below makes loop return false.
		try
		{
			// pin values read
			int v;
			
			// version & platform specific
			if (watchdogHeartbeatPin != 0)
			{
				// watchdog heartbeat
				v = value(watchdogHeartbeatPin);
				// Values are reported only when they change from the cached one.
				if (v != watchdogHeartbeatValue)
				{
					watchdogHeartbeatValue = v;
					ioWrite("heartbeat", Integer.toString(v));
				}
			}
			
			if (watchdogEnablePin != 0)
			{
				// watchdog enable
				v = value(watchdogEnablePin);
				if (v != watchdogEnableValue)
				{
					watchdogEnableValue = v;
					ioWrite("watchdog", Integer.toString(v));
				}
			}
			
			if (watchdogTimeoutPin != 0)
			{
				// watchdog timeout
				v = value(watchdogTimeoutPin);
				if (v != watchdogTimeoutValue)
				{
					watchdogTimeoutValue = v;
					ioWrite("timeout", Integer.toString(v));
				}
			}
			
			if (shutdownEnablePin != 0)
			{
				// shutdown enable
				v = value(shutdownEnablePin);
				if (v != shutdownValue)
				{
					shutdownValue = v;
					ioWrite("shutdown", Integer.toString(v));
				}
			}
			
			if (buzzerLedPin != 0)
			{
				// buzzer | led
				v = value(buzzerLedPin);
				if (v != buzzerLedValue)
				{
					buzzerLedValue = v;
					// The CM version uses "led" for this pin, the same name command accepts for
					// it.
					ioWrite((version == 2) ? "led" : "beep", Integer.toString(v));
				}
			}
			
			if (batteryPowerPin != 0)
			{
				// battery status
				v = value(batteryPowerPin);
				if (v != batteryValue)
				{
					batteryValue = v;
					// The first alarm sounds on the change to 1, and the block further down
					// repeats it.
					ioWrite("battery", Integer.toString(v));
					
					// sound alarm (in low priority)
					if (!quietOption && batteryValue == 1)
					{
						batteryTimestamp = loopTimestamp;
						// Six 20 ms beeps with 20 ms pauses block this loop for about 240 ms.
						beep(20, 20, 6);
					}
				}
			}
			
			if (buttonPin != 0)
			{
				v = value(buttonPin);
				if (buttonPin != 0 && v != buttonValue)
				{
					// button
					buttonValue = v;
					ioWrite("button", Integer.toString(v));
				}
			}
			
			// backlight brightness (if present)
			try
			{
				// A read failure, such as an absent backlight device, is ignored so the rest of
				// the loop still runs.
				v = brightness();
				if (v != backlightBrightnessValue)
				{
					backlightBrightnessValue = v;
					ioWrite("backlight.brightness", Integer.toString(v));
				}
			}
			catch(Exception e)
			{
			}
			
			// watchdog enable
			if (watchdogEnableOption && watchdogEnablePin != 0)
			{
				// enable watchdog timer
				if (watchdogEnableValue != 1)
					value(watchdogEnablePin, 1);
				
				// watchdog heartbeat
				if (loopTimestamp - heartbeatTimestamp > HEARTBEAT_INTERVAL_MILLIS)
				{
					// The new level inverts the last polled heartbeat value; because
					// heartbeatTimestamp starts at 0, the first toggle happens on the first loop
					// with the option on.
					heartbeatTimestamp = loopTimestamp;
					value(watchdogHeartbeatPin, (watchdogHeartbeatValue == 0 ? 1 : 0));
				}
			}
			
			// sound alarm (in low priority)
			if (!quietOption && batteryValue == 1 && loopTimestamp - batteryTimestamp > BATTERY_ALARM_INTERVAL_MILLIS)
			{
				// Restarts the 10 s spacing, so while on battery a burst sounds about every 10 s
				// plus the burst's own duration.
				batteryTimestamp = loopTimestamp;
				beep(20, 20, 6);
			}
			
			// watchdog timeout shutdown
			if (watchdogTimeoutValue == 1 && watchdogTimestamp == 0)
			{
				// A non-zero watchdogTimestamp latches, so the file is written and exit() is
				// called only once even if the timeout pin stays high.
				watchdogTimestamp = loopTimestamp;
				
				// create a file to tell init to shutdown
				FileOutputStream shutdownFileOutputStream = new FileOutputStream(".~shutdown", false);
				// The file is created relative to the working directory and replaces any earlier
				// content.
				OutputStreamWriter shutdownFileWriter = new OutputStreamWriter(shutdownFileOutputStream, "ASCII");
				shutdownFileWriter.write("shutdown");
				shutdownFileWriter.close();
				shutdownFileOutputStream.close();
				
				// log message
				messageLog("Strato Driver - watchdog timeout detected [" + driverid + "] - shutdown now");
				
				// exit slave mode
				exit();
			}
			
			// shutdown delay
			if (shutdownMinutesOption != -1)
			{
				// check
				if (batteryValue == 1)
				{
					// The first loop on battery starts the countdown, and later loops compare
					// elapsed time; with 5 minutes the limit is 300000 ms, and with 0 minutes it
					// fires on the next loop still on battery.
					if (shutdownTimestamp == 0)
					{
						shutdownTimestamp = loopTimestamp;
						messageLog("Strato Driver - power failure detected [" + driverid + "] - shutdown in " + shutdownMinutesOption + " minutes");
					}
					else if (loopTimestamp - shutdownTimestamp > shutdownMinutesOption * 60000)
					{
						// create a file to tell init to shutdown
						FileOutputStream shutdownFileOutputStream = new FileOutputStream(".~shutdown", false);
						OutputStreamWriter shutdownFileWriter = new OutputStreamWriter(shutdownFileOutputStream, "ASCII");
						shutdownFileWriter.write("shutdown");
						shutdownFileWriter.close();
						shutdownFileOutputStream.close();
						
						// log message
						messageLog("Strato Driver - power failure detected [" + driverid + "] - shutdown now");
						
						// kill countdown
						shutdownMinutesOption = -1;
						
						// exit slave mode
						exit();
					}
				}
				else if (shutdownTimestamp != 0)
				{
					// cancel countdown
					messageLog("Strato Driver - power restored [" + driverid + "] - shutdown cancelled");
					// Power back resets the start, so a later failure waits the full delay again.
					shutdownTimestamp = 0;
				}
			}
		}
		catch(Exception e)
		{
			// Errors from file writes or pin reads in the body land here.
			return false;
		}
		
		// normal operation code
		return true;
	}
	
	// shutdown function
	public boolean end()
	{
		// all done
		return true;
	}
		
	// handles an incoming command "name" with its "value"
	public void command(String name, String value)
	{
		// Unknown names do nothing; a bad value or failed write is only logged.
		// "backlight.brightness" takes a number and reports the level read back from the device.
		try
		{
			// beep
			if ((name.equals("beep") && (version == 0 || version == 1)) || (name.equals("led") && (version == 2)))
			{
				// Accepted values are "on", "off", a time t in seconds for one beep, or "t1;t2"
				// for one beep then a pause, with each time greater than 0 and at most 10.
				if (value.equalsIgnoreCase("on"))
					value(buzzerLedPin, 1);
				else if (value.equalsIgnoreCase("off"))
					value(buzzerLedPin, 0);
				else
				{
					// parse longer format
					int i = value.indexOf(';');
					// Without ';' the whole value is one duration; "0.5" gives a 500 ms beep that
					// blocks this call.
					if (i == -1)
					{
						// parse
						float t1 = Float.parseFloat(value);
						
						// check
						if (t1 > 0 && t1 <= 10)
							beep(Math.round(t1 * 1000));
						else
							throw new Exception();
					}
					else
					{
						// For example, "0.5;1" splits into 0.5 and 1, giving a 500 ms beep
						// followed by a 1000 ms pause.
						float t1 = Float.parseFloat(value.substring(0, i)), t2 = Float.parseFloat(value.substring(i + 1));
						
						// check
						if (t1 > 0 && t1 <= 10 && t2 > 0 && t2 <= 10)
							beep(Math.round(t1 * 1000), Math.round(t2 * 1000), 1);
						else
							throw new Exception();
					}
				}
			}
			
			// watchdog (in base and CM versions)
			else if (name.equals("watchdog"))
			{
				// Only the exact texts "0" and "1" are accepted; anything else is logged as an
				// error.
				if (value.equals("0"))
					value(watchdogEnablePin, 0);
				else if (value.equals("1"))
					value(watchdogEnablePin, 1);
				else
					throw new Exception();
			}
			
			// heartbeat (in base and CM versions)
			else if (name.equals("heartbeat"))
			{
				if (value.equals("0"))
					value(watchdogHeartbeatPin, 0);
				else if (value.equals("1"))
					value(watchdogHeartbeatPin, 1);
				else
					throw new Exception();
			}
			
			// shutdown (in base and CM versions)
			else if (name.equals("shutdown"))
			{
				if (value.equals("0"))
					value(shutdownEnablePin, 0);
				else if (value.equals("1"))
					value(shutdownEnablePin, 1);
				else
					throw new Exception();
			}
			
			// backlight brightness (if present) (0-255)
			else if (name.equals("backlight.brightness"))
				ioWrite("backlight.brightness", Integer.toString(brightness(Integer.parseInt(value))));
		}
		catch(Exception e)
		{
			// write log
			errorLog("Strato Driver - command error [" + driverid + "] - " + name + " = " + value);
		}
	}
	
	// functions
	private void export(int id) throws Exception
	{
		// check
		if (new File("/sys/class/gpio/gpio" + id).isDirectory() == false)
		{
			// create export file stream
			FileOutputStream exportFileOutputStream = new FileOutputStream("/sys/class/gpio/export", false);
			OutputStreamWriter exportFileWriter = new OutputStreamWriter(exportFileOutputStream, "ASCII");
			
			// create pin directory
			exportFileWriter.write(Integer.toString(id));
			exportFileWriter.close();
			exportFileOutputStream.close();
		}
	}
	
	/**
	 * Writes "out" or "in"; the pin must already be exported.
	 */
	private void direction(int id, boolean ioout) throws Exception
	{
		// create file stream
		FileOutputStream gpioFileOutputStream = new FileOutputStream("/sys/class/gpio/gpio" + id + "/direction", false);
		OutputStreamWriter gpioFileWriter = new OutputStreamWriter(gpioFileOutputStream, "ASCII");
		
		// write direction
		gpioFileWriter.write((ioout ? "out" : "in"));
		gpioFileWriter.close();
		gpioFileOutputStream.close();
	}
	
	/**
	 * Writes the level as ASCII text to the pin's value file.
	 */
	private void value(int id, int value) throws Exception
	{
		// create file stream
		FileOutputStream gpioFileOutputStream = new FileOutputStream("/sys/class/gpio/gpio" + id + "/value", false);
		OutputStreamWriter gpioFileWriter = new OutputStreamWriter(gpioFileOutputStream, "ASCII");

		// write value
		gpioFileWriter.write(Integer.toString(value));
		gpioFileWriter.close();
		gpioFileOutputStream.close();
	}

	/**
	 * Only the first character is read; an empty file returns -1 and, like any character other
	 * than '0' or '1', throws.
	 */
	private int value(int id) throws Exception
	{
		// create file stream
		FileInputStream gpioFileinputStream = new FileInputStream("/sys/class/gpio/gpio" + id + "/value");
		InputStreamReader gpioFileReader = new InputStreamReader(gpioFileinputStream, "ASCII");
		
		// read value
		int v = gpioFileReader.read();
		gpioFileReader.close();
		gpioFileinputStream.close();
		
		// return pin value
		switch(v)
		{
		case '0':
			return 0;
		case '1':
			return 1;
		}
		
		// error
		throw(new Exception());
	}

	/**
	 * Holds the pin high for the whole duration, blocking the caller.
	 */
	private void beep(int durationmillis) throws Exception
	{
		value(buzzerLedPin, 1);
		sleep(Math.round(durationmillis));
		value(buzzerLedPin, 0);
	}
	
	/**
	 * Each repeat costs the on-time plus the pause; for example, (20, 20, 6) takes about 240 ms.
	 */
	private void beep(int durationmillis, int pausemillis, int repeats) throws Exception
	{
		for (int i = 0; i < repeats; i++)
		{
			beep(durationmillis);
			sleep(pausemillis);
		}
	}
	
	//
	// int brightness(int brightness)
	// Get or set backlight brightness on Raspberry Pi (valid range is 0-255)
	//
	// If the brightness is out of range, nothing is written and only the
	// current brightness is returned
	//
	private int brightness(int brightness) throws Exception
	{
		if (brightness >= 0 && brightness <= 255)
		{
			// The level written here is read back below, so the caller receives the value the
			// device reports.
			BufferedWriter out = new BufferedWriter(new FileWriter("/sys/class/backlight/rpi_backlight/brightness"));
			out.write(Integer.toString(brightness));
			out.close();
		}
		return brightness();
	}
	
	private int brightness() throws Exception
	{
		BufferedReader in = new BufferedReader(new FileReader("/sys/class/backlight/rpi_backlight/brightness"));
		// Only the first line is parsed; a missing line or non-numeric text throws to the caller.
		int v = Integer.parseInt(in.readLine());
		in.close();
		return v;
	}
}

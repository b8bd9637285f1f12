/*
 * The constructor works out the sun's ecliptic longitude and declination for the time, then uses
 * the local hour angle to get elevation and azimuth in degrees. The getters only return these
 * stored values.
 */
package com.raldabex;

// position of the sun seen from a place on Earth (low-precision solar coordinates, about 0.1 degrees)
public class SunPosition
{
	private double azimuth;
	private double elevation;

	public SunPosition(double latitude, double longitude)
	{
		this(latitude, longitude, System.currentTimeMillis());
	}

	SunPosition(double latitude, double longitude, long time)
	{
		// time is in Unix epoch milliseconds, so time 0 gives n = -10957.5.
		double n = time / 86400000.0 - 10957.5;		// days since J2000.0
		double g = Math.toRadians(357.528 + 0.9856003 * n);
		double lambda = Math.toRadians(280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
		double epsilon = Math.toRadians(23.439 - 0.0000004 * n);
		double ra = Math.atan2(Math.cos(epsilon) * Math.sin(lambda), Math.cos(lambda));
		double dec = Math.asin(Math.sin(epsilon) * Math.sin(lambda));
		double gmst = 280.46061837 + 360.98564736629 * n;
		// Local hour angle: sidereal time plus longitude, with east positive, minus right
		// ascension.
		double h = Math.toRadians(gmst + longitude) - ra;
		double phi = Math.toRadians(latitude);
		elevation = Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h)));
		// atan2 measures from south toward west, and adding 180 turns this into 0–360 from north
		// through east, so a sun on the meridian to the south reads 180.
		azimuth = Math.toDegrees(Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(dec) * Math.cos(phi))) + 180;
	}

	public double getAzimuth()
	{
		return azimuth;
	}

	public double getElevation()
	{
		return elevation;
	}
}

/*
 * Every method has an empty body: the logger configuration calls accept their string arguments and
 * drop them, and refresh does nothing, so callers run without effect and nothing is stored between
 * calls.
 */
package com.raldabex;

// the data loggers are configured but their work is not defined in this project
public class DataLogger
{
	public static void setCsvSeparator(String separator)
	{
	}

	public static void setConsolidationDays(String id, String daysBeforeDelete, String daysBeforeMonthConsolidation, String daysBeforeDayConsolidation, String daysBeforeHourConsolidation)
	{
	}

	public static void addCounterDatalogger(String id, String decimals, String resolution, String varSet, String hourInterval, String maxDelta, String upperLimit, String separateCharts, String slotAlign, String ratesLogFile)
	{
	}

	public static void addRangeDatalogger(String id, String decimals, String resolution, String varSet, String hourInterval, String range, String origin, String outOfRangeMode)
	{
	}

	public static void refresh()
	{
	}
}

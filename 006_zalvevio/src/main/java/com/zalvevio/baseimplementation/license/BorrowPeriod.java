/*
 * Holds a borrow duration in hours together with a readable label, computed once at construction,
 * that toString returns.
 */
package com.zalvevio.baseimplementation.license;

public class BorrowPeriod
{

	private int hours;
	private String label = "undefined";

	public int getHours()
	{
		return hours;
	}

	@Override
	public String toString()
	{
		return label;
	}

	public BorrowPeriod(int hours)
	{
		this.hours = hours;
		label = getPeriodString(hours);
	}

	/**
	 * Below 24 the label gives hours only (1 → "1 hour", 5 → "5 hours"). Otherwise it gives days
	 * plus leftover hours: 25 → "1 day, 1 hour", 50 → "2 days, 2 hours", 48 → "2 days".
	 */
	public static String getPeriodString(int hours)
	{
		String label = "";
		if (hours == 1)
			label = "1 hour";
		else if (hours < 24)
			label = hours + " hours";
		else
		{
			if (hours / 24 == 1)
				label = "1 day";
			else
				label = hours / 24 + " days";
			if (hours % 24 == 1)
				label += ", 1 hour";
			else if (hours % 24 != 0)
				label += ", " + hours % 24 + " hours";
		}

		return label;
	}



}

package com.branotec.android.support;

import java.util.Calendar;

/**
 * One row of the recent calls list (table Recent_Calls). The type is stored as the CallType name,
 * for example "MISSED"; the date as Convert.GetGMTString gives it (UTC, "yyyy-MM-dd HH-mm-ss").
 */
public class RecentCall
{
	protected CallType type;
	protected String number;
	protected String date;
	protected int duration;
	protected int units;
	protected int dataUsed;
	
	/**
	 * @param duration seconds
	 * @param units hundredths of a unit
	 * @param dataUsed bytes
	 */
	public RecentCall(CallType type, String number, String date, int duration, int units, int dataUsed)
	{
		this.type = type;
		this.number = number;
		this.date = date;
		this.duration = duration;
		this.units = units;
		this.dataUsed = dataUsed;
	}
	
	/**
	 * A call dated now.
	 */
	public RecentCall(CallType type, String number, int duration, int units, int dataUsed)
	{
		this(type, number, Convert.GetGMTString(Calendar.getInstance()), duration, units, dataUsed);
	}
	
	public String GetTypeString()
	{
		return type.name();
	}
	
	public String GetNumber()
	{
		return number;
	}
	
	public String GetDate()
	{
		return date;
	}
	
	public int GetDuration()
	{
		return duration;
	}
	
	public int GetUnits()
	{
		return units;
	}
	
	public int GetDataUsed()
	{
		return dataUsed;
	}
}

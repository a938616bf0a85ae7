package com.branotec.android.network;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/**
 * Conversion of the server's .NET DateTime ticks to a UTC Calendar.
 */
public class ServerHubTest
{
	@Test
	public void DotNetDateKeepsItsDay()
	{
		// 2023-11-14T12:00Z: (1699963200000 ms + 62135596800000 ms from year 1) * 10000.
		Calendar date = ServerHub.ConvertDotNetToJavaDate(638355600000000000L);

		assertEquals(2023, date.get(Calendar.YEAR));
		assertEquals(Calendar.NOVEMBER, date.get(Calendar.MONTH));
		assertEquals(14, date.get(Calendar.DAY_OF_MONTH));
	}
}

/*
 * Checks that AlarmService schedules a broadcast alarm aimed at AlarmReceiver with no action, and
 * that it schedules again only when forced or when the last firing stored in shared preferences is
 * older than the listener's max age. The second test swaps in a listener that only counts calls,
 * so no real alarm is set and the count shows each time AlarmService chose to schedule.
 */
package com.branotec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest
{
	/**
	 * One minute in milliseconds; the stale case backdates the stamp by ten times this.
	 */
	private static final long MaxAge = 60000L;
	
	/**
	 * Replaces the real scheduling with a counter; sendWakefulWork does nothing because no alarm
	 * ever fires here.
	 */
	private static class CountingListener implements AlarmService.AlarmListener
	{
		int scheduled = 0;
		
		@Override
		public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt)
		{
			scheduled++;
		}
		
		@Override
		public void sendWakefulWork(Context ctxt)
		{
		}
		
		@Override
		public long getMaxAge()
		{
			return MaxAge;
		}
	}
	
	@Test
	public void SchedulesAnActionlessIntentForAlarmReceiver()
	{
		Context context = RuntimeEnvironment.getApplication();
		
		// Passing true schedules whatever the stored last firing is, as the second test shows.
		AlarmService.scheduleAlarms(new AppListener(), context, true);
		
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		
		ShadowPendingIntent pendingIntent = shadowOf(alarm.operation);
		assertTrue(pendingIntent.isBroadcastIntent());
		Intent intent = pendingIntent.getSavedIntent();
		assertNull(intent.getAction());
		assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
	}
	
	@Test
	public void ReschedulesOnlyWhenForcedOrStale()
	{
		Context context = RuntimeEnvironment.getApplication();
		CountingListener listener = new CountingListener();
		
		// A stamp of now is younger than MaxAge, so the unforced call must leave the count at 0.
		SetLastAlarm(context, System.currentTimeMillis());
		AlarmService.scheduleAlarms(listener, context, false);
		assertEquals(0, listener.scheduled);
		
		AlarmService.scheduleAlarms(listener, context, true);
		assertEquals(1, listener.scheduled);
		
		// 10 * 60000 = 600000 ms ago is well past MaxAge, so even the unforced call schedules and
		// the count reaches 2.
		SetLastAlarm(context, System.currentTimeMillis() - 10 * MaxAge);
		AlarmService.scheduleAlarms(listener, context, false);
		assertEquals(2, listener.scheduled);
	}
	
	/**
	 * Stamps the last firing as AlarmReceiver does.
	 */
	private static void SetLastAlarm(Context context, long time)
	{
		// File name and key must match what AlarmService reads; commit writes at once, so the next
		// scheduleAlarms sees the stamp.
		context.getSharedPreferences("com.branotec.android.AlarmService", 0).edit().putLong("LastAlarm", time).commit();
	}
}

/*
 * Supplies the alarm policy that AlarmService calls back into: how the repeating wakeup alarm is
 * set, which service runs on each firing, and a maximum age.
 */
package com.branotec.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

public class AppListener implements AlarmService.AlarmListener
{
	protected static final long Interval 				= 1000L * 60L * 10L;			// Heartbeat interval of 10 minutes.	
	protected static final String logTag 				= AppListener.class.getName();
	
	@Override
	public void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt)
	{
		Session.logMessage(logTag, "Scheduling Alarms...");
		// Elapsed-realtime wakeup counts time spent asleep and wakes the device; the first alarm
		// fires 60,000 ms after scheduling, then every 600,000 ms.
		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000L*60L,Interval, pi);
	}
	
	@Override
	public void sendWakefulWork(Context ctxt) {
		Session.logMessage(logTag, "Sending WakefulWork!");
		AlarmService.sendWakefulWork(ctxt, AppService.class);		
	}
	
	@Override
	public long getMaxAge() {
		// 20 minutes
		return 1000L * 60L * 20L;
	}
}

/*
 * Handles incoming broadcasts in one of two ways. A broadcast with no action stamps the current
 * time under "LastAlarm" and starts the listener's wakeful work. Any broadcast that carries an
 * action instead reschedules the alarms through AlarmService.
 */
package com.branotec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmReceiver extends BroadcastReceiver
{	
	private static final String logTag = AlarmReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		AlarmService.AlarmListener listener =getListener(context);
		Session.logMessage(logTag, "onReceive for Captain Invincible received...");
		
		if (listener!=null)
		{
			if(intent.getAction()==null)
			{
				SharedPreferences prefs=context.getSharedPreferences("com.branotec.android.AlarmService",0);
				// commit() writes synchronously, so the time is stored before the work is sent,
				// even if sending it fails.
				prefs.edit().putLong("LastAlarm", System.currentTimeMillis()).commit();
				
				listener.sendWakefulWork(context);
			}
			else
				AlarmService.scheduleAlarms(listener,context, true);
		}
	}
	/*
	 * Returns the listener that handles the alarms.
	 */
	private AlarmService.AlarmListener getListener(Context context)
	{
		return new AppListener();
	}
}

package com.branotec.android;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

/**
 * An IntentService that runs its work under a partial wake lock taken by the alarm that started
 * it, and the scheduling of that alarm (AlarmReceiver stamps "LastAlarm" each time it fires).
 */
public abstract class AlarmService extends IntentService
{
	private static final String logTag = AlarmService.class.getName();
	
	private static final String LockName = "com.branotec.android:AlarmService";
	
	/**
	 * The SharedPreferences file and key that AlarmReceiver writes.
	 */
	private static final String AlarmPreferencesName = "com.branotec.android.AlarmService";
	private static final String LastAlarmKey = "LastAlarm";
	
	private static PowerManager.WakeLock lockStatic = null;
	
	/**
	 * What an app supplies to schedule its alarms and to start its work when one fires.
	 */
	public interface AlarmListener
	{
		void scheduleAlarms(AlarmManager mgr, PendingIntent pi, Context ctxt);
		
		void sendWakefulWork(Context ctxt);
		
		long getMaxAge();
	}
	
	public AlarmService(String name)
	{
		super(name);
		setIntentRedelivery(true);
	}
	
	/**
	 * Runs on the service's worker thread while the wake lock is held.
	 */
	protected abstract void doWakefulWork(Intent intent);
	
	/**
	 * Takes the wake lock, then starts the service, which releases the lock when its work is done.
	 */
	public static void sendWakefulWork(Context ctxt, Class<?> serviceClass)
	{
		GetLock(ctxt).acquire();
		ctxt.startService(new Intent(ctxt, serviceClass));
	}
	
	/**
	 * Lets the listener schedule its alarms when forced, when no alarm has fired yet, or when the
	 * last one is older than the listener's maximum age. The alarm's intent carries no action, which
	 * AlarmReceiver reads as "the alarm fired".
	 */
	public static void scheduleAlarms(AlarmListener listener, Context ctxt, boolean force)
	{
		SharedPreferences prefs = ctxt.getSharedPreferences(AlarmPreferencesName, 0);
		long lastAlarm = prefs.getLong(LastAlarmKey, 0);
		long now = System.currentTimeMillis();
		
		if (lastAlarm == 0 || force || (now > lastAlarm && now - lastAlarm > listener.getMaxAge()))
		{
			AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(ctxt, AlarmReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			
			listener.scheduleAlarms(mgr, pi, ctxt);
		}
		else
			Session.logMessage(logTag, "Alarms are still current, not rescheduled");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PowerManager.WakeLock lock = GetLock(getApplicationContext());
		
		// A redelivered intent lost the lock of its first start.
		if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0)
			lock.acquire();
		
		super.onStartCommand(intent, flags, startId);
		
		return START_REDELIVER_INTENT;
	}
	
	@Override
	protected final void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		}
		finally
		{
			PowerManager.WakeLock lock = GetLock(getApplicationContext());
			
			if (lock.isHeld())
				lock.release();
		}
	}
	
	/**
	 * One reference-counted partial wake lock for the process, made on first use.
	 */
	private static synchronized PowerManager.WakeLock GetLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LockName);
			lockStatic.setReferenceCounted(true);
		}
		
		return lockStatic;
	}
}

/*
 * Background service that AppListener starts on each alarm. Its wakeful work pings CallManager,
 * and its start and destroy callbacks keep a static running flag current.
 */
package com.branotec.android;

import android.content.Intent;

public class AppService extends AlarmService 
{
	public  static final String logTag = AppService.class.getName();
	
	public AppService() 
	{
		super("AppService");
	}
	
	@Override
	protected void doWakefulWork(Intent intent) 
	{
		
		Session.logMessage("AppService","I'm awake! I'm awake! (yawn)");
		try
		{
			CallManager.Ping();
		}
		catch(Exception ex) 
		{
			Session.logMessage(logTag, "Exception during Ping()", ex);
		}

	}
	 // Lifecycles
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	AppService.IsStarted = true;
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    { 
    	AppService.IsStarted = false;
    	super.onDestroy();
    }
    // Quick global flag telling whether the service is running.
    public static boolean IsStarted = false;
}

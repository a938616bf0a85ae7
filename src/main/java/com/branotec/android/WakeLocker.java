/*
 * Keeps at most one partial wake lock in a static field shared by every caller, so acquire and
 * release must be paired across the app. Each acquire first releases any lock still stored, then
 * creates and acquires a new one. Release clears the field so the next acquire starts fresh.
 */
package com.branotec.android;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
 
	private static PowerManager.WakeLock wakeLock;
	
	private static final String Tag = "WakeLock";
	
	private static final String logTag = WakeLocker.class.getName();
	
	public static void acquire(Context context) {
    	if(wakeLock != null) {
    		Session.logMessage(logTag, "zzz !Late release of WakeLock! zzz");
    		wakeLock.release();
    	}
    	Session.logMessage(logTag, "aaa Acquiring WakeLock aaa");
    	PowerManager powMan = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Tag);
        wakeLock.acquire();
    }
	
	public static void acquire_silent(Context context) {
    	// Unlike acquire, this releases a stored lock only when isHeld reports it held, and logs
    	// nothing.
    	if(wakeLock != null && wakeLock.isHeld()) {
    		wakeLock.release();
    	}
        
    	PowerManager powMan = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Tag);
        wakeLock.acquire();
    }
    
    public static void release() {
    	if(wakeLock != null) {
	    	Session.logMessage(logTag, "bbb Releasing WakeLock bbb");
	    	wakeLock.release();
    	}
    	else{
    		Session.logMessage(logTag, "ccc WakeLock was NULL on release ccc");
    	}
    	// Cleared even when nothing was stored, so a second release in a row only logs.
    	wakeLock = null;
    }
}

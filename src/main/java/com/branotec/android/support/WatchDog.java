package com.branotec.android.support;

/**
 * A timeout that starts on the first Update() and times out once its window has passed; Stop()
 * clears it so the next Update() opens a fresh window. Used by one thread only.
 */
public class WatchDog
{
	protected long timeoutNanos;
	protected long startTime;
	protected boolean started = false;
	
	/**
	 * @param timeout window in milliseconds
	 */
	public WatchDog(long timeout)
	{
		timeoutNanos = timeout * 1000000L;
	}
	
	public boolean IsStarted()
	{
		return started;
	}
	
	public void Stop()
	{
		started = false;
	}
	
	/**
	 * Starts the window when it is not running; a running window keeps its start.
	 */
	public void Update()
	{
		if (!started)
		{
			startTime = System.nanoTime();
			started = true;
		}
	}
	
	public boolean IsTimedOut()
	{
		return started && System.nanoTime() - startTime >= timeoutNanos;
	}
}

package com.branotec.android.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WatchDogTest
{
	private static final long Window = 200;
	
	@Test
	public void RestartsAfterStop() throws InterruptedException
	{
		WatchDog dog = new WatchDog(Window);
		dog.Update();
		WaitForTimeout(dog, System.nanoTime());
		
		dog.Stop();
		assertFalse(dog.IsStarted());
		assertFalse(dog.IsTimedOut());
		
		long restart = System.nanoTime();
		dog.Update();
		long elapsed = WaitForTimeout(dog, restart);
		assertTrue("timed out again after " + elapsed + " ms", elapsed >= Window);
	}
	
	/**
	 * Polls, calling Update() as the call loop does, until the dog times out (at most 10 s).
	 * @return milliseconds from start to the timeout
	 */
	private static long WaitForTimeout(WatchDog dog, long start) throws InterruptedException
	{
		long deadline = start + 10000000000L;
		
		while (!dog.IsTimedOut())
		{
			assertTrue("never timed out", System.nanoTime() < deadline);
			dog.Update();
			Thread.sleep(5);
		}
		
		return (System.nanoTime() - start) / 1000000L;
	}
}

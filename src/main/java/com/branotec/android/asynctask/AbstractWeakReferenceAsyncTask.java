package com.branotec.android.asynctask;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * An AbstractAsyncTask that keeps its Activity only weakly, so a finished screen can be collected
 * while the task runs.
 */
public abstract class AbstractWeakReferenceAsyncTask<Params, Progress, Result> extends AbstractAsyncTask<Params, Progress, Result>
{
	protected WeakReference<Activity> weakActivity;
	
	public AbstractWeakReferenceAsyncTask(Activity activity)
	{
		weakActivity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * @return the activity, or null once it has been collected
	 */
	public Activity GetActivity()
	{
		return weakActivity.get();
	}
}

package com.branotec.android.asynctask;

import android.os.AsyncTask;

/**
 * Base of the app's AsyncTasks: Execute starts the task on the thread pool, so long-running tasks
 * (the listening socket, a call) do not hold up the others.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	@SafeVarargs
	public final void Execute(Params... params)
	{
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}

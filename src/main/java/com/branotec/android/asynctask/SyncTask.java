/*
 * Runs one server sync at a time and turns the server's reply into user-interface actions.
 * doInBackground sets a static flag under a lock, asks the server for user news, and maps the
 * reply code and the requested mode to one of the Status strings. onProgressUpdate turns that
 * string into a tab switch, a DownloadTask or an error dialog. The flag is cleared in finally and
 * in onCancelled so a later task can run. onPostExecute refreshes the status, conversation and
 * message screens whenever doInBackground returned true.
 */
package com.branotec.android.asynctask;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.MessageConversationsFragment;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.network.ServerHub;

public class SyncTask extends AbstractAsyncTask<Integer, String, Boolean>
{
	private static final String logTag = SyncTask.class.getName();
	
	/**
	 * Static, so it is shared by every SyncTask instance; volatile so each thread sees the latest
	 * value.
	 */
	protected static volatile boolean isRunning = false;
	private static Object Lock = new Object();

	/**
	 * Mode passed as params[0]. Modes are compared with ==, not masked, so a value such as 3 (1|2)
	 * matches neither MANUAL_DOWNLOAD nor DO_IN_BACKGROUND and takes the default path.
	 */
	public static final int MANUAL_DOWNLOAD = 1;
	public static final int DO_IN_BACKGROUND = 2;
	public static final int FORCE_SYNC = 4;

	/**
	 * Published by doInBackground and matched by reference in onProgressUpdate.
	 */
	protected static final String StatusShowMessageOrNotify = "ShowMessageOrNotify";
	protected static final String StatusDoInBackground = "DoInBackground";
	protected static final String StatusShowPending = "ShowPending";
	protected static final String StatusManualDownload = "ManualDownload";
	protected static final String StatusFailed = "Failed";

	@Override
	protected Boolean doInBackground(Integer... params)
	{
		Session.logMessage(logTag, "Entering Sync...");
		
		// The check and the set happen under one lock, so two tasks started together cannot both
		// get past this point.
		synchronized(Lock)
		{
			if (isRunning)
			{
				Session.logMessage(logTag, "SyncTask already running.");
				return false;
			}
			
			isRunning = true;
		}
		
		try
		{	
			Session.logMessage(logTag, "Staring Sync");
			
			String terminalId = Preferences.getString(Preference.TerminalID);
			Long billingId = Preferences.getLong(Preference.BillingID);
			boolean autoDownload = Preferences.getBoolean(Preference.AutoDownloadVoicemails);
						
			// Any mode other than FORCE_SYNC is skipped when the SendSyncPacket preference is off.
			// With no parameter this check is not made at all.
			if (params.length > 0 && !(params[0] == FORCE_SYNC))
			{
				boolean sendSyncPacket = Preferences.getBoolean(Preference.SendSyncPacket);
				
				if (!sendSyncPacket)
				{
					isRunning = false;
					return false;
				}
			}
			
			int reply = Session.Server.GetUserNewsMobileGeneric(terminalId, billingId, false);
			
			if (reply == 200)
			{
				// A forced sync publishes a status that changes no UI, so its only visible effect
				// is the refresh in onPostExecute.
				if (params.length > 0 && params[0] == FORCE_SYNC)
				{
					this.publishProgress(StatusDoInBackground);
				}
				else if (ServerHub.userInfo != null && ServerHub.userInfo.HasMessage())
				{
					if (autoDownload)
						this.publishProgress(StatusShowMessageOrNotify);
					else
						this.publishProgress(StatusShowPending);
				}
				else
				{
					// Reached when the sync succeeded but userInfo is null or reports no message.
					if (params.length > 0 && params[0] == MANUAL_DOWNLOAD)
					{
						this.publishProgress(StatusManualDownload);
					}
					else if (params.length > 0 && params[0] == DO_IN_BACKGROUND)
					{
						this.publishProgress(StatusDoInBackground);
					}
					else
					{
						this.publishProgress(StatusShowMessageOrNotify);
					}
				}
			}
			else if (reply == 23)
			{
				this.publishProgress(StatusDoInBackground);
			}
			else if (reply == 9) 
			{
				StatusActivity.TryLogin();
			}
			else if (params.length > 0 && params[0] == DO_IN_BACKGROUND)
			{
				this.publishProgress(StatusDoInBackground);
			}
			else
			{
				this.publishProgress(StatusFailed);
			}
		}
		catch(Exception ex)
		{
			// An exception is reported as a failed sync, as a failed reply is. True is still
			// returned, so the screens are refreshed anyway.
			Session.logMessage(logTag, "SyncTask exception", ex);
			this.publishProgress(params.length > 0 && params[0] == DO_IN_BACKGROUND ? StatusDoInBackground : StatusFailed);
		}
		finally
		{
			isRunning = false;
			Session.logMessage("SyncTask", "Finished Sync.");
		}
		
		// Reached after any server reply or exception. Only the two early returns give false, and
		// that skips the refresh in onPostExecute.
		return true;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(String... values)
	{	
		super.onProgressUpdate(values);
		
		// Statuses are matched by reference, so only the Status constants above should be
		// published. StatusDoInBackground matches no branch and has no effect on the UI.
		if (values[0] == StatusShowPending)
		{
			MainActivity.SwitchTab(3);
			
			MessageContactsFragmentActivity.ShowConversationsFragment();
			
			StatusActivity.UpdateScreen();
		}
		else if (values[0] == StatusManualDownload)
		{
			MessagesFragment.UpdateScreen();
			
			MainActivity.SwitchTab(3);
		}
		else if (values[0] == StatusShowMessageOrNotify)
		{
			if (Preferences.getBoolean(Preference.AutoDownloadVoicemails))
			{
				DownloadTask downloader = new DownloadTask();
				downloader.Execute();
			}
		}
		else if (values[0] == StatusFailed)
		{
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Sync_Failed);
		}
	}
	
	@Override
	protected void onCancelled(Boolean result)
	{
		// Clears the flag when the task is cancelled, so a cancelled sync does not block later
		// syncs.
		isRunning = false;
		
		Session.logMessage("SyncTask", "onCancelled() called.");
		
		super.onCancelled(result);
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		if (result)
		{
			try
			{
				Thread.sleep(200L);
				
				StatusActivity.UpdateScreen();
				MessageConversationsFragment.UpdateDownloadCounter();
				MessageConversationsFragment.UpdateScreen();
				MessagesFragment.UpdateScreen();
			}
			catch(Exception ex)
			{
				Session.logMessage("AsycTask", "Exception", ex);
			}
		}
	}
}

/*
 * Downloads pending text messages, then voicemails, then data messages, one per server request,
 * while the shared user info reports more of each kind. A static isRunning flag guarded by Lock
 * lets only one run at a time across all instances. Each downloaded message is published as
 * progress, which posts a notification when the app is hidden or opens the conversations view
 * otherwise. The Integer result is a server reply code, ERROR_NO_SD_CARD or null, and
 * onPostExecute turns known codes into dialogs after refreshing the screens.
 */
package com.branotec.android.asynctask;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.DbMessageWithReply;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.support.FileSystem;

public class DownloadTask extends AbstractAsyncTask<Void, DbMessage, Integer> {
	private final static String logTag = DownloadTask.class.getName();
	
	protected final static int ERROR_NO_SD_CARD = -1;
	
	/**
	 * Holds only the most recent download; each one is also passed with its progress, so
	 * onProgressUpdate gets the message it was published for.
	 */
	private static DbMessage message = null;
	protected static boolean isRunning = false;
	private static Object Lock = new Object();
	
	@Override
	protected Integer doInBackground(Void... params) {
		Integer result = null;
		
		if(ServerHub.userInfo == null) {
			return result;
		}
		
		// The check and the set happen under one lock, so of two tasks started together only one
		// passes; the other returns null at once.
		synchronized(Lock) {
			if(isRunning) {
				return result;
			}
			
			isRunning = true;
		}
		
		try
		{
			String terminalID = Preferences.getString(Preference.TerminalID);
			long billingID = Preferences.getLong(Preference.BillingID);
			
			// Returning here also passes through the finally block below, which clears isRunning
			// again.
			if(!FileSystem.IsSDCardAvailable()) {
				isRunning = false;
				return ERROR_NO_SD_CARD;
			}
			
			// A null return when credit is short means onPostExecute only refreshes the screens
			// and shows no dialog.
			if(!ServerHub.userInfo.HasEnoughCreditForPendingMessageDownloadCost()) {
				//If the user doesn't have enough money for a download, then break out.
				return result;
			}
			
			// The local count drops after each message fetched, which is what ends the loop. Any
			// reply other than 200, or 200 with no message, stops the whole task and returns that
			// reply, so voicemails and data messages are not tried.
			while(ServerHub.userInfo.HasTextMessage())
			{
				DbMessageWithReply messageAndReply = Session.Server.GetUserTextMessage(terminalID, billingID);
				if(messageAndReply.GetReply() == 200)
				{
					if(messageAndReply.GetMessage() != null) {
						message = messageAndReply.GetMessage();
						
						ServerHub.userInfo.DecreaseTextMessageCount();
						
						publishProgress(message);
					}
					else {
						return messageAndReply.GetReply();
					}
				}
				else
				{
					return messageAndReply.GetReply();
				}
			}
			
			while(ServerHub.userInfo.HasVoicemailMessage())
			{
				DbMessageWithReply messageAndReply = Session.Server.GetUserVoicemail(terminalID, billingID);
				if(messageAndReply.GetReply() == 200)
				{
					if(messageAndReply.GetMessage() != null) {
						message = messageAndReply.GetMessage();
						
						ServerHub.userInfo.DecreaseVoicemailCount();
						
						publishProgress(message);
					}
					else {
						return messageAndReply.GetReply();
					}
				}
				else
				{
					return messageAndReply.GetReply();
				}
			}
			
			while(ServerHub.userInfo != null && ServerHub.userInfo.HasDataMessage())
			{
				DbMessageWithReply messageAndReply = Session.Server.GetUserDataMessageSizeAndDataMessage(terminalID, billingID);
				if(messageAndReply.GetReply() == 200)
				{
					if(messageAndReply.GetMessage() != null) {
						message = messageAndReply.GetMessage();
						
						ServerHub.userInfo.DecreaseDataMessageCount();
						
						publishProgress(message);
					}
					else {
						return messageAndReply.GetReply();
					}
				}
				else
				{
					return messageAndReply.GetReply();
				}
			}
		}
		catch(Exception e)
		{
			Session.logMessage(logTag, "DownloadTask exception", e);
		}
		finally
		{
			// finally runs for every return inside the try, including the early reply-code
			// returns, so the flag is cleared on each of those paths.
			isRunning = false;
			Session.logMessage(logTag, "Finished DownloadTask");
		}
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(DbMessage... values) {
		// Uses the message passed with this progress call, not the static field, which a later
		// download may already have replaced.
		DbMessage message = values[0];
		if(message != null) {
			if(CallManager.isAppHidden && MainActivity.getInstance() != null) {
				if(message.GetType() == MessageType.TEXT) {
					UserNotification.NotifyTextMessage(MainActivity.getInstance(), message.GetNumber(), message.GetMessage());
				}
				else if(message.GetType() == MessageType.VOICEMAIL) {
					UserNotification.NotifyNewVoicemail(MainActivity.getInstance(), message.GetNumber());
				}
				else if(message.GetType() != MessageType.CREDIT_UPDATE) {
					UserNotification.NotifyNewDataMessage(MainActivity.getInstance(), message.GetNumber());
				}
			}
			else {
				// This branch is also reached when the app is hidden but there is no MainActivity
				// instance; this check keeps that case from switching tabs.
				if(MainActivity.getInstance() != null) {
					MainActivity.SwitchTab(3);
					MessageContactsFragmentActivity.ShowConversationsFragment();
				}
			}
		}
	}
	
	@Override
	protected void onCancelled(Integer result) {
		// Clearing the flag on cancellation keeps a cancelled download from blocking later ones.
		isRunning = false;
		Session.logMessage(logTag, "onCancelled() called.");
		super.onCancelled(result);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// The screens are refreshed for every result, null included, before any dialog.
		MessagesFragment.UpdateScreen();
    	StatusActivity.UpdateScreen();
		
		// Codes with no branch below, and null after all downloads finish, show no dialog.
		if(result == null)
		{
			//Do Nothing
		}
		else if(result == 14)
		{
			MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_Not_Allowed, Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed);
		}
		else if(result == 9)
		{
			MainActivity.HandleSessionExpired(MainActivity.getInstance());
		}
		else if(result == -4 || result == 23)
		{
			MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_Out_Of_Credit, Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed);
		}
		else if(result == ERROR_NO_SD_CARD)
		{
			MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_SD_Card, Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed);
		}
		else if(result == 6)
		{
			MainActivity.ShowTitleMessageWithOk(Session.AppStrings.Error_Error, Session.AppStrings.Text_New_Message + " " + Session.AppStrings.Error_Download_Failed);
		}
	}
}

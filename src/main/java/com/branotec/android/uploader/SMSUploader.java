package com.branotec.android.uploader;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.AbstractAsyncTask;
import com.branotec.android.network.ServerHub;

/**
 * Sends one stored SMS through the server and records the outcome on its row: status 0 when the
 * server answers 200, otherwise 4 (unsent).
 */
public class SMSUploader extends AbstractAsyncTask<Void, Void, Integer>
{
	private static final String logTag = SMSUploader.class.getName();
	
	protected long messageId;
	protected String dest;
	protected String text;
	
	/**
	 * @param dest the stored number, after dialling rules
	 * @param reference2 not sent
	 */
	public SMSUploader(long messageId, String dest, String text, String reference2)
	{
		this.messageId = messageId;
		this.dest = dest;
		this.text = text;
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		Session.UpdateMessageStatus(messageId, MessageUploader.STATUS_SENDING);
		int reply = MessageUploader.REPLY_EXCEPTION;
		
		try
		{
			reply = Session.Server.PutUserSMS(Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID), ServerHub.ParseNumberDialled(dest), text);
		}
		catch (NumberFormatException ex)
		{
			Session.logMessage(logTag, "Invalid destination " + dest, ex);
		}
		
		Session.UpdateMessageStatus(messageId, (reply == 200) ? MessageUploader.STATUS_SENT : MessageUploader.STATUS_UNSENT);
		MessageUploader.UpdateUnsentMessages(messageId);
		
		return reply;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		MessageUploader.UpdateScreens();
	}
}

package com.branotec.android.uploader;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.AbstractAsyncTask;
import com.branotec.android.network.ServerHub;
import com.branotec.android.voicemail.VoicemailEntry;

/**
 * Sends one recorded voicemail from the outbox folder to the number in its file name and records
 * the outcome on its row: status 0 (text "Play") when the server answers 200, otherwise 4 ("Send").
 */
public class VoicemailUploader extends AbstractAsyncTask<Void, Void, Integer>
{
	private static final String logTag = VoicemailUploader.class.getName();
	
	protected long messageId;
	protected VoicemailEntry entry;
	
	/**
	 * @param reference2 not sent
	 */
	public VoicemailUploader(long messageId, VoicemailEntry entry, String reference2)
	{
		this.messageId = messageId;
		this.entry = entry;
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		Session.UpdateMessageStatusAndText(messageId, MessageUploader.STATUS_SENDING);
		int reply = MessageUploader.REPLY_EXCEPTION;
		
		try
		{
			reply = Session.Server.PutUserVoicemail(Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID), ServerHub.ParseNumberDialled(entry.GetNumber()), entry.GetFilePath());
		}
		catch (NumberFormatException ex)
		{
			Session.logMessage(logTag, "Invalid destination in " + entry.GetFileName(), ex);
		}
		
		Session.UpdateMessageStatusAndText(messageId, (reply == 200) ? MessageUploader.STATUS_SENT : MessageUploader.STATUS_UNSENT);
		MessageUploader.UpdateUnsentMessages(messageId);
		
		return reply;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		MessageUploader.UpdateScreens();
	}
}

package com.branotec.android.uploader;

import com.branotec.android.Session;
import com.branotec.android.voicemail.VoicemailEntry;

/**
 * Sends one recorded voicemail from the outbox folder to the number in its file name and records
 * the outcome on its row as MessageUploader does: status 0 (text "Play") when the server answers
 * 200, otherwise 4 ("Send").
 */
public class VoicemailUploader extends MessageUploader
{
	protected VoicemailEntry entry;
	
	/**
	 * @param reference2 not sent
	 */
	public VoicemailUploader(long messageId, VoicemailEntry entry, String reference2)
	{
		super(messageId, entry.GetNumber(), null, reference2);
		this.entry = entry;
	}
	
	@Override
	protected void SetStatus(int status)
	{
		Session.UpdateMessageStatusAndText(messageId, status);
	}
	
	@Override
	protected int Put(String terminalId, long billingId, long destination)
	{
		return Session.Server.PutUserVoicemail(terminalId, billingId, destination, entry.GetFilePath());
	}
}

package com.branotec.android.uploader;

import com.branotec.android.Session;

/**
 * Sends one stored SMS through the server and records the outcome on its row as MessageUploader
 * does: status 0 when the server answers 200, otherwise 4 (unsent).
 */
public class SMSUploader extends MessageUploader
{
	/**
	 * @param dest the stored number, after dialling rules
	 * @param reference2 not sent
	 */
	public SMSUploader(long messageId, String dest, String text, String reference2)
	{
		super(messageId, dest, text, reference2);
	}
	
	@Override
	protected int Put(String terminalId, long billingId, long destination)
	{
		return Session.Server.PutUserSMS(terminalId, billingId, destination, text);
	}
}

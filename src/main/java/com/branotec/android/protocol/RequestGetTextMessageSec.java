package com.branotec.android.protocol;

/**
 * Opens a signed text download on the file server port: a 40-byte SessionHeader with instruction 7.
 */
public class RequestGetTextMessageSec
{
	protected static final int Instruction = 7;

	public byte[] data;

	public RequestGetTextMessageSec(byte[] sessionId, long userExt, String ITN, long billingAreaId)
	{
		this.data = new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data;
	}
}

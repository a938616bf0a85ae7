package com.branotec.android.protocol;

/**
 * Opens a signed voicemail download on the file server port: a 40-byte SessionHeader with instruction 5.
 */
public class RequestGetVoicemailSec
{
	protected static final int Instruction = 5;

	public byte[] data;

	public RequestGetVoicemailSec(byte[] sessionId, long userExt, String ITN, long billingAreaId)
	{
		this.data = new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data;
	}
}

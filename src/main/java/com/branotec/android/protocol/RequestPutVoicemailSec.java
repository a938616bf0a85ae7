package com.branotec.android.protocol;

/**
 * Opens a signed voicemail upload on the router port: a 40-byte SessionHeader with instruction 5.
 */
public class RequestPutVoicemailSec
{
	protected static final int Instruction = 5;

	public byte[] data;

	public RequestPutVoicemailSec(byte[] sessionId, long userExt, String ITN, long billingAreaId)
	{
		this.data = new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data;
	}
}

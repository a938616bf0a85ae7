package com.branotec.android.protocol;

/**
 * Opens a signed text upload on the router port: a 40-byte SessionHeader with instruction 7.
 */
public class RequestPutTextMessageSec
{
	protected static final int Instruction = 7;

	public byte[] data;

	public RequestPutTextMessageSec(byte[] sessionId, long userExt, String ITN, long billingAreaId)
	{
		this.data = new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data;
	}
}

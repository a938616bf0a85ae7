package com.branotec.android.protocol;

/**
 * Opens a signed data message download on the file server port: a 40-byte SessionHeader with instruction 8.
 */
public class RequestGetDataMessageSizeAndDataMessage
{
	protected static final int Instruction = 8;

	public byte[] data;

	public RequestGetDataMessageSizeAndDataMessage(byte[] sessionId, long userExt, String ITN, long billingAreaId)
	{
		this.data = new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data;
	}
}

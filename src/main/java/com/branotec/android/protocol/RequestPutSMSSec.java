package com.branotec.android.protocol;

/**
 * Opens a signed SMS upload on the router port: a 40-byte SessionHeader with instruction 2.
 */
public class RequestPutSMSSec
{
	protected static final int Instruction = 2;

	public byte[] data;

	public RequestPutSMSSec(byte[] sessionId, long userExt, String ITN, long billingAreaId)
	{
		this.data = new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data;
	}
}

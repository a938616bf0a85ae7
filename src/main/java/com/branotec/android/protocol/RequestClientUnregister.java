package com.branotec.android.protocol;

/**
 * Unregister request on the router port: a 40-byte SessionHeader with instruction 1.
 */
public class RequestClientUnregister
{
	protected static final int Instruction = 1;

	public byte[] data;

	public RequestClientUnregister(byte[] sessionId, long userExt, String ITN, long billingAreaId)
	{
		this.data = new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data;
	}
}

package com.branotec.android.protocol;

/**
 * Opens a signed call routing request on the router port: a 40-byte SessionHeader whose
 * instruction is 11 for a phone call or 12 for a line call.
 */
public class RequestClientRoutingSec
{
	public byte[] data;

	public RequestClientRoutingSec(byte[] sessionId, int instruction, long userExt, String ITN,
			long billingAreaId)
	{
		this.data = new SessionHeader(sessionId, instruction, userExt, ITN, billingAreaId).data;
	}
}

package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Asks the server to resolve an alias number, 48 bytes: a SessionHeader with instruction 21 and
 * the 8-byte number.
 */
public class RequestResolveAlias
{
	protected static final int Instruction = 21;

	public byte[] data = new byte[48];

	public RequestResolveAlias(byte[] sessionId, long userExt, String ITN, long billingAreaId,
			long number)
	{
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data);
		buffer.putLong(number);
	}
}

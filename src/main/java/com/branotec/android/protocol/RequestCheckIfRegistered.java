package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Asks which numbers belong to app users: a SessionHeader with instruction 30, a 2-byte count,
 * then one 8-byte number per entry.
 */
public class RequestCheckIfRegistered
{
	protected static final int Instruction = 30;

	public byte[] data;

	public RequestCheckIfRegistered(byte[] sessionId, long userExt, String ITN, long billingAreaId,
			Long[] numbers)
	{
		this.data = new byte[40 + 2 + 8 * numbers.length];

		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data);
		buffer.putShort((short)numbers.length);
		for (Long number : numbers)
		{
			buffer.putLong(number);
		}
	}
}

package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Opens a signed voucher top-up, 48 bytes: a SessionHeader with instruction 20 and the 8-byte
 * voucher code.
 */
public class CreditTopUp
{
	protected static final int Instruction = 20;

	public byte[] data = new byte[48];

	public CreditTopUp(byte[] sessionId, long userExt, String ITN, long billingAreaId, long VCC)
	{
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new SessionHeader(sessionId, Instruction, userExt, ITN, billingAreaId).data);
		buffer.putLong(VCC);
	}
}

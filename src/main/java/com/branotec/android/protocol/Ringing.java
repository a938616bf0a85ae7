package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sent by the callee to report ringing, 14 bytes: MiniHeader (instruction 2) and the 8-byte call
 * session id from the ServerRouting offer.
 */
public class Ringing
{
	protected static final byte Instruction = 2;

	public byte[] data = new byte[14];

	public Ringing(long callSessionId)
	{
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new MiniHeader(Instruction).data);
		buffer.putLong(callSessionId);
	}
}

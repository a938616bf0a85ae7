package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Places a routed call on the phone or line port, 24 bytes: MiniHeader (instruction 1), the
 * 8-byte session id, quality, caller id type and the 8-byte caller id.
 */
public class RequestClientCalling
{
	protected static final byte Instruction = 1;

	public byte[] data = new byte[24];

	public RequestClientCalling(byte[] sessionId, byte quality, byte cidType, long cid)
	{
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(new MiniHeader(Instruction).data);
		buffer.put(sessionId);
		buffer.put(quality);
		buffer.put(cidType);
		buffer.putLong(cid);
	}
}

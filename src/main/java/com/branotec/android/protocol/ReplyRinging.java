package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 12-byte call details the callee gets after reporting ringing: UDP port (2, unsigned), caller
 * id type (1), caller id (8) and quality (1).
 */
public class ReplyRinging
{
	public int udpPort;
	public byte cidType;
	public long cid;
	public byte quality;

	public ReplyRinging(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.udpPort = buffer.getShort() & 0xFFFF;
		this.cidType = buffer.get();
		this.cid = buffer.getLong();
		this.quality = buffer.get();
	}
}

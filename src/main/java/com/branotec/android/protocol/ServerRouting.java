package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An incoming call offer from the push socket, 34 bytes: MiniHeader, caller number (8), call
 * session id (8), the IPv4 address to connect to (4), routing type (1), then 7 zero bytes.
 */
public class ServerRouting
{
	public long userId;
	public long sessionId;
	public byte[] ipAddress = new byte[4];
	public byte routingType;

	public ServerRouting(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(MiniHeader.Length);
		this.userId = buffer.getLong();
		this.sessionId = buffer.getLong();
		buffer.get(this.ipAddress);
		this.routingType = buffer.get();
	}
}

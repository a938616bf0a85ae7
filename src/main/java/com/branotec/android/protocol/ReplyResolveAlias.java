/*
 * Reads a little-endian 64-bit number from the start of the reply and returns it as decimal text.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 8-byte resolved number of an alias lookup.
 */
public class ReplyResolveAlias
{
	protected long resolvedNumber;

	public ReplyResolveAlias(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.resolvedNumber = buffer.getLong();
	}

	public String GetResolvedNumber()
	{
		// The number is signed, so a set top bit gives a negative string.
		return Long.toString(this.resolvedNumber);
	}
}

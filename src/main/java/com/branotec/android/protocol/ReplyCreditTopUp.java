package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 5-byte top-up result: a result code (0 = done) and the new balance in hundredths.
 */
public class ReplyCreditTopUp
{
	public int replyCode;
	public int creditBalance;

	public ReplyCreditTopUp(byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.replyCode = buffer.get() & 0xFF;
		this.creditBalance = buffer.getInt();
	}
}

package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The 32-byte request header: a MiniHeader, the user extension (8), the terminal id as 10 ASCII
 * bytes (truncated or NUL-padded) and the billing id (8).
 */
public class Header
{
	protected static final int TerminalIdLength = 10;

	public byte[] data = new byte[32];

	public Header(int instructionId, long userExt, String terminalId, long billingId)
	{
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put(new MiniHeader((byte)instructionId).data);
		buffer.putLong(userExt);
		byte[] terminal = terminalId.getBytes(StandardCharsets.US_ASCII);
		buffer.put(terminal, 0, Math.min(terminal.length, TerminalIdLength));
		buffer.position(MiniHeader.Length + 8 + TerminalIdLength);
		buffer.putLong(billingId);
	}

	public Header(byte[] data)
	{
		this.data = data;
	}
}

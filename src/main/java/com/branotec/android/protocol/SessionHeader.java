/*
 * Holds a session header made of a 32-byte Header followed by an 8-byte session id, either parsed
 * from bytes or built into a 40-byte little-endian array.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SessionHeader {
	public static final int Size = 48;

	public byte[] data = new byte[40];
	public byte[] sessionId = new byte[8];
	public Header header;

	public SessionHeader(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	
		// The first 32 bytes form the Header, so the session id is read from offsets 32 to 39.
		byte[] headerData = new byte[32];
		buffer.get(headerData);
		this.header = new Header(headerData);
		buffer.get(this.sessionId);
	}

	public SessionHeader(byte[] sessionId, int instructionId, long userExt,
			String terminalId, long billingId) {
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		this.header = new Header(instructionId, userExt, terminalId, billingId);
		buffer.put(this.header.data);
		// The session id is written after the header bytes; only this constructor fills data,
		// while the parsing one leaves it zeroed.
		buffer.put(sessionId);
		this.sessionId = sessionId;
	}
}

/*
 * Parses the header of a real-time message request: a MiniHeader, an 8-byte little-endian
 * extension, then a payload size whose width depends on the MiniHeader instruction. The two public
 * length constants give the total header size for each size width.
 */
package com.branotec.android.protocol;

import com.branotec.android.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestGetRealTimeMessage {
	/**
	 * The 8 bytes after the MiniHeader hold the extension that the constructor reads with getLong.
	 */
	protected static final int BaseLength = MiniHeader.Length + 8;
	public static final int LegacyMessageHeaderLength = RequestGetRealTimeMessage.BaseLength + 2;
	public static final int DataMessageHeaderLength = RequestGetRealTimeMessage.BaseLength + 4;

	protected MiniHeader miniHeader = null;
	protected long userExt;
	protected int size;

	public RequestGetRealTimeMessage(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		byte[] MiniHeaderBuffer= new byte[MiniHeader.Length];
		
		buffer.get(MiniHeaderBuffer);
		this.miniHeader = new MiniHeader(MiniHeaderBuffer);
		this.userExt = buffer.getLong();

		// instruction 8 uses a 4-byte size, legacy messages a 2-byte size
		if (this.miniHeader.instruction == 8) {
			// Instruction 8 matches DataMessageHeaderLength, with four size bytes after the
			// extension.
			this.size = buffer.getInt();
		} else {
			// Every other instruction matches LegacyMessageHeaderLength, with two size bytes
			// widened to an int.
			this.size = Convert.SignedShortToInt(buffer.getShort());
		}
	}

	public long GetUserExt() {
		return this.userExt;
	}

	public int GetSize() {
		return this.size;
	}

	public byte GetInstruction() {
		return this.miniHeader.instruction;
	}
}

package com.branotec.android.protocol;

/**
 * The 6-byte header that starts every request and every push: a protocol marker in byte 0, four
 * reserved bytes, then the instruction in byte 5.
 */
public class MiniHeader
{
	public static final int Length = 6;
	protected static final byte ProtocolMarker = 0x01;

	public byte[] data = new byte[Length];
	protected byte instruction;

	public MiniHeader(byte[] data)
	{
		this.data = data;
		this.instruction = data[5];
	}

	public MiniHeader(byte instruction)
	{
		this.data[0] = ProtocolMarker;
		this.data[5] = instruction;
		this.instruction = instruction;
	}
}

package com.branotec.android.protocol;

/**
 * One segment of a RawDataMessage: a type (see MessageType) and its payload.
 */
public class RawDataMessageSegment
{
	protected byte type;
	protected byte[] data;

	public RawDataMessageSegment(byte type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	public byte[] GetData()
	{
		return this.data;
	}
}

package com.branotec.android.datamessaging;

/**
 * Common parent of the interpreted data message segments; holds the raw segment data.
 */
public abstract class DataMessageSegment
{
	protected byte[] data;

	public DataMessageSegment(byte[] data)
	{
		this.data = data;
	}
}

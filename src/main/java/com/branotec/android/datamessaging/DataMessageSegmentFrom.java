package com.branotec.android.datamessaging;

import java.nio.charset.StandardCharsets;

/**
 * A FROM segment: the UTF-8 sender text shown for group messages.
 */
public class DataMessageSegmentFrom extends DataMessageSegment
{
	public DataMessageSegmentFrom(byte[] data)
	{
		super(data);
	}

	@Override
	public String toString()
	{
		return new String(this.data, StandardCharsets.UTF_8);
	}
}

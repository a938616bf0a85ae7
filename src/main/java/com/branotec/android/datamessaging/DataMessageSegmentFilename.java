package com.branotec.android.datamessaging;

import java.nio.charset.StandardCharsets;

/**
 * A FILENAME segment: the UTF-8 name of the file sent in the BINARY segment.
 */
public class DataMessageSegmentFilename extends DataMessageSegment
{
	public DataMessageSegmentFilename(byte[] data)
	{
		super(data);
	}

	@Override
	public String toString()
	{
		return new String(this.data, StandardCharsets.UTF_8);
	}
}

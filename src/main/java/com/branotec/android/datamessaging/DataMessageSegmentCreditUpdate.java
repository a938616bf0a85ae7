package com.branotec.android.datamessaging;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A CREDIT_UPDATE segment: the new balance in hundredths, a 4-byte little-endian int.
 */
public class DataMessageSegmentCreditUpdate extends DataMessageSegment
{
	public DataMessageSegmentCreditUpdate(byte[] data)
	{
		super(data);
	}

	public int GetCreditBalance()
	{
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer.getInt();
	}
}

package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageAdvert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * An ADVERT segment: i64 advert id, i32 duration in seconds and i32 credit in hundredths (all
 * little-endian), then the expiry date as UTF-8 text in the database form "yyyy-MM-dd HH-mm-ss".
 */
public class DataMessageSegmentAdvert extends DataMessageSegment
{
	protected static final int FixedLength = 16;

	public DataMessageSegmentAdvert(byte[] data)
	{
		super(data);
	}

	/**
	 * The advert with its banner file; its message id is set when the message is stored.
	 */
	public MessageAdvert GetAdvert(String bannerFilePath)
	{
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		long advertId = buffer.getLong();
		int duration = buffer.getInt();
		int credit = buffer.getInt();
		String expirationDate = new String(this.data, FixedLength, this.data.length - FixedLength, StandardCharsets.UTF_8);
		return new MessageAdvert(-1, advertId, duration, credit, bannerFilePath, expirationDate);
	}
}

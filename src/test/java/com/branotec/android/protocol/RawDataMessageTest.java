/*
 * Serializes a message with three segments, including an empty one, parses the bytes back and
 * checks each segment and the re-serialized bytes; then checks that a segment claiming more data
 * than remains is refused.
 */
package com.branotec.android.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.branotec.android.messaging.MessageType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Serialized form of RawDataMessage: segments back to back, each type, i32 length, data.
 */
public class RawDataMessageTest
{
	@Test
	public void SegmentsParseBackToTheSameSegments() throws IOException
	{
		byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
		byte[] image = { 1, 2, 3, (byte)0xFF };
		// An empty segment checks that a zero length is written and read back as an empty array,
		// not dropped.
		byte[] from = new byte[0];
		RawDataMessage message = new RawDataMessage();
		message.AddSegment(MessageType.TEXT, text);
		message.AddSegment(MessageType.JPEG, image);
		message.AddSegment(MessageType.FROM, from);

		RawDataMessage parsed = new RawDataMessage(message.GetBytes());

		assertArrayEquals(text, parsed.GetSegmentByType(MessageType.TEXT).GetData());
		assertArrayEquals(image, parsed.GetSegmentByType(MessageType.JPEG).GetData());
		assertArrayEquals(from, parsed.GetSegmentByType(MessageType.FROM).GetData());
		assertFalse(parsed.HasType(MessageType.MP4));
		// Equal bytes after the round trip show that segment order and lengths are kept.
		assertArrayEquals(message.GetBytes(), parsed.GetBytes());
	}

	@Test(expected = IOException.class)
	public void SegmentLengthPastTheEndIsRefused() throws IOException
	{
		// A text segment that announces 10 bytes but carries 2.
		byte[] raw = { MessageType.TEXT, 10, 0, 0, 0, 'h', 'i' };

		// Type byte, length 10 as four bytes low first, then only 2 data bytes: parsing must throw
		// rather than read past the end.
		new RawDataMessage(raw);
	}
}

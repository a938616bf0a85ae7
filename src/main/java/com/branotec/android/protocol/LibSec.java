/*
 * Builds SHA-1 request signatures. Four methods write the three 8-byte pins and the 4-byte salt
 * (28 bytes) into a little-endian buffer, add their own values and hash the whole buffer; the web
 * query variant hashes the text followed by three keys. Each buffer is sized to match what is
 * written into it.
 */
package com.branotec.android.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signatures: SHA-1 (20 bytes) over the terminal pins, the salt and the signed values, each
 * little-endian and concatenated.
 */
public class LibSec
{
	public static byte[] CreateSignature(long pin1, long pin2, long pin3, int salt, long data)
			throws NoSuchAlgorithmException
	{
		// 28 + 8 = 36 bytes hashed.
		ByteBuffer buffer = PinsAndSalt(pin1, pin2, pin3, salt, 8);
		buffer.putLong(data);
		return Digest(buffer);
	}

	public static byte[] CreateSignature2(long pin1, long pin2, long pin3, int salt, byte[] data)
			throws NoSuchAlgorithmException
	{
		// 28 bytes plus the full length of data.
		ByteBuffer buffer = PinsAndSalt(pin1, pin2, pin3, salt, data.length);
		buffer.put(data);
		return Digest(buffer);
	}

	public static byte[] CreateUserInfoSignature(long pin1, long pin2, long pin3, int salt,
			long billingAreaId, long userPin) throws NoSuchAlgorithmException
	{
		// 44 bytes: the billing area id, then the user pin.
		ByteBuffer buffer = PinsAndSalt(pin1, pin2, pin3, salt, 16);
		buffer.putLong(billingAreaId);
		buffer.putLong(userPin);
		return Digest(buffer);
	}

	public static byte[] CreateTopUpSignature(long pin1, long pin2, long pin3, int salt,
			long key1, long key2, long key3) throws NoSuchAlgorithmException
	{
		// 52 bytes: the three keys in order.
		ByteBuffer buffer = PinsAndSalt(pin1, pin2, pin3, salt, 24);
		buffer.putLong(key1);
		buffer.putLong(key2);
		buffer.putLong(key3);
		return Digest(buffer);
	}

	/**
	 * Signs a web query: SHA-1 over the UTF-8 text followed by the three keys.
	 */
	public static byte[] CreateSignature(String text, long key1, long key2, long key3)
			throws NoSuchAlgorithmException
	{
		byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
		// The text comes first here, with no pins or salt, then 24 bytes of keys.
		ByteBuffer buffer = ByteBuffer.allocate(textBytes.length + 24);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(textBytes);
		buffer.putLong(key1);
		buffer.putLong(key2);
		buffer.putLong(key3);
		return Digest(buffer);
	}

	private static ByteBuffer PinsAndSalt(long pin1, long pin2, long pin3, int salt, int extraLength)
	{
		// 28 = 3 × 8 pin bytes + 4 salt bytes; extraLength must equal the bytes the caller writes
		// after this, or put overflows or zero bytes are hashed.
		ByteBuffer buffer = ByteBuffer.allocate(28 + extraLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putLong(pin1);
		buffer.putLong(pin2);
		buffer.putLong(pin3);
		buffer.putInt(salt);
		return buffer;
	}

	private static byte[] Digest(ByteBuffer buffer) throws NoSuchAlgorithmException
	{
		// array() returns the whole backing array whatever the position, so the buffer must be
		// exactly full.
		return MessageDigest.getInstance("SHA-1").digest(buffer.array());
	}
}

// Stand-in for the service's server, written from the app's code; no part of the app.
package stubs;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The byte codec (little-endian fields, headers, data-message segments) and the SHA-1
 * signatures of the protocol.
 */
final class Codec
{
	/** Milliseconds from 0001-01-01 to 1970-01-01, for .NET ticks. */
	private static final long DotNetEpochOffset = 62135596800000L;

	private Codec()
	{
	}

	static ByteBuffer Buffer(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static ByteBuffer Wrap(byte[] data)
	{
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Reads exactly count bytes or throws EOFException. */
	static byte[] ReadFully(InputStream in, int count) throws IOException
	{
		byte[] data = new byte[count];
		int done = 0;
		while (done < count)
		{
			int read = in.read(data, done, count - done);
			if (read < 0)
			{
				throw new EOFException("Stream ended after " + done + " of " + count + " bytes");
			}
			done += read;
		}
		return data;
	}

	/** Reads the rest of a header whose first bytes are already known. */
	static byte[] ReadRest(InputStream in, byte[] start, int total) throws IOException
	{
		byte[] rest = ReadFully(in, total - start.length);
		byte[] all = new byte[total];
		System.arraycopy(start, 0, all, 0, start.length);
		System.arraycopy(rest, 0, all, start.length, rest.length);
		return all;
	}

	/** MiniHeader: [0] protocol marker 1, [1..4] zero, [5] instruction. */
	static byte[] MiniHeader(int instruction)
	{
		return new byte[] { 1, 0, 0, 0, 0, (byte) instruction };
	}

	/** Terminal id as it travels in a Header: ASCII, at most 10 bytes, NUL-padded. */
	static String HeaderTerminalId(byte[] header)
	{
		int end = 14;
		while (end < 24 && header[end] != 0)
		{
			end++;
		}
		return new String(header, 14, end - 14, StandardCharsets.US_ASCII);
	}

	static String TruncatedTerminalId(String terminalId)
	{
		return terminalId.length() > 10 ? terminalId.substring(0, 10) : terminalId;
	}

	static long Ticks(long unixMillis)
	{
		return (unixMillis + DotNetEpochOffset) * 10000L;
	}

	static byte[] Sha1(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(data);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	private static ByteBuffer KeysAndSalt(StubServer.Account account, int salt, int extra)
	{
		ByteBuffer buffer = Buffer(28 + extra);
		buffer.putLong(account.key1);
		buffer.putLong(account.key2);
		buffer.putLong(account.key3);
		buffer.putInt(salt);
		return buffer;
	}

	/** SHA1(i64 key1 ‖ i64 key2 ‖ i64 key3 ‖ i32 salt ‖ i64 data). */
	static byte[] Signature(StubServer.Account account, int salt, long data)
	{
		ByteBuffer buffer = KeysAndSalt(account, salt, 8);
		buffer.putLong(data);
		return Sha1(buffer.array());
	}

	/** SHA1(keys ‖ i32 salt ‖ data). */
	static byte[] Signature2(StubServer.Account account, int salt, byte[] data)
	{
		ByteBuffer buffer = KeysAndSalt(account, salt, data.length);
		buffer.put(data);
		return Sha1(buffer.array());
	}

	/** SHA1(keys ‖ i32 salt ‖ i64 billingId ‖ i64 userPin). */
	static byte[] LoginSignature(StubServer.Account account, int salt, long billingId, long userPin)
	{
		ByteBuffer buffer = KeysAndSalt(account, salt, 16);
		buffer.putLong(billingId);
		buffer.putLong(userPin);
		return Sha1(buffer.array());
	}

	/** SHA1(UTF-8 text ‖ i64 key1 ‖ i64 key2 ‖ i64 key3), used for signed page queries. */
	static byte[] TextSignature(String text, StubServer.Account account)
	{
		byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = Buffer(textBytes.length + 24);
		buffer.put(textBytes);
		buffer.putLong(account.key1);
		buffer.putLong(account.key2);
		buffer.putLong(account.key3);
		return Sha1(buffer.array());
	}

	static String Hex(byte[] data)
	{
		StringBuilder text = new StringBuilder();
		for (byte b : data)
		{
			text.append(String.format("%02x", b & 0xFF));
		}
		return text.toString();
	}

	/** One serialized data-message segment: u8 type ‖ i32 length ‖ data. */
	static byte[] Segment(int type, byte[] data)
	{
		ByteBuffer buffer = Buffer(5 + data.length);
		buffer.put((byte) type);
		buffer.putInt(data.length);
		buffer.put(data);
		return buffer.array();
	}

	/** Splits a serialized data message into its segments; false when a length runs past the end. */
	static boolean ParseSegments(byte[] raw, List<Integer> types, List<byte[]> data)
	{
		ByteBuffer buffer = Wrap(raw);
		while (buffer.hasRemaining())
		{
			if (buffer.remaining() < 5)
			{
				return false;
			}
			int type = buffer.get() & 0xFF;
			int length = buffer.getInt();
			if (length < 0 || length > buffer.remaining())
			{
				return false;
			}
			byte[] segment = new byte[length];
			buffer.get(segment);
			types.add(type);
			data.add(segment);
		}
		return true;
	}
}

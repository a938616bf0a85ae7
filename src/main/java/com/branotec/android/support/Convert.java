package com.branotec.android.support;

import com.branotec.android.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Assortment of type conversions for the application
 * 
 */
public final class Convert
{
	private static final String logTag = Convert.class.getName();

	protected static final int maxShort = Short.MAX_VALUE;

	public static final String UTC = "UTC";

	/**
	 * This class is not to be instantiated.
	 */
	private Convert()
	{
	}

	/**
	 * Given a byte array and the number of bytes to be converted, a hex string is returned
	 * 
	 * @param bytes to convert to hex string
	 * @param bytesNo to read
	 * @return The Hex string of the data
	 */
	public static String ByteArrayToHex(byte[] bytes, int bytesNo)
	{
		final char[] hexArray =
		{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		// Three characters per byte with a trailing '-', so {0x0A, 0xFF} gives "0A-FF-". bytesNo
		// must not exceed bytes.length.
		char[] hexChars = new char[bytesNo * 3];
		for (int i = 0; i < bytesNo; i++)
		{
			int value = bytes[i] & 0xFF;
			hexChars[i * 3] = hexArray[value >>> 4];
			hexChars[i * 3 + 1] = hexArray[value & 0x0F];
			hexChars[i * 3 + 2] = '-';
		}

		return new String(hexChars);
	}

	/**
	 * Safe type cast of long to int. Exceptional behaviour only occurs when n can't be converted to int without losing precision, in this case an exception is thrown.
	 * 
	 * @param n the number to be casted to type int
	 * @return Returns the int representation of the parameter n, if possible
	 * @throws IllegalArgumentException
	 */
	public static int LongToInt(long n) throws IllegalArgumentException
	{
		// Checked before the narrowing cast, which would otherwise wrap silently.
		if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE)
			throw new IllegalArgumentException(n + " cannot be cast to int without changing its value.");

		return (int)n;
	}

	/**
	 * Takes an input byte array and converts it to a hex string
	 * 
	 * @param bytes to be converted to hex
	 * @return The hex string
	 */
	public static String ByteArrayToHex(byte[] bytes)
	{
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			// toHexString drops the leading zero and gives lowercase, so 0x05 is padded to "05".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1)
			{
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

	/**
	 * Encloses a given string into square brackets i.e. "[" <b>string</b> "]"
	 * 
	 * @param string is the string to be wrapped by [ ]
	 * @return The enclosed string
	 */
	public static String EncloseInSquareBrackets(String string)
	{
		return "[" + string + "]";
	}

	/**
	 * Get the local date and time as a string in the format yyyy-MM-dd HH-mm-ss from a given time in miliseconds
	 * 
	 * @param millis from which to construct the time string
	 * @return The local time representation
	 */
	public static String GetTimeFromMillis(long millis)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);

		return GetLocalTime(cal);
	}

	/**
	 * @param time
	 * @return The date and time of the supplied Calendar time in UTC
	 */
	public static String GetGMTString(Calendar time)
	{
		// Time parts are separated by hyphens, not colons.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		dt.setTimeZone(TimeZone.getTimeZone(UTC));
		return dt.format(time.getTime());
	}

	/**
	 * @param time
	 * @return The date and time of the supplied Calendar time in the local time zone
	 */
	public static String GetLocalTime(Calendar time)
	{
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		dt.setTimeZone(TimeZone.getDefault());
		return dt.format(time.getTime());
	}

	/**
	 * @param time
	 * @return The time of the supplied Calendar time in HH:MM:SS format
	 */
	public static String GetLocalTimeOnly(Calendar time)
	{
		SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		dt.setTimeZone(TimeZone.getDefault());
		return dt.format(time.getTime());
	}

	/** Return the local date from the time parameter */
	public static String GetLocalDateOnly(Calendar time){
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		dt.setTimeZone(TimeZone.getDefault());
    return dt.format(time.getTime());
	}

  /** Return local date and time from the time parameter */
	public static String GetLocalDateTime(Calendar time){
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		dt.setTimeZone(TimeZone.getDefault());
    return dt.format(time.getTime());
	}

  /**
   * Converts a signed short to an int.
   * 
   * @param value The 2 byte short to be converted
   * @return The int of the short value that was given
   */
  public static int SignedShortToInt(short value)
  {
    // Gives the unsigned value: -1 becomes 65535.
    int intValue = value & 0xFFFF;
    return intValue;
  }

	/**
	 * Converts a boolean into [0/1] based on it's contents
	 * 
	 * @param value A boolean value
	 * @return If value is true then 1, otherwise 0
	 */
	public static int BooleanToInt(boolean value)
	{

		return (value == true ? 1 : 0);

	}

	/**
	 * Method converts the provided int into a boolean. A false value for boolean occurs when int is equal to 0, otherwise the value is true.
	 * 
	 * @param value used in determining the boolean value
	 * @return The boolean value after converting the int
	 */
	public static boolean IntToBoolean(int value)
	{
		return (value != 0);
	}

	/**
	 * Method takes an int and returns it as a four byte array.
	 * 
	 * @param value is the integer which is to be converted to a byte array.
	 * @return The byte array that was requested
	 */
	public static byte[] IntToByteArray(int value)
	{
		byte[] bytes = new byte[4];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		// Little-endian, so 1 becomes {1,0,0,0}. IntToByte uses the opposite order.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(value);

		return bytes;
	}

	/**
	 * Takes a Float value and converts it to a string representation. The conversion only contains two digits after the decimal point.
	 * 
	 * @param f is a float value that will be rounded.
	 * @return Float as a string
	 */
	public static String RoundUpFloat(float f)
	{
    // The default locale may use a comma as decimal separator, which SetFLoatPrecision does not
    // search for.
    return String.format(Locale.getDefault(), "%.2f", f);
	}

  
  /**
   * Pads or trims the digits after the decimal point to the given precision
   * 
   * @param value The number as a string
   * @param precision Number of digits wanted after the decimal point
   * @return The adjusted string
   */
	public static String SetFLoatPrecision(String value, int precision)
	{
		int startIndex = (value.indexOf(".") + 1);

		if (startIndex > 0)
		{
			// For "1.5" with precision 2, startIndex is 2 and insertAt is -1, giving "1.50".
			// "1.234" is cut to "1.23" with no rounding.
			int insertAt = (value.length() - startIndex) - precision;

			if (insertAt < 0)
			{
				while (insertAt++ < 0)
				{
					value = value + "0";
				}
			}

			else if (insertAt > 0)
			{
				value = value.substring(0, startIndex + precision);
			}
		}

		return value;
	}

	/**
	 * This function calculates the byte that matches the given latitude
	 * 
	 * @param value A value expressed as degrees is converted and represented as a byte
	 * @return The rounded byte value
	 */
	public static byte LatitudeToByte(float value)
	{
		// Negatives scale by 128 and positives by 127, so -90 maps to -128 and 90 to 127. 45 gives
		// 63.5, which rounds to 64. Inputs beyond ±90 wrap in the byte cast.
		float angle = 0;

		if (value < 0)
			angle = (value * 128) / 90;
		else if (value > 0)
			angle = (value * 127) / 90;

		byte returnByte = (byte)Math.round(angle);
		return returnByte;
	}

	/**
	 * This function calculates the byte that matches the given longitude. Negative values are scaled by 128/180, positive values by 127/180.
	 * 
	 * @param value A value expressed as degrees is converted and represented as a byte
	 * @return The rounded byte value
	 */
	public static byte LongitudeToByte(float value)
	{
		float angle = 0;

		// ±180 maps to -128 and 127, and 90 gives 63.5, which rounds to 64.
		if (value < 0)
			angle = (value * 128) / 180;
		else if (value > 0)
			angle = (value * 127) / 180;

		byte returnByte = (byte)Math.round(angle);
		return returnByte;
	}

	/**
	 * Checks target value if the bit "bit" is set to 1. Takes a target value bit by bit from right to left and tests them.
	 * 
	 * @param target is the code to be checked for the required "bit" position.
	 * @param bit is used to test a single section of the code
	 * @return True if value found to be 1
	 */
	public static boolean IsBitSet(long target, int bit)
	{
		// Java shifts use only the low six bits of the count, so bit 64 tests bit 0.
		long pos = 1L << bit;
		boolean result = false;
		if ((target & pos) == 0)
		{
			// bit #bit==0
		}
		else
		{
			BigInteger value = BigInteger.valueOf(target);
			value.testBit(bit);
			result = true;
		}

		return result;
	}

	/**
	 * Converts a byte value to its int representation
	 * 
	 * @param b The byte value to be converted
	 * @return The int representation of the byte value
	 */
	public static int ByteToInt(byte b)
	{
		// Unsigned, so -1 becomes 255.
		return (b) & 0xFF;
	}

	/**
	 * Converts a byte value to its Float representation
	 * 
	 * @param b byte value to be converted
	 * @return The byte value converted to float
	 */
	public static float ByteToFloat(byte b)
	{
		return (b) & 0xFF;
	}

	/**
	 * Return long number from a byte value regardless of it's sign
	 * 
	 * @param b The byte parameter to convert to a long value
	 * @return Long value of the provided byte
	 */
	public static long ByteToLong(byte b)
	{
		return (ByteToInt(b)) & 0xFFFFFFFFL;
	}

	/**
	 * Function converts a 4 byte array to an int.
	 * 
	 * @param bytes A 4 byte array representing an int
	 * @return Int value of the byte array
	 */
	public static int ByteArrayToInt(byte[] bytes)
	{
		// Big-endian and needs at least 4 bytes: {0,0,1,0} gives 256.
		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
	}


  /**
   * Function converts a 2 byte array to a short.
   * 
   * @param buffer A 2 byte array representing a short
   * @return Int value of the byte array
   */
  public static int ByteArrayToShort(byte[] buffer)
  {
    // The first byte is not masked, so it sign-extends: {0xFF,0x00} gives -256.
    return (buffer[0] << 8) | (buffer[1] & 0xff);
  }


	/**
	 * Function converts a 4 byte array to a float.
	 * 
	 * @param bytes A 4 byte array representing a float
	 * @return A float value from the byte array
	 */
	public static float ByteArrayToFloat(byte[] bytes)
	{
		// Bytes combine as a big-endian int and that integer value is widened to float: {0,0,0,2}
		// gives 2.0f.
		return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
	}

	/**
	 * Function converts a byte array to a long.
	 * 
	 * @param bytes A byte array of up to 8 bytes
	 * @return A long value representing the byte array
	 */
	public static long ByteArrayToLong(byte[] bytes)
	{
		long out = 0;

		for (int i = 0; i < bytes.length; i++)
		{
			// Big-endian; with more than 8 bytes the earliest ones are shifted out.
			out = (out << 8) + (bytes[i] & 0xFF);
		}

		return out;
	}

	/**
	 * Function converts an int to an array of bytes of length 4.
	 * 
	 * @param value An int to be converted to 4 byte array
	 * @return 4 byte value of given int
	 */
	public static byte[] IntToByte(int value)
	{
		// Big-endian, so 256 becomes {0,0,1,0}.
		byte[] b = new byte[]
		{(byte)((value) >> 24), (byte)((value << 8) >> 24), (byte)((value << 16) >> 24), (byte)((value << 24) >> 24)};

		return b;
	}

	/**
	 * Function takes a short value and converts it to a byte array of length 2.
	 * 
	 * @param value A short value
	 * @return A 2 byte array representation of the short value
	 */
	public static byte[] ShortToByteArray(short value)
	{
	  final byte[] array = new byte[2];
	  // High byte first, so 0x0102 becomes {1,2}.
	  array[0] = (byte)((value & 0xFF00) >> 8);
	  array[1] = (byte)(value & 0xFF);
	  return array;
	}

	/**
	 * Takes a long (8 bytes) value and converts it to a 8-sized byte array
	 * 
	 * @param v to be converted into the byte array
	 * @return The byte array representation of the long value
	 */
	public static byte[] LongToByte(long v)
	{
		// DataOutputStream writes big-endian. The result stays null only if the write throws.
		byte[] result = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeLong(v);
			dos.flush();
			result = bos.toByteArray();
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "LongToByte", ex);
		}

		return result;
	}
}

/*
 * Holds the user status codes as constants: negative bytes from -1 to -5, non-negative bytes from
 * 0 to 4, and one int.
 */
package com.branotec.android.protocol;

/**
 * Information class for user status values that can be set
 * 
 */
public class UserStatus
{

	public static final byte NoConnection = -1;

	public static final byte NotConnected = -2;

	public static final byte InvalidSession = -3;

	public static final byte OutOfCredit = -4;

	public static final byte InvalidDestinationExtension = -5;

	public static final byte PreActivation = 0;

	public static final byte Active = 1;

	public static final byte Expired = 2;

	public static final byte WrongPIN = 3;

	/**
	 * Declared as int because 200 is above the byte maximum of 127.
	 */
	public static final int Registered = 200;

	public static final byte Max = 4;

}

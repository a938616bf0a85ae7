package com.branotec.android.protocol;

/**
 * Commands carried in byte 0 of a 229-byte meta packet on the voice channel: codec quality, DTMF
 * digits (DTMF_0 + n, n = 0..9, 10 for *, 11 for #) and call control.
 */
public class MetaCommand
{
	public static final int Quality_0 = 0;
	public static final int Quality_1 = 1;
	public static final int Quality_2 = 2;
	public static final int Quality_9 = 9;
	public static final int DTMF_0 = 10;
	public static final int DTMF_HASH = 21;
	public static final int StandBy = 22;
	public static final int Stop = 23;
	public static final int OutOfCredit = 24;
}

package com.branotec.android.protocol;

/**
 * The login request header: the same 32 bytes as Header, without a session id. The server answers
 * 200 and a salt.
 */
public class HeaderSec extends Header
{
	public HeaderSec(int instruction, long userExt, String ITN, long billingAreaId)
	{
		super(instruction, userExt, ITN, billingAreaId);
	}
}

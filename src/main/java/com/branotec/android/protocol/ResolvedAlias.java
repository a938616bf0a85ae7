package com.branotec.android.protocol;

/**
 * The outcome of an alias lookup: a status (200 when resolved) and the number to dial.
 */
public class ResolvedAlias
{
	protected int status;
	protected String number;

	public ResolvedAlias(int status, String number)
	{
		this.status = status;
		this.number = number;
	}

	public int GetStatus()
	{
		return this.status;
	}

	public String GetNumber()
	{
		return this.number;
	}
}

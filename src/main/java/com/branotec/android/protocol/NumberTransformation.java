package com.branotec.android.protocol;

/**
 * One dialling alias from the login's generic data, written "alias:resolvedNumber:chargeable"
 * with chargeable 0 or 1. A malformed entry throws.
 */
public class NumberTransformation
{
	protected String alias;
	protected String resolvedNumber;
	protected boolean isChargeable;

	public NumberTransformation(String entry)
	{
		String[] parts = entry.split(":");
		this.alias = parts[0];
		this.resolvedNumber = parts[1];
		this.isChargeable = parts[2].equals("1");
	}

	public String GetAlias()
	{
		return this.alias;
	}

	public String GetResolvedNumber()
	{
		return this.resolvedNumber;
	}

	public boolean GetIsChargeable()
	{
		return this.isChargeable;
	}
}

package com.branotec.android.protocol;

/**
 * The kind of traffic a charge is computed for.
 */
public enum DataChargeType
{
	DATA, TCP, UDP
}

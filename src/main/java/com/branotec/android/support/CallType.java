package com.branotec.android.support;

/**
 * How a call in the recent calls list came about.
 */
public enum CallType
{
	DIALLED,
	ANSWERED,
	MISSED
}

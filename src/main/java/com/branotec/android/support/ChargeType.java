package com.branotec.android.support;

/**
 * How a call is charged. IpPhone declares a field of this type but never sets or reads it, so it
 * has no values yet.
 */
public enum ChargeType
{
}

/*
 * Decodes a little-endian routing reply made of four address bytes, three float coefficients and,
 * for advert replies only, an int sponsor credit.
 */
package com.branotec.android.protocol;

import com.branotec.android.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReplyClientRouting {
	/**
	 * 16 covers the four address bytes plus three 4-byte floats; an advert reply needs four more
	 * bytes for the credit.
	 */
	public static final int Length = 16;
	public byte[] ipAddress = new byte[4];
	public float[] coef = new float[3];
	public int sponsorCredit;
	
	int octet0, octet1, octet2, octet3;

	public ReplyClientRouting(byte[] data, boolean isAdvert) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.get(ipAddress);
		// Each address byte goes through Convert.ByteToInt once here, so getIpString only joins
		// the stored octet values with dots.
		this.octet0 = Convert.ByteToInt(this.ipAddress[0]);
		this.octet1 = Convert.ByteToInt(this.ipAddress[1]);
		this.octet2 = Convert.ByteToInt(this.ipAddress[2]);
		this.octet3 = Convert.ByteToInt(this.ipAddress[3]);
		
		
		// The floats start at offset 4, right after the address bytes.
		this.coef[0] = buffer.getFloat();
		this.coef[1] = buffer.getFloat();
		this.coef[2] = buffer.getFloat();
		
	
		// advert replies carry a trailing sponsor credit
		if (isAdvert)
		this.sponsorCredit = buffer.getInt();

	}

	public String getIpString() {
		return this.octet0 + "." + this.octet1 + "." + this.octet2 + "." + this.octet3;
	}
}

/*
 * Defines byte codes for message and field types, numbered in sequence from 0x00 to 0x14, with
 * UNKNOWN set apart at 0x7F. They are plain byte constants rather than an enum, so they fit
 * DbMessage's byte type field and can be written as single bytes.
 */
package com.branotec.android.messaging;

public class MessageType {
	public static final byte TEXT = 0x00;
	public static final byte VOICEMAIL = 0x01;
	public static final byte SMS = 0x02;
	public static final byte JPEG = 0x03;
	public static final byte PNG = 0x04;
	public static final byte MP4 = 0x05;
	public static final byte FROM = 0x06;
	public static final byte DURATION = 0x07;
	public static final byte FILENAME = 0x08;
	public static final byte BINARY = 0x09;
	public static final byte CREDIT_UPDATE = 0x0A;
	public static final byte CREDIT_REFRESH = 0x0B;
	public static final byte CREDIT_TRANSFER = 0x0C;
	public static final byte STYLE = 0x0D;
	public static final byte GROUP_MANAGEMENT = 0x0E;
	public static final byte BYTE_FLAG_1 = 0x0F;
	public static final byte REQUEST_ACK = 0x10;
	public static final byte RECEIPT = 0x11;
	public static final byte CARBON_COPY = 0x12;
	public static final byte GPS_COORDS = 0x13;
	public static final byte ADVERT = 0x14;
	
	/**
	 * 0x7F is the largest positive byte, so this code stays clear of the sequential range.
	 */
	public static final byte UNKNOWN = 0x7F;
}

package com.branotec.android.datamessaging;

import com.branotec.android.messaging.MessageAdvert;

/**
 * A received data message as it is stored: its text or caption, type, file reference, the
 * sender named in its FROM segment and, for an advert, the advert.
 */
public class DataMessage
{
	protected String text;
	protected byte type;
	protected String path;
	protected String from;
	protected MessageAdvert advert;

	public DataMessage(String text, byte type, String path, String from, MessageAdvert advert)
	{
		this.text = text;
		this.type = type;
		this.path = path;
		this.from = from;
		this.advert = advert;
	}

	public byte GetType()
	{
		return this.type;
	}

	/**
	 * The file reference, or null for a text.
	 */
	public String GetPath()
	{
		return this.path;
	}

	/**
	 * The FROM segment's text, or null.
	 */
	public String GetFrom()
	{
		return this.from;
	}

	/**
	 * The advert of an ADVERT message, or null.
	 */
	public MessageAdvert GetAdvert()
	{
		return this.advert;
	}

	@Override
	public String toString()
	{
		return this.text;
	}
}

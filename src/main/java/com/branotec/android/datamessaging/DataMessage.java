package com.branotec.android.datamessaging;

/**
 * A received data message as it is stored: its text or caption, type, file reference and the
 * sender named in its FROM segment.
 */
public class DataMessage
{
	protected String text;
	protected byte type;
	protected String path;
	protected String from;

	public DataMessage(String text, byte type, String path, String from)
	{
		this.text = text;
		this.type = type;
		this.path = path;
		this.from = from;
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

	@Override
	public String toString()
	{
		return this.text;
	}
}

package com.branotec.android.messaging;

/**
 * A server reply code together with the message it delivered, which may be null.
 */
public class DbMessageWithReply
{
	protected int reply;
	protected DbMessage message;

	public DbMessageWithReply(int reply, DbMessage message)
	{
		this.reply = reply;
		this.message = message;
	}

	public int GetReply()
	{
		return this.reply;
	}

	public DbMessage GetMessage()
	{
		return this.message;
	}
}

package com.branotec.android.protocol;

import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * UserNewsMobileGeneric way to transmit balance information and message counts for the user
 * 
 */
public class UserNewsMobileGeneric
{
	/** Defines the size of the object in bytes */
	public static final int Size = 19;

	/** Result code returned by the server */
	protected byte replyCode;

	/** Credit Balance as an integer value */
	protected int creditBalanceInt;

	/** Voice message count available for the given user */
	protected byte voicemailCount;

	/** Email count available for the given user */
	protected byte emailCount;

	/** Date time in the .Net DateTime representation */
	protected long dateTimeLong;

	/** Text message count available for the given user */
	protected byte textMessageCount;

	/** Data message count available for the given user */
	protected byte dataMessageCount;

	/** How many other data bytes are appended to this base structure */
	protected short genericDataSize;

	/** Time of the last balance update */
	protected String dateTime;

	/**
	 * Initialise the User News Object from a byte array with the data to match the attributes of the object
	 * 
	 * @param replyBytes to initialise the Object from
	 */
	public UserNewsMobileGeneric(byte[] replyBytes)
	{
		// Skips the leading byte. The 18 bytes after it hold int(4) + 2 counts + long(8) + 2
		// counts + short(2), so with that byte the total is Size (19).
		ByteBuffer buffer = ByteBuffer.wrap(replyBytes, 1, replyBytes.length - 1);
		// Fields are read little-endian in wire order, so reordering these reads shifts every
		// later field. A shorter array makes a get throw BufferUnderflowException.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		this.replyCode = replyBytes[0];
		this.creditBalanceInt = buffer.getInt();
		this.voicemailCount = buffer.get();
		this.emailCount = buffer.get();
		this.dateTimeLong = buffer.getLong();
		this.textMessageCount = buffer.get();
		this.dataMessageCount = buffer.get();
		// Any genericDataSize bytes that follow are not read here.
		this.genericDataSize = buffer.getShort();

		Session.logMessage("UserNews", "New Balance " + creditBalanceInt);

		Calendar c = ServerHub.ConvertDotNetToJavaDate(this.dateTimeLong);
		// Formats in the device's default time zone and locale.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		this.dateTime = dt.format(c.getTime());

		// Only counts also held in userInfo are copied, and emailCount is not among them.
		if (ServerHub.userInfo != null)
			this.UpdateUserInfo();
	}

	/**
	 * Returns the reply code the server sent back
	 * 
	 * @return Result of the request
	 */
	public byte GetReplyCode()
	{
		return this.replyCode;
	}

	/**
	 * Updates the user info class with the new credit and counts without having to fetch again from server
	 */
	private void UpdateUserInfo()
	{
		ServerHub.userInfo.SetCreditBalance(this.creditBalanceInt);
		ServerHub.userInfo.SetVoiceMessageCount(this.voicemailCount);
		ServerHub.userInfo.SetTextMessageCount(this.textMessageCount);
		ServerHub.userInfo.SetDataMessageCount(this.dataMessageCount);
	}

	/**
	 * Returns the data message count for the current user
	 * 
	 * @return DataMessageCount of the user
	 */
	public byte GetDataMessageCount()
	{
		return this.dataMessageCount;
	}

	/**
	 * Returns the text messages count for the current user
	 * 
	 * @return textMessageCount of the user
	 */
	public byte GetTextMessageCount()
	{
		return this.textMessageCount;
	}

	/**
	 * Return the email account count for the current user
	 * 
	 * @return emailCount of the user
	 */
	public byte GetEmailCount()
	{
		return this.emailCount;
	}

	/**
	 * Returns a string that represents the current date time that was sent from the server
	 * 
	 * @return DateTime of when the last balance was recorded
	 */
	public String GetDateTime()
	{
		return this.dateTime;
	}
}

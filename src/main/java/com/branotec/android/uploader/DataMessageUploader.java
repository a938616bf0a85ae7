package com.branotec.android.uploader;

import com.branotec.android.Session;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.RawDataMessage;
import com.branotec.android.support.FileSystem;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Sends one stored data message (a picture, video or file, or a credit transfer or location given
 * in the caption) and records the outcome on its row: status 0 when the server answers 200 or 201
 * (201 also stores the charge), otherwise 4 (unsent).
 */
public class DataMessageUploader extends MessageUploader
{
	private static final Object ChargeLock = new Object();
	
	protected byte type;
	protected String filePath;
	
	/**
	 * @param caption the row's text; for a credit transfer the amount in hundredths as decimal
	 * text, for a location "lat,lon"
	 * @param type the MessageType, which is also the segment type
	 * @param filePath absolute path of the file sent, null for a credit transfer or location
	 * @param reference2 not sent
	 */
	public DataMessageUploader(long messageId, String dest, String caption, byte type, String filePath, String reference2)
	{
		super(messageId, dest, caption, reference2);
		this.type = type;
		this.filePath = filePath;
	}
	
	@Override
	protected int Put(String terminalId, long billingId, long destination)
	{
		RawDataMessage message = BuildMessage();
		
		if (message == null)
			return REPLY_EXCEPTION;
		
		// PutUserDataMessage takes the 201 charge off the balance and returns only the reply, so the
		// charge is read back as the drop in the balance, in hundredths. Uploads take turns, so that
		// the drop is this message's own.
		synchronized (ChargeLock)
		{
			float creditBefore = (ServerHub.userInfo != null) ? ServerHub.userInfo.GetCreditBalance() : 0f;
			
			int reply = Session.Server.PutUserDataMessage(terminalId, billingId, destination, message, type, false);
			
			if (reply == 201 && ServerHub.userInfo != null)
				Session.UpdateMessageCharge(messageId, Math.round((creditBefore - ServerHub.userInfo.GetCreditBalance()) * 100));
			
			return reply;
		}
	}
	
	/**
	 * One segment of the message's type holding the file, plus its name for a file (type 9); without
	 * a file, the caption: an i32 amount for a credit transfer, else its UTF-8 text.
	 * @return null when the file cannot be read
	 */
	protected RawDataMessage BuildMessage()
	{
		RawDataMessage message = new RawDataMessage();
		
		if (filePath == null)
		{
			if (type == MessageType.CREDIT_TRANSFER)
				message.AddSegment(type, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Integer.parseInt(text)).array());
			else
				message.AddSegment(type, text.getBytes(StandardCharsets.UTF_8));
			
			return message;
		}
		
		byte[] data = FileSystem.ReadBytesFromFile(filePath);
		
		if (data == null)
			return null;
		
		message.AddSegment(type, data);
		
		if (type == MessageType.BINARY)
			message.AddSegment(MessageType.FILENAME, new File(filePath).getName().getBytes(StandardCharsets.UTF_8));
		
		return message;
	}
}

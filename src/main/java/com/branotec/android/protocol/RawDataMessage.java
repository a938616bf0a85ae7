package com.branotec.android.protocol;

import com.branotec.android.Session;
import com.branotec.android.datamessaging.DataMessage;
import com.branotec.android.datamessaging.DataMessageSegmentAdvert;
import com.branotec.android.datamessaging.DataMessageSegmentBinary;
import com.branotec.android.datamessaging.DataMessageSegmentFilename;
import com.branotec.android.datamessaging.DataMessageSegmentFrom;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The body of a data message: segments back to back, each a 1-byte type, a 4-byte little-endian
 * length and that many bytes of data.
 */
public class RawDataMessage
{
	private static final String logTag = RawDataMessage.class.getName();
	protected static final int SegmentHeaderLength = 5;

	protected ArrayList<RawDataMessageSegment> segments = new ArrayList<RawDataMessageSegment>();

	public RawDataMessage()
	{
	}

	/**
	 * Parses a serialized message. A segment whose header or data runs past the end throws.
	 */
	public RawDataMessage(byte[] raw) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap(raw);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining())
		{
			if (buffer.remaining() < SegmentHeaderLength)
			{
				throw new IOException("Segment header runs past the end");
			}
			byte type = buffer.get();
			int length = buffer.getInt();
			if (length < 0 || length > buffer.remaining())
			{
				throw new IOException("Segment length runs past the end: " + length);
			}
			byte[] data = new byte[length];
			buffer.get(data);
			this.segments.add(new RawDataMessageSegment(type, data));
		}
	}

	public void AddSegment(byte type, byte[] data)
	{
		this.segments.add(new RawDataMessageSegment(type, data));
	}

	public int GetLength()
	{
		int length = 0;
		for (RawDataMessageSegment segment : this.segments)
		{
			length += SegmentHeaderLength + segment.data.length;
		}
		return length;
	}

	public byte[] GetBytes()
	{
		ByteBuffer buffer = ByteBuffer.allocate(GetLength());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		for (RawDataMessageSegment segment : this.segments)
		{
			buffer.put(segment.type);
			buffer.putInt(segment.data.length);
			buffer.put(segment.data);
		}
		return buffer.array();
	}

	public boolean HasType(byte type)
	{
		return GetSegmentByType(type) != null;
	}

	/**
	 * Returns the first segment of the given type, or null.
	 */
	public RawDataMessageSegment GetSegmentByType(byte type)
	{
		for (RawDataMessageSegment segment : this.segments)
		{
			if (segment.type == type)
			{
				return segment;
			}
		}
		return null;
	}

	public byte[] GetMessageString()
	{
		return GetSegmentByType(MessageType.TEXT).GetData();
	}

	/**
	 * Writes the voicemail segment to the inbox as "<GMT now>_<sender>_<own ext>.spx" and returns
	 * that file name, or null when it cannot be written.
	 */
	public String GetVoicemailPath(String senderExt)
	{
		String fileName = Convert.GetGMTString(Calendar.getInstance()) + "_" + senderExt + "_"
				+ ServerHub.userInfo.GetUserExt() + ".spx";
		if (!FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailInboxDir(), fileName,
				GetSegmentByType(MessageType.VOICEMAIL).GetData()))
		{
			return null;
		}
		return fileName;
	}

	/**
	 * Writes the JPEG (or else PNG) segment to the user data folder and returns its absolute
	 * path, or null when it cannot be written.
	 */
	public String GetImagePath()
	{
		if (HasType(MessageType.JPEG))
		{
			return WriteDataFile(MessageType.JPEG, ".jpg");
		}
		return WriteDataFile(MessageType.PNG, ".png");
	}

	public String GetMP4Path()
	{
		return WriteDataFile(MessageType.MP4, ".mp4");
	}

	/**
	 * Interprets the segments in the same order as a pulled data message: advert, text, voicemail,
	 * image, video, then a named file. Returns null when none of these is usable.
	 */
	public DataMessage GetMessage(String conversationId)
	{
		String from = null;
		if (HasType(MessageType.FROM))
		{
			from = new DataMessageSegmentFrom(GetSegmentByType(MessageType.FROM).GetData()).toString();
		}

		String text;
		byte type;
		String path;
		if (HasType(MessageType.ADVERT))
		{
			// The advert's text, its sound (an inbox file name, as a voicemail) and its banner.
			String banner = (HasType(MessageType.JPEG) || HasType(MessageType.PNG)) ? GetImagePath() : "";
			return new DataMessage(new String(GetMessageString(), StandardCharsets.UTF_8), MessageType.ADVERT,
					GetVoicemailPath(conversationId), from,
					new DataMessageSegmentAdvert(GetSegmentByType(MessageType.ADVERT).GetData()).GetAdvert(banner));
		}
		else if (HasType(MessageType.TEXT))
		{
			return new DataMessage(new String(GetMessageString(), StandardCharsets.UTF_8),
					MessageType.TEXT, null, from, null);
		}
		else if (HasType(MessageType.VOICEMAIL))
		{
			text = Session.AppStrings.Text_Voicemail;
			type = MessageType.VOICEMAIL;
			path = GetVoicemailPath(conversationId);
		}
		else if (HasType(MessageType.JPEG) || HasType(MessageType.PNG))
		{
			text = Session.AppStrings.TEXT_IMAGE;
			type = HasType(MessageType.JPEG) ? MessageType.JPEG : MessageType.PNG;
			path = GetImagePath();
		}
		else if (HasType(MessageType.MP4))
		{
			text = Session.AppStrings.TEXT_VIDEO;
			type = MessageType.MP4;
			path = GetMP4Path();
		}
		else if (HasType(MessageType.BINARY) && HasType(MessageType.FILENAME)
				&& ServerHub.userInfo.HasDataSegmentPermission(MessageType.BINARY))
		{
			String fileName = new DataMessageSegmentFilename(
					GetSegmentByType(MessageType.FILENAME).GetData()).toString();
			if (fileName.equals(""))
			{
				return null;
			}
			text = Session.AppStrings.TEXT_FILE;
			type = MessageType.BINARY;
			path = new DataMessageSegmentBinary(GetSegmentByType(MessageType.BINARY).GetData(),
					fileName).GetFilePath();
		}
		else
		{
			Session.logMessage(logTag, "No usable segment in data message");
			return null;
		}

		if (path == null)
		{
			return null;
		}
		return new DataMessage(Convert.EncloseInSquareBrackets(text), type, path, from, null);
	}

	/**
	 * Names the file by the time of receipt, e.g. "1700000000000.jpg".
	 */
	protected String WriteDataFile(byte type, String extension)
	{
		String fileName = System.currentTimeMillis() + extension;
		if (!FileSystem.WriteBytesToFile(FileSystem.GetUserDataDir(), fileName,
				GetSegmentByType(type).GetData()))
		{
			return null;
		}
		return FileSystem.GetUserDataDir() + fileName;
	}
}

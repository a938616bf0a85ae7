package com.branotec.android.voicemail;

import com.branotec.android.support.FileSystem;

/**
 * A voicemail file, named date_sender_receiver.spx, in the inbox or outbox folder.
 */
public class VoicemailEntry
{
	protected String fileName;
	protected VoicemailType type;
	
	public VoicemailEntry(String fileName, VoicemailType type)
	{
		this.fileName = fileName;
		this.type = type;
	}
	
	public String GetFileName()
	{
		return fileName;
	}
	
	public String GetFilePath()
	{
		String dir = (type == VoicemailType.INBOUND) ? FileSystem.GetUserVoicemailInboxDir() : FileSystem.GetUserVoicemailOutboxDir();
		
		return dir + fileName;
	}
	
	/**
	 * @return the other party: the sender of an inbound voicemail, the receiver of an outbound
	 * one; "" when the name has no such part
	 */
	public String GetNumber()
	{
		String[] parts = fileName.replace(".spx", "").split("_");
		int index = (type == VoicemailType.INBOUND) ? 1 : 2;
		
		return (parts.length > index) ? parts[index] : "";
	}
}

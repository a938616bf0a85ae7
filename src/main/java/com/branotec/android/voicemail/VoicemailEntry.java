package com.branotec.android.voicemail;

import com.branotec.android.support.FileSystem;

/**
 * A voicemail recorded here to be sent, named date_sender_receiver.spx, in the outbox folder.
 */
public class VoicemailEntry
{
	protected String fileName;
	
	/**
	 * @param type OUTBOUND, the only kind of entry made
	 */
	public VoicemailEntry(String fileName, VoicemailType type)
	{
		this.fileName = fileName;
	}
	
	public String GetFileName()
	{
		return fileName;
	}
	
	public String GetFilePath()
	{
		return FileSystem.GetUserVoicemailOutboxDir() + fileName;
	}
	
	/**
	 * @return the receiver; "" when the name has no such part
	 */
	public String GetNumber()
	{
		String[] parts = fileName.replace(".spx", "").split("_");
		
		return (parts.length > 2) ? parts[2] : "";
	}
}

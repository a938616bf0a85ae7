package com.branotec.android.datamessaging;

import com.branotec.android.support.FileSystem;

import java.io.File;

/**
 * A BINARY segment: a file's bytes, stored under its own name in the user data folder.
 */
public class DataMessageSegmentBinary extends DataMessageSegment
{
	protected String fileName;

	public DataMessageSegmentBinary(byte[] data, String fileName)
	{
		super(data);
		// Only the name part is used, so the file stays inside the user data folder.
		this.fileName = new File(fileName).getName();
	}

	/**
	 * Writes the file and returns its absolute path, or null when it cannot be written.
	 */
	public String GetFilePath()
	{
		if (!FileSystem.WriteBytesToFile(FileSystem.GetUserDataDir(), this.fileName, this.data))
		{
			return null;
		}
		return FileSystem.GetUserDataDir() + this.fileName;
	}
}

package com.branotec.android.support;

import com.branotec.android.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * The app's folders and file helpers. Everything lives in the app's own storage
 * (Session.getContext().getFilesDir()), which needs no permission and is always mounted.
 */
public class FileSystem
{
	private static final String logTag = FileSystem.class.getName();
	
	private static final String LogFileName = "log.txt";
	
	/**
	 * Folder of the log file and of the crash traces.
	 */
	public static String LogFileDir = GetAppDir("logs");
	
	public static void LogMessageToSDCard(String tag, String message)
	{
		LogMessageToSDCard(tag, message, null);
	}
	
	/**
	 * Appends one line, and the stack trace when there is one, to the log file. Failures are
	 * ignored: this is the logger itself.
	 */
	public static void LogMessageToSDCard(String tag, String message, Throwable e)
	{
		PrintWriter writer = null;
		
		try
		{
			new File(LogFileDir).mkdirs();
			writer = new PrintWriter(new FileWriter(LogFileDir + LogFileName, true));
			writer.println(Convert.GetGMTString(Calendar.getInstance()) + " " + tag + ": " + message);
			
			if (e != null)
				e.printStackTrace(writer);
		}
		catch (IOException ex)
		{
			// Nowhere left to report it.
		}
		finally
		{
			if (writer != null)
				writer.close();
		}
	}
	
	/**
	 * @return whether the app's storage can be written
	 */
	public static boolean IsSDCardAvailable()
	{
		File dir = Session.getContext().getFilesDir();
		
		return dir != null && dir.canWrite();
	}
	
	/**
	 * Writes data to dir + fileName, creating dir when it is missing.
	 * @return true once the file is written
	 */
	public static boolean WriteBytesToFile(String dir, String fileName, byte[] data)
	{
		FileOutputStream stream = null;
		
		try
		{
			new File(dir).mkdirs();
			stream = new FileOutputStream(new File(dir, fileName));
			stream.write(data);
			
			return true;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "WriteBytesToFile Exception", ex);
		}
		finally
		{
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (IOException ex)
			{
				Session.logMessage(logTag, "WriteBytesToFile close Exception", ex);
			}
		}
		
		return false;
	}
	
	/**
	 * @return the whole file, or null when it cannot be read
	 */
	public static byte[] ReadBytesFromFile(String path)
	{
		FileInputStream stream = null;
		
		try
		{
			File file = new File(path);
			byte[] data = new byte[(int) file.length()];
			stream = new FileInputStream(file);
			int read = 0;
			
			while (read < data.length)
			{
				int count = stream.read(data, read, data.length - read);
				
				if (count < 0)
					return null;
				
				read += count;
			}
			
			return data;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "ReadBytesFromFile Exception", ex);
		}
		finally
		{
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (IOException ex)
			{
				Session.logMessage(logTag, "ReadBytesFromFile close Exception", ex);
			}
		}
		
		return null;
	}
	
	public static String GetUserVoicemailInboxDir()
	{
		return GetAppDir("voicemails/inbox");
	}
	
	public static String GetUserVoicemailOutboxDir()
	{
		return GetAppDir("voicemails/outbox");
	}
	
	/**
	 * Folder of received pictures, videos and files.
	 */
	public static String GetUserDataDir()
	{
		return GetAppDir("data");
	}
	
	/**
	 * @return the absolute path of the named folder under the app's files, created when missing,
	 * ending with "/"
	 */
	private static String GetAppDir(String name)
	{
		File dir = new File(Session.getContext().getFilesDir(), name);
		dir.mkdirs();
		
		return dir.getAbsolutePath() + File.separator;
	}
}

package com.branotec.android.support;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default handler for uncaught exceptions: writes the stack trace to a file under its folder, then
 * hands the exception on to the handler that was the default before it.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private String localPath;
	
	private Thread.UncaughtExceptionHandler previousHandler;
	
	/**
	 * @param localPath folder for the trace files
	 * @param url address to upload traces to; no caller gives one, so nothing is uploaded
	 */
	public ExceptionHandler(String localPath, String url)
	{
		this.localPath = localPath;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		
		FileSystem.WriteBytesToFile(localPath, "crash_" + System.currentTimeMillis() + ".stacktrace", trace.toString().getBytes());
		
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, ex);
	}
}

package com.branotec.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.Test;

/**
 * Conversion of the server's .NET DateTime ticks to a UTC Calendar; a reply byte read from a
 * closed connection.
 */
public class ServerHubTest
{
	@Test
	public void DotNetDateKeepsItsDay()
	{
		// 2023-11-14T12:00Z: (1699963200000 ms + 62135596800000 ms from year 1) * 10000.
		Calendar date = ServerHub.ConvertDotNetToJavaDate(638355600000000000L);

		assertEquals(2023, date.get(Calendar.YEAR));
		assertEquals(Calendar.NOVEMBER, date.get(Calendar.MONTH));
		assertEquals(14, date.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void ClosedConnectionIsNotReadAsAByte() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		TCPSocket socket = new TCPSocket("127.0.0.1", server.getLocalPort());
		try
		{
			server.accept().close();
			try
			{
				socket.ReadByte();
				fail("the end of stream was read as a byte");
			}
			catch (EOFException expected)
			{
				// No byte came, so none is counted: only the fixed overhead remains.
				assertEquals(40, socket.GetByteCountIn());
			}
		}
		finally
		{
			socket.Close();
			server.close();
		}
	}
}

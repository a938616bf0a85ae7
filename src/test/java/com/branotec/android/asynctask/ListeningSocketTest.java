package com.branotec.android.asynctask;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.UserInfoGeneric;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The push channel of the registered socket, served by a local ServerSocket on the router port.
 */
@RunWith(RobolectricTestRunner.class)
public class ListeningSocketTest
{
	@Test
	public void PushHeaderInTwoPiecesIsReadWhole() throws Exception
	{
		Preferences.setString(Preference.TerminalID, "T1");
		Preferences.setLong(Preference.BillingID, 1);
		Preferences.setLong(Preference.UserExt, 4411);
		Preferences.setBoolean(Preference.AutoDownloadVoicemails, true);
		// Created here so that the listener's first write and the test's reads do not race to
		// create it.
		new AppDb().getWritableDatabase().close();
		// The status screen's static handlers belong to the main thread, where the app first loads
		// that class.
		StatusActivity.UpdateScreen();

		ServerSocket router = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		router.setSoTimeout(20000);
		// The router port is BasePort + 3.
		Session.Server = new ServerHub("127.0.0.1", router.getLocalPort() - 3);
		// A logged-in postpaid user (status 1, origin 0) with no generic data.
		byte[] userInfoBlock = new byte[UserInfoGeneric.SIZE];
		userInfoBlock[0] = 1;
		ServerHub.userInfo = new UserInfoGeneric(null, userInfoBlock, userInfoBlock.length);

		ListeningSocket listener = new ListeningSocket(false, true);
		Socket push = router.accept();
		try
		{
			push.setSoTimeout(20000);
			DataInputStream in = new DataInputStream(push.getInputStream());
			OutputStream out = push.getOutputStream();
			in.readFully(new byte[52]); // RequestClientRegister
			out.write(0xC8);

			// Text push: MiniHeader (instruction 7), sender 4477, size 5.
			ByteBuffer header = ByteBuffer.allocate(16);
			header.order(ByteOrder.LITTLE_ENDIAN);
			header.put(0, (byte)1).put(5, (byte)7).putLong(6, 4477).putShort(14, (short)5);
			out.write(header.array(), 0, 10);
			out.flush();
			Thread.sleep(500);
			out.write(header.array(), 10, 6);

			assertEquals(0xC8, in.read());
			out.write("hello".getBytes(StandardCharsets.UTF_8));
			out.write(new byte[8]); // trailer: no group sender
			assertEquals(0xC8, in.read());

			assertEquals("hello", WaitForMessage("004477"));
		}
		finally
		{
			listener.Stop();
			push.close();
			router.close();
			listener.get(20, TimeUnit.SECONDS);
		}
	}

	/**
	 * Returns the text of the first message stored for number, waiting up to 20 s for it.
	 */
	private static String WaitForMessage(String number) throws InterruptedException
	{
		for (int attempt = 0; attempt < 400; attempt++)
		{
			SQLiteDatabase db = new AppDb().getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT Message FROM Messages WHERE GroupID IN "
					+ "(SELECT _id FROM Groups WHERE Number = ?)", new String[] { number });
			try
			{
				if (cursor.moveToFirst())
				{
					return cursor.getString(0);
				}
			}
			finally
			{
				cursor.close();
				db.close();
			}
			Thread.sleep(50);
		}
		return null;
	}
}

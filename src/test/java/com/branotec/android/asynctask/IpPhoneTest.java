package com.branotec.android.asynctask;

import static org.junit.Assert.assertEquals;

import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.UserInfoGeneric;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playback queue of an answered call, fed by a local far end over UDP.
 */
@RunWith(RobolectricTestRunner.class)
public class IpPhoneTest
{
	@Test
	public void FullPlaybackQueueKeepsTheUnplayedPackets() throws Exception
	{
		// A logged-in postpaid user (status 1, origin 0) with no generic data.
		byte[] userInfoBlock = new byte[UserInfoGeneric.SIZE];
		userInfoBlock[0] = 1;
		ServerHub.userInfo = new UserInfoGeneric(null, userInfoBlock, userInfoBlock.length);

		DatagramSocket farEnd = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		farEnd.setSoTimeout(20000);
		IpPhone phone = new IpPhone(null, "127.0.0.1", farEnd.getLocalPort(), (byte)2);
		phone.socket.SendPacket(new byte[2], 2);
		DatagramPacket hello = new DatagramPacket(new byte[2], 2);
		farEnd.receive(hello);

		// Five packets have been played: head has moved on to slot 5 and the queue is empty. Then
		// jitter brings 20 packets at once, numbered by their first byte.
		phone.head = 5;
		phone.tail = 5;
		for (int i = 0; i < 20; i++)
		{
			byte[] audio = new byte[30];
			audio[0] = (byte)i;
			farEnd.send(new DatagramPacket(audio, audio.length, hello.getSocketAddress()));
		}
		long end = System.currentTimeMillis() + 20000;
		while (phone.socket.GetPacketCountIn() < 20 && System.currentTimeMillis() < end)
		{
			phone.CheckSocket();
		}
		phone.socket.Close();
		farEnd.close();

		// The queue holds 17 packets, 0 to 16, the oldest still at head; 17 to 19 were dropped.
		assertEquals(20, phone.socket.GetPacketCountIn());
		assertEquals(0, phone.PlaybackQueue[phone.head][0]);
		assertEquals(16, phone.PlaybackQueue[(phone.tail + IpPhone.queueLength - 1) % IpPhone.queueLength][0]);
	}
}

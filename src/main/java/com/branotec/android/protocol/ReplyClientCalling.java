package com.branotec.android.protocol;

import com.branotec.android.Session;

/**
 * The port byte that follows an answered call: the voice UDP port is the server's UDP base port
 * plus this byte.
 */
public class ReplyClientCalling
{
	public int udpPort;

	public ReplyClientCalling(byte portOffset)
	{
		this.udpPort = Session.Server.GetUDPBasePort() + (portOffset & 0xFF);
	}
}

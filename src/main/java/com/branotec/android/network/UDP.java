package com.branotec.android.network;

import com.branotec.android.Session;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * A datagram socket to one address, used for news polling and for voice. Errors are logged, not
 * thrown. The byte counters add 28 bytes (IPv4 and UDP headers) per datagram.
 */
public class UDP
{
	private static final String logTag = UDP.class.getName();
	protected static final int MetaPacketLength = 229;
	protected static final int UdpOverhead = 28;

	protected DatagramSocket socket;
	protected InetAddress address;
	protected int port;
	protected int byteCountIn = 0;
	protected int byteCountOut = 0;
	protected int packetCountIn = 0;
	protected int packetCountOut = 0;

	/**
	 * @param timeout receive timeout in ms
	 * @param connect whether the socket is connected to ip:port
	 */
	public UDP(String ip, int port, int timeout, boolean connect)
	{
		this.port = port;
		try
		{
			this.socket = new DatagramSocket();
			this.socket.setSoTimeout(timeout);
			this.address = InetAddress.getByName(ip);
			if (connect)
			{
				this.socket.connect(this.address, port);
			}
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "Unable to open UDP socket to " + ip + ":" + port, ex);
		}
	}

	public void SendPacket(byte[] data, int length)
	{
		try
		{
			this.socket.send(new DatagramPacket(data, length, this.address, this.port));
			this.byteCountOut += length + UdpOverhead;
			this.packetCountOut++;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "SendPacket", ex);
		}
	}

	/**
	 * Returns the next datagram in a buffer of its own, or null when none arrives before the
	 * timeout.
	 */
	public DatagramPacket RecievePacket(int maxLength)
	{
		DatagramPacket packet = new DatagramPacket(new byte[maxLength], maxLength);
		try
		{
			this.socket.receive(packet);
		}
		catch (SocketTimeoutException ex)
		{
			return null;
		}
		catch (IOException ex)
		{
			Session.logMessage(logTag, "RecievePacket", ex);
			return null;
		}
		this.byteCountIn += packet.getLength() + UdpOverhead;
		this.packetCountIn++;
		return packet;
	}

	/**
	 * Sends a 229-byte meta packet whose first byte is the command.
	 */
	public void SendMetaPacket(int command)
	{
		byte[] packet = new byte[MetaPacketLength];
		packet[0] = (byte)command;
		SendPacket(packet, packet.length);
	}

	public int GetByteCountIn()
	{
		return this.byteCountIn;
	}

	public int GetByteCountOut()
	{
		return this.byteCountOut;
	}

	public int GetTotalByteCount()
	{
		return this.byteCountIn + this.byteCountOut;
	}

	public int GetPacketCountIn()
	{
		return this.packetCountIn;
	}

	public int GetPacketCountOut()
	{
		return this.packetCountOut;
	}

	public void Close()
	{
		if (this.socket != null)
		{
			this.socket.close();
		}
	}
}

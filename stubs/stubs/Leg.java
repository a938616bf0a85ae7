// Stand-in for the service's server, written from the app's code; no part of the app.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * One voice leg of a call, a UDP port from BasePort+100. It learns the app's address from the
 * first datagram, then relays to the other leg or, as the far end, echoes audio, records meta
 * packets and keeps the line alive.
 */
final class Leg implements Runnable
{
	/** A meta packet is exactly this long; byte 0 is the command. */
	static final int MetaLength = 229;

	final int port;
	final boolean farEnd;
	volatile Leg other;
	private final StubServer server;
	private final Call call;
	private final DatagramSocket socket;
	private volatile SocketAddress peer;
	private volatile long closeAt = Long.MAX_VALUE;

	Leg(StubServer server, Call call, boolean farEnd) throws IOException
	{
		this.server = server;
		this.call = call;
		this.farEnd = farEnd;
		this.socket = server.OpenVoiceSocket();
		this.port = socket.getLocalPort();
		socket.setSoTimeout(200);
	}

	void Start()
	{
		Thread thread = new Thread(this, "stub-voice-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	/** The byte the caller gets after 3: its port minus BasePort+100. */
	int PortByte()
	{
		return port - server.basePort - 100;
	}

	@Override
	public void run()
	{
		long lastPacket = System.currentTimeMillis();
		long lastKeepAlive = 0;
		try
		{
			while (!socket.isClosed() && System.currentTimeMillis() < closeAt)
			{
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				try
				{
					socket.receive(packet);
				}
				catch (SocketTimeoutException ex)
				{
					long now = System.currentTimeMillis();
					if (now - lastPacket > 60000)
					{
						call.End();
						break;
					}
					if (farEnd && peer != null && call.GetState().equals(Call.ANSWERED) && now - lastKeepAlive >= 1000)
					{
						Send(new byte[4]);
						lastKeepAlive = now;
					}
					continue;
				}
				lastPacket = System.currentTimeMillis();
				if (peer == null)
				{
					peer = packet.getSocketAddress();
				}
				Handle(packet);
			}
		}
		catch (IOException ex)
		{
			// Closed.
		}
		Close();
	}

	private void Handle(DatagramPacket packet) throws IOException
	{
		int length = packet.getLength();
		boolean stop = false;
		if (length == MetaLength)
		{
			int command = packet.getData()[0] & 0xFF;
			call.RecordMeta(command);
			stop = command == Call.MetaStop || command == Call.MetaOutOfCredit;
		}
		else if (length >= 9)
		{
			call.CountAudio();
		}
		if (farEnd)
		{
			if (length >= 9 && length != MetaLength)
			{
				socket.send(new DatagramPacket(packet.getData(), length, peer));
			}
		}
		else
		{
			Leg to = other;
			if (to != null && to.peer != null)
			{
				to.socket.send(new DatagramPacket(packet.getData(), length, to.peer));
			}
		}
		if (stop)
		{
			call.End();
		}
	}

	private void Send(byte[] data)
	{
		SocketAddress address = peer;
		if (address == null)
		{
			return;
		}
		try
		{
			socket.send(new DatagramPacket(data, data.length, address));
		}
		catch (IOException ex)
		{
			// Closed.
		}
	}

	void SendMeta(int command)
	{
		byte[] meta = new byte[MetaLength];
		meta[0] = (byte) command;
		Send(meta);
	}

	/** Closes after a second, so that a last Stop still gets through. */
	void CloseSoon()
	{
		closeAt = Math.min(closeAt, System.currentTimeMillis() + 1000);
	}

	void Close()
	{
		if (!socket.isClosed())
		{
			socket.close();
			server.ReleaseVoicePort(port);
		}
	}
}

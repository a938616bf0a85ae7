// Stand-in for the service's server, written from the app's code; no part of the app.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A registered user's push socket. Pushes (messages, call offers) go one at a time; ReadLoop reads
 * the client's answer bytes and counts its 0xFF pings.
 */
final class PushChannel
{
	final StubServer.Account account;
	private final StubServer server;
	private final Socket socket;
	private final OutputStream out;
	private final LinkedBlockingQueue<Integer> replies = new LinkedBlockingQueue<Integer>();
	private final ExecutorService pusher = Executors.newSingleThreadExecutor(StubServer::DaemonThread);
	private final Object exchangeLock = new Object();
	private volatile boolean closed;

	PushChannel(StubServer server, StubServer.Account account, Socket socket) throws IOException
	{
		this.server = server;
		this.account = account;
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	/** Reads the client's bytes until the socket ends; runs on the thread that served the register. */
	void ReadLoop()
	{
		try
		{
			socket.setSoTimeout(0);
			InputStream in = socket.getInputStream();
			int b;
			while ((b = in.read()) >= 0)
			{
				if (b != 0xFF)
				{
					replies.offer(b);
				}
				else
				{
					account.pings.incrementAndGet();
				}
			}
		}
		catch (IOException ex)
		{
			// The socket ended.
		}
		Close();
	}

	/** Queues a message push; the future tells whether the client downloaded it. */
	Future<Boolean> Push(final StubServer.Message message)
	{
		return pusher.submit(() -> PushMessage(message));
	}

	private boolean PushMessage(StubServer.Message message) throws IOException
	{
		synchronized (exchangeLock)
		{
			if (closed)
			{
				return false;
			}
			long from = Long.parseLong(message.from);
			ByteBuffer head;
			if (StubServer.Message.DATA.equals(message.kind))
			{
				head = Codec.Buffer(19);
				head.put(Codec.MiniHeader(8));
				head.putLong(from);
				head.putInt(message.body.length);
				head.put((byte) message.GetType());
			}
			else
			{
				head = Codec.Buffer(16);
				head.put(Codec.MiniHeader(message.Instruction()));
				head.putLong(from);
				head.putShort((short) message.body.length);
			}
			if (Exchange(head.array(), 15000) != 0xC8)
			{
				return false;
			}
			ByteBuffer body = Codec.Buffer(message.body.length + 8);
			body.put(message.body);
			body.putLong(from);
			return Exchange(body.array(), 30000) == 0xC8;
		}
	}

	/** Sends the 34-byte call offer; returns the client's answer (2 accept, 4 refuse) or -1. */
	int OfferCall(Call call)
	{
		synchronized (exchangeLock)
		{
			ByteBuffer offer = Codec.Buffer(34);
			offer.put(Codec.MiniHeader(3));
			offer.putLong(Long.parseLong(call.callerExt));
			offer.putLong(call.id);
			offer.put(server.loopback.getAddress());
			offer.put((byte) 1);
			try
			{
				return Exchange(offer.array(), 15000);
			}
			catch (IOException ex)
			{
				return -1;
			}
		}
	}

	private int Exchange(byte[] data, int timeoutMs) throws IOException
	{
		replies.clear();
		try
		{
			out.write(data);
			out.flush();
			Integer reply = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
			return reply == null ? -1 : reply;
		}
		catch (IOException ex)
		{
			Close();
			throw ex;
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/** Sends the lone cancel byte 0x05 and closes. */
	void Kick()
	{
		try
		{
			out.write(5);
			out.flush();
		}
		catch (IOException ex)
		{
			// Closed already.
		}
		Close();
	}

	void Close()
	{
		if (closed)
		{
			return;
		}
		closed = true;
		StubServer.CloseQuietly(socket);
		pusher.shutdown();
		server.ChannelClosed(this);
		StubServer.Log("push channel of " + account.ext + " closed");
	}
}

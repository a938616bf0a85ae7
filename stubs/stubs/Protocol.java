// Stand-in for the service's server, written from the app's code; no part of the app.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The exchanges on TCP BasePort+0..+4 (dispatched on the port and header byte [5]) and the news
 * datagrams on UDP +99.
 */
final class Protocol
{
	private static final int Ok = 0xC8;
	private static final int NothingToDeliver = 204;
	private static final int NotAllowed = 14;
	private static final int NotTrusted = 15;
	private static final int WrongSession = 9;
	private static final int WrongRequest = 7;
	private static final int WrongInstruction = 8;
	private static final int NoRoute = 11;
	private static final int PhoneNotRegistered = 13;
	private static final int OutOfCredit = 23;

	private final StubServer server;

	Protocol(StubServer server)
	{
		this.server = server;
	}

	/** Serves one connection on BasePort+offset until its exchange is over. */
	void Serve(int offset, Socket socket)
	{
		try
		{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			// The register socket is opened before the login and may sit idle meanwhile.
			socket.setSoTimeout(offset == 3 ? 0 : 30000);
			byte[] mini;
			try
			{
				mini = Codec.ReadFully(in, 6);
			}
			catch (EOFException ex)
			{
				return;
			}
			socket.setSoTimeout(30000);
			int instruction = mini[5] & 0xFF;
			if (offset == 0 || offset == 1)
			{
				if (instruction == 1)
				{
					ClientCalling(mini, socket, in, out);
				}
				else if (instruction == 2)
				{
					Ringing(mini, socket, in, out);
				}
				else
				{
					out.write(WrongInstruction);
				}
			}
			else if (offset == 2)
			{
				if (instruction == 12)
				{
					Login(mini, in, out);
				}
				else if (instruction == 6)
				{
					CheckUserExts(mini, socket, in, out);
				}
				else if (instruction == 21)
				{
					ResolveAlias(mini, in, out);
				}
				else
				{
					out.write(WrongInstruction);
				}
			}
			else if (offset == 3)
			{
				if (instruction == 0)
				{
					Register(mini, socket, in, out);
				}
				else if (instruction == 1)
				{
					Unregister(mini, in, out);
				}
				else if (instruction == 2 || instruction == 5 || instruction == 7)
				{
					PutMessage(instruction, mini, in, out);
				}
				else if (instruction == 8)
				{
					PutDataMessage(mini, socket, in, out);
				}
				else if (instruction == 11 || instruction == 12)
				{
					ClientRouting(instruction, mini, in, out);
				}
				else if (instruction == 30)
				{
					CheckIfRegistered(mini, in, out);
				}
				else
				{
					out.write(WrongInstruction);
				}
			}
			else if (instruction == 5 || instruction == 7 || instruction == 8)
			{
				GetMessage(instruction, mini, in, out);
			}
			else
			{
				out.write(WrongInstruction);
			}
			out.flush();
		}
		catch (IOException ex)
		{
			if (!server.IsClosed())
			{
				StubServer.Log("connection on +" + offset + " ended: " + ex);
			}
		}
		finally
		{
			StubServer.CloseQuietly(socket);
		}
	}

	// ---- Common steps ----

	/** Reads the 40-byte SessionHeader; answers 9 and returns null when it names no valid login. */
	private StubServer.LoginSession ReadSession(byte[] mini, int total, InputStream in, OutputStream out, ByteBuffer[] whole)
			throws IOException
	{
		byte[] header = Codec.ReadRest(in, mini, total);
		whole[0] = Codec.Wrap(header);
		StubServer.LoginSession session = server.FindSession(header, 32);
		if (session == null || session.account.number != whole[0].getLong(6) || session.account.status != 1
				|| session.account.billingId != whole[0].getLong(24)
				|| !Codec.HeaderTerminalId(header).equals(Codec.TruncatedTerminalId(session.account.terminalId)))
		{
			out.write(WrongSession);
			return null;
		}
		return session;
	}

	private StubServer.LoginSession ReadSession(byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		return ReadSession(mini, 40, in, out, new ByteBuffer[1]);
	}

	/** Answers 200 followed at once by a fresh i32 salt. */
	private int SendSalt(OutputStream out) throws IOException
	{
		int salt = server.random.nextInt();
		ByteBuffer reply = Codec.Buffer(5);
		reply.put((byte) Ok);
		reply.putInt(salt);
		out.write(reply.array());
		out.flush();
		return salt;
	}

	/** A valid session and the salt sent for the signature that follows. */
	private record Signed(StubServer.LoginSession session, int salt)
	{
		/** Whether the 20 bytes at offset 8 of block sign data. */
		boolean Signs(byte[] block, long data)
		{
			return Same(block, 8, Codec.Signature(session.account, salt, data));
		}
	}

	/** ReadSession, then SendSalt; null (9 answered) when the session is not valid. */
	private Signed OpenSigned(byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		StubServer.LoginSession session = ReadSession(mini, in, out);
		return session == null ? null : new Signed(session, SendSalt(out));
	}

	private static boolean Same(byte[] data, int offset, byte[] signature)
	{
		return Arrays.equals(Arrays.copyOfRange(data, offset, offset + signature.length), signature);
	}

	// ---- BasePort+2 ----

	private void Login(byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		byte[] header = Codec.ReadRest(in, mini, 32);
		ByteBuffer fields = Codec.Wrap(header);
		long userExt = fields.getLong(6);
		long billingId = fields.getLong(24);
		StubServer.Account account = server.FindAccount(userExt);
		if (account == null)
		{
			StubServer.Log("login " + userExt + ": unknown account");
			out.write(0);
			return;
		}
		if (account.status != 1)
		{
			StubServer.Log("login " + userExt + ": disabled");
			out.write(2);
			return;
		}
		int salt = SendSalt(out);
		byte[] signature = Codec.ReadFully(in, 20);
		int length = Codec.Wrap(Codec.ReadFully(in, 2)).getShort() & 0xFFFF;
		Codec.ReadFully(in, length);
		if (!Arrays.equals(signature, Codec.LoginSignature(account, salt, billingId, account.pin))
				|| billingId != account.billingId
				|| !Codec.HeaderTerminalId(header).equals(Codec.TruncatedTerminalId(account.terminalId)))
		{
			StubServer.Log("login " + userExt + ": wrong PIN or keys");
			out.write(3);
			return;
		}
		StubServer.LoginSession session = server.NewSession(account);
		byte[] info = server.UserInfo(account, session);
		byte[] reply = new byte[1 + info.length];
		reply[0] = (byte) Ok;
		System.arraycopy(info, 0, reply, 1, info.length);
		out.write(reply);
		StubServer.Log("login " + userExt + ": ok");
	}

	private void CheckUserExts(byte[] mini, Socket socket, InputStream in, OutputStream out) throws IOException
	{
		StubServer.LoginSession session = ReadSession(mini, in, out);
		if (session == null)
		{
			return;
		}
		// No count: the extensions are whatever arrives after the header.
		ByteArrayOutputStream numbers = new ByteArrayOutputStream();
		socket.setSoTimeout(300);
		byte[] chunk = new byte[1024];
		try
		{
			int read;
			while ((read = in.read(chunk)) > 0)
			{
				numbers.write(chunk, 0, read);
			}
		}
		catch (SocketTimeoutException ex)
		{
			// Nothing more came.
		}
		byte[] data = numbers.toByteArray();
		server.RecordCheckedUserExts(session.account, Codec.Wrap(data));
		StubServer.Log("check user exts " + session.account.ext + ": " + data.length / 8);
		int result = 0;
		if (data.length >= 8)
		{
			StubServer.Account account = server.FindAccount(Codec.Wrap(data).getLong(0));
			result = (account != null && account.status == 1) ? 1 : 0;
		}
		out.write(new byte[] { (byte) Ok, (byte) result });
	}

	private void ResolveAlias(byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		ByteBuffer[] header = new ByteBuffer[1];
		if (ReadSession(mini, 48, in, out, header) == null)
		{
			return;
		}
		Long resolved = server.ResolveAlias(header[0].getLong(40));
		if (resolved == null)
		{
			out.write(NoRoute);
			return;
		}
		ByteBuffer reply = Codec.Buffer(9);
		reply.put((byte) Ok);
		reply.putLong(resolved);
		out.write(reply.array());
	}

	// ---- BasePort+3 ----

	private void Register(byte[] mini, Socket socket, InputStream in, OutputStream out) throws IOException
	{
		StubServer.LoginSession session = ReadSession(mini, 52, in, out, new ByteBuffer[1]);
		if (session == null)
		{
			return;
		}
		// 52 bytes, or 53 with the real-time voicemail flag: only counting tells them apart.
		socket.setSoTimeout(200);
		try
		{
			if (in.read() < 0)
			{
				return;
			}
		}
		catch (SocketTimeoutException ex)
		{
			// No 53rd byte.
		}
		socket.setSoTimeout(0);
		out.write(Ok);
		out.flush();
		PushChannel channel = new PushChannel(server, session.account, socket);
		server.SetChannel(session.account, channel);
		StubServer.Log("register " + session.account.ext + ": ok");
		channel.ReadLoop();
	}

	private void Unregister(byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		StubServer.LoginSession session = ReadSession(mini, in, out);
		if (session == null)
		{
			return;
		}
		PushChannel channel = server.RemoveChannel(session.account.number);
		out.write(Ok);
		out.flush();
		if (channel != null)
		{
			channel.Close();
		}
		StubServer.Log("unregister " + session.account.ext);
	}

	/** SMS (2), voicemail (5) and text (7): i64 dest ‖ signature ‖ u16 length ‖ body. */
	private void PutMessage(int instruction, byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		Signed signed = OpenSigned(mini, in, out);
		if (signed == null)
		{
			return;
		}
		StubServer.Account account = signed.session().account;
		byte[] head = Codec.ReadFully(in, 30);
		ByteBuffer fields = Codec.Wrap(head);
		long dest = fields.getLong(0);
		int length = fields.getShort(28) & 0xFFFF;
		byte[] body = Codec.ReadFully(in, length);
		if (!signed.Signs(head, dest))
		{
			out.write(NotTrusted);
			return;
		}
		if (account.prepaid && server.Balance(account) <= 0)
		{
			out.write(OutOfCredit);
			return;
		}
		if (instruction == 2)
		{
			if (!account.smsSupported)
			{
				out.write(NotAllowed);
				return;
			}
			StubServer.Message sms = server.Record(new StubServer.Message(StubServer.Message.SMS, account.ext,
					Long.toString(dest), body, 0));
			sms.state = StubServer.Message.SENT;
			out.write(Ok);
			StubServer.Log("SMS " + account.ext + " -> " + dest + ": sent");
			return;
		}
		StubServer.Account to = server.FindAccount(dest);
		if (to == null)
		{
			out.write(NoRoute);
			return;
		}
		String kind = instruction == 5 ? StubServer.Message.VOICEMAIL : StubServer.Message.TEXT;
		StubServer.Message message = server.Record(new StubServer.Message(kind, account.ext, to.ext, body, 0));
		out.write(Ok);
		out.flush();
		server.DeliverLater(message);
	}

	/** i64 dest ‖ signature ‖ i32 M ‖ M bytes ‖ optional second signature; answers 201 and the charge. */
	private void PutDataMessage(byte[] mini, Socket socket, InputStream in, OutputStream out) throws IOException
	{
		Signed signed = OpenSigned(mini, in, out);
		if (signed == null)
		{
			return;
		}
		StubServer.Account account = signed.session().account;
		byte[] head = Codec.ReadFully(in, 32);
		ByteBuffer fields = Codec.Wrap(head);
		long dest = fields.getLong(0);
		int length = fields.getInt(28);
		if (length < 0 || length > 64 * 1024 * 1024)
		{
			out.write(WrongRequest);
			return;
		}
		byte[] body = Codec.ReadFully(in, length);
		// No flag tells whether a second signature follows: wait briefly for it.
		byte[] signature2 = null;
		socket.setSoTimeout(200);
		int first = -1;
		try
		{
			first = in.read();
		}
		catch (SocketTimeoutException ex)
		{
			// Signed once.
		}
		socket.setSoTimeout(30000);
		if (first >= 0)
		{
			signature2 = Codec.ReadRest(in, new byte[] { (byte) first }, 20);
		}
		if (!signed.Signs(head, dest)
				|| (signature2 != null && !Arrays.equals(signature2, Codec.Signature2(account, signed.salt(), body))))
		{
			out.write(NotTrusted);
			return;
		}
		List<Integer> types = new ArrayList<Integer>();
		List<byte[]> segments = new ArrayList<byte[]>();
		if (!Codec.ParseSegments(body, types, segments) || types.isEmpty())
		{
			out.write(WrongRequest);
			return;
		}
		for (int type : types)
		{
			if (type != 6 && type != 7 && type != 8 && (type >= 64 || (account.allowedDataSegmentTypes & (1L << type)) == 0))
			{
				out.write(NotAllowed);
				return;
			}
		}
		int amount = 0;
		byte[] transfer = types.contains(12) ? segments.get(types.indexOf(12)) : null;
		if (transfer != null)
		{
			amount = transfer.length == 4 ? Codec.Wrap(transfer).getInt() : 0;
			if (amount <= 0)
			{
				out.write(WrongRequest);
				return;
			}
		}
		StubServer.Account to = server.FindAccount(dest);
		ByteBuffer reply = Codec.Buffer(5);
		reply.put((byte) 201);
		if (to == null)
		{
			if (transfer != null)
			{
				out.write(NoRoute);
				return;
			}
			StubServer.Message message = server.Record(new StubServer.Message(StubServer.Message.DATA, account.ext,
					Long.toString(dest), body, StubServer.NoRouteCharge));
			message.state = StubServer.Message.NO_ROUTE;
			reply.putInt(StubServer.NoRouteCharge);
			out.write(reply.array());
			StubServer.Log("DATA " + account.ext + " -> " + dest + ": no route");
			return;
		}
		// One hundredth per started KB, plus the amount of a credit transfer.
		int charge = (length + 1023) / 1024 + amount;
		if (!server.Charge(account, charge))
		{
			out.write(OutOfCredit);
			return;
		}
		if (amount > 0)
		{
			server.Credit(to, amount);
		}
		StubServer.Message message = server.Record(new StubServer.Message(StubServer.Message.DATA, account.ext, to.ext, body, charge));
		reply.putInt(charge);
		out.write(reply.array());
		out.flush();
		server.DeliverLater(message);
	}

	private void ClientRouting(int instruction, byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		Signed signed = OpenSigned(mini, in, out);
		if (signed == null)
		{
			return;
		}
		StubServer.Account account = signed.session().account;
		// A lone 0x05 and the end of the stream instead of the 30 bytes: the caller hung up.
		int first = in.read();
		if (first < 0)
		{
			return;
		}
		byte[] payload;
		try
		{
			payload = Codec.ReadRest(in, new byte[] { (byte) first }, 30);
		}
		catch (EOFException ex)
		{
			StubServer.Log("routing " + account.ext + ": cancelled");
			return;
		}
		// An advert's routing sends its i64 advert id after the 30 bytes, in the same write.
		long advertId = in.available() >= 8 ? Codec.Wrap(Codec.ReadFully(in, 8)).getLong() : 0;
		long number = Codec.Wrap(payload).getLong(0);
		if (!signed.Signs(payload, number))
		{
			out.write(NotTrusted);
			return;
		}
		StubServer.Account callee = server.FindAccount(number);
		boolean askedLine = instruction == 12;
		boolean line;
		int reply;
		if (callee == account)
		{
			out.write(4);
			return;
		}
		else if (callee != null)
		{
			if (callee.status != 1 || (server.GetChannel(callee.number) == null && callee.callAnswer == StubServer.CALL_OFFLINE))
			{
				out.write(PhoneNotRegistered);
				return;
			}
			line = false;
			reply = askedLine ? 22 : 2;
		}
		else
		{
			if (account.prepaid && server.Balance(account) <= 0)
			{
				out.write(OutOfCredit);
				return;
			}
			line = true;
			reply = askedLine ? 2 : 22;
		}
		synchronized (server)
		{
			signed.session().routedNumber = number;
			signed.session().routedLine = line;
		}
		int sponsorCredit = server.RouteAdvert(account, advertId);
		// An advert's reply block runs 4 bytes longer: the sponsor credit left.
		ByteBuffer answer = Codec.Buffer(advertId != 0 ? 21 : 17);
		answer.put((byte) reply);
		answer.put(server.loopback.getAddress());
		answer.putFloat(line ? 0.05f : 0f);
		answer.putFloat(line ? 0.08f : 0f);
		answer.putFloat(line ? 0.10f : 0f);
		if (advertId != 0)
		{
			answer.putInt(sponsorCredit);
		}
		out.write(answer.array());
		StubServer.Log("routing " + account.ext + " -> " + number + ": " + reply + (line ? " (line)" : "")
				+ (advertId != 0 ? " (advert " + advertId + ", sponsor credit " + sponsorCredit + ")" : ""));
	}

	private void CheckIfRegistered(byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		if (ReadSession(mini, in, out) == null)
		{
			return;
		}
		int count = Codec.Wrap(Codec.ReadFully(in, 2)).getShort() & 0xFFFF;
		ByteBuffer numbers = Codec.Wrap(Codec.ReadFully(in, 8 * count));
		ByteBuffer reply = Codec.Buffer(1 + 8 * count);
		reply.put((byte) Ok);
		for (int i = 0; i < count; i++)
		{
			long number = numbers.getLong();
			StubServer.Account account = number > 0 ? server.FindAccount(number) : null;
			reply.putLong(account != null && account.status == 1 ? number : 0L);
		}
		out.write(reply.array());
	}

	// ---- BasePort+4 ----

	/** Pulls the oldest queued voicemail (5), text (7) or data message (8); 204 when there is none. */
	private void GetMessage(int instruction, byte[] mini, InputStream in, OutputStream out) throws IOException
	{
		Signed signed = OpenSigned(mini, in, out);
		if (signed == null)
		{
			return;
		}
		StubServer.Account account = signed.session().account;
		byte[] request = Codec.ReadFully(in, 28);
		long own = Codec.Wrap(request).getLong(0);
		if (own != account.number || !signed.Signs(request, own))
		{
			out.write(NotTrusted);
			return;
		}
		String kind = instruction == 5 ? StubServer.Message.VOICEMAIL
				: (instruction == 7 ? StubServer.Message.TEXT : StubServer.Message.DATA);
		StubServer.Message message = server.TakeQueued(account.ext, kind);
		if (message == null)
		{
			out.write(NothingToDeliver);
			return;
		}
		boolean delivered = false;
		try
		{
			ByteBuffer trailer = Codec.Buffer(24);
			trailer.putLong(Long.parseLong(message.from));
			trailer.putLong(Codec.Ticks(message.time));
			trailer.putLong(0L);
			if (instruction == 8)
			{
				ByteBuffer size = Codec.Buffer(6);
				size.put((byte) Ok);
				size.putInt(message.body.length);
				size.put((byte) message.GetType());
				out.write(size.array());
				out.flush();
				if (in.read() != Ok)
				{
					return;
				}
				ByteBuffer data = Codec.Buffer(message.body.length + 24);
				data.put(message.body);
				data.put(trailer.array());
				out.write(data.array());
			}
			else
			{
				ByteBuffer data = Codec.Buffer(3 + message.body.length + 24);
				data.put((byte) Ok);
				data.putShort((short) message.body.length);
				data.put(message.body);
				data.put(trailer.array());
				out.write(data.array());
			}
			out.flush();
			delivered = in.read() == Ok;
		}
		finally
		{
			message.state = delivered ? StubServer.Message.PULLED : StubServer.Message.QUEUED;
			StubServer.Log(message.kind + " " + message.from + " -> " + message.to + ": " + message.state);
		}
	}

	// ---- BasePort+0 / +1 ----

	/** MiniHeader(1) ‖ session ‖ quality ‖ cidType ‖ i64 cid; the reply is held while the callee rings. */
	private void ClientCalling(byte[] mini, Socket socket, InputStream in, OutputStream out) throws IOException
	{
		byte[] request = Codec.ReadRest(in, mini, 24);
		StubServer.LoginSession session = server.FindSession(request, 6);
		if (session == null)
		{
			out.write(WrongSession);
			return;
		}
		int quality = request[14];
		int cidType = request[15];
		long number;
		boolean line;
		synchronized (server)
		{
			number = session.routedNumber;
			line = session.routedLine;
			session.routedNumber = -1;
		}
		if (number < 0)
		{
			out.write(NoRoute);
			return;
		}
		Call call = server.NewCall(session.account.ext, Long.toString(number), line, quality, false);
		StubServer.Account callee = line ? null : server.FindAccount(number);
		PushChannel channel = callee == null ? null : server.GetChannel(callee.number);
		if (line)
		{
			call.AnswerNow();
		}
		else if (channel != null)
		{
			server.OfferCall(call, channel);
		}
		else if (callee != null && callee.callAnswer == StubServer.CALL_RING)
		{
			call.SetState(Call.OFFERED, Call.RINGING);
		}
		else if (callee != null && callee.callAnswer == StubServer.CALL_BUSY)
		{
			call.Refused(Call.BUSY);
		}
		else
		{
			call.Refused(Call.FAILED);
			out.write(PhoneNotRegistered);
			return;
		}
		socket.setSoTimeout(100);
		long end = System.currentTimeMillis() + 125000;
		while (true)
		{
			String state = call.GetState();
			if (state.equals(Call.ANSWERED))
			{
				Leg leg = call.GetCallerLeg();
				if (cidType == 0)
				{
					out.write(new byte[] { 3, (byte) leg.PortByte(), (byte) call.conversationId });
				}
				else
				{
					out.write(new byte[] { 3, (byte) leg.PortByte() });
				}
				return;
			}
			if (state.equals(Call.BUSY))
			{
				out.write(4);
				return;
			}
			if (state.equals(Call.FAILED))
			{
				out.write(16);
				return;
			}
			if (!state.equals(Call.OFFERED) && !state.equals(Call.RINGING))
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				call.Cancel();
				return;
			}
			try
			{
				int b = in.read();
				if (b == 5 || b < 0)
				{
					call.Cancel();
					return;
				}
			}
			catch (SocketTimeoutException ex)
			{
				// Still ringing.
			}
		}
	}

	/** MiniHeader(2) ‖ i64 call id; answers 200 and the 12-byte ReplyRinging, then waits for 3 or 4. */
	private void Ringing(byte[] mini, Socket socket, InputStream in, OutputStream out) throws IOException
	{
		byte[] request = Codec.ReadRest(in, mini, 14);
		Call call = server.FindCall(Codec.Wrap(request).getLong(6));
		if (call == null)
		{
			out.write(WrongSession);
			return;
		}
		try
		{
			if (!call.Ring(socket))
			{
				out.write(6);
				return;
			}
		}
		catch (IOException ex)
		{
			call.SetState(Call.OFFERED, Call.FAILED);
			out.write(19);
			return;
		}
		ByteBuffer reply = Codec.Buffer(13);
		reply.put((byte) Ok);
		reply.putShort((short) call.GetCalleeLeg().port);
		reply.put((byte) 0);
		reply.putLong(Long.parseLong(call.callerExt));
		reply.put((byte) call.quality);
		out.write(reply.array());
		out.flush();
		socket.setSoTimeout(130000);
		int answer;
		try
		{
			answer = in.read();
		}
		catch (IOException ex)
		{
			answer = -1;
		}
		call.SetState(Call.RINGING, answer == 3 ? Call.ANSWERED : Call.BUSY);
	}

	// ---- UDP BasePort+99 ----

	/** SessionHeader(13) ‖ i16 L ‖ L bytes of text (‖ 8 stray zeros); answers 19 bytes of news. */
	byte[] News(DatagramPacket packet)
	{
		byte[] data = Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
		ByteBuffer reply = Codec.Buffer(19);
		if (data.length < 42)
		{
			reply.put((byte) WrongRequest);
			return reply.array();
		}
		ByteBuffer fields = Codec.Wrap(data);
		StubServer.LoginSession session = server.FindSession(data, 32);
		if (session == null || session.account.number != fields.getLong(6))
		{
			reply.put((byte) WrongSession);
			return reply.array();
		}
		StubServer.Account account = session.account;
		int length = Math.min(fields.getShort(40) & 0xFFFF, data.length - 42);
		server.RecordNews(account, new String(data, 42, length, StandardCharsets.UTF_8));
		reply.put((byte) Ok);
		reply.putInt(server.Balance(account));
		reply.put((byte) Math.min(127, server.CountQueued(account.ext, StubServer.Message.VOICEMAIL)));
		reply.put((byte) 0);
		reply.putLong(Codec.Ticks(System.currentTimeMillis()));
		reply.put((byte) Math.min(127, server.CountQueued(account.ext, StubServer.Message.TEXT)));
		reply.put((byte) Math.min(127, server.CountQueued(account.ext, StubServer.Message.DATA)));
		reply.putShort((short) 0);
		return reply.array();
	}
}

// Stand-in for the service's server, written from the app's code; no part of the app.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * A working stand-in for the app's server on loopback: TCP BasePort+0..+4, news on UDP +99, voice
 * relay on UDP +100.., HTTPS pages on the web port, and Java methods with which a test plays the
 * other party.
 */
public final class StubServer
{
	public static final String Ip = "127.0.0.1";
	public static final String AppProtocolLink = "linkplus://";

	/** What a call to an account without a push channel does: refused (13), rings or is busy. */
	public static final int CALL_OFFLINE = 0;
	public static final int CALL_RING = 1;
	public static final int CALL_BUSY = 3;

	static final int NoRouteCharge = 1000000000;

	/** One account of the service. The options may be changed at any time; they apply from the next login. */
	public static final class Account
	{
		public final String ext;
		public final long pin;
		public final String terminalId;
		public final long billingId;
		public final long key1;
		public final long key2;
		public final long key3;
		/** 1 active, 2 disabled. */
		public volatile int status = 1;
		public volatile boolean prepaid;
		public volatile boolean smsSupported = true;
		public volatile long allowedDataSegmentTypes = -1L;
		public volatile boolean trackingAllowed;
		/** Sent in the activation answer: whether the app sends sync packets. */
		public volatile boolean sendSyncPacket = true;
		public volatile boolean usesGlobalPhoneCredit;
		public volatile int callAnswer = CALL_OFFLINE;
		/** Ping bytes received on the account's push sockets. */
		public final AtomicInteger pings = new AtomicInteger();
		final long number;
		int balance;

		Account(long number, long pin, String terminalId, long billingId, long key1, long key2, long key3)
		{
			this.number = number;
			this.ext = Long.toString(number);
			this.pin = pin;
			this.terminalId = terminalId;
			this.billingId = billingId;
			this.key1 = key1;
			this.key2 = key2;
			this.key3 = key3;
		}
	}

	/** A top-up voucher: a numeric code and an amount in hundredths. */
	public static final class Voucher
	{
		public final String code;
		public final int amount;
		volatile boolean used;

		Voucher(String code, int amount)
		{
			this.code = code;
			this.amount = amount;
		}
	}

	/** A text, SMS, voicemail or data message that passed through the server. */
	public static final class Message
	{
		public static final String TEXT = "TEXT";
		public static final String SMS = "SMS";
		public static final String VOICEMAIL = "VOICEMAIL";
		public static final String DATA = "DATA";

		public static final String DELIVERING = "DELIVERING";
		public static final String PUSHED = "PUSHED";
		public static final String QUEUED = "QUEUED";
		public static final String PULLED = "PULLED";
		public static final String SENT = "SENT";
		public static final String NO_ROUTE = "NO_ROUTE";

		public final String kind;
		public final String from;
		public final String to;
		public final byte[] body;
		public final long time = System.currentTimeMillis();
		public final int charge;
		private final List<Integer> segmentTypes = new ArrayList<Integer>();
		private final List<byte[]> segmentData = new ArrayList<byte[]>();
		volatile String state;

		Message(String kind, String from, String to, byte[] body, int charge)
		{
			this.kind = kind;
			this.from = from;
			this.to = to;
			this.body = body;
			this.charge = charge;
			if (DATA.equals(kind))
			{
				Codec.ParseSegments(body, segmentTypes, segmentData);
			}
		}

		public String GetState()
		{
			return state;
		}

		/** The text of a text or SMS, or the text segment of a data message (null if none). */
		public String GetText()
		{
			if (TEXT.equals(kind) || SMS.equals(kind))
			{
				return new String(body, StandardCharsets.UTF_8);
			}
			byte[] text = GetSegment(0);
			return text == null ? null : new String(text, StandardCharsets.UTF_8);
		}

		public List<Integer> GetSegmentTypes()
		{
			return Collections.unmodifiableList(segmentTypes);
		}

		/** The first segment of this type, or null. */
		public byte[] GetSegment(int type)
		{
			int index = segmentTypes.indexOf(type);
			return index < 0 ? null : segmentData.get(index);
		}

		/** The content type of a data message: its first segment that is not FROM, DURATION or FILENAME. */
		int GetType()
		{
			for (int type : segmentTypes)
			{
				if (type != 6 && type != 7 && type != 8)
				{
					return type;
				}
			}
			return segmentTypes.isEmpty() ? 127 : segmentTypes.get(0);
		}

		int Instruction()
		{
			return VOICEMAIL.equals(kind) ? 5 : (DATA.equals(kind) ? 8 : 7);
		}
	}

	/** A login: the account, its 8 session bytes and the number last routed by it (guarded by the server). */
	static final class LoginSession
	{
		final Account account;
		final byte[] id;
		long routedNumber = -1;
		boolean routedLine;

		LoginSession(Account account, byte[] id)
		{
			this.account = account;
			this.id = id;
		}
	}

	final int basePort;
	final int webPort;
	final SecureRandom random = new SecureRandom();
	final ExecutorService pool = Executors.newCachedThreadPool(StubServer::DaemonThread);
	final InetAddress loopback;

	private final List<ServerSocket> serverSockets = new ArrayList<ServerSocket>();
	private DatagramSocket newsSocket;
	private final Web web;
	private final Protocol protocol;
	private final Set<Socket> openSockets = Collections.synchronizedSet(new HashSet<Socket>());
	private volatile boolean closed;

	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	private final Map<Long, LoginSession> sessions = new HashMap<Long, LoginSession>();
	private final Map<Long, PushChannel> channels = new HashMap<Long, PushChannel>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Set<String> usedTokens = new HashSet<String>();
	private final Map<String, Voucher> vouchers = new HashMap<String, Voucher>();
	private final Map<Long, Long> aliases = new HashMap<Long, Long>();
	private final List<Message> messages = new ArrayList<Message>();
	private final Map<Long, List<String>> newsTexts = new HashMap<Long, List<String>>();
	private final Map<Long, List<Long>> checkedUserExts = new HashMap<Long, List<Long>>();
	private final List<Call> calls = new ArrayList<Call>();
	private final Map<Long, Integer> advertCredits = new HashMap<Long, Integer>();
	private final Map<Long, Long> routedAdverts = new HashMap<Long, Long>();
	private final Set<Integer> voicePorts = new HashSet<Integer>();
	private long nextNumber = 447700900001L;

	/**
	 * Starts the server. basePort 0 picks a free block of ports at or above 3000; webPort 0 picks a
	 * free web port.
	 */
	public StubServer(int basePort, int webPort) throws IOException
	{
		loopback = InetAddress.getByName(Ip);
		protocol = new Protocol(this);
		if (basePort != 0)
		{
			if (basePort < 2900)
			{
				throw new IllegalArgumentException("BasePort must be 2900 or more: the app takes voice ports below 3000 for errors");
			}
			if (!TryBind(basePort))
			{
				throw new BindException("Ports " + basePort + "+0..+4/+99 are not free");
			}
		}
		else
		{
			int start = random.nextInt(70);
			int tries = 0;
			while (!TryBind(3000 + 400 * ((start + tries) % 72)))
			{
				tries++;
				if (tries >= 72)
				{
					throw new BindException("No free port block found");
				}
			}
		}
		this.basePort = serverSockets.get(0).getLocalPort();
		for (int offset = 0; offset < serverSockets.size(); offset++)
		{
			final ServerSocket serverSocket = serverSockets.get(offset);
			final int portOffset = offset;
			StartThread("stub-tcp-" + (this.basePort + offset), () -> AcceptLoop(serverSocket, portOffset));
		}
		StartThread("stub-news", this::NewsLoop);
		try
		{
			web = new Web(this, webPort);
		}
		catch (IOException ex)
		{
			Close();
			throw ex;
		}
		this.webPort = web.GetPort();
	}

	private boolean TryBind(int base)
	{
		List<ServerSocket> bound = new ArrayList<ServerSocket>();
		try
		{
			for (int offset = 0; offset <= 4; offset++)
			{
				ServerSocket serverSocket = new ServerSocket();
				bound.add(serverSocket);
				serverSocket.bind(new InetSocketAddress(loopback, base + offset), 50);
			}
			newsSocket = new DatagramSocket(new InetSocketAddress(loopback, base + 99));
			serverSockets.addAll(bound);
			return true;
		}
		catch (IOException ex)
		{
			for (ServerSocket serverSocket : bound)
			{
				CloseQuietly(serverSocket);
			}
			return false;
		}
	}

	private static void StartThread(String name, Runnable body)
	{
		Thread thread = DaemonThread(body);
		thread.setName(name);
		thread.start();
	}

	private void AcceptLoop(ServerSocket serverSocket, int offset)
	{
		while (!closed)
		{
			try
			{
				final Socket socket = serverSocket.accept();
				socket.setTcpNoDelay(true);
				openSockets.add(socket);
				pool.execute(() -> Serve(offset, socket));
			}
			catch (IOException ex)
			{
				if (!closed)
				{
					Log("accept on +" + offset + " failed: " + ex);
				}
			}
		}
	}

	private void Serve(int offset, Socket socket)
	{
		try
		{
			protocol.Serve(offset, socket);
		}
		finally
		{
			openSockets.remove(socket);
		}
	}

	static Thread DaemonThread(Runnable body)
	{
		Thread thread = new Thread(body, "stub");
		thread.setDaemon(true);
		return thread;
	}

	private void NewsLoop()
	{
		while (!closed)
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				newsSocket.receive(packet);
				byte[] reply = protocol.News(packet);
				newsSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
			catch (IOException ex)
			{
				if (!closed)
				{
					Log("news failed: " + ex);
				}
			}
		}
	}

	/** Standalone start: args or -Dstubs.basePort / -Dstubs.webPort (defaults 3000 and 3080). */
	public static void main(String[] args) throws IOException
	{
		int base = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubs.basePort", "3000"));
		int webPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stubs.webPort", "3080"));
		final StubServer server = new StubServer(base, webPort);
		Runtime.getRuntime().addShutdownHook(new Thread(server::Close));
		System.out.println("Stub server (a stand-in for the service's server) on " + Ip + ":");
		System.out.println("  TCP " + server.basePort + " phone, " + (server.basePort + 1) + " line, "
				+ (server.basePort + 2) + " login, " + (server.basePort + 3) + " register/push, "
				+ (server.basePort + 4) + " messages");
		System.out.println("  UDP " + (server.basePort + 99) + " news, " + (server.basePort + 100) + "-"
				+ (server.basePort + 355) + " voice");
		System.out.println("  HTTPS https://" + Ip + ":" + server.webPort + "/register /activate /topup /account /gpc");
		System.out.println("Press Ctrl+C to stop.");
	}

	public int GetBasePort()
	{
		return basePort;
	}

	public int GetWebPort()
	{
		return webPort;
	}

	/** Stops every listener, push channel, call and page. */
	public void Close()
	{
		if (closed)
		{
			return;
		}
		closed = true;
		for (ServerSocket serverSocket : serverSockets)
		{
			CloseQuietly(serverSocket);
		}
		if (newsSocket != null)
		{
			newsSocket.close();
		}
		if (web != null)
		{
			web.Close();
		}
		List<PushChannel> openChannels;
		List<Call> openCalls;
		synchronized (this)
		{
			openChannels = new ArrayList<PushChannel>(channels.values());
			channels.clear();
			openCalls = new ArrayList<Call>(calls);
		}
		for (PushChannel channel : openChannels)
		{
			channel.Close();
		}
		for (Call call : openCalls)
		{
			call.CloseLegs(true);
		}
		synchronized (openSockets)
		{
			for (Socket socket : openSockets)
			{
				CloseQuietly(socket);
			}
		}
		pool.shutdownNow();
	}

	boolean IsClosed()
	{
		return closed;
	}

	static void CloseQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (IOException ex)
		{
			// Already closed.
		}
	}

	static void Log(String text)
	{
		System.out.println("[stub] " + text);
	}

	// ---- Test API: accounts, vouchers, tokens, aliases ----

	/** Creates an active account with fresh credentials; balance in hundredths. */
	public synchronized Account CreateAccount(boolean prepaid, int balance)
	{
		while (accounts.containsKey(nextNumber))
		{
			nextNumber++;
		}
		return CreateAccount(nextNumber++, prepaid, balance);
	}

	synchronized Account CreateAccount(long number, boolean prepaid, int balance)
	{
		Account account = new Account(number, 1000 + random.nextInt(9000),
				"T" + (100000000 + random.nextInt(900000000)), 100000 + random.nextInt(900000),
				RandomKey(), RandomKey(), RandomKey());
		account.prepaid = prepaid;
		account.balance = balance;
		accounts.put(number, account);
		Log("account " + account.ext + " created");
		return account;
	}

	private long RandomKey()
	{
		return random.nextLong() & Long.MAX_VALUE;
	}

	public synchronized Account GetAccount(String ext)
	{
		return accounts.get(Long.parseLong(ext));
	}

	public synchronized int GetBalance(String ext)
	{
		return Require(ext).balance;
	}

	public synchronized void SetBalance(String ext, int balance)
	{
		Require(ext).balance = balance;
	}

	private Account Require(String ext)
	{
		Account account = accounts.get(Long.parseLong(ext));
		if (account == null)
		{
			throw new IllegalArgumentException("No account " + ext);
		}
		return account;
	}

	/** Creates an unused voucher worth amount hundredths; its code is 12 digits. */
	public synchronized Voucher CreateVoucher(int amount)
	{
		String code;
		do
		{
			code = Long.toString(100000000000L + (RandomKey() % 900000000000L));
		}
		while (vouchers.containsKey(code));
		Voucher voucher = new Voucher(code, amount);
		vouchers.put(code, voucher);
		return voucher;
	}

	/** Issues a one-use activation token (12 digits) for the account. */
	public synchronized String IssueActivationToken(String ext)
	{
		Account account = Require(ext);
		String token;
		do
		{
			token = Long.toString(100000000000L + (RandomKey() % 900000000000L));
		}
		while (tokens.containsKey(token) || usedTokens.contains(token));
		tokens.put(token, account);
		return token;
	}

	/** Makes "##alias" resolve to number. */
	public synchronized void AddAlias(String alias, String number)
	{
		aliases.put(Long.parseLong(alias), Long.parseLong(number));
	}

	// ---- Test API: messages ----

	/** Sends a text to toExt as fromExt: pushed if registered (true when downloaded), else queued. */
	public boolean SendText(String fromExt, String toExt, String text)
	{
		return Deliver(Record(new Message(Message.TEXT, fromExt, toExt, text.getBytes(StandardCharsets.UTF_8), 0)));
	}

	/** Sends a voicemail (.spx bytes) to toExt as fromExt: pushed if registered, else queued. */
	public boolean SendVoicemail(String fromExt, String toExt, byte[] spx)
	{
		return Deliver(Record(new Message(Message.VOICEMAIL, fromExt, toExt, spx, 0)));
	}

	/** Sends a data message made of segments (see DataSegment) to toExt as fromExt. */
	public boolean SendDataMessage(String fromExt, String toExt, byte[]... segments)
	{
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (byte[] segment : segments)
		{
			raw.write(segment, 0, segment.length);
		}
		return Deliver(Record(new Message(Message.DATA, fromExt, toExt, raw.toByteArray(), 0)));
	}

	/** One data-message segment: u8 type ‖ i32 length ‖ data. */
	public static byte[] DataSegment(int type, byte[] data)
	{
		return Codec.Segment(type, data);
	}

	/** Everything the user put (texts, SMS, voicemails, data messages), oldest first. */
	public synchronized List<Message> GetMessagesFrom(String ext)
	{
		return messages.stream().filter(message -> message.from.equals(ext)).collect(Collectors.toList());
	}

	/** Everything addressed to the user, oldest first, with its delivery state. */
	public synchronized List<Message> GetMessagesTo(String ext)
	{
		return messages.stream().filter(message -> message.to.equals(ext)).collect(Collectors.toList());
	}

	/** The generic texts of the user's news packets (with location when it sent one), oldest first. */
	public synchronized List<String> GetNewsTexts(String ext)
	{
		List<String> texts = newsTexts.get(Long.parseLong(ext));
		return texts == null ? new ArrayList<String>() : new ArrayList<String>(texts);
	}

	/** The extensions the user asked about with CheckUserExts (Find users), oldest first. */
	public synchronized List<Long> GetCheckedUserExts(String ext)
	{
		List<Long> exts = checkedUserExts.get(Long.parseLong(ext));
		return exts == null ? new ArrayList<Long>() : new ArrayList<Long>(exts);
	}

	public synchronized boolean IsRegistered(String ext)
	{
		return channels.containsKey(Long.parseLong(ext));
	}

	/** Sends the cancel byte 0x05 on the user's push socket and closes it. */
	public void KickUser(String ext)
	{
		PushChannel channel = RemoveChannel(Long.parseLong(ext));
		if (channel != null)
		{
			channel.Kick();
		}
	}

	/** Closes the user's push socket without a word. */
	public void DropPushSocket(String ext)
	{
		PushChannel channel = RemoveChannel(Long.parseLong(ext));
		if (channel != null)
		{
			channel.Close();
		}
	}

	/**
	 * Sends an advert as a data message from the sponsor's account: an ADVERT segment (i64 advert id
	 * ‖ i32 duration s ‖ i32 credit in hundredths ‖ UTF-8 expiry "yyyy-MM-dd HH-mm-ss"), the text,
	 * the sponsor's name as FROM, a PNG banner and the .spx sound to play.
	 */
	public boolean SendAdvert(String sponsorExt, String toExt, long advertId, int duration, int credit, String expiry,
			String sponsor, String text, byte[] png, byte[] spx)
	{
		synchronized (this)
		{
			advertCredits.put(advertId, credit);
		}
		byte[] expiryBytes = expiry.getBytes(StandardCharsets.UTF_8);
		ByteBuffer advert = Codec.Buffer(16 + expiryBytes.length);
		advert.putLong(advertId);
		advert.putInt(duration);
		advert.putInt(credit);
		advert.put(expiryBytes);
		return SendDataMessage(sponsorExt, toExt, DataSegment(20, advert.array()),
				DataSegment(0, text.getBytes(StandardCharsets.UTF_8)), DataSegment(6, sponsor.getBytes(StandardCharsets.UTF_8)),
				DataSegment(4, png), DataSegment(1, spx));
	}

	/** The advert credit left, in hundredths. */
	public synchronized int GetAdvertCredit(long advertId)
	{
		return advertCredits.get(advertId);
	}

	/** The advert id the user's latest routed call carried (0 for a plain call, -1 before any). */
	public synchronized long GetRoutedAdvert(String ext)
	{
		Long advertId = routedAdverts.get(Long.parseLong(ext));
		return advertId == null ? -1 : advertId;
	}

	// ---- Test API: calls ----

	/** Calls the registered user toExt as fromExt; the stub is the far end once it is answered. */
	public Call CallUser(String fromExt, String toExt)
	{
		Account callee = Require(toExt);
		PushChannel channel = GetChannel(callee.number);
		if (channel == null)
		{
			throw new IllegalStateException(toExt + " is not registered");
		}
		Call call = NewCall(fromExt, toExt, false, 1, true);
		OfferCall(call, channel);
		return call;
	}

	/** The latest call the user made or received, or null. */
	public synchronized Call GetLastCall(String ext)
	{
		for (int i = calls.size() - 1; i >= 0; i--)
		{
			Call call = calls.get(i);
			if (call.callerExt.equals(ext) || call.calleeExt.equals(ext))
			{
				return call;
			}
		}
		return null;
	}

	// ---- Internals used by Protocol, Web and Call ----

	synchronized Account FindAccount(long number)
	{
		return accounts.get(number);
	}

	synchronized LoginSession NewSession(Account account)
	{
		byte[] id = new byte[8];
		long key;
		do
		{
			random.nextBytes(id);
			key = Codec.Wrap(id).getLong();
		}
		while (sessions.containsKey(key));
		LoginSession session = new LoginSession(account, id);
		sessions.put(key, session);
		return session;
	}

	synchronized LoginSession FindSession(byte[] data, int offset)
	{
		return sessions.get(Codec.Wrap(data).getLong(offset));
	}

	synchronized PushChannel GetChannel(long number)
	{
		return channels.get(number);
	}

	void SetChannel(Account account, PushChannel channel)
	{
		PushChannel old;
		synchronized (this)
		{
			old = channels.put(account.number, channel);
		}
		if (old != null && old != channel)
		{
			old.Close();
		}
	}

	synchronized PushChannel RemoveChannel(long number)
	{
		return channels.remove(number);
	}

	synchronized void ChannelClosed(PushChannel channel)
	{
		if (channels.get(channel.account.number) == channel)
		{
			channels.remove(channel.account.number);
		}
	}

	synchronized Message Record(Message message)
	{
		message.state = Message.DELIVERING;
		messages.add(message);
		return message;
	}

	/** Pushes the message to its registered addressee or queues it for a pull. */
	boolean Deliver(Message message)
	{
		PushChannel channel = GetChannel(Long.parseLong(message.to));
		boolean pushed = false;
		if (channel != null)
		{
			try
			{
				Future<Boolean> result = channel.Push(message);
				pushed = result.get();
			}
			catch (Exception ex)
			{
				pushed = false;
			}
		}
		message.state = pushed ? Message.PUSHED : Message.QUEUED;
		Log(message.kind + " " + message.from + " -> " + message.to + ": " + message.state);
		return pushed;
	}

	void DeliverLater(final Message message)
	{
		pool.execute(() -> Deliver(message));
	}

	/** Takes the oldest queued message of this kind for a pull (state DELIVERING), or null. */
	synchronized Message TakeQueued(String ext, String kind)
	{
		for (Message message : messages)
		{
			if (message.to.equals(ext) && message.kind.equals(kind) && Message.QUEUED.equals(message.state))
			{
				message.state = Message.DELIVERING;
				return message;
			}
		}
		return null;
	}

	synchronized int CountQueued(String ext, String kind)
	{
		int count = 0;
		for (Message message : messages)
		{
			if (message.to.equals(ext) && message.kind.equals(kind) && Message.QUEUED.equals(message.state))
			{
				count++;
			}
		}
		return count;
	}

	synchronized void RecordNews(Account account, String text)
	{
		List<String> texts = newsTexts.get(account.number);
		if (texts == null)
		{
			texts = new ArrayList<String>();
			newsTexts.put(account.number, texts);
		}
		texts.add(text);
	}

	synchronized void RecordCheckedUserExts(Account account, ByteBuffer exts)
	{
		List<Long> list = checkedUserExts.get(account.number);
		if (list == null)
		{
			list = new ArrayList<Long>();
			checkedUserExts.put(account.number, list);
		}
		while (exts.remaining() >= 8)
		{
			list.add(exts.getLong());
		}
	}

	synchronized int Balance(Account account)
	{
		return account.balance;
	}

	/** Takes amount from the account; false when a prepaid account cannot pay it. */
	synchronized boolean Charge(Account account, int amount)
	{
		if (account.prepaid && account.balance < amount)
		{
			return false;
		}
		account.balance -= amount;
		return true;
	}

	synchronized void Credit(Account account, int amount)
	{
		account.balance += amount;
	}

	synchronized Voucher FindVoucher(String code)
	{
		return vouchers.get(code);
	}

	/**
	 * Records the advert id of a routed call; a sponsored call takes 100 hundredths from the
	 * advert's credit. Returns the sponsor credit left (0 for a plain call or an unknown advert).
	 */
	synchronized int RouteAdvert(Account account, long advertId)
	{
		routedAdverts.put(account.number, advertId);
		Integer credit = advertCredits.get(advertId);
		if (credit == null)
		{
			return 0;
		}
		credit = Math.max(0, credit - 100);
		advertCredits.put(advertId, credit);
		return credit;
	}

	/** Marks the voucher used and credits it; false when it was already used. */
	synchronized boolean Redeem(Account account, Voucher voucher)
	{
		if (voucher.used)
		{
			return false;
		}
		voucher.used = true;
		account.balance += voucher.amount;
		Log("voucher " + voucher.code + " credited " + voucher.amount + " to " + account.ext);
		return true;
	}

	synchronized Long ResolveAlias(long alias)
	{
		return aliases.get(alias);
	}

	/** Account of an unused token, marking it used; null when unknown or used (see IsTokenUsed). */
	synchronized Account UseToken(String token)
	{
		Account account = tokens.remove(token);
		if (account != null)
		{
			usedTokens.add(token);
		}
		return account;
	}

	synchronized boolean IsTokenUsed(String token)
	{
		return usedTokens.contains(token);
	}

	/** A new account for the sign-up page: the given number when it is free, else a fresh one. */
	synchronized Account SignUp(String cli)
	{
		try
		{
			long number = Long.parseLong(cli);
			if (number > 0 && !accounts.containsKey(number))
			{
				return CreateAccount(number, false, 0);
			}
		}
		catch (NumberFormatException ex)
		{
			// No usable number given.
		}
		return CreateAccount(false, 0);
	}

	/** The 76-byte user-info block of the login reply, followed by the generic text. */
	synchronized byte[] UserInfo(Account account, LoginSession session)
	{
		boolean prepaid = account.prepaid;
		String generic = "3;" + (account.usesGlobalPhoneCredit ? 1 : 0) + ";524288;" + (account.trackingAllowed ? 1 : 0)
				+ ";100;0;1;2;0";
		byte[] genericBytes = generic.getBytes(StandardCharsets.UTF_8);
		ByteBuffer block = Codec.Buffer(76 + genericBytes.length);
		block.put((byte) 1);
		block.putInt(account.balance);
		block.putInt(prepaid ? 1 : 0);
		block.putFloat(prepaid ? 1.0f : 0f);
		block.putFloat(prepaid ? 0.01f : 0f);
		block.putFloat(prepaid ? 0.01f : 0f);
		block.putFloat(prepaid ? 0.05f : 0f);
		block.put((byte) Math.min(255, CountQueued(account.ext, Message.VOICEMAIL)));
		block.putLong(0L);
		block.put(session.id);
		block.put((byte) Math.min(255, CountQueued(account.ext, Message.TEXT)));
		block.putFloat(prepaid ? 0.02f : 0f);
		block.putFloat(account.smsSupported ? (prepaid ? 0.10f : 0f) : -1f);
		block.put((byte) 1);
		block.put((byte) 1);
		block.putFloat(0f);
		block.putFloat(0f);
		block.putFloat(0f);
		block.put((byte) Math.min(255, CountQueued(account.ext, Message.DATA)));
		block.putLong(account.allowedDataSegmentTypes);
		block.putShort((short) genericBytes.length);
		block.put(genericBytes);
		return block.array();
	}

	synchronized Call NewCall(String callerExt, String calleeExt, boolean line, int quality, boolean testCaller)
	{
		long id;
		do
		{
			id = RandomKey();
		}
		while (FindCall(id) != null);
		Call call = new Call(this, id, callerExt, calleeExt, line, quality, testCaller);
		calls.add(call);
		return call;
	}

	synchronized Call FindCall(long id)
	{
		for (Call call : calls)
		{
			if (call.id == id)
			{
				return call;
			}
		}
		return null;
	}

	/** Offers the call on the callee's push channel in the background. */
	void OfferCall(Call call, PushChannel channel)
	{
		pool.execute(() -> Offer(call, channel));
	}

	private void Offer(Call call, PushChannel channel)
	{
		int reply = channel.OfferCall(call);
		if (reply == 2)
		{
			call.WaitForRingingConnection(15000);
		}
		else
		{
			call.Refused(reply == 4 ? Call.BUSY : Call.FAILED);
		}
	}

	/** Binds a voice UDP socket on BasePort+100+k (k 0..255). */
	DatagramSocket OpenVoiceSocket() throws IOException
	{
		for (int k = 0; k < 256; k++)
		{
			int port = basePort + 100 + k;
			synchronized (this)
			{
				if (voicePorts.contains(port))
				{
					continue;
				}
				try
				{
					DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, port));
					voicePorts.add(port);
					return socket;
				}
				catch (IOException ex)
				{
					// Taken by someone else: try the next one.
				}
			}
		}
		throw new BindException("No free voice port");
	}

	synchronized void ReleaseVoicePort(int port)
	{
		voicePorts.remove(port);
	}
}

// Stand-in for the service's server, written from the app's code; no part of the app.
package stubs;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * One call: its state, the callee's ringing socket and its voice legs. Tests use it to answer,
 * refuse or end the call and to read what the stub received.
 */
public final class Call
{
	public static final String OFFERED = "OFFERED";
	public static final String RINGING = "RINGING";
	public static final String ANSWERED = "ANSWERED";
	public static final String BUSY = "BUSY";
	public static final String CANCELLED = "CANCELLED";
	public static final String ENDED = "ENDED";
	public static final String FAILED = "FAILED";

	public static final int MetaStop = 23;
	public static final int MetaOutOfCredit = 24;

	public final String callerExt;
	public final String calleeExt;
	/** True for a call to a number that is no account; the stub's far end answers it. */
	public final boolean line;
	final long id;
	/** The quality the caller asked for: 0 low, 1 medium, 2 high. */
	public final int quality;
	/** True when a test placed the call (CallUser): the stub is the caller's end. */
	final boolean testCaller;
	final int conversationId;

	private final StubServer server;
	private String state = OFFERED;
	private Socket ringingSocket;
	private Leg callerLeg;
	private Leg calleeLeg;
	private final List<Integer> metaReceived = new ArrayList<Integer>();
	private int audioPackets;

	Call(StubServer server, long id, String callerExt, String calleeExt, boolean line, int quality, boolean testCaller)
	{
		this.server = server;
		this.id = id;
		this.callerExt = callerExt;
		this.calleeExt = calleeExt;
		this.line = line;
		this.quality = quality;
		this.testCaller = testCaller;
		this.conversationId = 1 + server.random.nextInt(120);
	}

	public synchronized String GetState()
	{
		return state;
	}

	/** Waits up to timeoutMs for the state; true when reached. */
	public synchronized boolean WaitForState(String wanted, long timeoutMs)
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!state.equals(wanted))
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
			{
				return false;
			}
			try
			{
				wait(left);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** Meta commands (quality, DTMF, StandBy, Stop, ...) the stub received from the app(s) in this call. */
	public synchronized List<Integer> GetMetaReceived()
	{
		return new ArrayList<Integer>(metaReceived);
	}

	/** Audio packets (9 bytes or more, not meta) the stub received in this call. */
	public synchronized int GetAudioPacketsReceived()
	{
		return audioPackets;
	}

	/** The callee, played by the test, answers a ringing call; the stub becomes the far end. */
	public void Answer()
	{
		synchronized (this)
		{
			if (!state.equals(RINGING) || ringingSocket != null || testCaller)
			{
				return;
			}
		}
		try
		{
			Leg leg = new Leg(server, this, true);
			synchronized (this)
			{
				callerLeg = leg;
			}
			leg.Start();
			if (!SetState(RINGING, ANSWERED))
			{
				leg.Close();
			}
		}
		catch (IOException ex)
		{
			SetState(RINGING, FAILED);
		}
	}

	/** Ends the call from the stub's side: cancels it while ringing, or sends Stop once answered. */
	public void HangUp()
	{
		String now = GetState();
		if (now.equals(OFFERED) || now.equals(RINGING))
		{
			Cancel();
		}
		else if (now.equals(ANSWERED))
		{
			Leg[] legs;
			synchronized (this)
			{
				legs = new Leg[] { callerLeg, calleeLeg };
			}
			for (Leg leg : legs)
			{
				if (leg != null && leg.farEnd)
				{
					leg.SendMeta(MetaStop);
				}
			}
			End();
		}
	}

	// ---- Internals ----

	synchronized boolean SetState(String from, String to)
	{
		if (!state.equals(from))
		{
			return false;
		}
		state = to;
		notifyAll();
		StubServer.Log("call " + callerExt + " -> " + calleeExt + ": " + to);
		if (!to.equals(RINGING) && !to.equals(ANSWERED))
		{
			CloseLegs(false);
		}
		return true;
	}

	synchronized Leg GetCallerLeg()
	{
		return callerLeg;
	}

	synchronized Leg GetCalleeLeg()
	{
		return calleeLeg;
	}

	synchronized void RecordMeta(int command)
	{
		metaReceived.add(command);
	}

	synchronized void CountAudio()
	{
		audioPackets++;
	}

	/** The echoing far end of an off-net call answers at once. */
	void AnswerNow()
	{
		SetState(OFFERED, RINGING);
		Answer();
	}

	/** Called when the callee refused the offer (4) or never answered it (-1). */
	void Refused(String to)
	{
		SetState(OFFERED, to);
	}

	/** After the callee accepted the offer, waits for its ringing connection. */
	void WaitForRingingConnection(long timeoutMs)
	{
		if (!WaitForState(RINGING, timeoutMs))
		{
			SetState(OFFERED, FAILED);
		}
	}

	/** Takes the callee's ringing connection and opens the voice legs; false if the call is over. */
	boolean Ring(Socket socket) throws IOException
	{
		synchronized (this)
		{
			if (!state.equals(OFFERED))
			{
				return false;
			}
			ringingSocket = socket;
		}
		Leg callee = new Leg(server, this, testCaller);
		Leg caller = null;
		if (!testCaller)
		{
			try
			{
				caller = new Leg(server, this, false);
			}
			catch (IOException ex)
			{
				callee.Close();
				throw ex;
			}
			caller.other = callee;
			callee.other = caller;
			caller.Start();
		}
		callee.Start();
		synchronized (this)
		{
			calleeLeg = callee;
			callerLeg = caller;
		}
		if (!SetState(OFFERED, RINGING))
		{
			CloseLegs(false);
			return false;
		}
		return true;
	}

	/** The caller hung up before an answer: tell the callee's ringing socket with 0x05. */
	void Cancel()
	{
		Socket socket;
		synchronized (this)
		{
			if (!state.equals(OFFERED) && !state.equals(RINGING))
			{
				return;
			}
			socket = ringingSocket;
			SetState(state, CANCELLED);
		}
		if (socket != null)
		{
			try
			{
				socket.getOutputStream().write(5);
				socket.getOutputStream().flush();
			}
			catch (IOException ex)
			{
				// The callee is gone already.
			}
			StubServer.CloseQuietly(socket);
		}
	}

	/** A Stop or OutOfCredit went through, or the test hung up: the call is over. */
	void End()
	{
		SetState(ANSWERED, ENDED);
	}

	/** Closes the voice legs, at once or after a second. */
	void CloseLegs(boolean now)
	{
		Leg[] legs;
		synchronized (this)
		{
			legs = new Leg[] { callerLeg, calleeLeg };
		}
		for (Leg leg : legs)
		{
			if (leg != null && now)
			{
				leg.Close();
			}
			else if (leg != null)
			{
				leg.CloseSoon();
			}
		}
	}
}

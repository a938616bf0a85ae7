/*
 * Keeps one long-lived TCP connection to the VoIP hub open on a background task. It logs in and
 * registers, then blocks for a header and dispatches it as a cancel, an acknowledgement, a text or
 * voicemail, a data message or an incoming call. doInBackground drives the loop: LoginRegister
 * calls Login and Reregister, message headers go through HandleIncomingMessage to DownloadMessage,
 * call headers go to HandleIncomingCall, and failures pass through SleepBeforeRetry and
 * RecoverConnection. The socket, the running flag, the login and registration flags and the last
 * downloaded message are static, so every instance shares them. Stop, Reconnect, SendPing and
 * Unregister act on that same socket from outside the loop, while most screen work is published as
 * instruction strings for onProgressUpdate.
 */
package com.branotec.android.asynctask;

import android.content.Context;
import android.content.Intent;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.datamessaging.DataMessage;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.MessageConversationsFragment;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.RingingActivity;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.GroupTextMessage;
import com.branotec.android.messaging.MessageAdvert;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.network.TCPSocket;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.protocol.DataChargeType;
import com.branotec.android.protocol.MiniHeader;
import com.branotec.android.protocol.RawDataMessage;
import com.branotec.android.protocol.RequestClientRegister;
import com.branotec.android.protocol.RequestClientUnregister;
import com.branotec.android.protocol.RequestGetRealTimeMessage;
import com.branotec.android.protocol.UserStatus;
import com.branotec.android.support.CallType;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;
import com.branotec.android.support.RecentCall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;

/**
 * Maintains the connection to the VoIP Hub. Once registered the system will
 * wait for a message or an incoming call to be sent to the user's phone client.
 */
public class ListeningSocket extends AbstractAsyncTask<String, String, String>
{
	private static final String logTag = ListeningSocket.class.getName();
	/**
	 * Static and overwritten by every constructor; when true, LoginRegister runs Login even if
	 * user info is already cached, then clears it after a successful login.
	 */
	protected static boolean initialLogin;

	/**
	 * When false, the next LoginRegister skips Reregister; LoginRegister sets it back to true at
	 * the end of each pass and on an IOException, so registration is skipped at most once.
	 */
	protected static boolean initialRegistration;

	/**
	 * Runs a thread which will continuously listen to the voip hub for new
	 * messages.
	 */
	public ListeningSocket(boolean login, boolean register)
	{
		// These static flags are set before the running check, so even a constructor that does not
		// start a task changes how the running listener logs in next time.
		initialLogin = login;
		initialRegistration = register;
		// This names the thread that calls the constructor, not the thread that later runs
		// doInBackground.
		Thread.currentThread().setName(logTag);
		// Only one listener runs at a time: a second construction while the shared flag is set
		// only shows the please-wait status, and the existing loop keeps the socket.
		if (isRunning)
		{
			publishProgress(InstructionUpdateStatus, Session.AppStrings.Text_Please_Wait);
		}
		else
		{
			isRunning = true;
			Execute("");
		}
	}

	/**
	 * Shared by the loop, Stop, Reconnect, SendPing, Unregister and RecoverConnection; any of them
	 * may close it or set it to null, and the loop recreates it on its next pass.
	 */
	protected static TCPSocket pollingSocket;
	/**
	 * Global sequence used to number instances in the log; each doInBackground takes the current
	 * value and increments it.
	 */
	protected static int ListenerCount = 1;
	protected int MyNumber;

	/**
	 * Counts consecutive failed passes for SleepBeforeRetry's backoff; a successful login or
	 * registration resets it to 0.
	 */
	protected short retryAttempts = 0;
	/**
	 * Loop exit flag, set by the loop's own terminal cases, by Stop and by a successful
	 * Unregister; it is checked once per pass, so a blocked Receive must return before the loop
	 * sees it.
	 */
	protected boolean quit = false;

	/**
	 * Milliseconds, used as the longest backoff sleep.
	 */
	protected static final int oneMinute = 60000;
	protected static final int failedSleepingTime = 10;

	@Override
	protected String doInBackground(String... params)
	{
		try
		{
			// Before activation there is nothing to register, so the task ends at once and the
			// finally block still runs Stop.
			if (Session.IsPreActivation())
			{
				quit = true;
				return null;
			}

			// For example, if ListenerCount is 3, this instance logs itself as #3 and the next one
			// will be #4.
			MyNumber = ListenerCount++;
			Session.logMessage(logTag, "ListeningSocket #" + MyNumber + " created.");

			byte[] message;
			boolean register = true;

			Random rgen = new Random();
			// Picked once per task, from 1 to 60 inclusive, and passed to RecoverConnection on
			// every zero-byte read.
			int secondsToSleep = rgen.nextInt(60) + 1;
			while (!quit)
			{
				try
				{
					message = new byte[1024];

					// An existing socket is reused across passes; only a null one, left by the
					// catch block, Stop, Unregister's failure path or recovery, is recreated here.
					if (pollingSocket != null)
					{
						pollingSocket.ResetByteCount();
					}
					else
					{
						pollingSocket = new TCPSocket(ServerHub.ServerIP,
								ServerHub.GetVoipRouterPort());
					}
					// register starts true and is set again after a zero-byte read or any
					// exception, so every new or recovered connection logs in or registers before
					// it waits for data.
					if (register)
					{
						int result = LoginRegister();
						if (pollingSocket != null
								&& ServerHub.userInfo != null)
						{
							ServerHub.PrintDataUsage("RegisterPhoneClient",
									ServerHub.userInfo.GetTcpMinUnits(),
									pollingSocket, DataChargeType.TCP);
						}
						// 200 comes from Reregister and 1 from Login when registration was
						// skipped, so either one counts as connected.
						if (result == 200 || result == 1)
						{
							register = false;
							retryAttempts = 0;
						}
						else if (result == 203)
						{ // Wrong Version
							Session.logMessage(logTag, "Wrong Version. " +
									"Stop polling socket.");
							quit = true;
							break;
						}
						else if (result == 3)
						{ // Wrong Password
							Session.logMessage(logTag, "Wrong PIN. " +
									"Stop polling socket.");
							quit = true;
							break;
						}
						else if (result == 0)
						{ // Unknown Account
							Session.logMessage(logTag, "Invalid account. " +
									"Stop polling socket.");
							quit = true;
							break;
						}
						else if (result == 2)
						{ // Account Disabled
							Session.logMessage(logTag, "Account Disabled. " +
									"Stop polling socket.");
							quit = true;
							break;
						}
						else if (result == 255)
						{
							SleepBeforeRetry();
							Session.logMessage(logTag, "Registration failed, " +
									"retry attempt: " + retryAttempts);
							continue;
						}
						else
						{
							Session.logMessage(logTag, "Stopping polling socket." +
									" Unknown Response during Login/Register: "
									+ result);
							quit = true;
							break;
						}
					}

					// Wait for the next message
					Session.logMessage(logTag, "Waiting for data...");
					// Reads up to the mini header length at offset 0; the remaining bytes of a
					// longer header are read below once the instruction at byte 5 is known.
					int bytesRead = pollingSocket.Receive(message,
							MiniHeader.Length, 0);
					Session.logMessage(logTag, "BytesRead: " + bytesRead);
					if (bytesRead > 0)
					{
						// Byte 5 is read before byte 0 is checked, so a cancel is recognised
						// whichever instruction byte it carries.
						int instruction = message[5];
						// A cancel in byte 0 ends the task for good: auto-register is switched off
						// and the user is asked whether to continue, instead of the loop
						// reconnecting.
						if (message[0] == 5)
						{
							Preferences.setBoolean(Preference.AutoRegister,
									false);
							quit = true;
							publishProgress(InstructionPromptAutoRegister);
							Session.logMessage("CancelReceived", "Bytes Out: " +
									pollingSocket.GetByteCountOut());
							Session.logMessage("CancelReceived", "Bytes In : " +
									pollingSocket.GetByteCountIn());
							break;
						}
						else if (instruction == 60)
						{ // ACK packet
							// The acknowledgement takes one more byte, and only a value of 18 is
							// echoed back; any other value is consumed without a reply.
							if (pollingSocket.ReadByte() == 18) {
								pollingSocket.Send((byte) 18);
							}
						}
						else if (instruction == 7 ||
								instruction == 5)
						{
							// Finish reading the bytes:
							while (bytesRead < RequestGetRealTimeMessage.LegacyMessageHeaderLength)
							{
								// Repeats the read until the legacy header length has been
								// collected, each read bounded by the connection timeout; the end
								// of stream throws, so the loop's catch registers again.
								int read = pollingSocket.Receive(message,
										bytesRead,
										RequestGetRealTimeMessage.LegacyMessageHeaderLength - bytesRead,
										TCPSocket.ConnectionTimeout);
								if (read < 0)
								{
									throw new IOException("Connection closed while reading message header");
								}
								bytesRead += read;
							}
							byte type;
							// Instruction 5 arrives as a voicemail and 7 as a text; both share the
							// legacy header layout.
							if (instruction == 5) {
								type = MessageType.VOICEMAIL;
							} else {
								type = MessageType.TEXT;
							}
							HandleIncomingMessage(message, instruction, type);
						}
						else if (instruction == 8)
						{
							// Data messages carry a longer header than texts and voicemails and
							// are read to DataMessageHeaderLength the same way, bounded by the
							// connection timeout.
							while (bytesRead < RequestGetRealTimeMessage.DataMessageHeaderLength)
							{
								int read = pollingSocket.Receive(message,
										bytesRead, RequestGetRealTimeMessage.DataMessageHeaderLength -
										bytesRead, TCPSocket.ConnectionTimeout);
								if (read < 0)
								{
									throw new IOException("Connection closed while reading data message header");
								}
								bytesRead += read;
							}
							// A single trailing byte carries the message type;
							// anything longer is drained and skipped.
							byte messageType = MessageType.UNKNOWN;
							int bytesToRead = pollingSocket.IsAvailable();
							if (bytesToRead > 0)
							{
								byte[] body = new byte[bytesToRead];
								if (bytesToRead == 1)
								{
									messageType = pollingSocket.ReadByte();
								}
								else
								{
									pollingSocket.Receive(body, bytesToRead,
											TCPSocket.ConnectionTimeout);
									continue;
								}
							}
							// If no trailing byte is waiting, the type stays UNKNOWN and
							// HandleIncomingMessage uses it for the charge coefficient.
							HandleIncomingMessage(message, instruction, messageType);
						}
						else
						{
							// Every instruction other than cancel, 60, 5, 7 and 8 is handled as an
							// incoming call with a fixed 34-byte header.
							while (bytesRead < 34)
							{
								int read = pollingSocket.Receive(message,
										bytesRead, 34 -
										bytesRead, TCPSocket.ConnectionTimeout);
								if (read < 0)
								{
									throw new IOException("Connection closed while reading call header");
								}
								bytesRead += read;
							}
							int result = HandleIncomingCall(message);
							// A code of 4 from routing or ringing is saved to recent calls as a
							// missed call and raises a notification with the caller number held in
							// the shared call details.
							if (result == 4)
							{
								// Save Missed Call to Db:
								RecentCall recentCall = new RecentCall(
										CallType.MISSED,
										ServerHub.callDetails.GetPhoneNumber(),
										0, 0, 0);
								Session.SaveNumberToDb(recentCall);
								UserNotification.NotifyMissedCall(Session.getContext(),
										ServerHub.callDetails.GetPhoneNumber());
							}
							ServerHub.PrintDataUsage("IncomingCall",
									ServerHub.GetTcpMinUnits(), pollingSocket,
									DataChargeType.TCP);
						}
					}
					else if (quit)
					{
						Session.logMessage(logTag, "Quit was called. Shutting down.");
						break;
					}
					else
					{
						// A read of 0 bytes is the end of stream, a lost connection, so the next pass
						// must log in or register again on a fresh socket.
						register = true;

						Session.logMessage(logTag, "Read 0 bytes, attempting recovery.");
						if (!RecoverConnection(secondsToSleep))
						{
							break;
						}
					}
				}
				catch (Exception exp)
				{
					// An interrupt during this sleep is not caught here; it reaches the outer
					// catch, which ends the task.
					register = true;
					SleepBeforeRetry();

					// The broken socket is dropped so the next pass opens a new connection and
					// registers on it.
					if (pollingSocket != null) {
						pollingSocket.Close();
						pollingSocket = null;
					}
					Session.logMessage(logTag,
							"Socket IOException ListeningSocket loop. " +
							"Reconnecting...", exp);
				}
			}
		}
		catch (Exception exp)
		{
			// Reached only by an exception thrown outside the inner try, such as an interrupted
			// backoff; the finally block still runs Stop.
			Session.logMessage(logTag,"Loop destroyed! Exception: ", exp);
			isRunning = false;
		}
		finally
		{
			// Stop runs on every exit path, so the shared socket is closed and the running flag is
			// cleared however the loop ends.
			Stop();
			Session.logMessage(logTag, "ListeningSocket #" + ListenerCount + " created.");
		}
		return null;
	}

	/**
	 * Login into the server with specified user's extension, terminal ID and billing ID.
	 */
	protected int Login(long userExt, String terminalID, long billingID)
		throws NoSuchAlgorithmException, IOException
	{
		// 1 means success; 0, 2, 3 and 203 are the known failure codes that the loop also treats
		// as terminal.
		int result = Session.Server.GetUserInfoMobileGeneric(userExt, terminalID, billingID);
		if (result == 1)
		{
			if (Preferences.getBoolean(Preference.AutoDownloadVoicemails))
			{
				// If the login info was successful, check to see if there are any
				// new voicemails to download
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.Execute();
			}
		}
		else
		{
			// Every failed login turns off auto-register and clears the cached user info, so the
			// next LoginRegister must log in again.
			Preferences.setBoolean(Preference.AutoRegister, false);
			if (result == 203)
			{
				publishProgress(InstructionWrongVersion);
			}
			else if (result == 3)
			{ // Wrong Password
				publishProgress(InstructionUpdateStatus, MainActivity.Error_Wrong_PIN);
				publishProgress(InstructionShowInfo, MainActivity.Error_Wrong_PIN);
			}
			else if (result == 0)
			{ // Unknown Account
				publishProgress(InstructionUpdateStatus, MainActivity.Text_Expired);
				publishProgress(InstructionShowInfo, MainActivity.Text_Expired);
			}
			else if (result == 2)
			{ // Account Disabled
				publishProgress(InstructionUpdateStatus, MainActivity.Text_Expired);
				publishProgress(InstructionShowInfo, MainActivity.Text_Expired);
			}
			else
			{
				publishProgress(InstructionUpdateStatus, MainActivity.Text_Expired);
				publishProgress(InstructionShowInfo, MainActivity.Text_Expired);
			}
			ServerHub.userInfo = null;
		}
		return result;
	}

	/**
	 * Reregister with the specified user's extension, terminal ID and billing ID.
	 */
	protected int Reregister(long userExt, String terminalID, long billingID, boolean sendSync)
		throws IOException
	{
		boolean realTimeVoicemail = Preferences.getBoolean(Preference.RealTimeVoicemail);
		byte latitude = Convert.LatitudeToByte(Preferences.getFloat(Preference.GPSLatitude));
		byte longitude = Convert.LongitudeToByte(Preferences.getFloat(Preference.GPSLongitude));
		// The request carries the session id from the last login, so Login must have filled
		// ServerHub.userInfo before this runs, or this line throws.
		RequestClientRegister request = new RequestClientRegister(ServerHub.userInfo.sessionId,
				ServerHub.userInfo.GetUserExt(), terminalID, billingID, realTimeVoicemail, latitude,
				longitude);
		// The shared socket may have been nulled by Stop or the catch block between the loop's
		// check and this call.
		if (pollingSocket == null)
		{
			pollingSocket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
		}
		pollingSocket.Send(request.data);
		// The server replies with a single status byte, read as an unsigned int; only 200 counts
		// as registered.
		int result = Convert.ByteToInt(pollingSocket.ReadByte());
		if (result == 200)
		{
			boolean enableMessageSync = Preferences.getBoolean(Preference.SendSyncPacket);
			if (enableMessageSync && sendSync)
			{
				Session.logMessage(logTag, "+Syncing...");
				SyncTask syncTask = new SyncTask();
				syncTask.Execute(SyncTask.DO_IN_BACKGROUND);
			}
			Session.AutoSendUnsentMessages();
		}
		else
		{
			Session.logMessage(logTag, "Unable to register (Error: " + result + ")");
		}
		return result;
	}

	/**
	 * Register with the server with specified user's extension,
	 * terminal ID and billing ID.
	 */
	public int LoginRegister()
		throws NoSuchAlgorithmException, IOException
	{
		try {
			int result = 0;
			long userExt = Preferences.getLong(Preference.UserExt);
			String terminalID = Preferences.getString(Preference.TerminalID);
			long billingID = Preferences.getLong(Preference.BillingID);
			if (!Session.IsPreActivation())
			{
				result = 255;
				boolean sendSync = true;
				// A cached login is reused unless initialLogin forces a new one; after a fresh
				// login, sendSync is false, so the register step starts no sync.
				if (ServerHub.userInfo == null || initialLogin)
				{
					Session.logMessage(logTag, "+Logging In...");
					result = Login(userExt, terminalID, billingID);
					if (result != 1) {
						return result;
					}
					initialLogin = false;
					sendSync = false;
				}
				if (initialRegistration)
				{
					Session.logMessage(logTag, "+Registering...");
					// A sync runs only when this call did not just log in; right after a fresh
					// Login the register step sends no sync.
					result = Reregister(userExt, terminalID, billingID, sendSync);
					if (result != 200) {
						return result;
					}
					MainActivity.PlayRegistrationSound();
				}
				// The result code of the last step is stored as the user status: 1 after a login
				// alone, 200 after registration, or 255 when neither ran.
				ServerHub.userInfo.SetUserStatus(result);
				StatusActivity.UpdateScreen();
				publishProgress(InstructionRegister);
				// Re-arms registration so that only one LoginRegister call skips it after a
				// constructor passes false.
				initialRegistration = true;
			}
			return result;
		} catch (IOException exp) {
			// The failure marks the user as not connected and re-arms registration before
			// rethrowing, so the loop's catch sleeps, drops the socket and tries again.
			Session.logMessage(logTag, "Register Exception: ", exp);
			if (ServerHub.userInfo != null)
			{
				ServerHub.userInfo.SetUserStatus(UserStatus.NotConnected);
				StatusActivity.UpdateScreen();
			}
			initialRegistration = true;
			throw exp;
		}
	}

	/**
	 * Handle an incoming message (text message, voicemail or data message)
	 */
	protected void HandleIncomingMessage(byte[] message, int instruction,
			byte type) throws IOException
	{
		float minUnits;

		RequestGetRealTimeMessage request;
		// The request object is parsed from the header buffer already filled by the loop; its size
		// and sender ext drive both the cost check and the download.
		request = new RequestGetRealTimeMessage(message);
		CallManager.UpdateLastActive();

		boolean autoDownloadVoicemail = Preferences.getBoolean(Preference.AutoDownloadVoicemails);
		// The sender's extension is completed to a full number and later compared with the open
		// conversation to choose between refreshing the screen and notifying.
		String localNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(
				Long.toString(request.GetUserExt()));
		// Each message kind has its own per-unit rate: text (7), voicemail (5), or a data
		// coefficient picked by the trailing type byte for 8.
		if (instruction == 7) {
			minUnits = ServerHub.userInfo.GetTextMinUnits();
		} else if (instruction == 5) {
			minUnits = ServerHub.userInfo.GetVmailMinUnits();
		} else {
			minUnits = ServerHub.GetMTDataMessageCoef(type);
		}
		// The download cost scales the unit rate by the announced body size, and the message is
		// fetched only when incoming credit covers it.
		float minCost = ServerHub.userInfo.GetDownloadMTMessageCost(minUnits, request.GetSize());
		// The AutoDownloadVoicemails setting governs texts and data messages as well as
		// voicemails.
		if (autoDownloadVoicemail && !ServerHub.userInfo.IsOutOfMessageCreditIncoming(minCost))
		{
			if (!FileSystem.IsSDCardAvailable())
			{
				publishProgress(InstructionErrorSDCard);
				// Without storage the transfer is cancelled, so the body is never read, and the
				// next header read starts on the next server packet.
				pollingSocket.Send((byte) 0x05); // Send Cancel Transaction
			}
			else
			{
				newMessage = DownloadMessage(request, type);
				if (newMessage != null)
				{
					// A hidden app gets a push notification and has its current contact set to the
					// sender, so opening the messages screen shows that conversation.
					if (CallManager.isAppHidden)
					{
						// App is hidden, so send a push notification.
						if (!localNumber.equalsIgnoreCase(MessagesFragment.GetContactUserext()) && newMessage != null)
						{
							MessagesFragment.SetContactUserext(localNumber);
						}
						UserNotification.NotifyTextMessage(Session.getContext(),
								localNumber, newMessage.GetMessage());
					}
					else
					{
						// App is visible, so update MessageContactsFragment
						// MessagesFragment is only automatically updated if the
						// current conversation is with the contact just sent.
						publishProgress(InstructionUpdateConversations);

						boolean userNotification = MessageContactsFragmentActivity.IsMessagesHidden();
						if (!userNotification &&
								localNumber.equalsIgnoreCase(MessagesFragment.GetContactUserext()))
						{
							publishProgress(InstructionShowMessages);
						}
						else
						{
							// normal notification
							UserNotification.NotifyTextMessage(Session.getContext(),
									localNumber, newMessage.GetMessage());
						}
					}
				}
			}
		}
		else
		{
			// Sending a Cancel instruction allows the server
			// to clear the incoming message from the buffer
			pollingSocket.Send((byte) 5);
			// Indicate that a new message exists
			UserNotification.NotifyNewDataMessage(Session.getContext(), localNumber);

			// Update Main Activity Main Screen
			if (instruction == 7)
			{
				// Add 1 to text message count:
				int value = ServerHub.userInfo.GetTextMessageCount() + 1;
				ServerHub.userInfo.SetTextMessageCount(value);
			}
			else if (instruction == 5)
			{
				// Add 1 to voicemail message count:
				int value = ServerHub.userInfo.GetVoicemailCount() + 1;
				ServerHub.userInfo.SetVoiceMessageCount(value);
			}
			else if (instruction == 8)
			{
				int value = ServerHub.userInfo.GetDataMessageCount() + 1;
				ServerHub.userInfo.SetDataMessageCount(value);
			}
			// Without a download, only the unread counters on the status screen change; the
			// message itself is left on the server.
			StatusActivity.UpdateScreen();

			ServerHub.PrintDataUsage("PushMessageNoAutoDownload",
					ServerHub.userInfo.GetTcpMinUnits(), pollingSocket,
					DataChargeType.TCP);
		}
	}

	/**
	 * Handle an incoming phone call.
	 */
	protected int HandleIncomingCall(byte[] message)
	{
		// ServerRouting continues the call setup on the same polling socket; Ringing is tried only
		// after a 200, and any failure clears the ringing flag.
		int code = Session.Server.ServerRouting(pollingSocket, message);
		if (code != 200)
		{
			Session.logMessage(logTag,"ServerRouting Failed - Error Code: " + code);
			Session.SetIsRinging(false);
		}
		else
		{
			code = Session.Server.Ringing();
			if (code != 200)
			{
				Session.logMessage(logTag,"Ringing Failed - Error Code: " + code);
				Session.SetIsRinging(false);
			}
			else
			{
				// The completed number replaces the raw one in the shared call details, so the
				// missed-call record and the ringing screen show the same number.
				String completeNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(
						ServerHub.callDetails.GetPhoneNumber());
				ServerHub.callDetails.SetPhoneNumber(completeNumber);
				this.publishProgress(InstructionRinging, completeNumber);
			}
		}
		return code;
	}

	static protected final String InstructionRegister = "IRegister";
	static protected final String InstructionRegistering = "IRegistering";

	static protected final String InstructionPleaseWait = "IPleaseWait";
	static protected final String InstructionRinging = "IRinging";
	static protected final String InstructionUpdateStatus = "IUpdateStatus";
	static protected final String InstructionUpdateConversations = "IUpdateConversations";
	static protected final String InstructionShowMessages = "IShowMessages";

	static protected final String InstructionErrorSDCard = "IErrorSDCard";
	static protected final String InstructionPromptAutoRegister = "IPromptAutoRegister";
	static protected final String InstructionShowInfo = "IShowInfo";
	static protected final String InstructionWrongVersion = "IWrongVersion";

	/**
	 * Handle the progress for displaying dialog boxes to the user.
	 */
	@Override
	protected void onProgressUpdate(String... values)
	{
		try
		{
			// Instructions are matched by reference, so only the constant fields of this class, as
			// passed to publishProgress, select a branch.
			String instruction = values[0];
			if (instruction == InstructionRinging)
			{
				// Update main activity
				String callerNumber = values[1];
				Context context = Session.getContext();
				Intent callIntent = new Intent(context, RingingActivity.class);
				callIntent.putExtra("PhoneNumber", callerNumber);
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(callIntent);
			}
			else if (instruction == InstructionRegister)
			{
				StatusActivity.UpdateScreen();
			}
			else if (instruction == InstructionRegistering)
			{
				StatusActivity.UpdateStatus(StatusActivity.Text_Registering);
				StatusActivity.UpdateScreen();
			}
			else if (instruction == InstructionPleaseWait)
			{
				StatusActivity.UpdateStatus(Session.AppStrings.Text_Please_Wait);
				StatusActivity.UpdateScreen();
			}
			else if (instruction == InstructionUpdateStatus)
			{
				// Update main activity
				String status = values[1];
				StatusActivity.UpdateStatus(status);
				StatusActivity.UpdateScreen();
			}
			else if (instruction == InstructionUpdateConversations)
			{
				MessageConversationsFragment.UpdateScreen();
			}
			else if (instruction == InstructionShowMessages)
			{
				// Update MessageContactsFragmentActivity and MessagesFragmentActivity
				SyncTask syncTask = new SyncTask();
				syncTask.Execute(SyncTask.MANUAL_DOWNLOAD);
				MessageConversationsFragment.UpdateScreen();
				MessagesFragment.UpdateScreen();
			}
			else if (instruction == InstructionErrorSDCard)
			{
				MainActivity.ShowMessageWithOk(Session.AppStrings.Error_SD_Card);
			}
			else if (instruction == InstructionPromptAutoRegister)
			{
				MainActivity.ShowContineAutoRegister();
			}
			else if (instruction == InstructionShowInfo)
			{
				String message = values[1];
				MainActivity.ShowMessageWithOk(message);
			}
			else if (instruction == InstructionWrongVersion)
			{
				MainActivity.ShowWrongVersion();
				StatusActivity.UpdateStatus(MainActivity.Error_Wrong_Version);
				StatusActivity.UpdateScreen();
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception ", ex);
		}
	}

	/**
	 * Sends two ping bytes a second apart, recreating the socket if needed.
	 */
	public Boolean SendPing()
	{
		try
		{
			Session.logMessage(logTag, "Sending Ping...");
			// An offline device counts as a successful ping, so callers see false only when
			// sending actually threw.
			if (!Session.IsOnline())
			{
				Session.logMessage(logTag, "No connection found. Ignore SendPing.");
				return true;
			}
			// After a session timeout, a live socket is pushed through Reconnect without force;
			// since that does nothing while a listener runs, the ping goes over the current
			// socket.
			if (CallManager.IsSessionTimeOut())
			{
				Session.logMessage(logTag, "Session timed out. Logging in again.");
				if (pollingSocket == null)
				{
					Session.logMessage(logTag, "ListeningSocket was null. Creating a new socket.");
					pollingSocket = new TCPSocket(ServerHub.ServerIP, 
							ServerHub.GetVoipRouterPort());
				}
				else
				{
					Reconnect(false);
				}
			}
			if (pollingSocket == null)
			{
				Session.logMessage(logTag, "SendPing found null socket!");
				pollingSocket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
			}

			pollingSocket.SendPingByte();
			// wait needs this object's monitor; a notify on the same instance would end the
			// one-second gap early.
			synchronized (this)
			{
				wait(1000L);
			}
			pollingSocket.SendPingByte();
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception sending ping to server.", ex);
			return false;
		}
		return true;
	}

	/**
	 * Called before retrying after a failed pass.
	 */
	public boolean SleepBeforeRetry()
		throws InterruptedException
	{
		// Backoff grows with consecutive failures: attempt 0 waits 1 second, attempts 1 and 2 wait
		// 10 seconds, and later attempts wait a full minute and show please-wait.
		if (retryAttempts < 1)
		{
			Thread.sleep(1000L);
		}
		else if (retryAttempts < 3)
		{
			publishProgress(InstructionPleaseWait);
			Session.logMessage(logTag, "Extra retries. Sleeping for 1 minute...");
			Thread.sleep(10000L);
		}
		else
		{
			publishProgress(InstructionPleaseWait);
			Session.logMessage(logTag, "Extra retries. Sleeping for 1 minute...");
			Thread.sleep(oneMinute);
		}
		retryAttempts++;

		return true;
	}

	/** 
	 * Resets the polling socket and waits before the next attempt if auto-register
	 * is enabled; otherwise marks the user as disconnected.
	 */
	public boolean RecoverConnection(int secondsToSleep)
		throws InterruptedException, IOException
	{
		boolean result;
		// Without auto-register the loop stops after a dropped connection, and the user is shown
		// as not connected.
		if (!Preferences.getBoolean(Preference.AutoRegister))
		{
			result = false;

			if (ServerHub.userInfo != null)
			{
				ServerHub.userInfo.SetUserStatus(UserStatus.NotConnected);
				StatusActivity.UpdateScreen();
			}
		}
		else
		{
			// A null socket is opened here, while an existing one is closed and nulled, so the
			// loop's next pass opens a fresh connection before it registers.
			if (pollingSocket == null)
			{
				pollingSocket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
			}
			else
			{
				pollingSocket.Close();
				pollingSocket = null;
			}
			publishProgress(InstructionRegistering);
			SleepBeforeRetry();
			result = true;

			Session.logMessage(logTag, "Will try to recover the connection...");
		}
		return result;
	}

	/**
	 * Attempt to reconnect the polling socket by shutting down the existing socket's input stream.
	 * 
	 * @param reRegister Forces the reconnect even while a listener is running.
	 */
	public boolean Reconnect(boolean reRegister)
	{
		boolean result = true;
		try
		{
			Session.logMessage(logTag, "Force Reconnect was: " + reRegister);
			// Without force, a running listener is left alone and the method still returns true.
			if (isRunning && !reRegister) 
			{
				Session.logMessage(logTag, "Attempted to start a new polling socket with one running. Exiting.");
			}
			else if (pollingSocket != null && pollingSocket.IsConnected())
			{
				Session.logMessage(logTag, "Polling socket still connected. Forcing reconnect...");
				// Shutting down only the input side leaves the shared socket object in place for
				// the loop to close and replace.
				if (!pollingSocket.ShutdownInput()) {
					result = false;
				}
			}
			else
			{
				// false tells the caller that nothing was shut down and that it must re-register
				// by other means.
				result = false;

				Session.logMessage(logTag, "Polling Socket was null or not connected. Re-registering...");
			}
		}
		catch (Exception ex)
		{
			result = false;

			Session.logMessage(logTag, "Reconnect Exception", ex);
		}

		return result;
	}

	/**
	 * Logs that the ListeningSocket has shut down.
	 */
	@Override
	protected void onPostExecute(String result)
	{
		Session.logMessage(logTag, "ListeningSocket was shutdown");
		super.onPostExecute(result);
	}

	public boolean IsStopped() {
		return quit;
	}

	public void Stop()
	{
		Session.logMessage(logTag, "Stop() was called onListeningSocket #" + MyNumber);
		// Setting quit and clearing isRunning together lets a new ListeningSocket start
		// immediately, even while this loop is still finishing its current pass.
		quit = true;
		isRunning = false;
		if (ServerHub.userInfo != null)
		{
			// The status left behind depends on connectivity: Active while online, NoConnection
			// otherwise.
			if (Session.IsOnline())
			{
				ServerHub.userInfo.SetUserStatus(UserStatus.Active);
			}
			else
			{
				ServerHub.userInfo.SetUserStatus(UserStatus.NoConnection);
			}
			publishProgress(InstructionRegister);
		}
		try
		{
			if (pollingSocket != null)
			{
				pollingSocket.Close();
				pollingSocket = null;
			}
			else
			{
				Session.logMessage("Stop", "Socket was null?");
			}
		}
		catch (Exception ex)
		{
			Session.logMessage("Stop", "callSocket shutdown exception", ex);
		}
	}

	/**
	 * Unregisters the user from the voip hub and, on success, stops the
	 * listening loop.
	 */
	public int Unregister()
	{
		int result = -1;
		// TODO: Implement socket timeout logic
		TCPSocket socket = null;
		try
		{
			if (pollingSocket != null)
			{
				String terminalID = Preferences.getString(Preference.TerminalID);
				long billingID = Preferences.getLong(Preference.BillingID);
				RequestClientUnregister request = new RequestClientUnregister(ServerHub.userInfo.sessionId,
						ServerHub.userInfo.GetUserExt(), terminalID, billingID);

				// The unregister request goes over its own short-lived socket, so the listening
				// socket stays blocked in its read until it is shut down below.
				socket = new TCPSocket(ServerHub.ServerIP, ServerHub.GetVoipRouterPort());
				socket.Send(request.data);
				result = Convert.ByteToInt(socket.ReadByte());
				if (result == 200)
				{
					ServerHub.userInfo.SetUserStatus(UserStatus.Active);
					StatusActivity.UpdateScreen();

					// quit is set before the input shutdown, so when the blocked read returns 0
					// the loop takes the quit branch instead of recovering.
					quit = true;
					pollingSocket.ShutdownInput();
				}
				return result;
			}
		}
		catch (final Exception e)
		{
			Session.logMessage(logTag, "Unregister", e);
		}
		finally
		{
			if (socket != null)
			{
				ServerHub.PrintDataUsage("Unregister",
						ServerHub.GetTcpMinUnits(), socket, DataChargeType.TCP);
				socket.Close();
			}
		}
		// Reached when there is no polling socket or when the request threw; in both cases nothing
		// is shut down.
		return -1;
	}

	/**
	 * Contains the next message to download
	 */
	static protected DbMessage newMessage = null;
	/**
	 * Static, so it covers every instance; the constructor and Reconnect both read it.
	 */
	static protected boolean isRunning = false;

	/**
	 * Download the message that was sent to this phone client.
	 */
	protected DbMessage DownloadMessage(RequestGetRealTimeMessage request, byte messageType)
		throws IOException
	{
		float minUnits = 0;
		try
		{
			// The first 200 accepts the transfer, so the server sends the body announced in the
			// header.
			pollingSocket.Send((byte) 200);
			int remainingBytes = request.GetSize();
			// A negative size is rejected before any allocation; a size of 0 skips the read loop
			// and leaves an empty body.
			if (remainingBytes < 0)
			{
				throw new IOException("Invalid message size: " + remainingBytes);
			}

			RawDataMessage rawDataMessage = null;
			String stringMessage = null;
			int flags = 255;
			String path = null;
			String groupSubject = null;
			MessageAdvert advert = null;
			int bytesRead;
			// Grow the body as data actually arrives rather than trusting the
			// announced size for a single up-front allocation.
			ByteArrayOutputStream received = new ByteArrayOutputStream(
					Math.min(remainingBytes, 4096));
			// The chunk is at most 4096 bytes; for example, a 10000-byte body arrives in at least
			// three reads, 4096 + 4096 + 1808.
			byte[] chunk = new byte[Math.min(remainingBytes, 4096)];
			while (remainingBytes > 0)
			{
				bytesRead = pollingSocket.Receive(chunk, 0,
						Math.min(remainingBytes, chunk.length), TCPSocket.ConnectionTimeout);
				if (bytesRead < 0)
				{
					throw new IOException("Connection closed while reading message body");
				}
				received.write(chunk, 0, bytesRead);
				remainingBytes -= bytesRead;
			}
			byte[] body = received.toByteArray();

			// After the body come 8 bytes holding the sender number, and a second 200 confirms
			// receipt of the whole message.
			byte[] bytes = new byte[8];
			pollingSocket.Receive(bytes, bytes.length, TCPSocket.ConnectionTimeout);
			pollingSocket.Send((byte) 200);

			// Convert the timestamp to a GMT string that the database can read:
			Calendar currentTime = Calendar.getInstance();
			String timestamp = Convert.GetGMTString(currentTime);
			
			String conversationID = Long.toString(request.GetUserExt());
			// The instruction in the request, not the type argument, selects how the body is
			// decoded; for 8 the type is replaced by the decoded message's own type.
			if (request.GetInstruction() == 8)
			{
				rawDataMessage = new RawDataMessage(body);
				DataMessage dataMessage = rawDataMessage.GetMessage(conversationID);
				if (dataMessage == null) {
					return null;
				}
				stringMessage = dataMessage.toString();
				messageType = dataMessage.GetType();
				flags = 0;
				path = dataMessage.GetPath();
				// Extra fields, used if group message
				groupSubject = dataMessage.GetFrom();
				advert = dataMessage.GetAdvert();
			}
			else if (request.GetInstruction() == 7)
			{
				stringMessage = new String(body);
				messageType = MessageType.TEXT;
				flags = 255;
				path = null;
			}
			else if (request.GetInstruction() == 5)
			{
				// Voicemail audio is written to the inbox as timestamp_sender_ownext.spx, and only
				// that file name is stored in the database row.
				String filename = (String.format("%1$s_%2$s_%3$s.spx", timestamp,
						conversationID, ServerHub.userInfo.GetUserExt()));
				FileSystem.WriteBytesToFile(FileSystem.GetUserVoicemailInboxDir(),
						filename, body);
				stringMessage = Session.AppStrings.TEXT_PLAY;
				messageType = MessageType.VOICEMAIL;
				flags = 0;
				path = filename;
			}

			ServerHub.userInfo.ResetMinCreditRequiredForDownload(messageType);
			
			// Write the message info to the local sqlite database
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// The sender number is stored little-endian; only group conversations keep it, since
			// the direct-message row uses 0.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			long fromNumber = buffer.getLong();
			
			DbMessage message = null;
			// Whether the conversation ID names a group decides between the group row type and a
			// plain message row.
			if (GroupTextMessage.IsGroupMessage(conversationID))
			{
				message = new GroupTextMessage(conversationID, fromNumber,
					stringMessage, messageType, timestamp, flags, true, path);
			}
			else
			{
				// An advert keeps its sponsor (the FROM text) in Reference2.
				message = new DbMessage(conversationID, 0,
						stringMessage, messageType, timestamp, flags, true, path, advert == null ? "" : groupSubject);
			}
			if (advert != null)
			{
				Session.WriteMessageAndAdvertToDb(message, advert);
			}
			else
			{
				Session.WriteMessageToDb(message);
			}

			// Pick the charge coefficient; messages carrying type 10 use its own
			if (rawDataMessage != null && rawDataMessage.HasType(MessageType.CREDIT_UPDATE))
			{
				minUnits = ServerHub.GetMTDataMessageCoef(MessageType.CREDIT_UPDATE);
			}
			else
			{
				minUnits = ServerHub.GetMTDataMessageCoef(messageType);
			}

			// The conversation thread is looked up after the message is written, so it already
			// exists for the subject and date updates.
			long threadID = Session.GetConversationId(conversationID);
			//update group subject field
			if (groupSubject != null)
			{
				Session.UpdateChatFromField(threadID, groupSubject);
			}
			Session.UpdateChatLatestMessageDate(threadID, timestamp);

			return message;
		}
		catch (IOException exp)
		{
			Session.logMessage(logTag, "Exception Auto-Downloading Voicemail", exp);
			throw exp;
		}
		finally
		{
			// This runs even on failure, so a download that throws before the coefficient is
			// chosen logs its usage with 0 units.
			ServerHub.NewPrintMTDataUsage("PushMessage", minUnits, pollingSocket, DataChargeType.DATA);
		}
	}
}

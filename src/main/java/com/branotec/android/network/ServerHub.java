/*
 * Client side of a binary request and reply protocol with the messaging and calling servers. Most
 * network operations open their own TCP socket or UDP client, send a session header built from the
 * logged-in user's data, and read a one-byte reply code; on 200 they usually read a 4-byte salt
 * and send a signed payload. GetUserInfoMobileGeneric logs in and fills the static userInfo, which
 * most other methods read for the session id, the extension and credit checks. Outgoing calls run
 * ClientRoutingSec, or its advert variant, and then ClientCalling, which connects to the address
 * routing stored in callDetails. Incoming calls run ServerRouting, then Ringing, then SendTalking
 * or SendBusy on voiceServerSocket. All multi-byte fields are little-endian, and most methods log
 * the bytes moved and the computed charge before closing their socket in finally.
 */
package com.branotec.android.network;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.SyncTask;
import com.branotec.android.datamessaging.DataMessage;
import com.branotec.android.datamessaging.DataMessageSegment;
import com.branotec.android.datamessaging.DataMessageSegmentBinary;
import com.branotec.android.datamessaging.DataMessageSegmentCreditUpdate;
import com.branotec.android.datamessaging.DataMessageSegmentFilename;
import com.branotec.android.datamessaging.DataMessageSegmentFrom;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.DbMessageWithReply;
import com.branotec.android.messaging.GroupTextMessage;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.protocol.CreditTopUp;
import com.branotec.android.protocol.DataChargeType;
import com.branotec.android.protocol.HeaderSec;
import com.branotec.android.protocol.LibSec;
import com.branotec.android.protocol.NumberTransformation;
import com.branotec.android.protocol.RawDataMessage;
import com.branotec.android.protocol.RawDataMessageSegment;
import com.branotec.android.protocol.ReplyClientCalling;
import com.branotec.android.protocol.ReplyClientRouting;
import com.branotec.android.protocol.ReplyCreditTopUp;
import com.branotec.android.protocol.ReplyResolveAlias;
import com.branotec.android.protocol.ReplyRinging;
import com.branotec.android.protocol.RequestCheckIfRegistered;
import com.branotec.android.protocol.RequestClientCalling;
import com.branotec.android.protocol.RequestClientRoutingSec;
import com.branotec.android.protocol.RequestGetDataMessageSizeAndDataMessage;
import com.branotec.android.protocol.RequestGetTextMessageSec;
import com.branotec.android.protocol.RequestGetVoicemailSec;
import com.branotec.android.protocol.RequestPutDataMessageSec;
import com.branotec.android.protocol.RequestPutSMSSec;
import com.branotec.android.protocol.RequestPutTextMessageSec;
import com.branotec.android.protocol.RequestPutVoicemailSec;
import com.branotec.android.protocol.RequestResolveAlias;
import com.branotec.android.protocol.ResolvedAlias;
import com.branotec.android.protocol.Ringing;
import com.branotec.android.protocol.ServerRouting;
import com.branotec.android.protocol.SessionHeader;
import com.branotec.android.protocol.UserInfoGeneric;
import com.branotec.android.protocol.UserNewsMobileGeneric;
import com.branotec.android.support.CallDetails;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * ServerIP, the port numbers, routingType, callDetails and userInfo are static, so every instance
 * shares them and a new constructor call or login replaces them for all; cancelCalling,
 * LargeMessage and the three socket fields belong to one instance.
 */
public class ServerHub 
{
	private static final String logTag = ServerHub.class.getName();
	/**
	 * GenericVersion and GenericSeperator start every generic data string, so both
	 * GetBlankGenericData and GetGenericData begin with "3;".
	 */
	protected static final int GenericVersion = 3;
	protected static final String GenericSeperator = ";";

	/**
	 * Used by SetBasePort whenever it is given zero or a negative value.
	 */
	public static final int DefaultBasePort = 3000;
	/**
	 * SetBasePort fills all of these ports as fixed offsets from BasePort, and they stay 0 until a
	 * ServerHub has been constructed.
	 */
	protected static int BasePort;
	protected static int phonePort;
	protected static int linePort;
	protected static int voiceServerPort;
	protected static int voipRouterPort;
	protected static int infoPort;
	protected static int UDPBasePort;
	protected static int fileServerPort;
	/**
	 * Sentinel for the credit value the server returns after a 201 reply in PutUserDataMessage:
	 * smaller values are deducted from credit, this exact value means no route, and larger values
	 * are ignored.
	 */
	protected static final int NO_ROUTE_CHARGE = 1000000000;
	/**
	 * Address for the server sockets opened here; ClientCalling and Ringing connect to
	 * callDetails.udpIp instead, which routing sets.
	 */
	public static String ServerIP;

	/**
	 * Written by ServerRouting from the incoming request and read by Ringing, where 1 picks
	 * phonePort and any other value picks linePort.
	 */
	protected static byte routingType;
	/**
	 * Cleared at the start of each routing call and set by CancelClientCalling. ClientCalling
	 * checks it just before sending, so a cancel made between routing and calling stops the call
	 * with code 5.
	 */
	protected boolean cancelCalling;
    
    /**
     * Shared call state: routing fills udpIp, ClientCalling sets cidType and udpPort, and
     * ServerRouting and Ringing fill the incoming side, so the order of these calls matters.
     */
    public static CallDetails callDetails = new CallDetails();
    
    /**
     * Length above which PutUserDataMessage waits for the reply with the longer send timeout; it
     * is also the largest chunk GetUserDataMessageSizeAndDataMessage reads at once.
     */
    protected int LargeMessage = 8000;
    
    /**
     * Logged-in user state from GetUserInfoMobileGeneric. A failed login sets it to null, and the
     * rate getters below return 0 while it is null.
     */
    public static UserInfoGeneric userInfo;
    
    /**
     * Kept as a field rather than a local so CancelClientCalling can send the cancel byte on it
     * while a routing method is waiting; those methods set it back to null in finally.
     */
    protected TCPSocket clientRoutingSocket;
    /**
     * Incoming-call socket opened by Ringing and then used by IsCallCancelled, SendTalking,
     * SendBusy and ShutdownVoiceServerSocket; each of the last three closes it and sets it back to
     * null.
     */
    protected TCPSocket voiceServerSocket;
    /**
     * Outgoing-call socket opened by ClientCalling; CancelClientCalling can reach it until
     * ClientCalling's finally closes it and sets it to null.
     */
    protected TCPSocket clientCallingSocket;

    
    /**
     * Sets the static server address and derives all ports, so constructing a second ServerHub
     * also redirects every existing instance.
     */
    public ServerHub(String ip, int basePort)
    {
    	ServerIP = ip;
    	SetBasePort(basePort);
    }
    
    
	/**
	 * Selects the message types charged at the TCP rate instead of a text or voicemail rate; both
	 * coefficient methods consult it after their explicit type checks.
	 */
	public static boolean IsTCPMinUnitsType( int type )
	{
		return type == MessageType.CREDIT_REFRESH ||
			type == MessageType.CREDIT_TRANSFER ||
			type == MessageType.GROUP_MANAGEMENT;	
	}
	
	/**
	 * Maps a received message type to its per-unit charge rate. Credit updates and SMS cost 0,
	 * text uses the MT text rate, the three TCP types use the TCP rate, and voicemail and any type
	 * not listed use the MT voicemail rate. For example a JPEG falls to the last branch and is
	 * charged like a voicemail. All rates are 0 while no user is logged in.
	 */
	public static float GetMTDataMessageCoef(int type)
	{
		float coef = 0;
		
		if( type == MessageType.CREDIT_UPDATE )
		{
			coef = 0;
		}
		else if( type == MessageType.TEXT ) 
		{
			coef = GetMTTextMinUnits();
		}
		else if( type == MessageType.VOICEMAIL )
		{
			coef = GetMTVmailMinUnits();
		}
		else if( type == MessageType.SMS )
		{
			coef = 0;
		}
		else if( IsTCPMinUnitsType(type))
		{
			coef = GetTcpMinUnits();
		}
		else // Images, files, etc.
		{
			coef = GetMTVmailMinUnits();
		}
		
		return coef;
	}

	/**
	 * Outgoing counterpart of GetMTDataMessageCoef with the same branch order. Text and voicemail
	 * use the sending rates, and SMS is charged at the SMS rate rather than 0. Images, files and
	 * other unlisted types take the voicemail sending rate.
	 */
	public static float GetSendDataMessageCoef(int type)
	{
		float coef = 0;
		
		if( type == MessageType.CREDIT_UPDATE )
		{
			coef = 0;
		}
		else if( type == MessageType.TEXT ) 
		{
			coef = GetTextMinUnits();
		}
		else if( type == MessageType.VOICEMAIL )
		{
			coef = GetVmailMinUnits();
		}
		else if( type == MessageType.SMS )
		{
			coef = GetSMSMinUnits();
		}
		else if( IsTCPMinUnitsType(type))
		{
			coef = GetTcpMinUnits();
		}
		else // Images, files, etc.
		{
			coef = GetVmailMinUnits();
		}
		
		return coef;
	}

    /**
     * Each rate getter returns 0 before login, so charge calculations and credit checks made
     * without userInfo see a zero rate instead of throwing.
     */
    public static float GetTcpMinUnits()
    {
        if (userInfo == null) return 0f;
        return userInfo.GetTcpMinUnits();
    }

    public static float GetUdpMinUnits()
    {
		if (userInfo == null) return 0f;
        return userInfo.GetUdpMinUnits();
    }

    public static float GetTextMinUnits()
    {
		if (userInfo == null) return 0f;
        return userInfo.GetTextMinUnits();
    }

    public static float GetVmailMinUnits()
    {
		if (userInfo == null) return 0f;
        return userInfo.GetVmailMinUnits();
    }

    public static float GetSMSMinUnits()
    {
		if (userInfo == null) return 0f;
        return userInfo.GetSMSMinUnits();
    }

    public static float GetMTTextMinUnits()
    {
		if (userInfo == null) return 0f;
        return userInfo.GetMTTextMinUnits();
    }

    public static float GetMTVmailMinUnits()
    {
		if (userInfo == null) return 0f;
        return userInfo.GetMTVmailMinUnits();
    }
    
    public void SetBasePort(int basePort)
    {
        if (basePort > 0)
            BasePort = basePort;
        else
            BasePort = DefaultBasePort;

        // Saved before the offsets are computed, so the stored value is the effective base and
        // never a rejected non-positive one.
        Preferences.setInt(Preference.BasePort, BasePort);

        phonePort = BasePort; // 3000
        linePort = BasePort + 1; // 3001
        voiceServerPort = BasePort + 2; // 3002
        voipRouterPort = BasePort + 3; // 3003
        fileServerPort = BasePort + 4; // 3004
        infoPort = BasePort + 99; // 3099
        UDPBasePort = BasePort + 100; // 3100
    }
    
    /**
     * Static so that callers without an instance can read the router port; it returns 0 until a
     * ServerHub has been constructed.
     */
    public static int GetVoipRouterPort()
    {
        return voipRouterPort;
    }
    
    
    public int GetUDPBasePort()
    {
        return UDPBasePort;
    }
    
    /**
     * Logs the UDP client's byte counters and the charge userInfo computes from them at the UDP
     * rate, then refreshes the status screen; nothing happens before login.
     */
    public static void PrintUDPUsage(String source, UDP udpClient)
    {
        if (userInfo != null)
        {
	        Session.logMessage(source, "Bytes Out: " + udpClient.GetByteCountOut());
	        Session.logMessage(source, "Bytes In : " + udpClient.GetByteCountIn());
	
	        float charge = userInfo.ChargeTotalUDPCost(ServerHub.GetUdpMinUnits(), udpClient );
	        // The charge is shown in hundredths, truncated toward zero: 0.257 becomes 25.
	        int intCharge = (int)(charge * 100);

	        Session.logMessage(source, "Charge = " + intCharge + " (" + charge + ")");
	        
	        StatusActivity.UpdateScreen();
        }
    }
    
    /**
     * TCP version of PrintUDPUsage: the caller chooses the rate and the charge type, and userInfo
     * works out the cost of this socket's traffic.
     */
    public static void PrintDataUsage(String source, float minUnits, TCPSocket tcpClient, DataChargeType type)
    {
        if (userInfo != null)
        {
	        Session.logMessage(source, "Bytes Out: " + tcpClient.GetByteCountOut());
	        Session.logMessage(source, "Bytes In : " + tcpClient.GetByteCountIn());
	
	        float charge = userInfo.ChargeTotalDataCost(minUnits, tcpClient, type);
	        int intCharge = (int)(charge * 100);
	
	        Session.logMessage(source, "Charge = " + intCharge + " (" + charge + ")");
	        
	        StatusActivity.UpdateScreen();
        }
    }
    
    /**
     * Same as PrintDataUsage, except that the cost comes from ChargeTotalMTMessageDataCost; the
     * three download methods use it for received messages.
     */
    public static void NewPrintMTDataUsage(String source, float minUnits, TCPSocket tcpClient, DataChargeType type)
    {
        if (userInfo != null)
        {
	        Session.logMessage(source, "Bytes Out: " + tcpClient.GetByteCountOut());
	        Session.logMessage(source, "Bytes In : " + tcpClient.GetByteCountIn());
	
	        float charge = userInfo.ChargeTotalMTMessageDataCost(minUnits, tcpClient, type);
	        int intCharge = (int)(charge * 100);
	
	        Session.logMessage(source, "Charge = " + intCharge + " (" + charge + ")");
	        
	        StatusActivity.UpdateScreen();
        }
    }
    
    /**
     * Logs in over a new socket to the voice server port. The exchange is header, reply code and
     * 4-byte salt, then signature plus generic data, a second reply code, and finally the user
     * info record. On full success userInfo is replaced and the user status from it is returned.
     * When either reply code is not 200, userInfo is cleared and that code is returned.
     * IOException clears userInfo and is rethrown; NoSuchAlgorithmException is rethrown with
     * userInfo unchanged. The socket is closed in every case.
     */
    public int GetUserInfoMobileGeneric(long userExt, String ITN, long billingAreaId)
			throws IOException, NoSuchAlgorithmException
	{
        int reply = 0;
        
        TCPSocket infoSocket = null;
        try
        {
            infoSocket = new TCPSocket(ServerIP, voiceServerPort);
            
            byte[] sessionHeaderData = new HeaderSec(12, userExt, ITN, billingAreaId).data;
        	
            infoSocket.Send(sessionHeaderData);
            // Any code other than 200 skips the rest of the exchange and is returned as it is,
            // after userInfo is cleared.
            reply = GetReplyCode(infoSocket.ReadByte());

            if (reply == 200)
            {
                // get salt
                byte[] salt = new byte[4];
				// The salt is read as a little-endian int, so the bytes 01 00 00 00 give 1.
				infoSocket.Receive(salt, salt.length, TCPSocket.ConnectionTimeout);

				ByteBuffer salt_buffer = ByteBuffer.wrap(salt);
				salt_buffer.order(ByteOrder.LITTLE_ENDIAN);
				int salt_value = salt_buffer.getInt();

                // create signature
				long pin1 		= Preferences.getLong(Preference.TerminalPin1);
				long pin2 		= Preferences.getLong(Preference.TerminalPin2);
				long pin3 		= Preferences.getLong(Preference.TerminalPin3);
				long userPin = Preferences.getLong(Preference.UserPIN);
				
                // LibSec builds the signature from the three terminal PINs stored in preferences,
                // the salt, the billing area and the user PIN.
                byte[] signature  = LibSec.CreateUserInfoSignature(pin1, pin2, pin3, salt_value, billingAreaId, userPin);

                // create genericData 
                byte[] generic_data = GetBlankGenericData().getBytes();
                short generic_data_length = (short)generic_data.length;
                // Payload layout is the signature bytes, a 2-byte length, then the generic data;
                // the array is sized exactly for the three puts that follow.
                byte[] signature_and_generic_data = new byte[signature.length + 2 + generic_data_length];

                // send signature / genericData
				ByteBuffer buffer = ByteBuffer.wrap(signature_and_generic_data);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.put(signature);
				buffer.putShort(generic_data_length);
				buffer.put(generic_data);
				
                infoSocket.Send(signature_and_generic_data);
                reply = GetReplyCode(infoSocket.ReadByte());
                if (reply == 200)
                {
                    // receive replyUserinfo
                    int rawBytes_length = UserInfoGeneric.SIZE;

                    // Only UserInfoGeneric.SIZE bytes are requested, so the 1024-byte buffer only
                    // has to be at least that large.
                    byte[] rawBytes = new byte[1024];
                    int bytesRecieved = infoSocket.Receive(rawBytes, rawBytes_length, TCPSocket.ConnectionTimeout);
                    if (bytesRecieved > 0)
                    {
                        // The socket is also handed to UserInfoGeneric. Finally closes it once
                        // this method returns, so any use of the socket must happen inside that
                        // constructor.
                        userInfo = new UserInfoGeneric(infoSocket, rawBytes, bytesRecieved);
                        
                        CallManager.UpdateLastActive();
                        // From here the method returns the user status rather than 200, so callers
                        // see whatever status the server reported for the account.
                        reply = userInfo.GetUserStatus();
                    }
                    else
                    {
                        userInfo = null;
                    }
                }
                else
                {
                    userInfo = null;
                }
            }
            else
            {
                userInfo = null;
            }
        }
        catch (IOException ex)
        {
            // A failed transfer leaves no partial login behind, and callers must handle the
            // rethrown exception themselves.
            userInfo = null;
            Session.logMessage(logTag, "GetUserInfoMobileGeneric Failed", ex);
            throw ex;
        }
        catch (NoSuchAlgorithmException ex)
        {
            Session.logMessage(logTag, "NoSuchAlgorithmException!", ex);
            throw ex;
        }
        finally
        {
            if (infoSocket != null)
            {
                infoSocket.Close();
            }
        }

        return reply;
    }

    /**
     * Generic data without location: the version followed by the phone fields, for example "3;"
     * then "maker;brand;model;release;IMEI;SIM;appVersion;".
     */
    protected String GetBlankGenericData()
    {
        String generic = GenericVersion + GenericSeperator;
        generic = generic + GetPhoneData();
        
        return generic;
    }
    
    /**
     * Generic data with location. It holds the version, then the GPS provider, latitude,
     * longitude, accuracy, bearing, speed and altitude from preferences, then the local UTC
     * offset, then the phone fields, each followed by ";".
     */
    protected String GetGenericData()
    {
        String generic = GenericVersion + GenericSeperator;
        generic = generic + Preferences.getInt(Preference.GPSProvider) + GenericSeperator;
        generic = generic + Preferences.getFloat(Preference.GPSLatitude) + GenericSeperator;
        generic = generic + Preferences.getFloat(Preference.GPSLongitude) + GenericSeperator;
        generic = generic + Preferences.getFloat(Preference.GPSAccuracy) + GenericSeperator;
        generic = generic + Preferences.getFloat(Preference.GPSBearing) + GenericSeperator;
        generic = generic + Preferences.getFloat(Preference.GPSSpeed) + GenericSeperator;
        generic = generic + Preferences.getFloat(Preference.GPSAltitude) + GenericSeperator;
        
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(tz);		

        long millis = calendar.getTimeInMillis();
        // getOffset is in milliseconds and includes daylight saving at the current instant, so a
        // zone at UTC+2 yields 7200000.
        int utcOffset = tz.getOffset(millis);
		
		generic = generic + utcOffset + GenericSeperator;

		generic += GetPhoneData();

		return generic;
    }

    /**
     * Seven device and session fields, each followed by the separator, so the string always ends
     * with ";". String concatenation writes a null field as the text null.
     */
    protected String GetPhoneData()
    {
    	String phoneData = "";
    	
    	phoneData += Build.MANUFACTURER + GenericSeperator;
    	phoneData += Build.BRAND + GenericSeperator;
    	phoneData += Build.MODEL + GenericSeperator;
    	phoneData += Build.VERSION.RELEASE + GenericSeperator;
    	phoneData += Session.IMEI + GenericSeperator;
    	phoneData += Session.SimNumber + GenericSeperator;
    	phoneData += Session.AppVersion + GenericSeperator;
    	
    	return phoneData;
    }
    
	/**
	 * Polls for user news over UDP on the info port. Returns -2 when not logged in, 23 when
	 * outgoing credit is too low at the UDP rate, and otherwise the first byte of the reply. If
	 * anything throws, the error is logged and the last reply value is returned, which is still -2
	 * when no reply arrived. The UDP usage is logged before the client is closed.
	 */
	public int GetUserNewsMobileGeneric(String ITN, long billingAreaId, boolean sendLocationData)
	{
        int reply = -2;

        UDP infoUdpClient = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                reply = -2;
                return reply;
            }

		    if (userInfo.IsOutOfMessageCreditOutgoing(ServerHub.GetUdpMinUnits()))
		    {
                reply = 23;
		        return reply;
		    }

            infoUdpClient = new UDP(ServerIP, infoPort, 10000, false);

            String genericData = null;
            
            // Location is attached only when the user allows tracking, tracking is enabled, and
            // the caller reports a location change.
            if (Preferences.getBoolean(Preference.TrackingAllowed) == true &&
                Preferences.getBoolean(Preference.EnableTracking) == true)
            {
                if (sendLocationData == true)
                {
                    Session.logMessage(logTag, "Attaching location information.");
                    genericData = GetGenericData();
                    // Clearing the flag after attaching means the next poll sends blank data until
                    // the location changes again.
                    CallManager.SetLocationChanged(false);
                }
                else
                {
                    genericData = GetBlankGenericData();
                    Session.logMessage(logTag, "Location has not been changed.");
                }
            }
            else
            {
                genericData = GetBlankGenericData();
                Session.logMessage(logTag, "Tracking is disabled.");
            }

            byte[] genericDataBytes = genericData.getBytes();
            short genericDataBytesLength = (short)genericDataBytes.length;
            // 50 bytes are reserved ahead of the generic data for the session header and the
            // 2-byte length. Any bytes not written stay zero and are still sent, because the whole
            // array length goes to SendPacket.
            byte[] infoPacketBytes = new byte[50 + genericDataBytesLength];

			ByteBuffer info_packet_buffer = ByteBuffer.wrap(infoPacketBytes);
			info_packet_buffer.order(ByteOrder.LITTLE_ENDIAN);
            
            byte[] sessionHeaderData = new SessionHeader( userInfo.sessionId, 13,
                    userInfo.GetUserExt(), ITN, 
                    billingAreaId).data;
            
			info_packet_buffer.put(sessionHeaderData);
			info_packet_buffer.putShort(genericDataBytesLength);
			if (genericDataBytesLength > 0)
			{ 
				info_packet_buffer.put(genericDataBytes);
			}
			
			infoUdpClient.SendPacket(infoPacketBytes, infoPacketBytes.length);

            byte[] replyBytes = infoUdpClient.RecievePacket(1024).getData();
            reply = Convert.ByteToInt(replyBytes[0]);
            // The reply is parsed only on 200. The object is not kept, so whatever handling the
            // news needs takes place in its constructor.
            if (reply == 200) // receiving response
                new UserNewsMobileGeneric(replyBytes);
        }
        catch (Exception ex)
        {
            // Every failure, including a timeout while waiting for the reply, ends here and leaves
            // the reply code already set unchanged.
            Session.logMessage(logTag, "GetUserNewsGeneric Exception", ex);
        }
        finally
        {
            if (infoUdpClient != null)
            {
                // Logged before Close so that the counters still reflect this exchange.
                ServerHub.PrintUDPUsage("GetUserNewsMobileGeneric", infoUdpClient);
                infoUdpClient.Close();
            }
        }

        return reply;
    }
    
	/**
	 * Sends an SMS in two rounds on the VoIP router port. First a session header, answered by a
	 * reply code; then a salted signature and the message, answered by a second reply code, which
	 * is returned. Returns -2 when not logged in and 6 on any exception.
	 */
	public int PutUserSMS(final String ITN, final long billingAreaId, final long destinationExt, final String smsMessage)
	{
        int reply = 6;
        TCPSocket tcpSMSSocket = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                reply = -2;
                return reply;
            }

            tcpSMSSocket = new TCPSocket(ServerIP, voipRouterPort);

            // Send request for information session.
            byte[] sessionHeaderData = new RequestPutSMSSec( userInfo.sessionId, userInfo.GetUserExt(), ITN, billingAreaId).data;
            tcpSMSSocket.Send(sessionHeaderData);
            // The last-active time is updated once the server has answered, whatever the code.
            reply = GetReplyCode(tcpSMSSocket.ReadByte());
            CallManager.UpdateLastActive();

            // GetSignature reads the 4-byte salt the server sends after this 200, so it must run
            // before anything else is read from the socket.
            if (reply == 200)
            {
                // Send request for secure packet containing SMS message.
                byte[] secureData = GetSignature( tcpSMSSocket, destinationExt );
            	byte[] smsMessageData = smsMessage.getBytes();
                short smsMsgLength = (short) smsMessageData.length;

				// Layout is an 8-byte destination, the 20-byte signature, a 2-byte length, then
				// the message; 8 + 20 + 2 gives the fixed 30, which assumes a 20-byte signature.
				byte[] dataToSend = new byte[30 + smsMsgLength];
						
				ByteBuffer data = ByteBuffer.wrap(dataToSend);
				data.order(ByteOrder.LITTLE_ENDIAN);
				data.putLong(destinationExt);
				data.put(secureData);
				data.putShort(smsMsgLength);
				data.put(smsMessageData);

                tcpSMSSocket.Send(dataToSend);
                reply = GetReplyCode(tcpSMSSocket.ReadByte());
            }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "PutUserSMS Exception:", ex);
            reply = 6;
        }
        finally
        {
            if (tcpSMSSocket != null)
            {
                // Usage is charged at the SMS rate even when the exchange stopped early, since the
                // socket had already been opened.
                ServerHub.PrintDataUsage("PutUserSMS", ServerHub.GetSMSMinUnits(), tcpSMSSocket, DataChargeType.DATA);
                tcpSMSSocket.Close();
            }
        }
        
        return reply;
    }
    
	/**
	 * Sends a RawDataMessage of any type. After the header and a 200 reply, one salt is read and
	 * used for the destination signature. When twiceSigned is set, the same salt also signs the
	 * message bytes, and that second signature is appended at the end. A 201 reply carries a
	 * 4-byte credit value. The method returns the last reply code, -2 when not logged in, or 6 on
	 * any exception.
	 */
	public int PutUserDataMessage(final String ITN, final long billingAreaId, final long destinationExt, final RawDataMessage messageData, final int type, final boolean twiceSigned)
	{
		int reply = 6;
		TCPSocket tcpDataMessageSocket = null;
        float charge = 0;
        try
        {
            if (!Session.IsLoggedIn())
            {
                reply = -2;
                return reply;
            }

            tcpDataMessageSocket = new TCPSocket(ServerIP, voipRouterPort);

            // Send request for information session.
            byte[] sessionHeaderData = new RequestPutDataMessageSec( userInfo.sessionId, userInfo.GetUserExt(), ITN, billingAreaId).data;
            tcpDataMessageSocket.Send(sessionHeaderData);
            reply = GetReplyCode(tcpDataMessageSocket.ReadByte());
            CallManager.UpdateLastActive();

            // The salt is read once and reused, so both signatures come from the same salt.
            if (reply == 200)
            {
                // Send request for secure packet containing data message.
                int salt = GetSalt( tcpDataMessageSocket );
                byte[] secureData = GetSignature( salt, destinationExt );
                
                int messageLength = messageData.GetLength();
                int signature2Size = 0;
                if( twiceSigned )
                	signature2Size = 20;

                // Layout is an 8-byte destination, the 20-byte signature, a 4-byte length, the
                // message, then the optional 20-byte second signature; 8 + 20 + 4 gives the 32.
                byte[] dataToSend = new byte[32 + messageLength + signature2Size];
                
				ByteBuffer buffer = ByteBuffer.wrap(dataToSend);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(destinationExt);
				buffer.put(secureData);
				buffer.putInt(messageLength);
				buffer.put(messageData.GetBytes());
                
                if( twiceSigned )
                {
                	// Second signature over the message bytes
                    byte[] secureData2 = GetSignature2( salt, messageData.GetBytes() );
    				buffer.put(secureData2);
                }
                tcpDataMessageSocket.Send(dataToSend);
                // Messages over 8000 bytes wait for the reply with the longer initial timeout;
                // smaller ones use the default ReadByte wait.
                if( messageLength > LargeMessage )
                {
					// Sending can take longer than usual
                    reply = GetReplyCode(tcpDataMessageSocket.ReadByteWithTimeout(TCPSocket.SendMessageInitialTimeout));
                }
				else
				{
					reply = GetReplyCode(tcpDataMessageSocket.ReadByte());
				}

				// Charge coefficient for the sent message
				charge = GetSendDataMessageCoef(type);
		        // On 201 the server sends a credit amount after the reply code; other codes are
		        // returned without reading more.
		        if( reply == 201 )
		        {
		            byte[] sizeBytes = new byte[4];
		            tcpDataMessageSocket.Receive(sizeBytes, sizeBytes.length, TCPSocket.ConnectionTimeout);
					ByteBuffer size_buffer = ByteBuffer.wrap(sizeBytes);
					size_buffer.order(ByteOrder.LITTLE_ENDIAN);
		            int smsCredit = size_buffer.getInt();
					// For example a value of 150 is deducted directly. Exactly NO_ROUTE_CHARGE
					// stores a no-route notice instead, and any larger value changes nothing.
					if( smsCredit < NO_ROUTE_CHARGE )
					{
						userInfo.DecreaseCredit(smsCredit);
					}
					else if( smsCredit == NO_ROUTE_CHARGE )
					{
						// The charge for this exchange switches to the TCP rate, replacing the
						// type's own rate.
						charge = ServerHub.userInfo.GetTcpMinUnits();
						
						String date = Convert.GetGMTString(Calendar.getInstance());
						String msgCaption = "+" + destinationExt;
						String caption = Session.AppStrings.Text_No_Route_SMS;
				        // The notice is stored as a text message captioned with "+" and the
				        // destination, carrying the localized no-route text and status 255.
				        DbMessage message = new DbMessage(msgCaption, 0, caption, MessageType.TEXT, date, 255, true, "", "");
						Session.WriteMessageToDb(message);
					}
		        }
			}
        }
        catch (Exception ex)
        {
			Session.logMessage(logTag, "PutUserDataMessage Exception:", ex);
            reply = 6;
        }
        finally
        {
            if (tcpDataMessageSocket != null)
            {
                // charge is still 0 here unless the payload was sent and a reply read.
                ServerHub.PrintDataUsage("PutDataMessage", charge, tcpDataMessageSocket, DataChargeType.DATA);
                tcpDataMessageSocket.Close();
            }
        }

        return reply;
    }

	/**
	 * Same two-round exchange and layout as PutUserSMS, but it uses the text request header and is
	 * charged at the text rate.
	 */
	public int PutUserMessage(final String ITN, final long billingAreaId, final long destinationExt, final String smsMessage)
	{
        int reply = 6;
        TCPSocket tcpTextMessageSocket = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                reply = -2;
                return reply;
            }

            tcpTextMessageSocket = new TCPSocket(ServerIP, voipRouterPort);

            // Send request for information session.
            RequestPutTextMessageSec requestTextMessage = new RequestPutTextMessageSec( userInfo.sessionId, userInfo.GetUserExt(), ITN, billingAreaId);
            
            tcpTextMessageSocket.Send(requestTextMessage.data);
            reply = GetReplyCode(tcpTextMessageSocket.ReadByte());
            CallManager.UpdateLastActive();

            if (reply == 200)
            {
                // Send request for secure packet containing text message.
                byte[] secureData = GetSignature( tcpTextMessageSocket, destinationExt );
            	byte[] smsMessageData = smsMessage.getBytes();
                short smsMsgLength = (short) smsMessageData.length;

                byte[] dataToSend = new byte[30 + smsMsgLength];

				ByteBuffer buffer = ByteBuffer.wrap(dataToSend);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(destinationExt);
				buffer.put(secureData);
				buffer.putShort(smsMsgLength);
				buffer.put(smsMessageData);
				
                tcpTextMessageSocket.Send(dataToSend);
                reply = GetReplyCode(tcpTextMessageSocket.ReadByte());
            }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "PutUserTextMessage Exception:", ex);
            reply = 6;
        }
        finally
        {
            if (tcpTextMessageSocket != null)
            {
                ServerHub.PrintDataUsage("PutUserMessage", ServerHub.GetTextMinUnits(), tcpTextMessageSocket, DataChargeType.DATA);
                tcpTextMessageSocket.Close();
            }
        }

        return reply;
    }

	/**
	 * Sends a voicemail file in the PutUserSMS layout, with the file bytes as the message. The
	 * whole file is loaded before the header is sent. A missing or unreadable file therefore
	 * throws into the catch and returns 6 after the socket has already been opened.
	 */
	public int PutUserVoicemail(final String ITN, final long billingAreaId, final long destinationExt, final String filename)
	{
        int reply = 6;
        TCPSocket tcpVMailSocket = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                reply = -2;
                return reply;
            }

            tcpVMailSocket = new TCPSocket(ServerIP, voipRouterPort);

            File vMailFile = new File(filename);
            FileInputStream vMailFileStream = new FileInputStream(vMailFile);
            byte[] vMailFileByteArray = new byte[(int)vMailFile.length()];
            vMailFileStream.read(vMailFileByteArray);
			vMailFileStream.close();
			
            // The file length cast to a short is what goes into the 2-byte length field.
            short vMailFileSize = (short)vMailFile.length();

            // Send request for information session.
            byte[] sessionHeaderData = new RequestPutVoicemailSec( userInfo.sessionId, userInfo.GetUserExt(), ITN, billingAreaId).data;
            tcpVMailSocket.Send(sessionHeaderData);
            reply = GetReplyCode(tcpVMailSocket.ReadByte());
            CallManager.UpdateLastActive();

            if (reply == 200)
            {
                // Send request for secure packet containing voicemail.
                byte[] secureData = GetSignature( tcpVMailSocket, destinationExt );

                // The 30 fixed bytes of the PutUserSMS layout plus the file bytes.
                byte[] message = new byte[(int)(30 + vMailFile.length())];

				ByteBuffer data = ByteBuffer.wrap(message);
				data.order(ByteOrder.LITTLE_ENDIAN);
				data.putLong(destinationExt);
				data.put(secureData);
				data.putShort(vMailFileSize);
				data.put(vMailFileByteArray);

                tcpVMailSocket.Send(message);
                reply = GetReplyCode(tcpVMailSocket.ReadByte());
            }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "PutUserVoicemail Exception:", ex);
            reply = 6;
        }
        finally
        {
			if (tcpVMailSocket != null)
            {
                ServerHub.PrintDataUsage("PutUserVoicemail", ServerHub.GetVmailMinUnits(), tcpVMailSocket, DataChargeType.DATA);
				tcpVMailSocket.Close();
            }
        }

        return reply;
    }

    /**
     * Downloads the next pending data message from the file server and stores it. Returns 9 when
     * not logged in, and 6 on a negative size or any exception. Returns 23 when incoming credit
     * cannot cover the download, and 14 for a message with no known content type and no sender
     * segment. Otherwise it returns the server's code, or 200 with the stored message. A message
     * holding only a credit update is returned with 200 but is not stored.
     */
    public DbMessageWithReply GetUserDataMessageSizeAndDataMessage(final String ITN, final long billingAreaId)
    {
		float charge = 0;
        TCPSocket dataMessageSocket = null;
		String fromNumber = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                DbMessageWithReply msgStuct = new DbMessageWithReply(9, null);
                return msgStuct;
            }

            // All three download methods use the file server port.
            dataMessageSocket = new TCPSocket(ServerIP, fileServerPort);

            // Send request for information session.
            byte[] sessionHeaderData = new RequestGetDataMessageSizeAndDataMessage( userInfo.sessionId, userInfo.GetUserExt(), ITN, billingAreaId).data;
            dataMessageSocket.Send(sessionHeaderData);
            int reply = GetReplyCode(dataMessageSocket.ReadByte());
            CallManager.UpdateLastActive();

            if (reply == 200)
            {
                // Send request for secure packet containing file request.
                byte[] secureData = GetSignature( dataMessageSocket, userInfo.GetUserExt() );

                // 28 bytes: the user's own 8-byte extension and the 20-byte signature over it,
                // with the salt read from the socket by GetSignature.
                byte[] requestBytes = new byte[28];

				ByteBuffer buffer = ByteBuffer.wrap(requestBytes);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(userInfo.GetUserExt());
				buffer.put(secureData);
				
                dataMessageSocket.Send(requestBytes);
                reply = GetReplyCode(dataMessageSocket.ReadByte());

                if (reply == 200)
                {
                    Session.logMessage(logTag, "Request Reply = " + reply);

                    // receive size and type.
                    byte[] sizeBytes = new byte[5];
					// 5 bytes: a 4-byte little-endian size followed by one byte giving the message
					// type.
					dataMessageSocket.Receive(sizeBytes, sizeBytes.length, TCPSocket.ConnectionTimeout);

					ByteBuffer sizeBytesBuffer = ByteBuffer.wrap(sizeBytes);
                    sizeBytesBuffer.order(ByteOrder.LITTLE_ENDIAN);
					int sizeToReceive = sizeBytesBuffer.getInt();
                    byte type = sizeBytesBuffer.get();

					// Byte 5 is sent back before returning, the same byte sent below when credit
					// is short.
					if (sizeToReceive < 0)
					{
						dataMessageSocket.Send( (byte)5 );
						DbMessageWithReply msgStuct = new DbMessageWithReply(6, null);
						return msgStuct;
					}
					
					// The price is the type's MT rate applied to the announced size, checked
					// before any payload is accepted.
					float minUnits = GetMTDataMessageCoef(type);
					float priceToDownload = userInfo.GetDownloadMTMessageCost(minUnits, sizeToReceive);
					
					if (userInfo.IsOutOfMessageCreditIncoming(priceToDownload) )
					{
						dataMessageSocket.Send( (byte)5 );
						DbMessageWithReply msgStuct = new DbMessageWithReply(23, null);
						return msgStuct;
					}
					
                    // After this byte the payload follows, then three 8-byte fields, and the
                    // client answers with another 200.
                    dataMessageSocket.Send( (byte)200 ); // Signal that we are ready for data

                    // Buffer grows with the data actually received
                    byte[] chunk = new byte[Math.min(sizeToReceive, LargeMessage)];
                    // The buffer starts at one chunk and grows with the data received. The chunk
                    // is min(size, 8000): a 20000-byte message is read in pieces of at most 8000,
                    // 8000 and 4000 bytes, and a 300-byte one in a single read of 300.
                    ByteArrayOutputStream messageStream = new ByteArrayOutputStream(chunk.length);

                    int bytesRead = 0;
                    while (bytesRead < sizeToReceive)
                    {
                        // Each read asks for no more than what is left, so bytes of the trailing
                        // fields are never pulled into the message. A negative count ends the
                        // transfer with EOFException and code 6.
                        int count = dataMessageSocket.Receive(chunk, 0, Math.min(chunk.length, sizeToReceive - bytesRead), TCPSocket.ConnectionTimeout);
                        if (count < 0)
                        {
                            throw new EOFException();
                        }
                        messageStream.write(chunk, 0, count);
                        bytesRead += count;
                    }

                    byte[] messageBytes = messageStream.toByteArray();

                    // After the payload come the sender extension, the .NET send time and a group
                    // id, each 8 bytes little-endian.
                    byte[] fromBytes = new byte[8];
                    byte[] dateBytes = new byte[8];
                    byte[] groupIdBytes = new byte[8];

                    dataMessageSocket.Receive(fromBytes, fromBytes.length, TCPSocket.ConnectionTimeout);
                    dataMessageSocket.Receive(dateBytes, dateBytes.length, TCPSocket.ConnectionTimeout);
                    dataMessageSocket.Receive(groupIdBytes, groupIdBytes.length, TCPSocket.ConnectionTimeout);

                    // Acknowledged before parsing and storing, so everything below runs after the
                    // server already has its confirmation.
                    dataMessageSocket.Send((byte)200); // Signal that file was received

                    // Uses the type announced in the size header, before the segment checks below
                    // overwrite the type variable.
                    userInfo.ResetMinCreditRequiredForDownload(type);
					
					ByteBuffer longBufferFrom = ByteBuffer.wrap(fromBytes);
					longBufferFrom.order(ByteOrder.LITTLE_ENDIAN);
					
					long userext = longBufferFrom.getLong();

					ByteBuffer longBufferDate = ByteBuffer.wrap(dateBytes);
					longBufferDate.order(ByteOrder.LITTLE_ENDIAN);
					// Ticks become a UTC Calendar and then a GMT string, used both as the message
					// date and as the chat's latest-message date.
					String date = Convert.GetGMTString(ConvertDotNetToJavaDate(longBufferDate.getLong()));

					// The sender is expanded to a full phone number and recorded as the current
					// contact before any type checks.
					String msgCaption = callDetails.CompleteInboundPhoneNumber(userext + "");
					MessagesFragment.SetContactUserext(msgCaption);
                    
					ByteBuffer longBufferGroupId = ByteBuffer.wrap(groupIdBytes);
					longBufferGroupId.order(ByteOrder.LITTLE_ENDIAN);

					long groupId = longBufferGroupId.getLong();

					// Check for specific types of data messages.
					RawDataMessage rmsg = new RawDataMessage(messageBytes);
					// Defaults kept when no branch below replaces them: empty path, caption
					// "[None]" and status 255.
					String filePath = "";
					String caption = "[None]";
					int status = 255;
					DbMessage message;
					DataMessage advertMessage = null;

					// The chain takes the first matching segment type in the order 20, 0, 1, 3, 4,
					// 5, 9 and sets type, caption and file path from it. Only types 20, 1 and 5
					// set status 0.
					if (rmsg.HasType(MessageType.ADVERT))
					{
						// An advert: its text, sound and banner as the push path stores them.
						advertMessage = rmsg.GetMessage(userext + "");
						type = MessageType.ADVERT;
						caption = advertMessage.toString();
						filePath = advertMessage.GetPath();
						status = 0;
					}
					else if (rmsg.HasType(MessageType.TEXT))
					{
						caption = new String( rmsg.GetMessageString() );
						type = MessageType.TEXT;
						filePath = null;
					}
					else if (rmsg.HasType(MessageType.VOICEMAIL))
					{
                        type = MessageType.VOICEMAIL;
                        caption = Session.AppStrings.Text_Voicemail;
                        caption = Convert.EncloseInSquareBrackets(caption);
						filePath = rmsg.GetVoicemailPath(userext + "");
                        status = 0;
					}
					else if (rmsg.HasType(MessageType.JPEG))
					{
                        type = MessageType.JPEG;
                        caption = Session.AppStrings.TEXT_IMAGE;
                        caption = Convert.EncloseInSquareBrackets(caption);
                        filePath = rmsg.GetImagePath();
					}
					else if (rmsg.HasType(MessageType.PNG))
					{
                        type = MessageType.PNG;
                        caption = Session.AppStrings.TEXT_IMAGE;
                        caption = Convert.EncloseInSquareBrackets(caption);
                        filePath = rmsg.GetImagePath();
					}
					else if (rmsg.HasType(MessageType.MP4))
					{
                        type = MessageType.MP4;
                        caption = Session.AppStrings.TEXT_VIDEO;
                        caption = Convert.EncloseInSquareBrackets(caption);
                        filePath = rmsg.GetMP4Path();
                        status = 0;
					}
					else if (rmsg.HasType(MessageType.BINARY))
					{
						// Used for generic file format
						if( userInfo.HasDataSegmentPermission(MessageType.BINARY) )
						{
							// If the permission is missing, or the filename segment is missing or
							// empty, none of the values change. The type stays the received byte,
							// the caption stays "[None]" and the path stays empty, yet the message
							// is still stored.
							DataMessageSegment seg = null;
							if (rmsg.HasType(MessageType.FILENAME))
							{
								RawDataMessageSegment rseg = rmsg.GetSegmentByType(MessageType.FILENAME);
								seg = new DataMessageSegmentFilename(rseg.GetData());
							}
							
							if( seg != null )
							{
								String filename = seg.toString();
								
								if( filename != null && !filename.equalsIgnoreCase(""))
								{
									RawDataMessageSegment rseg = rmsg.GetSegmentByType(MessageType.BINARY);
									DataMessageSegmentBinary binarySegment = new DataMessageSegmentBinary(rseg.GetData(), filename);
							        type = MessageType.BINARY;
							        caption = Session.AppStrings.TEXT_FILE;
							        caption = Convert.EncloseInSquareBrackets(caption);
		
							        filePath = binarySegment.GetFilePath();
								}
							}
						}
					}
					else if (!rmsg.HasType(MessageType.FROM))
					{
						// Reached only when none of the seven content types matched and there is
						// no sender segment. A message with a sender but no content skips this
						// branch and is stored with the defaults.
						if (rmsg.HasType(MessageType.CREDIT_UPDATE))
						{
							// Credit update only: reported back without being stored
							type = MessageType.CREDIT_UPDATE;
							// fromNumber is still null and filePath still empty here, and nothing
							// is written to the database.
							message = new DbMessage(msgCaption, 0, caption, type, date, status, true, filePath, fromNumber );
							return new DbMessageWithReply(200, message);
						}
                        // Any other unrecognised message is dropped with code 14, after the
                        // payload was already acknowledged.
                        return new DbMessageWithReply(14, null);
					}
					
					if (rmsg.HasType(MessageType.FROM))
					{
						RawDataMessageSegment rseg = rmsg.GetSegmentByType(MessageType.FROM);
						DataMessageSegmentFrom fromSeg = new DataMessageSegmentFrom(rseg.GetData());
						if( fromSeg != null )
						{
							fromNumber = fromSeg.toString();
						}
					}
					
					// Runs for any message that carries a credit update segment, alongside the
					// content handled above.
					if( rmsg.HasType(MessageType.CREDIT_UPDATE))
					{
						RawDataMessageSegment rseg = rmsg.GetSegmentByType(MessageType.CREDIT_UPDATE);
						DataMessageSegmentCreditUpdate seg = new DataMessageSegmentCreditUpdate(rseg.GetData());
						if( seg != null )
						{
							try
							{
								// A negative balance triggers a fresh login. Otherwise
								// IgnoreBalanceUpdateCheck is set and the sync task runs with
								// FORCE_SYNC. Failures here are only logged, so the message is
								// still stored.
								if( seg.GetCreditBalance() < 0 )
									StatusActivity.LoginAndReregister();
								else
								{
									Session.IgnoreBalanceUpdateCheck = true;

									SyncTask mAsyncTask = new SyncTask();
									mAsyncTask.Execute(SyncTask.FORCE_SYNC);
								}
								
								StatusActivity.UpdateScreen();
							}
							catch (Exception ex)
							{
								Session.logMessage(logTag, "Credit Update failed:", ex);
							}
						}
					}
					
					// Group senders get a GroupTextMessage carrying the received group id. Other
					// senders get a DbMessage with 0 in that position and the sender segment's
					// number, which is null when that segment is absent.
					if( GroupTextMessage.IsGroupMessage(userext + "") )
					{
                   		message = new GroupTextMessage(msgCaption, groupId, caption, type, date, status, true, filePath );
					}
					else
					{
						message = new DbMessage(msgCaption, 0, caption, type, date, status, true, filePath, fromNumber );
					}
					
					// Only an advert sets advertMessage, so only adverts store their advert record
					// with the message.
					if (advertMessage != null)
					{
						Session.WriteMessageAndAdvertToDb(message, advertMessage.GetAdvert());
					}
					else
					{
						Session.WriteMessageToDb(message);
					}
					
					// A credit update anywhere in the message makes the charge the CREDIT_UPDATE
					// rate, which is 0, whatever the content type.
					if (rmsg.HasType(MessageType.CREDIT_UPDATE))
					{
						charge = GetMTDataMessageCoef(MessageType.CREDIT_UPDATE);
					}
					else 
					{
						charge = GetMTDataMessageCoef(type);
					}
					
					// The conversation is looked up by caption after the write, so the latest date
					// and the sender apply to the stored message's chat.
					long conversationId = Session.GetConversationId( msgCaption );
					Session.UpdateChatLatestMessageDate( conversationId, date );
					if( fromNumber != null )
						Session.UpdateChatFromField( conversationId, fromNumber );

					DbMessageWithReply msgStruct = new DbMessageWithReply(200, message);
					return msgStruct;
				}
                else
                {
                    DbMessageWithReply msgStruct = new DbMessageWithReply(reply, null);
                    return msgStruct;
                }
            }
            else
            {
                DbMessageWithReply msgStruct = new DbMessageWithReply(reply, null);
                return msgStruct;
            }
        }
        catch (Exception ex)
        {
			// Every failure, including a timeout in the middle of the payload, returns 6 with no
			// message.
			Session.logMessage(logTag, "GetUserDataMessage Exception:", ex);
            DbMessageWithReply msgStruct = new DbMessageWithReply(6, null);
			return msgStruct;
        }
        finally
        {
			if (dataMessageSocket != null)
            {
                // charge is set only after the message was stored, so refused or failed downloads
                // are logged with a zero rate.
                ServerHub.NewPrintMTDataUsage("GetUserDataMessage", charge, dataMessageSocket, DataChargeType.DATA);
                dataMessageSocket.Close();
            }
        }
    }

    /**
     * Downloads one pending text message. Credit is checked before any connection, at the text
     * rate with a size argument of 1. A 2-byte size follows the replies, then the text, the
     * sender, the .NET date and the conversation id. The message is then acknowledged and stored,
     * and its sender added to app users. Returns -2 when not logged in, 23 when credit is short, 6
     * on a negative size or any exception, or else the server's code.
     */
    public DbMessageWithReply GetUserTextMessage(final String ITN, final long billingAreaId)
    {
        TCPSocket textMessageSocket = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                DbMessageWithReply msgStuct = new DbMessageWithReply(-2, null);
                return msgStuct;
            }

		    float priceToDownload = userInfo.GetDownloadMTMessageCost(ServerHub.GetTextMinUnits(), 1);
			if (userInfo.IsOutOfMessageCreditIncoming(priceToDownload))
			{
				DbMessageWithReply msgStuct = new DbMessageWithReply(23, null);
				return msgStuct;
			}

            textMessageSocket = new TCPSocket(ServerIP, fileServerPort);

            // Send request for information session.
            byte[] sessionHeaderData = new RequestGetTextMessageSec( userInfo.sessionId, userInfo.GetUserExt(), ITN, billingAreaId).data;
            textMessageSocket.Send(sessionHeaderData);
            int reply = GetReplyCode(textMessageSocket.ReadByte());
            CallManager.UpdateLastActive();

            if (reply == 200)
            {
                // Send request for secure packet containing file request.
                byte[] secureData = GetSignature( textMessageSocket, userInfo.GetUserExt() );

                byte[] message = new byte[28];

				ByteBuffer buffer = ByteBuffer.wrap(message);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(userInfo.GetUserExt());
				buffer.put(secureData);

                textMessageSocket.Send(message);
                reply = GetReplyCode(textMessageSocket.ReadByte());

                if (reply == 200)
                {
                    byte[] sizeDataLength = new byte[2];
					textMessageSocket.Receive(sizeDataLength, sizeDataLength.length, TCPSocket.ConnectionTimeout);

					ByteBuffer size_buffer = ByteBuffer.wrap(sizeDataLength);
					size_buffer.order(ByteOrder.LITTLE_ENDIAN);
					// The value from Convert.SignedShortToInt is the payload size; a negative
					// result ends the call with 6 before any payload is read.
					int sizeToReceive = Convert.SignedShortToInt(size_buffer.getShort());

                    if (sizeToReceive < 0)
                    {
                        DbMessageWithReply msgStruct = new DbMessageWithReply(6, null);
                        return msgStruct;
                    }

                    byte[] messageBytes = new byte[sizeToReceive];

                    int bytesRead = 0;
                    // Reads until the announced size is reached, advancing the offset by each
                    // partial count.
                    while (bytesRead < sizeToReceive)
                    {
                        bytesRead += textMessageSocket.Receive(messageBytes, bytesRead, sizeToReceive - bytesRead, TCPSocket.ConnectionTimeout);
                    }

                    // Sender, send time and conversation id follow the text, each 8 bytes
                    // little-endian.
                    byte[] from = new byte[8];
                    byte[] date = new byte[8];
                    byte[] conversationIdBytes = new byte[8];

                    textMessageSocket.Receive(from, from.length, TCPSocket.ConnectionTimeout);
                    textMessageSocket.Receive(date, date.length, TCPSocket.ConnectionTimeout);
                    textMessageSocket.Receive(conversationIdBytes, conversationIdBytes.length, TCPSocket.ConnectionTimeout);

					ByteBuffer longBufferFrom = ByteBuffer.wrap(from);
					longBufferFrom.order(ByteOrder.LITTLE_ENDIAN);
					long userext = longBufferFrom.getLong();

					ByteBuffer longBufferDate = ByteBuffer.wrap(date);
					longBufferDate.order(ByteOrder.LITTLE_ENDIAN);

					ByteBuffer longBufferConversationId = ByteBuffer.wrap(conversationIdBytes);
					longBufferConversationId.order(ByteOrder.LITTLE_ENDIAN);

					// The server's conversation id is used only for a group message; the variable
					// is later replaced by the local id from Session.
					long conversationId = longBufferConversationId.getLong();

                    textMessageSocket.Send( (byte)200 ); // Signal that file was received

					// Convert dotNetDateTime
					String sendDate = Convert.GetGMTString(ConvertDotNetToJavaDate(longBufferDate.getLong()));
                    // Decoded with the platform default charset, the same one String.getBytes uses
                    // on the sending side.
                    String theMessage = new String(messageBytes);

                    DbMessage grpTextMessage;
                    String msgCaption = callDetails.CompleteInboundPhoneNumber(userext + "");
					MessagesFragment.SetContactUserext(msgCaption);
					
					// Both kinds are stored as TEXT with status 255 and an empty file path.
					if( GroupTextMessage.IsGroupMessage(userext + "") )
					{
                   		grpTextMessage = new GroupTextMessage(msgCaption, conversationId, theMessage, MessageType.TEXT, sendDate, 255, true, "");
					}
					else
					{
						grpTextMessage = new DbMessage(msgCaption, 0, theMessage, MessageType.TEXT, sendDate, 255, true, "", "");
					}

					Session.WriteMessageToDb(grpTextMessage);
					conversationId = Session.GetConversationId( msgCaption );
					Session.UpdateChatLatestMessageDate( conversationId, sendDate );
					
					// Add a new number to the appUsers table if necessary
					if( !Session.IsAppUser(msgCaption) )
					{
						// Registering the sender lets later lookups treat the number as an app
						// user without asking the server.
						Session.AddNumberToAppUsers(msgCaption);
					}
					
					DbMessageWithReply msgStruct = new DbMessageWithReply(200, grpTextMessage);
                    return msgStruct;
				}
                else
                {
                    DbMessageWithReply msgStruct = new DbMessageWithReply(reply, null);
                    return msgStruct;
                }
            }
            else
            {
                DbMessageWithReply msgStruct = new DbMessageWithReply(reply, null);
                return msgStruct;
            }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "GetUserTextMessage Exception:", ex);
            DbMessageWithReply msgStruct = new DbMessageWithReply(6, null);
			return msgStruct;
        }
        finally
        {
            if (textMessageSocket != null)
            {
                // Charged at the text rate in every case, including refusals after the socket was
                // opened.
                ServerHub.NewPrintMTDataUsage("GetUserTextMessage", ServerHub.GetTextMinUnits(), textMessageSocket, DataChargeType.DATA);
                textMessageSocket.Close();
            }
        }
    }

    /**
     * Same exchange as GetUserTextMessage, but the payload is a voicemail file written to the
     * voicemail inbox. The stored message has status 0 and the file name as its path. Returns 9
     * rather than -2 when not logged in.
     */
    public DbMessageWithReply GetUserVoicemail(final String ITN, final long billingAreaId)
    {
        TCPSocket voicemailSocket = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                DbMessageWithReply msgStuct = new DbMessageWithReply(9, null);
                return msgStuct;
            }

		    float priceToDownload = userInfo.GetDownloadMTMessageCost(ServerHub.GetVmailMinUnits(), 1);
			if (userInfo.IsOutOfMessageCreditIncoming(priceToDownload) )
			{
				DbMessageWithReply msgStuct = new DbMessageWithReply(23, null);
				return msgStuct;
			}

            voicemailSocket = new TCPSocket(ServerIP, fileServerPort);

            // Send request for information session.
            byte[] sessionHeaderData = new RequestGetVoicemailSec( userInfo.sessionId, userInfo.GetUserExt(), ITN, billingAreaId).data;
            voicemailSocket.Send(sessionHeaderData);
            int reply = GetReplyCode(voicemailSocket.ReadByte());
            CallManager.UpdateLastActive();

            if (reply == 200)
            {
                // Send request for secure packet containing file request.
				byte[] secureData = GetSignature( voicemailSocket, userInfo.GetUserExt() );

                byte[] message = new byte[28];

				ByteBuffer buffer = ByteBuffer.wrap(message);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				buffer.putLong(userInfo.GetUserExt());
				buffer.put(secureData);
				
                voicemailSocket.Send(message);
                reply = GetReplyCode(voicemailSocket.ReadByte());

                if (reply == 200)
                {
                    Session.logMessage(logTag, "Request Reply = " + reply);

                    byte[] sizeDataLength = new byte[2]; // size is sent as a short
					voicemailSocket.Receive(sizeDataLength, sizeDataLength.length, TCPSocket.ConnectionTimeout);

					ByteBuffer size_buffer = ByteBuffer.wrap(sizeDataLength);
					size_buffer.order(ByteOrder.LITTLE_ENDIAN);
					int sizeToReceive = Convert.SignedShortToInt(size_buffer.getShort());
					
                    if (sizeToReceive < 0)
                    {
						DbMessageWithReply msgStuct = new DbMessageWithReply(6, null);
						return msgStuct;
					}

                    byte[] fileData = new byte[sizeToReceive];

                    int bytesRead = 0;
                    while (bytesRead < sizeToReceive)
                    {
                        bytesRead += voicemailSocket.Receive(fileData, bytesRead, sizeToReceive - bytesRead, TCPSocket.ConnectionTimeout);
                    }

                    byte[] from = new byte[8];
                    byte[] date = new byte[8];
                    byte[] conversationIdBytes = new byte[8];

					voicemailSocket.Receive(from, from.length, TCPSocket.ConnectionTimeout);
					voicemailSocket.Receive(date, date.length, TCPSocket.ConnectionTimeout);
					voicemailSocket.Receive(conversationIdBytes, conversationIdBytes.length, TCPSocket.ConnectionTimeout);

                    // The server gets its 200 before the file is written, so a write failure below
                    // returns 6 after the download was acknowledged.
                    voicemailSocket.Send((byte)200);

					ByteBuffer longBufferFrom = ByteBuffer.wrap(from);
					longBufferFrom.order(ByteOrder.LITTLE_ENDIAN);

					long userext = longBufferFrom.getLong();

					ByteBuffer longBufferDate = ByteBuffer.wrap(date);
					longBufferDate.order(ByteOrder.LITTLE_ENDIAN);
					Calendar dotNetDateTime = ConvertDotNetToJavaDate(longBufferDate.getLong());
					
                    // Convert dotNetDateTime
					String sendDate = Convert.GetGMTString(dotNetDateTime);
					
                    // The name joins send date, sender and own extension: a message from 555 to
                    // 777 becomes the GMT date string followed by "_555_777.spx".
                    String userfileName = sendDate + "_" + userext + "_" + userInfo.GetUserExt() + ".spx";
                    if (!FileSystem.WriteBytesToFile( FileSystem.GetUserVoicemailInboxDir(), userfileName, fileData ))
                    {
                        Session.logMessage(logTag, "Unable to write files to inbox folder");
						
						DbMessageWithReply msgStuct = new DbMessageWithReply(6, null);
						return msgStuct;
                    }

                    String msgCaption = callDetails.CompleteInboundPhoneNumber(userext + "");
					MessagesFragment.SetContactUserext(msgCaption);

					ByteBuffer longBufferConversationId = ByteBuffer.wrap(conversationIdBytes);
					longBufferConversationId.order(ByteOrder.LITTLE_ENDIAN);

					long conversationId = longBufferConversationId.getLong();

                    DbMessage grpTextMessage;
                    // The caption is the localized play text, not message content.
                    String subject = Session.AppStrings.TEXT_PLAY;
					
					if( GroupTextMessage.IsGroupMessage(userext + "") )
					{
                   		// Group voicemails carry the server's conversation id; other voicemails
                   		// get 0 in that position.
                   		grpTextMessage = new GroupTextMessage(msgCaption, conversationId,
                            subject, MessageType.VOICEMAIL, sendDate, 0,
                            true, userfileName);
					}
					else
					{
						grpTextMessage = new DbMessage(msgCaption, 0, subject, MessageType.VOICEMAIL,
                                sendDate, 0, true, userfileName, "");
					}
					
					Session.WriteMessageToDb(grpTextMessage);
					long convId = Session.GetConversationId( msgCaption );
					Session.UpdateChatLatestMessageDate( convId, sendDate );
					
					// Add a new number to the appUsers table if necessary
					if( !Session.IsAppUser(msgCaption) )
					{
						Session.AddNumberToAppUsers(msgCaption);
					}
					
					DbMessageWithReply msgStuct = new DbMessageWithReply(200, grpTextMessage);
					return msgStuct;
				}
                else
                {
                    DbMessageWithReply msgStuct = new DbMessageWithReply(reply, null);
                    return msgStuct;
                }
            }
            else
            {
                DbMessageWithReply msgStuct = new DbMessageWithReply(reply, null);
                return msgStuct;
            }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "GetUserVoicemail Exception:", ex);
            DbMessageWithReply msgStuct = new DbMessageWithReply(6, null);
			return msgStuct;
        }
        finally
        {
			if (voicemailSocket != null)
            {
                ServerHub.NewPrintMTDataUsage("GetUserVoicemail", ServerHub.GetVmailMinUnits(), voicemailSocket, DataChargeType.DATA);
                voicemailSocket.Close();
            }
        }
    }


    /**
     * Sends a list of extensions in one request on the voice server port: the session header, then
     * one 8-byte value per extension. On 200, up to 8 bytes per extension are read back. Returns
     * 200 only when that read reports exactly 1 byte. Returns 6 when not logged in or on any
     * exception, and -2 otherwise.
     */
    public int CheckUserExts(final String ITN, final long billingAreaId, final ArrayList<Long> userExts)
	{
        int reply = -2;

        TCPSocket checkUserExtSock = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                return 6;
            }

            checkUserExtSock = new TCPSocket(ServerIP, voiceServerPort);

            // Send request for information session.
            int dataSize = 8 * userExts.size();

            // Uses the same request type 6 as CheckUserExt. Three extensions make dataSize 24 and
            // the packet 40 + 24 = 64 bytes.
            byte[] checkUserExtData = new SessionHeader(   userInfo.sessionId, 6, 
            															userInfo.GetUserExt(), ITN,
                                                                        billingAreaId).data;
            
            byte[] dataToSend = new byte[40 + dataSize];
			ByteBuffer data = ByteBuffer.wrap(dataToSend);
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.put(checkUserExtData);

			for (int i = 0; i < userExts.size(); i++)
            {
                long ext = userExts.get(i);
				data.putLong(ext);
            }
            
            checkUserExtSock.Send(dataToSend);
            
            CallManager.UpdateLastActive();
			// The last-active time is updated both before and after waiting for the reply.
			int replyCode = GetReplyCode(checkUserExtSock.ReadByte());
            CallManager.UpdateLastActive();

            if (replyCode == 200)
            {
                byte[] bytes = new byte[dataSize];
				int len = checkUserExtSock.Receive(bytes, bytes.length, TCPSocket.ConnectionTimeout);

				if ( len == 1)
					return 200;
             }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "Error checking userExt", ex);
            return 6;
        }
        finally
        {
            if (checkUserExtSock != null)
            {
                ServerHub.PrintDataUsage("CheckUserExts", ServerHub.GetTcpMinUnits(), checkUserExtSock, DataChargeType.TCP);
                checkUserExtSock.Close();
            }
        }

        return reply;
    }
    
    /**
     * Asks whether one extension is registered. Returns 6 when not logged in or on error, and 23
     * when outgoing credit is short. When the first reply byte is 200, the second byte is
     * returned; otherwise -2. A second byte of 1 also adds the extension to the local app users.
     */
    public int CheckUserExt(final String ITN, final long billingAreaId, final long userExtToCheck)
	{
        int reply = -2;

        TCPSocket checkUserExtSock = null;
        try
        {
            if (!Session.IsLoggedIn())
            {
                return 6;
            }

            if (userInfo.IsOutOfMessageCreditOutgoing(ServerHub.GetTcpMinUnits()))
            {
                return 23;
            }

            checkUserExtSock = new TCPSocket(ServerIP, voiceServerPort);

            // Send request for information session.
            byte[] checkUserExtData = new SessionHeader(   userInfo.sessionId, 6, 
            															userInfo.GetUserExt(), ITN,
                                                                        billingAreaId).data;
            
            // 48 bytes hold the session header followed by the 8-byte extension.
            byte[] dataToSend = new byte[48];
			ByteBuffer data = ByteBuffer.wrap(dataToSend);
			data.order(ByteOrder.LITTLE_ENDIAN);
			data.put(checkUserExtData);
			data.putLong(userExtToCheck);

            checkUserExtSock.Send(dataToSend);
            
			int replyCode = GetReplyCode(checkUserExtSock.ReadByte());
            CallManager.UpdateLastActive();

            Session.logMessage(logTag, "CheckUserExt reply code was: " + replyCode);
            
            if (replyCode == 200)
            {
            	// The second byte is returned unchanged as the answer; only the value 1 has a
            	// local effect.
            	reply = checkUserExtSock.ReadByte();
				
				if( reply == 1 )
				{
			        Session.AddNumberToAppUsers( userExtToCheck + "" );
				}
             }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "Error checking userExt", ex);
            return 6;
        }
        finally
        {
            if (checkUserExtSock != null)
            {
                ServerHub.PrintDataUsage("CheckUserExt", ServerHub.GetTcpMinUnits(), checkUserExtSock, DataChargeType.TCP);
                checkUserExtSock.Close();
            }
        }

        return reply;
    }

    /**
     * Redeems a voucher. It sends the top-up header with the voucher value, reads a salt, and
     * sends a signature over the PINs, the salt and the three security keys. On 200 it reads a
     * 5-byte result: result code 0 sets the new balance and returns 200, and any other result code
     * is returned as it is. No login or credit check comes first, exceptions return 6, and no
     * usage is logged.
     */
    public int CreditTopUp(final String ITN, final long billingAreaId, final long VCC, final long vSecKey1, final long vSecKey2, final long vSecKey3)
	{
        int reply = 0;

        // A local with the same name as the field, so the field used by the incoming-call methods
        // is left untouched.
        TCPSocket voiceServerSocket =  null;
        try
        {
            voiceServerSocket = new TCPSocket(ServerIP, voiceServerPort);

            byte[] creditTopUpData = new CreditTopUp(   userInfo.sessionId, userInfo.GetUserExt(), ITN, 
                                                            billingAreaId,VCC).data;
            
            voiceServerSocket.Send(creditTopUpData );
            reply = GetReplyCode(voiceServerSocket.ReadByte());
            CallManager.UpdateLastActive();

            if (reply == 200)
            {
            	// get salt
                byte[] saltBytes = new byte[4];
				voiceServerSocket.Receive(saltBytes, saltBytes.length, TCPSocket.ConnectionTimeout);

				ByteBuffer salt_buffer = ByteBuffer.wrap(saltBytes);
				salt_buffer.order(ByteOrder.LITTLE_ENDIAN);
				int salt = salt_buffer.getInt();
                
                // create & send signature
                long pin1 = Preferences.getLong(Preference.TerminalPin1);
                long pin2 = Preferences.getLong(Preference.TerminalPin2);
                long pin3 = Preferences.getLong(Preference.TerminalPin3);
                byte[] signature = LibSec.CreateTopUpSignature(pin1, pin2, pin3, salt, vSecKey1, vSecKey2, vSecKey3);
                voiceServerSocket.Send(signature); 
                
                // get response
                reply = GetReplyCode(voiceServerSocket.ReadByte());
                if (reply == 200)
                {
                	// receive new credit balance
                    byte[] buff = new byte[5];
					voiceServerSocket.Receive(buff, buff.length, TCPSocket.ConnectionTimeout);
                    
                    ReplyCreditTopUp replyCreditTopUp = new ReplyCreditTopUp( buff );
                	if( replyCreditTopUp.replyCode == 0 )
                	{
                        userInfo.SetCreditBalance(replyCreditTopUp.creditBalance);
                        reply = 200;
                	}
                	else
                	{
                		reply = replyCreditTopUp.replyCode;
                	}
                }
            }
            // Returning inside try still runs finally, which closes the socket.
            return reply;
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "CreditTopUp", ex);
            reply = 6;
        }
        finally
        {
            if (voiceServerSocket != null)
            {
                voiceServerSocket.Close();
                voiceServerSocket = null;
            }
        }

        return reply;
    }
    
	/**
	 * Asks the VoIP router which of the given numbers are registered, passing 17000 as the timeout
	 * for both the reply code and the answer. Returns null for a null array or a reply other than
	 * 200, [-2] with no user, and [23] when outgoing credit is short. Returns [-1, -1] on a
	 * timeout or other I/O error, and otherwise one 8-byte value per input number, in input order.
	 */
	public long[] CheckIfRegistered(final long userExt, final String ITN, final long billingAreaId, final Long[] arrayToCheck)
    {
    	if( arrayToCheck == null )
    		return null;
        TCPSocket checkRegisteredSocket = null;
    	int sockTimeOut = 17000;
        long[] receiveArray = null;
        try
        {
			if( userInfo == null)
			{
				receiveArray = new long[1];
	    		receiveArray[0] = -2;
	    		
	    		return receiveArray;
			}
			
		    if (userInfo.IsOutOfMessageCreditOutgoing(ServerHub.GetTcpMinUnits()))
		    {
				receiveArray = new long[1];
		    	receiveArray[0] = 23;
				
				return receiveArray;
		    }
            checkRegisteredSocket = new TCPSocket(ServerIP, voipRouterPort);

            // userExt, arrayToCheck, ITN, billingAreaId
            byte[] bytesToSend = new RequestCheckIfRegistered(userInfo.sessionId, userExt, ITN, 
										                billingAreaId, arrayToCheck).data;
        
            checkRegisteredSocket.Send(bytesToSend);
            
            int reply = GetReplyCode(checkRegisteredSocket.ReadByteWithTimeout(sockTimeOut));

            if (reply == 200)
            {
                // The answer is read as exactly 8 bytes per number asked, decoded as little-endian
                // longs.
                byte[] receivedNumbers = new byte[8 * arrayToCheck.length];
                receiveArray = new long[arrayToCheck.length];
								
				checkRegisteredSocket.Receive(receivedNumbers, receivedNumbers.length, sockTimeOut);

				ByteBuffer receivedBuffer = ByteBuffer.wrap(receivedNumbers);
				receivedBuffer.order(ByteOrder.LITTLE_ENDIAN);
                
                for (int i = 0; i < arrayToCheck.length; i++)
                {
					receiveArray[i] = receivedBuffer.getLong();
                }
				
                return receiveArray;
            }
            else
			{
            	return null;
			}
        }
        catch (SocketTimeoutException ex)
        {
    		// The timeout handler comes first because SocketTimeoutException is a subclass of
    		// IOException; both give the same two-element marker.
    		receiveArray = new long[2];
    		receiveArray[0] = -1;
    		receiveArray[1] = -1;

    		Session.logMessage(logTag, "CheckIfRegistered", ex);
            
            return receiveArray;
        }
        catch (IOException ex)
        {
    		receiveArray = new long[2];
    		receiveArray[0] = -1;
    		receiveArray[1] = -1;

    		Session.logMessage(logTag, "CheckIfRegistered", ex);
            
            return receiveArray;
        }
        finally
        {
        	if (checkRegisteredSocket != null)
            {
                ServerHub.PrintDataUsage("CheckIfRegistered", ServerHub.GetTcpMinUnits(), checkRegisteredSocket, DataChargeType.TCP);
                checkRegisteredSocket.Close();
            }
        }
    }

    /**
     * Asks the voice server for the number behind an alias, always returning a ResolvedAlias. It
     * holds 23 and the dialled number when outgoing credit is short, and 200 and the 8-byte
     * resolved number on success. Any other server code comes back with the dialled number, and
     * any exception gives 6 with the dialled number.
     */
    public ResolvedAlias ResolveAlias(final String ITN, final long billingAreaId, final String numberDialled)
	{
		ResolvedAlias alias = null;

        TCPSocket resolveAliasSock = null;
        try
        {
            if (userInfo.IsOutOfMessageCreditOutgoing(ServerHub.GetTcpMinUnits()))
            {
				alias = new ResolvedAlias(23, numberDialled);
                return alias;
            }

            resolveAliasSock = new TCPSocket(ServerIP, voiceServerPort);

            // numberDialled must be plain digits: Long.parseLong throws for anything else, which
            // lands in the catch and yields code 6.
            RequestResolveAlias  requestResolveAlias = new RequestResolveAlias( 
													            userInfo.sessionId, userInfo.GetUserExt(), ITN, 
													            billingAreaId, Long.parseLong(numberDialled) );

            resolveAliasSock.Send(requestResolveAlias.data);

            int response = GetReplyCode(resolveAliasSock.ReadByte());
            CallManager.UpdateLastActive();
            if (response == 200)
            {
                byte[] buff = new byte[8];
				resolveAliasSock.Receive(buff, buff.length, TCPSocket.ConnectionTimeout);
                
                ReplyResolveAlias replyResolveAlias = new ReplyResolveAlias( buff );
				alias = new ResolvedAlias(response, replyResolveAlias.GetResolvedNumber() );
            }
			else
			{
				alias = new ResolvedAlias(response, numberDialled);
			}
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "ResolveAlias", ex);
			alias = new ResolvedAlias(6, numberDialled);
        }
        finally
        {
            if (resolveAliasSock != null)
            {
                ServerHub.PrintDataUsage("ResolveAlias", ServerHub.GetTcpMinUnits(), resolveAliasSock, DataChargeType.TCP);
                resolveAliasSock.Close();
            }
		}

        return alias;
    }

    /**
     * False only for numbers that start with a single "#": "#123" gives false, while "##123",
     * "0044...", "+44..." and "123" all give true.
     */
    protected boolean IsLineCall( String phoneNumber )
    {
    	return phoneNumber.startsWith("##") || phoneNumber.startsWith("00") ||
	    		phoneNumber.startsWith("+") || !phoneNumber.startsWith("#");
    }

    /**
     * Advert variant of ClientRoutingSec. It is identical up to the payload, which adds the 8-byte
     * advert id. The routing reply is read as 20 bytes, and its sponsor credit is returned in the
     * result.
     */
    public ClientRoutingSecReply ClientRoutingAdvertSec(final String ITN, final long billingAreaId, String numberDialledString, 
			boolean routingLine, final boolean allowTransmutation, final long advertID)
	{
		// Cleared here so that a cancel from an earlier call does not stop this one.
		cancelCalling = false;
		boolean resolvedAlias = false;
        try
        {
            // Check for resolved alias.
            NumberTransformation resolvedNumber = userInfo.GetNumberTransformation(numberDialledString);
            // A known transformation replaces the dialled number, and the routing target is then
            // recomputed, whatever the caller asked. Line routing is chosen only when the new
            // number looks like a line call and transmutation is allowed; otherwise it routes to a
            // phone.
            if (resolvedNumber != null)
            {
				resolvedAlias = true;

				numberDialledString = resolvedNumber.GetResolvedNumber();
				
				if( IsLineCall(numberDialledString) && allowTransmutation )
				{
					routingLine = true;
				}
				else
				{
					routingLine = false;
				}
				
                // For a transformed number the credit check applies only when it is chargeable, so
                // free aliases route even with no credit.
                boolean isChargeable = resolvedNumber.GetIsChargeable();
                if (isChargeable)
                {
                    if (userInfo.IsOutOfMessageCreditOutgoing(ServerHub.GetTcpMinUnits()))
                    {
                        return new ClientRoutingSecReply(23, routingLine, resolvedAlias, 0);
                    }
                }
            }
            else if (userInfo.IsOutOfMessageCreditOutgoing(ServerHub.GetTcpMinUnits()))
            {
                // Numbers with no transformation always need outgoing credit at the TCP rate.
                return new ClientRoutingSecReply(23, routingLine, resolvedAlias, 0);
            }

            // Assigned to the field before anything is sent so that CancelClientCalling can reach
            // it during the exchange.
            clientRoutingSocket = new TCPSocket(ServerIP, voipRouterPort);
            // Throws for strings that are not digits after cleanup, which returns code 6.
            long numberToDial = ServerHub.ParseNumberDialled(numberDialledString);

            RequestClientRoutingSec requestClientRouting;
            
            // Request type 12 routes to a line and 11 to a phone.
            if (routingLine)
            {
				// To line;
				requestClientRouting = new RequestClientRoutingSec(userInfo.sessionId, 12, userInfo.GetUserExt(), ITN, billingAreaId);
            }
            else
			{
				// To phone;
				requestClientRouting = new RequestClientRoutingSec(userInfo.sessionId, 11, userInfo.GetUserExt(), ITN, billingAreaId);
            }
            
            clientRoutingSocket.Send(requestClientRouting.data);
            int reply = GetReplyCode(clientRoutingSocket.ReadByte());

            if (reply == 200)
            {
                // Send request for secure packet containing phone number.
				byte[] secureData = GetSignature( clientRoutingSocket, numberToDial );

                // 38 bytes: the 8-byte number, the 20-byte signature, one byte each for latitude
                // and longitude, then the 8-byte advert id.
                byte[] longAndSecureBytes = new byte[38];
                // Convert packs the stored position into one byte per coordinate.
                byte lat = Convert.LatitudeToByte(Preferences.getFloat(Preference.GPSLatitude));
                byte lon = Convert.LongitudeToByte(Preferences.getFloat(Preference.GPSLongitude));

				ByteBuffer longAndSecureBytesBuffer = ByteBuffer.wrap(longAndSecureBytes);
				longAndSecureBytesBuffer.order(ByteOrder.LITTLE_ENDIAN);
				longAndSecureBytesBuffer.putLong(numberToDial);
				longAndSecureBytesBuffer.put(secureData);
				longAndSecureBytesBuffer.put(lat);
				longAndSecureBytesBuffer.put(lon);
				longAndSecureBytesBuffer.putLong(advertID);

                clientRoutingSocket.Send(longAndSecureBytes);
                reply = GetReplyCode(clientRoutingSocket.ReadByte());

                int sponsorCredit = 0;
				// Only replies 2 and 22 carry a routing record; it sets the shared call
				// coefficients and the address ClientCalling will connect to. Other codes are
				// returned without reading more.
				if (reply == 2 || reply == 22 )
                {
					// Routing reply for an advert is 20 bytes
                    byte[] data = new byte[1024];
					clientRoutingSocket.Receive(data, 20, TCPSocket.ConnectionTimeout);

                    // The true flag selects the record layout that includes sponsor credit.
                    ReplyClientRouting replyClientRouting = new ReplyClientRouting(data, true);
                    Session.lowCoef = replyClientRouting.coef[0];
                    Session.mediumCoef = replyClientRouting.coef[1];
                    Session.highCoef = replyClientRouting.coef[2];
                    callDetails.udpIp = replyClientRouting.getIpString();
                    sponsorCredit = replyClientRouting.sponsorCredit;
                }
                
                // The reply code is returned unchanged, so 2 or 22 mean success to the caller;
                // sponsor credit stays 0 unless a routing record was read.
                return new ClientRoutingSecReply(reply, routingLine, resolvedAlias, sponsorCredit);
 			}
            else
            {
                return new ClientRoutingSecReply(reply, routingLine, resolvedAlias, 0);
            }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "ClientRouting", ex);
			return new ClientRoutingSecReply(6, routingLine, resolvedAlias, 0);
        }
        finally
        {
            // Set to null so that CancelClientCalling sees no routing in progress once this
            // returns.
            if (clientRoutingSocket != null)
            {
                ServerHub.PrintDataUsage("ClientRoutingSec", GetTcpMinUnits(), clientRoutingSocket, DataChargeType.TCP);
                clientRoutingSocket.Close();
                clientRoutingSocket = null;
            }
        }
    }


    /**
     * Finds the route for an outgoing call. A transformation may replace the dialled number first.
     * Then the header goes out (type 12 for a line, 11 for a phone), followed by a salted
     * signature over the number and the packed position. On reply 2 or 22 the routing record sets
     * the call coefficients and callDetails.udpIp. Returns the reply code with the final routing
     * target and whether an alias applied; 23 when credit is short, 6 on any exception.
     */
    public ClientRoutingSecReply ClientRoutingSec(final String ITN, final long billingAreaId, String numberDialledString, 
			boolean routingLine, final boolean allowTransmutation)
	{
		cancelCalling = false;
		boolean resolvedAlias = false;
        try
        {
            // Check for resolved alias.
            NumberTransformation resolvedNumber = userInfo.GetNumberTransformation(numberDialledString);
            if (resolvedNumber != null)
            {
				resolvedAlias = true;

				numberDialledString = resolvedNumber.GetResolvedNumber();
				
				if( IsLineCall(numberDialledString) && allowTransmutation )
				{
					routingLine = true;
				}
				else
				{
					routingLine = false;
				}
				
                boolean isChargeable = resolvedNumber.GetIsChargeable();
                if (isChargeable)
                {
                    if (userInfo.IsOutOfMessageCreditOutgoing(ServerHub.GetTcpMinUnits()))
                    {
                        return new ClientRoutingSecReply(23, routingLine, resolvedAlias, 0);
                    }
                }
            }
            else if (userInfo.IsOutOfMessageCreditOutgoing(ServerHub.GetTcpMinUnits()))
            {
                return new ClientRoutingSecReply(23, routingLine, resolvedAlias, 0);
            }

            clientRoutingSocket = new TCPSocket(ServerIP, voipRouterPort);
            long numberToDial = ServerHub.ParseNumberDialled(numberDialledString);

            RequestClientRoutingSec requestClientRouting;
            
            if (routingLine)
            {
				// To line;
				requestClientRouting = new RequestClientRoutingSec(userInfo.sessionId, 12, userInfo.GetUserExt(), ITN, billingAreaId);
            }
            else
			{
				// To phone;
				requestClientRouting = new RequestClientRoutingSec(userInfo.sessionId, 11, userInfo.GetUserExt(), ITN, billingAreaId);
            }
            
            clientRoutingSocket.Send(requestClientRouting.data);
            int reply = GetReplyCode(clientRoutingSocket.ReadByte());

            if (reply == 200)
            {
                // Send request for secure packet containing phone number.
				byte[] secureData = GetSignature( clientRoutingSocket, numberToDial );

                // 30 bytes: the 8-byte number, the 20-byte signature and the two position bytes.
                byte[] longAndSecureBytes = new byte[30];
                byte lat = Convert.LatitudeToByte(Preferences.getFloat(Preference.GPSLatitude));
                byte lon = Convert.LongitudeToByte(Preferences.getFloat(Preference.GPSLongitude));

				ByteBuffer longAndSecureBytesBuffer = ByteBuffer.wrap(longAndSecureBytes);
				longAndSecureBytesBuffer.order(ByteOrder.LITTLE_ENDIAN);
				longAndSecureBytesBuffer.putLong(numberToDial);
				longAndSecureBytesBuffer.put(secureData);
				longAndSecureBytesBuffer.put(lat);
				longAndSecureBytesBuffer.put(lon);

                clientRoutingSocket.Send(longAndSecureBytes);
                reply = GetReplyCode(clientRoutingSocket.ReadByte());

				if (reply == 2 || reply == 22 )
                {
					// Routing reply is 16 bytes
                    byte[] data = new byte[1024];
					// Reads ReplyClientRouting.Length bytes into the larger buffer; the false flag
					// selects the record without sponsor credit.
					clientRoutingSocket.Receive(data, ReplyClientRouting.Length, TCPSocket.ConnectionTimeout);

                    ReplyClientRouting replyClientRouting = new ReplyClientRouting(data, false);
                    Session.lowCoef = replyClientRouting.coef[0];
                    Session.mediumCoef = replyClientRouting.coef[1];
                    Session.highCoef = replyClientRouting.coef[2];
                    callDetails.udpIp = replyClientRouting.getIpString();
                }
                
                return new ClientRoutingSecReply(reply, routingLine, resolvedAlias, 0);
 			}
            else
            {
                return new ClientRoutingSecReply(reply, routingLine, resolvedAlias, 0);
            }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "ClientRouting", ex);
			return new ClientRoutingSecReply(6, routingLine, resolvedAlias, 0);
        }
        finally
        {
            if (clientRoutingSocket != null)
            {
                ServerHub.PrintDataUsage("ClientRoutingSec", GetTcpMinUnits(), clientRoutingSocket, DataChargeType.TCP);
                clientRoutingSocket.Close();
                clientRoutingSocket = null;
            }
        }
    }
    

    /**
     * Starts an outgoing call on the address routing stored, so ClientRoutingSec must have
     * succeeded first. Line calls use the line port, others the phone port. Returns the UDP voice
     * port when the server replies 3, and 5 when cancelled before sending. Reply 255 or any
     * exception gives 6, and any other reply code is returned as it is.
     */
    public int ClientCalling(boolean routingLine)
	{
		int reply = 0;
        try
        {
			if (routingLine)
			{
				clientCallingSocket = new TCPSocket(callDetails.udpIp, linePort);
				callDetails.cidType = 1;
			}
			else
			{
				clientCallingSocket = new TCPSocket(callDetails.udpIp, phonePort);
				callDetails.cidType = 0;
			}

			long cidValue;

			// The caller id is the user's own extension unless this is a line call and a non-zero
			// cid is set.
			if (userInfo.cid == 0 || !routingLine)
			{
				cidValue = userInfo.GetUserExt();
			}
			else
			{
				cidValue = userInfo.cid;
			}
			
			byte quality = (byte)Preferences.getInt(Preference.CallQuality);
			
			RequestClientCalling requestClientCalling = new RequestClientCalling(
												            userInfo.sessionId, quality, callDetails.cidType, 
															cidValue);

			// Checked after the socket is opened but before the request is sent, so a cancel here
			// sends nothing; finally still closes the socket.
			if( cancelCalling == true )
			{
				reply = 5;
				return reply;
			}

            clientCallingSocket.Send(requestClientCalling.data);

            // The answer is awaited with a 120000 timeout, far longer than the other reads here.
            reply = GetReplyCode(clientCallingSocket.ReadByteWithTimeout(120000));
			if ( reply == 3) // receiving response
			{
			    // Reply 3 is followed by one byte, which ReplyClientCalling turns into the UDP
			    // port.
			    byte buff = clientCallingSocket.ReadByte();
		    	ReplyClientCalling replyClientCalling = new ReplyClientCalling(buff);
            	callDetails.udpPort = replyClientCalling.udpPort;
            	Session.logMessage(logTag, "UDP Port: " + replyClientCalling.udpPort );

            	// Phone calls may also send a conversation id byte. It is awaited only briefly,
            	// and a timeout is logged without failing the call.
            	if( !routingLine )
            	{
            		try
            		{
	                    int sockTimeOut = 500; // half second
	                    byte ch = clientCallingSocket.ReadByteWithTimeout(sockTimeOut);
                		CallDetails.conversationId = ch;
                		Session.logMessage(logTag,"Conversation ID: " + ch);
            		}
            		catch( SocketTimeoutException ex)
            		{
            			Session.logMessage(logTag,"SocketTimeout",ex);
            		}
            	}

            	// On success the UDP port replaces the reply code as the return value.
            	reply = replyClientCalling.udpPort;
			}
			else if ( reply == 255 )
			{
				reply = 6;
			}
        }
        catch (EOFException ex)
        {
        	reply = 6;
            Session.logMessage(logTag, "EOF Exception for socket.", ex);
        }
        catch (Exception ex)
        {
            reply = 6;
            Session.logMessage(logTag, "ClientCalling", ex);
        }
        finally
        {
            if (clientCallingSocket != null)
            {
                ServerHub.PrintDataUsage("ClientCalling", GetTcpMinUnits(), clientCallingSocket, DataChargeType.TCP);
				clientCallingSocket.Close();
				clientCallingSocket = null;
            }
        }

        return reply;
    }
    
    public boolean CancelClientCalling()
	{
        // Setting the flag first makes a ClientCalling that has not yet sent its request return 5,
        // even when no socket is open.
        cancelCalling = true;

		// Routing is cancelled before calling: once byte 5 is sent on either socket the method
		// returns true without touching the other. Finally closes the socket either way, but
		// leaves the field for the owning method to clear.
		if (clientRoutingSocket != null)
		{
			try
			{
                clientRoutingSocket.Send( (byte)5 );
            	Session.logMessage(logTag,"Cancel clientRouting Sent");
            	return true;
			}
            catch (Exception ex)
            {
                Session.logMessage(logTag, "Cancel clientRouting Exception", ex);
            }
			finally
			{
                if (clientRoutingSocket != null)
                {
					clientRoutingSocket.Close();
                }
			}

		}
		else
		{
			Session.logMessage(logTag,"clientRoutingSocket was Null");
		}
		
		// Reached only when there was no routing socket or sending on it failed.
		if (clientCallingSocket != null)
		{
			try
			{
                clientCallingSocket.Send( (byte)5 );
            	Session.logMessage(logTag,"Cancel clientCalling Sent");
            	return true;
			}
            catch (Exception ex)
            {
                Session.logMessage(logTag, "Cancel clientCalling Exception", ex);
            }
			finally
			{
                if (clientCallingSocket != null)
                {
                	clientCallingSocket.Close();
                }
			}

		}
		else
		{
			Session.logMessage(logTag,"clientCallingSocket was Null");
		}
        
        return false;
    }

    /**
     * Handles an incoming routing request on a socket the caller accepted. It is accepted only
     * when nothing is ringing, no call is in progress and the phone's own line is idle. Then
     * ringing is marked, the request parsed, byte 2 sent back, and the server address and session
     * id saved for Ringing, returning 200. Otherwise byte 4 is sent and 4 returned; errors return
     * 6. The socket is not closed here.
     */
    public int ServerRouting(TCPSocket callingSocket, byte[] receivedBytes)
    {
        int reply = 4;
    	try
    	{
    		TelephonyManager mgr = (TelephonyManager)Session.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			
	    	if (Session.IsRinging() == false && Session.IsCallInProgress() == false && mgr.getCallState() == TelephonyManager.CALL_STATE_IDLE)
	    	{
	    		// Marked first, so every later ServerRouting call is refused with 4 until ringing
	    		// is cleared.
	    		Session.SetIsRinging(true);
	
	    		ServerRouting serverRouting = new ServerRouting( receivedBytes );
                
                routingType = serverRouting.routingType;
	            callDetails.SetPhoneNumber(serverRouting.userId);

				// Byte 2 is sent after the routing type and caller number are stored but before
				// the server address is converted.
				callingSocket.Send( (byte)2 );
                
				InetAddress serverLocal = InetAddress.getByAddress(serverRouting.ipAddress);
                callDetails.udpIp = serverLocal.getHostAddress();
                callDetails.sessionId = serverRouting.sessionId;

				reply = 200;
	    	}
	    	else
	    	{
				callingSocket.Send( (byte)4 );
    		}
    	}
        catch (UnknownHostException ex)
        {
            Session.logMessage(logTag, "ServerRouting", ex);
			reply = 6;
		}
        catch (Exception ex)
        {
            Session.logMessage(logTag, "ServerRouting", ex);
			reply = 6;
		}
        
        return reply;
    }
    
    public int Ringing()
	{
		// routingType 1 connects to phonePort and any other value to linePort.
		boolean routingLine = (routingType == 1);
        int reply = -1;

        try
        {
			if (routingLine == true)
			{
				voiceServerSocket = new TCPSocket(callDetails.udpIp, phonePort);
			}
			else
			{
				voiceServerSocket = new TCPSocket(callDetails.udpIp, linePort);
			}

            // The ringing message carries the session id that ServerRouting saved.
            Ringing sendRinging = new Ringing(callDetails.sessionId);
            voiceServerSocket.Send(sendRinging.data);

            reply = GetReplyCode(voiceServerSocket.ReadByte());

            if (reply == 200)
            {
                byte[] buff = new byte[1024];
				// The 12-byte reply fills the UDP port, caller id type, caller id and quality, and
				// the caller id becomes the displayed number.
				voiceServerSocket.Receive(buff, 12, TCPSocket.ConnectionTimeout);

                ReplyRinging replyRinging = new ReplyRinging(buff);
				callDetails.udpPort = replyRinging.udpPort;
				callDetails.cidType = replyRinging.cidType;
				callDetails.cid = replyRinging.cid;
				callDetails.quality = replyRinging.quality;
                callDetails.SetPhoneNumber(replyRinging.cid);
            }
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "Ringing", ex);
        }

        // Returns -1 if anything throws before the reply byte arrives; the socket stays in the
        // field for the methods that follow.
        return reply;
    }

	/**
	 * Returns true when there is no incoming socket or the next byte is 5, in which case the
	 * socket is closed. Any other byte, or an exception, returns false.
	 */
	public boolean IsCallCancelled()
	{
		boolean response = true;
		try
		{
			if( voiceServerSocket != null )
			{
				int sockTimeOut = 0;
				
				if ( (voiceServerSocket.ReadByteWithTimeout(sockTimeOut)) == 5)
				{
					// The socket is closed but the field is kept, so a later SendTalking or
					// SendBusy still finds it non-null.
					voiceServerSocket.Close();
				}
				else
				{
					response = false;
				}
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "ReceiveCancel", ex);
			response = false;
		}
		
    	return response;
	}

    public void ShutdownVoiceServerSocket()
	{
		try
		{
	        if (voiceServerSocket != null)
	        {
				// Input is shut down before the socket is closed, and then the field is cleared.
				voiceServerSocket.ShutdownInput();
	        	voiceServerSocket.Close();
				voiceServerSocket = null;
	        }
		}
		catch (Exception ex)
		{
            Session.logMessage(logTag, "Error closing Voice Server socket.", ex);
		}
	}
    
    /**
     * Answers the incoming call with byte 3 and closes the socket. Returns 6 when Ringing left no
     * socket or the send fails, and 200 otherwise.
     */
    public int SendTalking()
	{
        try
        {
			if (voiceServerSocket == null)
			{
		    	return 6;
			}

            voiceServerSocket.Send( (byte)3 );
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "SendTalking", ex);
            return 6;
        }
        finally
        {
            if (voiceServerSocket != null)
            {
				voiceServerSocket.Close();
				voiceServerSocket = null;
            }
        }
        
        return 200;
    }
    
    /**
     * Same as SendTalking, but sends byte 4.
     */
    public int SendBusy()
	{
        try
        {
			if (voiceServerSocket == null)
			{
		    	return 6;
			}

            voiceServerSocket.Send( (byte)4 );
        }
        catch (Exception ex)
        {
            Session.logMessage(logTag, "SendBusy", ex);
            return 6;
        }
        finally
        {
            if (voiceServerSocket != null)
            {
				voiceServerSocket.Close();
				voiceServerSocket = null;
            }
        }

        return 200;
    }
    
	/**
	 * Reads the 4-byte little-endian salt the server sends after a 200, so the bytes 10 00 00 00
	 * give 16, and logs the raw bytes.
	 */
	private int GetSalt(TCPSocket tcpSocket) throws SocketTimeoutException, IOException
	{
		// get salt
		byte[] saltBytes = new byte[4];

		tcpSocket.Receive(saltBytes, saltBytes.length, TCPSocket.ConnectionTimeout);
		ByteBuffer buffer = ByteBuffer.wrap(saltBytes);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		int salt = buffer.getInt();

		Session.logMessage(logTag,"Salt " + Arrays.toString(saltBytes));
		
		return salt;
	}
	
    /**
     * Signs an 8-byte value with the three terminal PINs and a salt read earlier; used where one
     * salt must serve two signatures.
     */
    private byte[] GetSignature(int salt, long data)
			throws NoSuchAlgorithmException, IOException
	{
        long pin1 = Preferences.getLong(Preference.TerminalPin1);
		long pin2 = Preferences.getLong(Preference.TerminalPin2);
		long pin3 = Preferences.getLong(Preference.TerminalPin3);

        byte[] signature = LibSec.CreateSignature(pin1, pin2, pin3, salt, data);
 
        return signature;
    }
    
    /**
     * Reads the salt from the socket and then signs, so call it only when the server's next 4
     * bytes are the salt.
     */
    private byte[] GetSignature(TCPSocket clientRoutingSocket, long data)
			throws NoSuchAlgorithmException, SocketTimeoutException, IOException
	{
		int salt = GetSalt(clientRoutingSocket);

        long pin1 = Preferences.getLong(Preference.TerminalPin1);
		long pin2 = Preferences.getLong(Preference.TerminalPin2);
		long pin3 = Preferences.getLong(Preference.TerminalPin3);

        byte[] signature = LibSec.CreateSignature(pin1, pin2, pin3, salt, data);
 
        return signature;
    }

    /**
     * Signs a byte array rather than a single value, with the same PINs and salt, for the second
     * signature of a twice-signed message.
     */
    private byte[] GetSignature2(int salt, byte[] data)
			throws NoSuchAlgorithmException, IOException
	{
        long pin1 = Preferences.getLong(Preference.TerminalPin1);
		long pin2 = Preferences.getLong(Preference.TerminalPin2);
		long pin3 = Preferences.getLong(Preference.TerminalPin3);

        byte[] signature = LibSec.CreateSignature2(pin1, pin2, pin3, salt, data);
 
        return signature;
    }
    
	/**
	 * Every reply byte passes through Convert.ByteToInt before it is compared with codes such as
	 * 200 or 255, which a raw Java byte, ranging from -128 to 127, could never equal.
	 */
	private int GetReplyCode(byte replyByte)
	{
		return Convert.ByteToInt(replyByte);
	}
	
	/**
	 * Turns a dialled string into a number. null gives -1, and a leading "00" is dropped. Then all
	 * "*" are removed, followed by the first "+" and the first "#". The rest must parse as a long,
	 * or NumberFormatException is thrown. For example "0044*20" becomes 4420 and "+*12#3" becomes
	 * 123.
	 */
	public static long ParseNumberDialled(String numberDialled)
	{
		// First handle null string
		if( numberDialled == null )
			return -1;

		// Handle the IDD form
		if ( numberDialled.startsWith("00") )
		{
			// Only the first two characters are cut, so "0044" keeps its country code as 44.
			numberDialled = numberDialled.substring(2, numberDialled.length());
		}

        // Throw out asterisks.
		numberDialled = numberDialled.replace("*", "");

        // Throw out the first plus sign.
		numberDialled = numberDialled.replaceFirst("\\+", "");

        // Throw out the first number sign.
		numberDialled = numberDialled.replaceFirst("#", "");

        // Parse the remaining digits.
		long ret = Long.parseLong(numberDialled);
		
		return ret;
	}
	
	/**
	 * Converts a .NET DateTime tick value from the server into a UTC Calendar. Ticks count
	 * 100-nanosecond units from year 1, but Calendar counts milliseconds from 1970, so the value
	 * is scaled and then shifted back by the milliseconds between the two.
	 */
	public static Calendar ConvertDotNetToJavaDate( long ticks )
	{
		// ANDing with the mask clears the two highest bits, so only the low 62 bits count as ticks
		// in the conversion.
		long KindMask = 0x3FFFFFFFFFFFFFFFL; 
	    long unixTicks = ticks & KindMask;
	    // 10,000 ticks make one millisecond. For 1970-01-01 the server sends 621355968000000000
	    // ticks, which gives 62135596800000 ms, the span from year 1 to 1970.
	    long unixTime = unixTicks / 10000 - 62135596800000L;

	    // The result is a UTC Calendar, independent of the device's default time zone.
	    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    cal.setTimeInMillis(unixTime);
		
		return cal;
	}
	
	/**
	 * Returns the shared static login state, the same object for every instance; it is null before
	 * login or after a failed one.
	 */
	public UserInfoGeneric GetUserInfo()
	{
		return userInfo;
	}
}

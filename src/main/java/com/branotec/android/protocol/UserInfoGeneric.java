/*
 * Holds one user's account snapshot and turns it into charging decisions. The snapshot comes from
 * a fixed 76-byte little-endian registration record plus an optional semicolon-separated text
 * block read from the socket. The constructor decodes the record, copies the three MT call
 * coefficients into Session, and hands the text block to ParseGenericData, which writes its
 * settings to Preferences and to the class-wide MT message rates. Every cost method funnels into
 * GetDataCost or GetMTDataCost, which price bytes per mebibyte with a minimum charge. The Charge
 * methods then pass that cost to DecreaseCredit, which clamps the balance at zero and calls
 * Session.UpdateLastBillable for positive amounts.
 */
package com.branotec.android.protocol;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.network.TCPSocket;
import com.branotec.android.network.UDP;
import com.branotec.android.support.Convert;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Balance, unread-message counts and pricing figures live on the instance, while the MT message
 * rates are static, so one parse or SetMTMessageCoefs call changes them for every instance.
 */
public class UserInfoGeneric
{
	/**
	 * Tag for each Session.logMessage call that passes one, namely the generic-data failure and
	 * the number-list logs.
	 */
	private final static String logTag = UserInfoGeneric.class.getName();

	// Snapshot data
	public byte[] sessionId = new byte[8];
	/**
	 * The -99 default is always replaced in the constructor, and any value of -1 or lower there
	 * turns SMS support off.
	 */
	protected float smsMinUnits = -99;
	/**
	 * Holds three values in order (low, medium, high), which the constructor also copies into
	 * Session.lowMTCoef, mediumMTCoef and highMTCoef.
	 */
	protected float[] mtCoefs = new float[3];
	/**
	 * Long.MAX_VALUE sets bits 0 to 62 and clears bit 63, but the constructor overwrites it with
	 * the record's permission mask.
	 */
	protected long allowedDataSegmentTypes = Long.MAX_VALUE;
	protected boolean supportsSMS = false;
	protected boolean usesMTCallCharging = false;
	public boolean isPrepaid = true;	

	// User accessible data
	protected int userStatus;
	/**
	 * Kept in main currency units; the wire value is whole cents, divided by 100 on every path
	 * that writes it.
	 */
	protected float creditBalance;
	protected int origin;
	protected float dataCoef;
	protected float tcpMinUnits;
	protected float udpMinUnits;
	protected float vmailMinUnits;
	protected int voicemailCount;
	public long cid;
	protected int textMessageCount;
	protected float textMinUnits;
	protected int callMinTime;
	protected int callIncrementalTime;
	protected int dataMessageCount;
	protected DataSegmentPermissions segmentPermission;
	/**
	 * Same eight sessionId bytes as one long, computed once at the end of the constructor;
	 * GetSessionId recomputes it from the array instead.
	 */
	public Long sessionIdLong;
	/**
	 * Read as a signed short, so a length above 32767 comes out negative and no text block is
	 * read.
	 */
	protected int genericDataSize;



	/**
	 * 1048576 bytes, the divisor that turns a byte count into mebibytes for per-megabyte pricing.
	 */
	private static final float megaByte = (1024f * 1024f);
	/**
	 * Static, so ParseGenericData (version 3 with at least 18 segments) or SetMTMessageCoefs on
	 * any instance sets the rate for all of them.
	 */
	protected static float dataCoefMT;
	protected static float textMinUnitsMT;
	protected static float vmailMinUnitsMT;




	/**
	 * Compared with != on minimum-unit values, so only an exact 0.0f counts as "free".
	 */
	public static final float FLOAT_ZERO = 0.0f;
	/**
	 * Equals the bytes the constructor reads from registrationData:
	 * 1+4+4+4+4+4+4+1+8+8+1+4+4+1+1+4+4+4+1+8+2 = 76.
	 */
	public static final int SIZE = 76;

	/**
	 * Minimum segment count (version, credit flag, max bytes); fewer makes ParseGenericData return
	 * false without touching Preferences.
	 */
	protected final static int EXPECTED_GENERIC_DATA_SEGMENTS = 3;
	protected final static int FIVE_GENERIC_DATA_SEGMENTS = 5;

	/**
	 * The buffer is read strictly in wire order, so inserting or reordering a get shifts every
	 * later field. The generic text block comes from the socket, not from registrationData, and
	 * must directly follow the record on the stream.
	 */
	public UserInfoGeneric(TCPSocket socket, byte[] registrationData, int receivedCount) throws SocketTimeoutException, IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap(registrationData);
		// The wire format is little-endian, while ByteBuffer defaults to big-endian; without this
		// every multi-byte field would be misread.
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		byte userStatusByte = buffer.get();
		userStatus = Convert.ByteToInt(userStatusByte);		
		int creditBalanceInt = buffer.getInt();
		// The wire carries whole cents as an int, e.g. 1234 becomes 12.34.
		creditBalance = creditBalanceInt/100f;		
		origin = buffer.getInt();
		dataCoef = buffer.getFloat();
		tcpMinUnits = buffer.getFloat();
		udpMinUnits = buffer.getFloat();
		vmailMinUnits = buffer.getFloat();			
		voicemailCount = Convert.ByteToInt(buffer.get());
		cid = buffer.getLong();
		// Fills exactly the eight preallocated bytes of sessionId.
		buffer.get(sessionId);
		textMessageCount = Convert.ByteToInt(buffer.get());
		textMinUnits = buffer.getFloat();
	 	smsMinUnits = buffer.getFloat();
	 	callMinTime = Convert.ByteToInt(buffer.get());
		callIncrementalTime = Convert.ByteToInt(buffer.get());
		mtCoefs[0] = buffer.getFloat();
		mtCoefs[1] = buffer.getFloat();
		mtCoefs[2] = buffer.getFloat();
		dataMessageCount = Convert.ByteToInt(buffer.get());	

		// Strictly greater than -1, so 0 (free SMS) still counts as supported, while -1 and the
		// -99 default do not.
		if (smsMinUnits > -1)
		{
			this.supportsSMS = true;
		}
		else
		{
			this.supportsSMS = false;
		}

		// Session receives the coefficients even when they disable MT charging, so a zero here
		// overwrites any earlier Session value.
		Session.lowMTCoef = mtCoefs[0];
		Session.mediumMTCoef = mtCoefs[1];
		Session.highMTCoef = mtCoefs[2];
		// MT call charging needs all three tiers positive; a single zero or negative tier disables
		// it.
		if (mtCoefs[0] > 0 && mtCoefs[1] > 0 && mtCoefs[2] > 0)
		{
			this.usesMTCallCharging = true;
		}
		else
		{
			this.usesMTCallCharging = false;
		}

		allowedDataSegmentTypes = buffer.getLong();
		segmentPermission = new DataSegmentPermissions(allowedDataSegmentTypes);

		// The short is the last of the 76 fixed bytes and gives the byte length of the text block
		// that follows on the socket.
		genericDataSize = buffer.getShort();
		if (genericDataSize > 0)
		{
			final byte[] genericDataBytes = new byte[genericDataSize];
			// Blocks for up to TCPSocket.ConnectionTimeout, so a slow or short stream surfaces as
			// SocketTimeoutException out of the constructor.
			socket.Receive(genericDataBytes, genericDataSize, TCPSocket.ConnectionTimeout);
			// Decodes with the platform default charset.
			String genericData = new String(genericDataBytes);
			ParseGenericData(genericData);
		}

		sessionIdLong = Convert.ByteArrayToLong(sessionId);
		// Status 1 without a positive origin is not charged as prepaid.
		if(this.userStatus == 1
				 && this.origin <= 0)
		{
			isPrepaid = false;
		}
		else
		{
			isPrepaid = true;
		}
	}



	/**
	 * Returns false on null, too few segments, a non-numeric or unknown version, or a bad number
	 * among the first eight segments; in those cases nothing is written to Preferences. After that
	 * point each optional group is stored only when enough segments exist, and the method returns
	 * true as soon as a group is missing.
	 */
	public boolean ParseGenericData(String genericData)
	{
		if (genericData == null)
		{
			return false;
		}

		// String.split drops trailing empty strings, so "0;1;;" yields two segments and fails the
		// minimum check.
		String[] dataSegments = genericData.split(";");
		if (dataSegments.length < EXPECTED_GENERIC_DATA_SEGMENTS)
		{
			return false;
		}

		// <VERSION>;<USES_GLOBALPHONE_CREDIT>;<MAX_BYTES>
		//		[;<TRACKING_ALLOWED>;<LOCATION_UPDATE_FREQ_MIN>]
		//		[;<QUALITY1>;<QUALITY2>;<QUALITY3>]
		//		[;<TEL_ENDPOINTS>[;<SIMPREFIX1>,<SIMPREFIX2>...]]
		//		[;<NUMBER_TRANSFORMATIONS>]
		//		[;<ENABLE_ECHO_CANCELLER>;<ECHO_TAIL_LENGTH>;<ECHO_DELAY_BUFFER_SIZE>]
		//		[;<AUDIO_PROFILE>]
		//		[;<TEXT_MIN_UNITS_MT_IN>;<VMAIL_MIN_UNITS_MT_IN>;<DATA_COEF_MT_IN>]

		final int versionZero = 0;
		final int versionOne = 1;
		final int versionTwo = 2;
		final int versionThree = 3;
		int version;
		try
		{
			// A non-numeric version such as "v2" returns false before any preference is written.
			version = Integer.valueOf(dataSegments[0]);
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
		if (version != versionZero
				&& version != versionOne
				&& version != versionTwo
				&& version != versionThree)
		{
			// Version newer than expected.
			return false;
		}

		// Segment layout: version at 0, credit flag at 1, max bytes at 2 (indexTrackingAllowed -
		// 1), tracking flag and interval at 3 and 4, call qualities at 5, 6 and 7.
		int indexTrackingAllowed = 3;
		boolean trackingAllowed = false;
		int trackingUpdateFreqInMinutes = 0;

		int indexCallQuality = 5;
		// Defaults 0, 1 and 2 are stored whenever the segment list is too short to carry all three
		// quality values.
		int defaultCallQuality1 = 0;
		int defaultCallQuality2 = 1;
		int defaultCallQuality3 = 2;

		int echoTailLength = 0;

		boolean usesGlobalPhoneCredit = false;
		int maxBytes = 0;

		try
		{
			version = Integer.valueOf(dataSegments[0]);
			byte usesGlobalPhoneCreditByte = Byte.valueOf(dataSegments[1]);
			// Reads segment 2; a value of 0 or below is replaced with the default after the try.
			maxBytes = Integer.valueOf(dataSegments[indexTrackingAllowed - 1]);
			// Needs at least five segments so both index 3 and index 4 exist. Values parsed here
			// only validate input; they are read again below.
			if (dataSegments.length > indexTrackingAllowed + 1)
			{
				byte trackingAllowedByte = Byte.valueOf(dataSegments[indexTrackingAllowed]);
				trackingUpdateFreqInMinutes = Integer.valueOf(dataSegments[indexTrackingAllowed+1]);
			}
			// Needs at least eight segments so indexes 5, 6 and 7 all exist; otherwise the
			// defaults remain.
			if (dataSegments.length > indexCallQuality + 2)
			{
				defaultCallQuality1 = Integer.valueOf(dataSegments[indexCallQuality]);
				defaultCallQuality2 = Integer.valueOf(dataSegments[indexCallQuality+1]);
				defaultCallQuality3 = Integer.valueOf(dataSegments[indexCallQuality+2]);
			}

			// Any non-zero byte, such as 1 or -1, means the global credit flag is on.
			if (usesGlobalPhoneCreditByte != 0)
			{
				usesGlobalPhoneCredit = true;
			}
		}
		catch (NumberFormatException nfe)
		{
			Session.logMessage(logTag, "GenericData was invalid", nfe);
			return false;
		}
		Preferences.setBoolean(Preference.UsesGlobalPhoneCredit, usesGlobalPhoneCredit);

		// A non-positive maximum falls back to 524288 bytes (512 KiB).
		maxBytes = (maxBytes > 0 ? maxBytes : 524288);
		Preferences.setInt(Preference.MaxUploadMessageBytes, maxBytes);

		if (dataSegments.length > indexTrackingAllowed + 1)
		{
			// Both parses below already succeeded inside the try above, so they cannot throw here.
			final byte trackingAllowedByte = Byte.valueOf(dataSegments[indexTrackingAllowed]);
			trackingAllowed = (trackingAllowedByte != 0 ? true : false);
			// Tracking is switched off in preferences when the server disallows it, and left as it
			// is when allowed.
			if (!trackingAllowed)
			{
				Preferences.setBoolean(Preference.EnableTracking, false);
			}
			Preferences.setBoolean(Preference.TrackingAllowed, trackingAllowed);

			trackingUpdateFreqInMinutes = Integer.valueOf(dataSegments[indexTrackingAllowed+1]);
			// Zero or negative frequencies become 100 minutes.
			trackingUpdateFreqInMinutes = (trackingUpdateFreqInMinutes > 0 ? trackingUpdateFreqInMinutes : 100);
			Preferences.setInt(Preference.TrackingUpdateInterval, trackingUpdateFreqInMinutes);
		}
		Preferences.setInt(Preference.CallQuality1, defaultCallQuality1);
		Preferences.setInt(Preference.CallQuality2, defaultCallQuality2);
		Preferences.setInt(Preference.CallQuality3, defaultCallQuality3);

		// Segment 8 is TEL_ENDPOINTS, which need not be a number; the echo tail length that is
		// stored comes from segment 12 below, so an unparsable value here is taken as 0.
		if ((version == versionOne || version == versionTwo || version == versionThree)
				&& dataSegments.length > 8)
		{
			try
			{
				echoTailLength = Integer.valueOf(dataSegments[8]);
			}
			catch (NumberFormatException e)
			{
				echoTailLength = 0;
			}
		}

		if (version == versionTwo || version == versionThree)
		{
			// Segment 9 holds the comma-separated prefix list; with only nine segments the method
			// stops here and returns true.
			int indexVirtualSimPrefixes = 9;
			if (dataSegments.length < (indexVirtualSimPrefixes+1))
			{
				return true;
			}
			final String virtualSimPrefixesString = dataSegments[indexVirtualSimPrefixes];
			// An empty segment leaves the stored prefix list unchanged rather than clearing it.
			if (virtualSimPrefixesString.length() > 0)
			{
				// e.g. "44,33" becomes the JSON text ["44","33"] in preferences.
				final String[] virtualSimPrefixesList = virtualSimPrefixesString.split(",");
				if (virtualSimPrefixesList.length > 0)
				{
					JSONArray virtualSimPrefixesArray = new JSONArray();
					for (String virtualSimPrefix : virtualSimPrefixesList)
					{
						virtualSimPrefixesArray.put(virtualSimPrefix);
					}
					Session.logMessage(logTag, virtualSimPrefixesArray.toString());
					Preferences.setString(Preference.VirtualSIMPrefixes, virtualSimPrefixesArray.toString());
				}
			}
		}

		if (version == versionThree)
		{
			// Segment 10 holds comma-separated transformation strings, later rebuilt into objects
			// by GetNumberTransformations.
			final int indexOfNumberTransformations = 10;
			if (dataSegments.length < (indexOfNumberTransformations+1))
			{
				return true;
			}
			final String numberTransformationsString = dataSegments[indexOfNumberTransformations];
			// As with the prefixes, an empty segment keeps the previously stored list.
			if (numberTransformationsString.length() > 0)
			{
				final String[] numberTransformationsList = numberTransformationsString.split(",");
				if (numberTransformationsList.length > 0)
				{
					JSONArray numberTransformationsArray = new JSONArray();
					for (String numberTransformation : numberTransformationsList)
					{
						numberTransformationsArray.put(numberTransformation);
					}
					Preferences.setString(Preference.NumberTransformationsList, numberTransformationsArray.toString());
				}
			}

			// Segments 11 to 14 hold echo-canceller on/off, echo tail length, delay buffer size
			// and audio profile; each is stored before the next one's presence is checked.
			final int indexOfEnableEchoCanceller = 11;
			if (dataSegments.length < (indexOfEnableEchoCanceller+1))
			{
				return true;
			}

			final byte enableEchoCancellerByte = Byte.valueOf(dataSegments[indexOfEnableEchoCanceller]);
			// Any non-zero byte enables the canceller.
			final boolean enableEchoCanceller = (enableEchoCancellerByte != 0 ? true : false);
			Preferences.setBoolean(Preference.EchoCancel, enableEchoCanceller);

			final int indexOfEchoTailLength = indexOfEnableEchoCanceller+1;
			if (dataSegments.length < (indexOfEchoTailLength+1))
			{
				return true;
			}
			echoTailLength = Integer.valueOf(dataSegments[indexOfEchoTailLength]);
			Preferences.setInt(Preference.EchoTailLength, echoTailLength);

			final int indexOfEchoDelayBufferLength = indexOfEchoTailLength+1;
			if (dataSegments.length < (indexOfEchoDelayBufferLength+1))
			{
				return true;
			}
			final int echoDelayBufferLength = Integer.valueOf(dataSegments[indexOfEchoDelayBufferLength]);
			Preferences.setInt(Preference.EchoDelayBufferSize, echoDelayBufferLength);

			final int indexOfAudioProfile = indexOfEchoDelayBufferLength+1;
			if (dataSegments.length < (indexOfAudioProfile+1))
			{
				return true;
			}
			final int audioProfile = Integer.valueOf(dataSegments[indexOfAudioProfile]);
			Preferences.setInt(Preference.AudioProfile, audioProfile);


			// Segment 15 starts the MT rates; fewer than 16 segments ends parsing here.
			final int indexOfDataSegmentCount = indexOfAudioProfile+1;
			if (dataSegments.length < (indexOfDataSegmentCount+1))
			{
				return true;
			}

			final int indexTextMinUnitsMT = 15;
			final int indexVmailMinUnitsMT = indexTextMinUnitsMT+1;
			final int indexDataCoefMT = indexTextMinUnitsMT+2;
			// All three MT rates (indexes 15, 16, 17) must be present, i.e. at least 18 segments,
			// before any is updated.
			if (dataSegments.length < (indexDataCoefMT+1))
			{
				return true;
			}
			try
			{
				// An unparsable value sets that single rate to zero, which the cost methods treat
				// as free, without affecting the other two.
				textMinUnitsMT = Float.valueOf(dataSegments[indexTextMinUnitsMT]);
			}
			catch (NumberFormatException e)
			{
				textMinUnitsMT = FLOAT_ZERO;
			}

			try
			{
				vmailMinUnitsMT = Float.valueOf(dataSegments[indexVmailMinUnitsMT]);
			}
			catch (NumberFormatException e)
			{
				vmailMinUnitsMT = FLOAT_ZERO;
			}

			try
			{
				dataCoefMT = Float.valueOf(dataSegments[indexDataCoefMT]);
			}
			catch (NumberFormatException e)
			{
				dataCoefMT = FLOAT_ZERO;
			}
		}

		return true;
	}

	/**
	 * Rebuilds NumberTransformation objects from the JSON text stored by ParseGenericData. Any
	 * exception, including a missing or malformed preference, is logged and ends the loop, so the
	 * caller gets the entries built up to that point, possibly none.
	 */
	public static ArrayList<NumberTransformation> GetNumberTransformations()
	{
			ArrayList<NumberTransformation> numberTransformationsList = new ArrayList<NumberTransformation>();
			try
			{

				final JSONArray numberTransformationsArray = new JSONArray(Preferences.getString(Preference.NumberTransformationsList));
				for (int index = 0; index < numberTransformationsArray.length(); index++)
				{
					final String transformationsString = numberTransformationsArray.getString(index);
					NumberTransformation numberTransformation = new NumberTransformation(transformationsString);
					numberTransformationsList.add(numberTransformation);
				}
			}
			catch (Exception e)
			{
				Session.logMessage(logTag, "Invalid Virtual SIM Prefixes.");
			}
			return numberTransformationsList;
	}

	/**
	 * Decodes the eight-byte array on each call rather than returning the cached sessionIdLong.
	 */
	public long GetSessionId()
	{
		return Convert.ByteArrayToLong(sessionId);
	}

	public void SetUserStatus(int newStatus)
	{
		userStatus = newStatus;
	}

	public int GetUserStatus()
	{
		return userStatus;
	}

	/**
	 * Comes from preferences, not from the registration record.
	 */
	public long GetUserExt()
	{
		final long userExt = Preferences.getLong(Preference.UserExt);
		return userExt;
	}

	public int GetVoicemailCount()
	{
		return voicemailCount;
	}

	/**
	 * Sum of all three unread counts, e.g. 2 voicemails, 1 text and 0 data messages give 3.
	 */
	public int GetMessageCount()
	{
		return (voicemailCount + textMessageCount + dataMessageCount);
	}

	public boolean HasMessage()
	{
		return (HasVoicemailMessage() || HasTextMessage() || HasDataMessage());
	}

	public boolean HasVoicemailMessage()
	{
		return (voicemailCount > 0);
	}

	public boolean HasTextMessage()
	{
		return (textMessageCount > 0);
	}

	public boolean HasDataMessage()
	{
		return (dataMessageCount > 0);
	}

	/**
	 * Stops at zero so the count never goes negative.
	 */
	public void DecreaseVoicemailCount()
	{
		if (voicemailCount > 0)
			voicemailCount--;
	}

	public void DecreaseTextMessageCount()
	{
		if (textMessageCount > 0)
			textMessageCount--;
	}

	public void DecreaseDataMessageCount()
	{
		if (dataMessageCount > 0)
			dataMessageCount--;
	}

	/**
	 * @return Whether user is out of credit/balance to place a call.
	 */
	public boolean IsOutOfCallCredit()
	{
		return false;
	}

	/**
	 * Each alias goes through the current dialling rules before a case-insensitive comparison with
	 * the dialled number, so both sides are in the same form. The first match wins, and null means
	 * no transformation applies. The stored list is reparsed on every call.
	 */
	public NumberTransformation GetNumberTransformation(String numberDialled)
	{
		final ArrayList<NumberTransformation> numberTransformations = GetNumberTransformations();
		for (NumberTransformation numberTransformation : numberTransformations)
		{
			String alias = numberTransformation.GetAlias();
			alias = ServerHub.callDetails.ApplyDiallingRules(alias);
			if (numberDialled.equalsIgnoreCase(alias))
			{
				return numberTransformation;
			}
		}
		return null;
	}

	/**
	 * @return Whether user is out of credit/balance to send a message
	 */
	public boolean IsOutOfMessageCreditOutgoing(float minUnits)
	{
		boolean isOutOfCredit = false;

		if (isPrepaid)
		{
			isOutOfCredit = (minUnits != FLOAT_ZERO && (creditBalance - minUnits) < FLOAT_ZERO);
		}

		return isOutOfCredit;
	}

	/**
	 * Uses the same test as the outgoing check, but on failure it also raises the stored minimum
	 * needed for a download, so HasEnoughCreditForPendingMessageDownloadCost stays false until the
	 * balance reaches it.
	 */
	public boolean IsOutOfMessageCreditIncoming(float minUnits)
	{
		boolean isOutOfCredit = false;

		if (isPrepaid && minUnits != FLOAT_ZERO)
		{
			isOutOfCredit = ((creditBalance - minUnits) < FLOAT_ZERO);

			if (isOutOfCredit)
			{
				SetNewMinimumCreditRequiredToDownload(minUnits);
			}
		}

		return isOutOfCredit;
	}

	/**
	 * @return Credit balance rounded up as a display string
	 */
	public String GetCreditDisplay()
	{
		// Formatting is done by Convert.RoundUpFloat.
		return Convert.RoundUpFloat(creditBalance);
	}

	/**
	 * @return the userBalance
	 */
	public float GetCreditBalance()
	{
		return creditBalance;
	}

	public float GetDataCoef()
	{
		return dataCoef;
	}

	public float GetTcpMinUnits()
	{
		return tcpMinUnits;
	}

	public float GetUdpMinUnits()
	{
		return udpMinUnits;
	}
	public float GetTextMinUnits()
	{
		return textMinUnits;
	}

	public float GetVmailMinUnits()
	{
		return vmailMinUnits;
	}

	public float GetSMSMinUnits()
	{
		return smsMinUnits;
	}

	public float GetMTTextMinUnits()
	{
		return textMinUnitsMT;
	}

	public float GetMTVmailMinUnits()
	{
		return vmailMinUnitsMT;
	}

	public float GetMTDataCoef()
	{
		return dataCoefMT;
	}

	public int GetTextMessageCount()
	{
		return textMessageCount;
	}

	public int GetDataMessageCount()
	{
		return dataMessageCount;
	}

	public int GetCallMinTime()
	{
		return callMinTime;
	}

	public int GetCallIncrementalTime()
	{
		return callIncrementalTime;
	}

	public boolean SupportsSMS()
	{
		return supportsSMS;
	}

	public boolean UsesMTCallCharging()
	{
		return usesMTCallCharging;
	}

	public void SetTextMessageCount(int newCount)
	{
		if (newCount >= 0)
			textMessageCount = newCount;
	}

	public void SetVoiceMessageCount(int newCount)
	{
		if (newCount >= 0)
			voicemailCount = newCount;
	}

	public void SetDataMessageCount(int newCount)
	{
		if (newCount >= 0)
			dataMessageCount = newCount;
	}

	/**
	 * @param setCreditBalance Line item for balance held in cents/pence
	 */
	public void SetCreditBalance(float setCreditBalance)
	{
		// Example: 250 cents becomes 2.50.
		float newCreditBalance = setCreditBalance / 100;
		Session.logMessage("Current balance: ", String.valueOf(creditBalance));
		Session.logMessage("New Balance", String.valueOf(newCreditBalance));
		//if this is the first balance update received from the server,
		//or us being past min billing time, then just accept the incoming balance
		if(Session.IgnoreBalanceUpdateCheck == false)
		{
			//we want to stop billing if we got no response from the server for
			//a while. so we hold the balance constant. However, if we happen
			//to suddenly get a higher balance, don't accept it. Otherwise, just assume
			//there's a delay with the server and going forward charge won't occur.
			if(!Session.PastMinBillingTime() && newCreditBalance > creditBalance )
			{
				Session.logMessage("SetBalance", "Received balance ignored!");
				return;
			}
		}
		else
		{
			Session.IgnoreBalanceUpdateCheck = false;
		}
		// Reached when the first-update flag was set, when Session.PastMinBillingTime is true, or
		// when the new balance is not higher than the current one.
		creditBalance = newCreditBalance;
		//if we receive a balance less than 0, we don't even want to set it in
		//our records. Set it to 0 instead. Basically, not letting the balance
		//go over the negative threshold.
		if(creditBalance < 0.0f)
		{
			creditBalance = 0.0f;
			Session.logMessage("DecreaseCredit", "Balance Put to Zero: " + creditBalance);
		}
	}


	/**
	 * Takes an amount in main currency units. A zero or negative amount skips
	 * Session.UpdateLastBillable, and a negative amount raises the balance.
	 */
	public void DecreaseCredit(float decreaseCreditBy)
	{
		//if this method was called, then we have billed for something in the last
		//time period, mark it so that we can bill the minimum next time.
		if(decreaseCreditBy > 0.0f)
		{
			  Session.UpdateLastBillable();
		}

		creditBalance -= decreaseCreditBy;
		Session.logMessage("DecreaseCredit", "Amount: " + decreaseCreditBy);
		Session.logMessage("DecreaseCredit", "Balance: " + creditBalance);
		//If by decreasing the credit, it would go under the negative threshold,
		//just set it to 0 instead. We don't want it going over the negative threshold.
		if(creditBalance < 0.0f)
		{
			creditBalance = 0.0f;
			Session.logMessage("DecreaseCredit", "Balance Put to Zero: " + creditBalance);
		}
	}

	/**
	 * Takes an amount in cents, e.g. 150 removes 1.50. Float arguments, as from the Charge
	 * methods, pick the other overload.
	 */
	public void DecreaseCredit(int decreaseCreditByCents)
	{
		//if this method was called, then we have billed for something in the last
		//time period, mark it so that we can bill the minimum next time.
		if(decreaseCreditByCents > 0)
		{
			Session.UpdateLastBillable();
		}
		float decreaseCreditByPounds = (decreaseCreditByCents / 100f);

		creditBalance -= decreaseCreditByPounds;
		Session.logMessage("DecreaseCredit", "Amount: " + decreaseCreditByPounds);
		Session.logMessage("DecreaseCredit", "Balance: " + creditBalance);
		//If by decreasing the credit, it would go under the negative threshold,
		//just set it to 0 instead. We don't want it going over the negative threshold.
		if(creditBalance < 0.0f)
		{
			creditBalance = 0.0f;
			Session.logMessage("DecreaseCredit", "Balance Put to Zero: " + creditBalance);
		}
	}

	/**
	 * Prices an incoming MT message without deducting it: TCP overhead is added to the content
	 * length, then the bytes are priced with the static dataCoefMT.
	 */
	public float GetDownloadMTMessageCost(float minUnits, int contentLength)
	{
		long totalBytes = TCPSocket.AddTCPOverheadIncoming(contentLength);
		float cost = GetMTDataCost(minUnits, totalBytes, DataChargeType.DATA);
		return cost;
	}



	/**
	 * contentLength is priced as given, with no UDP overhead added, and the cost is deducted at
	 * once.
	 */
	public float ChargeUdp(int contentLength)
	{
		float udpCharge = GetUdpCost(contentLength);

		DecreaseCredit(udpCharge);
		return udpCharge;
	}

	public float ChargeDataCostIncoming(float minUnits, int incomingBytes, DataChargeType dataType)
	{
		incomingBytes = TCPSocket.AddTCPOverheadIncoming(incomingBytes);
		return ChargeDataCost(minUnits, incomingBytes, dataType);
	}

	public float ChargeDataCostOutgoing(float minUnits, int outgoingBytes, DataChargeType dataType)
	{
		outgoingBytes = TCPSocket.AddTCPOverheadOutgoing(outgoingBytes);
		return ChargeDataCost(minUnits, outgoingBytes, dataType);
	}

	public float ChargeTotalUDPCost(float udpMinUnits, UDP udp)
	{
		final int bytes = udp.GetTotalByteCount();
		final float charge = ChargeDataCost(udpMinUnits, bytes, DataChargeType.UDP);
		return charge;
	}

	public float ChargeTotalDataCost(float minUnits, TCPSocket socket, DataChargeType dataType)
	{
		int byteCount = socket.GetTotalByteCount();
		float totalCost = ChargeDataCost(minUnits, byteCount, dataType);
		return totalCost;
	}

	public float ChargeTotalMTDataCost(float minUnits, TCPSocket socket, DataChargeType dataType)
	{
		final int byteCount = socket.GetTotalByteCount();
		final float totalCost = ChargeMTDataCost(minUnits, byteCount, dataType);
		return totalCost;
	}

	public float ChargeTotalMTMessageDataCost(float minUnits, TCPSocket socket, DataChargeType dataType)
	{
		final float totalCost = ChargeTotalMTDataCost(minUnits, socket, dataType);
		return totalCost;
	}

	/**
	 * Overhead is added to each direction separately before summing, because incoming and outgoing
	 * overhead are computed differently.
	 */
	public float ChargeTotalDataCost(float minUnits, int incomingBytes, int outgoingBytes, DataChargeType type)
	{
		// Add in the overhead for TCP
		incomingBytes = TCPSocket.AddTCPOverheadIncoming(incomingBytes);
		outgoingBytes = TCPSocket.AddTCPOverheadOutgoing(outgoingBytes);

		int totalBytes = incomingBytes + outgoingBytes;

		return ChargeDataCost(minUnits, totalBytes, type);
	}

	/**
	 * All immediate, non-MT charges end here, so the cost and the deduction always match.
	 */
	protected float ChargeDataCost(float minUnits, long byteCount, DataChargeType dataType)
	{
		float totalCost = GetDataCost(minUnits, byteCount, dataType);

		DecreaseCredit(totalCost);

		return totalCost;
	}

	protected float ChargeMTDataCost(float minUnits, long byteCount, DataChargeType dataType)
	{
		final float totalCost = GetMTDataCost(minUnits, byteCount, dataType);
		DecreaseCredit(totalCost);
		return totalCost;
	}


	public float GetDataCostIncoming(float minUnits, int incomingBytes, DataChargeType dataType)
	{
		incomingBytes = TCPSocket.AddTCPOverheadIncoming(incomingBytes);
		return GetDataCost(minUnits, incomingBytes, dataType);
	}

	public float GetDataCostOutgoing(float minUnits, int outgoingBytes, DataChargeType dataType)
	{
		outgoingBytes = TCPSocket.AddTCPOverheadOutgoing(outgoingBytes);
		return GetDataCost(minUnits, outgoingBytes, dataType);
	}

	/**
	 * Cost is bytes times dataCoef over one mebibyte, raised to minUnits when lower. With dataCoef
	 * 0.5, 2097152 bytes cost 1.0, while 1024 bytes cost about 0.0005 and are raised to a minUnits
	 * of 0.1. A minUnits of exactly zero makes the transfer free whatever its size. dataType does
	 * not change the result.
	 */
	protected float GetDataCost(float minUnits, long byteCount, DataChargeType dataType)
	{
		float totalCost = 0.0f;
		if(minUnits != FLOAT_ZERO)
		{
			totalCost = ((byteCount * dataCoef) / megaByte);
			if (totalCost < minUnits)
				totalCost = minUnits;
		}
		return totalCost;
	}

	/**
	 * Same formula as GetDataCost, but with the static dataCoefMT from the generic data, so a
	 * missing or unparsable MT rate makes everything cost the minimum.
	 */
	protected float GetMTDataCost(float minUnits, long byteCount, DataChargeType dataType)
	{
		float totalCost = 0.0f;
		if(minUnits != FLOAT_ZERO)
		{
			totalCost = ((byteCount * dataCoefMT) / megaByte);
			if (totalCost < minUnits)
				totalCost = minUnits;
		}
		return totalCost;
	}

	public float NewGetSendMessageCost(int mediaType, long byteCount)
	{
		float result = 0;
		// 0 = text, 1 = voicemail, 2 = SMS, anything else = data message
		if (mediaType == MessageType.TEXT)
		{
			result = GetSendTextMessageCost(byteCount);
		}
		else if (mediaType == MessageType.VOICEMAIL)
		{
			result = GetSendVoicemailCost(byteCount);
		}
		else if (mediaType == MessageType.SMS)
		{
			result = GetSendSMSCost(byteCount);
		}
		else
		{
			result = GetSendDataMessageCost(mediaType, byteCount);
		}
		return result;
	}

	public float GetTcpCost(long totalBytes)
	{
		return GetDataCost(tcpMinUnits, totalBytes, DataChargeType.TCP);
	}

	public float GetUdpCost(long totalBytes)
	{
		return GetDataCost(udpMinUnits, totalBytes, DataChargeType.UDP);
	}

	/**
	 * The value from ServerHub is passed as the minimum charge, while the per-megabyte rate stays
	 * dataCoef.
	 */
	protected float GetSendDataMessageCost(int mediaType, long byteCount)
	{
		float coef = ServerHub.GetSendDataMessageCoef(mediaType);
		return GetDataCost(coef, byteCount, DataChargeType.DATA);
	}

	/**
	 * smsMinUnits can be negative when SMS is unsupported. Because it is not zero, the size-based
	 * cost is then charged with no minimum floor.
	 */
	public float GetSendSMSCost(long byteCount)
	{
		return GetDataCost(smsMinUnits, byteCount, DataChargeType.DATA);
	}

	public float GetSendVoicemailCost(long byteCount)
	{
		return GetDataCost(vmailMinUnits, byteCount, DataChargeType.DATA);
	}

	public float GetSendTextMessageCost(long byteCount)
	{
		return GetDataCost(textMinUnits, byteCount, DataChargeType.DATA);
	}

	/**
	 * Calls are free only when all three standard Session coefficients are zero; the MT
	 * coefficients copied in the constructor are separate fields and play no part.
	 */
	public boolean CanPlaceCallWithNoCredit()
	{
		if(Session.lowCoef == 0 && Session.mediumCoef == 0 && Session.highCoef == 0)
			return true;

		return false;
	}

	/**
	 * All four message minimums (TCP, voicemail, text, SMS) must be zero, so a user without SMS
	 * support (-99) can never message without credit.
	 */
	public boolean CanMessageWithNoCredit()
	{
		if(tcpMinUnits == 0 && vmailMinUnits == 0 && textMinUnits == 0 && smsMinUnits == 0)
			return true;
		else
			return false;
	}

	/**
	 * Adds a fixed 28 bytes per packet, e.g. 100 bytes in 3 packets become 184.
	 */
	protected int AddUDPOverhead(int totalBytes, int packets)
	{
		 return totalBytes + ((20 + 8) * packets);
	}



	/**
	 * Wraps the 64-bit mask from the registration record. Bit n set means segment type n is
	 * allowed, e.g. a mask of 5 (binary 101) allows types 0 and 2 and denies type 1.
	 */
	protected class DataSegmentPermissions
	{
		//Bits set to 1 indicate allowed.
		//Bits set to 0 indicate disabled.
		private static final int DISALBED = 0;
		private final long permissions;
		private final int MAX_INDEX;

		public DataSegmentPermissions(long permissions)
		{
			this.permissions = permissions;
			this.MAX_INDEX = 64;
		}

		/**
		 * Indexes outside 0 to 63 are refused. The shift uses 1L because an int 1 would wrap every
		 * 32 bits and test the wrong bit for indexes 32 and above.
		 */
		public boolean HasPermission(int index)
		{
			return (index >=0 && index < MAX_INDEX
					&& (permissions & (1L << index)) != DISALBED);
		}
	}

	/**
	 * With no permissions object every type counts as allowed.
	 */
	public boolean HasDataSegmentPermission(int index)
	{
		if (segmentPermission == null)
		{
			return true;
		}
		return segmentPermission.HasPermission(index);
	}

	// Raises the stored minimum credit required for a download.
	protected void SetNewMinimumCreditRequiredToDownload(float creditAmount)
	{
		// Only raises the stored requirement: a smaller amount leaves the larger earlier value in
		// place until a reset.
		final float currentlyRequired = Preferences.getFloat(Preference.MinCreditRequiredForDownload);
		if (creditAmount > currentlyRequired)
		{
			Preferences.setFloat(Preference.MinCreditRequiredForDownload, creditAmount);
		}
	}

	protected float GetMinimumCreditRequiredToDownload()
	{
		return Preferences.getFloat(Preference.MinCreditRequiredForDownload);
	}

	/**
	 * Clears the requirement back to zero, but only for message types that ServerHub does not
	 * count as TCP-minimum types.
	 */
	public void ResetMinCreditRequiredForDownload(int messageType)
	{
		if (!ServerHub.IsTCPMinUnitsType(messageType))
		{
			Preferences.setFloat(Preference.MinCreditRequiredForDownload, FLOAT_ZERO);
		}
	}

	/**
	 * A balance exactly equal to the stored minimum counts as enough; with the requirement reset
	 * to zero, any balance of zero or more passes.
	 */
	public boolean HasEnoughCreditForPendingMessageDownloadCost()
	{
		final float minFloatCredit = GetMinimumCreditRequiredToDownload();
		final boolean isNotEnoughCredit = (creditBalance < minFloatCredit);
		return (isNotEnoughCredit) ? false : true;
	}

	/**
	 * Replaces all three MT rates at once, with the same class-wide effect as a version-3 parse.
	 */
	public static void SetMTMessageCoefs(float textCoef, float vmailCoef, float smsCoef)
	{
		textMinUnitsMT 	= textCoef;
		vmailMinUnitsMT 	= vmailCoef;
		dataCoefMT  	= smsCoef;
	}
}

package com.branotec.android.support;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.protocol.ResolvedAlias;

/**
 * Bundles together a variety of properties highly specific to a phone call
 * 
 */
public class CallDetails
{
	/**
	 * Static, so the value is shared by every CallDetails; it starts at -1.
	 */
	public static byte conversationId = -1;

	protected String phoneNumber;

	/** If the call is from a multiplexed caller or callee */
	public byte cidType;

	/** Call id of the call */
	public long cid;

	/** Session id of the call */
	public long sessionId;

	/** Udp IP specified for the call */
	public String udpIp;

	/** Udp Port specified for the call */
	public int udpPort;

	/** Quality value for the given call */
	public byte quality;

	public static final byte MultiplexedCaller = 0;

	public static final byte MultipexedCallee = 1;

	protected int advertMessageID;

	protected long advertID;

	/**
	 * Marker for the current call to be treated as an advertisement call page
	 * 
	 * @param advertMessageID message ID of the advertising page
	 * @param advertID Advertising ID if there is anything to log back against
	 */
	public void SetSponsoredCall(int advertMessageID, long advertID)
	{
		this.advertMessageID = advertMessageID;
		this.advertID = advertID;
	}

	/**
	 * Checks if the current call is sponsored or not
	 * 
	 * @return True if the call is being made to receiver of a sponsored call, otherwise false
	 */
	public boolean IsSponsoredCall()
	{
		// Only advertID decides this, so an advertMessageID without a positive advertID is not
		// sponsored.
		if (this.advertID > 0)
			return true;
		return false;
	}

	/** Clears the sponsored call marker */
	public void ResetSponsoredCall()
	{
		this.advertMessageID = 0;
		this.advertID = 0;
	}

	/**
	 * Return the message ID of the advertising call
	 * 
	 * @return Advertising message ID of the current call
	 */
	public long GetAdvertMessageID()
	{
		return this.advertMessageID;
	}

	/**
	 * Return the ID of the advertising
	 * 
	 * @return ID of the advertising
	 */
	public long GetAdvertID()
	{
		return this.advertID;
	}

	/**
	 * Set the phone number that the call applies to
	 * 
	 * @param phoneNumber The number to call
	 */
	public void SetPhoneNumber(long phoneNumber)
	{
		SetPhoneNumber(String.valueOf(phoneNumber));
	}

	/**
	 * Set the string representation of the phone number that the call applies to
	 * 
	 * @param phoneNumber The number to call
	 */
	public void SetPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);
	}

	/**
	 * Returns the phone number that the call applies to
	 * 
	 * @return The number to call
	 */
	public String GetPhoneNumber()
	{
		return this.phoneNumber;
	}

	/**
	 * Apply dialling rules to the phone number passed in, depending on whether the number is Mobile/GSM or whether it should be routed through an alias first
	 * 
	 * @param destination the string to apply the dialling rules to
	 * @return Returns the string that can be dialled depending on where the call is made from
	 */
	public String ApplyDiallingRules(String destination)
	{
		// Empty input is returned untouched; a null destination throws NullPointerException here.
		if (destination.equalsIgnoreCase(""))
			return destination;

		String number = Session.ReplaceInvalidDigits(destination);
		int countryCode = Preferences.getInt(Preference.CountryCode);
		int areaCode = Preferences.getInt(Preference.AreaCode);

		// With country code 0 the number only has its invalid digits replaced. Branches below are
		// tried in order and the first match wins.
		if (countryCode != 0)
		{
			if (number.startsWith("999"))
			{
				// "9991234" becomes "009991234".
				number = "00" + number;
			}

			else if (number.startsWith("+"))
			{
				number = number.replaceFirst("\\+", "00");
			}

			else if (number.startsWith("##"))
			{
				// "##" means resolve through the server alias lookup. If the status is not 200,
				// the number is returned without the "##" and without further rules.
				String terminalID = Preferences.getString(Preference.TerminalID);
				long billingID = Preferences.getLong(Preference.BillingID);

				number = number.replaceFirst("##", "");

				ResolvedAlias alias = Session.Server.ResolveAlias(terminalID, billingID, number);

				if (alias.GetStatus() == 200)
				{
					number = alias.GetNumber();

					// Alias numbers starting "99" have that replaced by "00", so "9944..." becomes
					// "0044...".
					if (number.startsWith("99") && number.length() > 2)
					{
						number = "00" + number.substring(2);
						return number;
					}
					else
						return number;

				}
			}

			else if (number.startsWith("#"))
			{
				number = number.replaceFirst("#", "");
			}

			else if (!number.startsWith("00"))
			{
				// Country 1 rules: "011..." becomes "00...", and "1..." becomes "001...". With
				// area code 212, "5551234" becomes "0012125551234".
				if (countryCode == 1)
				{
					if (number.startsWith("011"))
					{
						number = number.replaceFirst("011", "00");
					}
					else if (number.startsWith("1"))
					{
						number = "00" + number;
					}
					else if (number.length() < 10)
					{
						number = "001" + areaCode + number;
					}
					else
						number = "001" + number;
				}

				else if ((countryCode == 7 || countryCode == 375 || countryCode == 370) && number.startsWith("8"))
				{
					// Leading trunk "8" becomes the international prefix: with country 7,
					// "8495..." becomes "007495...".
					number = number.replaceFirst("8", "00" + countryCode);
				}

				else if (countryCode == 36 && number.startsWith("06"))
				{
					number = number.replaceFirst("06", "0036");
				}

				else if (number.startsWith("0"))
				{
					// Leading "0" is swapped for "00" plus the country code: with country 44,
					// "020..." becomes "004420...".
					number = number.replaceFirst("0", "00" + countryCode);
				}
				else
				{
					number = "00" + countryCode + number;
				}
			}
		}

		return number;

	}

	/**
	 * Makes sure that the phone number entered has the correct prefix for the platform
	 * 
	 * @param phoneNumber to be processed
	 * @return The phone number with the correct prefix
	 * @throws IllegalArgumentException when the phone number is null
	 */
	public String CompleteInboundPhoneNumber(String phoneNumber) throws IllegalArgumentException
	{
		if (phoneNumber == null)
			throw new IllegalArgumentException("Phone number cannot be null.");

		String number = Session.ReplaceInvalidDigits(phoneNumber);

		// A single "#" becomes "+", while a "##" prefix is left as it is.
		if (number.startsWith("#") && !number.startsWith("##"))
		{
			number = number.replaceFirst("#", "+");
		}

		// Numbers with none of these prefixes get "00", so "441234" becomes "00441234".
		if (!number.startsWith("0") && !number.startsWith("+") && !number.startsWith("00") && !number.startsWith("##"))
		{
			number = "00" + number;
		}

		return number;
	}
}

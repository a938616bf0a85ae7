/*
 * Tracks an advert attached to a message: its ids, duration, starting and current credit, the time
 * the balance was last updated, a banner file path and an expiry date kept as text. One
 * constructor restores every field as stored; the other creates a fresh advert whose credit starts
 * full and whose balance time is now. GetDisplayExpirationDate parses the stored expiry text and
 * passes it to Convert for local display.
 */
package com.branotec.android.messaging;

import com.branotec.android.support.Convert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MessageAdvert {
	protected long associatedMessageID;
	protected long advertID;
	protected int duration;
	protected int startingCredit;
	protected int currentCredit;
	protected long balanceUpdateTimestamp;
	protected String bannerFilePath;
	protected String expirationDate;
	
	public MessageAdvert(long associatedMessageID, long advertID, int duration, int startingCredit, int currentCredit, long balanceUpdateTimestamp, String bannerFilePath, String expirationDate) {
		this.associatedMessageID = associatedMessageID;
		this.advertID = advertID;
		this.duration = duration;
		this.startingCredit = startingCredit;
		this.currentCredit = currentCredit;
		this.balanceUpdateTimestamp = balanceUpdateTimestamp;
		this.bannerFilePath = bannerFilePath;
		this.expirationDate = expirationDate;
	}
	
	/**
	 * Current credit starts equal to starting credit, and the balance timestamp is the current
	 * time in epoch milliseconds.
	 */
	public MessageAdvert(long associatedMessageID, long advertID, int duration, int startingCredit, String bannerFilePath, String expirationDate) {
		this.associatedMessageID = associatedMessageID;
		this.advertID = advertID;
		this.duration = duration;
		this.startingCredit = startingCredit;
		this.currentCredit = startingCredit;
		this.balanceUpdateTimestamp = Calendar.getInstance().getTimeInMillis();
		this.bannerFilePath = bannerFilePath;
		this.expirationDate = expirationDate;
	}
	
	public void SetMessageId(long id) {
		this.associatedMessageID = id;
	}
	
	public long GetMessgaeId() {
		return this.associatedMessageID;
	}
	
	public void SetAdvertId(long id) {
		this.advertID = id;
	}
	
	public long GetAdvertId() {
		return this.advertID;
	}
	
	public int GetDuration() {
		return duration;
	}
	
	public int GetStartingCredit() {
		return startingCredit;
	}
	
	public int GetCurrentCredit() {
		return currentCredit;
	}
	
	public long GetBalanceUpdateTimestamp() {
		return balanceUpdateTimestamp;
	}
	
	public String GetBannerFilePath() {
		return bannerFilePath;
	}
	
	public String GetExpirationDate() {
		return expirationDate;
	}
	
	/**
	 * Parses expirationDate with the pattern "yyyy-MM-dd HH-mm-ss", which uses hyphens in the time
	 * as well; text that does not parse gives "Bad Date" instead of an exception.
	 */
	public String GetDisplayExpirationDate() {
		Calendar c = Calendar.getInstance();
		// A new SimpleDateFormat is built on each call because that class is not thread-safe;
		// parsing uses the device's default locale.
		SimpleDateFormat dbDate = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
		String tzDate = "Bad Date";
		
		try {
			c.setTime(dbDate.parse(this.expirationDate));
		} catch (ParseException e) {
			return tzDate;
		}
		
		// Only a successfully parsed time reaches this point, and it is formatted by
		// Convert.GetLocalDateTime.
		tzDate = Convert.GetLocalDateTime(c);
		
		return tzDate;
	}
}

/*
 * Holds one stored message: its number, direction, body, type, date, status, new flag and two
 * reference strings, all set once by the constructor and read back through getters. The
 * constructor rewrites the number through ServerHub.callDetails before storing it, so that object
 * must be ready before any message is built.
 */
package com.branotec.android.messaging;

import com.branotec.android.network.ServerHub;

public class DbMessage {
	public static String NoReply = "009991";
	
	protected String number;
	protected int direction;
	protected String message;
	protected byte type;
	protected String date;
	protected int status;
	protected boolean isNew;
	protected String reference;
	protected String reference2;

	public DbMessage(String number, int direction, String message, byte type, String date, int status, boolean isNew, String reference, String reference2) {
		// Direction 0 completes an inbound number and direction 1 applies dialling rules; any
		// other direction keeps the number exactly as passed.
		if (direction == 0) {
			number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
		} else if (direction == 1) {
			number = ServerHub.callDetails.ApplyDiallingRules(number);
		}
		this.number = number;
		this.direction = direction;
		this.message = message;
		this.type = type;
		this.date = date;
		this.status = status;
		this.isNew = isNew;
		this.reference = reference;
		this.reference2 = reference2;
	}
	
	public String GetNumber() {
		return number;
	}

	public int GetDirection() {
		return direction;
	}

	public String GetMessage() {
		return message;
	}

	public byte GetType() {
		return type;
	}

	public String GetDate() {
		return date;
	}

	public int GetStatus() {
		return status;
	}

	public boolean IsNew() {
		return isNew;
	}
	
	public String GetReference() {
		return reference;
	}

	public String GetReference2() {
		return reference2;
	}
	
	/**
	 * Returns the body unchanged here; subclasses can override it to give display text.
	 */
	public String GetFormattedMessage() {
		return message;
	}
}

/*
 * Models a group message on top of the stored-message fields and adds a static test that
 * recognises group numbers by prefix.
 */
package com.branotec.android.messaging;

public class GroupTextMessage extends DbMessage {
	public static String openBrace = "<";
	public static String closingBrace = ">";
	protected static String GroupNumber = "999";
	protected static String PlusGroupNumber = "+999";
	protected static String InternationGroupNumber = "00999";
	protected static String HashGroupNumber = "#999";
	
	protected String groupId;

	public GroupTextMessage(String number, int direction, String message, byte type, String date, int status, boolean isNew, String reference, String reference2) {
		super(number, direction, message, type, date, status, isNew, reference, reference2);
	}
	
	/**
	 * The group id is stored as the number with direction 0, so it goes through inbound
	 * completion, and the sender extension becomes reference2 as decimal text, e.g. 1234 becomes
	 * "1234".
	 */
	public GroupTextMessage(String groupId, long senderUserext, String message, byte type, String date, int status, boolean isNew, String reference) {
		super(groupId, 0, message, type, date, status, isNew, reference, "" + senderUserext);
	}
	
	@Override
	public String GetFormattedMessage() {
		return message;
	}
	
	/**
	 * Only the "999" and "00999" prefixes are tested, so "999123" and "00999123" give true.
	 */
	public static boolean IsGroupMessage(String number) {
		if(number.startsWith(GroupNumber) || number.startsWith(InternationGroupNumber)) {
			return true;
		}
		
		return false;
	}
}

/*
 * Builds a little-endian registration request: a session header with instruction 0, a phone count
 * fixed at one, the extension, an optional push-voicemail type byte and two GPS bytes.
 */
package com.branotec.android.protocol;

import com.branotec.android.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestClientRegister {
	public byte[] data = null;
	private static final byte registerDMWithType = 0x1F;

	public RequestClientRegister(byte[] sessionId, long userExt, String terminalId, long billingId, boolean registerPushVoicemail, byte gpslat, byte gpslong) {
		Session.logMessage("WARNING!!", "SENDING REGISTRATION REQUEST");
		// 40 header bytes plus 2 for the count, 8 for the extension and 2 GPS bytes give 52; the
		// voicemail flag adds one type byte, giving 53.
		if (registerPushVoicemail)
			this.data = new byte[53];
		else
			this.data = new byte[52];
	
		ByteBuffer buffer = ByteBuffer.wrap(this.data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		SessionHeader sessionHeader = new SessionHeader(sessionId, 0, userExt,  terminalId, billingId);
		buffer.put(sessionHeader.data);
		
		short numPhones = 1;
		buffer.putShort(numPhones);
		
		buffer.putLong(userExt);
		
		if (registerPushVoicemail) {
			// This byte comes before the GPS bytes, so they move one offset later when it is
			// written.
			buffer.put(RequestClientRegister.registerDMWithType);
		}
		
		buffer.put(gpslat);
		buffer.put(gpslong);
	}
}

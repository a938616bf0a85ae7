package com.branotec.android.voicemail;

/**
 * Whether a voicemail was received (inbox folder) or recorded here to be sent (outbox folder).
 */
public enum VoicemailType
{
	INBOUND,
	OUTBOUND
}

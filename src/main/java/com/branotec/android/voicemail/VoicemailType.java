package com.branotec.android.voicemail;

/**
 * A voicemail recorded here to be sent (outbox folder).
 */
public enum VoicemailType
{
	OUTBOUND
}

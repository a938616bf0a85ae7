/*
 * Names the keys used with Preferences; CallManager reads and writes server IP, tracking switches
 * and the latest location fix through them.
 */
package com.branotec.android;

public enum Preference  {
	FirstRun,
	ServerIP,
	TerminalID,
	BillingID,
	UserPIN,
	UserExt,
	TerminalPin1,
	TerminalPin2,
	TerminalPin3,
	GPSLatitude,
	GPSLongitude,
	/**
	 * Holds CallManager's provider code 0 to 4, or -1 for other providers.
	 */
	GPSProvider,
	GPSAccuracy,
	GPSBearing,
	GPSSpeed,
	GPSAltitude,
	CallQuality,
	
	AutoRegister,
	RegistrationSound,
	RealTimeVoicemail,
	AutoDownloadVoicemails,
	AutoUploadVoicemails,
	AutoSync,
	
	EchoCancel,
	DtxSkip,
	AcceptEULA,
	AlreadyConfigured,
	ForceUnmutedMic,
	AudioProfile,
	
	CountryCode,
	AreaCode,
	EchoTailLength,
	EchoDelayBufferSize,
	HideKeyboardOnSendMessage,
	UseNewMessagingType,
	ContactUserext,
	BasePort,
	SendSyncPacket,
	SendSyncPacketSet,
	UsesGlobalPhoneCredit,
	MaxUploadMessageBytes,
	
	EnableTracking,
	TrackingAllowed,
	/**
	 * CallManager reads this as a minimum distance in metres.
	 */
	TrackingUpdateInterval,
	
	CallQuality1,
	CallQuality2,
	CallQuality3,
	
	VirtualSIMPrefixes,
	NumberTransformationsList,
	
	MinCreditRequiredForDownload
	
}

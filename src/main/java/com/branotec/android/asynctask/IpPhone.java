/*
 * Runs one voice call over UDP. A dialled call first asks the server to route it and plays a
 * ringback tone, while an answered call gets its socket at construction. The main loop in
 * doInBackground then reads a 320-byte mic frame on each pass and hands it, with the head packet
 * of an 18-slot received-packet ring, to a single Speex JNI call. Every fifth frame it sends a
 * packet, and it writes one decoded frame to the AudioTrack. Incoming packets are sorted by length
 * into silence, meta commands or audio, a timer charges units or counts data, and teardown ends in
 * KillPhone before onPostExecute saves the call record.
 */
package com.branotec.android.asynctask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.layout.KeypadActivity;
import com.branotec.android.network.ClientRoutingSecReply;
import com.branotec.android.network.ServerHub;
import com.branotec.android.network.UDP;
import com.branotec.android.protocol.MetaCommand;
import com.branotec.android.support.CallDetails;
import com.branotec.android.support.CallType;
import com.branotec.android.support.ChargeType;
import com.branotec.android.support.Convert;
import com.branotec.android.support.PhoneModel;
import com.branotec.android.support.RecentCall;
import com.branotec.android.support.Speex;
import com.branotec.android.support.WatchDog;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

// TODO: Consider using local recording and playback queue to push and pull from general queue - would allow servers to change complexity
// TODO: needs reviewing now audio source has been added to preferences
// TODO: Investigate THREAD_PRIORITY_URGENT_AUDIO (Android API level 14+) - only listed as reference, no mention in documentation

public class IpPhone extends AbstractWeakReferenceAsyncTask<Void, String, Integer>
{
	private static String logTag = IpPhone.class.getName();

	// Status Flags
	public static final int Status_Call_Setup = 0;
	/**
	 * status moves from Setup (InitIpPhone) to Wait_For_Answer (CreateCall, dialled calls only),
	 * then to Call_Started just before the main loop, and to Call_Finished in the finally block of
	 * doInBackground.
	 */
	public static final int Status_Wait_For_Answer = 1;
	public static final int Status_Call_Started = 2;
	public static final int Status_Call_Finished = 3;

	// Audio Configuration
	protected static final int SampleRate = 8000; // hz must be 16000 or 8000
	protected static final int Format = AudioFormat.CHANNEL_IN_MONO;
	protected static final int Encoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * One frame is 320 bytes of 16-bit mono, i.e. 160 samples or 20 ms at 8000 Hz, so a five-frame
	 * packet carries 100 ms of audio and PacketSize is 1600 bytes.
	 */
	protected static final int FramesInPacket = 5;
	protected static final int FrameSize = 320; // smallest buffer size required by speex
	protected static final int PacketSize = FramesInPacket * FrameSize;
	/**
	 * Lower bound for the AudioRecord buffer (seven frames); InitMic uses the larger of this and
	 * the platform minimum.
	 */
	protected static final int DefaultRecordingBufferSize = 2240;
	/**
	 * Static and set in InitIpPhone; SendPacket reads its microphone-mute state for every outgoing
	 * packet, and KillPhone returns it to MODE_NORMAL.
	 */
	protected static AudioManager audioManager;

	protected static final int UnitDisplayDecimalPlaces = 2; // used for file usage logs and receipting
	protected static final int UnitCountingDecimalPlaces = 3; // used for real time call display

	/**
	 * Instruction strings go through publishProgress as values[0] and are dispatched in
	 * onProgressUpdate; ProcessMeta and ShowMessage also carry a second element, and Resumed! is
	 * sometimes posted with one.
	 */
	protected static final String InstructionProcessMetaPacket = "ProcessMeta";
	protected static final String InstructionUpdateQuality = "UpdateQuality";
	protected static final String InstructionUpdateChargeRate = "UpdateChargeRate";
	protected static final String InstructionUpdateUnitCounter = "UpdateUnits";
	protected static final String InstructionUpdateDataCounter = "UpdateData";
	protected static final String InstructionHoldCall = "HoldCall";
	protected static final String InstructionResumeCall = "Resumed!";
	protected static final String InstructionShowMessage = "ShowMessage";
	protected static final String InstructionStartTimer = "StartTimer";

	/**
	 * Length of the all-zero sendEncodedSilence packet used for DTX, mute and remote hold; the
	 * receiving side of CheckSocket treats any packet shorter than 9 bytes as silence.
	 */
	protected static final int encodedSilenceLength = 4;

	/**
	 * Slot count of the PlaybackQueue ring and the value the minimum-fill trackers are reset to
	 * after each AdjustPlayback.
	 */
	protected static final int queueLength = 18;

	/**
	 * Margins AdjustPlayback keeps in the playback buffer; any minimum fill above one packet or
	 * two frames over an analysis period is skipped to cut latency.
	 */
	static final int maxMinPackets = 1;
	static final int maxMinFrames = 2;

	// UI and Display Values
	protected long intervalCallTime;
	protected float newVoipUnitsConsumed; // used to calculate the next round of units to consume
	protected String callDate;
	protected float startingCreditBalance; // balance from User at time of call
	protected float runningBalance; // keeps track of every unit increment deducted from total balance - not used in final deduction
	/**
	 * Cumulative units charged this call, truncated to five decimals after every
	 * UpdateUnitsConsumed and rounded up to two places for the saved call record.
	 */
	protected float voipUnitsConsumed = 0;
	protected ChargeType chargeType;

	protected int status;

	protected AudioTrack track = null;
	protected MediaPlayer calling = null; // made by PlayCallTone
	protected static SoundPool sounds;
	protected static int lineCallTone;
	protected static int lineCallToneStream;
	protected static int standByTone;
	protected static int standByToneStream;
	/**
	 * Drives UpdateUI from its own thread; doInBackground schedules it and onPostExecute cancels
	 * it.
	 */
	protected Timer timerUpdateUI = new Timer();
	/**
	 * elapsedRealtime when audio starts; it stays 0 if the call never got that far, so
	 * onPostExecute then records a duration of 0, and it is reset to 0 afterwards.
	 */
	public long startTime = 0;
	protected long minCallTimeMillis;
	protected long lastUIUpdate = 0;
	protected static int soundPriority = 1;
	public static boolean isDataCount = false;
	/**
	 * Both values are seconds from the user's account; the timer schedule multiplies them by 1000
	 * and UpdateUnitsConsumed divides them by 60.
	 */
	protected static int minCallTime = 1;
	protected static int timerUpdateUIInterval = 1;

	/**
	 * Static and shared by every instance; 0 selects the low coefficient, 1 medium and any other
	 * value high. It is changed by SetQuality and by quality meta packets.
	 */
	public static int quality;

	protected int runningCountTotal = 0;
	protected int totalCountSent = 0;
	protected int totalCountReceived = 0;
	/**
	 * Byte totals include udpOverhead per packet, so a 160-byte payload adds 188.
	 */
	protected int totalDataSent = 0; // in bytes
	protected int totalDataReceived = 0; // in bytes
	/**
	 * The 20-byte IPv4 header plus the 8-byte UDP header, added to every counted packet.
	 */
	protected final int udpOverhead = 28;

	/**
	 * While the call is held, the main loop sends a keep-alive at most once per this many
	 * milliseconds.
	 */
	protected static long sendStandbyPacketInterval = 5000;

	protected static long previousStandbyPacketSent = System.currentTimeMillis();

	/**
	 * isCallHeld is the local hold (set when the phone rings, mic released) and putOnHold is the
	 * remote hold (StandBy meta or PutOnHold); while either is set the main loop skips all audio
	 * work.
	 */
	protected boolean isCallHeld = false;
	protected boolean putOnHold = false;
	public boolean lineCall = false;
	/**
	 * Ends the main loop; it is set by EndCall, the out-of-credit methods, Stop and OutOfCredit
	 * meta packets, the watchdog timeout and any exception.
	 */
	protected boolean stopped = false;
	/**
	 * Kept so KillPhone can join it before closing the socket.
	 */
	protected Thread endCallThread = null;
	protected boolean allowTransmutation = true;
	protected boolean isEchoCancel = false;

	protected UDP socket = null;

	public static AudioRecord recorder = null;

	/**
	 * These buffers are static, so every IpPhone instance shares them; InitIpPhone zeroes the
	 * silence arrays for each call.
	 */
	protected static byte[] recordingBuffer = new byte[FrameSize];
	protected static byte[] encodedBuffer = new byte[229]; // maximum packet size from speex
	protected static byte[] decodedBuffer = new byte[PacketSize]; // maximum decoded playback stream from speex
	protected static byte[] echoCancelledBuffer = new byte[FrameSize];

	protected Speex speex = new Speex();

	protected static byte[] silenceFrame = new byte[FrameSize];
	protected static byte[] sendEncodedSilence = new byte[encodedSilenceLength]; // TODO: investigate if this is working as expected
	protected static byte[] encodedSilencePacket = new byte[80];

	protected static int standBys = 0;
	/**
	 * Until the first packet arrives, the main loop does not call CheckPlaybackBuffer, so nothing
	 * is written to the track.
	 */
	private static boolean firstPacketReceived = false;
	private static int recordingBufferSize = -1;
	private static int trackBufferSize = -1;

	DatagramPacket packet;
	/**
	 * Updated on each pass with an empty playback ring and stopped when a packet arrives or audio
	 * plays; after 15 seconds without audio, CheckPlaybackBuffer ends the call.
	 */
	protected WatchDog watchDog = new WatchDog(15 * 1000);

	protected CallType callType;

	/**
	 * Wall-clock milliseconds captured once per loop pass; the coefficient sampling and
	 * AdjustPlayback compare against it, so both use System.currentTimeMillis.
	 */
	private static long currentTicks;

	/**
	 * bufferedPacketCount is the number of packets in the ring, and bufferedFrameCount the number
	 * of frames still to decode (five per packet, minus frames already taken from the head).
	 */
	private static int bufferedPacketCount;
	private static int bufferedFrameCount;

	protected double coefsTaken = 0;
	protected double aggregatedCoefs = 0;

	/**
	 * Maps phone-state broadcasts to hold and resume: ringing holds the call and idle resumes it.
	 * InitIpPhone registers it and KillPhone unregisters it.
	 */
	private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			// Broadcasts without a state extra are ignored.
			if (intent.hasExtra("state")){
				String state = intent.getExtras().getString("state");
				Session.logMessage(logTag,"Call State was: " + state);
				if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)){
					HoldCall();
				}
				else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)){
					ResumeCall();
				}
			}
		}
	};

	/**
	 * Called about once a second from the main loop; each sample adds the dialled-call coefficient
	 * for the current quality.
	 */
	protected void AggregateCoefs(){
		coefsTaken++;
		aggregatedCoefs += GetCoefValue();
	}

	/**
	 * Mean coefficient over all samples, e.g. three samples at 1.0 and two at 2.0 give 7/5 = 1.4;
	 * with no samples it is 0/0, which is NaN for doubles.
	 */
	public double GetAverageCoef(){
		double average = aggregatedCoefs / coefsTaken;
		return average;
	}

	/**
	 * Builds a SoundPool of at most five streams on the music stream and loads the warning tone
	 * and the standby tone; StopCallTone releases it and the hold instruction reloads it when it
	 * is null.
	 */
	private void LoadSounds(){
		sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		lineCallTone = sounds.load(Session.getContext(), R.raw.signal_warning, soundPriority);
		standByTone = sounds.load(Session.getContext(), R.raw.voice_quality, soundPriority);

		sounds.setVolume(lineCallTone, 1, 1);
	}

	/**
	 * Answered call: createCall stays false, so doInBackground skips routing and uses the socket
	 * opened here to the given address.
	 */
	public IpPhone(Activity activity, String ip, int port, byte callerQuality){
		super(activity);

		callType = CallType.ANSWERED;
		quality = callerQuality;

		InitIpPhone();

		serverIP = ip;
		serverPort = port;

		socket = new UDP(serverIP, serverPort, 10, true);
	}

	/**
	 * Dialled call: quality comes from preferences, and the socket is created in doInBackground
	 * only after CreateCall has succeeded.
	 */
	public IpPhone(Activity activity, boolean allowTransmutation){
		super(activity);

		createCall = true;
		callType = CallType.DIALLED;
		quality = Preferences.getInt(Preference.CallQuality);

		this.allowTransmutation = allowTransmutation;

		CallManager.UpdateLastActive();

		InitIpPhone();
	}

	/**
	 * Decides whether the UI shows data instead of units: a prepaid dialled call gives false; a
	 * prepaid answered call gives false only when MT call charging applies; every non-prepaid call
	 * gives true.
	 */
	public static boolean IsCountingData(boolean createCall){
		if (ServerHub.userInfo.isPrepaid){
			if (!createCall){
				if (ServerHub.userInfo.UsesMTCallCharging()){
					return false;
				}
			}
			else{
				return false;
			}
		}

		return true;
	}

	@SuppressLint("InlinedApi")
	protected void InitIpPhone(){
		status = Status_Call_Setup;

		isEchoCancel = Preferences.getBoolean(Preference.EchoCancel);

		startingCreditBalance = ServerHub.userInfo.GetCreditBalance();

		callDate = Convert.GetGMTString(Calendar.getInstance());

		audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (PhoneModel.ChangeVoIPProfile()){
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}
		else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		}

		// If registration fails, the error is logged and the call goes ahead without automatic
		// hold on an incoming phone call.
		try{
			Session.getContext().registerReceiver(incomingCallReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
		catch (Exception ex){
			Session.logMessage(logTag, "Unable to register IncomingCallReceiver", ex);
		}

		LoadSounds();

		isDataCount = IsCountingData(createCall);

		bufferedPacketCount = 0;

		RecordingBufferPackets = 1;
		PlaybackBufferPackets = 1;
		PlaybackBufferFrames = 1;

		// The silence arrays are static, so they are zeroed again for each call.
		for (int i = 0; i < sendEncodedSilence.length; i++){
			sendEncodedSilence[i] = (byte) 0;
		}

		for (int i = 0; i < encodedSilencePacket.length; i++){
			encodedSilencePacket[i] = (byte) 0;
		}

		for (int i = 0; i < silenceFrame.length; i++){
			silenceFrame[i] = (byte) 0;
		}

		minCallTime = ServerHub.userInfo.GetCallMinTime();
		timerUpdateUIInterval = ServerHub.userInfo.GetCallIncrementalTime();
	}

	protected static int PlaybackBufferFrames;
	protected static int PlaybackBufferPackets;
	protected static int RecordingBufferPackets;

	/**
	 * The track buffer is at least one frame. On failure the track is left created but not playing
	 * and false is returned; doInBackground does not check this result.
	 */
	public boolean InitPlayer(){
		boolean result = false;

		int minTrackBufferSize = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO, Encoding);
		trackBufferSize = Math.max(FrameSize, minTrackBufferSize);

		track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				trackBufferSize, AudioTrack.MODE_STREAM);

		int state = track.getState();

		if (state != AudioTrack.STATE_INITIALIZED){
			Session.logMessage(logTag, "AudioTrack initialization failed with error: " + state);
		}
		else{
			track.play();
			result = true;
		}

		return result;
	}

	@SuppressLint("InlinedApi")
	public static boolean InitMic(){

		boolean result = false;
		int minRecordingBufferSize = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, Encoding);
		recordingBufferSize = Math.max(DefaultRecordingBufferSize, minRecordingBufferSize);

		// The Galaxy Y model check overrides the computed buffer size.
		if (PhoneModel.isGalaxyY()){
			recordingBufferSize = 16384;
		}

		int audioSource = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}

		int maxAudioSource = 7;

		for (int i = audioSource; i <= maxAudioSource; i++){
			recorder = new AudioRecord(i, SampleRate, AudioFormat.CHANNEL_IN_MONO, Encoding, recordingBufferSize);

			int recorderState = recorder.getState();

			if (recorderState != AudioRecord.STATE_INITIALIZED){
				Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + i);
				recorder.release();
			}
			else{
				recorder.startRecording();
				result = true;
				break;
			}
		}

		return result;
	}

	@SuppressLint("InlinedApi")
	public static void ResetAudioSource(){

		if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
			recorder.stop();
		}

		recorder.release();

		int audioSource = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}

		int maxAudioSource = 7;

		for (int i = audioSource; i <= maxAudioSource; i++){
			recorder = new AudioRecord(i, SampleRate, AudioFormat.CHANNEL_IN_MONO, Encoding, recordingBufferSize);

			int recorderState = recorder.getState();

			if (recorderState != AudioRecord.STATE_INITIALIZED){
				Session.logMessage(logTag, "AudioRecord init failed with error: " + recorder.getState() + " for source: " + i);
				recorder.release();
			}
			else{
				recorder.startRecording();
				break;
			}
		}
	}

	/**
	 * False only when the number starts with a single '#': "#123" is false, while "##123",
	 * "0044123", "+44123" and "123" are all true.
	 */
	protected boolean IsLineCall(String number){
		return (number.startsWith("##") || number.startsWith("00") || number.startsWith("+") || !number.startsWith("#")) ? true : false;
	}

	protected String serverIP;
	protected int serverPort;
	protected boolean createCall = false;

	/**
	 * Blocks for 2 seconds after the warning tone in two cases: a prepaid user who cannot call
	 * without credit, or a non-prepaid line call with transmutation disallowed. It then loops the
	 * calling resource on the voice-call stream until StopCallTone.
	 */
	protected void PlayCallTone(boolean lineCall, boolean allowTransmutation){
		try{

			if (ServerHub.userInfo.isPrepaid){
				if (!ServerHub.userInfo.CanPlaceCallWithNoCredit()){
					PlayLineCallTone();

					try{
						// The timed wait serves as a 2-second pause so the warning tone plays
						// before the ringback starts.
						synchronized (this){
							this.wait(2000);
						}
					}
					catch (InterruptedException ex){
						Session.logMessage(logTag, "Error during wait()", ex);
					}
				}
			}

			if (!ServerHub.userInfo.isPrepaid){
				if (lineCall && !allowTransmutation){
					PlayLineCallTone();

					try{
						synchronized (this){
							this.wait(2000);
						}
					}
					catch (InterruptedException ex){
						Session.logMessage(logTag, "Error during wait()", ex);
					}
				}
			}

			Uri alert = Uri.parse("android.resource://" + Session.PackageName + "/raw/calling");

			calling = new MediaPlayer();
			calling.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			calling.setDataSource(Session.getContext(), alert);
			calling.prepare();
			calling.setLooping(true);
			calling.start();
		}
		catch (IllegalArgumentException ex){
			Session.logMessage(logTag, "PlayRingtone Exception", ex);
		}
		catch (SecurityException ex){
			Session.logMessage(logTag, "PlayRingtone Exception", ex);
		}
		catch (IllegalStateException ex){
			Session.logMessage(logTag, "PlayRingtone Exception", ex);
		}
		catch (IOException ex){
			Session.logMessage(logTag, "PlayRingtone Exception", ex);
		}
	}

	/**
	 * Can be called repeatedly, because each part is nulled after release; it is called from
	 * doInBackground, EndCall, both out-of-credit methods, KillPhone and onPostExecute.
	 */
	protected void StopCallTone(){
		try{
			if (sounds != null){
				sounds.stop(lineCallToneStream);
				sounds.stop(standByToneStream);
				sounds.unload(lineCallTone);
				sounds.unload(standByTone);
				sounds.release();
				sounds = null;
			}

			if (calling != null){
				if (calling.isPlaying()){
					calling.stop();
				}
				calling.release();
				calling = null;
			}
		}
		catch (IllegalStateException ex){
			Session.logMessage(logTag, "StopTone", ex);
		}
	}

	@Override
	protected Integer doInBackground(Void... params){

		try{

			// TODO: add option for med or high priority
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			if (createCall){
				// Both numbers are completed the same way before comparison, so dialling one's own
				// extension in either form yields "Busy".
				String phoneNumber = ServerHub.callDetails.CompleteInboundPhoneNumber(Session.GetLastNumberDialled());
				String userExtension = ServerHub.callDetails.CompleteInboundPhoneNumber(String.valueOf(ServerHub.userInfo.GetUserExt()));

				if (phoneNumber.equalsIgnoreCase(userExtension)){
					CallActivity.SetErrorMessage("Busy");
					return -1;
				}

				if (!CreateCall(allowTransmutation)){
					StopCallTone();
					return -2;
				}

				StopCallTone();

				// The media socket uses the address and port stored by routing, so it can only be
				// opened after CreateCall succeeds.
				socket = new UDP(ServerHub.callDetails.udpIp, ServerHub.callDetails.udpPort, 10, true);
			}

			// The main loop's condition reads this flag, so it must be set first; EndCall clears
			// it to end the loop.
			Session.SetCallInProgress(true);
			InitPlayer();
			InitMic();

			// The first byte tags the stream with the conversation id. The second byte is 1 when
			// answering and 0 when placing the call.
			if (CallDetails.conversationId != -1){
				byte[] multiplexed = new byte[2];
				multiplexed[0] = CallDetails.conversationId;

				if (!createCall){
					multiplexed[1] = (byte) 1; //answering a call
				}

				socket.SendPacket(multiplexed, multiplexed.length);
			}

			// Only the recorder state is checked here; a failed AudioTrack is not.
			int audioRecorderState = recorder.getState();

			if (audioRecorderState != AudioRecord.STATE_INITIALIZED){
				publishProgress(CallActivity.Error_Audio_Error); // TODO: check return values
				return -3;
			}

			startTime = SystemClock.elapsedRealtime();
			publishProgress(InstructionStartTimer);
			UpdateUI();

			lastUIUpdate = SystemClock.elapsedRealtime() - startTime;

			// In data mode the UI updates every second from time 0. In unit mode the UpdateUI call
			// above has already charged the minimum time, and the timer then charges an increment
			// first at minCallTime and then every increment: with a 60 s minimum and 30 s
			// increment, charges fall at 0, 60, 90, 120 s.
			if (isDataCount){
				timerUpdateUI.scheduleAtFixedRate(new TimerTask(){
					@Override
					public void run(){
						UpdateUI();
					}
				}, 0, 1 * 1000);
			}
			else{
				timerUpdateUI.scheduleAtFixedRate(new TimerTask(){
					@Override
					public void run(){
						UpdateUI();
					}
				}, minCallTime * 1000, timerUpdateUIInterval * 1000);
			}

			int tailLength = Preferences.getInt(Preference.EchoTailLength);
			int delay = Preferences.getInt(Preference.EchoDelayBufferSize);

			// Echo tail and delay come from preferences and are handed to the codec together with
			// the starting quality.
			speex.Start(quality, tailLength, delay);

			publishProgress(InstructionUpdateQuality);
			publishProgress(InstructionUpdateChargeRate);

			status = Status_Call_Started;

			// ABR
			long lastTick = 0;
			long timeToCheck = 1 * 1000;

			while (!stopped && Session.IsCallInProgress()){
				currentTicks = System.currentTimeMillis();

				// Active path, in a fixed order: drain the socket, read one mic frame, encode and
				// decode in one JNI call, send when a packet is complete, then play. The continue
				// skips the hold path and its 500 ms wait.
				if (!isCallHeld && !putOnHold){

					CheckSocket();

					CheckRecordingBuffer();
					JNI();
					SendPacket();

					if (firstPacketReceived){
						CheckPlaybackBuffer();
					}

					// Samples the charge coefficient at most once per second for GetAverageCoef.
					if (currentTicks >= (lastTick + timeToCheck)){
						AggregateCoefs();
						lastTick = currentTicks;
					}

					continue;
				}

				// Hold path: on a local hold a StandBy meta packet is sent, and on a remote hold a
				// 4-byte silence packet. Each pass then waits 500 ms, so the loop only polls about
				// twice a second.
				if (currentTicks >= previousStandbyPacketSent + sendStandbyPacketInterval){

					if (isCallHeld){
						SendStandBy();
					}
					else if (putOnHold){
						Session.logMessage(logTag, "Sending Call on hold packet");
						socket.SendPacket(sendEncodedSilence, encodedSilenceLength); // TODO: Use byte[1]
						CountSent(encodedSilenceLength);
						// Draining the socket here lets an incoming audio packet end a remote
						// hold, because CheckSocket calls ResumeCall when putOnHold is set.
						CheckSocket();
					}

					previousStandbyPacketSent = System.currentTimeMillis();
				}

				synchronized (this){
					this.wait(1 * 500); // TODO: review duration of wait - faster UI response means less wait
				}
			}

			track.write(silenceFrame, 0, silenceFrame.length); // used to clean out the track
		}
		catch (Exception ex){
			// Any exception ends the call; the method still returns 0 after the finally block.
			stopped = true;
			Session.logMessage(logTag, "IpPhone Main", ex);
		}
		finally{
			Session.SetCallInProgress(false);
			status = Status_Call_Finished;
			stopped = true;
			KillPhone();
			// Runs after KillPhone on every exit path, including the early returns.
			ServerHub.callDetails.ResetSponsoredCall();
		}

		return 0;
	}

	/**
	 * Drains every waiting packet on each loop pass. A packet shorter than 9 bytes marks peer
	 * silence, a packet exactly encodedBuffer.length (229) long is a meta command in its first
	 * byte, and anything else is audio queued into the ring.
	 */
	protected void CheckSocket(){

		do{
			packet = socket.RecievePacket(encodedBuffer.length); // TODO: length is overkill

			if (packet == null){

				if (bufferedPacketCount == 0){
					// Noted only when the ring is empty, so JNI and CheckPlaybackBuffer can treat
					// the next silence marker as a gap rather than skipped audio.
					playbackBufferWasEmpty = true;
				}

				return; // break out early
			}

			firstPacketReceived = true;

			// Any packet, even silence or meta, counts as life and stops the watchdog.
			if (watchDog.IsStarted()){
				watchDog.Stop();
			}

			int packetSize = packet.getLength();

			CountReceived(packetSize);

			// TODO: Do something useful with this
			if (packetSize < 9){ // Silencepacket
				receivedDTX = true;
			}
			else if (packetSize == encodedBuffer.length){ // TODO: IS THIS GOING TO WORK?
				ProcessMetaPacket(packet.getData()[0]);
			}
			else{
				// The queue is full when the slot after tail is head (17 packets buffered, wherever
				// head is). The incoming audio packet is then dropped rather than written over
				// unplayed data.
				if ((tail + 1) % queueLength == head){
					return;
				}

				// Audio from the peer ends a remote hold before the packet is queued.
				if (putOnHold){
					ResumeCall();
				}

				PlaybackQueue[tail] = packet.getData();
				PushPacket();
			}

		}
		while (packet != null);

	}

	/**
	 * Reads one 320-byte frame into the shared buffer; when the mic has been released during a
	 * hold, the previous frame stays in the buffer.
	 */
	public void CheckRecordingBuffer(){
		if (recorder != null){
			recorder.read(recordingBuffer, 0, FrameSize);
		}
	}

	/**
	 * One codec call per loop pass encodes the current mic frame and, when audio is queued and the
	 * buffer is not in the empty-then-silence state, decodes the next frame of the head packet
	 * into decodedBuffer. Otherwise it passes null with the final flag true. The frame counters
	 * tell the codec where to read and write, and CheckPlaybackBuffer and SendPacket act on them.
	 */
	public void JNI(){
		if ((bufferedPacketCount != 0) && (!playbackBufferWasEmpty || !receivedDTX)){

			encodedBytes = speex.appJNI(recordingBuffer, PlaybackQueue[head], encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameCount,
					echoCancelledBuffer, isEchoCancel, false);

			decodedFrameCount++;

			bufferedFrameCount--;
			// Tracks the lowest frame count seen since the last AdjustPlayback.
			if (bufferedFrameCount < minFramesInPlaybackBuffer){
				minFramesInPlaybackBuffer = bufferedFrameCount;
			}
		}
		else{
			encodedBytes = speex.appJNI(recordingBuffer, null, encodedBuffer, decodedBuffer, encodedFrameCount, decodedFrameCount, echoCancelledBuffer,
					isEchoCancel, true);
		}

		encodedFrameCount++;
	}

	/**
	 * Writes exactly one frame per call. An empty ring writes silence and feeds the watchdog; an
	 * empty ring followed by a silence marker writes one silence frame and clears both flags.
	 * Otherwise it writes the frame just decoded.
	 */
	public void CheckPlaybackBuffer(){

		if (bufferedPacketCount == 0){
			track.write(silenceFrame, 0, FrameSize);

			watchDog.Update();

			if (watchDog.IsTimedOut()){
				stopped = true;
				publishProgress(CallActivity.Text_Call_Ended);
			}
		}
		else if ((playbackBufferWasEmpty && receivedDTX)){
			track.write(silenceFrame, 0, FrameSize);

			playbackBufferWasEmpty = false;
			receivedDTX = false;
		}
		else{
			if (watchDog.IsStarted()){
				watchDog.Stop();
			}

			// The frame just decoded sits one frame behind the counter; after the third decode,
			// decodedFrameCount is 3 and the write starts at byte 640.
			track.write(decodedBuffer, (decodedFrameCount * FrameSize) - FrameSize, FrameSize);

			// After the fifth frame the head packet is used up, so it is popped and decoding
			// restarts at frame 0. At most once per analysePeriod the buffer size is then
			// rechecked.
			if (decodedFrameCount == FramesInPacket){
				PopPacket();

				decodedFrameCount = 0; // TODO: check contents

				if (currentTicks >= (previousCheckAdjustPlayback + analysePeriod)){
					AdjustPlayback();
				}
			}

			playbackBufferWasEmpty = false;
			receivedDTX = false;
		}
	}

	/**
	 * Acts only when five frames have been encoded. Real audio (at least 9 bytes, mic unmuted)
	 * always goes out. In a quiet stretch the first packet sends the 4-byte silence, later ones
	 * are skipped, and once dtxSkipMax skips have been counted one full packet goes out: with
	 * dtxSkipMax 3 the pattern is silence, skip, skip, skip, send, silence and so on.
	 */
	protected void SendPacket(){
		if (encodedFrameCount == FramesInPacket){
			encodedFrameCount = 0;
			if ((encodedBytes >= 9 && !audioManager.isMicrophoneMute()) || dtxSkipCounter >= dtxSkipMax){
				sendDTX = false;
				// When the forced send happens while muted, the silence packet replaces the
				// encoded audio.
				if (!audioManager.isMicrophoneMute()){
					socket.SendPacket(encodedBuffer, encodedBytes);
					CountSent(encodedBytes);
				}
				else{
					socket.SendPacket(sendEncodedSilence, encodedSilenceLength);
					CountSent(encodedSilenceLength);
				}

				dtxSkipCounter = 0;
			}
			else if (!sendDTX){
				socket.SendPacket(sendEncodedSilence, encodedSilenceLength);
				CountSent(encodedSilenceLength);
				sendDTX = true;
			}
			else{
				dtxSkipCounter++;
			}
		}
	}

	/**
	 * Drops the latency implied by the smallest fill seen over the period. With a minimum of 4
	 * packets and 20 frames, it pops 3 packets and then skips 20 - 15 - 2 = 3 frames by advancing
	 * decodedFrameCount within the new head packet.
	 */
	protected void AdjustPlayback(){

		int minPacketsToSkip = minPacketsInPlaybackBuffer - maxMinPackets;
		int minFramesToSkip = minFramesInPlaybackBuffer - maxMinFrames;

		if (minPacketsToSkip > 0){
			for (int j = 0; j < minPacketsToSkip; j++){
				PopPacket();
			}

			minFramesToSkip = minFramesInPlaybackBuffer - (minPacketsToSkip * FramesInPacket) - maxMinFrames;
		}

		if (minFramesToSkip > 0){
			decodedFrameCount += minFramesToSkip;
		}

		previousCheckAdjustPlayback = System.currentTimeMillis();

		// Resetting both trackers to the maximum (18 packets, 90 frames) means the next period
		// measures its own minimum.
		minPacketsInPlaybackBuffer = queueLength;
		minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer * FramesInPacket;
	}

	/**
	 * Advances head with wraparound (17 becomes 0) and resets the frame count to whole packets; it
	 * also lowers the packet and frame minimums when the fill drops.
	 */
	protected void PopPacket(){
		head++;

		if (head >= queueLength){
			head -= queueLength;
		}

		bufferedPacketCount--;

		bufferedFrameCount = bufferedPacketCount * FramesInPacket;

		if (minPacketsInPlaybackBuffer > bufferedPacketCount){
			minPacketsInPlaybackBuffer = bufferedPacketCount;
			minFramesInPlaybackBuffer = bufferedFrameCount;
		}
	}

	/**
	 * The caller must already have stored the packet in the tail slot; the counts grow by one
	 * packet and five frames.
	 */
	protected void PushPacket(){
		tail++;

		if (tail >= queueLength){
			tail -= queueLength;
		}

		bufferedPacketCount++;

		bufferedFrameCount += FramesInPacket;
	}

	/**
	 * Each charge is seconds divided by 60 times the per-minute coefficient. A 30-second increment
	 * at a coefficient of 2.0 adds 1.0 unit, while before minCallTime has elapsed the full minimum
	 * is charged instead. The dialled or answered coefficient is chosen by createCall.
	 */
	protected void UpdateUnitsConsumed(){
		float charge;

		if (createCall){
			charge = GetCoefValue();
		}
		else{
			charge = GetMTCoefValue();
		}

		long currentCallTime = (SystemClock.elapsedRealtime() - startTime) / 1000;

		if (currentCallTime >= minCallTime){
			newVoipUnitsConsumed = ((float) timerUpdateUIInterval) / 60.0f * charge;

			newVoipUnitsConsumed = RemoveInsignificantDigits(newVoipUnitsConsumed);
		}
		else{
			newVoipUnitsConsumed = ((float) minCallTime) / 60.0f * charge;
		}

		voipUnitsConsumed += newVoipUnitsConsumed;

		voipUnitsConsumed = RemoveInsignificantDigits(voipUnitsConsumed);
		float roundedUnitsConsumed = Round(voipUnitsConsumed, UnitCountingDecimalPlaces);

		// runningBalance is what the UI shows: the starting balance less the cumulative total
		// rounded up to three places.
		runningBalance = startingCreditBalance - roundedUnitsConsumed;

		if (ServerHub.userInfo != null){
			// DecreaseCredit is given the cumulative rounded total, not the latest increment.
			ServerHub.userInfo.DecreaseCredit(Round(roundedUnitsConsumed, UnitCountingDecimalPlaces));
		}
	}

	/**
	 * Going through Float.toString keeps the decimal digits as printed, and truncation is toward
	 * zero: 0.3333333 becomes 0.33333.
	 */
	public static float RemoveInsignificantDigits(float value){
		return new BigDecimal(Float.toString(value)).setScale(5, BigDecimal.ROUND_DOWN).floatValue();
	}

	/**
	 * ROUND_CEILING rounds toward positive infinity: 1.2341 to three places gives 1.235, and
	 * -1.2341 gives -1.234.
	 */
	public static float Round(float value, int places){
		return new BigDecimal(Float.toString(value)).setScale(places, BigDecimal.ROUND_CEILING).floatValue();
	}

	/**
	 * Called once directly from doInBackground and then from the timer thread. In data mode it
	 * only posts; in unit mode it charges first, so the display shows the new balance.
	 */
	protected void UpdateUI(){

		if (isDataCount){
			publishProgress(InstructionUpdateDataCounter);
		}
		else{
			UpdateUnitsConsumed();
			publishProgress(InstructionUpdateUnitCounter);
		}

	}

	private static float GetCoefValue(){
		return (quality == 0) ? Session.lowCoef : ((quality == 1) ? Session.mediumCoef : Session.highCoef);
	}

	private static float GetMTCoefValue(){
		return (quality == 0) ? Session.lowMTCoef : ((quality == 1) ? Session.mediumMTCoef : Session.highMTCoef);
	}

	public float GetChrageRate(){

		if (createCall){
			return GetCoefValue();
		}

		return GetMTCoefValue();
	}

	/**
	 * Every instruction is handled inside one try, so a failure in the UI update is logged rather
	 * than thrown.
	 */
	@Override
	protected void onProgressUpdate(String... values){
		try{
			String instruction = values[0];

			if (instruction == InstructionUpdateDataCounter){
				int data = totalDataReceived + totalDataSent;

				// The data counter shows the bytes sent plus received, each including the 28-byte
				// overhead per packet.
				CallActivity.UpdateDataCounter(data);
			}
			else if (instruction == InstructionUpdateUnitCounter){
				CallActivity.UpdateUnitCounter(runningBalance);
			}
			else if (instruction == InstructionStartTimer){
				Session.SetCallInProgress(true);

				CallActivity.StartCallTimer(startTime);
			}
			else if (instruction == InstructionProcessMetaPacket){

				// The new quality travels as text in values[1]; after it is stored, the charge
				// rate is posted again so the display matches the new coefficient.
				Integer changeQualityTo = Integer.parseInt(values[1]);

				CallActivity.UpdateQualityDisplay(changeQualityTo);

				quality = changeQualityTo;

				publishProgress(InstructionUpdateChargeRate);
			}
			else if (instruction == InstructionUpdateQuality){
				CallActivity.UpdateQualityDisplay(quality);
			}
			else if (instruction == InstructionUpdateChargeRate){

				CallActivity.UpdateChargeRate();
			}
			else if (instruction == InstructionHoldCall){
				// StopCallTone may already have released the SoundPool, so it is rebuilt before
				// the standby tone plays once.
				if (sounds == null){
					LoadSounds();
				}

				standByToneStream = sounds.play(standByTone, 1, 1, 1, 0, 1.0f);

				CallActivity.ShowMessage(CallActivity.Text_On_Hold);
			}
			else if (instruction == InstructionShowMessage){
				String message = values[1];

				if (message != null){
					CallActivity.ShowMessage(message);
				}
			}
			else if (instruction == InstructionResumeCall){

				CallActivity.ShowMessage(Session.GetNameFromPhoneNumber(ServerHub.callDetails.GetPhoneNumber()));
			}
			else{
				// Any other string, such as the call-ended text or an error message, stops the
				// call timer and is shown as an error.
				CallActivity.StopCallTimer();
				CallActivity.SetErrorMessage(instruction);
			}
		}
		catch (Exception ex){
			Session.logMessage(logTag, "Progress Update", ex);
		}
	}

	int minBufferedPacket;

	long timeInLoop;
	long timeToSleep;

	/**
	 * Read from preferences when the object is built; it is the number of quiet packets skipped
	 * before one is forced out.
	 */
	private int dtxSkipMax = Preferences.getInt(Preference.DtxSkip);
	private int dtxSkipCounter = 0;
	private boolean sendDTX = false;

	/**
	 * Together, receivedDTX and playbackBufferWasEmpty mark "the ring ran empty and the peer then
	 * signalled silence". In that state JNI skips decoding and CheckPlaybackBuffer writes one
	 * silence frame.
	 */
	protected boolean receivedDTX = false;
	protected int encodedBytes = 0;
	protected int encodedFrameCount = 0;
	protected int decodedFrameCount = 0;
	protected boolean playbackBufferWasEmpty = false;

	/**
	 * Each slot holds one received packet. head is the packet being decoded and tail the next free
	 * slot, so the ring is empty when head equals tail.
	 */
	protected byte[][] PlaybackQueue = new byte[queueLength][encodedBuffer.length];

	// TODO: Investigate if O(1) is necessary here as it will be accessed frequently
	protected int head = 0;
	protected int tail = 0;

	// Count how much time was spent getting packets while the buffer was empty

	// If buffer is too big or too small we need to resize

	// Assume that if buffer is VERY empty then we would like to check buffer at higher speed with smaller packets instead of small

	// Initial buffer resize. Buffer resize at different rates

	// 1. We need to know what is the size of initial empty buffer (in packets)
	// 2. Resize is based on a percentage of the size of buffer. NEW = previousBufferSize + (minEmptyBufferFramesSent * maxIncreaseInBufferSize)
	// 3. when filling buffer. old is faster than new

	// We need to be able to:
	// Anticipate packet loss at an early stage
	// Not adjust unsuitably for a single impulse

	// Analysis of packet loss occurs over set period

	// Count the smallest amount of free spaces in buffer

	// Result in the following

	// 1. an increase in playback buffer size
	// 2. no change
	// 3. decrease in buffer size

	// First pass  , we would want to wait a certain amount of time before analyzing received packets. So at the very start nothing happens

	// Work out how much of the buffer is sensibly free in order to record a level - Just work out the amount of packets

	// IF condition is true - Add a frame ( fraction of a second)
	// Else, remove framesPerPacket * framesToRemove // where frames to remove is based on some other scale

	int minPacketsInPlaybackBuffer = queueLength;
	/**
	 * Lowest fills seen since the last AdjustPlayback; they start at the maximum so the first real
	 * fill lowers them.
	 */
	int minFramesInPlaybackBuffer = minPacketsInPlaybackBuffer * FramesInPacket;

	/**
	 * AdjustPlayback runs at most once per 10 seconds, and only at a packet boundary.
	 */
	long analysePeriod = 10 * 1000;
	long previousCheckAdjustPlayback = System.currentTimeMillis(); // first pass will therefore schedule just right

	/**
	 * The tests run in order against MetaCommand values, so a value at or below Quality_9 never
	 * reaches the later tests. Quality and DTMF values are ranges, while OutOfCredit, StandBy and
	 * Stop are exact matches.
	 */
	private void ProcessMetaPacket(byte metaPacketReceived){

		Session.logMessage(logTag, "Received meta packet " + metaPacketReceived);

		int packetByteValue = Convert.ByteToInt(metaPacketReceived);

		if (packetByteValue <= MetaCommand.Quality_9){

			if (speex != null){
				// The codec switches at once; the static quality field changes later, when
				// onProgressUpdate handles the ProcessMeta instruction.
				Session.logMessage(logTag, "ABR = " + speex.setQuality(packetByteValue));

				String[] values = { InstructionProcessMetaPacket, Integer.toString(packetByteValue) };
				publishProgress(values);
			}
		}
		else if (packetByteValue <= MetaCommand.DTMF_HASH){
			ProcessDTMF(packetByteValue);
		}
		else if (packetByteValue == MetaCommand.OutOfCredit){
			stopped = true;
			publishProgress(Session.AppStrings.Error_Out_Of_Credit);
		}
		else if (packetByteValue == MetaCommand.StandBy){
			Session.logMessage(logTag, "StandBy Received");
			publishProgress(InstructionHoldCall);
			// The loop takes the hold path on its next pass, until an audio packet or ResumeCall
			// clears the flag.
			putOnHold = true;
		}
		else if (packetByteValue == MetaCommand.Stop){ // end
			stopped = true;
			publishProgress(CallActivity.Text_Call_Ended);
		}
	}

	/**
	 * The send runs on its own thread so the caller does not wait on the socket; the digit is an
	 * offset from DTMF_0.
	 */
	public void SendDTMF(final int number){
		if (socket != null){
			Thread dtmfThread = new Thread(new Runnable(){
				@Override
				public void run(){
					Session.logMessage(logTag, "Sending DTMF packet");
					socket.SendMetaPacket(MetaCommand.DTMF_0 + number);
					totalCountSent++;
				}
			});

			dtmfThread.start();
		}
	}

	private void ProcessDTMF(int dtmf){
	}

	/**
	 * Runs on the main loop thread during a local hold; each call adds 20 to totalCountSent.
	 */
	public void SendStandBy(){

		if (socket != null){
			Session.logMessage(logTag, "Sending StandBy packet");
			socket.SendMetaPacket(com.branotec.android.protocol.MetaCommand.StandBy);
			totalCountSent += 20;
		}
	}

	@Override
	protected void onPostExecute(Integer result){
		super.onPostExecute(result);

		int duration = 0;

		if (startTime > 0){
			duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		}

		int unitsConsumed = (int) (Round(voipUnitsConsumed, UnitDisplayDecimalPlaces) * 100);

		int dataConsumed = totalDataReceived + totalDataSent;

		RecentCall recentCall = new RecentCall(callType, ServerHub.callDetails.GetPhoneNumber(), callDate, duration, unitsConsumed, dataConsumed);

		Session.SaveNumberToDb(recentCall);

		// Cleared so the next call sends no conversation header until a new id is set.
		CallDetails.conversationId = -1;

		StopCallTone();
		Session.SetCallInProgress(false);
		timerUpdateUI.cancel();
		CallActivity.StopCallTimer();
		KeypadActivity.UpdateCallButton();

		startTime = 0;

		StopCallTone();
	}

	public int GetStatus(){
		return status;
	}

	public boolean IsTalking(){
		// Reports whether the codec has started; it is false when speex is null.
		return (speex == null) ? false : speex.started;
	}

	protected String NumberReplacement(String number){
		StringBuilder phoneNumberBuilder = new StringBuilder(number);

		return phoneNumberBuilder.toString();
	}

	protected void CheckForAppUser(String telephoneNumber){
	}

	/**
	 * Routes a dialled call through the server and then asks it to connect. Only routing replies 2
	 * and 22 go on, and success means the second reply is 3000 or more. Along the way it plays the
	 * call tone, may rewrite the number into its '#' form, and records the number dialled.
	 */
	protected boolean CreateCall(boolean allowTransmutable){
		boolean wasSuccessful = false;

		String uid = Preferences.getString(Preference.TerminalID);
		long loginId = Preferences.getLong(Preference.BillingID);
		String telephoneNumber = ServerHub.callDetails.GetPhoneNumber();

		lineCall = IsLineCall(telephoneNumber);
		// A line call is only requested when transmutation is allowed.
		lineCall = lineCall & allowTransmutable;

		// The pre-server value is kept because a transformed route bases the prefix decision on
		// it.
		boolean isInitialLineCall = lineCall;

		String destinationNumber = ServerHub.callDetails.ApplyDiallingRules(telephoneNumber);

		status = Status_Wait_For_Answer;

		// A call placed after an advert has played is routed as sponsored, with the advert's id.
		ClientRoutingSecReply clientRoutingResult = ServerHub.callDetails.IsSponsoredCall()
				? Session.Server.ClientRoutingAdvertSec(uid, loginId, destinationNumber, lineCall, allowTransmutation, ServerHub.callDetails.GetAdvertID())
				: Session.Server.ClientRoutingSec(uid, loginId, destinationNumber, lineCall, allowTransmutation);

		int reply = clientRoutingResult.Reply;

		// The server's routing decision replaces the local guess from here on.
		lineCall = clientRoutingResult.RoutingLine;

		if (reply == 2 || reply == 22){

			if (ServerHub.callDetails.IsSponsoredCall()){
				Session.UpdateAdvertCredit(ServerHub.callDetails.GetAdvertMessageID(), clientRoutingResult.GetSponsorCredit());
			}

			// This may block for 2 seconds on a warning tone before the looping ringback starts;
			// doInBackground stops it once CreateCall returns.
			PlayCallTone(lineCall, allowTransmutation);

			publishProgress(InstructionUpdateChargeRate);

			// Reply 22 inverts the routing only after the tone has been chosen, so the tone
			// follows the server's value and ClientCalling gets the inverted one.
			if (reply == 22){
				lineCall = !lineCall;
			}

			boolean prependIpPrefix;

			if (clientRoutingResult.WasTransformed){
				prependIpPrefix = isInitialLineCall;
			}
			else{
				prependIpPrefix = lineCall;
			}

			// Without the prefix the number is rewritten into its '#' form: "0044123" and "+44123"
			// both become "#44123", "123" becomes "#123", and "#123" is left unchanged.
			if (!prependIpPrefix){
				if (destinationNumber.startsWith("00")){
					destinationNumber = destinationNumber.replaceFirst("00", "#");
				}
				else if (destinationNumber.startsWith("+")){
					destinationNumber = destinationNumber.replaceFirst("\\+", "#");
				}
				else if (!destinationNumber.startsWith("#")){
					destinationNumber = "#" + destinationNumber;
				}

				ServerHub.callDetails.SetPhoneNumber(destinationNumber);

				// The resume instruction is reused to replace the on-screen message with the name
				// for the rewritten number.
				String[] values = { InstructionResumeCall, destinationNumber };

				publishProgress(values);
			}

			Session.SetLastNumberDialled(ServerHub.callDetails.GetPhoneNumber(), (byte) (prependIpPrefix ? 1 : 0));

			// Numbers reached over the non-line route are added to the app-user list after their
			// digits are cleaned; a failure here is logged and does not stop the call.
			if (!lineCall && !Session.IsAppUser(telephoneNumber)){
				try{
					telephoneNumber = Session.RemoveInvalidLongDigits(telephoneNumber);
					telephoneNumber = Session.ReplaceInvalidDigits(telephoneNumber);

					Session.AddNumberToAppUsers(telephoneNumber);
				}
				catch (Exception ex){
					Session.logMessage(logTag, "Invalid Long", ex);
				}
			}

			reply = Session.Server.ClientCalling(lineCall);

			// The reply is logged as the UDP port. The balance is re-read so charging starts from
			// the balance at connection rather than at construction.
			if (reply >= 3000){
				wasSuccessful = true;

				Session.logMessage(logTag, "UDP Port: " + reply);
				startingCreditBalance = ServerHub.userInfo.GetCreditBalance();
			}
			else{
				publishProgress(CallActivity.GetErrorMessage(reply));
			}
		}
		else{
			publishProgress(CallActivity.GetErrorMessage(reply));
		}
		return wasSuccessful;
	}

	/**
	 * If the SoundPool has been released, the exception is caught and logged, and the vibration is
	 * skipped too. A loop count of 1 plays the tone twice.
	 */
	protected static void PlayLineCallTone(){
		try{
			lineCallToneStream = sounds.play(lineCallTone, 1, 1, 1, 1, 1);

			Vibrator v = (Vibrator) Session.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(500);
		}
		catch (Exception ex){
			Session.logMessage("IpPhone", "PlayBusyTone Exception", ex);
		}
	}

	protected void CountSent(int valueToCountBytes){
		totalDataSent += valueToCountBytes + udpOverhead;
	}

	protected void CountReceived(int valueToCountBytes){
		totalDataReceived += valueToCountBytes + udpOverhead;
	}

	/**
	 * The quality meta packet is sent on its own thread, while the static quality, the saved
	 * preference and the encoder change at once.
	 */
	public void SetQuality(final int newQuality){

		if (speex != null){

			publishProgress(InstructionUpdateChargeRate);

			Thread qualityThread = new Thread(new Runnable(){
				@Override
				public void run(){
					Session.logMessage(logTag, "Sending Metpacket packet");
					socket.SendMetaPacket(newQuality);
					totalCountSent++;
				}
			});

			qualityThread.start();

			quality = newQuality;

			Preferences.setInt(Preference.CallQuality, newQuality);

			speex.setQuality(newQuality);
		}
	}

	public int GetQuality(){
		return quality;
	}

	/**
	 * Called when the phone rings. With the mic released, CheckRecordingBuffer stops reading and
	 * the main loop switches to StandBy keep-alives on its next pass.
	 */
	public void HoldCall(){
		ReleaseMic();

		Session.logMessage(logTag, "Call Held");

		isCallHeld = true;
	}

	public void PutOnHold(){
		Session.logMessage(logTag, "Put On Hold");
		putOnHold = true;
	}

	/**
	 * Only a local hold released the mic, so only then does it wait 2 seconds and reopen it. Both
	 * hold flags and the standby count are cleared in every case.
	 */
	public void ResumeCall(){
		Session.logMessage(logTag, "Call Resumed");

		if (isCallHeld){
			synchronized (this){
				try{
					this.wait(2 * 1000); // TODO: must set this as constant
				}
				catch (InterruptedException ex){
					Session.logMessage(logTag, "Wait failed on ResumeCall()", ex);
				}
			}

			InitMic();
		}

		publishProgress(InstructionResumeCall);

		putOnHold = false;
		isCallHeld = false;
		standBys = 0;
	}

	public boolean IsCallHeld(){
		return isCallHeld;
	}

	public boolean IsOnHold(){
		return putOnHold;
	}

	/**
	 * The Stop meta packet goes out on endCallThread, which KillPhone joins. Clearing the
	 * call-in-progress flag and setting stopped both end the main loop.
	 */
	public void EndCall(){

		if (socket != null){
			endCallThread = new Thread(new Runnable(){
				@Override
				public void run(){
					if (socket != null){
						socket.SendMetaPacket(MetaCommand.Stop);
						totalCountSent++;
					}
				}
			});

			endCallThread.start();
		}

		StopCallTone();

		KeypadActivity.UpdateCallButton();

		Session.SetCallInProgress(false);

		stopped = true;
	}

	/**
	 * Unlike EndCall, this thread is not stored in endCallThread, so KillPhone does not wait for
	 * it before closing the socket.
	 */
	public void EndReceivedCallOutOfCredit(){

		if (socket != null){
			Thread endCallThread = new Thread(new Runnable(){
				@Override
				public void run(){
					Session.logMessage(logTag, "Sending Out of Credit meta packet");
					socket.SendMetaPacket(MetaCommand.OutOfCredit);
					totalCountSent++;
				}
			});

			endCallThread.start();
		}

		StopCallTone();

		stopped = true;
	}

	public void EndCallOutOfCredit(){

		if (socket != null){
			Thread endCallThread = new Thread(new Runnable(){
				@Override
				public void run(){
					Session.logMessage(logTag, "Sending Out of Credit meta packet");
					socket.SendMetaPacket(MetaCommand.OutOfCredit);
					totalCountSent++;
				}
			});

			endCallThread.start();
		}

		StopCallTone();

		stopped = true;
	}

	private void ReleasePlayer(){
		if (track != null){

			if (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED){
				track.stop();
			}

			track.release();
			track = null;
		}
	}

	/**
	 * The recorder is nulled so CheckRecordingBuffer skips reads and ResumeCall can reopen it with
	 * InitMic.
	 */
	private void ReleaseMic(){
		if (recorder != null){
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
				recorder.stop();
			}

			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Runs from the finally block of doInBackground on every exit path; each step checks for null
	 * or catches its failure, so it copes with a call that stopped partway through setup.
	 */
	protected void KillPhone(){
		// Teardown order: tones, then mic, then track, then Bluetooth SCO and the normal audio
		// mode, then socket, then receiver, and finally the codec.
		StopCallTone();
		ReleaseMic();
		ReleasePlayer();

		if (audioManager != null){
			// TODO: not working, try this with a BT sony ericsson earpiece and two android devices (maybe two 2.3 thats easiest?)
			if (audioManager.isBluetoothScoOn()){
				audioManager.stopBluetoothSco();
				audioManager.setBluetoothScoOn(false);
			}

			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		if (endCallThread != null){
			try{
				endCallThread.join(); // the Stop meta packet goes out before the socket closes
			}
			catch (InterruptedException ex){
				Session.logMessage(logTag, "Stop meta packet not awaited", ex);
			}
		}

		if (socket != null){
			Session.logMessage(logTag, "Packets In : " + socket.GetPacketCountIn());
			Session.logMessage(logTag, "Packets Out: " + socket.GetPacketCountOut());

			socket.Close();
			socket = null;
		}

		try{
			Session.getContext().unregisterReceiver(incomingCallReceiver);
		}
		catch (Exception ex){
			Session.logMessage(logTag, "Unable to unregister IncomingCallReceiver", ex);
		}

		// Stopping the codec comes last, after nothing else can call into it.
		if (speex != null){
			speex.Stop();
		}
	}
}

/*
 * Runs the in-call screen: it reads the number and call direction from the launching intent,
 * starts an outgoing call or accepts an incoming one through IpPhone, and then shows the call's
 * state. Views, resource texts, the sound pool and the IpPhone are kept in static fields, so the
 * static methods (timer, counters, errors, quality, charge rate) can update the screen without an
 * instance; they only work after onCreate has filled those fields. Session's in-progress flag
 * decides whether onResume starts a call or resumes one, and whether onDestroy restores the audio
 * mode. Counter text is passed through a handler before it reaches the view. The proximity sensor
 * hides the call layout while something is close to the screen.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.ActivityGroup;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.IpPhone;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.MetaCommand;
import com.branotec.android.support.Convert;
import com.branotec.android.support.PhoneModel;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Registers itself as the proximity listener in onResume and unregisters in onPause, so sensor
 * events arrive only while this screen is in the foreground.
 */
public class CallActivity extends Activity implements SensorEventListener {
	private static final String logTag = CallActivity.class.getName();

	// Created Extras
	public static final String ExtraPhoneNumber = "PhoneNumber";
	/**
	 * When present, decides whether onResume dials (true) or accepts an incoming call (false); the
	 * value is stored in the static createCall and carries over to later resumes whose intent
	 * lacks it.
	 */
	public static final String ExtraCreateCall = "CreateCall";
	/**
	 * Passed to IpPhone for outgoing calls; reset to true on any resume whose intent has extras
	 * but not this one.
	 */
	public static final String ExtraAllowTransmutation = "AllowTransmutation";

	/**
	 * Texts are cached statically in onCreate so the static display methods can use them; they
	 * stay null until the first onCreate.
	 */
	private static String Text_Calling;
	private static String Text_Units;
	private static String Text_Data;
	private static String Text_CHARGES;

	private static String Text_ON_NET;
	private static String Text_OFF_NET;
	private static String Text_FREE;
	public static String Text_On_Hold;
	public static String Text_Call_Ended;

	private static String Error_Busy;
	private static String Error_Wrong_Request;
	private static String Error_Wrong_Instruction;
	private static String Error_Wrong_Session;
	private static String Error_Wrong_IP;
	private static String Error_No_Route;
	private static String Error_Terminal_Not_Registered;
	private static String Error_Phone_Not_Registered;
	private static String Error_Not_Allowed;
	private static String Error_Not_Trusted;
	private static String Error_Terminal_Offline;
	private static String Error_Account_In_Use;
	private static String Error_Unable_To_Join;
	private static String Error_Cannot_Connect;
	private static String Error_No_Progress;
	private static String Error_No_UDP_Received;
	private static String Error_Cancelled;
	private static String Error_Out_Of_Credit;
	private static String Error_Not_Available;
	private static String Error_Unknown_Error;
	public static String Error_Audio_Error;

	// Call information
	public static boolean createCall;

	// Call Screen
	protected static TextView textViewNumber;
	protected static TextView durationValue;
	protected static TextView textViewCharges;
	protected static TextView textViewChargeType;
	protected static TextView textViewUnitsLabel;
	protected static TextView textViewUnitsValue;

	protected Button keypadSpeaker;
	protected static Button keypadKeypad;
	protected Button keypadMute;

	protected static Button keypadLow;
	protected static Button keypadMedium;
	protected static Button keypadHigh;

	// Timer
	private static Chronometer callTimer;

	// IP Related
	private static IpPhone ipPhone;

	// Sound related
	protected static SoundPool sounds;
	/**
	 * busyTone is the sample id from sounds.load, while busyToneStream is the stream id returned
	 * by play; stopping needs the stream id.
	 */
	protected static int busyTone;
	protected static int busyToneStream;
	protected static int soundPriority = 1;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	protected static boolean isCallSetup = false;
	protected static boolean isCallHeld = false;
	public static boolean allowTransmutation = true;

	// Audio
	protected AudioManager audioManager = null;

	protected FrameLayout frameLayoutCallScreen;

	/**
	 * The handler for displaying messages on the display count.
	 */
	protected final static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Strings posted by UpdateUnitCounter and UpdateDataCounter arrive here and replace
			// the units value; the handler belongs to the looper of the thread that initialised
			// the class, so setText runs there.
			String newUnits = (String) msg.obj;
			textViewUnitsValue.setText(newUnits);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only binds views and loads texts; the call itself starts in onResume.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);

		textViewNumber = (TextView) findViewById(R.id.numberTextView);
		durationValue = (TextView) findViewById(R.id.durationValueTextView);
		textViewCharges = (TextView) findViewById(R.id.textViewCharges);
		textViewChargeType = (TextView) findViewById(R.id.textViewChargeType);
		textViewUnitsLabel = (TextView) findViewById(R.id.textViewUnitsLabel);
		textViewUnitsValue = (TextView) findViewById(R.id.textViewUnits);

		frameLayoutCallScreen = (FrameLayout) findViewById(R.id.frameLayoutCallScreen);

		keypadSpeaker = (Button) findViewById(R.id.buttonSpeaker);
		keypadKeypad = (Button) findViewById(R.id.buttonKeypad);
		keypadMute = (Button) findViewById(R.id.buttonMute);

		keypadLow = (Button) findViewById(R.id.buttonLow);
		keypadMedium = (Button) findViewById(R.id.buttonMedium);
		keypadHigh = (Button) findViewById(R.id.buttonHigh);

		Text_Calling = getResources().getString(R.string.Text_Calling);
		Text_Units = getResources().getString(R.string.Text_Units);
		Text_Data = getResources().getString(R.string.Text_DATA);
		Text_CHARGES = getResources().getString(R.string.Text_CHARGES);

		Text_FREE = getResources().getString(R.string.Text_FREE);
		Text_ON_NET = getResources().getString(R.string.Text_ON_NET);
		Text_OFF_NET = getResources().getString(R.string.Text_OFF_NET);
		Text_On_Hold = getString(R.string.Text_On_Hold);
		Text_Call_Ended = getString(R.string.Text_Call_Ended);

		Error_Busy = getResources().getString(R.string.Error_Busy);
		Error_Wrong_Request = getResources().getString(R.string.Error_Wrong_Request);
		Error_Wrong_Instruction = getResources().getString(R.string.Error_Wrong_Instruction);
		Error_Wrong_Session = getResources().getString(R.string.Error_Wrong_Session);
		Error_Wrong_IP = getResources().getString(R.string.Error_Wrong_IP);
		Error_No_Route = getResources().getString(R.string.Error_No_Route);
		Error_Terminal_Not_Registered = getResources().getString(R.string.Error_Terminal_Not_Registered);
		Error_Phone_Not_Registered = getResources().getString(R.string.Error_Phone_Not_Registered);
		Error_Not_Allowed = getResources().getString(R.string.Error_Not_Allowed);
		Error_Not_Trusted = getResources().getString(R.string.Error_Not_Trusted);
		Error_Terminal_Offline = getResources().getString(R.string.Error_Terminal_Offline);
		Error_Account_In_Use = getResources().getString(R.string.Error_Account_In_Use);
		Error_Unable_To_Join = getResources().getString(R.string.Error_Unable_To_Join);
		Error_Cannot_Connect = getResources().getString(R.string.Error_Cannot_Connect);
		Error_No_Progress = getResources().getString(R.string.Error_No_Progress);
		Error_No_UDP_Received = getResources().getString(R.string.Error_No_UDP_Received);
		Error_Cancelled = getResources().getString(R.string.Error_Cancelled);
		Error_Out_Of_Credit = getResources().getString(R.string.Error_Out_Of_Credit);
		Error_Not_Available = getResources().getString(R.string.Error_Not_Available);
		Error_Unknown_Error = getResources().getString(R.string.Error_Unknown_Error);
		Error_Audio_Error = getResources().getString(R.string.Error_Audio_Error);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getExtras returns null when the intent carries none, and then createCall and
		// allowTransmutation keep the values from the previous launch.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (getIntent().hasExtra(ExtraPhoneNumber)) {
				String number = extras.getString(ExtraPhoneNumber);
				ServerHub.callDetails.SetPhoneNumber(number);
			}
			if (getIntent().hasExtra(ExtraCreateCall)) {
				Session.logMessage(logTag, "Defunct extra was sent.");
				createCall = extras.getBoolean(ExtraCreateCall);
			}
			if (getIntent().hasExtra(ExtraAllowTransmutation)) {
				allowTransmutation = extras.getBoolean(ExtraAllowTransmutation);
			} else {
				allowTransmutation = true;
			}
		}

		// A call that is already running is not started again; only its charge display is
		// refreshed.
		if (Session.IsCallInProgress()) {
			UpdateChargeRate();
		}

		if (!Session.IsCallInProgress()) {
			// Setting the flag before dialing sends any later resume into the branch above, so it
			// does not create a second IpPhone.
			Session.SetCallInProgress(true);

			if (createCall) {
				Session.SetLastNumberDialled(ServerHub.callDetails.GetPhoneNumber());

				// Returns true only when offline; no call exists then, so the in-progress flag is
				// cleared and the screen, sensor and sound setup below is skipped.
				if (MakeCall(allowTransmutation)) {
					Session.SetCallInProgress(false);
					return;
				}
			} else {
				AcceptCall();
			}
		}

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		if (sensorManager != null) {
			// Events go to onSensorChanged at the UI rate, which hides or shows the call layout.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		}

		// Silences any tone that an earlier error left looping before the pool is rebuilt.
		StopBusyTone();

		// When the session marks the call rejected, no sound, audio routing or display setup is
		// done.
		if (!Session.IsCallRejected()) {
			@SuppressWarnings("deprecation")
			int maxStreams = 5;
			// A new pool is built on each resume because onPause releases the previous one.
			sounds = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
			busyTone = sounds.load(this, R.raw.busy, soundPriority);

			// InitialiseAudio must run first, because InitialiseDisplay reads the microphone and
			// speaker state from the audioManager that it sets.
			InitialiseAudio();
			InitialiseDisplay(ServerHub.callDetails.GetPhoneNumber());

			if (!createCall) {
				// The quality of incoming calls cannot be changed
				keypadLow.setEnabled(false);
				keypadMedium.setEnabled(false);
				keypadHigh.setEnabled(false);
			}

			SetUnitsLabel();
			textViewCharges.setText(Text_CHARGES);

			// On return to a running call, IpPhone resumes and the quality buttons follow its
			// current quality instead of the preference.
			if (Session.IsCallInProgress() && ipPhone != null) {
				ipPhone.ResumeCall();

				UpdateQualityDisplay(ipPhone.GetQuality());
			}
		}
	}

	/**
	 * Shows the data label when IpPhone counts data for this call direction; otherwise it shows
	 * the units text in upper case, using the default locale.
	 */
	protected static void SetUnitsLabel() {
		if (IpPhone.IsCountingData(createCall)) {
			textViewUnitsLabel.setText(Text_Data);
		} else {
			textViewUnitsLabel.setText(Text_Units.toUpperCase(Locale.getDefault()));
		}
	}

	/**
	 * Prepaid users see a per-minute rate; other users see whether the call is off-net (a line
	 * call) or on-net. Nothing changes until an IpPhone exists.
	 */
	public static void UpdateChargeRate() {
		if (ipPhone != null) {
			SetUnitsLabel();

			if (ServerHub.userInfo.isPrepaid) {
				float chargeRate = ipPhone.GetChrageRate();
				if (chargeRate == 0) {
					textViewChargeType.setText(Text_FREE);
				} else {
					// A positive rate that formats to "0.00" is shown as "0.01/min", so a billed
					// call never reads as zero; a rate of exactly 0 shows the free text.
					String rate = Convert.RoundUpFloat(chargeRate);
					if (rate.equalsIgnoreCase("0.00")) {
						rate = "0.01";
					}
					textViewChargeType.setText(rate + "/min");
				}
			} else {
				if (ipPhone.lineCall) {
					textViewChargeType.setText(Text_OFF_NET);
				} else {
					textViewChargeType.setText(Text_ON_NET);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Undoes what onResume acquired: the screen-on flag, the proximity listener and the sound
		// pool.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		StopBusyTone();

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

		if (sounds != null) {
			sounds.unload(busyTone);
			sounds.release();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		StopBusyTone();

		// Timer and audio mode are reset only once the call has ended; leaving the screen during a
		// call, as ShowKeypad does, keeps the call audio mode.
		if (!Session.IsCallInProgress()) {
			if (callTimer != null) {
				callTimer.stop();
			}

			if (audioManager != null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
		super.onDestroy();
	}

	public static void CallConnected() {
		isCallSetup = false;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press of play/pause hangs up, and the event is still passed on for default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			EndCall();
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/*
	 * Handle hardware keys (call keys etc.)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The call, play/pause and headset-hook keys all hang up and mark the event handled; all
		// other keys get the default behaviour.
		boolean handled = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			EndCall();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			EndCall();
			break;
		case KeyEvent.KEYCODE_HEADSETHOOK:
			EndCall();
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@SuppressWarnings("deprecation")
	private void InitialiseAudio() {
		// Takes the audio service from the session's context rather than from this activity.
		audioManager = (AudioManager) Session.getContext().getSystemService(Context.AUDIO_SERVICE);

		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		if (audioManager != null) {
			if (Preferences.getBoolean(Preference.ForceUnmutedMic)) {
				// Normal mode instead of in-call mode keeps the
				// microphone from being muted.
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}

			// The microphone is unmuted at every audio setup, so a mute left over from an earlier
			// call does not carry over.
			audioManager.setMicrophoneMute(false);
		}

		// getDefaultAdapter returns null on devices without Bluetooth, which takes the else
		// branch; an enabled adapter routes call audio over SCO.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			Session.logMessage(logTag, "Using bluetooth headset!");
			audioManager.setBluetoothScoOn(true);
			audioManager.startBluetoothSco();
		} else {
			Session.logMessage(logTag, "Bluetooth not found.");
		}
	}

	@SuppressWarnings("deprecation")
	private void InitialiseDisplay(String phoneNumber) {
		// Shows the name that Session resolves for the number.
		textViewNumber.setText(Session.GetNameFromPhoneNumber(phoneNumber));

		if (audioManager != null) {
			if (audioManager.isMicrophoneMute()) {
				keypadMute.setBackgroundResource(R.drawable.bt_mute_selected);
			} else {
				keypadMute.setBackgroundResource(R.drawable.bt_mute);
			}

			if (audioManager.isSpeakerphoneOn()) {
				keypadSpeaker.setBackgroundResource(R.drawable.bt_speaker_selected);
			} else {
				keypadSpeaker.setBackgroundResource(R.drawable.bt_speaker);
			}
		}

		// The chronometer is looked up here, so StartCallTimer and StopCallTimer work only after
		// the display has been set up.
		callTimer = (Chronometer) findViewById(R.id.chrono);
		UpdateUnitCounter(ServerHub.userInfo.GetCreditBalance());

		// Only a positive startTime starts the timer here, so a resumed screen continues counting
		// from the call's start.
		if (ipPhone != null && ipPhone.startTime > 0) {
			StartCallTimer(ipPhone.startTime);
		}
	}

	public static void StartCallTimer(long timeStamp) {
		// Chronometer counts from a base on the SystemClock.elapsedRealtime clock, so timeStamp
		// must come from that clock for the shown duration to be right.
		callTimer.setBase(timeStamp);
		callTimer.start();
	}

	public static void StopCallTimer() {
		callTimer.stop();
	}

	/**
	 * Reuses the number line for status text, which replaces the name until InitialiseDisplay runs
	 * again.
	 */
	public static void ShowMessage(String message) {
		textViewNumber.setText(message);
	}

	/**
	 * Puts the error where the number was, clears the duration line and disables the keypad
	 * button; a wrong-session message also triggers the main screen's expired-session handling.
	 */
	public static void SetErrorMessage(String message) {
		textViewNumber.setText(message);
		durationValue.setText("");

		// Busy is detected by reference, so only the exact string returned by GetErrorMessage for
		// codes 4 or 5 starts the looping tone; a copy with equal text does not. Any other message
		// plays the tone once.
		if (message == Error_Busy) {
			PlayBusyTone(true);
		} else if (message.equalsIgnoreCase(Error_Wrong_Session)) {
			MainActivity.HandleSessionExpired(MainActivity.getInstance());
		}

		keypadKeypad.setEnabled(false);

		if (message != Error_Busy) {
			PlayBusyTone(false);
		}
	}

	/**
	 * SoundPool.play with loop -1 repeats until the returned stream is stopped, and loop 0 plays
	 * once; both use full volume, priority 1 and normal rate. Failures are logged, not thrown.
	 */
	protected static void PlayBusyTone(boolean loop) {
		try {
			if (sounds == null) {
				@SuppressWarnings("deprecation")
				int maxStreams = 5;
				sounds = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
			}
			if (loop) {
				busyToneStream = sounds.play(busyTone, 1, 1, 1, -1, 1);
			} else {
				busyToneStream = sounds.play(busyTone, 1, 1, 1, 0, 1);
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "PlayBusyTone Exception", ex);
		}
	}

	/**
	 * Stops only the last stream started; if that stream is not playing, the stop has no effect.
	 */
	public static void StopBusyTone() {
		if (sounds != null) {
			sounds.stop(busyToneStream);
		}
	}

	public static void UpdateDataCounter(int units) {
		Message msg = new Message();
		// Integer division truncates to whole kilobytes: 2500 gives "2kB" and 999 gives "0kB".
		msg.obj = new DecimalFormat("#").format(units / 1000) + "kB";
		handler.sendMessage(msg);
	}

	public static void UpdateUnitCounter(double units) {
		Message msg = new Message();

		// Two decimals in the default locale, for example 3.456 becomes "3.46".
		msg.obj = String.format("%.2f", units);

		// When calls without credit are not allowed, a balance of zero or below shows "0.00", ends
		// the call through IpPhone and shows the out-of-credit error, which plays the tone once.
		if (!ServerHub.userInfo.CanPlaceCallWithNoCredit() && (units <= 0)) {
			msg.obj = String.format("%.2f", 0.00);
			ipPhone.EndCallOutOfCredit();
			SetErrorMessage(Error_Out_Of_Credit);
		}

		handler.sendMessage(msg);
	}

	/**
	 * Applies the stored quality to the buttons, shows the calling text and clears the rejected
	 * flag before dialing, so onResume's setup after this call is not skipped because of an
	 * earlier rejection.
	 */
	private boolean MakeCall(boolean allowTransmutation) {
		int quality = Preferences.getInt(Preference.CallQuality);
		SetQuality(quality);

		durationValue.setText(Text_Calling);
		Session.SetCallRejected(false);

		if (Session.IsOnline()) {
			ipPhone = new IpPhone(this, allowTransmutation);
			ipPhone.Execute();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * An incoming call takes its UDP endpoint and quality from the server hub's call details;
	 * onResume then disables the quality buttons.
	 */
	private void AcceptCall() {
		UpdateQualityDisplay(ServerHub.callDetails.quality);

		ipPhone = new IpPhone(this, ServerHub.callDetails.udpIp, ServerHub.callDetails.udpPort, ServerHub.callDetails.quality);
		ipPhone.Execute();
	}

	public void EndCall(View v) {
		EndCall();
	}

	private void EndCall() {
		// End the current call
		if (ipPhone != null) {
			// Stop the call from within IpPhone.java, if it is still
			// running
			ipPhone.EndCall();
		}

		// Clearing the flag before finish lets onDestroy stop the timer and restore the normal
		// audio mode; the caller receives RESULT_OK.
		Session.SetCallInProgress(false);

		StopBusyTone();

		// Tells the server the client stopped calling, whether or not an IpPhone existed.
		Session.Server.CancelClientCalling();

		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Toggles the speakerphone and keeps the button image in step with the new state.
	 */
	public void LoudspeakerOnOff(View v) {
		if (audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(false);
			keypadSpeaker.setBackgroundResource(R.drawable.bt_speaker);
		} else {
			audioManager.setSpeakerphoneOn(true);
			keypadSpeaker.setBackgroundResource(R.drawable.bt_speaker_selected);
		}
	}

	/**
	 * The call keeps running: the in-progress flag stays set, so the next onResume resumes the
	 * call instead of dialing again.
	 */
	public void ShowKeypad(View v) {
		MainActivity.SwitchTab(2);
		finish();
	}

	public void MuteCall(View v) {

		if (audioManager.isMicrophoneMute()) {
			audioManager.setMicrophoneMute(false);
			keypadMute.setBackgroundResource(R.drawable.bt_mute);
		} else {
			audioManager.setMicrophoneMute(true);
			keypadMute.setBackgroundResource(R.drawable.bt_mute_selected);
		}
	}

	public static void SendDTMF(int keyPressed) {
		// Key presses are dropped when no IpPhone exists.
		if (ipPhone != null) {
			ipPhone.SendDTMF(keyPressed);
		}
	}

	public void LowQuality(View v) {
		// The quality buttons act only while a call is in progress.
		if (Session.IsCallInProgress()) {
			SetQuality(0);
		}
	}

	public void MediumQuality(View v) {
		if (Session.IsCallInProgress()) {
			SetQuality(1);
		}
	}

	public void HighQuality(View v) {
		if (Session.IsCallInProgress()) {
			SetQuality(2);
		}
	}

	private static void SetLowQuality() {
		// The command is sent only while IpPhone reports talking; otherwise only the button
		// selection changes.
		if (ipPhone != null && ipPhone.IsTalking()) {
			ipPhone.SetQuality(MetaCommand.Quality_0);
		}
	}

	private static void SetMediumQuality() {
		if (ipPhone != null && ipPhone.IsTalking()) {
			ipPhone.SetQuality(MetaCommand.Quality_1);
		}
	}

	private static void SetHighQuality() {
		if (ipPhone != null && ipPhone.IsTalking()) {
			ipPhone.SetQuality(MetaCommand.Quality_2);
		}
	}

	/**
	 * Selects exactly one button for 0, 1 or 2; any other value deselects all three.
	 */
	public static void UpdateQualityDisplay(int quality) {
		keypadLow.setSelected((quality == 0) ? true : false);
		keypadMedium.setSelected((quality == 1) ? true : false);
		keypadHigh.setSelected((quality == 2) ? true : false);
	}

	/**
	 * Example: SetQuality(1) selects the medium button and, while talking, sends Quality_1;
	 * SetQuality(3) clears the selection and sends nothing.
	 */
	public static void SetQuality(int quality) {
		UpdateQualityDisplay(quality);
		if (quality == 0) {
			SetLowQuality();
		} else if (quality == 1) {
			SetMediumQuality();
		} else if (quality == 2) {
			SetHighQuality();
		}
	}

	/**
	 * The activity must be hosted in an ActivityGroup; the child activity started with CLEAR_TOP
	 * supplies the window content that replaces this view.
	 */
	public void replaceContentView(String id, Intent newIntent) {
		@SuppressWarnings("deprecation")
		View view = ((ActivityGroup) this.getParent()).getLocalActivityManager().startActivity(id, newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		this.setContentView(view);
	}

	/**
	 * Hiding the layout also sets the fullscreen flag, and showing it again leaves that flag set.
	 */
	public void screenOn(boolean visible) {
		if (visible) {
			frameLayoutCallScreen.setVisibility(View.VISIBLE);
		} else {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			frameLayoutCallScreen.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// With no call in progress the layout is shown whatever the sensor reports.
		if (!Session.IsCallInProgress()) {

			screenOn(true);

		} else {

			// The threshold is maximum range minus resolution. Example: range 5 and resolution 1
			// give 4; distance 0 hides the layout and 5 shows it. At exactly 4, the two
			// model-specific branches show it and other devices hide it.
			float distance = event.values[0];
			float maxDistance = proximitySensor.getMaximumRange();
			float res = proximitySensor.getResolution();

			if (PhoneModel.IsZTE()) {
				if (distance < (maxDistance - res)) {
					screenOn(false);
				} else {
					screenOn(true);
				}
			} else if (PhoneModel.IsNexus5()) {
				if (distance < (maxDistance - res)) {
					screenOn(false);
				} else {
					screenOn(true);
				}
			} else {
				if (distance > (maxDistance - res)) {
					screenOn(true);
				} else {
					screenOn(false);
				}
			}
		}
	}

	/**
	 * Maps a numeric code to a cached text: codes 4 and 5 both give busy, 6 and 255 both give
	 * cancelled, and any unlisted code, such as 0 or 22, gives the unknown-error text.
	 */
	public static String GetErrorMessage(int code) {
		String message;
		switch (code) {
		case 4:
			message = Error_Busy;
			break;
		case 5:
			message = Error_Busy;
			break;
		case 6:
			message = Error_Cancelled;
			break;
		case 7:
			message = Error_Wrong_Request;
			break;
		case 8:
			message = Error_Wrong_Instruction;
			break;
		case 9:
			message = Error_Wrong_Session;
			break;
		case 10:
			message = Error_Wrong_IP;
			break;
		case 11:
			message = Error_No_Route;
			break;
		case 12:
			message = Error_Terminal_Not_Registered;
			break;
		case 13:
			message = Error_Phone_Not_Registered;
			break;
		case 14:
			message = Error_Not_Allowed;
			break;
		case 15:
			message = Error_Not_Trusted;
			break;
		case 16:
			message = Error_Terminal_Offline;
			break;
		case 17:
			message = Error_Account_In_Use;
			break;
		case 18:
			message = Error_Unable_To_Join;
			break;
		case 19:
			message = Error_Cannot_Connect;
			break;
		case 20:
			message = Error_No_Progress;
			break;
		case 21:
			message = Error_No_UDP_Received;
			break;
		case 255:
			message = Error_Cancelled;
			break;
		case 23:
			message = Error_Out_Of_Credit;
			break;
		case 24:
			message = Error_Not_Available;
			break;
		default:
			message = Error_Unknown_Error;
			break;
		}

		return message;
	}
}

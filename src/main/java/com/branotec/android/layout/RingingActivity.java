/*
 * Shows an incoming call and lets the user accept or reject it. Number and credit come from the
 * intent extras. Each resume marks the session as ringing, wakes and unlocks the screen, switches
 * audio to ringtone mode and starts the ringtone and/or vibration according to the ringer mode. It
 * also starts a background wait for the caller to cancel. Accepting (button or headset key),
 * rejecting and remote cancellation each finish the screen, and the last two record a missed call.
 * CleanUp is the shared teardown, run from the lifecycle callbacks and from the user's actions,
 * and it works on the static ringing player and vibrator.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.support.CallType;
import com.branotec.android.support.RecentCall;

import java.io.IOException;

public class RingingActivity extends Activity {
	
	protected TextView textViewDisplayNumber;
	protected String phoneNumber;
	
	protected Button buttonAcceptCall;
	protected Button buttonRejectCall;
	
	protected AudioManager audioManager;
	/**
	 * Disabled while this screen is shown; CleanUp enables it again.
	 */
	protected KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * The one thread per screen that waits for the caller to cancel.
	 */
	protected Thread cancelWaiter;

	public static Vibrator vibrator;
	/**
	 * Waits 0 ms, vibrates 1000 ms, then pauses 1000 ms; vibrate is called with repeat index 0, so
	 * the pattern loops from its start until cancel.
	 */
	public static long[] vibratePattern = {0, 1000, 1000};
	/**
	 * Static, so it is shared by every instance of this screen; CleanUp stops, releases and nulls
	 * it.
	 */
	protected static MediaPlayer ringing = null;
	
	private String logTag = RingingActivity.class.getName();
	
	/**
	 * The empty body swallows the back key, so the screen cannot be dismissed without accepting or
	 * rejecting.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
				   keyCode == KeyEvent.KEYCODE_CALL ||
				   keyCode == KeyEvent.KEYCODE_HEADSETHOOK){
		    // Headset and call keys accept the incoming call
			AcceptCall();
		    // Consume these events
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ringing);
		
		textViewDisplayNumber = (TextView)findViewById(R.id.textViewPhoneNumber);
		
		buttonAcceptCall = (Button)findViewById(R.id.buttonAccept);
		buttonRejectCall = (Button)findViewById(R.id.buttonReject);
		
		// With no extras, phoneNumber stays null and the label keeps its layout text. With extras,
		// getDouble gives 0.0 when "Credit" is absent, and that value overwrites Session.credit.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			phoneNumber = bundle.getString("PhoneNumber");
			Session.credit = bundle.getDouble("Credit");
			
			textViewDisplayNumber.setText(Session.GetNameFromPhoneNumber(phoneNumber));
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			Session.SetIsRinging(true);
			
			// These flags let the window show over the lock screen, switch the display on and keep
			// it on while ringing.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			CallActivity.StopBusyTone();

			vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			
			audioManager = (AudioManager)Session.getContext().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			
			//If using bluetooth headset
			BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
			// SCO is started whenever the adapter exists and is enabled; whether a headset is
			// connected is not checked here.
			if(bluetooth != null && bluetooth.isEnabled()){
				Session.logMessage(logTag, "Using bluetooth headset!");
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			}

			KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguard.newKeyguardLock( "Keyguard_Lock" );
			keyguardLock.disableKeyguard();
		
			//Start Alert
			int ringerMode = audioManager.getRingerMode();
			// In silent mode neither sound nor vibration starts, but the screen still shows and
			// the cancel wait still runs.
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				PlayRingtone();
					
				vibrator.vibrate(vibratePattern, 0);
			}else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
				vibrator.vibrate(vibratePattern, 0);
			}

			WaitForCancel();
		} catch (Exception e) {
			// A failure anywhere above clears the ringing flag, and the cancel wait may never have
			// started.
			Session.SetIsRinging(false);
			Session.logMessage(logTag, "Resume Ringing Exception", e);
		}
	}
	
	protected void PlayRingtone() {
		try {
			Uri ringtoneUri = Uri.parse("android.resource://" + Session.PackageName + "/raw/ringing");
			
			ringing = new MediaPlayer();
			ringing.setAudioStreamType(AudioManager.STREAM_RING);
			ringing.setDataSource(this,ringtoneUri);
			// Prepared synchronously before start; if any step throws, it is logged, no ringtone
			// plays, and vibration started by onResume continues.
			ringing.prepare();
			ringing.setLooping(true);
			ringing.start();
		} catch (IllegalArgumentException e) {
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		} catch (SecurityException e) {
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		} catch (IllegalStateException e) {
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		} catch (IOException e) {
			Session.logMessage(logTag, "PlayRingtone Exception", e);
		} 
	}
	
	/**
	 * Runs on a background thread, started once per screen. Both branches clear the ringing flag.
	 * CallCancelled runs on the UI thread, where CleanUp also touches the player.
	 */
	protected void WaitForCancel() {
	    try {		   
	    	// onResume runs again after every pause, so this guard keeps a single waiting thread
	    	// per screen instance.
	    	if(cancelWaiter != null) return;
	    	cancelWaiter = new Thread(new Runnable() {
                public void run() {
                	
                	// A true result records a missed-call notification and ends the screen; a
                	// false result is only logged.
                	if(Session.Server.IsCallCancelled()){
                		UserNotification.NotifyMissedCall(RingingActivity.this, phoneNumber);
                		
                		Session.logMessage(logTag, "Call Cancelled by counter party.");
                		// CallCancelled finishes the activity and touches the static player that
                		// CleanUp releases on the UI thread, so it is posted there.
                		runOnUiThread(new Runnable() {
                			public void run() {
                				CallCancelled();
                			}
                		});
                    } else {
                    	Session.logMessage(logTag, "Calling socket has been closed before cancel.");
                    }
                	Session.SetIsRinging(false);
        		}
            });

        	cancelWaiter.start();
	    } catch (Exception e) {
	    	Session.logMessage(logTag, "ReceiveCancel", e);
		}
	}
	
	@Override
	protected void onPause() {
		// Cleaning up already in onPause silences the alert as soon as the screen loses the
		// foreground.
		CleanUp();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		CleanUp();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		CleanUp();
		super.onDestroy();
	}
	
	public void AcceptCallButton(View view) {
		AcceptCall();
	}
	
	public void AcceptCall() {
		// The ringing state and the alert are torn down before SendTalking, so the ringtone stops
		// before the server is contacted.
		Session.SetCallRejected(false);
		Intent callIntent = new Intent(this, CallActivity.class);
		callIntent.putExtra("PhoneNumber", phoneNumber);
		CallActivity.createCall = false;
		
		Session.SetIsRinging(false);
		
		CleanUp();
		
		// Any status other than 200 records a missed call with zero values and closes without
		// opening the call screen.
		if(Session.Server.SendTalking() != 200){
			// The missed-call number comes from ServerHub.callDetails, not from the phoneNumber
			// extra.
			Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
			finish();
			return;
		}
		
		startActivity(callIntent);
		finish();
	}
	
	public void RejectCall(View view) {
		Session.SetCallRejected(true);
		Session.SetIsRinging(false);
		
		// The result of SendBusy is not checked; the call is recorded as missed either way.
		Session.Server.SendBusy();
		
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
		
		CleanUp();
		
		finish();
	}
	
	public void CallCancelled() {
		// Stops the alert directly; the player is released later by CleanUp when finish leads to
		// onPause and onDestroy.
		Session.SaveNumberToDb(new RecentCall(CallType.MISSED, ServerHub.callDetails.GetPhoneNumber(), 0, 0, 0));
		
		if(ringing != null)
			ringing.stop();
		if(vibrator != null)
			vibrator.cancel();
		
		finish();
	}

	/**
	 * Runs from onPause, onStop, onDestroy, AcceptCall and RejectCall, so it must tolerate
	 * repeats. Nulling ringing after release makes later calls skip the player. The keyguard is
	 * enabled again, and the ringtone audio mode, unless the call screen has already changed it,
	 * goes back to normal.
	 */
	private void CleanUp() {
		Session.SetIsRinging(false);
		
		if(keyguardLock != null)
			keyguardLock.reenableKeyguard();
		if(audioManager != null && audioManager.getMode() == AudioManager.MODE_RINGTONE)
			audioManager.setMode(AudioManager.MODE_NORMAL);
		
		if(ringing != null){
			if(ringing.isPlaying())
				ringing.stop();
			ringing.release();
			ringing = null;
		}
		
	 	if(vibrator != null)
			vibrator.cancel();
	}
}

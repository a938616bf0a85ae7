package com.branotec.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.branotec.android.layout.MainActivity;

/**
 * Handles outgoing-call broadcasts that carry a phone number, and media button events.
 */
public class CallReceiver extends BroadcastReceiver {

	/**
	 * The number that No handed back to the system: its own outgoing-call broadcast goes through
	 * without the choice.
	 */
	private static String passThroughNumber;
	
	public CallReceiver() {
		super();
		
	}
	
		public void InterceptCall(Context context, final CallReceiver callReceiver, Intent intent) {
			try {
				
				// When logged out, the result data is left alone, so the dialled call goes through
				// unchanged.
				if(!Session.IsLoggedIn()) {
					MainActivity.ShowMessageLogin();
					MainActivity.SwitchTab(4);
					return;
				}
				
				if(intent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
					String phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
					
					phoneNumber =Session.ReplaceInvalidDigits(phoneNumber);
					if(phoneNumber.equals(passThroughNumber)) {
						passThroughNumber = null;
						return;
					}
					// The choice dialog appears only when PromptForCountryCode returns false. The
					// prompt places the call through the app, so the system call is cancelled then.
					boolean dontPickPhoneDialler = MainActivity.PromptForCountryCode(phoneNumber, MainActivity.OperationCreateCall);
					if(!dontPickPhoneDialler) {
						PickAppOrPhoneDialler(context, callReceiver, phoneNumber);
					} else {
						callReceiver.setResultData(null);
					}
				}
					
			}  catch (Exception ex) {
				Session.logMessage("CallReceiver", "InterceptCall", ex);
			}
		}
		public void PickAppOrPhoneDialler(final Context context, final CallReceiver callReceiver, final String dialledNumber) {
			// Nothing happens without a MainActivity instance. The dialog is shown on it after it
			// is brought to the front.
			if(MainActivity.getInstance() != null) {
				
			// Null result data on the ordered outgoing-call broadcast cancels the system call. It
			// counts only while onReceive runs, so it is set before the choice: Yes hands the number
			// to MainActivity, No hands it back to the system.
			callReceiver.setResultData(null);
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int choice) {
					switch (choice) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent horizonIntent = new Intent(context, MainActivity.class);
						horizonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						horizonIntent.putExtra("EXTRA_CREATE_CALL", dialledNumber);
						horizonIntent.setAction("ACTION_CREATE_CALL");
						context.startActivity(horizonIntent);

						
						break;

					// No places the call with the system, whose broadcast then goes through.
					case DialogInterface.BUTTON_NEGATIVE:
						passThroughNumber = dialledNumber;
						CreateCall(context, dialledNumber);
						break;
					}
				}
			};
			
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
			new AlertDialog.Builder(MainActivity.getInstance()).setMessage("Complete call using Nimbus?").setPositiveButton(MainActivity.Text_Yes, dialogClickListener)
			    .setNegativeButton(MainActivity.Text_No, dialogClickListener).show();
			}
			
		}
		

	    public void ShowMessageWithYesNo(Context context, final CallReceiver callReceiver, final String numberDialled) {
		
	    }
	    public void CreateCall(Context context, String numberDialled) {
	    	Intent intent = new Intent("android.intent.action.CALL_PRIVILEGED");
			// The new-task flag is needed because the context may not be an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("tel:" + numberDialled));
			context.startActivity(intent);
	    }
		@Override
	    public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
				InterceptCall(context, CallReceiver.this, intent);
			} else if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {

				KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

				// The listed keys are not logged, and any other key code is.
				if(KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode() ||
						KeyEvent.KEYCODE_HEADSETHOOK == keyEvent.getKeyCode() ||
						KeyEvent.KEYCODE_MEDIA_STOP == keyEvent.getKeyCode() ||
						KeyEvent.KEYCODE_VOLUME_UP == keyEvent.getKeyCode() ||
						KeyEvent.KEYCODE_VOLUME_DOWN == keyEvent.getKeyCode() ||
						KeyEvent.KEYCODE_MUTE == keyEvent.getKeyCode() ||
						KeyEvent.KEYCODE_MEDIA_CLOSE == keyEvent.getKeyCode() ) {
					// Known media keys are not logged
				} else {
					Session.logMessage("MediaReceiver", "KeyCode: " + keyEvent.getKeyCode());
				}
			}
			
		}
}

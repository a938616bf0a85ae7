/*
 * Shows a sponsored advert dialog with a banner, body text whose phone numbers can be tapped to
 * call, a credit balance, and a voicemail recording that starts playing two seconds after the
 * dialog opens. The nested player reports progress into a progress bar and timer. When playback
 * ends having reached 90 percent, it records the sponsored details and starts a call through
 * CallActivity, then cancels the dialog and finishes the activity. The dialog, details bundle,
 * player, audio manager, sensor and playback views are static fields, so the static methods and
 * the static nested player can reach them, and a newer dialog overwrites what an older one stored.
 * A proximity listener is registered in the constructor and unregistered on cancel; while audio
 * plays it switches the window and speakerphone between a near and a far mode.
 */
package com.branotec.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.FileSystem;
import com.branotec.android.support.PhoneModel;
import com.branotec.android.voicemail.VoicemailPlayer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlertDialogPlayAdvert extends AlertDialogOk implements SensorEventListener {
	/**
	 * Tag passed to Session.logMessage by the playback and sensor error handlers.
	 */
	private static final String logTag = AlertDialogPlayAdvert.class.getName();	
	/**
	 * Details of the most recently constructed dialog, read by Confirm and by the delayed
	 * playback.
	 */
	protected static Bundle bundle;
	/**
	 * Static alias of the inherited alertDialog so that StartCall and PlayVoicemailWithDelay can
	 * cancel or check it.
	 */
	protected static AlertDialog alertDialogPlayAdvert;
	protected ImageView imageViewBanner;
	protected TextView textViewSponsor;
	protected TextView textViewMessage;
	protected TextView textViewExpirationDate;
	/**
	 * Static because the static nested player writes the elapsed time here.
	 */
	protected static TextView textViewPlayTime;
	protected TextView textViewUnitsValue;
	/**
	 * Static for the same reason; its maximum is set to 100 in BuildDialog, matching the progress
	 * scale the player reports.
	 */
	protected static ProgressBar progressBarPlayback;
	/**
	 * A run of plus signs, digits or # is followed by at least three digits, parentheses, spaces,
	 * hyphens or #, then a final digit run, so a match needs five characters or more. In
	 * "555-1234", "555" takes the first part, the second takes "-123" and the last takes "4".
	 */
	protected static String regexPhoneNumber = "[\\+\\d#]+[\\d() \\-#]{3,}[\\d]+";	
	/**
	 * Single shared player; PlayVoicemail starts no new one while this one is still playing.
	 */
	protected static VoicemailPlayerPopup player=null;
	protected static AudioManager audioManager;
	protected LinearLayout linearLayoutScreen;
	protected Button buttonCancel;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	
	///
	/// Holds the details needed to play the advert.
	///
	protected class Bundle
	{
		public int messageID;
		public long advertID;
		public int direction;
		public boolean isNew;
		public int status;
		public String reference;

		public Bundle(int messageID, long advertID, int direction, boolean isNew, int status, String reference)
		{
			this.messageID = messageID;
			this.advertID = advertID;
			this.direction = direction;
			this.isNew = isNew;
			this.status = status;
			this.reference = reference;
		}
	}
	
	protected static class VoicemailPlayerPopup extends VoicemailPlayer
	{
		/**
		 * Last progress value pushed by onProgressUpdate, compared against 90 when playback ends.
		 */
		protected int progress=0;
		protected String textValue;
		protected boolean loudspeakerOn=false;
		protected Activity activity;
		protected int messageID;
		protected long advertID;
		
		public VoicemailPlayerPopup(Activity activity, int messageID, long advertID, int messageType, boolean isNew, int status, String filepath, boolean loudspeakerOn)
		{
			super(messageID,  messageType, isNew, status, filepath);
			
			// Kept so the call can be started once playback finishes
			this.activity = activity;
			this.messageID = messageID;
			this.advertID = advertID;
			this.loudspeakerOn = loudspeakerOn;
		}
		
		
		/**
		 * Only flips and returns the flag; it does not change the AudioManager speaker state.
		 */
		public boolean ToggleLoudspeaker()
		{
			if (loudspeakerOn){loudspeakerOn = false;}
			else {loudspeakerOn = true;}
			return loudspeakerOn;
		}
		
		
		/**
		 * If the last reported progress was 90 or more, the advert counts as heard and the call
		 * starts. Progress is then reset so the view and any later run begin from zero.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (progress>=90)
			{
				StartCall(activity, messageID, advertID);
			}
			progress = 0;
			ResetRowView();
		}	
	
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			progress = values[0];
			UpdateRowView();
		}
	
	/**
	 * Writes to the static views, so it always updates the most recently built dialog.
	 */
	public void UpdateRowView()
	{	
		progressBarPlayback.setProgress(progress);
		textViewPlayTime.setText(GetPlayTime());
	}
	
	public void ResetRowView()
	{
		progressBarPlayback.setProgress(progress);
		textViewPlayTime.setText("00:00");
	}
	
		
	/**
	 * Elapsed time since the inherited startTime. For example, 75500 ms gives 75 seconds, so 15
	 * seconds and 1 minute, shown as "01:15"; minutes wrap at 60.
	 */
	protected String GetPlayTime()
	{
		long ms = System.currentTimeMillis() - startTime; 
		int seconds = (int) (ms / 1000) % 60 ; 
		int minutes = (int) ((ms / (1000 * 60)) % 60);
		return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
	}

		
	}
	
	
	public AlertDialogPlayAdvert(Activity parentActivity, int messageID, long advertID, int direction, boolean isNew, int status, String title, String body, int duration, String reference, int creditAmountStarting, int creditAmountCurrent, String bannerFile, String messageText)
	{
		super(parentActivity, title, body);
		
		alertDialogPlayAdvert = alertDialog;
		
		// Cancelable so that the back key also reaches the cancel listener below.
		alertDialogPlayAdvert.setCancelable(true);
		final AlertDialogPlayAdvert advert = this;
		
		// Stops playback and unregisters the proximity listener once the dialog is cancelled, by the
		// Cancel button or the back key.
		alertDialogPlayAdvert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					StopPlayer();
					if (sensorManager != null)
					{
						sensorManager.unregisterListener(advert);
					}
				}
		});
		
		// Read by PlayVoicemail for the current speaker state and switched by ScreenOn.
		audioManager = (AudioManager)parentActivity.getSystemService(Context.AUDIO_SERVICE);

		
		// Pass on parameters etc
		//
		// Sponsored
		//
		bundle = new Bundle (messageID, advertID, direction, isNew, status, reference);
		
		//
		// Proximity Sensor
		//
		sensorManager = (SensorManager)parentActivity.getSystemService(Context.SENSOR_SERVICE);
	    // Kept for onSensorChanged, which needs its maximum range and resolution.
	    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Proximity readings arrive in onSensorChanged at UI rate until the cancel listener
        // unregisters this object.
        if (sensorManager !=null)
        {
        	sensorManager.registerListener(this,
        								   sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                                           SensorManager.SENSOR_DELAY_UI);
        }
		
		
		// Runs last, so bundle and audioManager are set before playback is scheduled.
		PopulateDisplay(messageID, advertID, direction, isNew, status, title, body, duration, reference, creditAmountStarting, creditAmountCurrent, bannerFile, messageText);
	}
	
	
	/**
	 * Relies on BuildDialog having already looked up the views it fills in.
	 */
	protected void PopulateDisplay(int messageID, long advertID, int direction, boolean isNew, int status, String title, String body, int duration, String reference, int creditAmountStarting, int creditAmountCurrent, String bannerFile, String messageText)
	{
		// Hide this, and use a picture by default
		textViewTitle.setVisibility(View.GONE);
		
		// Display banner if it exists
		File tempFile = new File(bannerFile);
		// When the banner file is absent, the image view keeps its layout default.
		if(tempFile.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());     
    		imageViewBanner.setImageBitmap(myBitmap);					
		}
		
		// Display the message
		textViewMessage.setText(body);
		
		// Display the expiry date
		textViewExpirationDate.setText(messageText);
		
		// We don't want the OK button
		buttonOk.setVisibility(View.GONE);
		
		
		//
		// Make sure phone calls get detected and made
		//
		final SpannableStringBuilder spanTxt = new SpannableStringBuilder(body);
		Pattern phoneNumberPattern  = Pattern.compile(regexPhoneNumber);
		Matcher phoneNumbermatcher = phoneNumberPattern.matcher(body);   
		while(phoneNumbermatcher.find()) {
			//Store present matcher index in int start variable.
		    //Store next matcher index in int end.
		    //Now set "clickable" span to that substring.
			int start = phoneNumbermatcher.start();
			int end = phoneNumbermatcher.end();
			int spanFlags = spanTxt.getSpanFlags(phoneNumbermatcher);
		    // Each span captures its own final copy, so tapping any number dials that number.
		    final String numberFound = body.substring(start, end);			
		    ClickableSpan clickToCall = new ClickableSpan(){	            
			    @Override     
			    public void onClick(View widget) {
			        	// CreateCall asks CallActivity to place the call to the tapped number.
			        	Intent intent = new Intent(widget.getContext(), CallActivity.class);	  
			        	intent.putExtra("PhoneNumber", numberFound); 
						intent.putExtra("CreateCall", true);
			        	weakActivity.get().startActivity(intent);
			        }    
		    };
		    spanTxt.setSpan(clickToCall, start, end, spanFlags);
		}
		
		// Set it
		textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());
		textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		

		
		
		// Display and manage credits
		float creditAmountValueStarting = (float)creditAmountStarting / 100;
		float creditAmountValueCurrent = (float)creditAmountCurrent / 100;
		String result = new StringBuilder()
	    .append(String.valueOf(creditAmountValueCurrent))
	    .append("/")
	    .append(String.valueOf(creditAmountValueStarting))
	    .toString();
		
		// The spanned text replaces the plain body set earlier, so the call spans become active.
		textViewMessage.setText(spanTxt);
		textViewUnitsValue.setText(result);
				
		// Clicking the banner does nothing
		imageViewBanner.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  			}
  		});
		
		
		
		//
		// Start to play after a short delay
		//
		PlayVoicemailWithDelay(weakActivity.get(), bundle);		
	}
	

	/**
	 * Plays at once rather than after the two-second delay.
	 */
	@Override
	public void Confirm() {	
		PlayVoicemail(weakActivity.get(), bundle);
	}
	
	@Override
	protected View BuildDialog()
	{
		// Adds this dialog's own view lookups to the view the base class builds.
		View view = super.BuildDialog();
		
		if (view != null)
		{
			
			textViewSponsor = (TextView)view.findViewById(R.id.textViewSponsor);
			textViewUnitsValue = (TextView)view.findViewById(R.id.textViewUnitsValue);
			textViewMessage = (TextView)view.findViewById(R.id.textViewMessage);
			textViewExpirationDate = (TextView)view.findViewById(R.id.textViewExpirationDate);
			textViewPlayTime = (TextView)view.findViewById(R.id.textViewPlayTime);
			imageViewBanner = (ImageView)view.findViewById(R.id.imageViewBanner);
			progressBarPlayback = (ProgressBar)view.findViewById(R.id.progressBarPlayback);
			linearLayoutScreen = (LinearLayout)view.findViewById(R.id.linearLayoutScreen);
			
			progressBarPlayback.setMax(100);
			
			
			//
			// Button for canceling
			//
			buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
			
			// Cancel stops the player and then cancels the dialog, which also fires the cancel
			// listener.
			buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Cancel();
					}
			});
		}
		return view;
	}
	
	@Override
	protected int GetLayout()
	{
		// This layout must contain every id looked up in BuildDialog.
		return R.layout.abbey_dialog_play_advert;
	}
	
	
	
	/**
	 * The cancel listener calls StopPlayer again, which does nothing once the player has stopped.
	 */
	public void Cancel()
	{
		StopPlayer();
		alertDialog.cancel();
	}	
	
	public static void PlayVoicemailWithDelay(final Activity activity, final Bundle bundle)
	{		
		// Playback starts two seconds later, posted so the UI thread is not held up; a dialog
		// cancelled in the meantime plays nothing.
		final AlertDialog dialog = alertDialogPlayAdvert;
		// The dialog is captured when the task is scheduled, so a newer dialog stored in the
		// static field does not affect this check.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run()
			{
				if (dialog.isShowing())
				{
					PlayVoicemail(activity, bundle);
				}
			}
		}, 2000);
	}
	
	/**
	 * Does nothing while a player is still playing or when activity is null. Otherwise it builds
	 * the file path from the inbox or outbox directory plus the reference; for any other direction
	 * the path is just the reference. Failures are logged and shown to the user as a playback
	 * error.
	 */
	public static void PlayVoicemail(Activity activity, Bundle bundle)
	{
		String filepath = "";
		try
		{
			if (player == null|| !player.isPlaying())
			{
				if (activity !=null)
				{
					// The player starts with whatever speaker state the system has right now.
					boolean loudspeakerOn = audioManager.isSpeakerphoneOn();

					// 0 = inbox, 1 = outbox
					if (bundle.direction == 0)
					{
						filepath =  FileSystem.GetUserVoicemailInboxDir();
					}
					else if (bundle.direction == 1)
					{	
						filepath = FileSystem.GetUserVoicemailOutboxDir();
					}
					
					// direction is passed as the player's message type.
					player = new VoicemailPlayerPopup(activity, bundle.messageID, bundle.advertID, bundle.direction, bundle.isNew, bundle.status, filepath  + bundle.reference, loudspeakerOn);

					player.Execute();
				}
			}
		}
		catch(Exception e)
		{
			Session.logMessage(logTag, "PlayVoicemail Exception", e);
			MainActivity.ShowMessageWithOk(activity, Session.AppStrings.Error_Playback);
		}
	}
	
	/**
	 * Does nothing when no player exists or it is not playing.
	 */
	protected static void StopPlayer()
	{		
		if (player !=null)
		{
			if (player.isPlaying())
			{
				player.Stop();
			}
		}
	}
	
	
	/**
	 * 45 gives "45 secs"; zero or a negative value gives an empty string.
	 */
	protected static String DisplayDuration(int duration)
	{
		String valueString = "";
		
		if (duration > 0)
		{
			valueString = String.valueOf(duration) + " secs";
		}
		else
		{
			valueString = "";
		}
		return valueString;
	}
	
	
	//
	// Create the 'reverse' or 'ring from' call
	//
	public static void StartCall(Activity parentActivity, int messageID, long advertID)
	{
		// Add sponsored details to the call
		//
		ServerHub.callDetails.SetSponsoredCall(messageID, advertID);
		
		// The phone number comes from the call details that have just been marked as sponsored.
		Intent intent = new Intent(parentActivity, CallActivity.class);
	
		// Know the caller
		intent.putExtra("PhoneNumber", ServerHub.callDetails.GetPhoneNumber());
		intent.putExtra("AllowTransmutation", CallActivity.allowTransmutation);
		// The static flag is set before startActivity so that CallActivity sees it on launch.
		CallActivity.createCall = true;
		parentActivity.startActivity(intent);
		
		// Finish the old activity, now that we're done
		alertDialogPlayAdvert.cancel();
		// The dialog is cancelled first, then the activity that showed it is finished.
		parentActivity.finish();
	}
	

	/**
	 * True leaves fullscreen, shows the screen layout and turns the speakerphone on. False enters
	 * fullscreen, hides the layout and turns the speakerphone off.
	 */
	public void ScreenOn(boolean value)
	{
		if (value)
		{
				weakActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

				weakActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				linearLayoutScreen.setVisibility(View.VISIBLE);


		        	audioManager.setSpeakerphoneOn(true);
		        	if (player!=null)
		        	{
		        		if (player.isPlaying())
		        		{
		        		}	        		
		        	}
		}
		else
		{ 
			weakActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			weakActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			linearLayoutScreen.setVisibility(View.INVISIBLE);
        	audioManager.setSpeakerphoneOn(false); // Turn off...

			
        	if (player!=null)
        	{
        		if (player.isPlaying())
        		{
        		}	        		
        	}


		}

	}
	
	/**
	 * Keeps the screen on whenever nothing is playing. During playback it compares the reading
	 * with the sensor's maximum range; the two PhoneModel checks use their own margins.
	 */
	@Override 
	public void onSensorChanged(SensorEvent event)
	{ 	
		try
		{
			boolean playerActive = false;
			playerActive = player != null && player.isPlaying();

			if (!playerActive)
			{
				ScreenOn(true);
			}
			else
			{
				float value = event.values[0];
				
				float max = proximitySensor.getMaximumRange();
				float resolution = proximitySensor.getResolution();
					
				
				// Some models report proximity values differently
				if (PhoneModel.IsZTE())
				{
					// For example, with max 5 and resolution 1 the threshold is 3, so a reading of
					// 0 switches to the near mode.
					if (value < (max - (resolution * 2)))
					{						
						ScreenOn(false);						
					}
					else
					{			
						ScreenOn(true);						
					}	
				}
				else if (PhoneModel.IsZTEU880())
				{
					// The reading is multiplied by 100 before the comparison. With max 5 and
					// resolution 1, a reading of 0.03 gives 3, which is below 4 and so switches to
					// the near mode.
					if ((value * 100.0)  < (max - resolution))
					{						
						ScreenOn(false);						
					}
					else
					{			
						ScreenOn(true);						
					}	
				}
				else if (value ==  max)
				{
					ScreenOn(true);					
				}	
				else
				{
					ScreenOn(false);					
				}

			}
		}
		catch (Exception e)
		{
			// Errors are only logged, and the screen state stays as it was.
			Session.logMessage(logTag, "Proximity Sensor Error.", e);
		}
	}
	/**
	 * Accuracy changes are ignored.
	 */
	@Override 
	public void onAccuracyChanged(Sensor sensor, int accuracy){}

}

/*
 * Runs a phone dial pad screen in which each key plays a tone from a SoundPool and adds its
 * character to the number field; during a call the key is also sent as DTMF through CallActivity.
 * Outside a call, the star key cycles a call quality level from 0 to 2, which is saved in
 * Preferences and shown by two images. The hash key opens the message screen for the number, and
 * the call button starts CallActivity after checks for connectivity, login, credit and country
 * code, or runs one of two hidden commands chosen by a digit prefix. The number is saved to
 * Session in onPause and restored in onResume. The static label view and handler let
 * UpdateCallButton switch the call button between its Call and Back labels while a screen exists.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;

public class KeypadActivity extends Activity {

	private TextView textViewPhoneNumber;
	private Button keypadCall;
	private ImageView imageViewQuality2;
	private ImageView imageViewQuality3;
	private TextView textViewAd;
	private LinearLayout linearLayoutKeypadScreen; 
	/**
	 * Static so that the static UpdateCallButton and ChangeCallButtonText can reach it; it is
	 * assigned in onCreate and cleared in onDestroy only when it belongs to the activity being
	 * destroyed.
	 */
	private static TextView textViewKeypadCallText;
	private static String AdUrl;
	
	/**
	 * Both labels are loaded from resources in onCreate, so ChangeCallButtonText needs onCreate to
	 * have run first.
	 */
	private static String Text_Call;
	private static String Text_Back;
	
	/**
	 * Holds a value from 0 to 2 that onResume loads from Preferences and the star key advances.
	 */
	private int callQuality;
	
	/**
	 * The character code of '0', so a digit character minus this gives its value, e.g. '7' (55) -
	 * 48 = 7.
	 */
	private static final int CharNumberOffset = 48;
	/**
	 * Caps the field length in KeypadPress and limits pasted text to fewer than this many
	 * characters.
	 */
	private int maxDialledDigits = 16;
	/**
	 * A number starting with this prefix, or with the next one, runs a hidden settings command
	 * instead of a call; String.replace removes every occurrence of the prefix, not only the
	 * leading one.
	 */
	protected static final String CommandDtxSuppress = "0000389";
	protected static final String CommandEchoSettings = "00003246";
	protected int soundPriority = 1;
	
	/**
	 * Sound ids returned by SoundPool.load; dtmf10 is played for '*' and dtmf11 for '#'.
	 */
	protected int dtmf0,dtmf1,dtmf2,dtmf3,dtmf4,dtmf5,dtmf6,dtmf7,dtmf8,dtmf9,dtmf10,dtmf11;
	protected int voice_quality,toggle,delete;
	
	protected SoundPool sounds;
	
    /**
     * Plays at full volume on both channels, without looping and at normal speed; it does nothing
     * while no pool exists.
     */
    protected void PlaySound(int sound)
    {
    	if (sounds != null)
    		sounds.play(sound, 1, 1, 1, 0, 1f); //sound, left, right, priority, loop, speed
    }
 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keypad);
		
		AdUrl = getResources().getString(R.string.ad_url);
		Text_Call = getResources().getString(R.string.Text_Call);
		Text_Back = getResources().getString(R.string.Text_Back);
		
		// The later call made after the SoundPool is created replaces this one, so the volume keys
		// end up on the music stream that the pool uses.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL); 
		
		textViewPhoneNumber = (TextView)findViewById(R.id.textViewPhoneNumber);
		textViewPhoneNumber.setInputType(InputType.TYPE_NULL); // disables keyboard popup
		textViewPhoneNumber.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// clicks on the number field are ignored
			}});
		textViewPhoneNumber.setOnLongClickListener(new View.OnLongClickListener() {
	
			@SuppressWarnings("deprecation")
			@Override
			public boolean onLongClick(View v) {
				// get plain text from clipboard and add it to textViewPhoneNumber
				ClipboardManager myClipboard;
				myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			    // A paste replaces the field rather than adding to it, and the text passes through
			    // Session.ReplaceInvalidDigits first; returning true consumes the long click.
			    if(myClipboard.hasText() && myClipboard.getText().length() < maxDialledDigits)
			    {
			            final String pasteData = myClipboard.getText().toString();
			           			           			           
			            String replaceValue = Session.ReplaceInvalidDigits(pasteData);
			            
			            textViewPhoneNumber.setText(replaceValue);
			    }
			    
			    return true;
			}
		
			});
		
		textViewKeypadCallText = (TextView)findViewById(R.id.textViewKeypadCall);
		imageViewQuality2 = (ImageView)findViewById(R.id.imageViewQuality2);
		imageViewQuality3 = (ImageView)findViewById(R.id.imageViewQuality3);
		textViewAd = (TextView)findViewById(R.id.textViewAd);
		
		linearLayoutKeypadScreen = (LinearLayout)findViewById(R.id.linearLayoutKeypadScreen);
		
		Button keypad1 = (Button)findViewById(R.id.button1);
		Button keypad2 = (Button)findViewById(R.id.button2);
		Button keypad3 = (Button)findViewById(R.id.button3);
		Button keypad4 = (Button)findViewById(R.id.button4);
		Button keypad5 = (Button)findViewById(R.id.button5);
		Button keypad6 = (Button)findViewById(R.id.button6);
		Button keypad7 = (Button)findViewById(R.id.button7);
		Button keypad8 = (Button)findViewById(R.id.button8);
		Button keypad9 = (Button)findViewById(R.id.button9);
		Button keypadAsterisk = (Button)findViewById(R.id.buttonAsterisk);
		Button keypad0 = (Button)findViewById(R.id.button0);
		Button keypadHash = (Button)findViewById(R.id.buttonHash);
		Button keypadAdd = (Button)findViewById(R.id.buttonAddPerson);		
		keypadCall = (Button)findViewById(R.id.buttonCall);
		Button keypadErase = (Button)findViewById(R.id.buttonErase);
		
		// The pool can play up to 5 streams at the same time.
		sounds = new SoundPool(5,AudioManager.STREAM_MUSIC,0); //max & stream type & quality (currently not used)
		setVolumeControlStream( AudioManager.STREAM_MUSIC);
		
		dtmf0 = sounds.load(this, R.raw.dtmf_0, soundPriority); //context, id, priority
		dtmf1 = sounds.load(this, R.raw.dtmf_1, soundPriority);
		dtmf2 = sounds.load(this, R.raw.dtmf_2, soundPriority);
		dtmf3 = sounds.load(this, R.raw.dtmf_3, soundPriority);
		dtmf4 = sounds.load(this, R.raw.dtmf_4, soundPriority);
		dtmf5 = sounds.load(this, R.raw.dtmf_5, soundPriority);
		dtmf6 = sounds.load(this, R.raw.dtmf_6, soundPriority);
		dtmf7 = sounds.load(this, R.raw.dtmf_7, soundPriority);
		dtmf8 = sounds.load(this, R.raw.dtmf_8, soundPriority);
		dtmf9 = sounds.load(this, R.raw.dtmf_9, soundPriority);
		dtmf10 = sounds.load(this, R.raw.dtmf_10, soundPriority);
		dtmf11 = sounds.load(this, R.raw.dtmf_11, soundPriority);
		voice_quality = sounds.load(this,R.raw.voice_quality, soundPriority);
		toggle = sounds.load(this, R.raw.toggle, soundPriority);
		delete = sounds.load(this, R.raw.number_delete, soundPriority);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// With the ad view gone, the screen layout's weight sum is set to 7.
		textViewAd.setVisibility(View.GONE);
		linearLayoutKeypadScreen.setWeightSum(7);
		
		// Must run after the call label view has been looked up, because the method sets that
		// view's text size.
		ResizeFontForScreen();
		
		keypad1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf1);
				KeypadPress('1');
			}
		});
		
		keypad2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf2);
				KeypadPress('2');
			}
		});
		
		keypad3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf3);
				KeypadPress('3');
			}
		});
		
		keypad4.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf4);
				KeypadPress('4');
			}
		});
		
		keypad5.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf5);
				KeypadPress('5');
			}
		});
		
		keypad6.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf6);
				KeypadPress('6');
			}
		});
		
		keypad7.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf7);
				KeypadPress('7');
			}
		});
		
		keypad8.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf8);
				KeypadPress('8');
			}
		});
		
		keypad9.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf9);
				KeypadPress('9');
			}
		});
		
		keypadAsterisk.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// During a call the key sends '*'; otherwise it advances the quality level and
				// wraps it, e.g. 2 + 1 = 3 and 3 % 3 = 0, then updates the images and stores the
				// level.
				if(Session.IsCallInProgress())
				{
					PlaySound(dtmf10);
					KeypadPress('*');
				}
				else
				{
					PlaySound(voice_quality);
					callQuality++;
					callQuality = callQuality % 3;
					ShowCallQuality();
					Preferences.setInt(Preference.CallQuality, callQuality);
				}
			}
		});
		
		// A long press always enters '*', so the character can be typed even when a short press
		// would change the quality.
		keypadAsterisk.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				PlaySound(dtmf10);
				KeypadPress('*');
				return true;
			}
		});
		
		keypad0.setOnClickListener(new OnClickListener()
		{ 
			@Override
			public void onClick(View v)
			{
				PlaySound(dtmf0);
				KeypadPress('0');				
			}
		});
		
		keypadHash.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a login, the key shows the login error and switches to tab 4 before
				// doing anything else.
				if(!Session.IsLoggedIn())
				{
					MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
					MainActivity.SwitchTab(4);
					return;
				}

				if(Session.IsCallInProgress()) 
				{
					PlaySound(dtmf11);
					KeypadPress('#');
				}
				else 
				{
					String numberDialled = textViewPhoneNumber.getText().toString();
					// An empty field or a single "#" gets a '#' added, e.g. "" becomes "#" and "#"
					// becomes "##".
					if (numberDialled.equalsIgnoreCase("") || numberDialled.equalsIgnoreCase("#"))
					{
						PlaySound(dtmf11);
						KeypadPress('#');
						return;
					}

					// Numbers shorter than 3 characters and numbers starting with "##" do nothing;
					// when no country code is stored, the user is prompted instead of the chat
					// opening.
					if(textViewPhoneNumber.length() < 3) return;
					// # opens the chat for the dialled number
					if(numberDialled.startsWith("##") || PromptForCountryCode(v, numberDialled, MainActivity.OperationCreateMessage)) return;
					MessageContactsFragmentActivity.ShowMessagesFragment(numberDialled);
				}
			}
		});
		
		keypadAdd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				KeypadAddContact(textViewPhoneNumber.getText().toString(), v);
			}
		});
				
		keypadCall.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				KeypadCall(textViewPhoneNumber.getText().toString(), v);
			}
		});
		
		keypadErase.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				KeypadErase();
			}
		});
		
		// Adds '+' without playing a tone.
		keypad0.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				KeypadPress('+');
				return true;
			}
		});
		
		// Clears the whole field, while a short press removes one character.
		keypadErase.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v) {
				textViewPhoneNumber.setText("");
				return true;
			}
		});
		
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, and
	 * handleMessage runs on that thread.
	 */
	protected static final Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
        	if(textViewKeypadCallText != null) ChangeCallButtonText();
		}
    }; 
    
	public static void UpdateCallButton()
	{
		// The view is static, assigned in onCreate and cleared in onDestroy, so updates while no
		// keypad screen exists are dropped.
		if(textViewKeypadCallText != null)
		{
			try
			{
				// The message carries no data; the handler only re-reads Session to pick the
				// label.
				Message msg = new Message();
				updateHandler.sendMessage(msg);
			}
			catch (Exception ex)
			{
				// Any failure while sending is logged and is not passed to the caller.
				Session.logMessage("KeypadActivity", "Exception updating screen.", ex);
			}
		}
	}
	
	/**
	 * Shows the Back label while a call is in progress and the Call label otherwise; callers check
	 * that the view is not null first.
	 */
	protected static void ChangeCallButtonText()
	{
		if(Session.IsCallInProgress()) 
		{
			textViewKeypadCallText.setText(Text_Back);		
		}
		else 
		{
			textViewKeypadCallText.setText(Text_Call);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// An empty or null saved number leaves the field as it is.
		String NumberDialled = Session.GetLastNumberDialled();
		if(NumberDialled != null && !NumberDialled.equals("")) textViewPhoneNumber.setText(NumberDialled);
		// Also refreshes the label and quality images, since a call or a setting may have changed
		// while the screen was paused.
		Session.isCallMode = true;
		ChangeCallButtonText();
		callQuality = Preferences.getInt(Preference.CallQuality);
		ShowCallQuality();
	}
	
	@Override
	protected void onPause()
	{
		// Saves the field even when it is empty; onResume skips empty values when restoring.
		Session.SetLastNumberDialled(textViewPhoneNumber.getText().toString());
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		sounds.release();
		// The static view must not hold this screen once it is gone.
		if(textViewKeypadCallText != null && textViewKeypadCallText.getContext() == this) textViewKeypadCallText = null;
		super.onDestroy();
	}
	
	protected void ResizeFontForScreen() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Densities other than the four listed keep the text size set by the layout.
		switch(metrics.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH: // 240;		
			textViewKeypadCallText.setTextSize(28);
			break;
		case DisplayMetrics.DENSITY_LOW: // 120;		
			textViewKeypadCallText.setTextSize(22);
			break;
		case DisplayMetrics.DENSITY_MEDIUM: // 160;		
			textViewKeypadCallText.setTextSize(26);
			break;
		case DisplayMetrics.DENSITY_XHIGH: // 320;		
			textViewKeypadCallText.setTextSize(32);
			break;
		}
	}
	
	private void KeypadPress(char digit)
	{
		String PhoneNumber = textViewPhoneNumber.getText().toString();	
		
		// Maps '*' to 10 and '#' to 11, the same numbering as the dtmf fields; for example '5'
		// becomes 53 - 48 = 5.
		int n;
		if (digit == '*')  
			n = 10;
		else if (digit == '#') 
			n = 11;
		else
			n = (int) digit - CharNumberOffset;
		
		// DTMF is sent before the length check, so keys pressed during a call are still sent after
		// the field is full, though they no longer appear in it.
		if (Session.IsCallInProgress()) 
			CallActivity.SendDTMF(n);
		
		if (PhoneNumber.length() < maxDialledDigits) 
		{
			PhoneNumber += digit;
			textViewPhoneNumber.setText(PhoneNumber);		
		}
	}	
		
	private void KeypadErase()
	{	 			
		String PhoneNumber = textViewPhoneNumber.getText().toString();	
		PlaySound(delete);
	
		// On an empty field only the delete sound plays.
		if (PhoneNumber.length() > 0) 
			textViewPhoneNumber.setText(PhoneNumber.subSequence(0, PhoneNumber.length()-1));
	}
	
	protected void KeypadCall(String PhoneNumber, View v) {
	
		// Without connectivity the button does nothing; during a call it returns to the call
		// screen with ResumeCall set, whatever the field holds.
		if (Session.CheckConnectivity()) {
			if(Session.IsCallInProgress()) {
				// back to call screen
				Intent i = new Intent(v.getContext(), CallActivity.class);
				i.putExtra("ResumeCall", true);
				startActivity(i);
				return;
			}
						
		    // Checks the view's own length, which matches PhoneNumber because the button handler
		    // passes the field text.
		    if(textViewPhoneNumber.length() < 3) return;
			
			// For example, "00003895" runs the command with "5", and "00003246" alone runs the
			// echo command with "".
			if(PhoneNumber.startsWith(CommandDtxSuppress)) {
				PhoneNumber = PhoneNumber.replace(CommandDtxSuppress, "");
				DtxSuppressKeyPresses(PhoneNumber);
			} 
			else if(PhoneNumber.startsWith(CommandEchoSettings)) {
				PhoneNumber = PhoneNumber.replace(CommandEchoSettings, "");
				EchoSettingsKeyPresses(PhoneNumber);
			} 
			else {
				if(!Session.IsLoggedIn())
				{
					MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
					MainActivity.SwitchTab(4);
					return;
				}
				
				// A user out of call credit sees the error and no call starts.
				if(ServerHub.userInfo.IsOutOfCallCredit()) {
					MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Out_Of_Credit);
					return;
				}
				
				// When the country code prompt is shown the number is kept in
				// ServerHub.callDetails, and the call is not started here.
				if(PromptForCountryCode(v, PhoneNumber, MainActivity.OperationCreateCall)) return;
							
				// go!
				Intent i = new Intent(v.getContext(), CallActivity.class);
				i.putExtra("PhoneNumber", PhoneNumber);
				// Set as a static flag before the activity starts.
				CallActivity.createCall = true;
				startActivity(i);				
			}
		}
	}
	
	private boolean PromptForCountryCode(View v, String PhoneNumber, int countryCodeReason) {
		// A stored country code of 0 is treated as unset; the method then shows the prompt, keeps
		// the number and returns true so the caller stops.
		boolean res = false;
		int code = Preferences.getInt(Preference.CountryCode);						
		if(code == 0) {
			MainActivity.ShowMessageAskForCountryCode(countryCodeReason);
			ServerHub.callDetails.SetPhoneNumber(PhoneNumber);
			res = true;
		}
		return res;
	}
	
	private void EchoSettingsKeyPresses(String dialpadEntry) {
		// hidden dial pad command: shows the current echo and audio settings
		
		String delimeter = ";";
		
		boolean echoCancel = Preferences.getBoolean(Preference.EchoCancel);
		int echoCancelInt = echoCancel ? 1 : 0;
		
		int echoTailLength = Preferences.getInt(Preference.EchoTailLength);				
		int echoDelayBufferSize = Preferences.getInt(Preference.EchoDelayBufferSize);	
		int audioPrfile = Preferences.getInt(Preference.AudioProfile);	
		
		// Replaces the field with four values joined by semicolons, e.g. "1;128;4;2" for echo
		// cancel on, followed by the tail length, the delay buffer size and the audio profile.
		String res
			= echoCancelInt + delimeter
			+ echoTailLength + delimeter
			+ echoDelayBufferSize + delimeter
			+ audioPrfile;
			
		textViewPhoneNumber.setText(res);
	}
		
	private void DtxSuppressKeyPresses(String dialpadEntry) {
		// hidden dial pad command: shows or sets the DTX skip value
		if(dialpadEntry == "") {
			textViewPhoneNumber.setText(Preferences.getInt(Preference.DtxSkip)+"");
		} else {
			// A numeric remainder is stored as the new value and shown, e.g. "12" stores 12; text
			// that Integer.parseInt rejects, such as a value beyond int range, shows the stored
			// value instead.
			int dtxSkip;
			try {
				dtxSkip = Integer.parseInt(dialpadEntry);
				Preferences.setInt(Preference.DtxSkip, dtxSkip);
				textViewPhoneNumber.setText(dialpadEntry);
			}
			catch(NumberFormatException e) {
				textViewPhoneNumber.setText(Preferences.getInt(Preference.DtxSkip)+"");
			}
		}
	}
	
	private void KeypadAddContact(String PhoneNumber, View v)
	{
		// add contact
		if(Session.IsCallInProgress())
			return;
		else {
			// The contacts flag is set before the intent is launched, even when no app can handle
			// it.
			Session.contactsChanged = true;

			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, PhoneNumber);
			
			// The insert screen opens only when some app can handle the intent; its result comes
			// back with Session.PICK_CONTACT_CODE.
			if (MainActivity.CanHandleIntent(intent))
			{				
				startActivityForResult(intent, Session.PICK_CONTACT_CODE);
			}
		}
	}
	
	public void OpenBrowser() {
		
		// Opens the URL loaded from resources in onCreate, so it needs onCreate to have run first.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AdUrl));
		startActivity(i);
	}
	
	private void ShowCallQuality() {		
		// Level 2 shows both images, level 1 only the first, and level 0 neither.
		if(callQuality>=2) {
			imageViewQuality2.setVisibility(View.VISIBLE);
			imageViewQuality3.setVisibility(View.VISIBLE);
		}
		else if(callQuality>=1) {
			imageViewQuality2.setVisibility(View.VISIBLE);
			imageViewQuality3.setVisibility(View.GONE);
		}
		else {
			imageViewQuality2.setVisibility(View.GONE);
			imageViewQuality3.setVisibility(View.GONE);
		}
	}
	
	public boolean ShowToast(String text)
    {
        boolean result = true;
        // Shows a long toast only while MainActivity has an instance and CallManager does not mark
        // the app as hidden; it returns whether the toast was shown.
        if(MainActivity.getInstance() != null && !CallManager.isAppHidden)
        {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
        else
            result = false;
        return result;
    }
}

/*
 * Hosts the app's five-tab main screen and serves as a static hub that other screens call to show
 * dialogs, switch tabs and start calls or messages. onCreate copies localised strings into static
 * fields, records itself as the static instance, seeds or repairs preferences, prepares the
 * registration sound and builds the tabs. Services and launch-intent handling start only once the
 * licence is accepted. Incoming intents pass through HandleLaunchIntent to onNewIntent, which
 * routes dialler calls, web provisioning links, notification taps and create-call requests. Most
 * static helpers depend on onCreate having run, because they use the stored instance, tabHost or
 * the static strings. The guarded OK-message helpers share mainDialog and skip a new message while
 * one is still showing.
 */
package com.branotec.android.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.branotec.android.AlarmService;
import com.branotec.android.AppListener;
import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;
import com.branotec.android.notifications.UserNotification;
import com.branotec.android.support.EULA;
import com.branotec.android.support.ExceptionHandler;
import com.branotec.android.support.FileSystem;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity {

	/**
	 * The running main screen, set in onCreate and read by the static helpers through getInstance.
	 * Until then it is null, so the helpers that check it do nothing or return false.
	 */
	private static MainActivity instance;

	public Class<?> GetNotificationClass() {
		return MainActivity.class;
	}

	public static MainActivity getInstance() {
		return instance;
	}

	private final String logTag = MainActivity.class.getName();

	protected TabHost.TabSpec spec;

	/**
	 * Localised texts copied from resources in onCreate so static methods can use them without a
	 * Context. They are null until the first onCreate.
	 */
	public static String Text_Login, Text_Cancel, Text_Yes, Text_No, Text_OK,
			Text_Disable, Text_Enable, Text_Auto_Registration,
			Text_Set_Country_Code, Text_CountryCodePrompt,
			Text_CountryAreaCodePrompt, Text_App_Out_Of_Date,
			Text_Application_Out_Of_Date_Message, Text_Update, Text_Close;
	public static String Error_Login, Error_Session_Expired, Text_Expired,
			Error_Wrong_Version, Error_Wrong_PIN;

	protected static final int AutoProvisionCode = 1;

	public static final String EXTRA_TOKEN = "EXTRA_TOKEN";

	/**
	 * loginDialog holds only the login-error alert. mainDialog holds the latest OK or title
	 * message. DismissDialogs closes both.
	 */
	protected static AlertDialog loginDialog;
	protected static Dialog mainDialog;

	/**
	 * Shared sound pool and the id of its loaded sample. Created in onCreate, then released and
	 * set to null in onDestroy, which PlayRegistrationSound checks.
	 */
	protected static SoundPool sounds;
	/**
	 * Tab tags. The numeric tab positions come from the order in AddTabs: 0 recents, 1 contacts, 2
	 * keypad, 3 messages, 4 status.
	 */
	protected static final String TabMessages = "TabMessages",
			TabContacts = "TabContacts", TabRecents = "TabRecents",
			TabStatus = "TabStatus", TabKeypad = "TabKeypad";
	protected static TabHost tabHost;

	protected static int registerSound, soundPriority = 1;
	/**
	 * HTML fragments that ShowMessageWithOkHTML joins and renders through Html.fromHtml.
	 */
	public static final String FontEnd = "</font>",
			BlueFontStart = "<font color='#17A9E3'>", BoldStart = "<b>",
			BoldEnd = "</b>", BoldUnderlineStart = "<b><u>",
			BoldUnderlineEnd = "</b></u>", SmallStart = "<small>",
			SmallEnd = "</small>", Break = "<br></br>",
			RedFontStart = "<font color='#B30307'>";
	/**
	 * Action strings compared case-insensitively in onNewIntent. OpenAppFromWebLink equals the
	 * standard VIEW action and is also reused for the SMS intent.
	 */
	public static final String OpenAppFromWebLink = "android.intent.action.VIEW",
			ExternalCallMessage = "android.intent.action.CALL_PRIVILEGED";
	/**
	 * Markers that HandleWebToken removes from a link's data string, leaving the token.
	 */
	public static final String webtoken = "?webtoken=",
			provision = "provision";

	public static final String EXTRA_GOTOTAB = "EXTRA_GO_TO_TAB";
	public static final String EXTRA_CREATE_CALL = "EXTRA_CREATE_CALL";
	public static final String ACTION_CREATE_CALL = "ACTION_CREATE_CALL";
	public static final String EXTRA_CONTACT_USEREXT = "EXTRA_CONTACT_USEREXT";
	public static final String EXTRA_SHOW_REGISTERED = "EXTRA_SHOW_REGISTERED";

	/**
	 * These tell ShowMessageAskForCountryCode what to resume once a country code is saved: start a
	 * call, or open the messages screen.
	 */
	public static final int OperationCreateCall = 1;
	public static final int OperationCreateMessage = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Session.SetNotificationClass(MainActivity.class);

		// Strings are loaded before the try block, so the static dialog helpers have text even if
		// the startup steps below fail.
		Text_Login = getResources().getString(R.string.Text_Login);
		Text_Cancel = getResources().getString(R.string.Text_Cancel);
		Text_Yes = getResources().getString(R.string.Text_Yes);
		Text_No = getResources().getString(R.string.Text_No);
		Text_OK = getResources().getString(R.string.Text_OK);
		Text_Enable = getResources().getString(R.string.Text_Enable);
		Text_Disable = getResources().getString(R.string.Text_Disable);
		Text_Auto_Registration = getResources().getString(
				R.string.Text_Auto_Registration);
		Text_Set_Country_Code = getResources().getString(
				R.string.Text_Set_Country_Code);
		Text_CountryCodePrompt = getResources().getString(
				R.string.Text_CountryCodePrompt);
		Text_CountryAreaCodePrompt = getResources().getString(
				R.string.Text_CountryAreaCodePrompt);
		Error_Login = getResources().getString(R.string.Error_Login);
		Error_Session_Expired = getResources().getString(
				R.string.Error_Session_Expired);
		Text_Expired = getResources().getString(R.string.Text_Expired);
		Text_App_Out_Of_Date = getResources().getString(
				R.string.Text_ApplicationOutOfDate);
		Text_Application_Out_Of_Date_Message = getResources().getString(
				R.string.Text_ApplicationOutOfDateMessage);
		Text_Update = getResources().getString(R.string.Text_Update);
		Text_Close = getResources().getString(R.string.Text_Close);
		Error_Wrong_Version = getResources().getString(
				R.string.Error_Wrong_Version);
		Error_Wrong_PIN = getResources().getString(R.string.Text_Wrong_PIN);

		// Until the licence is agreed, a launch starts nothing: no service, alarm or sign-up.
		new EULA(this).ShowWithAgreement(new Runnable() {
			@Override
			public void run() {
				StartServices();
				HandleLaunchIntent();
			}
		});

		try {
			instance = this;
			// Uncaught exceptions on any thread go to an ExceptionHandler built with the log
			// directory.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
					FileSystem.LogFileDir, null));

			// FirstRun false means the app has never run. Defaults are written once, then the flag
			// is set, so later launches only repair values in VerifySettings.
			if (!Preferences.getBoolean(Preference.FirstRun)) {
				SetDefaultSettings();
				Preferences.setBoolean(Preference.FirstRun, true);
			} else {
				VerifySettings();
			}

			// When the licence was accepted on an earlier launch, services also start here, not
			// only through the agreement callback.
			if (Preferences.getBoolean(Preference.AcceptEULA)) {
				StartServices();
			}

			// Up to five simultaneous streams, played on the music stream.
			sounds = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			registerSound = sounds
					.load(this, R.raw.signal_recover, soundPriority);
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error starting the app", ex);
			SwitchTab(4);
		}

		// Tabs are added after startup, so their positions follow AddTabs. Index 2, the keypad, is
		// shown first.
		tabHost = getTabHost();
		int colourTabBackground = getResources().getColor(
				R.color.TabBackground);

		AddTabs();

		tabHost.setCurrentTab(2);

		tabHost.getTabWidget().setBackgroundColor(colourTabBackground);
		// Child 3 is the messages tab. A touch listener runs before the tab's own click handling,
		// so at ACTION_UP the current tab is still the old one. Only a tap on the already selected
		// messages tab clears its back stack and returns to the conversation list. Returning false
		// lets the tab still process the touch.
		tabHost.getTabWidget().getChildAt(3)
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (tabHost.getCurrentTab() == 3) {
								MessageContactsFragmentActivity
										.ClearBackStack();
								MessageContactsFragmentActivity
										.ShowConversationsFragment();
							}
						}
						return false;
					}
				});

		tabHost.getTabWidget().getChildAt(3)
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						/*
						 * Refresh Conversations.
						 */
						SwitchTab(2);
						// Leaving the messages tab for the keypad and coming back selects it
						// again. This round trip is how the long press refreshes it.
						SwitchTab(3);
						return false;
					}
				});
	}

	/**
	 * CallManager is started only when it reports that it is not started. The alarms are scheduled
	 * on every call.
	 */
	private void StartServices() {
		if (!CallManager.IsStarted()) {
			Session.logMessage(logTag, "Warning Starting CallManager!");
			Intent callManager = new Intent(this, CallManager.class);
			startService(callManager);
		}

		AlarmService.scheduleAlarms(new AppListener(), this, true);
		Session.logMessage(logTag, "Alarms Started!");
	}

	/**
	 * Each tab hosts an activity through its intent and has an empty label and an icon drawable.
	 * The order of the addTab calls fixes the indices used by every SwitchTab call, so reordering
	 * them changes what those calls open.
	 */
	public void AddTabs() {
		Intent intRecents = new Intent().setClass(this, RecentActivity.class);
		spec = tabHost
				.newTabSpec(TabRecents)
				.setIndicator("",
						getResources().getDrawable(R.layout.tab_recent))
				.setContent(intRecents);
		tabHost.addTab(spec);

		Intent intAddressBook = new Intent().setClass(this,
				ContactsFragmentActivity.class);
		spec = tabHost
				.newTabSpec(TabContacts)
				.setIndicator("",
						getResources().getDrawable(R.layout.tab_contacts))
				.setContent(intAddressBook);
		tabHost.addTab(spec);

		Intent intKeypad = new Intent().setClass(this, KeypadActivity.class);
		spec = tabHost
				.newTabSpec(TabKeypad)
				.setIndicator("",
						getResources().getDrawable(R.layout.tab_keypad))
				.setContent(intKeypad);
		tabHost.addTab(spec);

		Intent intMessages = new Intent().setClass(this,
				MessageContactsFragmentActivity.class);
		spec = tabHost
				.newTabSpec(TabMessages)
				.setIndicator("",
						getResources().getDrawable(R.layout.tab_voicemail))
				.setContent(intMessages);
		tabHost.addTab(spec);

		Intent intabout = new Intent().setClass(this, StatusActivity.class);
		spec = tabHost
				.newTabSpec(TabStatus)
				.setIndicator("",
						getResources().getDrawable(R.layout.tab_about))
				.setContent(intabout);
		tabHost.addTab(spec);
	}

	/**
	 * Plays only when the preference is on and the pool still exists (it is null after onDestroy).
	 * It uses volume 1 on both channels, priority 1, no loop and normal rate.
	 */
	public static void PlayRegistrationSound() {
		if (Preferences.getBoolean(Preference.RegistrationSound)
				&& sounds != null) {
			sounds.play(registerSound, 1, 1, 1, 0, 1);
		}
	}

	protected void ShowRegistrationIntent() {
		Intent registeringIntent = new Intent(this, RegisterActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses an existing RegisterActivity and removes the activities
		// above it, instead of stacking another copy.
		registeringIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(registeringIntent);
	}

	/**
	 * Starts provisioning only when the app is not yet configured, passing the token as
	 * EXTRA_TOKEN. It uses the static instance, so onCreate must have run first.
	 */
	public static void ShowRegistrationIntentWithToken(String token) {
		if (!Preferences.getBoolean(Preference.AlreadyConfigured)) {
			Intent provisioningIntent = new Intent(getInstance(),
					ProvisioningActivity.class);
			provisioningIntent.putExtra(EXTRA_TOKEN, token);
			provisioningIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getInstance().startActivity(provisioningIntent);
		}
	}

	/**
	 * Tracking ends up true only when it is allowed and at least one of the network or GPS
	 * location providers is enabled. Every other case stores false, including a missing location
	 * service.
	 */
	protected void EnableTracking() {
		if (!Preferences.getBoolean(Preference.TrackingAllowed)) {
			Preferences.setBoolean(Preference.EnableTracking, false);
		} else {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			if (locationManager == null) {
				Preferences.setBoolean(Preference.EnableTracking, false);
				return;
			}

			boolean hasNetworkTracking = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean hasGPSTracking = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (!hasNetworkTracking && !hasGPSTracking) {
				Preferences.setBoolean(Preference.EnableTracking, false);
			} else {
				Preferences.setBoolean(Preference.EnableTracking, true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing isAppHidden lets the guarded dialog helpers show messages again.
		CallManager.isAppHidden = false;

		// Launch intents are handled here only after the licence is accepted; before that, the
		// EULA callback handles them.
		if (Preferences.getBoolean(Preference.AcceptEULA)) {
			HandleLaunchIntent();
		}
	}

	/**
	 * Applies a tab request carried in EXTRA_GOTOTAB, then routes the same intent through
	 * onNewIntent for its action. setIntent(null) marks the intent as consumed, so a later
	 * onResume does not act on it twice.
	 */
	private void HandleLaunchIntent() {
		Intent lastIntent = getIntent();
		if (lastIntent != null) {
			Bundle extras = lastIntent.getExtras();
			if (extras != null) {
				if (getIntent().hasExtra(EXTRA_GOTOTAB)) {
					int tab = extras.getInt(EXTRA_GOTOTAB);
					SwitchTab(tab);
				}
			}

			onNewIntent(lastIntent);
			setIntent(null);
		}
	}

	@Override
	protected void onPause() {
		// While isAppHidden is true, ShowMessageWithOk(String), ShowMessageLogin and
		// ShowTitleMessageWithOk refuse to show anything.
		CallManager.isAppHidden = true;
		Session.contactsChanged = true;

		// Open dialogs are closed before super.onPause runs.
		DismissDialogs();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// unload followed by release frees the sample and then the pool. Setting the field to null
		// stops PlayRegistrationSound from using the released pool.
		if (sounds != null) {
			sounds.unload(registerSound);
			sounds.release();
			sounds = null;
		}

		super.onDestroy();
	}

	/**
	 * The account counts as unset when either stored value is 0. For example, extension 1234 with
	 * PIN 0 returns true, and two non-zero values return false.
	 */
	public static boolean HasNoSettings() {
		long userExt = Preferences.getLong(Preference.UserExt);
		long userPin = Preferences.getLong(Preference.UserPIN);

		if (userExt == 0 || userPin == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Removes the protocol link, then "provision", then "?webtoken=" from the data string, and
	 * uses what remains as the token, but only when all three are present. For example, the
	 * protocol link followed by "provision?webtoken=ab12" yields the token "ab12". String.replace
	 * removes every occurrence of a marker, not just the first.
	 */
	protected void HandleWebToken(Intent intent) {
		String data = intent.getDataString();
		if (data.contains(Session.AppStrings.AppProtocolLink)) {
			data = data.replace(Session.AppStrings.AppProtocolLink, "");
			if (data.contains(provision)) {
				data = data.replace(provision, "");
				if (data.contains(webtoken)) {
					data = data.replace(webtoken, "");
					String token = data;
					ShowRegistrationIntentWithToken(token);
				}
			}
		}
	}

	/**
	 * Intents are ignored while a call is in progress. A null action is ignored too.
	 * ACTION_CREATE_CALL (from CallReceiver) goes to InterceptCall. Any other action opens
	 * registration when the app is not yet configured.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (!Session.IsCallInProgress()) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			// Call and dial actions from the system dialler go to HandleCallFromDialler.
			if (action.equalsIgnoreCase(ExternalCallMessage)
					|| action.equalsIgnoreCase(Intent.ACTION_CALL)
					|| action.equalsIgnoreCase(Intent.ACTION_DIAL)) {
				HandleCallFromDialler(intent);
			} else if (action.equalsIgnoreCase(OpenAppFromWebLink)) {
				HandleWebToken(intent);
			} else if (action.equalsIgnoreCase("IMissedCallNotify")) {
				if (intent.hasExtra(EXTRA_CONTACT_USEREXT)) {
					String newContact = intent.getExtras().getString(
							EXTRA_CONTACT_USEREXT);
					UserNotification.ResetMissedCalls(newContact);
				}

				SwitchTab(0);
			} else if (action.equalsIgnoreCase("INewTextMessageNotify")
					|| action.equalsIgnoreCase("INewVoicemailNotify")) {
				// The extension is completed into a full inbound number before its conversation
				// opens. The new-message count is reset even when no extension came, using an
				// empty string.
				String userext = "";
				if (intent.hasExtra(EXTRA_CONTACT_USEREXT)) {
					userext = intent.getExtras().getString(
							EXTRA_CONTACT_USEREXT);
					String newContact = ServerHub.callDetails
							.CompleteInboundPhoneNumber(userext);
					MessagesFragment.SetContactUserext(newContact);
					ShowMessageScreen(newContact);
				}

				UserNotification.ResetNewMessages(userext);
			} else if (action.equalsIgnoreCase(ACTION_CREATE_CALL)) {
				InterceptCall(intent);
			} else {
				if (!Preferences.getBoolean(Preference.AlreadyConfigured)) {
					ShowRegistrationIntent();
				}
			}
		}
	}

	/**
	 * In-app path: opens the messages fragment for the number with the invite text already filled
	 * in.
	 */
	protected static void InviteUserInternal(String number, String message) {
		MessageContactsFragmentActivity.ShowMessagesFragmentWithMessage(number,
				message, true);
	}

	/**
	 * External path: a VIEW intent on an "sms:" URI carries the text in "sms_body". It is started
	 * only when some activity can handle it.
	 */
	protected static void InviteUserExternal(String number, String message) {
		if (getInstance() != null) {
			Intent smsIntent = new Intent(OpenAppFromWebLink, Uri.parse("sms:"
					+ number));
			smsIntent.putExtra("sms_body", message);
			if (CanHandleIntent(smsIntent)) {
				getInstance().startActivity(smsIntent);
			}
		}
	}

	/**
	 * MATCH_DEFAULT_ONLY limits the lookup to activities that accept CATEGORY_DEFAULT, which
	 * startActivity needs for implicit intents. When nothing matches, an error message is shown
	 * and false is returned.
	 */
	public static boolean CanHandleIntent(Intent intent) {
		PackageManager packageManager = getInstance().getPackageManager();
		ResolveInfo ri = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (ri != null) {
			return true;
		} else {
			ShowMessageWithOk(Session.AppStrings.Error_Not_Available);
		}

		return false;
	}

	/**
	 * Each resource value has a fallback if it cannot be read: country code 0, which later makes
	 * PromptForCountryCode ask the user, and echo cancel off. The other settings are fixed
	 * starting values, with the echo sizes taken from the SettingsActivity defaults.
	 */
	private void SetDefaultSettings() {
		try {
			int defaultCountryCode = getResources().getInteger(
					R.integer.Preference_Default_Country_Code);
			Preferences.setInt(Preference.CountryCode, defaultCountryCode);
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error loading Default Country Code", ex);
			Preferences.setInt(Preference.CountryCode, 0);
		}

		try {
			boolean useEchoCancel = getResources().getBoolean(
					R.bool.Preference_Default_Echo_Cancel);
			Preferences.setBoolean(Preference.EchoCancel, useEchoCancel);
		} catch (Exception ex) {
			Session.logMessage(logTag, "Error Loading Echo Cancel value", ex);
			Preferences.setBoolean(Preference.EchoCancel, false);
		}

		EnableTracking();
		Preferences.setInt(Preference.CallQuality, 2);
		Preferences.setBoolean(Preference.AutoRegister, true);
		Preferences.setInt(Preference.DtxSkip, 100);
		Preferences.setBoolean(Preference.RealTimeVoicemail, true);
		Preferences.setBoolean(Preference.AutoDownloadVoicemails, true);
		Preferences.setBoolean(Preference.AutoUploadVoicemails, true);
		Preferences.setInt(Preference.EchoTailLength, SettingsActivity.DefaultEchoTailLength);
		Preferences.setInt(Preference.EchoDelayBufferSize, SettingsActivity.DefaultEchoDelayBufferSize);
	}

	/**
	 * Repairs stored echo sizes that are zero or negative. The SendSyncPacketSet marker makes
	 * SendSyncPacket switch on only once, so a later change by the user survives the next launch.
	 */
	private void VerifySettings() {
		if (Preferences.getInt(Preference.EchoTailLength) <= 0) {
			Preferences.setInt(Preference.EchoTailLength, SettingsActivity.DefaultEchoTailLength);
		}

		if (Preferences.getInt(Preference.EchoDelayBufferSize) <= 0) {
			Preferences.setInt(Preference.EchoDelayBufferSize, SettingsActivity.DefaultEchoDelayBufferSize);
		}

		if (!Preferences.getBoolean(Preference.SendSyncPacketSet)) {
			Preferences.setBoolean(Preference.SendSyncPacket, true);
			Preferences.setBoolean(Preference.SendSyncPacketSet, true);
		}
	}

	/**
	 * Takes the decoded number after the intent's scheme, so "tel:%2B445551234" becomes
	 * "+445551234" before invalid digits are replaced. An out-of-credit warning is shown, but the
	 * call still goes ahead.
	 */
	public void HandleCallFromDialler(Intent intent) {
		try {
			// Without a login the call is refused, an error is shown and the status tab (index 4)
			// opens.
			if (!Session.IsLoggedIn()) {
				ShowMessageWithOk(Error_Login);
				SwitchTab(4);
			} else {
				if (ServerHub.userInfo.IsOutOfCallCredit()) {
					ShowMessageWithOk(this,
							Session.AppStrings.Error_Out_Of_Credit);
				}

				String phoneNumber = intent.getData().getSchemeSpecificPart();
				phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);

				// When no country code is stored, the dialog takes over and places the call after
				// a code is saved. So the call starts here only when PromptForCountryCode returns
				// false.
				if (!PromptForCountryCode(phoneNumber, OperationCreateCall)) {
					Intent callIntent = new Intent(this, CallActivity.class);
					callIntent.putExtra("PhoneNumber", phoneNumber);
					CallActivity.createCall = true;
					startActivity(callIntent);
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "HandleCallFromDialler", ex);
		}
	}

	/**
	 * Handles ACTION_CREATE_CALL. The number in EXTRA_CREATE_CALL is cleaned, checked for a
	 * country code and then offered in PickAppOrPhoneDialler. An intent without that extra does
	 * nothing.
	 */
	public void InterceptCall(Intent intent) {
		try {
			if (!Session.IsLoggedIn()) {
				ShowMessageWithOk(Error_Login);
				SwitchTab(4);
			} else {
				if (intent.hasExtra(EXTRA_CREATE_CALL)) {
					String dialledNumber = intent.getExtras().getString(
							EXTRA_CREATE_CALL);
					dialledNumber = Session
							.ReplaceInvalidDigits(dialledNumber);

					if (!PromptForCountryCode(dialledNumber,
							OperationCreateCall)) {
						PickAppOrPhoneDialler(dialledNumber);
					}
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "InterceptCall", ex);
		}
	}

	/**
	 * Yes places the call inside the app through CallActivity. No hands a "tel:" ACTION_CALL
	 * intent to the system. Closing the dialog any other way does nothing.
	 */
	public void PickAppOrPhoneDialler(final String dialledNumber) {
		if (getInstance() != null) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent callIntent = new Intent(getInstance(),
								CallActivity.class);
						callIntent.putExtra("PhoneNumber", dialledNumber);
						CallActivity.createCall = true;
						startActivity(callIntent);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + dialledNumber));
						startActivity(intent);
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Complete call using Horizon?")
					.setPositiveButton(Text_Yes, dialogClickListener)
					.setNegativeButton(Text_No, dialogClickListener).show();
		}
	}

	/**
	 * Returns true and opens the country-code dialog when the stored code is 0. It also saves the
	 * number in callDetails so the dialog can resume the operation. For example, dialling
	 * "5551234" with code 0 stores the number and returns true, while code 44 returns false and
	 * stores nothing.
	 */
	public static boolean PromptForCountryCode(String numberDialled,
			int operation) {
		boolean promptForCountry = false;

		int countryCode = Preferences.getInt(Preference.CountryCode);

		if (countryCode == 0) {
			ShowMessageAskForCountryCode(operation);
			promptForCountry = true;
			ServerHub.callDetails.SetPhoneNumber(numberDialled);
		}

		return promptForCountry;
	}

	/**
	 * Shows or hides the whole tab host, content included, whereas ShowTabbar affects only the tab
	 * strip. Both need tabHost, which is set in onCreate.
	 */
	public static void ShowTabs(boolean show) {
		if (show) {
			tabHost.setVisibility(View.VISIBLE);
		} else {
			tabHost.setVisibility(View.GONE);
		}
	}

	public static void ShowTabbar(boolean show) {
		if (show) {
			tabHost.getTabWidget().setVisibility(View.VISIBLE);
		} else {
			tabHost.getTabWidget().setVisibility(View.GONE);
		}
	}

	public static boolean IsTabbarVisible() {
		return tabHost.getTabWidget().getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows the stored extension and PIN in a dialog that only its OK button closes. Returns false
	 * when the activity is missing or finishing. For example, extension 1234 and PIN 5678 appear
	 * bold and underlined after their labels, with the header on its own line. mainDialog is
	 * replaced without checking whether another one is showing.
	 */
	public static boolean ShowMessageWithOkHTML(Activity activity) {
		if (activity == null || activity.isFinishing()) {
			return false;
		}

		String userExt = String
				.valueOf(Preferences.getLong(Preference.UserExt));
		String userPin = String
				.valueOf(Preferences.getLong(Preference.UserPIN));

		mainDialog = new Dialog(activity, R.style.Theme_CustomDialog);
		LayoutInflater inflater = instance.getLayoutInflater();
		// Inflating against a throwaway parent with attachToRoot false gives the root view layout
		// parameters of that parent type without attaching it.
		View view = inflater.inflate(R.layout.alertdialog, new LinearLayout(
				activity), false);
		TextView textViewMessage = (TextView) view
				.findViewById(R.id.textViewMessage);
		LinearLayout buttonOk = (LinearLayout) view
				.findViewById(R.id.buttonOk);

		String registrationTextHeader = getInstance().getResources().getString(
				R.string.Text_Registration_Header);
		String registrationTextNumber = getInstance().getResources().getString(
				R.string.Text_Registration_Number);
		String registrationTextPIN = getInstance().getResources().getString(
				R.string.Text_Registration_PIN);

		String htmlMessage = BlueFontStart + BoldStart
				+ registrationTextHeader + BoldEnd + Break + Break + FontEnd
				+ BlueFontStart + registrationTextNumber + " "
				+ BoldUnderlineStart + userExt + BoldUnderlineEnd + Break
				+ FontEnd + BlueFontStart + registrationTextPIN + " "
				+ BoldUnderlineStart + userPin + BoldUnderlineEnd;

		textViewMessage.setText(Html.fromHtml(htmlMessage),
				TextView.BufferType.SPANNABLE);

		// OK closes this dialog, even when a newer message has replaced it as mainDialog.
		final Dialog okDialog = mainDialog;
		mainDialog.setCancelable(false);
		mainDialog.setContentView(view);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (okDialog.isShowing()) {
					okDialog.dismiss();
				}
			}
		});

		mainDialog.show();
		return true;
	}

	/**
	 * Plain-text form of the same dialog. This overload does not check isAppHidden or whether a
	 * mainDialog is showing; the String-only overload does that.
	 */
	@SuppressLint("NewApi")
	public static boolean ShowMessageWithOk(Activity activity, String message) {
		if (activity == null || activity.isFinishing()) {
			return false;
		}

		mainDialog = new Dialog(activity, R.style.Theme_CustomDialog);
		LayoutInflater inflater = instance.getLayoutInflater();
		View view = inflater.inflate(R.layout.alertdialog, new RelativeLayout(
				activity), false);
		TextView textViewMessage = (TextView) view
				.findViewById(R.id.textViewMessage);
		LinearLayout buttonOk = (LinearLayout) view
				.findViewById(R.id.buttonOk);
		textViewMessage.setText(message);

		// OK closes this dialog, even when a newer message has replaced it as mainDialog.
		final Dialog okDialog = mainDialog;
		mainDialog.setCancelable(false);
		mainDialog.setContentView(view);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (okDialog.isShowing()) {
					okDialog.dismiss();
				}
			}
		});

		mainDialog.show();

		return true;
	}

	/**
	 * Shows the login error at most once at a time. Returns false while the app is hidden, before
	 * onCreate, or while an earlier login alert is still showing. The OK handler is empty because
	 * AlertDialog buttons close the dialog themselves.
	 */
	public static boolean ShowMessageLogin() {

		if (CallManager.isAppHidden || getInstance() == null) {
			return false;
		}

		if (loginDialog != null && loginDialog.isShowing()) {
			return false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
		builder.setTitle(Error_Login);
		builder.setPositiveButton(Text_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		loginDialog = builder.create();
		loginDialog.show();

		return true;
	}

	/**
	 * Drops the message and returns false while the app is hidden or another mainDialog is
	 * showing, so this path never replaces a message that is already open.
	 */
	public static boolean ShowMessageWithOk(String message) {
		if (CallManager.isAppHidden) {
			return false;
		} else if (mainDialog != null && mainDialog.isShowing()) {
			return false;
		}

		return MainActivity.ShowMessageWithOk(instance, message);
	}

	/**
	 * Any exception from dismissing is logged, so onPause still reaches super.onPause.
	 */
	protected void DismissDialogs() {
		try {
			if (mainDialog != null && mainDialog.isShowing()) {
				mainDialog.dismiss();
			}

			if (loginDialog != null && loginDialog.isShowing()) {
				loginDialog.dismiss();
			}

		} catch (Exception ex) {
			Session.logMessage(logTag, "", ex);
		}
	}

	/**
	 * Shown under the same conditions as ShowMessageWithOk(String). Storing the dialog in
	 * mainDialog makes it block those messages and lets DismissDialogs close it.
	 */
	public static boolean ShowTitleMessageWithOk(String title, String message) {
		if ((mainDialog == null || !mainDialog.isShowing())
				&& getInstance() != null && !CallManager.isAppHidden) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
			TextView textView = new TextView(getInstance());
			builder.setTitle(title);
			textView.setText(message);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			builder.setView(textView);

			builder.setPositiveButton(Text_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mainDialog = builder.create();
			mainDialog.show();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Always returns true. The dialog is cancelable and is not kept in mainDialog, so
	 * DismissDialogs does not close it.
	 */
	public static boolean ShowMessageAskForCountryCode(final int operation) {
		LayoutInflater inflater = LayoutInflater.from(getInstance());
		View view = inflater.inflate(R.layout.country_code_prompt, null, false);
		final Dialog dialog = new Dialog(getInstance());
		dialog.setContentView(view);
		dialog.setTitle(Text_Set_Country_Code);

		dialog.setCancelable(true);

		final TextView textViewPromptText = (TextView) view
				.findViewById(R.id.textViewPromptText);
		final EditText editTextAreaCode = (EditText) view
				.findViewById(R.id.editTextAreaCode);
		final EditText editTextCountryCode = (EditText) view
				.findViewById(R.id.editTextCountryCode);
		final Button buttonSetCountryCode = (Button) view
				.findViewById(R.id.buttonSetCountryCode);

		try {
			// The field's starting text decides the first layout. Country code 1 also needs an
			// area code; any other number hides that field. Empty or non-numeric text makes
			// parseLong throw and falls back to the country-only prompt.
			if (Long.parseLong(editTextCountryCode.getText().toString()) == 1) {
				textViewPromptText.setText(Text_CountryAreaCodePrompt);

				editTextAreaCode.setVisibility(View.VISIBLE);
			} else {
				textViewPromptText.setText(Text_CountryCodePrompt);

				editTextAreaCode.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			Session.logMessage("Prompt for Country Code",
					"Country Code was not a number!", ex);

			textViewPromptText.setText(Text_CountryCodePrompt);

			editTextAreaCode.setVisibility(View.GONE);
		}

		editTextCountryCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Repeats the same check on each edit. For example, typing "1" shows the area-code
				// field, and "14" hides it again.
				try {
					if (Long.parseLong(editTextCountryCode.getText()
							.toString()) == 1) {
						textViewPromptText.setText(Text_CountryAreaCodePrompt);

						editTextAreaCode.setVisibility(View.VISIBLE);
					} else {
						textViewPromptText.setText(Text_CountryCodePrompt);

						editTextAreaCode.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					Session.logMessage("Prompt for Country Code",
							"Country Code was not a number!", ex);

					textViewPromptText.setText(Text_CountryCodePrompt);

					editTextAreaCode.setVisibility(View.GONE);
				}
			}
		});

		buttonSetCountryCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A country code that fails to parse is stored as 0, so the next call or message
				// prompts again. An area code that fails to parse, such as an empty hidden field,
				// is also stored as 0.
				try {
					int countryCode = Integer.parseInt(Session
							.RemoveLeadingZeroes(editTextCountryCode.getText()
									.toString()));
					Preferences.setInt(Preference.CountryCode, countryCode);
				} catch (Exception ex) {
					Preferences.setInt(Preference.CountryCode, 0);
				}

				try {
					int areaCode = Integer.parseInt(Session
							.RemoveLeadingZeroes(editTextAreaCode.getText()
									.toString()));

					Preferences.setInt(Preference.AreaCode, areaCode);
				} catch (Exception ex) {
					Preferences.setInt(Preference.AreaCode, 0);
				}

				// Resumes the operation with the number saved by PromptForCountryCode: either a
				// call through CallActivity, or that number's conversation on the messages tab
				// (index 3).
				switch (operation) {
				case OperationCreateCall:
					Intent callIntent = new Intent(getInstance(),
							CallActivity.class);
					callIntent.putExtra("PhoneNumber",
							ServerHub.callDetails.GetPhoneNumber());
					CallActivity.createCall = true;
					getInstance().startActivity(callIntent);
					break;
				case OperationCreateMessage:
					SwitchTab(3);
					MessageContactsFragmentActivity
							.ShowMessagesFragment(ServerHub.callDetails
									.GetPhoneNumber());
					break;
				}

				dialog.dismiss();

			}
		});

		dialog.show();

		return true;
	}

	/**
	 * Enable turns auto-registration back on and retries the login. Disable leaves the settings
	 * unchanged.
	 */
	public static boolean ShowContineAutoRegister() {
		if (getInstance() == null) {
			return false;
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Preferences.setBoolean(Preference.AutoRegister, true);
					StatusActivity.TryLogin();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
		builder.setMessage(Text_Auto_Registration)
				.setPositiveButton(Text_Enable, dialogClickListener)
				.setNegativeButton(Text_Disable, dialogClickListener).show();

		return true;
	}

	public static boolean ShowMessageWithInvite(String destinationExt) {
		boolean wasHandled = false;
		if (getInstance() != null) {

			View view = LayoutInflater.from(getInstance()).inflate(
					R.layout.popup_invite, null, false);
			final Dialog dialog = new Dialog(getInstance());
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.setTitle(Session.AppStrings.Error_Invalid_Voicemail_Title);

			TextView textViewNumber = (TextView) view
					.findViewById(R.id.textViewNumber);
			TextView textViewMessage = (TextView) view
					.findViewById(R.id.textViewMessage);
			Button buttonInvite = (Button) view.findViewById(R.id.buttonInvite);
			Button buttonOk = (Button) view.findViewById(R.id.buttonOk);

			// Only a leading "00", the international prefix, becomes "+"; for example "0044123" is
			// shown as "+44123" and "0201004" stays as it is. The displayed form is also the
			// number passed to InviteUser.
			final String displayNumber = destinationExt.replaceFirst("^00", "+");
			textViewNumber.setText(displayNumber);
			textViewMessage.setText(Session.AppStrings.Text_Invalid_Number);

			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// Invite passes the displayed number to InviteUser, then closes the dialog.
			buttonInvite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InviteUser(displayNumber);
					dialog.dismiss();
				}
			});

			dialog.show();
			wasHandled = true;
		}

		return wasHandled;
	}

	public static String GetString(int resourceId) {
		return getInstance().getString(resourceId);
	}

	/**
	 * The invite text gets the app name substituted and the link appended after a space. Accounts
	 * that support SMS send it as an in-app message; others hand it to an external SMS app.
	 */
	public static void InviteUser(String number) {
		String Text_SMS_Invite = GetString(R.string.Text_SMSInvite);
		Text_SMS_Invite = Session.ReplaceAppName(Text_SMS_Invite);

		String message = Text_SMS_Invite + " "
				+ GetString(R.string.Text_SMSInvite_Url);

		if (ServerHub.userInfo.SupportsSMS()) {
			InviteUserInternal(number, message);
		} else {
			InviteUserExternal(number, message);
		}
	}

	public static void ShowToast(Activity activity, int resId) {
		Toast message = Toast.makeText(activity, resId, Toast.LENGTH_LONG);
		message.setDuration(Toast.LENGTH_LONG);
		message.show();
	}

	/**
	 * Restarts login through StatusActivity and shows the toast on the main instance rather than
	 * on the activity passed in.
	 */
	public static void HandleSessionExpired(Activity activity) {
		StatusActivity.LoginAfterSessionExpired();
		ShowToast(getInstance(), R.string.Text_Session_Expired_Message);
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. Update views the market details
	 * page for Session.PackageName; Close finishes the main activity.
	 */
	public static boolean ShowWrongVersion() {
		if (getInstance() == null) {
			return false;
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Intent.ACTION_VIEW);
					intent.setData(Uri
							.parse("market://details?id="
									+ Session.PackageName));
					getInstance().startActivity(intent);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					getInstance().finish();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
		builder.setMessage(Text_Application_Out_Of_Date_Message)
				.setPositiveButton(Text_Update, dialogClickListener)
				.setNegativeButton(Text_Close, dialogClickListener)
				.setCancelable(false)
				.setTitle(Session.AppName + " " + Text_App_Out_Of_Date)
				.setIcon(R.drawable.icon_app).show();

		return true;
	}

	public boolean ShowMessageWithYesNo(String message) {
		if (getInstance() == null) {
			return false;
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(Text_Yes, dialogClickListener)
				.setNegativeButton(Text_No, dialogClickListener).show();

		return true;
	}

	public static void ShowMessageScreen(String userExt) {
		MessageContactsFragmentActivity.ShowMessagesFragment(userExt);
	}

	/**
	 * Does nothing before onCreate. Indices follow the order in AddTabs.
	 */
	public static void SwitchTab(int tabIndex) {
		if (getInstance() != null) {
			getInstance().getTabHost().setCurrentTab(tabIndex);
		}
	}

	/**
	 * Returns -1 when there is no instance; otherwise returns the current index in AddTabs order.
	 */
	public static int GetCurrentTab() {
		if (getInstance() == null) {
			return -1;
		} else {
			return getInstance().getTabHost().getCurrentTab();
		}
	}

}

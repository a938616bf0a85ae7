package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.layout.MainActivity;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.Arrays;

import stubs.Call;
import stubs.StubServer;

/** Jobs 6, 7, 9, 10 and 38: placing a call and what the user does during it. */
public class CallTest extends CallJobTest
{
	private static final String OffNet = "00441234567890";

	private LinkPlusActivity LoggedIn()
	{
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		// Job 32 (the country-code prompt) is another job: the user has answered it.
		Preferences.setInt(Preference.CountryCode, 44);
		return main;
	}

	private static String Shown(Activity call, int id)
	{
		return ((TextView) call.findViewById(id)).getText().toString();
	}

	/** Job 6: Keypad digits + Call to another account; it rings, answers, talks, and the end is logged. */
	@Test
	public void CallToAnotherAccountIsAnsweredTimedAndLogged()
	{
		LinkPlusActivity main = LoggedIn();
		StubServer.Account other = Stub.CreateAccount(false, 0);
		other.callAnswer = StubServer.CALL_RING;
		Dial(main, "00" + other.ext);
		Activity call = StartNext(CallActivity.class);
		Call atStub = StubCall(Call.RINGING);
		assertEquals(other.ext, atStub.calleeExt);
		assertFalse(atStub.line);
		// Low while ringing only lights the button: the call starts at the stored quality, High.
		call.findViewById(R.id.buttonLow).performClick();
		atStub.Answer();
		WaitForVoiceBothWays(atStub);
		assertTrue(call.findViewById(R.id.buttonHigh).isSelected());
		assertFalse(call.findViewById(R.id.buttonLow).isSelected());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(Shown(call, R.id.chrono), Shown(call, R.id.chrono).compareTo("00:02") >= 0);
		assertEquals("#" + other.ext, Shown(call, R.id.numberTextView));
		call.findViewById(R.id.endCallButton).performClick();
		assertTrue(atStub.WaitForState(Call.ENDED, 10000));
		WaitForRecentCall("DIALLED #" + other.ext);
	}

	/** Job 7: mute, speaker, a keypad digit, the three qualities and End, during an off-net call. */
	@Test
	public void InCallControlsReachTheFarEnd()
	{
		LinkPlusActivity main = LoggedIn();
		Dial(main, OffNet);
		Activity call = StartNext(CallActivity.class);
		Call atStub = StubCall(Call.ANSWERED);
		assertTrue(atStub.line);
		WaitForVoiceBothWays(atStub);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

		call.findViewById(R.id.buttonMute).performClick();
		call.findViewById(R.id.buttonSpeaker).performClick();
		assertTrue(audio.isMicrophoneMute());
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.bt_mute_selected, shadowOf(call.findViewById(R.id.buttonMute).getBackground()).getCreatedFromResId());
		call.findViewById(R.id.buttonLow).performClick();
		call.findViewById(R.id.buttonMedium).performClick();
		call.findViewById(R.id.buttonHigh).performClick();
		assertTrue(call.findViewById(R.id.buttonHigh).isSelected());
		WaitFor("quality metas", () -> atStub.GetMetaReceived().containsAll(Arrays.asList(0, 1, 2)));

		// Keypad: the call screen gives way to the Keypad tab, whose digits go out as DTMF.
		call.findViewById(R.id.buttonKeypad).performClick();
		Activity keypad = Tab(main, 2);
		keypad.findViewById(R.id.button5).performClick();
		WaitFor("DTMF 5", () -> atStub.GetMetaReceived().contains(15));
		keypad.findViewById(R.id.buttonCall).performClick();
		call = StartNext(CallActivity.class);
		assertNull("Back only reopens the call screen", NextStartedActivity());

		call.findViewById(R.id.endCallButton).performClick();
		WaitFor("Stop at the far end", () -> atStub.GetMetaReceived().contains(Call.MetaStop));
		assertTrue(call.isFinishing());
		WaitForRecentCall("DIALLED " + OffNet);
	}

	/** Job 6: a busy and an unknown destination show their errors; two digits or no login place nothing. */
	@Test
	public void CallErrorsAndGates()
	{
		Provision();
		Preferences.setBoolean(Preference.AutoRegister, false);
		LinkPlusActivity main = Launch();
		Preferences.setInt(Preference.CountryCode, 44);
		Dial(main, OffNet);
		assertTrue(Texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.Error_Login)));
		assertNull(NextStartedActivity());

		Tab(main, 4).findViewById(R.id.buttonLogin).performClick();
		WaitFor("logged in", () -> Stub.IsRegistered(account.ext) && Session.IsLoggedIn());
		Dial(main, "12");
		assertNull(NextStartedActivity());

		StubServer.Account busy = Stub.CreateAccount(false, 0);
		busy.callAnswer = StubServer.CALL_BUSY;
		StubServer.Account offline = Stub.CreateAccount(false, 0);
		String[][] cases = { { busy.ext, main.getString(R.string.Error_Busy) },
				{ offline.ext, main.getString(R.string.Error_Phone_Not_Registered) } };
		for (String[] c : cases)
		{
			Dial(main, "00" + c[0]);
			Activity call = StartNext(CallActivity.class);
			WaitFor("error " + c[1], () -> Shown(call, R.id.numberTextView).equals(c[1]));
			call.findViewById(R.id.endCallButton).performClick();
			WaitFor("call over", () -> !Session.IsCallInProgress());
		}
	}

	/** Job 38: '*' outside a call changes the quality bars, and the next call asks for that quality. */
	@Test
	public void StarSetsTheNextCallsQuality()
	{
		LinkPlusActivity main = LoggedIn();
		Activity keypad = Tab(main, 2);
		String typed = Shown(keypad, R.id.textViewPhoneNumber);
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.imageViewQuality3).getVisibility());
		keypad.findViewById(R.id.buttonAsterisk).performClick();
		assertEquals(View.GONE, keypad.findViewById(R.id.imageViewQuality2).getVisibility());
		assertEquals(View.GONE, keypad.findViewById(R.id.imageViewQuality3).getVisibility());
		assertEquals(typed, Shown(keypad, R.id.textViewPhoneNumber));

		Dial(main, OffNet);
		Activity call = StartNext(CallActivity.class);
		assertEquals(0, StubCall(Call.ANSWERED).quality);
		assertTrue(call.findViewById(R.id.buttonLow).isSelected());
		call.findViewById(R.id.endCallButton).performClick();
	}

	/** Job 9: another app hands over a CALL intent with tel: data; the call is placed. */
	@Test
	public void CallIntentFromAnotherAppPlacesTheCall()
	{
		LinkPlusActivity main = LoggedIn();
		// The dialler encodes the number as written in a contact: "+", " " and "/" arrive as %2B, %20 and %2F.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", "+44 1234/567890", null)).setClass(main, LinkPlusActivity.class);
		// LinkPlusActivity is singleTask and running: Android hands it the intent.
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, intent);
		Activity call = StartNext(CallActivity.class);
		assertEquals("441234567890", StubCall(Call.ANSWERED).calleeExt);
		call.findViewById(R.id.endCallButton).performClick();
	}

	/** Job 10: the dialler's NEW_OUTGOING_CALL is intercepted; Yes places the call through the app. */
	@Test
	public void InterceptedDiallerCallGoesThroughTheApp()
	{
		LinkPlusActivity main = LoggedIn();
		Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, OffNet);
		// The number that the system would call once the broadcast is over (null: no system call).
		String[] systemCall = { "unset" };
		BroadcastReceiver system = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				systemCall[0] = getResultData();
			}
		};
		main.sendOrderedBroadcast(outgoing, null, system, null, Activity.RESULT_OK, OffNet, null);
		Idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		assertNull("the system call is cancelled", systemCall[0]);
		// MainActivity (singleTask) takes the latest intent, ACTION_CREATE_CALL, and asks again.
		StartNext(MainActivity.class);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(ask, again);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity call = StartNext(CallActivity.class);
		assertEquals("441234567890", StubCall(Call.ANSWERED).calleeExt);
		call.findViewById(R.id.endCallButton).performClick();

		// No: the system places the call, and its own broadcast goes through without the choice.
		main.sendOrderedBroadcast(outgoing, null, system, null, Activity.RESULT_OK, OffNet, null);
		Idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Idle();
		assertEquals("tel:" + OffNet, NextStartedActivity().getDataString());
		AlertDialog no = ShadowAlertDialog.getLatestAlertDialog();
		main.sendOrderedBroadcast(outgoing, null, system, null, Activity.RESULT_OK, OffNet, null);
		Idle();
		assertEquals(OffNet, systemCall[0]);
		assertSame(no, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Job 9 while offline: no call is placed, and once online again the next call goes through. */
	@Test
	public void CallAttemptedOfflineDoesNotBlockTheNextCall()
	{
		LinkPlusActivity main = LoggedIn();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + OffNet)).setClass(main, LinkPlusActivity.class);
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, intent);
		StartNext(CallActivity.class).onBackPressed();
		shadowOf(connectivity).setActiveNetworkInfo(network);

		Dial(main, OffNet);
		Activity call = StartNext(CallActivity.class);
		assertEquals("441234567890", StubCall(Call.ANSWERED).calleeExt);
		call.findViewById(R.id.endCallButton).performClick();
	}
}

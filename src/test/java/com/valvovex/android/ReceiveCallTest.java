/*
 * Tests incoming calls from stub accounts. Ring makes the stub call the provisioned, logged-in
 * account and checks that the ringing screen names the caller. Each test then answers the call,
 * rejects it, or lets the stub cancel it. Outcomes are checked at the stub through StubCall, on
 * screen, in the recent-call log, and in the audio mode, keyguard and notification state.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import com.branotec.android.R;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.layout.RingingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.Call;
import stubs.StubServer;

/** Job 8: another account calls the user. */
public class ReceiveCallTest extends CallJobTest
{
	/** The stub offers a call from a new account; the ringing screen shows the caller. */
	private Activity Ring(StubServer.Account caller)
	{
		// The caller is shown with a leading '+', while the recent-call log checks use a '00'
		// prefix for the same extension.
		Stub.CallUser(caller.ext, account.ext);
		Activity ringing = StartNext(RingingActivity.class);
		assertTrue(Texts(ringing.getWindow().getDecorView()).toString(),
				Texts(ringing.getWindow().getDecorView()).contains("+" + caller.ext));
		return ringing;
	}

	@Test
	public void AcceptedCallTalksAndIsLoggedAnswered()
	{
		Provision();
		LaunchLoggedIn();
		StubServer.Account caller = Stub.CreateAccount(false, 0);
		Ring(caller).findViewById(R.id.buttonAccept).performClick();
		Activity call = StartNext(CallActivity.class);
		// StubCall returns the stub's side of the call in the given state; here the accept must
		// have answered it.
		Call atStub = StubCall(Call.ANSWERED);
		WaitForVoiceBothWays(atStub);
		atStub.HangUp();
		WaitFor("call ended on screen", () -> Texts(call.getWindow().getDecorView()).contains(call.getString(R.string.Text_Call_Ended)));
		WaitForRecentCall("ANSWERED 00" + caller.ext);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Checked only after the ended screen and the log entry, so the call's teardown has run
		// before the audio mode is read.
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void RejectedOrCancelledCallIsMissed()
	{
		Provision();
		LaunchLoggedIn();
		StubServer.Account first = Stub.CreateAccount(false, 0);
		Ring(first).findViewById(R.id.buttonReject).performClick();
		// The stub sees a rejected call as busy, and the app still logs it as missed.
		StubCall(Call.BUSY);
		assertTrue("the lock screen is back", KeyguardEnabled());
		WaitForRecentCall("MISSED 00" + first.ext);

		StubServer.Account second = Stub.CreateAccount(false, 0);
		Activity ringing = Ring(second);
		// The stub hangs up while the call is still ringing, which is the caller cancelling.
		StubCall(Call.RINGING).HangUp();
		WaitFor("ringing screen closes", () -> ringing.isFinishing());
		WaitForRecentCall("MISSED 00" + second.ext);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 is read as the missed-call notification, so any earlier notification would break
		// this check.
		Notification missed = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(ringing.getString(R.string.Text_Missed_Call), missed.extras.getString(Notification.EXTRA_TITLE));
	}

	private static boolean KeyguardEnabled()
	{
		KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
		// Reads the enabled flag from Robolectric's shadow of a new lock.
		return shadowOf(keyguard.newKeyguardLock("test")).isEnabled();
	}
}

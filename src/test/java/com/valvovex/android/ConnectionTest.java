/*
 * Checks that the app stays registered at the in-process stub. A heartbeat alarm is fired by hand,
 * and the app must then start AppService, which pings and sends a sync packet. A dropped push
 * socket and a server kick must each lead back to registration. A connectivity broadcast with no
 * active network must unregister the app, and a later broadcast with the network back must
 * register it again. Each test provisions an account, launches logged in, and polls with WaitFor,
 * which idles the main looper and runs recorded service starts between checks.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.branotec.android.AppService;
import com.branotec.android.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.ThreadPoolExecutor;

/** Jobs 35 and 36: the heartbeat alarm, and staying registered when the connection drops. */
public class ConnectionTest extends JobTest
{
	@Test
	public void HeartbeatAlarmPingsAndSyncs()
	{
		Provision();
		// The app's second start, from which it sends sync packets.
		Launch();
		LaunchLoggedIn();
		// The count is taken before the alarm, so news + 1 below means exactly one new news text.
		int news = Stub.GetNewsTexts(account.ext).size();
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm heartbeat = shadowOf(alarms).peekNextScheduledAlarm();
		// 10 * 60 * 1000 ms is a ten-minute repeat interval.
		assertEquals(10 * 60 * 1000L, heartbeat.getIntervalMs());

		shadowOf(alarms).fireAlarm(heartbeat);
		Idle();
		// Peeking leaves the start recorded, so WaitFor's RunStartedServices still creates and
		// runs the service.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(AppService.class.getName(), started.getComponent().getClassName());
		WaitFor("two pings and a news packet", () -> account.pings.get() == 2 && Stub.GetNewsTexts(account.ext).size() == news + 1);
		assertTrue(Stub.IsRegistered(account.ext));
	}

	@Test
	public void RegistersAgainAfterThePushSocketCloses()
	{
		Provision();
		LaunchLoggedIn();

		Stub.DropPushSocket(account.ext);
		WaitFor("registered again after the socket closed", () -> Stub.IsRegistered(account.ext));

		// The server's cancel: the app stops registering and asks whether to go on.
		Stub.KickUser(account.ext);
		// getLatestAlertDialog is null until some dialog exists, so null is checked before
		// isShowing.
		WaitFor("the auto-registration question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// While the question is up, the app must not have registered again on its own.
		assertFalse(Stub.IsRegistered(account.ext));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor("registered again after Enable", () -> Stub.IsRegistered(account.ext) && Session.IsLoggedIn());
	}

	@Test
	public void RegistersAgainWhenConnectivityReturns()
	{
		Provision();
		LaunchLoggedIn();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivity.getActiveNetworkInfo();

		// A null active network is the shadow's no-connection state, and the broadcast is sent by
		// hand to announce it.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// An active count of zero means the listener task has ended, so reconnecting does not race
		// the old listener's last pass over the push socket.
		WaitFor("unregistered and the listener ended", () -> !Stub.IsRegistered(account.ext)
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);

		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		WaitFor("registered again", () -> Stub.IsRegistered(account.ext));
	}
}

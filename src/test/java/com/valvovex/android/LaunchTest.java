/*
 * Checks launching the app: the first launch with an account, and the licence dialog declined and
 * then agreed. A first launch must store defaults, start the call service, schedule an alarm and
 * open on the keypad tab. A decline must finish the activity and leave no service, alarm, started
 * activity or registration behind, on a fresh install and on one with an account. Once the licence
 * is agreed, the agreement is stored and a later launch shows no dialog.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 40: launching the app, and its licence agreement. */
public class LaunchTest extends JobTest
{
	@Test
	public void FirstLaunchWritesDefaultsStartsTheServiceAndOpensOnKeypad()
	{
		// The account is provisioned before launch so that this is a first run with an account.
		Provision();
		LinkPlusActivity main = Launch();

		// The first launch sets FirstRun and writes the CallQuality default of 2.
		assertTrue(Preferences.getBoolean(Preference.FirstRun));
		assertEquals(2, Preferences.getInt(Preference.CallQuality));
		assertTrue(CallManager.IsStarted());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Starting the service also scheduled an alarm.
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		// Five tabs are built, and the current one is index 2, the keypad.
		assertEquals(2, main.getTabHost().getCurrentTab());
	}

	@Test
	public void LicenceDeclinedStartsNothingAndAgreedGoesOnAndIsRemembered()
	{
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Declined on a fresh install, then on one with an account.
		for (boolean provisioned : new boolean[] { false, true })
		{
			if (provisioned)
			{
				Provision();
			}
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), LinkPlusActivity.class);
			// setup() runs the activity through create, start and resume, so the licence dialog is
			// up before anything is clicked.
			LinkPlusActivity declined = Robolectric.buildActivity(LinkPlusActivity.class, launcher).setup().get();
			AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(eula.isShowing());
			Button decline = eula.getButton(DialogInterface.BUTTON_NEGATIVE);
			assertEquals(View.VISIBLE, decline.getVisibility());
			assertEquals("Close", decline.getText().toString());
			decline.performClick();
			// Idle lets the work posted by the click run before the checks.
			Idle();
			assertTrue(declined.isFinishing());
			assertFalse(Preferences.getBoolean(Preference.AcceptEULA));
			assertNull(NextStartedActivity());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
			assertNull(shadowOf(alarms).getNextScheduledAlarm());
			// On the fresh-install pass the short-circuit skips the registration check, because no
			// account exists then.
			assertFalse(provisioned && Stub.IsRegistered(account.ext));
		}

		// Agreed: the service and the alarm start at once (ScreensTest sees a fresh install go on to sign-up).
		Launch();
		assertTrue(Preferences.getBoolean(Preference.AcceptEULA));
		assertTrue(CallManager.IsStarted());
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		// Clearing the recorded dialogs lets the null below show that the second launch opened no
		// licence dialog.
		ShadowAlertDialog.reset();
		Launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

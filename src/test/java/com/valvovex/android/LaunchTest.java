package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.valvovex.android.layout.LinkPlusActivity;
import com.valvovex.android.layout.LinkPlusRegisterActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1: launching the app. */
public class LaunchTest extends JobTest
{
	@Test
	public void FirstLaunchWritesDefaultsStartsTheServiceAndOpensOnKeypad()
	{
		Provision();
		LinkPlusActivity main = Launch();

		assertTrue(Preferences.getBoolean(Preference.FirstRun));
		assertEquals(2, Preferences.getInt(Preference.CallQuality));
		assertTrue(CallManager.IsStarted());
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(2, main.getTabHost().getCurrentTab());
		System.out.println(Texts(main.getWindow().getDecorView()));
	}

	@Test
	public void UnconfiguredInstallGoesOnToSignUp()
	{
		LinkPlusActivity main = Launch();

		Intent next = NextStartedActivity();
		assertEquals(LinkPlusRegisterActivity.class.getName(), next.getComponent().getClassName());
	}
}

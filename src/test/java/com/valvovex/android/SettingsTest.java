/*
 * Robolectric tests for the Settings screen. Values typed there reach Preferences only when Done
 * is pressed, and the new country code then lets a call go straight to the call screen. Get
 * Location fills the GPS fields from the last known fix. Tracking sends a position to the stub
 * only after it is switched on for an account that allows it. OpenSettings reaches the screen
 * through the Status tab's Advanced button, and Done presses the save button and then drives the
 * controller through pause, stop and destroy. Locations gives the shadow of the system
 * LocationManager, which fixes built by Fix are set on or pushed through.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.layout.SettingsActivity;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import stubs.StubServer;

/** Jobs 31, 33 and 34: Settings, its GPS fields, and tracking. */
public class SettingsTest extends JobTest
{
	@Test
	public void SettingsAreSavedAndUsed() throws InterruptedException
	{
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		ActivityController<SettingsActivity> settings = OpenSettings(main);
		// A position stored on another thread shows in the open screen.
		Preferences.setFloat(Preference.GPSLatitude, 48.8566f);
		// UpdateScreenFromThread runs off the main thread; join ensures it has returned before
		// polling starts.
		Thread update = new Thread(SettingsActivity::UpdateScreenFromThread);
		update.start();
		update.join();
		// The field may change only after work posted to the main thread has run, so the test
		// polls; 48.8566f prints as "48.8566".
		WaitFor("the position in the field", () -> ((EditText) settings.get().findViewById(R.id.editTextGPSLatitude)).getText().toString().equals("48.8566"));
		((EditText) settings.get().findViewById(R.id.editTextCountryCode)).setText("44");
		((EditText) settings.get().findViewById(R.id.editTextEchoTailLength)).setText("640");
		((EditText) settings.get().findViewById(R.id.editTextGPSLatitude)).setText("2");
		// The assertion after Done expects false, so this single click must switch the option off.
		settings.get().findViewById(R.id.toggleButtonAutoDownloadVoicemails).performClick();
		// The preferences are read only after Done, since nothing typed above is saved before it.
		Done(settings);

		assertEquals(44, Preferences.getInt(Preference.CountryCode));
		assertEquals(640, Preferences.getInt(Preference.EchoTailLength));
		// The typed "2" must come back as exactly 2.0, hence the zero tolerance.
		assertEquals(2f, Preferences.getFloat(Preference.GPSLatitude), 0f);
		assertFalse(Preferences.getBoolean(Preference.AutoDownloadVoicemails));
		// The country code is known now: a call goes straight on.
		Press(Tab(main, 2), "5551", R.id.buttonCall);
		Intent call = NextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		// The number goes to the call screen unchanged in the PhoneNumber extra.
		assertEquals("5551", call.getStringExtra("PhoneNumber"));
	}

	@Test
	public void GetLocationFillsTheGpsFields()
	{
		Provision();
		// Logging in is not needed for the GPS fields, so a plain launch is enough.
		LinkPlusActivity main = Launch();
		// The fix must be in place before Settings opens, so that Get Location finds it.
		Locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, Fix(51.50735, -0.12776));
		ActivityController<SettingsActivity> settings = OpenSettings(main);
		EditText latitude = (EditText) settings.get().findViewById(R.id.editTextGPSLatitude);
		EditText longitude = (EditText) settings.get().findViewById(R.id.editTextGPSLongitude);

		// The button is found by its label, searched through the whole window.
		FindButton(settings.get().getWindow().getDecorView(), "Get Location").performClick();
		// The fields show two decimals, rounded: 51.50735 becomes "51.51" and -0.12776 becomes
		// "-0.13".
		WaitFor("the fix in the fields", () -> latitude.getText().toString().equals("51.51"));
		assertEquals("-0.13", longitude.getText().toString());
	}

	@Test
	public void TrackingSendsThePositionWhenAllowedAndEnabled()
	{
		StubServer.Account allowed = Stub.CreateAccount(false, 0);
		// Set before Provision, so the permission is part of the account the app logs in with; the
		// next assertion checks it reached the preferences.
		allowed.trackingAllowed = true;
		Provision(allowed);
		LinkPlusActivity main = LaunchLoggedIn();
		assertTrue(Preferences.getBoolean(Preference.TrackingAllowed));

		// Tracking is allowed but not yet enabled, so the news packet that follows must not
		// contain this latitude.
		Locations().simulateLocation(Fix(48.8566, 2.3522));
		WaitFor("a news packet", () -> Stub.GetNewsTexts(account.ext).size() > 0);
		assertFalse(Stub.GetNewsTexts(account.ext).toString(), Stub.GetNewsTexts(account.ext).toString().contains("48.8566"));

		ActivityController<SettingsActivity> settings = OpenSettings(main);
		View tracking = settings.get().findViewById(R.id.toggleButtonEnableTracking);
		// The toggle's row is visible only because this account allows tracking.
		assertEquals(View.VISIBLE, ((View) tracking.getParent()).getVisibility());
		tracking.performClick();
		Done(settings);
		assertTrue(Preferences.getBoolean(Preference.EnableTracking));

		Locations().simulateLocation(Fix(51.50735, -0.12776));
		// Once tracking is enabled, the position travels with full precision as
		// "latitude;longitude;".
		WaitFor("the position at the stub", () -> Stub.GetNewsTexts(account.ext).toString().contains("51.50735;-0.12776;"));
	}

	/** Status tab, Settings. */
	private ActivityController<SettingsActivity> OpenSettings(LinkPlusActivity main)
	{
		// Tab 4 is the Status tab; the click only records the intent, which the controller is then
		// built from.
		Tab(main, 4).findViewById(R.id.buttonAdvanced).performClick();
		return Robolectric.buildActivity(SettingsActivity.class, NextStartedActivity()).setup();
	}

	/** The Done button, then what Android does with the finished screen. */
	private void Done(ActivityController<SettingsActivity> settings)
	{
		settings.get().findViewById(R.id.buttonSettings).performClick();
		// finish() only marks the activity as finishing; Robolectric runs no lifecycle for it, so
		// the next line does.
		assertTrue(settings.get().isFinishing());
		settings.pause().stop().destroy();
	}

	private static org.robolectric.shadows.ShadowLocationManager Locations()
	{
		// The shadow lets tests set a last known fix and push new fixes to listeners of the real
		// system service.
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location Fix(double latitude, double longitude)
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10f);
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	private static Button FindButton(View view, String text)
	{
		// Depth-first, so the first match in child order wins; contentEquals compares the label's
		// CharSequence whatever its type, and null comes back when no button matches.
		if (view instanceof Button && text.contentEquals(((Button) view).getText()))
		{
			return (Button) view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				Button found = FindButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Drives the keypad tab through JobTest's helpers and checks two things. The first is that a first
 * call stops for a country and area-code prompt, stores both codes, and only then starts the call.
 * The second is that keypad service codes entered before Call show or change settings in the
 * number field and start no call. Each test provisions an account and launches logged in before it
 * touches the keypad, which is tab index 2.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.layout.CallActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 32 and 39: the country/area-code prompt of a first call, and the keypad's service codes. */
public class KeypadTest extends JobTest
{
	@Test
	public void FirstCallAsksForCountryAndAreaCodeThenGoesOn()
	{
		Provision();
		Activity keypad = Tab(LaunchLoggedIn(), 2);
		Press(keypad, "5550123", R.id.buttonCall);
		// No call activity has started yet, because the prompt is shown first.
		assertNull(NextStartedActivity());

		Dialog prompt = ShadowDialog.getLatestDialog();
		EditText areaCode = (EditText) prompt.findViewById(R.id.editTextAreaCode);
		// The area-code field stays hidden until a country code is typed.
		assertEquals(View.GONE, areaCode.getVisibility());
		((EditText) prompt.findViewById(R.id.editTextCountryCode)).setText("1");
		assertEquals(View.VISIBLE, areaCode.getVisibility());
		// Once the area-code field shows, the prompt text asks for both codes.
		assertEquals("Enter your country code and area code.", ((TextView) prompt.findViewById(R.id.textViewPromptText)).getText().toString());
		areaCode.setText("212");
		prompt.findViewById(R.id.buttonSetCountryCode).performClick();

		// Both typed codes are stored as ints, and the call then starts with the number as
		// dialled.
		assertEquals(1, Preferences.getInt(Preference.CountryCode));
		assertEquals(212, Preferences.getInt(Preference.AreaCode));
		Intent call = NextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals("5550123", call.getStringExtra("PhoneNumber"));
	}

	@Test
	public void ServiceCodesShowAndSetDtxSkipAndShowEchoSettings()
	{
		Provision();
		Activity keypad = Tab(LaunchLoggedIn(), 2);
		TextView number = (TextView) keypad.findViewById(R.id.textViewPhoneNumber);

		// This service code writes the current DtxSkip value, 100, into the number field.
		Press(keypad, "0000389", R.id.buttonCall);
		assertEquals("100", number.getText().toString());
		// The same code with digits after it sets DtxSkip: with 50 appended, the field and the
		// preference both read 50.
		Press(keypad, "000038950", R.id.buttonCall);
		assertEquals("50", number.getText().toString());
		assertEquals(50, Preferences.getInt(Preference.DtxSkip));
		// This code shows the echo settings as four values separated by semicolons.
		Press(keypad, "00003246", R.id.buttonCall);
		assertEquals("0;800;24;0", number.getText().toString());
		// None of the three service codes started a call.
		assertNull(NextStartedActivity());
	}
}

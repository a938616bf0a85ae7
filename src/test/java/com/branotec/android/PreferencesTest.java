/*
 * Writes one value of each supported type through Preferences, then parses the default shared
 * preferences XML file directly, as a restarted app would, to check that each was stored under its
 * key with its own type.
 */
package com.branotec.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.internal.util.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	@Test
	public void ValuesSurviveARestart() throws Exception
	{
		Preferences.setBoolean(Preference.AutoRegister, true);
		Preferences.setInt(Preference.BasePort, 3050);
		Preferences.setLong(Preference.UserExt, 4411L);
		Preferences.setFloat(Preference.GPSLatitude, 51.5f);
		Preferences.setString(Preference.TerminalID, "T-1");
		
		// Read the backing file the way SharedPreferences loads it when the app starts again.
		Context context = RuntimeEnvironment.getApplication();
		String name = PreferenceManager.getDefaultSharedPreferencesName(context);
		FileInputStream stream = new FileInputStream(context.getSharedPreferencesPath(name));
		// readMapXml keeps the stored types, so an int written as a long would fail below.
		Map<String, ?> stored = XmlUtils.readMapXml(stream);
		stream.close();
		
		assertEquals(true, stored.get("AutoRegister"));
		// 3050 boxes to Integer and 4411L to Long; assertEquals on objects fails if the stored
		// type differs, not just the value.
		assertEquals(3050, stored.get("BasePort"));
		assertEquals(4411L, stored.get("UserExt"));
		assertEquals(51.5f, stored.get("GPSLatitude"));
		assertEquals("T-1", stored.get("TerminalID"));
	}
}

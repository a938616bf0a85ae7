/*
 * Reads and writes single app settings in the default SharedPreferences of Session.getContext(),
 * looking the store up again on every call. Each setting is kept under the string its Preference
 * key's name() returns. A key must be read with the getter of the type it was stored with, or
 * SharedPreferences throws a ClassCastException.
 */
package com.branotec.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static getters and setters of the app's settings, keyed by {@link Preference} and kept in the
 * default SharedPreferences of Session.getContext(). Unset values read as false, 0, 0, 0f and "".
 */
public class Preferences
{
	private static SharedPreferences GetPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(Session.getContext());
	}
	
	public static boolean getBoolean(Preference key)
	{
		return GetPreferences().getBoolean(key.name(), false);
	}
	
	public static void setBoolean(Preference key, boolean value)
	{
		// commit() writes to disk before it returns, so the value survives the process ending
		// right after, but the call blocks on file I/O on whatever thread makes it.
		GetPreferences().edit().putBoolean(key.name(), value).commit();
	}
	
	public static int getInt(Preference key)
	{
		return GetPreferences().getInt(key.name(), 0);
	}
	
	public static void setInt(Preference key, int value)
	{
		GetPreferences().edit().putInt(key.name(), value).commit();
	}
	
	public static long getLong(Preference key)
	{
		return GetPreferences().getLong(key.name(), 0);
	}
	
	public static void setLong(Preference key, long value)
	{
		GetPreferences().edit().putLong(key.name(), value).commit();
	}
	
	public static float getFloat(Preference key)
	{
		return GetPreferences().getFloat(key.name(), 0f);
	}
	
	public static void setFloat(Preference key, float value)
	{
		GetPreferences().edit().putFloat(key.name(), value).commit();
	}
	
	public static String getString(Preference key)
	{
		return GetPreferences().getString(key.name(), "");
	}
	
	public static void setString(Preference key, String value)
	{
		GetPreferences().edit().putString(key.name(), value).commit();
	}
}

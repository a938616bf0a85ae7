package com.branotec.android.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Create a Modal dialog to display the EULA prompt
 * 
 */
public class EULA
{

	private static final String logTag = EULA.class.getName();

	private Activity activity;

	/**
	 * Create an EULA object by passing and activity view
	 * 
	 * @param context View where the dialog should be displayed
	 */
	public EULA(Activity context)
	{
		this.activity = context;
	}

	private PackageInfo getPackageInfo()
	{
		PackageInfo pi = null;
		try
		{
			// Returns null when the package is not found, and both Show methods then fail on
			// versionName.
			pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Session.logMessage("EULA", "EULA exception", e);
		}
		return pi;
	}

	/** Checks the preferences for whether the EULA has been accepted, and show EULA if not; onAgreed runs on "I Agree" */
	public void ShowWithAgreement(final Runnable onAgreed)
	{
		PackageInfo versionInfo = getPackageInfo();

		// Once "I Agree" stores true, this dialog is never shown again.
		final boolean eulaAgreed = Preferences.getBoolean(Preference.AcceptEULA);

		if (!eulaAgreed)
		{
			String title = Session.AppName + " " + versionInfo.versionName;

			String message = ReadTxt();
			// Not cancelable, so Back cannot close it. Only agreeing or the negative button, which
			// finishes the activity, can do so.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("I Agree", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Preferences.setBoolean(Preference.AcceptEULA, true);
					dialog.dismiss();
					onAgreed.run();
				}
			}).setNegativeButton(R.string.Text_Close, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.finish();
				}
			}).setCancelable(false);
			builder.create().show();
		}
	}

	/** Shows the EULA with only an OK button */
	public void ShowWithoutAgreement()
	{
		PackageInfo versionInfo = getPackageInfo();

		String title = Session.AppName + " " + versionInfo.versionName;

		String message = ReadTxt();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.Text_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Reads the eula file from the raw resources and returns the whole text
	 * 
	 * @return Returns the raw EULA file in a single concatenated string
	 */
	private String ReadTxt()
	{
		// Obtain input stream
		InputStream is = activity.getResources().openRawResource(R.raw.eula);

		// InputStream is an input stream containing the file content.

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		try
		{
			// Reads one byte at a time into memory. If reading fails, whatever was read so far is
			// returned.
			int i = is.read();
			while (i != -1)
			{
				byteStream.write(i);
				i = is.read();
			}
			is.close();
		}
		catch (IOException exc)
		{
			Session.logMessage(logTag, "Error Reading EULA", exc);
		}
		// Decodes with the platform default charset.
		return byteStream.toString();
	}
}

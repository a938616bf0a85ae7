package com.valvovex.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.IpPhone;
import com.branotec.android.database.AppDb;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.network.UDP;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import stubs.Call;

/** Helpers of the call jobs: dialling on the Keypad, starting the screens the app asked for, the call log. */
public abstract class CallJobTest extends JobTest
{
	/** A call left by a failed test ends with its process. */
	@After
	public void EndCall()
	{
		IpPhone phone = ReflectionHelpers.getStaticField(CallActivity.class, "ipPhone");
		if (phone != null)
		{
			phone.EndCall();
		}
		Session.SetIsRinging(false);
	}

	/** Clears the Keypad tab's number, types a number and presses Call. */
	protected Activity Dial(LinkPlusActivity main, String number)
	{
		Activity keypad = Tab(main, 2);
		Press(keypad, number, R.id.buttonCall);
		return keypad;
	}

	/**
	 * Waits until the app starts an activity of this class (Robolectric hands the latest start first)
	 * and starts it as Android would; the window manager then shows its window (Robolectric leaves it
	 * hidden, so a Chronometer would not tick).
	 */
	protected Activity StartNext(Class<? extends Activity> wanted)
	{
		Intent[] next = new Intent[1];
		WaitFor(wanted.getSimpleName() + " started", () -> (next[0] = NextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(wanted.getName()));
		Activity activity = Robolectric.buildActivity(wanted, next[0]).setup().get();
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
				ClassParameter.from(boolean.class, true));
		Idle();
		return activity;
	}

	/** The user's last call at the stub, once it reaches the state. */
	protected Call StubCall(String state)
	{
		WaitFor("call " + state, () -> Stub.GetLastCall(account.ext) != null && Stub.GetLastCall(account.ext).GetState().equals(state));
		return Stub.GetLastCall(account.ext);
	}

	/** Waits until voice flows both ways: audio packets at the stub, datagrams from the stub at the app's voice socket. */
	protected void WaitForVoiceBothWays(Call call)
	{
		WaitFor("voice both ways", () ->
		{
			UDP socket = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(CallActivity.class, "ipPhone"), "socket");
			return call.GetAudioPacketsReceived() >= 3 && socket != null && socket.GetPacketCountIn() >= 3;
		});
	}

	/** The rows of Recent_Calls as "TYPE number". */
	protected static List<String> RecentCalls()
	{
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = new AppDb().getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT Type, Number FROM Recent_Calls ORDER BY _id", null);
		while (cursor.moveToNext())
		{
			rows.add(cursor.getString(0) + " " + cursor.getString(1));
		}
		cursor.close();
		db.close();
		return rows;
	}

	protected void WaitForRecentCall(String row)
	{
		WaitFor("recent call " + row, () -> RecentCalls().contains(row));
	}
}

package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.protocol.UserInfoGeneric;
import com.branotec.android.protocol.UserNewsMobileGeneric;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Jobs 3, 4 and 5: the Status tab's Login, Do Not Disturb and Sync. */
public class LoginTest extends JobTest
{
	@Test
	public void LoginShowsRegisteredExtensionCallerIdAndBalance()
	{
		Provision(Stub.CreateAccount(true, 12345));
		LinkPlusActivity main = LaunchLoggedIn();
		Activity status = Tab(main, 4);
		WaitFor("status shows registered", () -> Texts(status.getWindow().getDecorView()).contains("Registered"));
		List<String> texts = Texts(status.getWindow().getDecorView());
		assertEquals("+" + account.ext, ValueOf(texts, "App number"));
		assertEquals("+" + account.ext, ValueOf(texts, "Caller ID"));
		// The stub's balance, less what the app charges itself for the exchanges since.
		assertEquals(123.45, Double.parseDouble(ValueOf(texts, "Balance")), 0.05);
		assertEquals(View.INVISIBLE, status.findViewById(R.id.buttonLogin).getVisibility());
	}

	@Test
	public void WrongPinShowsItsError()
	{
		Provision();
		Preferences.setLong(Preference.UserPIN, account.pin == 9999 ? 1000 : account.pin + 1);
		LinkPlusActivity main = Launch();
		Activity status = Tab(main, 4);
		status.findViewById(R.id.buttonLogin).performClick();
		WaitFor("the wrong PIN message", () -> ShadowDialog.getLatestDialog() != null
				&& Texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Wrong PIN"));
		assertFalse(Stub.IsRegistered(account.ext));
	}

	@Test
	public void DoNotDisturbUnregistersAndSyncShowsTheStubsBalanceAndCounts()
	{
		Provision(Stub.CreateAccount(true, 10000));
		// The app's second start, from which the Sync button shows.
		Launch();
		LinkPlusActivity main = LaunchLoggedIn();
		Activity status = Tab(main, 4);
		View doNotDisturb = status.findViewById(R.id.toggleButtonDoNotDisturb);
		TextView userStatus = (TextView) status.findViewById(R.id.textViewUserStatus);
		// Settings' auto-download off, so that a message stays pending.
		Preferences.setBoolean(Preference.AutoDownloadVoicemails, false);

		WaitFor("status Registered", () -> "Registered".equals(userStatus.getText().toString()));
		doNotDisturb.performClick();
		WaitFor("unregistered, status Active", () -> !Stub.IsRegistered(account.ext) && "Active".equals(userStatus.getText().toString()));
		Stub.SendText(Stub.CreateAccount(false, 0).ext, account.ext, "While you were away");
		Stub.SetBalance(account.ext, 4321);
		View sync = status.findViewById(R.id.buttonSync);
		assertEquals(View.VISIBLE, sync.getVisibility());
		sync.performClick();
		// A pending message (auto-download off) makes the app show the Messages tab.
		WaitFor("the Messages tab", () -> main.getTabHost().getCurrentTab() == 3);
		List<String> texts = Texts(Tab(main, 4).getWindow().getDecorView());
		assertEquals("1", ValueOf(texts, "New messages"));
		assertEquals(43.21, Double.parseDouble(ValueOf(texts, "Balance")), 0.05);

		doNotDisturb.performClick();
		WaitFor("registered again", () -> Stub.IsRegistered(account.ext) && "Registered".equals(userStatus.getText().toString()));
	}

	@Test
	public void LoginDataAndSyncReplyParse() throws Exception
	{
		// The login's generic data: a version that is no number is refused, and a telephone
		// endpoint that is no number does not stop the login.
		UserInfoGeneric info = new UserInfoGeneric(null, new byte[UserInfoGeneric.SIZE], UserInfoGeneric.SIZE);
		assertFalse(info.ParseGenericData("x;0;524288"));
		assertTrue(info.ParseGenericData("2;0;524288;1;100;0;1;2;sip.example.net;+44"));
		// The sync's news reply keeps its reply code.
		byte[] news = new byte[UserNewsMobileGeneric.Size];
		news[0] = (byte) 200;
		assertEquals(200, new UserNewsMobileGeneric(news).GetReplyCode() & 0xFF);
	}

	/** The text shown after a label. */
	private static String ValueOf(List<String> texts, String label)
	{
		int index = texts.indexOf(label);
		return index < 0 || index + 1 == texts.size() ? null : texts.get(index + 1);
	}
}

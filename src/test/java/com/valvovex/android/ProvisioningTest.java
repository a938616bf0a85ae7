/*
 * Drives provisioning end to end against the stub server under Robolectric. The setup points the
 * app's base port at the stub and restarts the app. Each test then goes from the launched main
 * screen to the registration screen and into ProvisioningActivity, either through the sign-up
 * WebView's link or through a token typed on the token screen. No real WebView loads pages here,
 * so LoadActivationPage fetches the activation page from the stub and feeds it to the activity.
 * The tests then check the stored preferences, the dialogs shown and that the stub sees the
 * account register.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.ProvisioningActivity;
import com.valvovex.android.layout.LinkPlusActivity;
import com.valvovex.android.layout.LinkPlusRegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import stubs.StubServer;

/** Job 2: signing up and provisioning, from the sign-up page or a typed token. */
public class ProvisioningTest extends JobTest
{
	/**
	 * A fresh install talks to its server on the app's default base port; here the stub's base port
	 * stands for it, so that the login that follows provisioning reaches the stub.
	 */
	@Before
	public void InstallWithTheStubAsServer()
	{
		// Set before RestartApp so the restarted app reads the stub's port; the first test later
		// checks that provisioning leaves this value unchanged.
		Preferences.setInt(Preference.BasePort, Stub.GetBasePort());
		RestartApp();
	}

	@Test
	public void SignUpPageProvisionsShowsNumberAndPinAndLogsIn() throws Exception
	{
		LinkPlusActivity main = Launch();
		// Launch leaves the registration screen as the next started activity; building it from
		// that intent gives the screen its WebView with the sign-up URL already loaded.
		LinkPlusRegisterActivity register = Robolectric.buildActivity(LinkPlusRegisterActivity.class, NextStartedActivity()).setup().get();
		WebView signUp = (WebView) register.findViewById(R.id.webViewRegister);
		// FetchPage gets the sign-up page from the stub, and its answer is the app-protocol
		// provision link.
		String link = FetchPage(shadowOf(signUp).getLastLoadedUrl());
		assertTrue(link, link.startsWith(StubServer.AppProtocolLink + "provision?webtoken="));
		// Handing the link to the WebView's client does what a tap on it would do, and that should
		// start ProvisioningActivity.
		shadowOf(signUp).getWebViewClient().shouldOverrideUrlLoading(signUp, link);

		Intent provisioning = NextStartedActivity();
		assertEquals(ProvisioningActivity.class.getName(), provisioning.getComponent().getClassName());
		// The token is everything after the first '=', so for a link ending in ?webtoken=123 the
		// extra must be 123.
		assertEquals(link.substring(link.indexOf('=') + 1), provisioning.getStringExtra(MainActivity.EXTRA_TOKEN));
		LoadActivationPage(Robolectric.buildActivity(ProvisioningActivity.class, provisioning).setup().get());

		// The extension stored from the activation answer picks the stub account that the
		// remaining preferences are compared with.
		String ext = Long.toString(Preferences.getLong(Preference.UserExt));
		StubServer.Account account = Stub.GetAccount(ext);
		assertEquals(account.pin, Preferences.getLong(Preference.UserPIN));
		assertEquals(account.terminalId, Preferences.getString(Preference.TerminalID));
		assertEquals(account.key3, Preferences.getLong(Preference.TerminalPin3));
		assertEquals(Stub.GetBasePort(), Preferences.getInt(Preference.BasePort));
		assertTrue(Preferences.getBoolean(Preference.AlreadyConfigured));
		String shown = Texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("Number: " + ext) && shown.contains("PIN: " + account.pin));
		// Registration and login finish asynchronously, so this polls instead of asserting once.
		WaitFor("registered at the stub", () -> Stub.IsRegistered(ext) && Session.IsLoggedIn());
		// The activation answer turned Sync on: the Status tab shows it from this first run.
		assertEquals(View.VISIBLE, Tab(main, 4).findViewById(R.id.buttonSync).getVisibility());
	}

	@Test
	public void TypedTokenIsSentAndAnUnknownOneShowsItsError() throws Exception
	{
		Launch();
		LinkPlusRegisterActivity register = Robolectric.buildActivity(LinkPlusRegisterActivity.class, NextStartedActivity()).setup().get();
		Menu menu = shadowOf(register).getOptionsMenu();
		// The first options item on the registration screen opens the screen for typing a token.
		register.onOptionsItemSelected(menu.getItem(0));
		ProvisioningActivity provisioning = Robolectric.buildActivity(ProvisioningActivity.class, NextStartedActivity()).setup().get();
		EditText token = (EditText) provisioning.findViewById(R.id.editTextToken);

		// The stub never issued this token, so the activation page carries an error, the dialog
		// shows the invalid-token text and nothing is marked configured.
		token.setText("999999999999");
		provisioning.findViewById(R.id.buttonLetsStart).performClick();
		LoadActivationPage(provisioning);
		List<String> error = Texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		assertTrue(error.toString(), error.contains(provisioning.getString(R.string.Error_Invalid_Token)));
		assertFalse(Preferences.getBoolean(Preference.AlreadyConfigured));

		StubServer.Account account = Stub.CreateAccount(false, 0);
		token.setText(Stub.IssueActivationToken(account.ext));
		provisioning.findViewById(R.id.buttonLetsStart).performClick();
		// The server answers try-again: Retry sends the typed token once more.
		ProcessHtml(provisioning, ProvisioningActivity.class, "TRYAGAIN");
		// The positive button is Retry; Idle lets the resend run, so the WebView's last loaded URL
		// is the new activation request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		LoadActivationPage(provisioning);
		assertEquals(Long.parseLong(account.ext), Preferences.getLong(Preference.UserExt));
		// A successful activation closes the token screen.
		assertTrue(provisioning.isFinishing());
		WaitFor("registered at the stub", () -> Stub.IsRegistered(account.ext));
	}

	/**
	 * Does what the WebView would with the activation page: fetches the URL the activity gave it
	 * and hands the page to the JavaScript interface the activity registered.
	 */
	private void LoadActivationPage(ProvisioningActivity activity) throws Exception
	{
		// Reads the private webView field by its name, so renaming that field makes this throw
		// NoSuchFieldException.
		Field field = ProvisioningActivity.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView webView = (WebView) field.get(activity);
		ProcessHtml(activity, ProvisioningActivity.class, FetchPage(shadowOf(webView).getLastLoadedUrl()));
	}
}

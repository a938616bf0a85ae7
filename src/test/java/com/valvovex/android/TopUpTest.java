/*
 * Robolectric tests for topping up from the Status tab. A voucher credits both the stub account
 * and the balance on screen, while a used or empty code brings a message dialog instead. An
 * account that uses global phone credit gets an instant top-up button that opens a payment page in
 * the browser, and Help opens the account page in a WebView. The voucher goes out through the
 * screen's WebView, which Robolectric does not load, so Send reads the last loaded URL, fetches
 * that page itself and hands it to the activity; Reply does only that last step, for a page the
 * test writes. DialogTitle reads and then dismisses the newest alert, so every check sees the
 * dialog its own step raised.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.branotec.android.Session;
import com.branotec.android.layout.TopUpActivity;
import com.branotec.android.layout.WebViewActivity;
import com.valvovex.android.layout.LinkPlusTopUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.URI;

import stubs.StubServer;

/** Jobs 28-30: voucher top-up, instant top-up and the account page, from the Status tab. */
public class TopUpTest extends JobTest
{
	@Test
	public void VoucherTopUpRaisesTheBalanceAndShowsTheStubsMessage() throws Exception
	{
		// The stub keeps balances in hundredths: 1000 is 10.00, and the 550 voucher adds 5.50 to
		// the balance shown.
		Activity topUp = OpenTopUp(Stub.CreateAccount(true, 1000));
		StubServer.Voucher voucher = Stub.CreateVoucher(550);
		float shown = Balance(topUp);

		assertEquals("Your account was credited", Send(topUp, voucher.code));
		assertEquals(1550, Stub.GetBalance(account.ext));
		// The balance is parsed from a two-decimal text, so float rounding is allowed up to just
		// over one cent.
		assertEquals(shown + 5.50f, Balance(topUp), 0.011f);

		// The same code a second time is refused by the stub, and the shown balance stays at the
		// credited value.
		assertEquals("This voucher has already been used", Send(topUp, voucher.code));
		assertEquals(shown + 5.50f, Balance(topUp), 0.011f);
		// A success reply without an amount shows its message; the balance stays.
		assertEquals("Your voucher is being credited", Reply(topUp, "OK;Your voucher is being credited"));
		assertEquals(shown + 5.50f, Balance(topUp), 0.011f);
		((EditText) topUp.findViewById(R.id.linkPlusEditTextVoucherCode)).setText("");
		topUp.findViewById(R.id.buttonSendVoucher).performClick();
		Idle();
		assertEquals(topUp.getString(R.string.Text_Top_Up_PIN_Invalid), DialogTitle());
	}

	@Test
	public void InstantTopUpOpensThePaymentPage() throws Exception
	{
		StubServer.Account gpc = Stub.CreateAccount(true, 1000);
		// Set before OpenTopUp, so the flag is in place when the account is provisioned and logged
		// in, and the instant button shows.
		gpc.usesGlobalPhoneCredit = true;
		Activity topUp = OpenTopUp(gpc);
		View instant = topUp.findViewById(R.id.buttonInstantTopUp);
		assertEquals(View.VISIBLE, instant.getVisibility());
		instant.performClick();

		Intent browser = NextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		URI url = new URI(browser.getDataString());
		// The payment page is served on the port in the app's activation_port resource and is
		// fetched from there.
		assertEquals(Integer.parseInt(topUp.getString(R.string.activation_port)), url.getPort());
		String page = FetchPage(url.toString());
		// 1000 hundredths shows as "Balance: 10.00".
		assertTrue(page, page.contains("Top up " + gpc.ext) && page.contains("Balance: 10.00"));
		// The top-up screen finishes once it has handed the page to the browser.
		assertTrue(topUp.isFinishing());
	}

	@Test
	public void HelpOpensTheAccountPage() throws Exception
	{
		Provision();
		Activity status = Tab(LaunchLoggedIn(), 4);
		status.findViewById(R.id.buttonHelp).performClick();

		Intent intent = NextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// Robolectric's WebView loads nothing, so the page is fetched from the URL the WebView was
		// given.
		String url = shadowOf((WebView) web.findViewById(R.id.webViewContent)).getLastLoadedUrl();
		String page = FetchPage(url);
		// The account from the default Provision shows as "Balance: 100.00".
		assertTrue(page, page.contains("Account " + account.ext) && page.contains("Balance: 100.00"));
	}

	/** Logs in with the account and opens the top-up screen from the Status tab. */
	private Activity OpenTopUp(StubServer.Account topUpAccount)
	{
		Provision(topUpAccount);
		Activity status = Tab(LaunchLoggedIn(), 4);
		// The top-up row is visible only once the Status tab has been updated, so the test waits
		// before pressing the button.
		WaitFor("top-up shown", () -> status.findViewById(R.id.linearLayoutTopUp).getVisibility() == View.VISIBLE);
		status.findViewById(R.id.buttonTopUp).performClick();
		Intent intent = NextStartedActivity();
		assertEquals(LinkPlusTopUpActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LinkPlusTopUpActivity.class, intent).setup().get();
	}

	/** Types the code, presses send, and plays the WebView: fetches its URL and hands the page to HTMLOUT. */
	private String Send(Activity topUp, String code) throws Exception
	{
		((EditText) topUp.findViewById(R.id.linkPlusEditTextVoucherCode)).setText(code);
		// Typing takes the user longer than the 10 s in which the app holds a raised balance back.
		Field billed = Session.class.getDeclaredField("LastBillableTimestamp");
		billed.setAccessible(true);
		// The private static timestamp is moved two intervals into the past, which the app reads
		// as the interval having passed.
		billed.set(null, System.nanoTime() - 2 * Session.MIN_BILLING_INTERVAL_NANO_SECONDS);
		topUp.findViewById(R.id.buttonSendVoucher).performClick();
		Idle();
		// The WebView is a private field of TopUpActivity, read by reflection.
		Field field = TopUpActivity.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView webView = (WebView) field.get(topUp);
		return Reply(topUp, FetchPage(shadowOf(webView).getLastLoadedUrl()));
	}

	/** Hands the reply page to HTMLOUT and returns the message shown. */
	private String Reply(Activity topUp, String page) throws Exception
	{
		// Passes the activity class along with the page, for the helper that hands it to HTMLOUT.
		ProcessHtml(topUp, TopUpActivity.class, page);
		return DialogTitle();
	}

	/** The title of the message dialog on screen, which is then closed. */
	private String DialogTitle()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		String title = shadowOf(dialog).getTitle().toString();
		// Dismissed so that the next call cannot return this dialog again.
		dialog.dismiss();
		return title;
	}

	private static float Balance(Activity topUp)
	{
		// The balance view must hold a plain number; any other text throws NumberFormatException.
		return Float.parseFloat(((TextView) topUp.findViewById(R.id.linkPlusTextViewCurrentBalanceAmount)).getText().toString());
	}
}

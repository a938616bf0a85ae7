/*
 * Robolectric tests that open each screen and dialog of the app and check that one key view of
 * each is present, drawing three windows to PNG files along the way. The sign-up test follows the
 * registration screen that a launch without provisioning starts. The other test logs in a funded
 * account, walks the five tabs, and follows the Status tab's buttons to the top-up and settings
 * screens. It then stacks message dialogs and places a call from the Keypad tab to a second stub
 * account. Open builds an activity from a captured intent, Latest returns the newest dialog and
 * insists it is showing, and Shot renders a window into a bitmap.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.dialogs.AlertDialogOk;
import com.branotec.android.layout.AdvertActivity;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.ProvisioningActivity;
import com.branotec.android.layout.SettingsActivity;
import com.valvovex.android.layout.LinkPlusActivity;
import com.valvovex.android.layout.LinkPlusRegisterActivity;
import com.valvovex.android.layout.LinkPlusTopUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.StubServer;

/**
 * Every screen and dialog opens with its resources; screenshots of the Keypad tab, the Status tab and
 * the call screen on a common phone screen (360 x 640 dp) go to target/screens-*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScreensTest extends JobTest
{
	@Test
	public void SignUpScreensOpenOnAFreshInstall()
	{
		// Nothing is provisioned first, so the launch must start the registration screen, which is
		// checked by class name before it is opened.
		Launch();
		Intent register = NextStartedActivity();
		assertEquals(LinkPlusRegisterActivity.class.getName(), register.getComponent().getClassName());
		assertNotNull(Open(LinkPlusRegisterActivity.class, register).findViewById(R.id.webViewRegister));
		// No path to this screen is followed here, so it is opened with a null intent, only to
		// prove its layout inflates.
		assertNotNull(Open(ProvisioningActivity.class, null).findViewById(R.id.buttonLetsStart));
	}

	@Test
	public void EveryScreenAndDialogOpens() throws Exception
	{
		Provision(Stub.CreateAccount(true, 10000));
		// A second, unfunded account that is never logged in serves as the number dialled from the
		// Keypad tab.
		StubServer.Account other = Stub.CreateAccount(false, 0);
		LinkPlusActivity main = LaunchLoggedIn();
		// Each entry is the key view of the tab at the same index, so tab 0 must hold the recent
		// list and tab 4 the login button.
		int[] keyViews = { R.id.recentListView, R.id.contactsListView, R.id.buttonCall, R.id.buttonDownloadMessages, R.id.buttonLogin };
		for (int tab = 0; tab < 5; tab++)
		{
			assertNotNull("tab " + tab, Tab(main, tab).findViewById(keyViews[tab]));
		}
		// Exactly five tabs, so the loop above covered every one.
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());

		Activity status = Tab(main, 4);
		Shot(main, "status");
		// The click only records the started intent; Open then builds and runs the screen from
		// that intent.
		status.findViewById(R.id.buttonTopUp).performClick();
		assertNotNull(Open(LinkPlusTopUpActivity.class, NextStartedActivity()).findViewById(R.id.linkPlusEditTextVoucherCode));
		status.findViewById(R.id.buttonAdvanced).performClick();
		assertNotNull(Open(SettingsActivity.class, NextStartedActivity()).findViewById(R.id.toggleButtonAutoRegister));
		assertNotNull(Open(AdvertActivity.class, null).findViewById(R.id.buttonSkip));

		MainActivity.ShowMessageWithOk(main, "All done");
		Dialog first = Latest();
		// The text is searched over the whole dialog, reached through the OK button's root view.
		assertTrue(Texts(first.findViewById(R.id.buttonOk).getRootView()).contains("All done"));
		// A second message on top: each OK closes its own dialog.
		MainActivity.ShowMessageWithOk(main, "Second");
		Dialog second = Latest();
		// The first dialog's OK is pressed while the second lies on top of it, and only the first
		// may close.
		first.findViewById(R.id.buttonOk).performClick();
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		second.findViewById(R.id.buttonOk).performClick();
		assertFalse(second.isShowing());
		new AlertDialogOk(main, "Title", "Body").Show();
		assertNotNull(Latest().findViewById(R.id.buttonConfirm));
		MainActivity.ShowMessageWithInvite("00441234567");
		assertTrue(Texts(Latest().findViewById(R.id.buttonInvite).getRootView()).contains("+441234567"));
		// Only a leading 00 is the international prefix.
		MainActivity.ShowMessageWithInvite("02010045678");
		// The 00 in the middle of this number stays, so the number is shown exactly as given.
		assertTrue(Texts(Latest().findViewById(R.id.buttonInvite).getRootView()).contains("02010045678"));

		// The call screen, from the Keypad tab (the country code is known).
		Preferences.setInt(Preference.CountryCode, 44);
		Activity keypad = Tab(main, 2);
		Shot(main, "keypad");
		// Types the second account's extension and presses Call; with the country code set, the
		// call screen is started at once.
		Press(keypad, other.ext, R.id.buttonCall);
		ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, NextStartedActivity()).setup();
		// The stub must record a call from account.ext before the call screen is drawn.
		WaitFor("the call rings", () -> Stub.GetLastCall(account.ext) != null);
		Shot(call.get(), "call");
		call.get().findViewById(R.id.endCallButton).performClick();
		// Any state other than RINGING counts as ended, since ending a call that was never
		// answered need not give ENDED.
		WaitFor("the call ended", () -> !Stub.GetLastCall(account.ext).GetState().equals("RINGING"));
	}

	/**
	 * Runs the full setup lifecycle and then Idle, so work queued while the screen starts is done
	 * before the caller looks up views.
	 */
	private <T extends Activity> T Open(Class<T> cls, Intent intent)
	{
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		Idle();
		return activity;
	}

	/**
	 * getLatestDialog returns the most recently created dialog, so a dialog that was dismissed, or
	 * never shown, fails here instead of being read.
	 */
	private static Dialog Latest()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Draws the activity's window into target/screens-NAME.png. */
	private static void Shot(Activity activity, String name) throws Exception
	{
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which comes from the 360 x 640 dp
		// qualifier; Bitmap.createBitmap throws if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream does not create directories, so the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream(new File("target", "screens-" + name + ".png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

/*
 * Exercises the Contacts tab against the test address book and the stub: listing, filtering,
 * photos and app-user badges, the detail's number rows and their status, Find users, invites by
 * in-app or external SMS, the contact editor and credit transfer. Private helpers drive the
 * screen. Filter types into the filter box and advances the main looper 200 ms. Row finds a listed
 * row by its text. OpenContact taps a row and waits until the stub's answer replaces the
 * please-wait text. Back returns to the list. Every test adds its contacts before provisioning and
 * launching the app.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.branotec.android.R;
import com.branotec.android.layout.ContactsFragmentActivity;
import com.branotec.android.layout.SettingsActivity;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.StubServer;

/** Jobs 12 to 16: the Contacts tab, Find users, invites, the contact editor and credit transfer. */
public class ContactsTest extends JobTest
{
	@Test
	public void ContactsListFilterAndDetailStatus() throws Exception
	{
		StubServer.Account bob = Stub.CreateAccount(false, 0);
		// Bob's number is his stub extension with a plus sign, so the stub knows it as an account;
		// Carol's number is not one.
		addressBook.Add("Bob", Png(7, 5), "+" + bob.ext);
		addressBook.Add("Carol", null, "+447700999999");
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		Activity contacts = Tab(main, 1);
		// The list is filled after the filter box's typing wait.
		Filter(contacts, "");
		// Names joins all visible texts of all rows, so this also fixes that a row shows only the
		// name.
		assertEquals("[Bob, Carol]", Names(contacts).toString());
		View bobRow = Row(contacts, "Bob");
		// The 7-pixel-wide photo, not the 64-pixel nopicture shown until the loader is done.
		WaitFor("Bob's photo", () -> ((ImageView) bobRow.findViewById(R.id.imageViewContact)).getDrawable() instanceof BitmapDrawable photo
				&& photo.getBitmap().getWidth() == 7);
		Drawable carolPicture = ((ImageView) Row(contacts, "Carol").findViewById(R.id.imageViewContact)).getDrawable();
		assertEquals(R.drawable.nopicture, shadowOf(carolPicture).getCreatedFromResId());
		// Before any detail is checked, Bob's badge is not shown.
		assertEquals(View.INVISIBLE, bobRow.findViewById(R.id.imageViewUser).getVisibility());

		Filter(contacts, "car");
		assertEquals("[Carol]", Names(contacts).toString());
		// A number row reads type, number, then the stub's answer, here Invite for a number that
		// is no account.
		assertEquals("[Mobile, +447700999999, Invite]", OpenContact(contacts, "Carol").toString());
		Back(contacts);

		Filter(contacts, "");
		// Each search's cursor is closed once the next search replaces it.
		WaitFor("the search's cursor closed", () -> addressBook.AnswersClosed("/contacts [%car%]"));
		assertEquals("[Mobile, +" + bob.ext + ", Online]", OpenContact(contacts, "Bob").toString());
		Back(contacts);
		// After Bob's detail came back Online, his row gains the badge while Carol's stays hidden.
		WaitFor("Bob's app-user badge", () -> Row(contacts, "Bob").findViewById(R.id.imageViewUser).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, Row(contacts, "Carol").findViewById(R.id.imageViewUser).getVisibility());

		// Known as an app user, but the stub no longer counts the account.
		bob.status = 2;
		// With the changed status, the same number now reads Offline.
		assertEquals("[Mobile, +" + bob.ext + ", Offline]", OpenContact(contacts, "Bob").toString());
	}

	@Test
	public void ContactWithoutNumbersAndARecreatedContactsScreen()
	{
		// Add with no numbers still returns the contact's id, which names the phones query checked
		// below.
		long eve = addressBook.Add("Eve", null);
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		Activity contacts = Tab(main, 1);
		Filter(contacts, "");
		Row(contacts, "Eve").performClick();
		Idle();
		WaitFor("Eve's detail, its numbers' cursor closed", () -> contacts.findViewById(R.id.listViewNumbers) != null
				&& addressBook.AnswersClosed("/data/phones [" + eve + "]"));

		// Recreated, as after a rotation, the screen holds one contact list, not the restored one and a new one.
		ActivityController<ContactsFragmentActivity> recreated = Robolectric.buildActivity(ContactsFragmentActivity.class).setup().recreate();
		assertEquals(1, ((ViewGroup) recreated.get().findViewById(R.id.fragment_content)).getChildCount());
	}

	@Test
	public void FindUsersSendsEveryContactWithNumbersToTheStub()
	{
		addressBook.Add("Bob", null, "+447700900101");
		addressBook.Add("Eve", null);
		addressBook.Add("Dave", null, "+447700900102", "07700 900103");
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		Tab(main, 4).findViewById(R.id.buttonAdvanced).performClick();
		// Advanced only records the SettingsActivity start, so the screen is built from that
		// recorded intent.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, NextStartedActivity()).setup().get();

		settings.findViewById(R.id.buttonFindUsers).performClick();
		WaitFor("three numbers checked", () -> Stub.GetCheckedUserExts(account.ext).size() == 3);
		// International numbers keep the 44, while the local 07700 900103 loses its leading zero
		// and space to become 7700900103, with no country code added; Eve, without numbers, sends
		// nothing.
		assertEquals(Arrays.asList(447700900101L, 447700900102L, 7700900103L), Stub.GetCheckedUserExts(account.ext));
	}

	@Test
	public void InviteOpensAnInAppSms()
	{
		addressBook.Add("Carol", null, "+447700999999");
		addressBook.Add("Dave", null, "+447700999998");
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		Activity contacts = Tab(main, 1);
		Filter(contacts, "");
		// A second invite, with the first one's chat still on the Messages tab, opens its own chat.
		for (String name : new String[] { "Carol", "Dave" })
		{
			// Each pass returns to the Contacts tab, since the previous invite left Messages (tab
			// 3) current.
			Tab(main, 1);
			OpenContact(contacts, name);
			FreeText(contacts).performClick();
			Idle();
			assertEquals(3, main.getTabHost().getCurrentTab());
			Activity messages = main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
			// The chat's first visible text is the invited contact's name.
			assertEquals(name, Texts(messages.getWindow().getDecorView()).get(0));
			assertEquals(InviteText(), ((EditText) messages.findViewById(R.id.editTextMessage)).getText().toString());
			assertTrue(((CheckBox) messages.findViewById(R.id.checkBoxSendSMS)).isChecked());
			Back(contacts);
		}
	}

	@Test
	public void WithoutSmsTheInviteGoesToThePhonesSmsAppAndNoTransferIsOffered() throws Exception
	{
		IntentFilter sms = new IntentFilter(Intent.ACTION_VIEW);
		sms.addDataScheme("sms");
		// An app answering VIEW with sms: data gives the invite somewhere to go when the account
		// has no SMS.
		InstallApp("mms", sms);
		addressBook.Add("Carol", null, "+447700999999");
		Provision();
		account.smsSupported = false;
		// Inverting 1 << 12 gives a mask with every bit set but bit 12.
		account.allowedDataSegmentTypes = ~(1L << 12);
		LinkPlusActivity main = LaunchLoggedIn();
		Activity contacts = Tab(main, 1);
		Filter(contacts, "");
		OpenContact(contacts, "Carol");
		assertEquals(View.GONE, contacts.findViewById(R.id.buttonCreditTransfer).getVisibility());

		FreeText(contacts).performClick();
		Intent started = NextStartedActivity();
		// Without SMS, the invite leaves the app as VIEW sms:+number with the invite text as
		// sms_body.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("sms:+447700999999", started.getDataString());
		assertEquals(InviteText(), started.getStringExtra("sms_body"));
	}

	@Test
	public void KeypadAddPersonAndContactEditOpenTheContactEditor() throws Exception
	{
		IntentFilter insert = new IntentFilter(Intent.ACTION_INSERT);
		insert.addDataType(ContactsContract.Contacts.CONTENT_TYPE);
		// Android matches the contact's type, which Robolectric does not ask the provider for.
		IntentFilter edit = new IntentFilter(Intent.ACTION_EDIT);
		edit.addDataScheme("content");
		edit.addDataAuthority(ContactsContract.AUTHORITY, null);
		InstallApp("contacts", insert, edit);
		long carol = addressBook.Add("Carol", null, "+447700999999");
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();

		// Press clears the Keypad, types 07700 and taps Add person, which must hand 07700 to the
		// insert intent.
		Press(Tab(main, 2), "07700", R.id.buttonAddPerson);
		Intent started = NextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, started.getAction());
		assertEquals("07700", started.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		Activity contacts = Tab(main, 1);
		Filter(contacts, "");
		OpenContact(contacts, "Carol");
		contacts.findViewById(R.id.buttonEdit).performClick();
		started = NextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, started.getAction());
		// Edit opens the contact by its id appended to the Contacts content URI.
		assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, carol), started.getData());
	}

	@Test
	public void CreditTransferMovesCreditToTheChosenNumber()
	{
		StubServer.Account bob = Stub.CreateAccount(false, 0);
		addressBook.Add("Bob", null, "+447700999999", "+" + bob.ext);
		// The user starts with 1000 hundredths, that is 10.00, as the 2.50 transfer taking 250
		// below shows.
		Provision(Stub.CreateAccount(true, 1000));
		LinkPlusActivity main = LaunchLoggedIn();
		Activity contacts = Tab(main, 1);
		Filter(contacts, "");
		OpenContact(contacts, "Bob");
		float before = ShownBalance(main);
		// Reading the balance switched to Status, so the Contacts tab, still on Bob's detail, is
		// brought back.
		Tab(main, 1);

		// 20 is more than the 10.00 held, so the transfer is refused and Bob gets nothing.
		assertEquals("[You are out of credit., OK]", Transfer(contacts, "20").toString());
		assertEquals(0, Stub.GetBalance(bob.ext));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

		assertEquals("[Transfer Credit: 2.50\nSuccess, OK]", Transfer(contacts, "2.50").toString());
		assertEquals(250, Stub.GetBalance(bob.ext));
		// The amount and one hundredth for the message.
		assertEquals(1000 - 250 - 1, Stub.GetBalance(account.ext));
		// The app also counts its own data charges, which the stub does not.
		float drop = before - ShownBalance(main);
		// 250 + 1 hundredths makes the least drop 2.51; the bound below 2.6 leaves up to eight
		// hundredths for the app's own charges.
		assertTrue("balance dropped by " + drop, drop >= 2.51f && drop < 2.6f);
	}

	/** Sends credit to the contact's second number; returns the texts of the answer's dialog. */
	private List<String> Transfer(Activity contacts, String amount)
	{
		contacts.findViewById(R.id.buttonCreditTransfer).performClick();
		// Right after the tap, the latest alert dialog is the transfer form; selection 1 picks the
		// contact's second number.
		AlertDialog transfer = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) transfer.findViewById(R.id.spinnerNumbers)).setSelection(1);
		((EditText) transfer.findViewById(R.id.editTextValue)).setText(amount);
		transfer.findViewById(R.id.buttonConfirm).performClick();
		// The answer must be a different dialog that is showing, or the wait would pass at once on
		// the form itself.
		WaitFor("the transfer's answer", () -> ShadowDialog.getLatestDialog() != transfer && ShadowDialog.getLatestDialog().isShowing());
		return Texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** The balance on the Status tab. */
	private float ShownBalance(LinkPlusActivity main)
	{
		List<String> status = Texts(Tab(main, 4).getWindow().getDecorView());
		// The value is the text right after the Balance label; a missing label gives indexOf -1,
		// and the first text would be parsed instead.
		return Float.parseFloat(status.get(status.indexOf("Balance") + 1));
	}

	/** Installs a phone app whose activity answers the filters. */
	private static void InstallApp(String name, IntentFilter... filters) throws Exception
	{
		// The package and class are built from the name, and the activity must exist before
		// filters can attach to it.
		ComponentName component = new ComponentName("com.android." + name, "com.android." + name + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		for (IntentFilter filter : filters)
		{
			// As in an app's manifest: an activity that other apps start by intent takes the default category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	private static String InviteText()
	{
		// The exact text every invite must carry, in the in-app chat or the phone's SMS app.
		return "Join me on LinkPlus for free calls and messages. https://127.0.0.1:3080/";
	}

	private static View FreeText(Activity contacts)
	{
		// Only the first number row is used, and its textViewFree starts the invite.
		return ((ListView) contacts.findViewById(R.id.listViewNumbers)).getChildAt(0).findViewById(R.id.textViewFree);
	}

	/** A PNG image as the address book stores a contact's photo. */
	private static byte[] Png(int width, int height) throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A black RGB image; its width (7 for Bob) is what the photo check reads back.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	private void Filter(Activity contacts, String text)
	{
		((EditText) contacts.findViewById(R.id.filterEditText)).setText(text);
		// Advancing the clock runs the typing wait's delayed post, which a plain idle() would
		// leave queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static List<String> Names(Activity contacts)
	{
		List<String> names = new ArrayList<String>();
		ListView list = (ListView) contacts.findViewById(R.id.contactsListView);
		// A missing list, before the screen has one, gives an empty result instead of a failure.
		for (int i = 0; list != null && i < list.getChildCount(); i++)
		{
			names.addAll(Texts(list.getChildAt(i)));
		}
		return names;
	}

	private static View Row(Activity contacts, String name)
	{
		ListView list = (ListView) contacts.findViewById(R.id.contactsListView);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (Texts(list.getChildAt(i)).contains(name))
			{
				return list.getChildAt(i);
			}
		}
		// Failing with the name makes a missing row clear in the test report.
		throw new AssertionError(name + " not listed");
	}

	/** Taps a contact and returns the texts of its detail's number rows once the stub has answered. */
	private List<String> OpenContact(Activity contacts, String name)
	{
		Row(contacts, name).performClick();
		Idle();
		// The rows exist before the stub answers, so the wait also needs them filled and free of
		// the please-wait text.
		WaitFor("numbers checked at the stub", () -> contacts.findViewById(R.id.listViewNumbers) != null
				&& !Texts(contacts.findViewById(R.id.listViewNumbers)).isEmpty()
				&& !Texts(contacts.findViewById(R.id.listViewNumbers)).contains(contacts.getString(R.string.Text_Please_Wait)));
		return Texts(contacts.findViewById(R.id.listViewNumbers));
	}

	private void Back(Activity contacts)
	{
		contacts.findViewById(R.id.buttonBack).performClick();
		// The same 200 ms lets the list's delayed work run after leaving the detail.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}

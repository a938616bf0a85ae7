/*
 * Tests how incoming messages reach the app. The stub sends texts, voicemails and pictures from
 * the bob account, which the app either downloads at once or leaves queued until a manual download
 * or a login. Phone SMS broadcasts and taps on notifications are covered as well. BobSendsThree
 * and AssertThreeInBobsThread pair up as the send and the database check used by three tests.
 * Results are read from the app's database through Query, from notifications through Robolectric's
 * NotificationManager shadow, and from the Messages tab.
 */
package com.valvovex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.ProvisioningActivity;
import com.branotec.android.layout.RingingActivity;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.FileSystem;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.Call;
import stubs.StubServer;

/** Jobs 24-27: pushed and pending messages, phone SMS, opening from a notification. */
public class ReceiveMessagesTest extends MessagingJobTest
{
	/**
	 * The voicemail and picture payloads are compared byte for byte with the files the app saves.
	 */
	private static final byte[] Speech = "OggS speech".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] Picture = new byte[2000];

	/** Bob sends a text, a voicemail and a picture; true for each the app downloaded at once. */
	private boolean[] BobSendsThree()
	{
		// All three are sent before any is checked; each flag comes from the stub, and the array
		// order is text, voicemail, picture.
		return new boolean[] { Stub.SendText(bob.ext, account.ext, "A text"), Stub.SendVoicemail(bob.ext, account.ext, Speech),
				Stub.SendDataMessage(bob.ext, account.ext, StubServer.DataSegment(MessageType.JPEG, Picture)) };
	}

	/** The text, voicemail and picture are in Bob's thread, the files with their bytes. */
	private void AssertThreeInBobsThread()
	{
		// Direction=0 limits the shared clause to incoming rows, and the trailing space lets each
		// query append more conditions.
		String bobs = "FROM Messages, Groups WHERE GroupID=Groups._id AND Direction=0 AND Number=? ";
		// Types 0, 1 and 3 are the text, voicemail and picture rows, as the per-type queries below
		// show.
		assertEquals(List.of("0", "1", "3"), Query("SELECT Type " + bobs + "ORDER BY Type", Stored(bob)));
		assertEquals(List.of("A text"), Query("SELECT Message " + bobs + "AND Type=0", Stored(bob)));
		// A voicemail's Reference is a file name under the voicemail inbox directory, while the
		// picture's Reference is read as a full path.
		String voicemail = Query("SELECT Reference " + bobs + "AND Type=1", Stored(bob)).get(0);
		assertArrayEquals(Speech, FileSystem.ReadBytesFromFile(FileSystem.GetUserVoicemailInboxDir() + voicemail));
		assertArrayEquals(Picture, FileSystem.ReadBytesFromFile(Query("SELECT Reference " + bobs + "AND Type=3", Stored(bob)).get(0)));
	}

	private static List<Notification> Notifications()
	{
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	private static String Title(Notification notification)
	{
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void PushedMessagesLandInTheirThreadAndNotifyWhileHidden()
	{
		LinkPlusActivity main = LaunchWithCountry();
		// Pausing the main screen sets CallManager.isAppHidden, which is checked next before any
		// message is sent.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		assertTrue(CallManager.isAppHidden);

		assertArrayEquals(new boolean[] { true, true, true }, BobSendsThree());
		// The three messages must fold into one notification whose number counts them, not into
		// three notifications.
		WaitFor("three stored and notified", () -> Query("SELECT _id FROM Messages").size() == 3
				&& Notifications().size() == 1 && Notifications().get(0).number == 3);
		AssertThreeInBobsThread();
		Notification notification = Notifications().get(0);
		// The title must end with the count, the new-messages text and the sender's stored number,
		// as in " 3 <text> <number>".
		assertTrue(Title(notification), Title(notification).endsWith(" 3 " + Session.AppStrings.Text_New_Messages + " " + Stored(bob)));
		assertEquals(3, notification.number);
	}

	@Test
	public void DeclinedWithAutoDownloadOffThenGetNewMessages()
	{
		LinkPlusActivity main = LaunchWithCountry();
		// Set after launch but before any message arrives, so the app declines the pushes and the
		// stub keeps them queued.
		Preferences.setBoolean(Preference.AutoDownloadVoicemails, false);

		assertArrayEquals(new boolean[] { false, false, false }, BobSendsThree());
		for (StubServer.Message message : Stub.GetMessagesTo(account.ext))
		{
			assertEquals(StubServer.Message.QUEUED, message.GetState());
		}
		// Declined messages are still counted in the user info and notified, but none reaches the
		// Messages table.
		WaitFor("three counted and notified", () -> ServerHub.userInfo.GetMessageCount() == 3 && Notifications().get(0).number == 3);
		assertEquals(Session.AppStrings.Text_Received_New_Message, Notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(List.of(), Query("SELECT _id FROM Messages"));

		FragmentActivity tab = MessagesTab(main);
		assertEquals("3", ((TextView) tab.findViewById(R.id.textViewMessagesNumber)).getText().toString());
		assertTrue(tab.findViewById(R.id.buttonDownloadMessages).isShown());
		// The download button pulls every queued message, which brings the count to zero and the
		// stored rows to three.
		tab.findViewById(R.id.buttonDownloadMessages).performClick();
		WaitFor("all three pulled", () -> ServerHub.userInfo.GetMessageCount() == 0 && Query("SELECT _id FROM Messages").size() == 3);
		AssertThreeInBobsThread();
		Idle();
		// The tab is read again after Idle so the list and the button reflect the finished
		// download.
		FragmentActivity shown = MessagesTab(main);
		assertFalse(shown.findViewById(R.id.buttonDownloadMessages).isShown());
		assertTrue(Texts(shown.findViewById(android.R.id.list)).contains("Bob"));
	}

	@Test
	public void QueuedMessagesDownloadAfterLogin()
	{
		Provision();
		// Sent before the app is launched, so no session can take them and all three stay queued.
		assertArrayEquals(new boolean[] { false, false, false }, BobSendsThree());
		LinkPlusActivity main = LaunchLoggedIn();
		WaitFor("all three pulled", () -> Query("SELECT _id FROM Messages").size() == 3 && ServerHub.userInfo.GetMessageCount() == 0);
		AssertThreeInBobsThread();
		for (StubServer.Message message : Stub.GetMessagesTo(account.ext))
		{
			assertEquals(StubServer.Message.PULLED, message.GetState());
		}
		// After the download at login the app switches to tab 3, the Messages tab, showing the
		// sender's thread.
		WaitFor("the Messages tab shows Bob", () -> main.getTabHost().getCurrentTab() == 3
				&& Texts(MessagesTab(main).findViewById(android.R.id.list)).contains("Bob"));
	}

	/** An SMS_RECEIVED broadcast with one GSM deliver PDU from the number or sender name, text in UCS-2. */
	private static Intent SmsReceived(String from, String text)
	{
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0x00);
		pdu.write(0x04);
		if (Character.isLetter(from.charAt(0)))
		{
			// A sender name: its letters packed 7 bits each, the length counted in semi-octets.
			BigInteger packed = BigInteger.ZERO;
			for (int i = 0; i < from.length(); i++)
			{
				// Each character's code goes 7 bits above the previous one, so letter i fills bits
				// 7i to 7i+6.
				packed = packed.or(BigInteger.valueOf(from.charAt(i)).shiftLeft(7 * i));
			}
			// For a 7-letter name, 49 packed bits give (49+3)/4 = 13 as the length, and the loop
			// below writes (49+7)/8 = 7 bytes, lowest first.
			pdu.write((7 * from.length() + 3) / 4);
			pdu.write(0xD0);
			for (int i = 0; i < (7 * from.length() + 7) / 8; i++)
			{
				pdu.write(packed.shiftRight(8 * i).intValue() & 0xFF);
			}
		}
		else
		{
			pdu.write(digits.length());
			pdu.write(0x91);
			// A number is written as its digit count, then two digits per byte with the second
			// digit in the high half, and F fills an odd count: 12345 becomes 0x21, 0x43, 0xF5.
			String padded = (digits.length() % 2 == 0) ? digits : digits + "F";
			for (int i = 0; i < padded.length(); i += 2)
			{
				pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
			}
		}
		pdu.write(0x00);
		pdu.write(0x08);
		pdu.writeBytes(new byte[] { 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 });
		// The body is UTF-16BE, two bytes per character, and the single length byte before it
		// counts those bytes, so a body must stay under 128 characters.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.writeBytes(body);
		// The PDU goes in the pdus array with format 3gpp, the two extras an SMS_RECEIVED receiver
		// reads.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}

	@Test
	public void PhoneSmsShowsInTheSendersThread()
	{
		LinkPlusActivity main = LaunchWithCountry();
		// Sent from the bob account's number, so the list row must show the contact name and the
		// stored number next to the text.
		RuntimeEnvironment.getApplication().sendBroadcast(SmsReceived("+" + bob.ext, "By SMS"));
		Idle();

		FragmentActivity tab = MessagesTab(main);
		ListView list = (ListView) tab.findViewById(android.R.id.list);
		assertTrue(Texts(list).toString(), Texts(list).containsAll(List.of("Bob", Stored(bob), "By SMS")));
		Rows(list).get(0).performClick();
		Idle();
		assertTrue(Texts(tab.findViewById(R.id.listViewMessages)).contains("By SMS"));
		// A phone SMS is stored as Type 2 with Direction 2, unlike the Direction 0 rows of
		// messages from the server.
		assertEquals(List.of("2"), Query("SELECT Direction FROM Messages WHERE Message='By SMS' AND Type=2"));
	}

	@Test
	public void ActivationLinkInAnSmsOpensProvisioning()
	{
		Launch();
		// Removes the registration screen that Launch started, so the checks below see only what
		// the broadcasts start.
		NextStartedActivity();
		// Only the service's own sender name starts provisioning; the same link from a number does not.
		RuntimeEnvironment.getApplication().sendBroadcast(SmsReceived("+15550100", "Tap linkplus://provision?webtoken=123456789012 to start"));
		Idle();
		// A null intent means the SMS from a number started no activity.
		assertEquals(null, NextStartedActivity());
		RuntimeEnvironment.getApplication().sendBroadcast(SmsReceived("HORIZON", "Tap linkplus://provision?webtoken=123456789012 to start"));
		Idle();

		Intent next = NextStartedActivity();
		assertEquals(ProvisioningActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("123456789012", next.getStringExtra(MainActivity.EXTRA_TOKEN));
		// Without a login there is no account to tell whether SMS is supported: nothing is stored.
		assertEquals(List.of(), Query("SELECT _id FROM Messages"));
	}

	/** Taps a notification: Android hands its intent to the open main screen, which then resumes. */
	private void Tap(LinkPlusActivity main, Notification notification)
	{
		// The saved intent of the notification's PendingIntent is what Android would deliver on a
		// tap.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, intent);
		// Resume follows the new intent, in the order Android uses, so the screen acts on the
		// intent as it comes back.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		Idle();
	}

	@Test
	public void NotificationsOpenRecentsOrTheSendersThread()
	{
		LinkPlusActivity main = LaunchWithCountry();
		Call call = Stub.CallUser(bob.ext, account.ext);
		// Polls until the incoming call has started the ringing screen, because the app reacts to
		// the stub's call asynchronously.
		WaitFor("the ringing screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Robolectric.buildActivity(RingingActivity.class, NextStartedActivity()).setup();
		call.HangUp();
		WaitFor("the missed-call notification", () -> Notifications().size() == 1);
		assertEquals(Session.AppStrings.Text_Missed_Call, Title(Notifications().get(0)));
		Tap(main, Notifications().get(0));
		// Tab 0 is Recents, where the missed call is listed, and opening it must clear the
		// notification.
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTrue(Notifications().isEmpty());

		// Paused again so that the next message raises a notification.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		BobTexts("While away");
		WaitFor("the new-message notification", () -> Notifications().size() == 1);
		Tap(main, Notifications().get(0));
		assertEquals(3, main.getTabHost().getCurrentTab());
		FragmentActivity tab = MessagesTab(main);
		assertTrue(Texts(tab.findViewById(R.id.listViewMessages)).contains("While away"));
		// Opening the thread resets the chat's unread text count to zero.
		assertEquals(List.of("0"), Query("SELECT NewTextMessages FROM Chats"));
		assertTrue(Notifications().isEmpty());
	}
}

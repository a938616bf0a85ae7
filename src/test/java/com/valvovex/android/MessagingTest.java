/*
 * Exercises the Messages tab end to end against the stub server: listing and deleting
 * conversations, opening them from a contact, a list row or the keypad, and sending text, SMS,
 * voicemail, picked content and a location. Each test starts with LaunchWithCountry so the user is
 * logged in with a country code set. A test then acts through the views and Idle() or WaitFor, and
 * checks three places: what the stub received, the rows Query reads from the app's database, and
 * the texts the lists show. Numbers go in the database in the 00 form that Stored gives. Send and
 * Pick copy the user's steps, and SetNetwork switches the shadowed connection.
 */
package com.valvovex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.StubServer;

/** Jobs 17-23: the conversations list, opening a conversation, sending and resending. */
public class MessagingTest extends MessagingJobTest
{
	/** Keypad: clear, digits, then '#': the conversation with the number opens on the Messages tab. */
	private void OpenFromKeypad(LinkPlusActivity main, String number)
	{
		// The keypad is tab 2, and '#' rather than Call opens the number's conversation.
		Press(Tab(main, 2), number, R.id.buttonHash);
	}

	private void Send(FragmentActivity tab, String text)
	{
		((TextView) tab.findViewById(R.id.editTextMessage)).setText(text);
		tab.findViewById(R.id.linearLayoutSendButton).performClick();
		// Idle runs the work the send button queued, so the message row exists when the caller
		// queries it.
		Idle();
	}

	private void WaitForNextSecond()
	{
		// Two GMT strings taken within the same second are equal, so waiting for the string to
		// change puts the next message in a later second than the one before. Without it, the two
		// rows could carry the same time and their order in the list would not be fixed.
		String now = Convert.GetGMTString(Calendar.getInstance());
		WaitFor("the next second", () -> !Convert.GetGMTString(Calendar.getInstance()).equals(now));
	}

	@Test
	public void ConversationsListNewestFirstWithCountsAndDelete()
	{
		LinkPlusActivity main = LaunchWithCountry();
		BobTexts("Hi from Bob");
		WaitForNextSecond();
		// 00441234567 is no account at the stub, so sending to it fails.
		OpenFromKeypad(main, "00441234567");
		FragmentActivity tab = MessagesTab(main);
		Send(tab, "To nobody");
		// Status 4 is the value this wait takes for a failed send.
		WaitFor("the send failed", () -> Query("SELECT Status FROM Messages WHERE Message='To nobody'").contains("4"));
		tab.onBackPressed();
		Idle();

		ListView list = (ListView) tab.findViewById(android.R.id.list);
		List<View> rows = Rows(list);
		// The newer, unsent conversation is first, with its number shown in + form and stored in
		// 00 form, its last text, an unread count of 1 and the unsent mark.
		assertEquals(2, rows.size());
		assertTrue(Texts(rows.get(0)).toString(), Texts(rows.get(0)).containsAll(List.of("+441234567", "00441234567", "To nobody", "1", "unsent")));
		assertTrue(Texts(rows.get(1)).toString(), Texts(rows.get(1)).containsAll(List.of("Bob", Stored(bob), "Hi from Bob", "1")));

		// A long click asks to delete, and the positive button confirms it. The conversation then
		// leaves the list, and its Groups row leaves the database.
		rows.get(1).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		assertEquals(1, Rows(list).size());
		assertEquals(List.of(), Query("SELECT _id FROM Groups WHERE Number=?", Stored(bob)));
	}

	private List<String> ThreadTexts(FragmentActivity tab)
	{
		return Texts(tab.findViewById(R.id.listViewMessages));
	}

	private List<String> Unread(StubServer.Account other)
	{
		// The join links each chat to its group through GroupID, so the count is looked up by the
		// group's stored number and not by the chat's own id.
		return Query("SELECT NewTextMessages FROM Chats, Groups WHERE Chats.GroupID=Groups._id AND Number=?", Stored(other));
	}

	@Test
	public void CountersFollowTheChatWhoseIdDiffersFromItsGroupAndAPausedListKeepsItsRows()
	{
		LinkPlusActivity main = LaunchWithCountry();
		// A group left without a chat: Bob's chat gets _id 1 and GroupID 2.
		AppDb appDb = new AppDb();
		appDb.getWritableDatabase().execSQL("INSERT INTO Groups (Number) VALUES ('00441234567')");
		appDb.close();
		BobTexts("Hi from Bob");
		assertEquals(List.of("1"), Unread(bob));

		// Paused but still on screen (a dialog-styled screen in front), the list still shows its rows.
		ListView list = (ListView) MessagesTab(main).findViewById(android.R.id.list);
		// The pause leaves the view on screen, and requestLayout with Idle makes the list lay out
		// again while it is paused.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		list.requestLayout();
		Idle();
		assertTrue(Texts(list).toString(), Texts(list).containsAll(List.of("Bob", "Hi from Bob")));
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);

		appDb = new AppDb();
		// Two voicemails are set as new, so that opening the conversation can be seen to clear
		// both counters to 0.
		appDb.getWritableDatabase().execSQL("UPDATE Chats SET NewVoicemails=2");
		appDb.close();
		OpenFromKeypad(main, Stored(bob));
		assertEquals(List.of("0"), Unread(bob));
		assertEquals(List.of("0"), Query("SELECT NewVoicemails FROM Chats"));
	}

	@Test
	public void OpenConversationFromContactRowAndKeypad()
	{
		LinkPlusActivity main = LaunchWithCountry();
		FragmentActivity tab = MessagesTab(main);

		// No conversation yet: the text shows instead of the list; it opens the contacts picker.
		assertTrue(tab.findViewById(R.id.textViewNoConversations).isShown());
		assertFalse(tab.findViewById(android.R.id.list).isShown());
		tab.findViewById(R.id.textViewNoConversations).performClick();
		Idle();
		ListView contacts = (ListView) tab.findViewById(R.id.contactsListView);
		// The first contact row and its first number lead to Bob, as the name and number checks
		// below confirm.
		Rows(contacts).get(0).performClick();
		Idle();
		ListView numbers = (ListView) tab.findViewById(R.id.listViewNumbers);
		Rows(numbers).get(0).performClick();
		Idle();
		assertEquals("Bob", ((TextView) tab.findViewById(R.id.textViewContactName)).getText().toString());
		assertEquals(Stored(bob), ((TextView) tab.findViewById(R.id.textViewContactNumber)).getText().toString());
		// A text arriving while the thread is on screen shows in it, already read.
		assertTrue(Stub.SendText(bob.ext, account.ext, "First"));
		WaitFor("the text in the thread", () -> ThreadTexts(tab).contains("First"));
		// A text that arrives while its thread is open is counted as read, so the unread count
		// stays 0.
		assertEquals(List.of("0"), Unread(bob));

		// Back to the picker, back to the list; from the conversation's row the unread count resets.
		tab.onBackPressed();
		tab.onBackPressed();
		Idle();
		assertTrue(Stub.SendText(bob.ext, account.ext, "Second"));
		ListView list = (ListView) tab.findViewById(android.R.id.list);
		// The text sent while the list shows raises the row's unread count to 1, and opening the
		// row resets it.
		WaitFor("the unread count in the row", () -> Texts(list).contains("1"));
		Rows(list).get(0).performClick();
		Idle();
		assertTrue(ThreadTexts(tab).toString(), ThreadTexts(tab).containsAll(List.of("First", "Second")));
		assertEquals(List.of("0"), Unread(bob));

		// From the keypad: digits, then '#'.
		tab.onBackPressed();
		OpenFromKeypad(main, Stored(bob));
		// Opening from the keypad switches to the Messages tab, index 3, and shows the same
		// thread.
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertTrue(ThreadTexts(tab).toString(), ThreadTexts(tab).containsAll(List.of("First", "Second")));
		assertFalse(MessageContactsFragmentActivity.IsMessagesHidden());
		Tab(main, 2);
		// Leaving for the keypad tab marks the messages as hidden.
		assertTrue(MessageContactsFragmentActivity.IsMessagesHidden());
	}

	private static int Side(View row)
	{
		// The mask keeps only the horizontal gravity bits, LEFT or RIGHT, and drops the vertical
		// ones.
		return ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	@Test
	public void SendTextToAnotherAccount()
	{
		LinkPlusActivity main = LaunchWithCountry();
		BobTexts("Hi from Bob");
		OpenFromKeypad(main, Stored(bob));
		FragmentActivity tab = MessagesTab(main);
		Send(tab, "Hello Bob");
		// The message written here is stored as outbound, with Direction 1, by the time Send
		// returns.
		assertEquals(1, Query("SELECT Status FROM Messages WHERE Message='Hello Bob' AND Direction=1").size());

		WaitFor("the text at the stub", () -> !Stub.GetMessagesTo(bob.ext).isEmpty());
		StubServer.Message sent = Stub.GetMessagesTo(bob.ext).get(0);
		assertEquals(List.of(StubServer.Message.TEXT, account.ext, "Hello Bob"), List.of(sent.kind, sent.from, sent.GetText()));
		// A message counts as sent when its status is 0 and the thread no longer shows the sending
		// label.
		WaitFor("shown sent", () -> Query("SELECT Status FROM Messages WHERE Message='Hello Bob'").contains("0") && !ThreadTexts(tab).contains(Session.AppStrings.TEXT_SENDING));
		// Inbound on the left, outbound on the right, with its time and no status or progress.
		List<View> rows = Rows((ListView) tab.findViewById(R.id.listViewMessages));
		assertEquals(List.of("Hi from Bob", Gravity.LEFT), List.of(Texts(rows.get(0)).get(0), Side(rows.get(0))));
		// The outbound row has two texts, the message and its time, and no status text.
		assertEquals(List.of("Hello Bob", Gravity.RIGHT, 2), List.of(Texts(rows.get(1)).get(0), Side(rows.get(1)), Texts(rows.get(1)).size()));
		assertFalse(rows.get(1).findViewById(R.id.progressBarSending).isShown());
	}

	@Test
	public void SendSmsWhenTheAccountSupportsIt()
	{
		LinkPlusActivity main = LaunchWithCountry();
		OpenFromKeypad(main, "00441234567");
		FragmentActivity tab = MessagesTab(main);
		CheckBox sms = (CheckBox) tab.findViewById(R.id.checkBoxSendSMS);
		// The SMS checkbox shows for this number, and ticking it makes the send an SMS.
		assertTrue(sms.isShown());
		sms.performClick();
		Send(tab, "An SMS");

		WaitFor("the SMS at the stub", () -> !Stub.GetMessagesFrom(account.ext).isEmpty());
		StubServer.Message sent = Stub.GetMessagesFrom(account.ext).get(0);
		// The SMS goes to the number without its 00 prefix, so 00441234567 becomes 441234567, and
		// is stored with Type 2.
		assertEquals(List.of(StubServer.Message.SMS, "441234567", "An SMS"), List.of(sent.kind, sent.to, sent.GetText()));
		WaitFor("shown sent", () -> Query("SELECT Status FROM Messages WHERE Message='An SMS' AND Type=2").contains("0"));
	}

	@Test
	public void RecordAndSendVoicemail()
	{
		LinkPlusActivity main = LaunchWithCountry();
		OpenFromKeypad(main, Stored(bob));
		FragmentActivity tab = MessagesTab(main);
		// Recording starts at once and shows the recording panel; clicking that panel ends the
		// recording and sends it.
		tab.findViewById(R.id.linearLayoutSendGraphic).performClick();
		View recording = tab.findViewById(R.id.linearLayoutRecording);
		assertTrue(recording.isShown());
		File outbox = new File(FileSystem.GetUserVoicemailOutboxDir());
		// The wait is for a single file in the outbox that is over 1000 bytes, so some audio was
		// written before recording stops.
		WaitFor("a second of speech", () -> outbox.listFiles().length == 1 && outbox.listFiles()[0].length() > 1000);
		recording.performClick();
		Idle();

		WaitFor("the voicemail at the stub", () -> !Stub.GetMessagesTo(bob.ext).isEmpty());
		StubServer.Message sent = Stub.GetMessagesTo(bob.ext).get(0);
		assertEquals(List.of(StubServer.Message.VOICEMAIL, account.ext), List.of(sent.kind, sent.from));
		// The stub received exactly the bytes of the outbox file, and they begin with the Ogg
		// container's OggS marker.
		assertArrayEquals(FileSystem.ReadBytesFromFile(outbox.listFiles()[0].getPath()), sent.body);
		assertEquals("OggS", new String(sent.body, 0, 4, StandardCharsets.US_ASCII));
		WaitFor("shown sent", () -> ThreadTexts(tab).contains(Session.AppStrings.TEXT_PLAY));
		// The sent voicemail's row keeps the outbox file's name in Reference, with Type 1 and
		// Status 0.
		assertEquals(List.of(outbox.listFiles()[0].getName()), Query("SELECT Reference FROM Messages WHERE Type=1 AND Status=0"));
	}

	/** Picks content the way the user does: the menu, the button, then the picker's answer. */
	private void Pick(FragmentActivity tab, int button, Uri content)
	{
		tab.findViewById(R.id.buttonShowMenu).performClick();
		tab.findViewById(button).performClick();
		// The button must start the picker for a result with ACTION_GET_CONTENT, or there is no
		// request to answer.
		Intent picker = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The picked Uri is handed back as the picker's OK result, which the tab then sends.
		shadowOf(tab).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(content));
	}

	private Uri ContentFile(String name, byte[] data) throws Exception
	{
		// The file goes in the app's cache dir, and its file Uri stands for picked content.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), data);
		return Uri.fromFile(file);
	}

	@Test
	public void SendPictureVideoFileAndLocation() throws Exception
	{
		LinkPlusActivity main = LaunchWithCountry();
		// The balance is read first, so that the charges for the four sends can be taken off it
		// below.
		float balance = ServerHub.userInfo.GetCreditBalance();
		OpenFromKeypad(main, Stored(bob));
		FragmentActivity tab = MessagesTab(main);
		byte[] picture = new byte[3000];
		byte[] video = new byte[5000];
		byte[] file = "a file".getBytes(StandardCharsets.UTF_8);
		Pick(tab, R.id.buttonSelectPicture, ContentFile("photo.jpg", picture));
		Pick(tab, R.id.buttonSendVideo, ContentFile("clip.mp4", video));
		Pick(tab, R.id.buttonSendFile, ContentFile("notes.txt", file));
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled and given a last known fix, so sending a location has coordinates to
		// send.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		fix.setAccuracy(10f);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		tab.findViewById(R.id.buttonShowMenu).performClick();
		tab.findViewById(R.id.buttonSendLocation).performClick();

		// The stub must hold four messages and the database four outbound rows with status 0
		// before they are compared.
		WaitFor("four data messages at the stub", () -> Stub.GetMessagesTo(bob.ext).size() == 4
				&& Query("SELECT _id FROM Messages WHERE Direction=1 AND Status=0").size() == 4);
		Map<Integer, byte[]> segments = new HashMap<Integer, byte[]>();
		int charges = 0;
		for (StubServer.Message message : Stub.GetMessagesTo(bob.ext))
		{
			assertEquals(StubServer.Message.DATA, message.kind);
			// The first segment type tells which of the four sends this is. The Cost query by that
			// Type must find one row holding this message's charge.
			int type = message.GetSegmentTypes().get(0);
			// The charge of the 201 reply is stored on the message.
			assertEquals(List.of(String.valueOf(message.charge)), Query("SELECT Cost FROM Messages WHERE Type=?", String.valueOf(type)));
			charges += message.charge;
			for (int segment : message.GetSegmentTypes())
			{
				// Segments from all messages are gathered by type, so the file's content and its
				// FILENAME segment can be checked together.
				segments.put(segment, message.GetSegment(segment));
			}
		}
		assertArrayEquals(picture, segments.get((int) MessageType.JPEG));
		assertArrayEquals(video, segments.get((int) MessageType.MP4));
		assertArrayEquals(file, segments.get((int) MessageType.BINARY));
		assertEquals("notes.txt", new String(segments.get((int) MessageType.FILENAME), StandardCharsets.UTF_8));
		// The location is sent as the text latitude,longitude, so 51.5 and -0.125 give
		// 51.5,-0.125.
		assertEquals("51.5,-0.125", new String(segments.get((int) MessageType.GPS_COORDS), StandardCharsets.UTF_8));
		assertEquals(10, charges);
		// Charges are in hundredths of the balance unit: a total of 10 lowers the balance by 0.10.
		assertEquals(balance - charges / 100f, ServerHub.userInfo.GetCreditBalance(), 0.001);
	}

	private static void SetNetwork(boolean connected)
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means offline, and a connected Wi-Fi NetworkInfo means online.
		shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast tells the app's receivers that the connection changed, since only setting
		// the shadow's state sends no broadcast.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void UnsentWhileOfflineIsSentAfterTheNextRegister()
	{
		LinkPlusActivity main = LaunchWithCountry();
		OpenFromKeypad(main, Stored(bob));
		FragmentActivity tab = MessagesTab(main);
		SetNetwork(false);
		// Going offline closes the push socket, and the stub then shows the account unregistered.
		WaitFor("the push socket closed", () -> !Stub.IsRegistered(account.ext));
		Send(tab, "Written offline");
		WaitFor("shown unsent", () -> ThreadTexts(tab).contains(Session.AppStrings.Error_Upload_Failed));
		assertEquals(List.of("4"), Query("SELECT Status FROM Messages WHERE Message='Written offline'"));
		// The failed text has status 4, and the chat's UnsentMessages counter is 1.
		assertEquals(List.of("1"), Query("SELECT UnsentMessages FROM Chats"));
		assertTrue(Stub.GetMessagesTo(bob.ext).isEmpty());

		SetNetwork(true);
		// Once the network returns, the app registers again and sends the queued text with no
		// action from the user.
		WaitFor("the text at the stub", () -> Stub.IsRegistered(account.ext) && !Stub.GetMessagesTo(bob.ext).isEmpty());
		assertEquals("Written offline", Stub.GetMessagesTo(bob.ext).get(0).GetText());
		// After the resend, the unsent counter returns to 0 and the thread drops its error text.
		WaitFor("shown sent", () -> Query("SELECT UnsentMessages FROM Chats").equals(List.of("0")) && !ThreadTexts(tab).contains(Session.AppStrings.Error_Upload_Failed));
		assertEquals(List.of("0"), Query("SELECT Status FROM Messages WHERE Message='Written offline'"));
	}
}

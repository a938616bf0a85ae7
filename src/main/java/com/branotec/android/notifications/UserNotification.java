/*
 * Keeps one running count per number for missed calls and another for new messages, in static
 * maps. Each call adds one to the count and posts the notification again with the number as its
 * tag and a fixed id for the kind, so the new notification replaces the earlier one for that
 * number and kind. The Reset methods drop the count and cancel the notification with the same tag
 * and id. The public methods are synchronized on the class, which guards the shared maps. The
 * counts live only in memory.
 */
package com.branotec.android.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;

import java.util.HashMap;

/**
 * Status bar notifications of missed calls and of new messages (texts, voicemails, data messages),
 * one of each kind per number with a count. Opening one shows the notification class with the
 * action and number that MainActivity.onNewIntent handles.
 */
public class UserNotification
{
	/**
	 * On Android O and later the channel is created on every post; creating it again with the same
	 * id does not add a second channel.
	 */
	private static final String ChannelId = "calls_and_messages";
	
	/**
	 * MainActivity.onNewIntent tells the kinds apart by these actions; data messages reuse the
	 * text message action.
	 */
	private static final String ActionMissedCall = "IMissedCallNotify";
	private static final String ActionNewTextMessage = "INewTextMessageNotify";
	private static final String ActionNewVoicemail = "INewVoicemailNotify";
	
	/**
	 * Notification ids; the number is the notification's tag.
	 */
	private static final int MissedCallId = 1;
	private static final int NewMessageId = 2;
	
	/**
	 * Keys are numbers and values are counts since the last reset; tapping a notification removes
	 * it but leaves its count in place.
	 */
	private static final HashMap<String, Integer> missedCalls = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> newMessages = new HashMap<String, Integer>();
	
	public static synchronized void NotifyMissedCall(Context context, String number)
	{
		int count = Increment(missedCalls, number);
		// A count of 1 uses the single missed call text; a count of 3 gives Text_You_Have + " 3 "
		// + Text_Missed_Calls_Text, and the number is added to either.
		String text = (count == 1) ? Session.AppStrings.Text_Missed_Call_Text
				: Session.AppStrings.Text_You_Have + " " + count + " " + Session.AppStrings.Text_Missed_Calls_Text;
		
		Notify(context, number, MissedCallId, ActionMissedCall, count, Session.AppStrings.Text_Missed_Call, text + " " + number);
	}
	
	public static synchronized void NotifyTextMessage(Context context, String number, String text)
	{
		NotifyNewMessage(context, number, ActionNewTextMessage, text);
	}
	
	public static synchronized void NotifyNewVoicemail(Context context, String number)
	{
		NotifyNewMessage(context, number, ActionNewVoicemail, Session.AppStrings.Text_Voicemail);
	}
	
	public static synchronized void NotifyNewDataMessage(Context context, String number)
	{
		NotifyNewMessage(context, number, ActionNewTextMessage, Session.AppStrings.Text_Received_New_Message);
	}
	
	public static synchronized void ResetMissedCalls(String number)
	{
		missedCalls.remove(number);
		// The cancel needs the same tag and id as the post in Notify.
		GetManager(Session.getContext()).cancel(number, MissedCallId);
	}
	
	public static synchronized void ResetNewMessages(String number)
	{
		newMessages.remove(number);
		GetManager(Session.getContext()).cancel(number, NewMessageId);
	}
	
	/**
	 * Titled with the count and number; the text is the latest message's.
	 */
	private static void NotifyNewMessage(Context context, String number, String action, String text)
	{
		int count = Increment(newMessages, number);
		// The title carries the count and the number; the body text is always that of the latest
		// message.
		String title = (count == 1) ? Session.AppStrings.Text_New_Message_Text + " " + number
				: Session.AppStrings.Text_You_Have + " " + count + " " + Session.AppStrings.Text_New_Messages + " " + number;
		
		Notify(context, number, NewMessageId, action, count, title, text);
	}
	
	private static int Increment(HashMap<String, Integer> counters, String number)
	{
		Integer count = counters.get(number);
		// A number that is not yet in the map starts at 1.
		int newCount = (count == null) ? 1 : count + 1;
		counters.put(number, newCount);
		
		return newCount;
	}
	
	private static void Notify(Context context, String number, int id, String action, int count, String title, String text)
	{
		// DownloadTask passes MainActivity.getInstance(), which is null before the main screen exists.
		if (context == null)
			context = Session.getContext();
		
		Intent intent = new Intent(context, Session.GetNotificationClass());
		intent.setAction(action);
		intent.putExtra(MainActivity.EXTRA_CONTACT_USEREXT, number);
		// The context may be the Application; an open screen is reused so that onNewIntent runs.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The request code is the hash of the number and id, e.g. "1001" for number "100" and id
		// 1, so each number and kind keeps its own PendingIntent; FLAG_UPDATE_CURRENT puts the new
		// extras into an existing one, and Android 12 and later require a mutability flag.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (number + id).hashCode(), intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationManager manager = GetManager(context);
		Notification.Builder builder;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Android O and later drop notifications that have no channel.
			manager.createNotificationChannel(new NotificationChannel(ChannelId, Session.AppName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, ChannelId);
		}
		else
			builder = new Notification.Builder(context);
		
		// setNumber shows the count as a badge on launchers that support it.
		builder.setSmallIcon(R.drawable.icon_statusbar)
				.setContentTitle(title)
				.setContentText(text)
				.setNumber(count)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		
		// The same tag and id replace the shown notification instead of adding one.
		manager.notify(number, id, builder.build());
	}
	
	private static NotificationManager GetManager(Context context)
	{
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}

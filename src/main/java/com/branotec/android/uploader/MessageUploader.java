package com.branotec.android.uploader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.asynctask.AbstractAsyncTask;
import com.branotec.android.database.AppDb;
import com.branotec.android.layout.MessageConversationsFragment;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.network.ServerHub;

/**
 * Sends one stored text message and records the outcome on its row: status 0 when the server
 * answers 200, otherwise 4 (unsent, sent again after the next register). The other uploaders
 * share this flow and send their own kind of message.
 */
public class MessageUploader extends AbstractAsyncTask<Void, Void, Integer>
{
	private static final String logTag = MessageUploader.class.getName();
	
	/**
	 * Message status codes of the Messages table.
	 */
	static final int STATUS_SENT = 0;
	static final int STATUS_UNSENT = 4;
	static final int STATUS_SENDING = 5;
	
	/**
	 * The client's own reply for a failure before any answer, as ServerHub uses it.
	 */
	static final int REPLY_EXCEPTION = 6;
	
	protected long messageId;
	protected String dest;
	protected String text;
	
	/**
	 * @param dest the stored number, after dialling rules
	 * @param reference2 not sent
	 */
	public MessageUploader(long messageId, String dest, String text, String reference2)
	{
		this.messageId = messageId;
		this.dest = dest;
		this.text = text;
	}
	
	@Override
	protected Integer doInBackground(Void... params)
	{
		SetStatus(STATUS_SENDING);
		int reply = REPLY_EXCEPTION;
		
		try
		{
			reply = Put(Preferences.getString(Preference.TerminalID), Preferences.getLong(Preference.BillingID), ServerHub.ParseNumberDialled(dest));
		}
		catch (NumberFormatException ex)
		{
			Session.logMessage(logTag, "Invalid destination " + dest, ex);
		}
		
		// 201 is a data message accepted with a charge.
		SetStatus((reply == 200 || reply == 201) ? STATUS_SENT : STATUS_UNSENT);
		UpdateUnsentMessages(messageId);
		
		return reply;
	}
	
	/**
	 * Records the row's status; a voicemail row also gets its status text.
	 */
	protected void SetStatus(int status)
	{
		Session.UpdateMessageStatus(messageId, status);
	}
	
	/**
	 * Sends the text to the server; the other uploaders send an SMS, a voicemail or a data message
	 * instead.
	 */
	protected int Put(String terminalId, long billingId, long destination)
	{
		return Session.Server.PutUserMessage(terminalId, billingId, destination, text);
	}
	
	/**
	 * Shows the new message status.
	 */
	@Override
	protected void onPostExecute(Integer result)
	{
		MessagesFragment.UpdateScreen();
		MessageConversationsFragment.UpdateScreen();
	}
	
	/**
	 * Sets the UnsentMessages counter of the message's chat to the number of its messages with
	 * status 4, keeping the chat's UseSMS flag.
	 */
	static void UpdateUnsentMessages(long messageId)
	{
		AppDb appDb = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		long chatId = -1;
		int unsentMessages = 0;
		boolean useSms = false;
		
		try
		{
			appDb = new AppDb();
			db = appDb.getReadableDatabase();
			
			String SQL = "SELECT Chats._id, Chats.UseSMS, (SELECT COUNT(*) FROM Messages AS Unsent WHERE Unsent.GroupID=Chats.GroupID AND Unsent.Status=?) " +
						 "FROM Chats, Messages WHERE Messages._id=? AND Chats.GroupID=Messages.GroupID";
			cursor = db.rawQuery(SQL, new String[] { String.valueOf(STATUS_UNSENT), String.valueOf(messageId) });
			
			if (cursor.moveToFirst())
			{
				chatId = cursor.getLong(0);
				useSms = cursor.getInt(1) != 0;
				unsentMessages = cursor.getInt(2);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "UpdateUnsentMessages Exception", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			
			if (db != null && db.isOpen())
				db.close();
			
			if (appDb != null)
				appDb.close();
		}
		
		if (chatId >= 0)
			Session.UpdateChatUnsentMessages(chatId, unsentMessages, useSms);
	}
}

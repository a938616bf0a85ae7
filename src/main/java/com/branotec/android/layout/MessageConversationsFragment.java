/*
 * Shows the user's message conversations as a list read from the app's SQLite database, with a box
 * offering to download new messages from the server. The lifecycle methods cache resources and
 * views in static fields so that static methods such as UpdateScreen, ReadConversations and the
 * nested adapter can reach them from outside any fragment instance. ReadConversations opens the
 * database, builds a joined query over Chats and Groups and hands the resulting cursor to a new
 * ConversationsAdapter, which binds one row per chat. The adapter keeps that cursor and its
 * database open until the next read or onStop closes them. The views must exist (onCreateView)
 * before any static update runs.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.DownloadTask;
import com.branotec.android.database.AppDb;
import com.branotec.android.network.ServerHub;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MessageConversationsFragment extends ListFragment 
{
	/**
	 * Tag passed to Session.logMessage by every log call in this file, including the static and
	 * adapter code.
	 */
	static final String logTag = MessageConversationsFragment.class.getName();

	/**
	 * These views are assigned in onCreateView and stay null until then; UpdateScreen and
	 * UpdateDownloadCounter test textViewMessagesNumber for null to tell whether the views exist
	 * yet.
	 */
	protected static TextView textViewMessagesNumber;
	protected static RelativeLayout relativeLayoutGetMessage;
	protected static Button buttonDownloadMessages;
	protected static TextView textViewNewMessages;
	protected static TextView textViewNoConversations;

	// TODO: use a better solution (NOT STATIC!!)
	protected static Activity activity;

	/**
	 * Both the list and the "no conversations" text are shown or hidden by ReadConversations
	 * depending on whether the query returned rows.
	 */
	protected static ListView listViewConversations;
	protected static TextView textViewEmpty;
	
	/**
	 * Database state shared between ReadConversations, the adapter and onStop: the current cursor
	 * belongs to the current adapter, and both are replaced together on each read.
	 */
	protected static AppDb appDb = null;
    protected static SQLiteDatabase db = null;
    protected static Cursor conversatsionsCursor = null; 
    protected static ConversationsAdapter conversationsAdapter = null;
    /**
     * Fallback image used by bindView when LoadContactPhoto returns null; loaded once in onCreate.
     */
    protected static Drawable defaultContact;
    
    /**
     * Dialog texts read from resources in onCreate so that the static adapter can build its delete
     * dialog without a Resources reference.
     */
    protected static String Text_Delete_Conversation;
    protected static String Text_Delete;
    protected static String Text_Cancel;
	protected static String Error_Download_Failed;
	
	/**
	 * Inflates the layout, which must contain android.R.id.list as ListFragment requires, and
	 * wires the two click handlers; conversations are not read here but in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    // TODO: make the box "get new messages" available to all screen
	    View view = inflater.inflate(R.layout.message_conversations, container, false);
	    buttonDownloadMessages = (Button) view.findViewById(R.id.buttonDownloadMessages);
	    listViewConversations = (ListView) view.findViewById (android.R.id.list);
	    listViewConversations.setTextFilterEnabled(true);
	    textViewMessagesNumber = (TextView) view.findViewById(R.id.textViewMessagesNumber);
	    relativeLayoutGetMessage = (RelativeLayout) view.findViewById(R.id.relativeLayoutGetMessage);

	    listViewConversations.requestFocus();
		textViewNewMessages = (TextView) view.findViewById(R.id.textViewNewMessages);
	    textViewNoConversations = (TextView) view.findViewById(R.id.textViewNoConversations);
		textViewNoConversations.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View view) 
	        {
	        	ShowContacts(view);
	        }
	    });
		
		buttonDownloadMessages.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View view) 
	        {
	        	DownloadMessage();
	        }
	    });

	    return view;
	}
	
	/**
	 * Stores the host activity in the static field used by dialogs, contact lookups and date
	 * formatting, then caches the drawable and strings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		activity = getActivity();
		defaultContact = getResources().getDrawable(R.drawable.nopicture);

		Text_Delete_Conversation = getResources().getString(R.string.Text_Delete_Conversation);
		Text_Delete = getResources().getString(R.string.Text_Delete);
		Text_Cancel = getResources().getString(R.string.Text_Cancel);
		Error_Download_Failed = getResources().getString(R.string.Error_Download_Failed);
	}
	
	/**
	 * Closing the cursor before the database and clearing the adapter means a later UpdateScreen
	 * call skips notifyDataSetChanged until onResume reads again.
	 */
	@Override
	public void onStop() 
	{
		if (conversatsionsCursor != null)
		{
			conversatsionsCursor.close();
		}
				
		if ((db != null) && (db.isOpen()))
    	{
    		db.close();
    	}
        conversationsAdapter = null;
		
		super.onStop();
	}

	@Override
	public void onPause() 
	{	
		// A paused list may still be on screen, so its adapter keeps the cursor and db that
		// ReadConversations opened; onStop closes them and onResume reads them again through
		// GetRecentChats.
		super.onPause();
	}
	
	/**
	 * Delegates to the host activity's static method with true; the clicked view is not used.
	 */
	public void ShowContacts(View view)
	{
		MessageContactsFragmentActivity.ShowMessageContactsFragment(true);
	}
	
    /**
     * The number is passed through Session.ReplaceInvalidDigits before opening the messages
     * screen; any exception is logged instead of reaching the click handler.
     */
    protected static void ShowMessageActivity(String number)
    {
    	try
        {
    		MessageContactsFragmentActivity.ShowMessagesFragment(Session.ReplaceInvalidDigits(number));
        }
        catch (Exception ex)
        {
        	Session.logMessage(logTag, "ShowMessage error" , ex);
        }
    }
    
	/**
	 * Re-reads the conversations so rows added while the fragment was stopped appear.
	 */
	protected void GetRecentChats()
	{
		ReadConversations(); // check for new records
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// userInfo is filled elsewhere and may be null before login data arrives, in which case
		// the new-message text keeps its previous value.
		if (ServerHub.userInfo != null)
		{
			// Update UI with the message count from ServerHub.userInfo
			textViewNewMessages.setText("" + ServerHub.userInfo.GetMessageCount());
		}

		// The download box is updated before the list is rebuilt, so it reflects userInfo even if
		// the database read fails.
		ShowDownloadButton();
		GetRecentChats();
	}

	/**
	 * Only the logged-out case is handled: an error dialog is shown and the tab with index 4 is
	 * selected.
	 */
	public void ShowContact(String contactId, String name)
	{
		if (!Session.IsLoggedIn())
		{
			ShowMessageWithOk(MainActivity.Error_Login);
			MainActivity.SwitchTab(4);
		}
	}

	protected void ShowNewMessageActivity(String number)
    {
       	if (number != null)
       	{
			number = Session.ReplaceInvalidDigits(number);
		}
	}

	public void ShowContact(String userext)
	{
	}
	
	/**
	 * INVISIBLE, unlike GONE, keeps the box's space in the layout. The shown count comes from
	 * GetMessageCount, for example 3 pending messages set the text to "3".
	 */
	protected static void ShowDownloadButton()
	{
		if (ServerHub.userInfo != null && ServerHub.userInfo.HasMessage())
		{
			int numberOfMessages = ServerHub.userInfo.GetMessageCount();
			textViewMessagesNumber.setText("" + numberOfMessages);
			relativeLayoutGetMessage.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hide Get New Message
			relativeLayoutGetMessage.setVisibility(View.INVISIBLE);
		}
	}
	
    /* Downloads the messages from the server
     * 
     * @params none
     * 
     * @return none
     * 
     */
    public void DownloadMessage() 
    {
    	// Logged-out users get the same error dialog and tab switch as ShowContact, and no
    	// download task is created.
    	if (!Session.IsLoggedIn())
		{
			ShowMessageWithOk(MainActivity.Error_Login);
			MainActivity.SwitchTab(4);
		}
		else
    	{
    		// Only exceptions thrown while creating or starting the task are caught here; they
    		// produce the download-failed dialog.
    		try
    		{
    			DownloadTask downloadTask = new DownloadTask(); 
    			downloadTask.Execute();
    		} 
    		catch (Exception ex) 
    		{
    			Session.logMessage(logTag, "Download Failed" , ex);
    	        ShowMessageWithOk(Error_Download_Failed); 
    		}
    	}
    }
    
    /**
     * Static so other code can refresh the screen, for example the adapter's delete dialog after
     * removing a chat. The order rebuilds the list first, then the download box and counter, then
     * notifies the adapter.
     */
    public static void UpdateScreen()
    {
		try
		{
	    	if (textViewMessagesNumber != null)
	    	{
	        	ReadConversations();
	        	ShowDownloadButton();
	        	UpdateDownloadCounter();
	        			
				if (conversationsAdapter != null)
				{
					conversationsAdapter.notifyDataSetChanged();
				}
		    }
		}
        catch (Exception ex)
        {
            Session.logMessage(logTag, "Exception updating screen", ex);
        }  
    }    
    
    /**
     * This method only hides the box when no messages remain; making it visible again is left to
     * ShowDownloadButton.
     */
    public static void UpdateDownloadCounter()
    {
    	if (textViewMessagesNumber != null)
    	{
    		if (ServerHub.userInfo != null)
    		{
    			// Handle updating new message number here
    			textViewNewMessages.setText("" + ServerHub.userInfo.GetMessageCount());
    			
    			// Hide the download box once there are no more messages to download
    			if (ServerHub.userInfo.HasMessage())
    			{
    				textViewMessagesNumber.setText("" + ServerHub.userInfo.GetMessageCount());
    			}
    			
    			else
    			{
    				// Hide Get New Message
    				relativeLayoutGetMessage.setVisibility(View.INVISIBLE);
    				
    			}
    		}

    	}
    }
    
    /**
     * Each call closes the previous cursor and database and opens new ones. Exceptions are logged
     * and leave the views as they were.
     */
    protected static void ReadConversations()
    {
		Cursor cursor = null;
    	
    	try
		{
			// The previous read's cursor and db are closed before they are replaced.
			if (conversatsionsCursor != null)
			{
				conversatsionsCursor.close();
			}
			
			if ((db != null) && (db.isOpen()))
			{
				db.close();
			}
			
			// Open the DB
	    	appDb = new AppDb();
	    	db = appDb.getWritableDatabase();
	    
	    	// Get user _id
	        String selectQuery = "SELECT _id FROM Users WHERE Number=" + Preferences.getLong(Preference.UserExt);
	        
	        // The users query only decides whether the conversation query runs: when no row
	        // matches the stored UserExt, the list and "no conversations" text are left unchanged.
	        cursor = db.rawQuery(selectQuery, null);
	        if (cursor == null)
	        {
	        	// No result - do nothing
	        	return;
	        }
	        else if (cursor.moveToFirst())  // We got the user row
	        {
	        	cursor.close();
	        	
	        	// Correlated subquery that yields, for each chat row, the text of the newest
	        	// message in the same group by Date; it gives null when the group has no messages.
	        	String lastMessageQuery = "SELECT " + AppDb.GetTableColumn("Messages", "Message") + 
	        								" FROM Messages" + 
	        								" WHERE " + AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Chats", "GroupID") + 
	        								" ORDER BY " + AppDb.GetTableColumn("Messages", "Date") + " DESC LIMIT 1";
	        	
    			// Joins each chat to its group and orders chats newest first. The subquery becomes
    			// the tenth column, index 9, which bindView reads by position.
    			String groupQuery = "SELECT " + AppDb.GetTableColumn("Chats", "UserID") + ", " + 
        										AppDb.GetTableColumn("Chats", "GroupID") + ", " +
        										AppDb.GetTableColumn("Chats", "Date") + ", " +
        										AppDb.GetTableColumn("Chats", "NewTextMessages") + ", " +
        										AppDb.GetTableColumn("Chats", "NewVoicemails") + ", " +
        										AppDb.GetTableColumn("Chats", "UnsentMessages") + ", " + AppDb.GetTableColumn("Chats", "UseSMS") + ", " +
        										AppDb.GetTableColumn("Groups", "_id") + ", " + 
        										AppDb.GetTableColumn("Groups", "Number") + ", (" +
        										lastMessageQuery + ")" +
        							   " FROM Chats, Groups" +
        							   " WHERE " + AppDb.GetTableColumn("Chats", "GroupID")  + "=" + AppDb.GetTableColumn("Groups", "_id") + 
        							   " ORDER BY " + AppDb.GetTableColumn("Chats", "Date") + " DESC;";
        		
        		// Stored in the static field so that the next ReadConversations call or onStop can
        		// close it.
        		conversatsionsCursor = db.rawQuery(groupQuery, null);
		
	            if (conversatsionsCursor != null && conversatsionsCursor.getCount() > 0)
	            {
	            	// We got the conversation list - show it
            		listViewConversations.setVisibility(View.VISIBLE);
            		textViewNoConversations.setVisibility(View.GONE);
            		// A new adapter is built on every read, replacing the previous one. The stored
            		// conversatsionsCursor is the one the next read and onStop close.
            		conversationsAdapter =  new ConversationsAdapter(activity, conversatsionsCursor);
            		// Setting a fresh adapter replaces the old one on the list, so the old cursor,
            		// already closed above, is no longer read.
            		listViewConversations.setAdapter(conversationsAdapter);
	            }
	            else
	            {
	            	// Chats table is empty - show the no conversations text
	            	listViewConversations.setVisibility(View.GONE);
	            	textViewNoConversations.setVisibility(View.VISIBLE);
	            }
	        }
		}
        catch (Exception ex)
        {
            Session.logMessage(logTag, "Messages Table error!", ex);
        }
		finally
		{
	        // Runs on every path, including the early return when the user cursor is null. The db
	        // stays open while the new adapter reads its cursor; the next read or onStop closes it.
			if (cursor != null)
			{
				cursor.close();
			}
			
			// The database is closed here only when the read did not leave a live cursor in the
			// current adapter, for example when the query failed or returned no rows.
			boolean cursorInUse = (conversatsionsCursor != null) && !conversatsionsCursor.isClosed()
					&& (conversationsAdapter != null) && (conversationsAdapter.getCursor() == conversatsionsCursor);
	        if ((db != null) && (db.isOpen()) && !cursorInUse)
        	{
        		db.close();
        	}
        
    		if ((appDb != null) && !cursorInUse)
    		{
    			appDb.close();
    		}
		}
    }
    
    /**
     * Builds a dialog with a centered text view using the static activity; the OK button does
     * nothing beyond closing the dialog. It always returns true.
     */
    public boolean ShowMessageWithOk(String msg)
    {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    TextView myMsg = new TextView(activity);
	    myMsg.setText(msg);
	    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
	    builder.setView(myMsg);
	    
	    builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() 
	    {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
            }
        });
        
	    builder.show();
	    
    	return true;
    }
    
	/**
	 * Queries the contacts provider's phone lookup for the number and returns the first match's
	 * contact _ID, or -1 when nothing matches; the cursor is closed in every case.
	 */
	protected static long GetContactIdFromPhoneNumber(String phoneNumber) 
	{
	    // Gets a phone lookup URI from the phone number to lookup
	    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));	    
	    Cursor contactLookupCursor = activity.getContentResolver().query(contactUri,
	            new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, 
	            null, 
	            null, 
	            null);
	    // -1 marks "no contact"; LoadContactPhoto skips negative ids, so the row shows the default
	    // picture.
	    long personId = -1;
	    try 
	    {
	        if (contactLookupCursor.moveToFirst()) 
	        {
	        	// Found a contact record
	            personId = contactLookupCursor.getLong(contactLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
	        }
	    } 
	    finally 
	    {
	    	contactLookupCursor.close();
	    }
	    return personId;
	}
	
	/**
	 * References to one list row's views, looked up in bindView.
	 */
	public static class ViewHolder
	{
		protected TextView textViewContactId;
		protected TextView textViewContactPhoneNumber;
		protected TextView textViewContactDisplayName;
		protected TextView textViewUnreadCount;
		protected TextView textViewUnsentCount;
		protected TextView textViewLastMessage;
		protected TextView textViewTimeStamp;
		protected ImageView imageViewContact;
		protected LinearLayout linearLayoutUnread;
		protected LinearLayout linearLayoutUnsent;
		protected ImageView imageViewUser;
	}

	/**
	 * Binds each row of the conversations cursor to a list item and attaches click and long-click
	 * handlers to it.
	 */
	public static class ConversationsAdapter extends CursorAdapter 
	{
        protected LayoutInflater layoutInflater;
        /**
         * One holder shared by all rows; bindView refills it for the row being bound before
         * ShowMessageStatus uses it, so that order must be kept.
         */
        protected ViewHolder viewHolder = new ViewHolder();
    	protected final SimpleDateFormat longFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
        protected final SimpleDateFormat shortFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
		
        public ConversationsAdapter(Context context, Cursor cursor) 
        {
            // Uses the CursorAdapter constructor with autoRequery set to true.
            super(context, cursor, true);
            layoutInflater = LayoutInflater.from(context);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            View v = layoutInflater.inflate(R.layout.message_conversations_list_item, parent, false);
            return v;
        }
        
        /**
         * Reads the chat's fields, resolves a display name and photo, and sets the unread and
         * unsent badges for one row.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) 
    	{
        	viewHolder.textViewContactId = (TextView) view.findViewById(R.id.textViewContactId);
        	viewHolder.textViewContactPhoneNumber = (TextView) view.findViewById(R.id.textViewContactPhoneNumber);
        	viewHolder.textViewContactDisplayName = (TextView) view.findViewById(R.id.textViewContactDisplayName);
        	viewHolder.textViewLastMessage = (TextView) view.findViewById(R.id.textViewLastMessage);
        	viewHolder.imageViewContact = (ImageView) view.findViewById(R.id.imageViewContact);
        	viewHolder.imageViewUser = (ImageView) view.findViewById(R.id.imageViewUser);
        	viewHolder.linearLayoutUnread = (LinearLayout) view.findViewById(R.id.linearLayoutUnread);
        	viewHolder.linearLayoutUnsent = (LinearLayout) view.findViewById(R.id.linearLayoutUnsent);
        	viewHolder.textViewUnreadCount = (TextView) view.findViewById(R.id.textViewUnreadCount);
        	viewHolder.textViewUnsentCount = (TextView) view.findViewById(R.id.textViewUnsentCount);
        	viewHolder.textViewTimeStamp = (TextView) view.findViewById(R.id.textViewTimeStamp);
        	
        	//Get the columns required
        	int numberIndex = cursor.getColumnIndex("Number");
        	// Columns are looked up by name except the last message, which has no alias in the
        	// query and is read by its position.
        	int idIndex = cursor.getColumnIndex("_id");
        	int dateIndex = cursor.getColumnIndex("Date");
        	int newTextMessagesIndex = cursor.getColumnIndex("NewTextMessages");
        	int newVoicemailsIndex = cursor.getColumnIndex("NewVoicemails");
        	int unsentMessagesIndex = cursor.getColumnIndex("UnsentMessages");
        	
        	String number = cursor.getString(numberIndex);
        	// The name from the phone number is used only when GetConversationFrom gives null or
        	// an empty string.
        	String name = Session.GetNameFromPhoneNumber(number);
        	String id = cursor.getString(idIndex);
        	String date = cursor.getString(dateIndex);
        	int newTextMessages = cursor.getInt(newTextMessagesIndex);
        	int newVoicemails = cursor.getInt(newVoicemailsIndex);
        	int unsentMessages = cursor.getInt(unsentMessagesIndex);
        	// Index 9 is the last-message subquery column built in ReadConversations; adding or
        	// removing a selected column before it would shift this index.
        	String lastMessage = cursor.getString(9);
        	String from = Session.GetConversationFrom(number);
        
    		if ((from != null) && (!from.equalsIgnoreCase("")))
    		{
    			viewHolder.textViewContactDisplayName.setText(from);
    		}
    		else
    		{
            	viewHolder.textViewContactDisplayName.setText(name);
    		}
        	
        	viewHolder.textViewContactPhoneNumber.setText(number);
        	// FormatDate shows only a time for today's chats and a short day and month otherwise.
        	viewHolder.textViewTimeStamp.setText(FormatDate(date));
        	viewHolder.textViewLastMessage.setText(lastMessage);
        	
        	// Show New Messages count and Unsent messages count
        	int totalNewMessageCount = newTextMessages + newVoicemails;
        	// Voicemails count as new messages: 2 new texts and 1 new voicemail give a badge of 3.
        	ShowMessageStatus(totalNewMessageCount, unsentMessages);
        	
        	// Get the contact id from the phone number
        	long contactId = GetContactIdFromPhoneNumber(number);
        	
        	// Load picture from the contact id
        	Bitmap bitmap = LoadContactPhoto(contactId);
        
    		// Update the Text Field with the Picture
    		if(bitmap == null)
    		{
    			// Reached both when no contact matched and when the contact has no photo or
    			// decoding failed.
    			viewHolder.imageViewContact.setImageDrawable(defaultContact);
    		}
    		else
    		{
    			viewHolder.imageViewContact.setImageBitmap(bitmap);
    		}

        	
        	// The click reads the number back from the row's phone number view, so it follows
        	// whatever number was last bound to that view.
        	view.setOnClickListener(new View.OnClickListener() 
       		{
       	        public void onClick(View view) 
       	        {
       	        	try
       	        	{
       	        		String phoneNumber = ((TextView) view.findViewById(R.id.textViewContactPhoneNumber)).getText().toString();
   	                	ShowMessageActivity(phoneNumber);
       	        	}
       	        	catch(Exception e)
       	        	{
       	        		Session.logMessage(logTag, "Error Selecting Contact", e);
       	        	}
       	        }
       		});
 
        	// Long click asks for confirmation; deleting removes the chat through Session and then
        	// re-reads the whole list with UpdateScreen.
        	view.setOnLongClickListener(new View.OnLongClickListener()
        	{
    			@Override
    			public boolean onLongClick(View view )
    			{
    				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
    				ad.setMessage(Text_Delete_Conversation);
    				ad.setPositiveButton(Text_Delete, new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int whichButton)
    					{
    						// The conversation id is looked up from the number captured when the
    						// row was bound.
    						Session.DeleteChatFromDb("" + Session.GetConversationId(number));
    						UpdateScreen();
    					}
    					
    				});
    				
    				ad.setNegativeButton(Text_Cancel, new DialogInterface.OnClickListener() 
    				{
    	                public void onClick(DialogInterface dialog, int whichButton) 
    	                {
    	                }
    	            });
    				
    				ad.show();	
    				
    	            return true;	
    			}
        	});        
    	}

		/**
		 * Parses a database date string and formats it for display; on any failure it returns the
		 * input as changed so far.
		 */
		protected String FormatDate(String strDate)
        {
        	// Store Default TimeZone
        	TimeZone timezone = TimeZone.getDefault();
        	
        	// Setup to local TimeZone
        	shortFormat.setTimeZone(timezone);
        	longFormat.setTimeZone(timezone);
        	
        	try
        	{
        		// Colons become dashes to match the parse pattern below, so a value shaped
        		// "yyyy-MM-dd HH:mm:ss" parses as "yyyy-MM-dd HH-mm-ss". A null input throws here
        		// and the method returns null.
        		strDate = strDate.replace(":", "-");
        		
        		SimpleDateFormat dbFormat = new SimpleDateFormat( "yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        		Date d = dbFormat.parse(strDate);
        		// The parsed time is taken in the default zone.
        		long when = d.getTime();
            
        		int flags = 0;
        		// If the date is today, only show time
				if (!isToday(d))
				{
					// Not today: an abbreviated month and day without the year.
					flags |= DateUtils.FORMAT_ABBREV_MONTH;
					flags |= DateUtils.FORMAT_NO_YEAR;
				}
				else
				{
			    	// Today: only the time of day.
			    	flags |= DateUtils.FORMAT_SHOW_TIME;
				}
            
        		// The instant is moved by the zone's offset at that moment before formatting; for
        		// a zone at +2 hours that adds 7,200,000 ms.
        		strDate = DateUtils.formatDateTime(activity, when + timezone.getOffset(when), flags);
        	}
        	catch (Exception e)
        	{
        		// When parsing fails, strDate already holds the dash-replaced text, which is what
        		// the row then shows.
        		Session.logMessage(logTag, "Bad Date");
        	}

        	return strDate;
        }
		
		/**
		 * Compares era, year and day of year against the current time in the default calendar, so
		 * a chat stamped just before midnight is not today once the day changes.
		 */
		protected boolean isToday(Date d)
		{
			Calendar today = Calendar.getInstance();
			Calendar createdDate = Calendar.getInstance();
			today.setTime(new Date());
			createdDate.setTime(d);
			return (createdDate.get(Calendar.ERA) == today.get(Calendar.ERA) &&
					createdDate.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
					createdDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));
		}
		
		/**
		 * A badge is shown with its count only when the count is above zero and removed from the
		 * layout (GONE) otherwise.
		 */
		protected void ShowMessageStatus(int newMessageCount, int unsentMessageCount)
		{
        	if (newMessageCount > 0)
        	{
        		viewHolder.linearLayoutUnread.setVisibility(LinearLayout.VISIBLE);
    			viewHolder.textViewUnreadCount.setText("" + newMessageCount);
        	}
        	else
        	{
        		viewHolder.linearLayoutUnread.setVisibility(LinearLayout.GONE);
        	}
        	
        	if (unsentMessageCount > 0)
        	{
        		viewHolder.linearLayoutUnsent.setVisibility(LinearLayout.VISIBLE);
        		viewHolder.textViewUnsentCount.setText("" + unsentMessageCount);
        	}
        	else
        	{
        		viewHolder.linearLayoutUnsent.setVisibility(LinearLayout.GONE);
        	}
		}
		
	    /**
	     * Returns null for negative ids, for contacts without a photo and when opening or decoding
	     * throws; the exception is logged.
	     */
	    protected Bitmap LoadContactPhoto(long id) 
	    {
	            Bitmap bm = null;
	            
	            // Turn the Id into a URI for the contact
	            
	            if (id >= 0)
	            {
	                try 
	                {
	                    // Builds the contact's content URI from the id found by
	                    // GetContactIdFromPhoneNumber.
	                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	                    
	                    // Open an InputStream for the photo
	                    InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(Session.getContext().getContentResolver(), uri);
	                    
	                    // Decode InputStream and turn into Bitmap
	                    if (is != null) 
	                    {
	                        // BitmapFactory returns null if the stream cannot be decoded, which
	                        // also leads bindView to the default picture.
	                        bm = BitmapFactory.decodeStream(is);
	                    }
	                } 
	                catch (Exception e) 
	                { 
	                    Session.logMessage("ChatsAdapter", "Exception loading profile picture.", e);
	                }
	            }
	            
	            return bm;
	    }			
	}
	
}

/*
 * Keeps process-wide state for a calling and messaging app in static fields of the Application
 * subclass, and offers static helpers that the rest of the app calls without holding a reference.
 * onCreate runs first. It stores the instance that getContext returns, reads device and package
 * details, and builds the shared AppStrings and ServerHub, so helpers that use getContext,
 * AppStrings or Server depend on it having run. Dialled-number state, billing timing and call
 * flags live in static fields behind small accessors. The database helpers each create an AppDb,
 * run one or a few statements on the Users, Groups, Chats, Messages, Adverts, Recent_Calls or
 * app-user tables, and log failures instead of throwing them. Phone-number helpers normalise the
 * "+", "00", "#" and "##" prefixes before numbers are stored, looked up or matched against
 * contacts.
 */
package com.branotec.android;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.branotec.android.database.AppDb;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.RecentActivity;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.MessageAdvert;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.UserStatus;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;
import com.branotec.android.support.RecentCall;
import com.branotec.android.uploader.DataMessageUploader;
import com.branotec.android.uploader.MessageUploader;
import com.branotec.android.uploader.SMSUploader;
import com.branotec.android.uploader.VoicemailUploader;
import com.branotec.android.voicemail.VoicemailEntry;
import com.branotec.android.voicemail.VoicemailType;

import java.io.InputStream;
import java.util.Calendar;

public class Session extends Application {
	/**
	 * The fully qualified class name serves as the tag for most log lines written from this class.
	 */
	private final static String logTag = Session.class.getName();
	
	/**
	 * While false, every logMessage overload returns without writing anything, so logging calls
	 * cost only the building of their message strings.
	 */
	private static boolean DEBUG = false;
	
	/**
	 * Built in onCreate from this context. It holds the display texts used by CheckConnectivity,
	 * UpdateMessageStatusAndText and AutoSendUnsentMessages, and stays null until onCreate has
	 * run.
	 */
	public static AppStrings AppStrings;

	// Minimum interval in nanoseconds between two billable actions (10 seconds)
	public final static long MIN_BILLING_INTERVAL_NANO_SECONDS = 10000000000L;

	// Default maximum upload message size in bytes
	public final static int DEFAULT_MAX_UPLOAD_MESSAGE_BYTES = 524288;
	
	/**
	 * Day comes last and hours, minutes and seconds are joined by hyphens rather than colons.
	 */
	public final static String iso8601Format = "yyyy-MM-dd HH-mm-ss";
	/**
	 * Same hyphen-separated time as iso8601Format, but with the day first and the year last.
	 */
	public final static String VoicemailsDateFormat = "dd-MM-yyyy HH-mm-ss";
	
	/**
	 * onCreate fills this and PackageName from string resources, and IMEI and SimNumber from
	 * TelephonyManager. AppVersion comes from the package info and stays null if that lookup
	 * fails.
	 */
	public static String AppName;
	public static String AppVersion;
	public static int GenericVersion;
	public static String PackageName;
	public static String IMEI;
	public static String SimNumber;
	/**
	 * Created once in onCreate from the server_ip resource and the BasePort preference.
	 */
	public static ServerHub Server;
	public static double credit;
	/**
	 * Set through SetNotificationClass. GetNotificationClass falls back to MainActivity while this
	 * is null.
	 */
	protected static Class<?>  NotificationClass;
	/**
	 * Holds a System.nanoTime reading, so it only means something when subtracted from another
	 * nanoTime reading in the same process. It stays 0 until UpdateLastBillable first runs.
	 */
	protected static long LastBillableTimestamp;  
	public static final int MaxStreams = 5;
	public static float mediumCoef ;
	public static float highCoef;
	public static float lowCoef;
	public static float mediumMTCoef ;
	public static float highMTCoef;
	public static float lowMTCoef;
	
	/**
	 * Token that ReplaceAppName swaps for AppName wherever it appears in a text.
	 */
	public static String AppNameReplaceValue = "$AppName$";
	
	/**
	 * Call-state flags that are read and written only through the accessors further down.
	 */
	protected static boolean callInProgress = false;
	protected static boolean isRinging = false;
	protected static boolean callRejected = false;
	
	public static boolean contactsChanged = true;
	
	public static boolean IgnoreBalanceUpdateCheck = false;
	
	public static boolean isCallMode = true;
	
	/**
	 * Passing null here restores the MainActivity fallback in GetNotificationClass.
	 */
	public static void SetNotificationClass(Class<?> notificationClass){
		NotificationClass = notificationClass;
	}
	
	public static Class<?> GetNotificationClass(){
		if (NotificationClass != null)
			return NotificationClass;
		else
			return MainActivity.class;
	}
	
	/**
	 * Last dialled number and its type: 1 is prefixed with "+", 0 with "#".
	 */
	protected static String LastNumberDialled = "";
	/**
	 * Starts at 1, so a number stored without an explicit type is later prefixed with "+".
	 * GetLastNumberDialled returns "" while no number is stored, whatever this value is.
	 */
	protected static byte LastNumberType = 1;
	
	public static int PICK_CONTACT_CODE = 10001;

	/** 
	 * Stores the number for later reference. Its type is 0 if it starts with a single # sign, otherwise 1.
	 */
	public static void SetLastNumberDialled(String number) { 
		// Examples: "#123" gets type 0, while "##123" and "+123" get type 1 because they don't
		// start with a single hash.
		byte type;
		
		//Check if the number starts with a single hash sign
		if(number.startsWith("#") && !number.startsWith("##"))
			type = 0;
		else
			type = 1;
		
		// Delegates so that the "##" and "+9999" rules of the two-argument overload apply here
		// too.
		SetLastNumberDialled(number, type);
	}
	
	/** 
	 * Stores the number together with its type for later reference.
	 */
	public static void SetLastNumberDialled(String number, byte type) {
		// Alias numbers starting with "##" are stored verbatim and skip the dialling rules.
		// GetLastNumberDialled also returns them untouched.
		if(number.startsWith("##")) {
			LastNumberDialled = number;
			LastNumberType = type;
		}
		//Numbers starting with +9999 are not stored
		else if(!number.startsWith("+9999")){
			logMessage(logTag, "LastNumberDialled set to " + number + " with type " + type);
			// The stored value is the form rewritten by ServerHub.callDetails.ApplyDiallingRules,
			// so callDetails must exist by now. A later GetLastNumberDialled sees the rewritten
			// number, not the raw input.
			LastNumberDialled = ServerHub.callDetails.ApplyDiallingRules(number);
			LastNumberType = type;
		}
		
	}
	
	/**
	 * Gets a prefixed number from @LastNumberDialled based on @LastNumberType that can be used for e.g. calling or messaging.
	 * The stored number loses its own prefix.
	 * @return the number with prefix
	 */
	public static String GetLastNumberDialled() {
		logMessage(logTag, "Getting LastNumberDialled " + LastNumberDialled + " of type " + LastNumberType); 
		
		// Returns "" when nothing has been stored yet.
		if(LastNumberDialled == null || LastNumberDialled.equalsIgnoreCase("")) return "";
		
		if(LastNumberDialled.startsWith("##")) {
			return LastNumberDialled; 
		}
		else {
			// Strips one leading "00", "+" or "#" from the static field itself, so the field keeps
			// only the bare digits afterwards and repeated calls give the same result. Trace:
			// stored "0044123" with type 1 becomes "44123" in the field and is returned as
			// "+44123".
			if(LastNumberDialled.startsWith("00"))
				LastNumberDialled = LastNumberDialled.replaceFirst("00", "");
			else if(LastNumberDialled.startsWith("+"))
				LastNumberDialled = LastNumberDialled.replaceFirst("\\+", "");
			else if(LastNumberDialled.startsWith("#"))
				LastNumberDialled = LastNumberDialled.replaceFirst("#", "");
			
			// Type 1 adds "+", type 0 adds "#", and any other type returns the bare digits. For
			// example, field "123" with type 0 gives "#123".
			String number = LastNumberType == 1 ? "+" + LastNumberDialled : LastNumberType == 0 ? "#" + LastNumberDialled : LastNumberDialled;
			
			return number;
		}
	}
	
	/**
	 * Returns the time at which the last billable action took place
	 *  
	 * @return (long) the nano-second timestamp of when the last message was set
	 */
	public static long GetLastBillable() {
		return LastBillableTimestamp;
	}
	
	/**
	 * Updates the lastBillableTimestamp with current time
	 */
	public static void UpdateLastBillable() {
		logMessage("UPDATE", "Updating last billable action");
		// nanoTime is monotonic, so changes to the wall clock do not shorten or stretch the
		// billing interval.
		LastBillableTimestamp = System.nanoTime();
	}
	
	/** 
	 * Determines if current system time in nano-seconds is more than @MIN_BILLING_INTERVAL_NANO_SECONDS past the last billable operation
	 * @return True if we can bill otherwise False
	 */
	public static boolean PastMinBillingTime()
	{
		logMessage(logTag, "lastTimestamp: " + LastBillableTimestamp);
		logMessage(logTag, "currentTimestamp: " + System.nanoTime());
		// This reading is separate from the one logged just above, so the logged current timestamp
		// can differ slightly from the value actually compared.
		long currentTimestamp = System.nanoTime();
		long timeDiff = currentTimestamp - LastBillableTimestamp;
		// The comparison is strict. With last 5e9 and current 20e9, the difference of 15e9 exceeds
		// 1e10 and the method returns true. A difference of exactly 10 seconds returns false.
		boolean isMoreThanLimit = (currentTimestamp - LastBillableTimestamp) > MIN_BILLING_INTERVAL_NANO_SECONDS;
		
		// The seconds shown come from integer division and are truncated, so a difference of 9.9
		// seconds is logged as "9s".
		logMessage( "Session" , "Can bill? (Last timestamp is more than 10 seconds old): " + isMoreThanLimit + " time diff was " + timeDiff/1000000000L + "s");
		return isMoreThanLimit;
	}

	
	/**
	 * Assigned at the start of onCreate and returned by getContext. It is null before the
	 * application object has been created.
	 */
	public static Session instance;
	@Override
	public void onCreate() {
		// Assigned before anything else, so any getContext call made during the rest of onCreate
		// already sees this instance.
		instance = this;
		super.onCreate();
		// The server address comes from resources and the port from stored preferences; both go to
		// the ServerHub built at the end.
		String serverIp = getResources().getString(R.string.server_ip);
		int basePort = Preferences.getInt(Preference.BasePort);

		AppName = getString(R.string.app_name);
		PackageName = getString(R.string.package_name);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Both calls need the phone-state permission. getLine1Number may return null or an empty
		// string when the SIM does not expose the number.
		IMEI = tm.getDeviceId();
		SimNumber = tm.getLine1Number();
		
		PackageManager pm = getPackageManager();
		// If the package lookup fails, AppVersion stays null and the failure is only logged.
		try {
			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
			AppVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			logMessage(logTag, "Couldn't get App Version", e);
		}
		
		// Built last, after all the static identity fields are set. Helpers that use AppStrings or
		// Server must not run before this point.
		AppStrings = new AppStrings(this);
		Server = new ServerHub(serverIp, basePort);
	}
	
	public static Context getContext(){
		return instance;
	}
	
	public static String ReplaceAppName(String text){
		// Replaces every occurrence of the token. AppName must already be set by onCreate, because
		// String.replace rejects a null replacement.
		String returnString = text.replace(AppNameReplaceValue, AppName);
		return returnString;
	}
	
	/**
	 * Returns true only when the device is online and ServerHub.userInfo exists. Otherwise it
	 * shows the no-connection dialog or the login prompt and returns false.
	 */
	public static boolean CheckConnectivity() {
		if(!IsOnline()) {
			MainActivity.ShowMessageWithOk(AppStrings.Text_No_Internet_Connection);
		}
		else {
			// Online but with no user info, the login prompt is shown instead of the connection
			// message.
			if(ServerHub.userInfo == null)
				MainActivity.ShowMessageLogin();
			else
				return true;
		}
	
		return false;
	}
	/**
	 * Marks whether the current call was rejected.
	 * 
	 * @param isRejected If the call was rejected
	 */
	public static void SetCallRejected(boolean isRejected) {
		callRejected = isRejected;
	}
	
	/**
	 * Checks if the current call was rejected
	 */
	public static boolean IsCallRejected() {
		return callRejected;
	}
	
	/**
	 * Checks for connectivity and current online/connected status
	 * @return online TRUE
	 */
	public static boolean IsOnline() {
	    // Goes through getContext, so it needs onCreate to have run.
	    ConnectivityManager cm =
	        (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no default network. The network must
	    // also be both available and connected to count as online.
	    if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Checks if the app is running for a user with no billing account registered on the app.
	 */
	public static boolean IsPreActivation() 
	{
		// An account counts as pre-activation when the terminal id is null or empty, or when the
		// billing id or user extension is 0. Any one of these is enough.
		String terminalId = Preferences.getString(Preference.TerminalID);
		boolean isPreActivation = false;
		
		long billingID = Preferences.getLong(Preference.BillingID);
		long userExt = Preferences.getLong(Preference.UserExt);
		
		if(terminalId == null || terminalId.equalsIgnoreCase("") || billingID == 0 || userExt == 0)
		{
			logMessage("Session", "PreActivation account.");
			isPreActivation = true;
			// Besides answering, this has a side effect: when user info exists, its status is
			// switched to PreActivation and the status screen is redrawn.
			if(ServerHub.userInfo != null) { 
				ServerHub.userInfo.SetUserStatus(UserStatus.PreActivation);
				StatusActivity.UpdateScreen();
			}
		}


		return isPreActivation;
	}

	public static boolean IsCallInProgress() {
		return callInProgress;
	}
	
	public static void SetCallInProgress(boolean value) {
		callInProgress = value;
	}
		
	public static void SetIsRinging(boolean value) {
		isRinging = value;
	}
	
	public static boolean IsRinging() {
		return isRinging;
	}
	
	public static boolean IsAutoRegister() {
		return Preferences.getBoolean(Preference.AutoRegister);
	}
	
	public static boolean IsLoggedIn() {
		// Only the Registered and Active statuses count as logged in. Null user info and any other
		// status return false and are logged.
		boolean isLoggedIn = false;
		
		if(ServerHub.userInfo == null)
			logMessage("Session", "Userinfo was null. Not logged in.");
		
		else if(ServerHub.userInfo.GetUserStatus() == UserStatus.Registered || ServerHub.userInfo.GetUserStatus() == UserStatus.Active)
			isLoggedIn = true;
		
		else
			logMessage("Session", "Not logged in. UserStatus=" + ServerHub.userInfo.GetUserStatus());
			
		return isLoggedIn;
	}
	
	/**
	 * Normalises the number with CompleteInboundPhoneNumber and inserts it into the app-user table
	 * only if it is absent. It returns true in every case, including when the insert throws.
	 */
	public static boolean AddNumberToAppUsers(String number)
	{
		SQLiteDatabase db = null;
    	AppDb appUserDb = null;
    	
		try
		{
    		number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
			
			appUserDb = new AppDb();
			db = appUserDb.getWritableDatabase();
			// Insert-if-absent: the inner SELECT ? yields a one-row result that is inserted only
			// when NOT EXISTS finds no row with the same number, so adding the same number twice
			// leaves one row.
			String insertEntry = "INSERT INTO Horizon_Users (Number) SELECT * FROM (SELECT ?) WHERE NOT EXISTS (SELECT Number FROM Horizon_Users WHERE Number = ?) LIMIT 1;)";
			// The same value is bound twice, once as the inserted value and once for the existence
			// check.
			db.execSQL(insertEntry, new Object[] { String.valueOf(number), String.valueOf(number) });
		} 
		catch (Exception e) 
		{ 
			logMessage("Session", "SaveNumberToDb Exception", e); 
		}
		
		finally
		{
			// The database handle is closed before its AppDb helper; this order is repeated in the
			// other database helpers.
			if(db != null && db.isOpen())
				db.close();
			
			if(appUserDb != null)
				appUserDb.close();
		}
		
		return true;
	}
	
	/**
	 * Returns null for a null activity, a negative contact id, a contact without a photo, or any
	 * exception. BitmapFactory.decodeStream can also return null for data it cannot decode.
	 */
	public static Bitmap LoadContactPhoto(Activity activity, long contactId)
	{
		Bitmap contactImage = null;
		
		if(activity == null || contactId < 0) 
			return contactImage;
		
		try 
		{
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), contactUri);
			
			if (photoStream != null) 
			{
				contactImage = BitmapFactory.decodeStream(photoStream);
				photoStream.close();
			}
		} 
		catch (Exception e) 
		{
			logMessage(logTag, "Exception loading profile picture.", e);
		}
		
		return contactImage;
	}
	
	/**
	 * Null input and "##" alias numbers return false without opening the database.
	 */
	public static boolean IsAppUser(String phoneNumber)
	{		
		SQLiteDatabase db = null;
    	AppDb appDb = null;
    	Cursor cursor = null;
    	
    	if(phoneNumber == null)
    	{
    		return false;
    	}
		
		try
		{
			if(phoneNumber.startsWith("##"))
				return false;
			
			appDb = new AppDb();
			db = appDb.getWritableDatabase();
			
			//A single leading hash is looked up as "+"
			if(phoneNumber.startsWith("#") && !phoneNumber.startsWith("##"))
				phoneNumber = phoneNumber.replace("#", "+");
			
			// The lookup key is rewritten by ApplyDiallingRules, so it only matches rows stored in
			// that same form.
			phoneNumber = ServerHub.callDetails.ApplyDiallingRules(phoneNumber);
			
			String SQL = "SELECT * FROM Horizon_Users WHERE Number=?";
			cursor = db.rawQuery(SQL, new String[] { String.valueOf(phoneNumber) });
			
			// Any matching row is enough to count the number as an app user.
			if(cursor.moveToFirst())
			{
				
				// Returning from inside try still runs the finally block, so the cursor and
				// database are closed on this path as well.
				return true;
			}
		} 
		catch (Exception e) 
		{
			logMessage("Session", "IsAppUser Exception", e);
		}
		
		finally
		{
			if(cursor != null && !cursor.isClosed())
				cursor.close();
			
			if(db != null && db.isOpen())
				db.close();
			
			if(appDb != null)
				appDb.close();
		}
		
		return false;
	}
	
	/**
	 * Writes a recent call to the Recent_Calls table.
	 * @param call the call to save
	 * @return <code>true</code> in every case.
	 */
	public static boolean SaveNumberToDb(RecentCall call)
	{
		SQLiteDatabase db = null;
    	AppDb appDb = null;
    	
		try
		{  
			appDb = new AppDb();
			db = appDb.getWritableDatabase();
			
			// The null first value lets SQLite assign the row id. The six values follow the column
			// order: type, number, date, duration, units, data used. All are bound as strings, and
			// String.valueOf turns a null into the text "null".
			String insertEntry = "INSERT INTO Recent_Calls VALUES (null, ?, ?, ?, ?, ?, ?)";
			db.execSQL(insertEntry, new Object[] { String.valueOf(call.GetTypeString()), String.valueOf(call.GetNumber()), String.valueOf(call.GetDate()),
					String.valueOf(call.GetDuration()), String.valueOf(call.GetUnits()), String.valueOf(call.GetDataUsed()) });
			
			// The recents screen refreshes only after a successful insert; if execSQL throws, this
			// line is skipped.
			RecentActivity.UpdateScreen();
		} 
		catch (Exception e) 
		{
			logMessage(logTag, "SaveNumberToDb Exception", e);
		}
		
		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(appDb != null)
				appDb.close();
		}
		
		return true;
	}
	
	/**
	 * Delete a CALL entry from the DB if we're logged in the app.
	 * @return true if we're logged in, false otherwise
	 */
	public static boolean DeleteCallFromDb(String callId)
	{
		// Returns false without touching the database when not logged in. When logged in it
		// returns true even if the delete throws. callId is pasted into the SQL, so it has to be a
		// plain numeric id string.
		if(!IsLoggedIn())
			return false;
		else
		{
			SQLiteDatabase db = null;
			AppDb messagesDb = null;
			
			try 
			{
				messagesDb = new AppDb();
				db = messagesDb.getWritableDatabase();
				
				String deleteEntry = "DELETE FROM Recent_Calls WHERE _id=" + callId;
				db.execSQL(deleteEntry);
			} 
			catch (Exception e) 
			{
				logMessage("Session", "DeleteCallFromDb Exception", e);
			}
			
			finally
			{
				if(db != null && db.isOpen())
					db.close();
				
				if(messagesDb != null)
					messagesDb.close();
			}
			
			return true;
		}
	}
	
	/**
	 * Delete a message from DB.
	 * @return true in every case
	 */
	public static boolean DeleteMessageFromDb(int messageId)
	{
		SQLiteDatabase db = null;
		AppDb messagesDb = null;
		
		try 
		{
			messagesDb = new AppDb();
			db = messagesDb.getWritableDatabase();
			
			// The int id is pasted straight into the statement. The method reports true whether or
			// not a row matched or the delete threw.
			String deleteEntry = "DELETE FROM Messages WHERE _id=" + messageId;
			db.execSQL(deleteEntry);
		} 
		catch (Exception e) 
		{
			logMessage("Session", "DeleteMessageFromDb Exception", e);
		}
		
		finally
		{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return true;
	}
	
	/**
	 * Follows the chat to its group and removes the group, every message of that group and the
	 * chat row itself. It returns false only when no chat has that id, and true otherwise,
	 * including after an exception.
	 */
	public static boolean DeleteChatFromDb(String chatId)
	{
		SQLiteDatabase db = null;
		AppDb messagesDb = null;
		Cursor messageCursor = null;
		
		try 
		{
			messagesDb = new AppDb();
			db = messagesDb.getWritableDatabase();
			
			// chatId is compared as a quoted string literal here and in the final delete below.
			String getMessageId  = "SELECT GroupID FROM Chats WHERE _id='" + chatId + "'";
			messageCursor = db.rawQuery(getMessageId, null);
			
			if(messageCursor.moveToFirst()) {
				int groupIdIndex   = messageCursor.getColumnIndex("GroupID");
				int groupID		   = messageCursor.getInt(groupIdIndex);
				
				String deleteGroup = "DELETE FROM Groups WHERE _id=" + groupID;
				
				// The three deletes run without a transaction, so an exception after the first one
				// leaves the earlier deletes applied.
				db.execSQL(deleteGroup);
				
				String deleteMessages = "DELETE FROM Messages WHERE GroupID=" + groupID;
				db.execSQL(deleteMessages);
				
				String deleteEntry = "DELETE FROM Chats WHERE _id='" + chatId + "'";			
				db.execSQL(deleteEntry);
			}
			else
				return false;
		} 
		catch (Exception e) 
		{
			logMessage("Session", "DeleteChatFromDb Exception", e);
		}
		
		finally
		{
			// This finally block also runs on the early return false, so the cursor is closed when
			// no chat is found.
			if(messageCursor != null)
				messageCursor.close();
			
			if(db != null && db.isOpen())
				db.close();
			
		}
		
		return true;
	}
	
	/**
	 * Creates a conversation in the DB.
	 * Checks whether the contact exists in the group table first. If 
	 * it doesn't, it creates an entry for it and a conversation entry
	 * associated with the current user.
	 * 
	 * @param contactUserext The contact number of the conversation
	 * @return <code>-1</code>
	 */
	public static long CreateConversation(String contactUserext, boolean isSms) {
		SQLiteDatabase db = null;
    	AppDb appDb = null;
    	long rowID = -1;
		
		try {
			appDb = new AppDb();
			db = appDb.getWritableDatabase();
			
			// Same insert-if-absent pattern as AddNumberToAppUsers, with the extension embedded as
			// a quoted literal instead of a bound parameter.
			String insertUserEntry = "INSERT INTO Users (Number) " +
										  "SELECT * FROM (SELECT '" + Preferences.getLong(Preference.UserExt) + "') " +
										  "WHERE NOT EXISTS (" +
										  "SELECT Number FROM Users WHERE Number = '" + Preferences.getLong(Preference.UserExt) + "'" +
										  ") LIMIT 1;)";
			
			db.execSQL(insertUserEntry);
			
			String getUserId  = "SELECT _id FROM Users WHERE Number=" + Preferences.getLong(Preference.UserExt);
			Cursor userCursor = db.rawQuery(getUserId, null);
			
			long userId 	  = -1;
			long groupId      = -1;
			
			// If no Users row is found, userId stays -1 and a newly created chat stores UserID -1.
			if(userCursor.moveToFirst())
				userId = userCursor.getInt(0);
			userCursor.close();
			
			//First check if group exists
			String getGroupId = "SELECT * FROM Groups WHERE Number=?";
			Cursor cursor = db.rawQuery(getGroupId, new String[] { String.valueOf(contactUserext) }); 
			boolean groupExists = cursor.moveToFirst();
			
			if(groupExists)
			{
				int groupIndex = cursor.getColumnIndex("_id");
				groupId		   = cursor.getInt(groupIndex);
			}
			//if doesn't exist, create group and then insert group and user combi to Chats
			else
			{
				ContentValues groupValues = new ContentValues();
				groupValues.put("Number", contactUserext);
	
				// SQLiteDatabase.insert returns -1 on failure, so a failed group insert leaves the
				// new chat pointing at GroupID -1.
				groupId = db.insert("Groups", null, groupValues);
				
				ContentValues chatsVals = new ContentValues();
				chatsVals.put("UserID", userId);
				chatsVals.put("GroupID", groupId);
				chatsVals.put("UseSMS", isSms);
	
				db.insert("Chats", null, chatsVals);
			}
			cursor.close();
			
		} 
		catch (Exception e) 
		{ 
			logMessage("Session", "CreateConversation Exception", e); 
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(appDb != null)
				appDb.close();
		}
		
		return rowID;
	}
	
	/**
	 * Writes a message to the messages table, creating its group and chat if needed.
	 * 
	 * @param message A message to be saved 
	 * @return <code>-1</code> on error, else the message row ID
	 */
	public static long WriteMessageToDb(DbMessage message) {
		SQLiteDatabase db  = null;
    	AppDb appDb 	   = null;
    	long rowID  	   = -1;
		
		try {
			appDb = new AppDb();
			db 	  = appDb.getWritableDatabase();
			
			//Insert user
			String insertUserEntry = "INSERT INTO Users (Number) " +
										  "SELECT * FROM (SELECT '" + Preferences.getLong(Preference.UserExt) + "') " +
										  "WHERE NOT EXISTS (" +
										  "SELECT Number FROM Users WHERE Number = '" + Preferences.getLong(Preference.UserExt) + "'" +
										  ") LIMIT 1;)";
			db.execSQL(insertUserEntry);
			
			//Get user ID
			String getUserId  = "SELECT _id FROM Users WHERE Number=" + Preferences.getLong(Preference.UserExt);
			Cursor userCursor = db.rawQuery(getUserId, null);
			
			long userId = -1;
			
			if(userCursor.moveToFirst()) {
				userId 		   	   = userCursor.getInt(0);
			}
			userCursor.close();
			
			long groupId;
			//Get the group ID or insert a new group
			//First, check if the group exists
			String getGroupId = "SELECT * FROM Groups WHERE Number=?";
			Cursor cursor = db.rawQuery(getGroupId, new String[] { String.valueOf(message.GetNumber()) });
			
			//Group exists, we need it's ID
			if(cursor.moveToFirst()) {
				int groupIdIndex = cursor.getColumnIndex("_id");
				groupId		   = cursor.getInt(groupIdIndex);
			}
			//Group doesn't exist, create it and get it's ID
			else {
				String number = message.GetNumber();
				
				ContentValues groupValues = new ContentValues();
				groupValues.put("Number", number);
				groupId = db.insert("Groups", null, groupValues);
				
				ContentValues chatsVals   = new ContentValues(); 
				chatsVals.put("UserID", userId);
				chatsVals.put("GroupID", groupId);
				
				//Add a new chat entry for this Chat-User-Number combination
				db.insert("Chats", null, chatsVals);
			}
			cursor.close();
			
			//Increment the received messages counter used for displaying the number of unread messages
			if(message.IsNew() && (message.GetDirection() == 0 ||
								   message.GetDirection() == 2))
			{
				// The group id is passed because UpdateChatNewTextMessages matches it against
				// Chats.GroupID, not Chats._id.
				UpdateChatNewTextMessages(groupId, 1);
			}

			
			String date = message.GetDate();
			
			logMessage("Session", "Date: " + date);
			
			//Write in the message and get the ID
			ContentValues values = new ContentValues();
			values.put("GroupID", groupId);
			values.put("Direction", message.GetDirection());
			values.put("Message", message.GetMessage());
			values.put("Type", message.GetType());
			values.put("Date", message.GetDate());
			values.put("Status", message.GetStatus());
			// The boolean is stored through Convert.BooleanToInt, the same conversion
			// UpdateMessageIsNew uses.
			values.put("Is_New", Convert.BooleanToInt(message.IsNew()));
			values.put("Reference", message.GetReference());
			values.put("Reference2", message.GetReference2());

			// insert returns the new row id, or -1 if it fails; that value becomes the result. An
			// exception earlier also leaves -1.
			rowID = db.insert("Messages", null, values);
		} 
		catch(Exception e) { 
			logMessage("Session", "WriteMessageToDb Exception", e); 
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(appDb != null)
				appDb.close();
		}
		
		return rowID;
	}
	
	/**
	 * Matches on fMessageID, the Messages row id the advert was written with, so every advert row
	 * linked to that message is removed. It returns true in every case.
	 */
	public static boolean DeleteAdvertFromDb(long messageId)
	{
		SQLiteDatabase db = null;
		AppDb messagesDb = null;
		
		try
		{
			messagesDb = new AppDb();
			db = messagesDb.getWritableDatabase();
			
			String deleteEntry = "DELETE FROM Adverts WHERE fMessageID=" + messageId;
			db.execSQL(deleteEntry);
		}
		catch (Exception e)
		{
			logMessage(logTag, "DeleteMessageFromDb Exception", e);
		}

		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}
		
		return true;
	}

	/**
	 * Negative ids return false without opening the database. Otherwise it sets CurrentBalance and
	 * stamps BalanceUpdateTimestamp, and returns true even if no advert row matched.
	 */
	public static boolean UpdateAdvertCredit(long messageId, int newCredit)
	{
		boolean updatedAdvert = false;

		if(messageId >= 0)
		{
			SQLiteDatabase db = null;
			AppDb messagesDb = null;
			
			try
			{
				messagesDb = new AppDb();
				db = messagesDb.getWritableDatabase();

				// Milliseconds since the epoch, the same scale as System.currentTimeMillis.
				long timestamp = Calendar.getInstance().getTimeInMillis();
				
				ContentValues values = new ContentValues();
				values.put("CurrentBalance", newCredit);
				values.put("BalanceUpdateTimestamp", timestamp);
				String where = "fMessageID=?";
				String[] whereArgs = { messageId + "" };
				db.update("Adverts", values, where, whereArgs);

				updatedAdvert = true;
			}
			catch(Exception e)
			{
				logMessage(logTag, "UpdateMessageStatus Exception", e);
			}

			finally
			{
				if(db != null && db.isOpen())
					db.close();
				
				if(messagesDb != null)
					messagesDb.close();
			}
		}

		return updatedAdvert;
	}
	
	public static long WriteAdvertToDb(MessageAdvert advert) {
		SQLiteDatabase db = null;
		AppDb messagesDb = null;
		long rowID 		 = -1;
		
		try
		{
			messagesDb = new AppDb();
			db = messagesDb.getWritableDatabase();

			ContentValues values = new ContentValues();

			// fMessageID links this row to its Messages row. WriteMessageAndAdvertToDb sets it
			// from the message insert.
			values.put("fMessageID", advert.GetMessgaeId());
			values.put("AdvertID", advert.GetAdvertId());
			values.put("Duration",  advert.GetDuration());
			values.put("TotalBalance", advert.GetStartingCredit());
			values.put("CurrentBalance", advert.GetCurrentCredit());
			values.put("BalanceUpdateTimestamp", advert.GetBalanceUpdateTimestamp());
			values.put("AdvertBanner", advert.GetBannerFilePath());
			values.put("ExpirationDate", advert.GetDisplayExpirationDate());
			db.insert("Adverts", null, values);
		}
		catch(Exception e)
		{
			logMessage(logTag, "WriteMessageToDb Exception", e);
		}

		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}

		return rowID;
	}

	/**
	 * The order matters: the message is written first so its new row id can become the advert's
	 * fMessageID. If the message insert fails, -1 is stored in the advert and returned.
	 */
	public static long WriteMessageAndAdvertToDb(DbMessage message, MessageAdvert advert)
	{
		long messageId = WriteMessageToDb(message);
		advert.SetMessageId(messageId);
		WriteAdvertToDb(advert);
		return messageId;
	}

	/**
	 * Writes the Cost column of one message. Negative ids return false, and a run without
	 * exceptions returns true even when no row matched.
	 */
	public static boolean UpdateMessageCharge(long messageId, int cost)
	{
		boolean updatedMessage = false;

		if(messageId >= 0)
		{
			SQLiteDatabase db = null;
			AppDb messagesDb = null;
			
			try
			{
				messagesDb = new AppDb();
				db = messagesDb.getWritableDatabase();

				ContentValues values = new ContentValues();
				values.put("Cost", cost);
				String where = "_id=?";
				String[] whereArgs = { messageId + "" };
				db.update("Messages", values, where, whereArgs);

				updatedMessage = true;
			}
			catch(Exception e)
			{
				logMessage(logTag, "UpdateMessageStatus Exception", e);
			}

			finally
			{
				if(db != null && db.isOpen())
					db.close();
				
				if(messagesDb != null)
					messagesDb.close();
			}
		}

		return updatedMessage;
	}

	/**
	 * Unlike the status and charge updates, there is no check on the id here. True means only that
	 * the update raised no exception.
	 */
	public static boolean UpdateMessageText(long messageId, String newMessageText)
	{
		boolean updatedMessage = false;
		SQLiteDatabase db = null;
    	AppDb messagesDb = null;

		try 
		{
			messagesDb = new AppDb();
			db  = messagesDb.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("Message", newMessageText);
			String where = "_id=?";
			String[] whereArgs = {messageId+""}; 
			db.update("Messages", values, where, whereArgs);
			
			updatedMessage = true;
		}
		
		catch(Exception e) 
		{
			logMessage("Session", "WriteMessageToDb Exception", e); 
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}
		
		return updatedMessage;
	}
	
	/**
	 * Update status code of a message. 
	 * 
	 * @param messageId row id of the messages table row we want to update
	 * @param status status code to put in the cell
	 * @return true if the update ran without error, false otherwise
	 */
	public static boolean UpdateMessageStatus(long messageId, int status) {
		boolean updatedMessage = false;
		
		// Negative ids, such as the -1 a failed WriteMessageToDb returns, skip the database and
		// report false.
		if(messageId >= 0) {
			SQLiteDatabase db  = null;
	    	AppDb messagesDb   = null;
	
			try {
				messagesDb = new AppDb();
	            db 		   = messagesDb.getWritableDatabase();
	
				ContentValues values = new ContentValues();
				values.put("Status", status);
				
				String where = "_id=?";
				String[] whereArgs = {messageId + ""}; 
	
				db.update("Messages", values, where, whereArgs);
				updatedMessage = true;
			}
			catch(Exception e) {
				logMessage( "Session" , "UpdateMessageStatus Exception", e);
			}
			finally {
				if(db != null && db.isOpen())
					db.close();
				
				if(messagesDb != null)
					messagesDb.close();
			}
		}
		
		return updatedMessage;
	}
	
	/**
	 * Writes the status and then replaces the message text with the label for that status through
	 * UpdateMessageText, which opens a second AppDb. For example, status 6 stores TEXT_SEND and
	 * status 5 stores TEXT_SENDING.
	 */
	public static boolean UpdateMessageStatusAndText(long messageId, int status) {
		boolean updatedMessage = false;
		SQLiteDatabase db  = null;
    	AppDb messagesDb   = null;

		try {
			messagesDb = new AppDb();
            db 		   = messagesDb.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("Status", status);
			String where = "_id=?";
			String[] whereArgs = {messageId+""}; 
			db.update("Messages", values, where, whereArgs);
			
			String newMessageText = "";
			
			switch (status) {
			case 0:
				newMessageText = Session.AppStrings.TEXT_PLAY;
				break;
				
			case 4:
			case 6:
				newMessageText = Session.AppStrings.TEXT_SEND;
				break;
				
			case 5:
				newMessageText = Session.AppStrings.TEXT_SENDING;
				break;
				
			case 3:
				newMessageText = Session.AppStrings.TEXT_RECORDING;
				break;
				
			// Any other status leaves the text as "", so the message text is cleared.
			default:
			}
			
			// The result of UpdateMessageText is ignored; true is reported once the status update
			// has run.
			UpdateMessageText(messageId, newMessageText);			
			updatedMessage = true;
		}
		
		catch(Exception e) {
			logMessage( "Session" , "UpdateMessageStatus Exception", e); 
		}
		
		finally {
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}
		
		return updatedMessage;
	}


	/**
	 * Type and Direction are written together in a single update of the row.
	 */
	public static boolean UpdateMessageType(long messageId, byte type, int direction) {
		boolean updatedMessage = false;
		SQLiteDatabase db = null;
    	AppDb messagesDb = null;

		try 
		{
			messagesDb = new AppDb();
			db  = messagesDb.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("Type", type);
			values.put("Direction", direction);
			String where = "_id=?";
			String[] whereArgs = {messageId+""}; 
			db.update("Messages", values, where, whereArgs);
			
			updatedMessage = true;
		}
		
		catch(Exception e) 
		{
			logMessage("Session", "UpdateMessageIsNew Exception", e); 
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}
		
		return updatedMessage;
	}
	
	/**
	 * Changes only the message's Is_New flag. It does not touch the chat's NewTextMessages
	 * counter, which is kept by UpdateChatNewTextMessages.
	 */
	public static boolean UpdateMessageIsNew(long messageId, boolean isNew) {
		
		boolean updatedMessage = false;		
		SQLiteDatabase db = null;
    	AppDb messagesDb = null;

		try 
		{
			messagesDb = new AppDb();
			db  = messagesDb.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("Is_New", Convert.BooleanToInt(isNew));
			String where = "_id=?";
			String[] whereArgs = {messageId+""}; 
			db.update("Messages", values, where, whereArgs);
			
			updatedMessage = true;
		}
		catch(Exception e) 
		{ 
			logMessage("Session", "UpdateMessageIsNew Exception", e);
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}
		
		return updatedMessage;
	}
	
	
	/**
	 * Only the Reference column changes; Reference2 is left as it was.
	 */
	public static boolean UpdateMessageReference(long messageId, String newMessageReference) {
		boolean updatedMessage = false;
		
		SQLiteDatabase db  = null;
    	AppDb messagesDb   = null;
    	
		try {
			messagesDb 		   = new AppDb();
			db  		       = messagesDb.getWritableDatabase();
	
			ContentValues values = new ContentValues();
			values.put("Reference", newMessageReference);
			String where = "_id=?";
			
			String[] whereArgs = {messageId+""}; 
			db.update("Messages", values, where, whereArgs);
			
			updatedMessage = true;
		}
		catch(Exception e) {
			logMessage( "Session" , "WriteMessageToDb Exception", e); 
		}
		finally {
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}
		
		return updatedMessage;
	}
	
	/**
	 * Returns false when the auto-upload preference is off, when offline, when no chat has
	 * UnsentMessages above 0, or on an exception. Otherwise it starts an uploader for each
	 * status-4 message of those chats and returns true, even if none was found. Message types that
	 * match no branch are skipped.
	 */
	public static boolean AutoSendUnsentMessages() {
		//First check if autosend voicemails is enabled
		if(!Preferences.getBoolean(Preference.AutoUploadVoicemails))
			return false;
		
		//Second check if we actually have a connection
		if(!IsOnline())
			return false;
			
		AppDb messagesDb   = null;
		SQLiteDatabase db = null;
		Cursor unsentMessagesCursor = null;

		try {
			messagesDb = new AppDb();
			db = messagesDb.getWritableDatabase();

			String unsentMessagesQuery = "SELECT * FROM Chats WHERE UnsentMessages > 0";
			unsentMessagesCursor = db.rawQuery(unsentMessagesQuery, null);
			
			// getCount is checked first, so a result with no pending chats falls through to return
			// false.
			if(unsentMessagesCursor.getCount() > 0)
			{
				int chatGroupIdIndex = unsentMessagesCursor.getColumnIndex("GroupID"); 
				
				while(unsentMessagesCursor.moveToNext())
				{
					long chatGroupId = unsentMessagesCursor.getLong(chatGroupIdIndex);
					
					// Messages of this group waiting with status 4
					String unsentMessagesQuerySecond = "SELECT " + AppDb.GetTableColumn("Messages", "_id") +
													   ", Number, Message, Type, Reference, Reference2 FROM Messages, Groups WHERE " +
													   AppDb.GetTableColumn("Messages", "GroupID") + "=" + AppDb.GetTableColumn("Groups", "_id") +
													   " AND GroupID=" + chatGroupId + " AND Status=4";
					
					// The join with Groups supplies the destination Number. GetTableColumn
					// qualifies _id and GroupID, which both tables share. Status 4 is also the
					// status that UpdateMessageStatusAndText labels TEXT_SEND.
					Cursor unsentMessageCursor = db.rawQuery(unsentMessagesQuerySecond, null);
					int messageIdIndex      = unsentMessageCursor.getColumnIndex("_id");
					int messageDestIndex    = unsentMessageCursor.getColumnIndex("Number");
					int messageIndex        = unsentMessageCursor.getColumnIndex("Message");
					int messageTypeIndex    = unsentMessageCursor.getColumnIndex("Type");
					int messageRef1Index    = unsentMessageCursor.getColumnIndex("Reference");
					int messageRef2Index    = unsentMessageCursor.getColumnIndex("Reference2");
					
					while(unsentMessageCursor.moveToNext())
					{
						// getInt narrows the row id to int before it is widened back to long.
						long messageId 	    = unsentMessageCursor.getInt(messageIdIndex);
						String messageDest  = unsentMessageCursor.getString(messageDestIndex);
						String messageText  = unsentMessageCursor.getString(messageIndex);
						int type            = unsentMessageCursor.getInt(messageTypeIndex);
						String reference1   = unsentMessageCursor.getString(messageRef1Index);
						String reference2   = unsentMessageCursor.getString(messageRef2Index);
						
						// Text and SMS uploads take the message text and Reference2. Voicemail
						// builds an outbound VoicemailEntry from Reference. Image, video and
						// binary uploads pass Reference with a label from AppStrings and the type
						// cast to byte.
						if(type == MessageType.TEXT)
						{
							MessageUploader messageUploader = new MessageUploader(messageId, messageDest, messageText, reference2);
							messageUploader.Execute();
						}	
						else if(type == MessageType.VOICEMAIL)
						{
							VoicemailUploader voicemailUploader = new VoicemailUploader(messageId, new VoicemailEntry(reference1, VoicemailType.OUTBOUND), reference2);
							voicemailUploader.Execute();
						}
						else if(type == MessageType.SMS)
						{
							SMSUploader smsUploader = new SMSUploader(messageId, messageDest, messageText, reference2);
							smsUploader.Execute();
						}
						else if( type == MessageType.JPEG || type == MessageType.PNG)
						{
							DataMessageUploader dataMessageUploader = new DataMessageUploader(messageId, messageDest, AppStrings.TEXT_IMAGE, (byte)type, reference1, null);
							dataMessageUploader.Execute();
						}
						else if(type == MessageType.MP4)
						{
							DataMessageUploader dataMessageUploader = new DataMessageUploader(messageId, messageDest, AppStrings.TEXT_VIDEO, (byte)type, reference1, null);
							dataMessageUploader.Execute();
						}
						else if(type == MessageType.BINARY)
						{
							DataMessageUploader dataMessageUploader = new DataMessageUploader(messageId, messageDest, AppStrings.TEXT_FILE, (byte)type, reference1, null);
							dataMessageUploader.Execute();
						}
					}
					// Each chat's message cursor is closed before the next chat row is read.
					unsentMessageCursor.close();
				}
				
				return true;
			}
		}		
		catch(Exception e) {
			Session.logMessage("Session", "GetUnsentMessages Exception" , e);
		}
		finally {
			if(unsentMessagesCursor != null)
				unsentMessagesCursor.close();
			
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}

		return false;
	}
	
	/**
	 * Normalises the number with CompleteInboundPhoneNumber, finds the chat whose group has that
	 * number, and returns that chat's _id, or -1 when none matches or an exception is caught. The
	 * AppDb is opened outside the try, so a failure while opening reaches the caller.
	 */
	public static long GetConversationId(String number)
	{
		String SQL 						 = "";
		SQLiteDatabase db				 = null;
		AppDb appDb 					 = null;
		Cursor cursor 					 = null;
		
		appDb = new AppDb();
		db = appDb.getWritableDatabase();
		
		try
		{
			number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
			
			SQL = "SELECT Chats._id FROM Chats, Groups WHERE Groups.Number=? AND Chats.GroupID=Groups._id";
			cursor = db.rawQuery(SQL, new String[] { String.valueOf(number) });
			
			if(cursor.moveToFirst())
			{
				// This is the Chats._id of the conversation, found through its group number.
				long chatId = cursor.getInt(0);
				// The cursor is closed before returning. The finally block runs afterwards as
				// well.
				cursor.close();
				
				return chatId;
			}
			else
				logMessage(logTag, "GroupID not found");
		}
		catch(Exception e)
		{
			logMessage(logTag, "Messages Table error!", e);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			
			if(db != null && db.isOpen())
				db.close();
		}
		
		return -1;
	}

	/**
	 * Resolves the chat id through GetConversationId, which opens and closes its own database,
	 * then reads that chat's FromLabel. When the id is -1 no row matches and null is returned.
	 */
	public static String GetConversationFrom(String number)
	{
		String from = null;
		
		long conversationID = GetConversationId(number);
		
		String SQL 			= "";
		SQLiteDatabase db	= null;
		AppDb appDb 		= null;
		Cursor cursor 		= null;
		
		appDb = new AppDb();
		db = appDb.getWritableDatabase();
		
		try
		{
			number = ServerHub.callDetails.CompleteInboundPhoneNumber(number);
			
			SQL = "SELECT Chats.FromLabel FROM Chats WHERE Chats._id=" + conversationID;
			cursor = db.rawQuery(SQL, null);

			if(cursor.moveToFirst())
				from = cursor.getString(0);
			else
				logMessage(logTag, "GroupID not found");
		}
		catch(Exception e)
		{
			logMessage(logTag, "Messages Table error!", e);
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
				cursor.close();
			
			if(db != null && db.isOpen())
				db.close();
		}
		
		return from;
	}

	/**
	 * Chats are keyed here by Chats._id, whereas the unread-counter updates below match on
	 * GroupID.
	 */
	public static boolean UpdateChatFromField(long chatId, String newConversationFrom)
	{
		boolean updated = false;
		SQLiteDatabase db = null;
		AppDb messagesDb  = null;

		try
		{
			messagesDb = new AppDb();
			db 		   = messagesDb.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("FromLabel", newConversationFrom);
			String where = "_id=?";
			String[] whereArgs = {chatId+""};
			db.update("Chats", values, where, whereArgs);
			
			updated = true;
		}
		catch(Exception e)
		{
			logMessage("Session", "UpdateChatUnsentMessages Exception", e);
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}

		return updated;
	}

	/**
	 * Sets the pending count and UseSMS flag by Chats._id. AutoSendUnsentMessages only visits
	 * chats whose count is above 0.
	 */
	public static boolean UpdateChatUnsentMessages(long chatId, int unsentMessages, boolean useSms)
	{
		boolean updated = false;
		SQLiteDatabase db = null;
		AppDb messagesDb  = null;

		try
		{
			messagesDb = new AppDb();
			db 		   = messagesDb.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put("UnsentMessages", unsentMessages);
			values.put("UseSMS", useSms);
			String where = "_id=?";
			String[] whereArgs = {chatId+""};
			db.update("Chats", values, where, whereArgs);
			
			updated = true;
		}
		catch(Exception e)
		{
			logMessage("Session", "UpdateChatUnsentMessages Exception", e);
		}
		finally
		{
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}

		return updated;
	}
	
	/**
	 * Adds to the new text messages counter of a chat, or resets it when the offset is 0.
	 * @param chatId the GroupID of the chat
	 * @param newTextMessages offset to add, 0 to reset
	 * @return true if the chat was found and updated, false otherwise
	 */
	public static boolean UpdateChatNewTextMessages(long chatId, int newTextMessages)	{
		SQLiteDatabase db  = null;
    	AppDb messagesDb   = null;
    	Cursor cursor      = null;
		
		try {
			messagesDb 		   = new AppDb();
			db  		       = messagesDb.getWritableDatabase();
			
			// The chat is selected and updated by its GroupID.
			String SQL = "SELECT * FROM Chats WHERE GroupID=" + chatId;
			cursor = db.rawQuery(SQL, null);
			
			// An offset of 0 resets the counter; any other offset is added. For example, 3 with
			// offset 1 becomes 4, and 3 with offset 0 becomes 0. Negative offsets are added
			// without a floor, so 1 with -2 gives -1.
			if(cursor.moveToFirst()) {
				
				if(cursor != null) {
					int existingTextMessages = cursor.getInt(cursor.getColumnIndex("NewTextMessages"));
	
					if(newTextMessages == 0)
					{
						existingTextMessages = 0;
					}
					else
						existingTextMessages += newTextMessages;
					
					ContentValues values = new ContentValues();
					values.put("NewTextMessages", existingTextMessages);
	
					String where = "GroupID=?";
					String[] whereArgs = {chatId+""};
					db.update("Chats", values, where, whereArgs);
				}
				else {
					return false;
				}
			}
			else
				return false;
		}
		
		catch(Exception e) { 
			logMessage("Session", "UpdateChatNewTextMessages Exception" , e);
			// Unlike most helpers here, an exception reports false. The finally block still closes
			// the cursor and database.
			return false;
		}
		finally {
			if(cursor != null)
				cursor.close();
			
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}

		return true;
	}
	
	/**
	 * Adds the offset to NewVoicemails and clamps the result at 0, so 2 with -5 stores 0. An
	 * offset of 0 leaves the value unchanged rather than resetting it. Returns false when no chat
	 * has that GroupID or on an exception.
	 */
	public static boolean UpdateChatNewVoicemails(long chatId, int newVoicemails)	{
		AppDb messagesDb = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			messagesDb = new AppDb();
			db = messagesDb.getWritableDatabase();
			
			// The chat is selected and updated by its GroupID, which callers pass as chatId.
			String SQL = "SELECT NewVoicemails FROM Chats WHERE GroupID=" + chatId;
			cursor = db.rawQuery(SQL, null);
			
			if(cursor.moveToFirst()) {
				int existingVoicemails = 0;
				
				if(cursor != null) {
					existingVoicemails = cursor.getInt(cursor.getColumnIndex("NewVoicemails"));
					existingVoicemails += newVoicemails;
					
					if(existingVoicemails < 0)
						existingVoicemails = 0;
					
					ContentValues values = new ContentValues();
					values.put("NewVoicemails", existingVoicemails);
	
					String where = "GroupID=?";
					String[] whereArgs = {chatId+""};
					db.update("Chats", values, where, whereArgs);
				}
				else
					return false;
			}
			else
				return false;
		}
		
		catch(Exception e)	{
			logMessage("Session", "UpdateChatNewVoicemails Exception", e);
			return false;
		}
		
		finally
		{
			if(cursor != null)
				cursor.close();
			
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}
		
		return true;
	}
	
	/**
	 * Sets the chat's Date by Chats._id and returns true when the update raised no exception.
	 */
	public static boolean UpdateChatLatestMessageDate(long chatId, String latestDate) 
	{
		boolean updatedMessage = false;
		
		SQLiteDatabase db  = null;
    	AppDb messagesDb   = null;
    	
		try {
			messagesDb 		   = new AppDb();
			db  		       = messagesDb.getWritableDatabase();
		
			ContentValues values = new ContentValues();
			values.put("Date", latestDate);
			String where = "_id=?";
			
			String[] whereArgs = {chatId+""}; 
			db.update("Chats", values, where, whereArgs);
			
			updatedMessage = true;
		}
		catch(Exception e) {
			logMessage(  "Session" , "UpdateChatLatestMessageDate Exception", e); 
		}
		finally {
			if(db != null && db.isOpen())
				db.close();
			
			if(messagesDb != null)
				messagesDb.close();
		}
		
		return updatedMessage;
	}
	
	/**
	 * Removes every "#", not only a prefix: "##12#3" becomes "123".
	 */
	public static String RemoveInvalidLongDigits(String phoneNumber) 
	{
		return phoneNumber.replace("#", "");
	}
	
	/**
	 * Throws for null input. A leading "+" becomes "00" unless the number already starts with
	 * "00". Separators, pauses and URL-encoded characters are then removed, and any remaining
	 * letters or dots are dropped last. Trace: "+44 (20) 1234-5678" becomes "00442012345678".
	 */
	public static String ReplaceInvalidDigits(String phoneNumber) throws IllegalArgumentException
	{
		if(phoneNumber == null) {
    		throw new IllegalArgumentException("Phone number cannot be null.");
    	}
		
		if(!phoneNumber.startsWith("00"))
		{
			if(phoneNumber.startsWith("+"))
			{
				phoneNumber = phoneNumber.replaceFirst("\\+", "00");
			}
		}
		
		//Cleaning up numbers
		phoneNumber = phoneNumber.replace("-", "");
		phoneNumber = phoneNumber.replace(" ", "");
		phoneNumber = phoneNumber.replace(",", "");
		phoneNumber = phoneNumber.replace("/", "");
		phoneNumber = phoneNumber.replace("N", "");
		phoneNumber = phoneNumber.replace("(", "");
		phoneNumber = phoneNumber.replace(")", "");
		
		//Pauses that may show up
		phoneNumber = phoneNumber.replace(";", "");
		phoneNumber = phoneNumber.replace("%3B", "");
		
		// The encoded sequences must be handled before the letter regex below. Otherwise "%2B"
		// would lose its "B" to the regex and end up as "%2" instead of "+".
		phoneNumber = phoneNumber.replace("%23", "");
		phoneNumber = phoneNumber.replace("%2C", "");//,
		phoneNumber = phoneNumber.replace("%20", "");
		// The "+" decoded here is added after the "+"-to-"00" step, so an encoded plus stays as
		// "+" in the result.
		phoneNumber = phoneNumber.replace("%2B", "+");//+
		
		String regex = "[A-Za-z.]+";
		// Removes runs of letters and dots, so "123ext4" becomes "1234".
		phoneNumber = phoneNumber.replaceAll(regex, "");
		
		return phoneNumber;
	}
	
	public static String RemoveLeadingZeroes(String number) {
		
		// The lookahead keeps a final zero: "0012" becomes "12", while "000" becomes "0" and not
		// an empty string.
		String regexLeadingZeros = "^0+(?!$)";
		String numberWithoutLeadingZeros = number.replaceFirst(regexLeadingZeros, "");

		return numberWithoutLeadingZeros;
	}
	
	/**
	 * Strips one leading prefix, then queries contacts with "+", "00", "#" and "##" in that order
	 * and stops at the first match. The name is cut to 18 characters by TrimToFit. With no match,
	 * or on an exception, it returns originalNumber, where a leading "00" has been turned into
	 * "+".
	 */
	public static String GetNameFromPhoneNumber(String number)
	{
		ContentResolver contentResolver = Session.getContext().getContentResolver();
		Cursor plusLookupCursor = null, internationalLookupCursor = null, hashLookupCursor = null, aliasLookupCursor = null;
		String matchedName = null;
		String originalNumber = number;

		if(number.startsWith("+"))
			number = number.replaceFirst("\\+", "");
		else if(number.startsWith("00"))
		{
			// Only the fallback text changes here: "0044123" is looked up as "44123" with each
			// prefix but is returned as "+44123" if nothing matches.
			originalNumber = originalNumber.replaceFirst("00", "+");
			number = number.replaceFirst("00", "");	
		}
		else if(number.startsWith("##"))
			number = number.replaceFirst("##", "");
		else if(number.startsWith("#"))
			number = number.replaceFirst("#", "");
		
		// Uri.encode keeps "+" and "#" inside the path segment; an unencoded "#" would start a URI
		// fragment.
		Uri plusContactLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+"+number));
		Uri internationalContactLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("00"+number));
		Uri hashContactLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("#"+number));
		Uri aliasContactLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("##"+number));
		
		// This query runs before the try, but a null cursor only fails at moveToNext inside it,
		// where the exception falls back to the original number.
		plusLookupCursor = contentResolver.query(plusContactLookupUri, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
		
		try
		{
			if(plusLookupCursor.moveToNext())
			{
				matchedName = plusLookupCursor.getString(plusLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
				matchedName = TrimToFit(matchedName, 18);
				logMessage(logTag, originalNumber + " matched with +");
			}
			else
			{
				internationalLookupCursor = contentResolver.query(internationalContactLookupUri, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
				
				if(internationalLookupCursor.moveToNext())
				{
					matchedName = internationalLookupCursor.getString(internationalLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
					matchedName = TrimToFit(matchedName, 18);
					logMessage(logTag, originalNumber + " matched with 00");
				}
				else
				{
					//check for hash
					hashLookupCursor = contentResolver.query(hashContactLookupUri, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
					
					if(hashLookupCursor.moveToNext())	//if hash not found, check for alias
					{
						matchedName = hashLookupCursor.getString(hashLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
						matchedName = TrimToFit(matchedName, 18);
						logMessage(logTag, originalNumber + " matched with #");
					}
					else
					{
						//check for alias
						aliasLookupCursor = contentResolver.query(aliasContactLookupUri, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
						
						if(aliasLookupCursor.moveToNext())
						{
							matchedName = aliasLookupCursor.getString(aliasLookupCursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
							matchedName = TrimToFit(matchedName, 18);
							logMessage(logTag, originalNumber + " matched with ##");
						}
						else
						{
							// The no-match return still runs the finally block, so all cursors
							// opened so far are closed.
							matchedName = originalNumber;
							return matchedName;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logMessage("Name Lookup", "Exception:", e);
			matchedName = originalNumber;
		}
		finally
		{
			if(plusLookupCursor != null && !plusLookupCursor.isClosed())
				plusLookupCursor.close();
			
			if(internationalLookupCursor != null && !internationalLookupCursor.isClosed())
				internationalLookupCursor.close();
			
			if(hashLookupCursor != null && !hashLookupCursor.isClosed())
				hashLookupCursor.close();
			
			if(aliasLookupCursor != null && !aliasLookupCursor.isClosed())
				aliasLookupCursor.close();
		}
		
		return matchedName;
	}
	
	/**
	 * A null message writes a placeholder instead. Otherwise the text goes to logcat at error
	 * level and to the SD-card log through FileSystem.
	 */
	public static void logMessage(final String logTag, final String message)
	{
		if(DEBUG)
		{
			if(message == null) {
				Log.e(logTag, "Logger message was null.");
				return;
			}

			Log.e(logTag, message);
			FileSystem.LogMessageToSDCard(logTag, message);
		}
	}
	
	/**
	 * Text longer than maxLength is cut and "..." is appended. A 20-character name with a limit of
	 * 18 becomes 21 characters long; exactly 18 characters stays unchanged.
	 */
	public static String TrimToFit(String text, int maxLength) {
		return (text.length() > maxLength) ? text.substring(0, maxLength) + "..." : text;
	}
	
	/**
	 * The placeholder is written only when both the message and the exception's own message are
	 * null; otherwise both outputs receive the exception.
	 */
	public static void logMessage(final String logTag, final String message, final Exception e)
	{
		if(DEBUG)
		{
			if(message == null && e.getMessage() == null)
			{
				Log.e(logTag, "Logger exception message was null");
				return;
			}
			
			Log.e(logTag, message, e);
			FileSystem.LogMessageToSDCard(logTag, message, e);
		}
	}
	
	/**
	 * Java picks the Exception overload for Exception arguments, so this one receives other
	 * Throwables such as Errors. Its behaviour is identical.
	 */
	public static void logMessage(final String logTag, final String message, final Throwable e)
	{
		if(DEBUG)
		{
			if(message == null && e.getMessage() == null)
			{
				Log.e(logTag, "Logger exception message was null");
				return;
			}
			
			Log.e(logTag, message, e);
			FileSystem.LogMessageToSDCard(logTag, message, e);
		}
	}
}

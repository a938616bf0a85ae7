/*
 * Defines the SQLite schema for the app's local store and helpers to create, reset and query it.
 * The helper opens DATABASE_NAME through Session's context. onCreate and onUpgrade both call
 * CreateDb, which creates only the tables that TableExists reports missing. It then probes for
 * columns added later, adding them when a SELECT on them throws. CleanDb drops every table with
 * DropDb and rebuilds them through CreateDb. The static write helpers each open their own AppDb,
 * run one statement and close the database in finally.
 */
package com.branotec.android.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branotec.android.Session;

import java.io.File;

public class AppDb extends SQLiteOpenHelper
{
	private static final String logTag = AppDb.class.getName();

	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which re-runs CreateDb on the existing
	 * data.
	 */
	public static final int DATABASE_VERSION = 32;
	
	public static final String DATABASE_NAME = "Database";
	
	public static final String TABLE_USERS = "Users";
	public static final String TABLE_APP_USERS = "Horizon_Users";
	public static final String TABLE_APP_USERS_CONTACT_ID = "Users_Contact_ID";
	public static final String TABLE_RECENTS = "Recent_Calls";
	public static final String TABLE_CHATS = "Chats";

	public static final String TABLE_MESSAGES = "Messages";
	public static final String TABLE_GROUPS = "Groups";
	public static final String TABLE_ADVERTS = "Adverts";
	
	public static final String ID = "_id";
	/**
	 * USER_NUMBER_FIELD and NUMBER_FIELD both name the column "Number".
	 */
	public static final String USER_NUMBER_FIELD = "Number";
	public static final String USER_ID_FIELD = "UserID";
	public static final String CONTACT_ID_FIELD = "ContactID";
	public static final String TYPE_FIELD = "Type";
	public static final String NUMBER_FIELD = "Number";
	public static final String DATE_FIELD = "Date";
	public static final String DURATION_FIELD = "Duration";
	public static final String UNITS_FIELD = "Units";
	public static final String DATA_FIELD = "Data_Used";
	public static final String GROUP_ID_FIELD = "GroupID";
	public static final String MESSAGE_FIELD = "Message";
	public static final String DIRECTION_FIELD = "Direction";
	public static final String STATUS_FIELD = "Status";
	public static final String IS_NEW_FIELD = "Is_New";
	public static final String REFERENCE_FIELD = "Reference";
	public static final String REFERENCE2_FIELD = "Reference2";
	
	public static final String F_MESSAGE_ID_FIELD = "fMessageID";
	public static final String ADVERT_ID_FIELD = "AdvertID";
	public static final String TOTAL_BALANCE = "TotalBalance";
	public static final String CURRENT_BALANCE = "CurrentBalance";
	public static final String BALANCE_UPDATE_TIMESTAMP = "BalanceUpdateTimestamp";
	public static final String ADVERT_BANNER = "AdvertBanner";
	public static final String EXPIRATION_DATE = "ExpirationDate";
	
	public static final String FROM_FIELD = "FromLabel";
	
	public static final String USE_SMS_FIELD = "UseSMS";
	
	public static final String NEW_TEXT_MESSAGES_FIELD = "NewTextMessages";
	public static final String NEW_VOICEMAILS_FIELD = "NewVoicemails";
	public static final String UNSENT_MESSAGES_FIELD = "UnsentMessages";
	
	public static final String COST_FIELD = "Cost";
	
	/**
	 * The CREATE statements lack IF NOT EXISTS, so CreateDb guards each one with TableExists.
	 */
	private static final String USERS_TABLE_CREATE = "CREATE TABLE " + TABLE_USERS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ USER_NUMBER_FIELD + " TEXT);";
	
	private static final String APP_USERS_TABLE_CREATE = "CREATE TABLE " + TABLE_APP_USERS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ USER_NUMBER_FIELD + " TEXT);";
	
	private static final String APP_USERS_CONTACT_ID_TABLE_CREATE = "CREATE TABLE " + TABLE_APP_USERS_CONTACT_ID + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ CONTACT_ID_FIELD + " INTEGER" + ");";
			
	private static final String RECENT_CALLS_TABLE_CREATE = "CREATE TABLE " + TABLE_RECENTS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ TYPE_FIELD + " INTEGER, " + USER_NUMBER_FIELD + " TEXT, "
			+ DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP, " + DURATION_FIELD + " INTEGER, "
			+ UNITS_FIELD + " INTEGER, " + DATA_FIELD + " INTEGER" + ");";
			
	/**
	 * Messages names Groups in a foreign key before Groups is created. SQLite accepts this because
	 * it resolves foreign-key targets when rows change, not when the table is created.
	 */
	private static final String MESSAGES_TABLE_CREATE = "CREATE TABLE " + TABLE_MESSAGES + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ GROUP_ID_FIELD + " INTEGER, " + DIRECTION_FIELD + " INTEGER, "
			+ MESSAGE_FIELD + " TEXT, " + TYPE_FIELD + " INTEGER, "
			+ DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP, " + STATUS_FIELD + " INT, "
			+ IS_NEW_FIELD + " INT, " + REFERENCE_FIELD + " TEXT, "
			+ REFERENCE2_FIELD + " TEXT, " + COST_FIELD + " INTEGER, "
			+ "FOREIGN KEY (" + GROUP_ID_FIELD + ") REFERENCES " + TABLE_GROUPS + "(" + ID + ")"
			+ ");";
	
	private static final String CHATS_TABLE_CREATE = "CREATE TABLE " + TABLE_CHATS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ USER_ID_FIELD + " INTEGER, " + GROUP_ID_FIELD + " INTEGER, "
			+ DATE_FIELD + " DATE DEFAULT CURRENT_TIMESTAMP, " + NEW_TEXT_MESSAGES_FIELD + " INTEGER, "
			+ NEW_VOICEMAILS_FIELD + " INTEGER, " + UNSENT_MESSAGES_FIELD + " INTEGER, "
			+ USE_SMS_FIELD + " INTEGER, " + FROM_FIELD + " TEXT, "
			+ "FOREIGN KEY (" + USER_ID_FIELD + ") REFERENCES " + TABLE_USERS + "(" + ID + "), "
			+ "FOREIGN KEY (" + GROUP_ID_FIELD + ") REFERENCES " + TABLE_GROUPS + "(" + ID + ")"
			+ ");";
	
	private static final String GROUPS_TABLE_CREATE = "CREATE TABLE " + TABLE_GROUPS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ NUMBER_FIELD + " TEXT);";
			
	private static final String ADVERTS_TABLE_CREATE = "CREATE TABLE " + TABLE_ADVERTS + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ F_MESSAGE_ID_FIELD + " INTEGER, " + ADVERT_ID_FIELD + " INTEGER, "
			+ DURATION_FIELD + " INTEGER, " + TOTAL_BALANCE + " INTEGER, "
			+ CURRENT_BALANCE + " INTEGER, " + BALANCE_UPDATE_TIMESTAMP + " DATE DEFAULT CURRENT_TIMESTAMP, "
			+ ADVERT_BANNER + " TEXT, " + EXPIRATION_DATE 
			+ " DATE DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (" + F_MESSAGE_ID_FIELD + ") REFERENCES " + TABLE_MESSAGES + "(" + ID + ")"
			+ ");";
	
	/**
	 * Session.getContext() must already return a usable context, because the helper is built from
	 * it on every call.
	 */
	public AppDb()
	{
		super(Session.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CreateDb(db);
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		return super.getWritableDatabase();
	}
	
	/**
	 * Neither version number is used. Nothing is dropped, so existing rows survive, and missing
	 * tables and columns are added by CreateDb.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{	
		onCreate(db);
	}
	
	/**
	 * IF EXISTS lets this run on a database that lacks some or all of the tables.
	 */
	public static void DropDb(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_USERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_USERS_CONTACT_ID);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADVERTS);
	}
	
	/**
	 * Only SQLException is caught. The database is closed in finally either way.
	 */
	public static void CleanDb()
	{
		Session.logMessage(logTag, "Cleaning Db...");
		
		SQLiteDatabase Db = null;
		
		try
		{
			AppDb appDb = new AppDb();
			Db = appDb.getWritableDatabase();
			
			DropDb(Db);
			
			// All tables are missing after the drop, so each is rebuilt from its full CREATE
			// statement and every column probe below then succeeds.
			CreateDb(Db);
			
			Session.logMessage(logTag, "Cleaned.");
		}
		catch(SQLException ex)
		{
			Session.logMessage(logTag, "DropDb Exception", ex);
		}
		finally
		{
			if (Db != null)
				Db.close();
		}
	}
	
	public static void CreateDb(SQLiteDatabase db)
	{
		if (!TableExists(db, TABLE_RECENTS))
			db.execSQL(RECENT_CALLS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_USERS))
			db.execSQL(USERS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_MESSAGES))
			db.execSQL(MESSAGES_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_CHATS))
			db.execSQL(CHATS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_GROUPS))
			db.execSQL(GROUPS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_APP_USERS))
			db.execSQL(APP_USERS_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_APP_USERS_CONTACT_ID))
			db.execSQL(APP_USERS_CONTACT_ID_TABLE_CREATE);
		
		if (!TableExists(db, TABLE_ADVERTS))
			db.execSQL(ADVERTS_TABLE_CREATE);
		
		//Upgrade columns
		try
		{
			// The cursor is closed at once because only the absence of an exception matters.
			db.rawQuery("SELECT NewTextMessages from Chats", null).close();
		}
		catch(Exception ex)
		{
			db.execSQL("ALTER TABLE Chats ADD COLUMN NewTextMessages INTEGER");

			db.execSQL("ALTER TABLE Chats ADD COLUMN NewVoicemails INTEGER");

			db.execSQL("ALTER TABLE Chats ADD COLUMN UnsentMessages INTEGER");
		}
		
		try
		{
			db.rawQuery("SELECT Reference2 from Messages", null).close();
		}
		catch(Exception ex)
		{
			db.execSQL("ALTER TABLE Messages ADD COLUMN Reference2 TEXT");
		}
		
		try
		{
			db.rawQuery("SELECT Duration from Recent_Calls", null).close();
		}
		catch(Exception ex)
		{
			db.execSQL("ALTER TABLE Recent_Calls ADD COLUMN Duration INTEGER");

			db.execSQL("ALTER TABLE Recent_Calls ADD COLUMN Units INTEGER");

			db.execSQL("ALTER TABLE Recent_Calls ADD COLUMN Data_Used INTEGER");
		}
		
		try
		{
			db.rawQuery("SELECT UseSMS from Chats", null).close();
		}
		catch(Exception ex)
		{
			db.execSQL("ALTER TABLE Chats ADD COLUMN UseSMS INTEGER");
		}
		
		try
		{
			db.rawQuery("SELECT FromLabel from Chats", null).close();
		}
		catch(Exception ex)
		{
			db.execSQL("ALTER TABLE Chats ADD COLUMN FromLabel TEXT");
		}
		
		try
		{
			db.rawQuery("SELECT Cost from Messages", null).close();
		}
		catch(Exception ex)
		{
			db.execSQL("ALTER TABLE Messages ADD COLUMN Cost INTEGER");
		}
	}
	
	/**
	 * Checks only that the database file exists on disk. It neither opens nor creates the
	 * database.
	 */
	public static boolean DatabaseExists()
	{
		File path = Session.getContext().getDatabasePath(DATABASE_NAME);
		
		return path.exists();
	}
	
	/**
	 * Looks the name up in sqlite_master, restricted to type 'table'. moveToFirst is true exactly
	 * when a row matched, so a view or index with that name does not count.
	 */
	public static boolean TableExists(SQLiteDatabase db, String tableName)
	{
		boolean tableExists = false;
		
		Cursor cursor = null;
		try
		{
		    cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE name =? and type='table'", new String[] { tableName });
		    tableExists = cursor.moveToFirst();
		} 
		catch (Exception e) 
		{
			// A failed lookup counts as a missing table.
		}
		finally
		{
		    // The cursor is null if rawQuery threw, which is why both checks are needed.
		    if (cursor != null && !(cursor.isClosed()))
		        cursor.close();
		}
		
		return tableExists;
	}
	
	/**
	 * Deletes the Recent_Calls row whose _id equals id. Because id is a long, its concatenated
	 * text is always a plain number.
	 */
	public static boolean DeleteNumberFromDb(long id)
	{
		SQLiteDatabase Db = null;
		
		try
		{
			AppDb recentCallsDb = new AppDb();
			Db = recentCallsDb.getWritableDatabase();
			
			String sql = "DELETE FROM " + AppDb.TABLE_RECENTS
					+ " WHERE " + AppDb.ID + "=" + id;
			
			Db.execSQL(sql);
		}
		catch(SQLException ex)
		{
			Session.logMessage(logTag, "DeleteNumberFromDb Exception", ex);
			
			return true;
		}
		finally
		{
			if (Db != null)
				Db.close();
		}
		
		return true;
	}
	
	/**
	 * Builds a table-qualified column name for use in joins: GetTableColumn("Chats", "Date") gives
	 * "Chats.Date".
	 */
	public static String GetTableColumn(String table, String column)
	{
		return table + "." + column;
	}
}
